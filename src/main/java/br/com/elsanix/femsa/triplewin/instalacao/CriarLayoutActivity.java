/*
 * Shows one service record taken from the JSON cached in the "UserInfo" preferences, lists its
 * wanted materials with their pictures and notes, and lets the user mark each one done before
 * sending the marks to the server. onCreate parses the cache into jObject, finds the entry whose
 * "id" equals the extra "servico", fills the header and builds one card per material whose "quero"
 * is "1" from the cluster's two material arrays. Tapping a card's radio flips that material's
 * "criacao_layout" inside jObject and calls checkFinalizar, which enables the finish button only
 * while every wanted material holds "1". The button runs finalizarServico, which posts each
 * material's mark and sets Status to "3" on any failure, then chains to finalizarServico2, which
 * posts Status and reports the outcome.
 */
package br.com.elsanix.femsa.triplewin.instalacao;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.viewpager.widget.ViewPager;

import br.com.elsanix.femsa.triplewin.BuildConfig;
import br.com.elsanix.femsa.triplewin.R;
import br.com.elsanix.femsa.triplewin.services.HttpUpload;
import br.com.elsanix.femsa.triplewin.util.SliderAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen's state lives in the four fields below. Every method re-walks jObject to find the
 * service with the matching id instead of keeping a reference to it, so the walk in onCreate,
 * checkFinalizar and finalizarServico must use the same keys and the same "quero" filter to stay
 * in agreement.
 */
public class CriarLayoutActivity extends AppCompatActivity{
    /**
     * Service identifier taken from the launching intent or from saved state, compared against
     * each entry's "id" to pick the record shown and sent.
     */
    private Integer id;
    /**
     * Raw JSON text read from preferences; it is parsed once into jObject and not read again.
     */
    private String json;
    /**
     * Parsed tree shared by every method. The radio toggles write "criacao_layout" straight into
     * its nested objects, so later checks and uploads see the user's choices without any copy.
     */
    private JSONObject jObject;
    /**
     * Overall result sent as the "status" field to the second endpoint: "4" when every material
     * upload succeeded, "3" once any one failed. It is reset to "4" on each finish click.
     */
    private String Status = "4";

