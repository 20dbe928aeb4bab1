/*
 * Feeds a ViewPager one full-fit ImageView per bitmap in the list it was given. Each page is
 * created when the pager asks for it, the ImageView itself serves as the page key, and destroyItem
 * removes it again. The pager rebuilds its pages after notifyDataSetChanged.
 */
package br.com.elsanix.femsa.triplewin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Shows one picture per page of a ViewPager.
 */
public class SliderAdapter extends PagerAdapter {
    private final Context context;
    /**
     * Kept as passed in; the page count and pictures follow this list.
     */
    private final List<Bitmap> images;

    public SliderAdapter(Context context, List<Bitmap> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are matched by identity, because instantiateItem returns the view itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A null bitmap leaves the page blank.
        imageView.setImageBitmap(images.get(position));
        container.addView(imageView);
        return imageView;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE; // notifyDataSetChanged() rebuilds the pages, e.g. when a picture has arrived
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
