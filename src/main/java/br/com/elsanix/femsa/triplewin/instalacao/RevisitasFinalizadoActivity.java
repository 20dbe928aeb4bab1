/*
 * Builds a read-only screen from the JSON text saved under "json" in the "UserInfo" preferences: a
 * header for a service and, under it, one row per chosen material with its photo rows. onCreate
 * does all the work in one pass. It parses the stored text, walks the "servicos" array, fills the
 * header, and rebuilds the material list from the service's "cluster" object. The info icon opens
 * Alerta with the service's "info" text, and tapping a photo row hands its "arquivo" value to
 * whatever app can view it. The up arrow closes the screen through onOptionsItemSelected.
 */
package br.com.elsanix.femsa.triplewin.instalacao;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import br.com.elsanix.femsa.triplewin.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RevisitasFinalizadoActivity extends AppCompatActivity {
    /**
     * Raw preference text, kept only so onCreate can parse it into jObject; neither field is read
     * after onCreate returns.
     */
    private String json;
    private JSONObject jObject;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_i_revisitasfinalizado);

        // Lets the main thread do disk or network work without StrictMode penalties, and resets
        // the VM policy to one with no detections, for the whole process from here on.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // The home button is enabled here so onOptionsItemSelected can receive android.R.id.home
        // and close the screen.
        ActionBar supportBar = getSupportActionBar();
        supportBar.setHomeButtonEnabled(true);
        supportBar.setDisplayHomeAsUpEnabled(true);

        // Pega o json salvo do usuario
        SharedPreferences spPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        json = spPreferences.getString("json", "");
        
        // If the stored text does not parse as a JSON object, the screen closes at once and
        // nothing below runs, so jObject is never used while still null.
        try {
            jObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            return;
        }

        Integer i;

        // Without a "servicos" key the layout stays as inflated, with an empty header and no rows.
        if (jObject.has("servicos")) {
            try {
                // Preenche o cabecalho
                JSONArray jlist = jObject.getJSONArray("servicos");
                Integer nlist = jlist.length();

                // Every service writes to the same header views, so after the loop the header
                // shows the last service. A missing key such as "nome" or "rua" throws, and the
                // catch at the end of this block skips the remaining services while keeping
                // whatever was already drawn.
                for (i = 0; i < nlist; i++) {
                    final JSONObject servico = (JSONObject) jlist.get(i);

                    TextView textView = findViewById(R.id.textView_cabec_titulo);
                    textView.setText(servico.getString("nome"));

                    textView = findViewById(R.id.textView_cabec_codigo);
                    textView.setText(servico.getString("matricula"));

                    textView = findViewById(R.id.textView_cabec_endereco1);
                    textView.setText(servico.getString("rua") + ", " + servico.getString("numero"));

                    textView = findViewById(R.id.textView_cabec_endereco2);
                    textView.setText(servico.getString("bairro") + "/" + servico.getString("cidade"));

                    ImageView imageView_info = findViewById(R.id.imageView_cabec_info);
                    // The listener is replaced on each pass, so the icon shows the "info" of the
                    // last service. The key is read only on tap; if it is missing, the exception
                    // is logged and no dialog opens.
                    imageView_info.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Alerta("Informações", servico.getString("info"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // A service whose "cluster" is null leaves the list as the previous service
                    // left it. So the rows shown belong to the last service that has a non-null
                    // cluster.
                    if (!servico.isNull("cluster")) {
                        JSONObject cluster = servico.getJSONObject("cluster");

                        LinearLayout linearLayout = findViewById(R.id.listView_lista);
                        // Clearing first means that with two services that both have clusters,
                        // only the second one's rows remain instead of both sets piling up.
                        if (linearLayout.getChildCount() > 0) {
                            linearLayout.removeAllViews();
                        }

                        if (cluster.has("materiais_obrigatorios")) {
                            // Each material array has its own try. A bad entry stops the rest of
                            // this array, but the optional-materials array below is still
                            // processed.
                            try {
                                JSONArray jlist_material = cluster.getJSONArray("materiais_obrigatorios");
                                Integer nlist_material = jlist_material.length();
                                int i_material;

                                for (i_material = 0; i_material < nlist_material; i_material++) {
                                    JSONObject material = (JSONObject) jlist_material.get(i_material);

                                    // Only materials whose "quero" is "1" get a row; every other
                                    // value, such as "0", is skipped silently.
                                    if (material.getString("quero").equals("1")) {
                                        LayoutInflater inflater = LayoutInflater.from(RevisitasFinalizadoActivity.this);
                                        // Inflating with attachToRoot false gives the row the
                                        // list's layout parameters without adding it yet. The row
                                        // is added at the end only if every field read succeeds,
                                        // so a half-filled row is never shown.
                                        View itemView = inflater.inflate(R.layout.activity_i_revisitasfinalizado_item, linearLayout, false);

                                        // Preenche o item
                                        textView = itemView.findViewById(R.id.textView_revisitas_quantidade);
                                        textView.setText(material.getString("quantidade_valida"));

                                        textView = itemView.findViewById(R.id.textView_revisitas_material);
                                        textView.setText(material.getString("nome"));

                                        textView = itemView.findViewById(R.id.textView_revisitas_codigo);
                                        // The code field is always blanked here, so no text from
                                        // the item layout shows in that slot.
                                        textView.setText("");

                                        ImageView imageView = itemView.findViewById(R.id.imageView_revisitas_instalado);
                                        // "revisita_ativo" of "1" shows the filled radio icon. Any
                                        // other string shows the empty one, so the icon is
                                        // display-only and never toggles.
                                        if (material.getString("revisita_ativo").equals("1")) {
                                            imageView.setImageResource(R.drawable.ic_radio_on);
                                        } else {
                                            imageView.setImageResource(R.drawable.ic_radio_off);
                                        }

                                        textView = itemView.findViewById(R.id.textView_revisita_comentario_texto);
                                        textView.setText(material.getString("comentario_4_"));

                                        // Verifica as fotos
                                        LinearLayout linearLayout_fotos = itemView.findViewById(R.id.listView_lista);
                                        // The row was just inflated, so this only removes children
                                        // that the item layout itself puts in its photo container.
                                        // The photo rows below are then the only content.
                                        if (linearLayout_fotos.getChildCount() > 0) {
                                            linearLayout_fotos.removeAllViews();
                                        }

                                        if (material.has("fotos")) {
                                            // A failure inside one photo stops the remaining
                                            // photos of this material only. The material row is
                                            // still added below, with the photos read so far.
                                            try {
                                                JSONArray jlist_fotos = material.getJSONArray("fotos");
                                                Integer nlist_fotos = jlist_fotos.length();
                                                int i_fotos;

                                                for (i_fotos = 0; i_fotos < nlist_fotos; i_fotos++) {
                                                    JSONObject foto = (JSONObject) jlist_fotos.get(i_fotos);

                                                    LayoutInflater inflater_foto = LayoutInflater.from(RevisitasFinalizadoActivity.this);
                                                    // Each photo row is inflated against the material's
                                                    // own photo container, not the outer list, and added
                                                    // at the end of the iteration.
                                                    View itemView_foto = inflater_foto.inflate(R.layout.activity_i_revisitasfinalizado_foto, linearLayout_fotos, false);

                                                    textView = itemView_foto.findViewById(R.id.textView_revisitas_lista_label);
                                                    textView.setText(foto.getString("label"));

                                                    textView = itemView_foto.findViewById(R.id.textView_revisitas_lista_arquivo);
                                                    textView.setText(foto.getString("nome"));

                                                    textView = itemView_foto.findViewById(R.id.textView_revisitas_lista_excluir);
                                                    // The delete control from the shared photo layout is
                                                    // hidden because rows on this screen cannot be
                                                    // changed.
                                                    textView.setVisibility(View.GONE);

                                                    // The URI string is copied into a final local so the
                                                    // click listener below can capture it. Each row
                                                    // opens its own file rather than the last one read.
                                                    final String fileUrl = foto.getString("arquivo");
                                                    ConstraintLayout constraintLayout = itemView_foto.findViewById(R.id.constraintLayout_item);
                                                    constraintLayout.setOnClickListener(new View.OnClickListener() {
                                                        public void onClick(View v) {
                                                            // Uri.parse does not check the text, so a value with
                                                            // no scheme still builds an Intent. Whether anything
                                                            // opens depends on which installed apps accept it.
                                                            Uri uri = Uri.parse(fileUrl);
                                                            Intent viewIntent =
                                                                    new Intent(Intent.ACTION_VIEW,
                                                                            uri);
                                                            // If no installed app handles the URI, the tap
                                                            // does nothing (ActivityNotFoundException is caught).
                                                            try {
                                                                startActivity(viewIntent);
                                                            } catch (ActivityNotFoundException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });

                                                    linearLayout_fotos.addView(itemView_foto);
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // Rows are appended in array order: all chosen required
                                        // materials first, then the optional ones from the block
                                        // below.
                                        linearLayout.addView(itemView);
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Same row building as the required list above, applied to
                        // "materiais_nao_obrigatorios". Its rows go into the same container after
                        // the required ones, and its errors are caught separately.
                        if (cluster.has("materiais_nao_obrigatorios")) {
                            try {
                                JSONArray jlist_material = cluster.getJSONArray("materiais_nao_obrigatorios");
                                Integer nlist_material = jlist_material.length();
                                int i_material;

                                for (i_material = 0; i_material < nlist_material; i_material++) {
                                    JSONObject material = (JSONObject) jlist_material.get(i_material);

                                    // As above, only entries with "quero" equal to "1" become
                                    // rows.
                                    if (material.getString("quero").equals("1")) {
                                        LayoutInflater inflater = LayoutInflater.from(RevisitasFinalizadoActivity.this);
                                        View itemView = inflater.inflate(R.layout.activity_i_revisitasfinalizado_item, linearLayout, false);

                                        // Preenche o item
                                        textView = itemView.findViewById(R.id.textView_revisitas_quantidade);
                                        textView.setText(material.getString("quantidade_valida"));

                                        textView = itemView.findViewById(R.id.textView_revisitas_material);
                                        textView.setText(material.getString("nome"));

                                        textView = itemView.findViewById(R.id.textView_revisitas_codigo);
                                        textView.setText("");

                                        ImageView imageView = itemView.findViewById(R.id.imageView_revisitas_instalado);
                                        if (material.getString("revisita_ativo").equals("1")) {
                                            imageView.setImageResource(R.drawable.ic_radio_on);
                                        } else {
                                            imageView.setImageResource(R.drawable.ic_radio_off);
                                        }

                                        textView = itemView.findViewById(R.id.textView_revisita_comentario_texto);
                                        // The comment text comes from "comentario_4_". If that key
                                        // is missing, the exception abandons this material and
                                        // every later optional material.
                                        textView.setText(material.getString("comentario_4_"));

                                        // Verifica as fotos
                                        LinearLayout linearLayout_fotos = itemView.findViewById(R.id.listView_lista);
                                        if (linearLayout_fotos.getChildCount() > 0) {
                                            linearLayout_fotos.removeAllViews();
                                        }

                                        // Photo rows for optional materials follow the same rules
                                        // as for required ones: the delete control is hidden, and
                                        // a tap opens "arquivo".
                                        if (material.has("fotos")) {
                                            try {
                                                JSONArray jlist_fotos = material.getJSONArray("fotos");
                                                Integer nlist_fotos = jlist_fotos.length();
                                                int i_fotos;

                                                for (i_fotos = 0; i_fotos < nlist_fotos; i_fotos++) {
                                                    JSONObject foto = (JSONObject) jlist_fotos.get(i_fotos);

                                                    LayoutInflater inflater_foto = LayoutInflater.from(RevisitasFinalizadoActivity.this);
                                                    View itemView_foto = inflater_foto.inflate(R.layout.activity_i_revisitasfinalizado_foto, linearLayout_fotos, false);

                                                    textView = itemView_foto.findViewById(R.id.textView_revisitas_lista_label);
                                                    textView.setText(foto.getString("label"));

                                                    textView = itemView_foto.findViewById(R.id.textView_revisitas_lista_arquivo);
                                                    textView.setText(foto.getString("nome"));

                                                    textView = itemView_foto.findViewById(R.id.textView_revisitas_lista_excluir);
                                                    textView.setVisibility(View.GONE);

                                                    final String fileUrl = foto.getString("arquivo");
                                                    ConstraintLayout constraintLayout = itemView_foto.findViewById(R.id.constraintLayout_item);
                                                    constraintLayout.setOnClickListener(new View.OnClickListener() {
                                                        public void onClick(View v) {
                                                            Uri uri = Uri.parse(fileUrl);
                                                            Intent viewIntent =
                                                                    new Intent(Intent.ACTION_VIEW,
                                                                            uri);
                                                            // As with required materials, a URI no installed app
                                                            // accepts is only logged, and the tap has no visible
                                                            // effect.
                                                            try {
                                                                startActivity(viewIntent);
                                                            } catch (ActivityNotFoundException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });

                                                    linearLayout_fotos.addView(itemView_foto);
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // Added only after every field of the row was read, so a
                                        // material that throws partway through leaves no row
                                        // behind.
                                        linearLayout.addView(itemView);
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                }

            } catch (JSONException e) {
                // Reached on the first JSON error in a service's header fields or in the "cluster"
                // lookup. Views filled before the failure stay on screen.
                e.printStackTrace();
            }
        }

        // Keeps the soft keyboard from opening on its own when the screen appears, since nothing
        // here takes text input.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    // Popup alert principal
    private void Alerta(String Titulo, String Mensagem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Titulo);
        builder.setMessage(Mensagem);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The home id comes from the up arrow enabled in onCreate and closes the screen, consuming the
     * event. Every other item falls through to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