    /**
     * Builds the whole screen in one pass: reads the id, parses the cached JSON, fills the header
     * for the matching service and inflates one card per wanted material. It ends early through
     * finish() when there are no extras or the cache cannot be parsed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_i_criarlayout);

        // A thread policy with permitAll turns off StrictMode's detection for this thread, so disk
        // or network calls made on the main thread are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        // A VmPolicy built from an empty builder enables no detections, replacing whatever VM
        // policy was in place.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Enables the up arrow, whose press is handled in onOptionsItemSelected as finish().
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        // A fresh launch reads the id from the intent extras, while a recreated activity reads it
        // from the bundle written by onSaveInstanceState, so both paths must use the same
        // "servico" key.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                finish();
                return;
            } else {
                // The extra arrives as a String and is parsed here; a missing or non-numeric value
                // makes Integer.valueOf throw NumberFormatException.
                id= Integer.valueOf(extras.getString("servico"));
            }
        } else {
            // The saved state holds the id as an Integer (not the intent's String), hence the
            // Serializable read and cast.
            id= (Integer) savedInstanceState.getSerializable("servico");
        }

        SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        // When nothing is cached the default "" reaches the JSONObject constructor below, which
        // throws JSONException, and the activity closes.
        json = settings.getString("json", "");

        try {
            jObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            return;
        }

        // With no "servicos" key, or no entry matching id, none of the views are filled and
        // checkFinalizar is not called here, so the finish button keeps its layout defaults.
        if(jObject.has("servicos")) {
            try {
                JSONArray servicos = jObject.getJSONArray("servicos");
                Integer servicosSize = servicos.length();
                for(int servicoKey =0; servicoKey<servicosSize; servicoKey++) {
                    final JSONObject servico = (JSONObject) servicos.get(servicoKey);
                    // getInt returns an int, so the Integer id is unboxed for the comparison.
                    // Every matching entry runs the block, and each one refills the same header
                    // and list.
                    if(servico.getInt("id")==id) {

                        ((TextView)findViewById(R.id.textView_cabec_titulo)).setText(servico.getString("nome"));
                        ((TextView)findViewById(R.id.textView_cabec_codigo)).setText(servico.getString("matricula"));
                        ((TextView)findViewById(R.id.textView_cabec_endereco1)).setText(servico.getString("rua") + ", " + servico.getString("numero"));
                        ((TextView)findViewById(R.id.textView_cabec_endereco2)).setText(servico.getString("bairro") + "/" + servico.getString("cidade"));

                        // Both listeners capture servico as a final local, so the "info" text and
                        // the address are read from this entry at the time of the click or the
                        // build.
                        ImageView imageView = findViewById(R.id.imageView_cabec_info);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // If "info" is absent the JSONException is printed and no
                                    // dialog appears.
                                    Alerta("Informações", servico.getString("info"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // Address joined as street, number, district, city, for example "Rua A,
                        // 10, Centro, Cidade", then URL-encoded into the geo URI's query.
                        final String endereco = servico.getString("rua") + ", " + servico.getString("numero") + ", " + servico.getString("bairro") + ", " + servico.getString("cidade");
                        imageView = findViewById(R.id.imageView_cabec_mapa);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A geo URI with coordinates 0,0 and a q parameter asks the map
                                // app to search for the query text instead of opening a fixed
                                // point.
                                Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(endereco));
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                startActivity(mapIntent);
                            }
                        });

                        TextView textView_pdf_titulo = findViewById(R.id.textView_pdf_titulo);
                        TextView textView_pdf_texto = findViewById(R.id.textView_pdf_texto);

                        // The PDF hint texts are shown only when "layout_pdf" is an empty string;
                        // any non-empty value hides them. A missing key throws and skips the rest
                        // of this entry.
                        if(servico.getString("layout_pdf").equals("")) {
                            textView_pdf_titulo.setVisibility(View.VISIBLE);
                            textView_pdf_texto.setVisibility(View.VISIBLE);

                        } else {
                            textView_pdf_titulo.setVisibility(View.GONE);
                            textView_pdf_texto.setVisibility(View.GONE);
                        }

                        // isNull is true both for a missing "cluster" key and for an explicit JSON
                        // null, so either case leaves the material list empty.
                        if(!servico.isNull("cluster")) {
                            JSONObject cluster = servico.getJSONObject("cluster");

                            LinearLayout ll = findViewById(R.id.listView_lista);
                            // Clearing first keeps a second pass from appending duplicate cards to
                            // the existing ones.
                            if(ll.getChildCount() > 0) ll.removeAllViews();

                            // Each material array has its own try, so a malformed entry stops only
                            // the rest of that array; cards already added stay, and the other
                            // array is still processed.
                            if(cluster.has("materiais_obrigatorios")) {
                                try {
                                    final JSONArray material_obrigatorios = cluster.getJSONArray("materiais_obrigatorios");
                                    Integer material_obrigatoriosSize = material_obrigatorios.length();
                                    for(int material_obrigatorioKey =0; material_obrigatorioKey<material_obrigatoriosSize; material_obrigatorioKey++) {
                                        final JSONObject material_obrigatorio = (JSONObject) material_obrigatorios.get(material_obrigatorioKey);
                                        // Only materials whose "quero" is exactly the string "1"
                                        // get a card. checkFinalizar and finalizarServico apply
                                        // the same test, so the cards shown, the items checked and
                                        // the items uploaded are the same set.
                                        if(material_obrigatorio.getString("quero").equals("1")) {
                                            LayoutInflater layoutInflater = LayoutInflater.from(this);
                                            // Inflating against ll with attachToRoot false gives
                                            // the card ll's layout params while leaving the actual
                                            // insertion to addView at the end of this block.
                                            View itemView = layoutInflater.inflate(R.layout.activity_i_criarlayout_item, ll, false);

                                            // Per-card picture list handed to the slider.
                                            // baixarImagem appends a null slot right away and
                                            // fills it when the download ends, so its size equals
                                            // the number of pictures requested.
                                            List<Bitmap> mResources = new ArrayList<Bitmap>();
                                            final ConstraintLayout root_layout = itemView.findViewById(R.id.root_layout);
                                            final ViewPager viewPager = itemView.findViewById(R.id.viewPager_criarlayout_imagem);
                                            final ConstraintLayout layout_criarlayout_degrade = itemView.findViewById(R.id.layout_criarlayout_degrade);
                                            final ConstraintLayout layout_criarlayout_imagem = itemView.findViewById(R.id.layout_criarlayout_imagem);
                                            final ImageView imageView_criarlayout_degrade_down = itemView.findViewById(R.id.imageView_criarlayout_degrade_down);

                                            // Slider and gradient panel start hidden and are shown
                                            // as soon as one picture URL is non-empty, so a
                                            // material without pictures shows only its text.
                                            viewPager.setVisibility(View.GONE);
                                            layout_criarlayout_degrade.setVisibility(View.GONE);

                                            if(material_obrigatorio.has("imagem") && !material_obrigatorio.getString("imagem").equals("")) {
                                                // The main "imagem" is requested first, taking slot
                                                // 0; the "arquivo" of each entry in "fotos" follows
                                                // in array order. For example, one image and two
                                                // photos fill slots 0, 1 and 2.
                                                baixarImagem(material_obrigatorio.getString("imagem"), mResources, viewPager);

                                                viewPager.setVisibility(View.VISIBLE);
                                                layout_criarlayout_degrade.setVisibility(View.VISIBLE);
                                            }
                                            if(material_obrigatorio.has("fotos")) {
                                                JSONArray material_obrigatoriosfotos = material_obrigatorio.getJSONArray("fotos");
                                                Integer material_obrigatoriosfotosSize = material_obrigatoriosfotos.length();
                                                for(int material_obrigatoriosfotoKey =0; material_obrigatoriosfotoKey<material_obrigatoriosfotosSize; material_obrigatoriosfotoKey++) {
                                                    JSONObject material_obrigatoriosfoto = (JSONObject) material_obrigatoriosfotos.get(material_obrigatoriosfotoKey);
                                                    if(material_obrigatoriosfoto.has("arquivo") && !material_obrigatoriosfoto.getString("arquivo").equals("")) {
                                                        baixarImagem(material_obrigatoriosfoto.getString("arquivo"), mResources, viewPager);
                                                        viewPager.setVisibility(View.VISIBLE);
                                                        layout_criarlayout_degrade.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            }
                                            // Created after all slots are reserved. Because
                                            // download completions run on the main thread and
                                            // onCreate is also on it, none can reach
                                            // notifyDataSetChanged before this adapter is set.
                                            SliderAdapter mAdapter = new SliderAdapter(this, mResources);
                                            viewPager.setAdapter(mAdapter);

                                            // Toggles the gradient panel between expanded and collapsed
                                            layout_criarlayout_degrade.setOnClickListener(new View.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(View view)
                                                {
                                                    // The panel's top margin doubles as its state: 0
                                                    // means collapsed below the image, any other value
                                                    // means expanded. Each tap checks it, reattaches the
                                                    // panel's top constraint and writes the opposite
                                                    // margin, so the next tap takes the other branch.
                                                    ConstraintLayout.MarginLayoutParams lp = (ConstraintLayout.MarginLayoutParams) layout_criarlayout_degrade.getLayoutParams();
                                                    if(lp.topMargin==0) {
                                                        ConstraintSet constraintSet_start = new ConstraintSet();
                                                        constraintSet_start.clone(root_layout);
                                                        final ConstraintSet constraintSet_end = new ConstraintSet();
                                                        constraintSet_end.clone(root_layout);
                                                        // Expanding: the panel's top is tied to the parent's
                                                        // top, so it slides up over the image area.
                                                        constraintSet_end.connect(layout_criarlayout_degrade.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
                                                        // beginDelayedTransition must run before applyTo so
                                                        // the constraint change is captured and animated;
                                                        // without it the panel jumps. The ChangeBounds lasts
                                                        // 1000 ms and uses an anticipate-overshoot curve
                                                        // with tension 1.0.
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                            final Transition criarlayout_trasition = new ChangeBounds();
                                                            criarlayout_trasition.setInterpolator(new AnticipateOvershootInterpolator(1.0f));
                                                            criarlayout_trasition.setDuration(1000);
                                                            TransitionManager.beginDelayedTransition(root_layout, criarlayout_trasition);
                                                        }
                                                        constraintSet_end.applyTo(root_layout);

                                                        // Converts 100 dp to pixels for this display and
                                                        // truncates to int; on a density of 2.0 this gives
                                                        // 200 px, on 2.75 it gives 275 px.
                                                        int marginInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
                                                        lp.topMargin = marginInPx;
                                                        layout_criarlayout_degrade.setLayoutParams(lp);

                                                        // The arrow is turned 180 degrees while expanded and
                                                        // back to 0 when collapsed, matching the margin
                                                        // state.
                                                        imageView_criarlayout_degrade_down.setRotation(180);

                                                    }else {
                                                        ConstraintSet constraintSet_start = new ConstraintSet();
                                                        constraintSet_start.clone(root_layout);
                                                        final ConstraintSet constraintSet_end = new ConstraintSet();
                                                        constraintSet_end.clone(root_layout);
                                                        // Collapsing: the panel's top is tied back to the
                                                        // bottom of the image container, and the margin is
                                                        // reset to 0, which marks the collapsed state.
                                                        constraintSet_end.connect(layout_criarlayout_degrade.getId(), ConstraintSet.TOP, layout_criarlayout_imagem.getId(), ConstraintSet.BOTTOM, 0);
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                            final Transition criarlayout_trasition = new ChangeBounds();
                                                            criarlayout_trasition.setInterpolator(new AnticipateOvershootInterpolator(1.0f));
                                                            criarlayout_trasition.setDuration(1000);
                                                            TransitionManager.beginDelayedTransition(root_layout, criarlayout_trasition);
                                                        }
                                                        constraintSet_end.applyTo(root_layout);

                                                        lp.topMargin = 0;
                                                        layout_criarlayout_degrade.setLayoutParams(lp);

                                                        imageView_criarlayout_degrade_down.setRotation(0);
                                                    }

                                                }
                                            });

                                            ((TextView)itemView.findViewById(R.id.textView_criarlayout_titulo)).setText(material_obrigatorio.getString("nome"));
                                            ((TextView)itemView.findViewById(R.id.textView_criarlayout_codigo)).setText("");

                                            ((TextView)itemView.findViewById(R.id.textView_criarlayout_comentario_quantidade_texto)).setText(material_obrigatorio.getString("quantidade"));
                                            TextView textView_criarlayout_comentario_briefing_texto = itemView.findViewById(R.id.textView_criarlayout_comentario_briefing_texto);
                                            // The briefing shows "comentario_1" alone, or
                                            // "comentario_1", a blank line and "comentario_3" when
                                            // the latter is non-empty. Each of these keys must
                                            // exist, or getString throws and the rest of this
                                            // array is skipped.
                                            if(material_obrigatorio.getString("comentario_3").equals("")) {
                                                textView_criarlayout_comentario_briefing_texto.setText(material_obrigatorio.getString("comentario_1"));
                                            } else {
                                                textView_criarlayout_comentario_briefing_texto.setText(material_obrigatorio.getString("comentario_1") + "\n\n" + material_obrigatorio.getString("comentario_3"));
                                            }
                                            ((TextView)itemView.findViewById(R.id.textView_criarlayout_comentario_visitatecnica_texto)).setText(material_obrigatorio.getString("comentario_2"));

                                            final ImageView imageView_criarlayout_feito_radio = itemView.findViewById(R.id.imageView_criarlayout_feito_radio);
                                            // Only the string "1" counts as done; any other value,
                                            // including "2" written by the toggle, shows the empty
                                            // radio.
                                            if(material_obrigatorio.getString("criacao_layout").equals("1")) {
                                                imageView_criarlayout_feito_radio.setImageResource(R.drawable.ic_radio_on);
                                            } else {
                                                imageView_criarlayout_feito_radio.setImageResource(R.drawable.ic_radio_off);
                                            }
                                            // Each tap flips the radio image and the stored value
                                            // together, then calls checkFinalizar so the finish
                                            // button follows the new state of all cards at once.
                                            imageView_criarlayout_feito_radio.setOnClickListener(new View.OnClickListener()
                                            {
                                                public void onClick(View view)
                                                {
                                                    try {
                                                        // The toggle writes "2" rather than removing the
                                                        // key, so checkFinalizar and the upload still find
                                                        // "criacao_layout". The object changed is the one
                                                        // held in jObject, so the new value is what later
                                                        // gets sent as "feito".
                                                        if(material_obrigatorio.getString("criacao_layout").equals("1")) {
                                                            imageView_criarlayout_feito_radio.setImageResource(R.drawable.ic_radio_off);
                                                            material_obrigatorio.put("criacao_layout", "2");
                                                        } else {
                                                            imageView_criarlayout_feito_radio.setImageResource(R.drawable.ic_radio_on);
                                                            material_obrigatorio.put("criacao_layout", "1");
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    checkFinalizar();
                                                }
                                            });

                                            // Appended in array order, so mandatory materials come
                                            // before optional ones, each group keeping the JSON
                                            // order.
                                            ll.addView(itemView);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Optional materials get exactly the same card, listeners and "quero"
                            // filter as the mandatory ones above; any change made to one block has
                            // to be mirrored in the other, and in checkFinalizar and
                            // finalizarServico.
                            if(cluster.has("materiais_nao_obrigatorios")) {
                                try {
                                    final JSONArray material_nao_obrigatorios = cluster.getJSONArray("materiais_nao_obrigatorios");
                                    Integer material_nao_obrigatoriosSize = material_nao_obrigatorios.length();
                                    for(int material_nao_obrigatorioKey =0; material_nao_obrigatorioKey<material_nao_obrigatoriosSize; material_nao_obrigatorioKey++) {
                                        final JSONObject material_nao_obrigatorio = (JSONObject) material_nao_obrigatorios.get(material_nao_obrigatorioKey);
                                        if(material_nao_obrigatorio.getString("quero").equals("1")) {
                                            LayoutInflater layoutInflater = LayoutInflater.from(this);
                                            View itemView = layoutInflater.inflate(R.layout.activity_i_criarlayout_item, ll, false);

                                            // Separate picture list per card, with the same slot
                                            // reservation scheme as the mandatory cards.
                                            List<Bitmap> mResources = new ArrayList<Bitmap>();
                                            final ConstraintLayout root_layout = itemView.findViewById(R.id.root_layout);
                                            final ViewPager viewPager = itemView.findViewById(R.id.viewPager_criarlayout_imagem);
                                            final ConstraintLayout layout_criarlayout_degrade = itemView.findViewById(R.id.layout_criarlayout_degrade);
                                            final ConstraintLayout layout_criarlayout_imagem = itemView.findViewById(R.id.layout_criarlayout_imagem);
                                            final ImageView imageView_criarlayout_degrade_down = itemView.findViewById(R.id.imageView_criarlayout_degrade_down);

                                            viewPager.setVisibility(View.GONE);
                                            layout_criarlayout_degrade.setVisibility(View.GONE);

                                            // Main picture first, then the "arquivo" of each
                                            // photo, each taking the next slot in request order.
                                            if(material_nao_obrigatorio.has("imagem") && !material_nao_obrigatorio.getString("imagem").equals("")) {
                                                baixarImagem(material_nao_obrigatorio.getString("imagem"), mResources, viewPager);

                                                viewPager.setVisibility(View.VISIBLE);
                                                layout_criarlayout_degrade.setVisibility(View.VISIBLE);
                                            }
                                            if(material_nao_obrigatorio.has("fotos")) {
                                                JSONArray material_nao_obrigatoriofotos = material_nao_obrigatorio.getJSONArray("fotos");
                                                Integer material_nao_obrigatoriofotoSize = material_nao_obrigatoriofotos.length();
                                                for(int material_nao_obrigatoriofotoKey =0; material_nao_obrigatoriofotoKey<material_nao_obrigatoriofotoSize; material_nao_obrigatoriofotoKey++) {
                                                    JSONObject material_nao_obrigatoriofoto = (JSONObject) material_nao_obrigatoriofotos.get(material_nao_obrigatoriofotoKey);
                                                    if(material_nao_obrigatoriofoto.has("arquivo") && !material_nao_obrigatoriofoto.getString("arquivo").equals("")) {
                                                        baixarImagem(material_nao_obrigatoriofoto.getString("arquivo"), mResources, viewPager);
                                                        viewPager.setVisibility(View.VISIBLE);
                                                        layout_criarlayout_degrade.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            }
                                            SliderAdapter mAdapter = new SliderAdapter(this, mResources);
                                            viewPager.setAdapter(mAdapter);

                                            // Toggles the gradient panel between expanded and collapsed
                                            layout_criarlayout_degrade.setOnClickListener(new View.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(View view)
                                                {
                                                    // Same margin-as-state toggle as the mandatory card:
                                                    // margin 0 expands the panel to the parent's top
                                                    // with a 100 dp margin, anything else collapses it
                                                    // under the image and resets the margin to 0.
                                                    ConstraintLayout.MarginLayoutParams lp = (ConstraintLayout.MarginLayoutParams) layout_criarlayout_degrade.getLayoutParams();
                                                    if(lp.topMargin==0) {
                                                        ConstraintSet constraintSet_start = new ConstraintSet();
                                                        constraintSet_start.clone(root_layout);
                                                        final ConstraintSet constraintSet_end = new ConstraintSet();
                                                        constraintSet_end.clone(root_layout);
                                                        constraintSet_end.connect(layout_criarlayout_degrade.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                            final Transition criarlayout_trasition = new ChangeBounds();
                                                            criarlayout_trasition.setInterpolator(new AnticipateOvershootInterpolator(1.0f));
                                                            criarlayout_trasition.setDuration(1000);
                                                            TransitionManager.beginDelayedTransition(root_layout, criarlayout_trasition);
                                                        }
                                                        constraintSet_end.applyTo(root_layout);

                                                        // 100 dp in pixels for this screen, for example 300
                                                        // px at density 3.0.
                                                        int marginInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
                                                        lp.topMargin = marginInPx;
                                                        layout_criarlayout_degrade.setLayoutParams(lp);

                                                        imageView_criarlayout_degrade_down.setRotation(180);

                                                    }else {
                                                        ConstraintSet constraintSet_start = new ConstraintSet();
                                                        constraintSet_start.clone(root_layout);
                                                        final ConstraintSet constraintSet_end = new ConstraintSet();
                                                        constraintSet_end.clone(root_layout);
                                                        constraintSet_end.connect(layout_criarlayout_degrade.getId(), ConstraintSet.TOP, layout_criarlayout_imagem.getId(), ConstraintSet.BOTTOM, 0);
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                            final Transition criarlayout_trasition = new ChangeBounds();
                                                            criarlayout_trasition.setInterpolator(new AnticipateOvershootInterpolator(1.0f));
                                                            criarlayout_trasition.setDuration(1000);
                                                            TransitionManager.beginDelayedTransition(root_layout, criarlayout_trasition);
                                                        }
                                                        constraintSet_end.applyTo(root_layout);

                                                        lp.topMargin = 0;
                                                        layout_criarlayout_degrade.setLayoutParams(lp);

                                                        imageView_criarlayout_degrade_down.setRotation(0);
                                                    }

                                                }
                                            });

                                            ((TextView)itemView.findViewById(R.id.textView_criarlayout_titulo)).setText(material_nao_obrigatorio.getString("nome"));
                                            ((TextView)itemView.findViewById(R.id.textView_criarlayout_codigo)).setText("");
                                            ((TextView)itemView.findViewById(R.id.textView_criarlayout_comentario_quantidade_texto)).setText(material_nao_obrigatorio.getString("quantidade"));
                                            TextView textView_criarlayout_comentario_briefing_texto = itemView.findViewById(R.id.textView_criarlayout_comentario_briefing_texto);
                                            // Briefing text: "comentario_1", plus a blank line and
                                            // "comentario_3" when that one is non-empty.
                                            if(material_nao_obrigatorio.getString("comentario_3").equals("")) {
                                                textView_criarlayout_comentario_briefing_texto.setText(material_nao_obrigatorio.getString("comentario_1"));
                                            } else {
                                                textView_criarlayout_comentario_briefing_texto.setText(material_nao_obrigatorio.getString("comentario_1") + "\n\n" + material_nao_obrigatorio.getString("comentario_3"));
                                            }
                                            ((TextView)itemView.findViewById(R.id.textView_criarlayout_comentario_visitatecnica_texto)).setText(material_nao_obrigatorio.getString("comentario_2"));

                                            final ImageView imageView_criarlayout_feito_radio = itemView.findViewById(R.id.imageView_criarlayout_feito_radio);
                                            // Initial radio state comes from the stored
                                            // "criacao_layout", with only "1" shown as done.
                                            if(material_nao_obrigatorio.getString("criacao_layout").equals("1")) {
                                                imageView_criarlayout_feito_radio.setImageResource(R.drawable.ic_radio_on);
                                            } else {
                                                imageView_criarlayout_feito_radio.setImageResource(R.drawable.ic_radio_off);
                                            }
                                            imageView_criarlayout_feito_radio.setOnClickListener(new View.OnClickListener()
                                            {
                                                public void onClick(View view)
                                                {
                                                    try {
                                                        // Flips between "1" and "2" in the shared jObject,
                                                        // then re-evaluates the finish button.
                                                        if(material_nao_obrigatorio.getString("criacao_layout").equals("1")) {
                                                            imageView_criarlayout_feito_radio.setImageResource(R.drawable.ic_radio_off);
                                                            material_nao_obrigatorio.put("criacao_layout", "2");
                                                        } else {
                                                            imageView_criarlayout_feito_radio.setImageResource(R.drawable.ic_radio_on);
                                                            material_nao_obrigatorio.put("criacao_layout", "1");
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    checkFinalizar();
                                                }
                                            });

                                            // Optional cards go after all mandatory cards in the
                                            // same list.
                                            ll.addView(itemView);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Sets the finish button's color and listener once the cards exist, based
                        // on the stored values before any tap.
                        checkFinalizar();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // Keeps the soft keyboard from opening when the screen appears.
        Window window = getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    /**
     * Recomputes whether the service may be finished by walking the same path as onCreate. status
     * starts true and becomes false for any wanted material whose "criacao_layout" is not "1";
     * with no wanted materials it stays true. For example, two wanted items marked "1" and "2"
     * give false. A JSONException stops the walk and keeps the result reached so far.
     */
    private void checkFinalizar() {
        Boolean status = true;
        if(jObject.has("servicos")) {
            try {
                JSONArray servicos = jObject.getJSONArray("servicos");
                Integer servicosSize = servicos.length();
                for(int servicoKey =0; servicoKey<servicosSize; servicoKey++) {
                    final JSONObject servico = (JSONObject) servicos.get(servicoKey);
                    if(servico.getInt("id")==id) {
                        if(!servico.isNull("cluster")) {
                            JSONObject cluster = servico.getJSONObject("cluster");

                            if(cluster.has("materiais_obrigatorios")) {
                                try {
                                    final JSONArray material_obrigatorios = cluster.getJSONArray("materiais_obrigatorios");
                                    Integer material_obrigatoriosSize = material_obrigatorios.length();
                                    for(int material_obrigatorioKey =0; material_obrigatorioKey<material_obrigatoriosSize; material_obrigatorioKey++) {
                                        final JSONObject material_obrigatorio = (JSONObject) material_obrigatorios.get(material_obrigatorioKey);
                                        if(material_obrigatorio.getString("quero").equals("1")) {
                                            if(!material_obrigatorio.getString("criacao_layout").equals("1")) {
                                                status = false;
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            if(cluster.has("materiais_nao_obrigatorios")) {
                                try {
                                    final JSONArray material_nao_obrigatorios = cluster.getJSONArray("materiais_nao_obrigatorios");
                                    Integer material_nao_obrigatoriosSize = material_nao_obrigatorios.length();
                                    for(int material_nao_obrigatorioKey =0; material_nao_obrigatorioKey<material_nao_obrigatoriosSize; material_nao_obrigatorioKey++) {
                                        final JSONObject material_nao_obrigatorio = (JSONObject) material_nao_obrigatorios.get(material_nao_obrigatorioKey);
                                        if(material_nao_obrigatorio.getString("quero").equals("1")) {
                                            if(!material_nao_obrigatorio.getString("criacao_layout").equals("1")) {
                                                status = false;
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Each call replaces the button's listener, so the last evaluation decides whether a click
        // does anything; the disabled state uses a listener with an empty body rather than
        // setEnabled.
        Button button_finalizar = findViewById(R.id.button_finalizar);
        if(status) {
            button_finalizar.setBackgroundColor(Color.parseColor("#990000"));
            button_finalizar.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    // Reset before every attempt so a "3" left by an earlier failed attempt does
                    // not carry over into a retry.
                    Status = "4";
                    finalizarServico();
                }
            });
        } else {
            button_finalizar.setBackgroundColor(Color.parseColor("#acacac"));
            button_finalizar.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {

                }
            });
        }
    }

    /**
     * First of two chained network steps. It shows a blocking progress dialog, then in the
     * background posts one request per wanted material carrying its "feito" mark. Any failed or
     * rejected request sets Status to "3", but the loop goes on with the remaining materials.
     */
    public void finalizarServico() {
        final ProgressDialog progress = new ProgressDialog(this);

        // The dialog is shown only while the activity is not finishing; the lines after still
        // configure it either way.
        if(!isFinishing()) {
            progress.show();
        }

        progress.setCancelable(false);
        // The dialog's content is replaced with the custom progressdialog layout after it is
        // shown.
        progress.setContentView(R.layout.progressdialog);

        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);

        // Runs on a pool thread and reads jObject, id and the preferences captured above; it
        // touches no views. Whatever happens, it returns "ok", so onPostExecute always moves on to
        // the second step.
        AsyncTask<Void, Void, String> Task = new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... params)
            {
                if(jObject.has("servicos")) {
                    try {
                        JSONArray servicos = jObject.getJSONArray("servicos");
                        Integer servicosSize = servicos.length();
                        for(int servicoKey =0; servicoKey<servicosSize; servicoKey++) {
                            final JSONObject servico = (JSONObject) servicos.get(servicoKey);
                            if(servico.getInt("id")==id) {
                                if(!servico.isNull("cluster")) {
                                    JSONObject cluster = servico.getJSONObject("cluster");

                                    if(cluster.has("materiais_obrigatorios")) {
                                        try {
                                            final JSONArray material_obrigatorios = cluster.getJSONArray("materiais_obrigatorios");
                                            Integer material_obrigatoriosSize = material_obrigatorios.length();
                                            for(int material_obrigatorioKey =0; material_obrigatorioKey<material_obrigatoriosSize; material_obrigatorioKey++) {
                                                final JSONObject material_obrigatorio = (JSONObject) material_obrigatorios.get(material_obrigatorioKey);
                                                if(material_obrigatorio.getString("quero").equals("1")) {
                                                    HttpUpload multipart = null;
                                                    List<String> response = null;
                                                    try {
                                                        // Endpoint path is the build's server root plus
                                                        // "/wws/ws." plus the stored "cli" value plus
                                                        // ".3.criarlayout.materiais.php"; with cli "abc" the
                                                        // path ends in "ws.abc.3.criarlayout.materiais.php".
                                                        // Requests are sent one at a time, in card order.
                                                        multipart = new HttpUpload(BuildConfig.HTTPSERVER + "/wws/ws." + settings.getString("cli", "") + ".3.criarlayout.materiais.php", "UTF-8");
                                                        // Form fields: the stored "key", the service id, the
                                                        // material's own "id" and its current
                                                        // "criacao_layout" as "feito", which is "1" for done
                                                        // and "2" after being unmarked.
                                                        multipart.addFormField("key", settings.getString("key", ""));
                                                        multipart.addFormField("id", id.toString());
                                                        multipart.addFormField("material", material_obrigatorio.getString("id"));
                                                        multipart.addFormField("feito", material_obrigatorio.getString("criacao_layout"));
                                                        // Only the first element of the returned list is
                                                        // used, as the JSON reply. An IOException leaves
                                                        // response null, which the check below counts as a
                                                        // failure.
                                                        response = multipart.finish();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                    // A material counts as failed when there is no
                                                    // reply, its first line is null or empty, it is not
                                                    // valid JSON, or it lacks "status" or has "status"
                                                    // false; each case sets Status to "3".
                                                    if (response == null || response.get(0) == null || response.get(0).equals("")) {
                                                        Status = "3";
                                                    } else {
                                                        try {
                                                            JSONObject obj = new JSONObject(response.get(0));
                                                            if (obj.has("status")) {
                                                                if (!obj.getBoolean("status")) {
                                                                    Status = "3";
                                                                }
                                                            } else {
                                                                Status = "3";
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                            Status = "3";
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Optional materials are posted to the same endpoint with the
                                    // same fields and the same failure rules, after all mandatory
                                    // ones.
                                    if(cluster.has("materiais_nao_obrigatorios")) {
                                        try {
                                            final JSONArray material_nao_obrigatorios = cluster.getJSONArray("materiais_nao_obrigatorios");
                                            Integer material_nao_obrigatoriosSize = material_nao_obrigatorios.length();
                                            for(int material_nao_obrigatorioKey =0; material_nao_obrigatorioKey<material_nao_obrigatoriosSize; material_nao_obrigatorioKey++) {
                                                final JSONObject material_nao_obrigatorio = (JSONObject) material_nao_obrigatorios.get(material_nao_obrigatorioKey);
                                                if(material_nao_obrigatorio.getString("quero").equals("1")) {
                                                    HttpUpload multipart = null;
                                                    List<String> response = null;
                                                    try {
                                                        multipart = new HttpUpload(BuildConfig.HTTPSERVER + "/wws/ws." + settings.getString("cli", "") + ".3.criarlayout.materiais.php", "UTF-8");
                                                        multipart.addFormField("key", settings.getString("key", ""));
                                                        multipart.addFormField("id", id.toString());
                                                        multipart.addFormField("material", material_nao_obrigatorio.getString("id"));
                                                        multipart.addFormField("feito", material_nao_obrigatorio.getString("criacao_layout"));
                                                        response = multipart.finish();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                    // Same failure rules as for mandatory materials: an
                                                    // empty reply, bad JSON, or a missing or false
                                                    // "status" sets Status to "3".
                                                    if (response == null || response.get(0) == null || response.get(0).equals("")) {
                                                        Status = "3";
                                                    } else {
                                                        try {
                                                            JSONObject obj = new JSONObject(response.get(0));
                                                            if (obj.has("status")) {
                                                                if (!obj.getBoolean("status")) {
                                                                    Status = "3";
                                                                }
                                                            } else {
                                                                Status = "3";
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                            Status = "3";
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return("ok");
            }

            @Override
            protected void onPostExecute(String result) {
                // The second step starts, with its own progress dialog, before this dialog is
                // dismissed, so the screen never shows without a spinner between the two requests.
                finalizarServico2();
                progress.dismiss();
            }
        };
        // Runs on the shared thread pool, alongside any picture downloads still in progress from
        // baixarImagem.
        Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Second step: posts the service id and the final Status to the "criarlayout.dados" endpoint
     * and turns the reply into a dialog. Only a reply with "status" true while Status is "4"
     * closes the screen; every other outcome leaves it open with a message.
     */
    public void finalizarServico2() {
        final ProgressDialog progress = new ProgressDialog(this);

        if(!isFinishing()) {
            progress.show();
        }

        progress.setCancelable(false);
        progress.setContentView(R.layout.progressdialog);

        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);

        AsyncTask<Void, Void, String> Task = new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... params)
            {
                HttpUpload multipart = null;
                List<String> response = null;
                try {
                    // Same URL scheme as the material endpoint, ending in
                    // ".3.criarlayout.dados.php" instead.
                    multipart = new HttpUpload(BuildConfig.HTTPSERVER + "/wws/ws." + settings.getString("cli", "") + ".3.criarlayout.dados.php", "UTF-8");
                    multipart.addFormField("key", settings.getString("key", ""));
                    multipart.addFormField("id", id.toString());
                    // Status was last written on the background thread of finalizarServico, which
                    // has finished before this step starts.
                    multipart.addFormField("status", Status);
                    response = multipart.finish();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Returns the first reply line, or null when the request threw IOException, so
                // onPostExecute can treat both null and "" as a connection failure.
                return(response == null ? null : response.get(0));
            }

            @Override
            protected void onPostExecute(String result) {
                // Reply outcomes: none or empty shows error (1); "status" false shows the server's
                // "erro" text when present, otherwise error (2); "status" missing shows error (3);
                // invalid JSON shows error (4). With "status" true the message depends on Status.
                if (result == null || result.equals("")) {
                    Alerta("Erro Conexão (1)", "Erro ao conectar no servidor!");
                } else {
                    try {
                        JSONObject obj = new JSONObject( result );
                        if (obj.has("status")) {
                            if (!obj.getBoolean( "status" )) {
                                if (obj.has("erro")) {
                                    Alerta("Alerta", obj.getString("erro"));
                                } else {
                                    Alerta("Erro Conexão (2)", "Temporariamente fora de serviço. Tente novamente mais tarde");
                                }
                            } else {
                                // With "4" every material was accepted, so the success dialog asks
                                // for the PDF upload and its OK button closes the activity; with
                                // "3" the server took the status but at least one material failed,
                                // and the screen stays open for a retry.
                                if(Status.equals("4")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(CriarLayoutActivity.this);
                                    builder.setTitle("Parabéns.");
                                    builder.setMessage("Seus dados foram atualizados com sucesso, por favor faça o upload do PDF no CMS");
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                                    builder.show();
                                } else {
                                    Alerta("Atenção!", "Seus dados foram atualizados parcialmente, algumas informações/arquivos não foram enviadas! Verifique sua internet e tente novamente!");
                                }
                            }

                        } else {
                            Alerta("Erro Conexão (3)", "Temporariamente fora de serviço. Tente novamente mais tarde");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Alerta("Erro Conexão (4)", "Temporariamente fora de serviço. Tente novamente mais tarde");
                    }
                }

                // Dismissed in every branch, after the result dialog has been built.
                progress.dismiss();
            }
        };
        Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows a titled message whose OK button only dismisses it; used for the info icon and for
     * every error or warning from the network steps.
     */
    private void Alerta(String Titulo, String Mensagem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Titulo);
        builder.setMessage(Mensagem);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.create().show();
    }

    /**
     * Fetches a picture off the main thread into its place in the slider's list (kept in the
     * order of the calls), then refreshes the slider that viewPager shows.
     */
    private void baixarImagem(final String url, final List<Bitmap> imagens, final ViewPager viewPager) {
        // The slot is reserved at call time with a null so pictures keep request order even when
        // downloads finish out of order. For example, with three calls in a row, slots 0, 1 and 2
        // exist at once; if the third download ends first it fills slot 2 while 0 and 1 still hold
        // null.
        final int posicao = imagens.size();
        imagens.add(null);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                // HttpUpload.imagem fetches the picture on a pool thread; whatever it returns,
                // including null, is stored in the reserved slot.
                return HttpUpload.imagem(url);
            }

            @Override
            protected void onPostExecute(Bitmap bmp) {
                imagens.set(posicao, bmp);
                // Runs on the main thread, so set and the refresh cannot race with onCreate. The
                // adapter is set once onCreate has reserved all of a card's slots, before any
                // completion can run, so getAdapter does not return null here.
                viewPager.getAdapter().notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Keeps the id across recreation under the same "servico" key that onCreate reads back. It is
     * stored as an Integer, unlike the String extra in the intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("servico", id);
    }

    /**
     * The home item is the up arrow enabled in onCreate; it simply closes the screen without
     * sending anything. Other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)   {
        switch (item.getItemId())   {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
