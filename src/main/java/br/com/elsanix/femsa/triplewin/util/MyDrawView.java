/*
 * Draws freehand strokes as a single Path that grows with each touch. A press starts a new contour
 * at the finger, moves and the release extend it with straight segments, and each change triggers
 * a redraw that strokes the whole path in black. clear empties the path, which erases all strokes
 * at once.
 */
package br.com.elsanix.femsa.triplewin.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the strokes of the finger on it: the signature of AprovarLayout2Activity.
 */
public class MyDrawView extends View {
    /**
     * Holds every stroke since the last clear; it is never cut into separate paths.
     */
    private final Path path = new Path();
    private final Paint paint = new Paint();

    public MyDrawView(Context context) {
        super(context);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction is not masked, so events from a second finger match no case and are refused.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // moveTo starts a new contour, so a new stroke is not joined to the end of the
                // previous one.
                path.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                path.lineTo(event.getX(), event.getY());
                break;
            default:
                return false;
        }
        invalidate();
        // Returning true after ACTION_DOWN keeps the moves and the release of that gesture coming
        // to this view.
        return true;
    }

    public void clear() {
        path.reset();
        invalidate();
    }
}
