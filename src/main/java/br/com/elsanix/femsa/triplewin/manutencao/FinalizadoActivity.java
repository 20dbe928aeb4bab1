/*
 * Shows a read-only summary of a finished maintenance visit, built entirely from a JSON string
 * kept in the "UserInfo" shared preferences under "json". onCreate parses that string, fills the
 * header from each entry of the "servicos" array, and for entries with a non-null "cluster"
 * rebuilds a vertical list of materials whose "manutencao" is "1", mandatory ones first and
 * optional ones after. Each material row holds nested rows for its photos; tapping a photo hands
 * its "arquivo" URL to whatever app can view it, and tapping the info icon opens a dialog with the
 * entry's "info" text. Nothing is written back, and the up button just closes the screen.
 */
package br.com.elsanix.femsa.triplewin.manutencao;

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

public class FinalizadoActivity extends AppCompatActivity {
    /**
     * Raw JSON read from preferences in onCreate; it is the empty string when no value was stored.
     */
    private String json;
    /**
     * Parsed form of json, set once in onCreate; the rest of onCreate only reads it after a
     * successful parse.
     */
    private JSONObject jObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m_finalizado);
        // Permits every operation on the main thread, including disk and network access, and the
        // VM policy below is built with no checks enabled.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // The up arrow enabled here is handled in onOptionsItemSelected, where android.R.id.home
        // closes the activity.
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        SharedPreferences preferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        // With no stored value the default is the empty string, which JSONObject rejects, so the
        // catch below closes the screen before any view is filled.
        json = preferences.getString("json", "");
        try {
            jObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            // The return is needed because finish only schedules the close; without it the code
            // below would read a null jObject.
            finish();
            return;
        }
        // Without "servicos" the layout keeps whatever its XML defines and no listeners are
        // attached.
        if(jObject.has("servicos")){
            try {
                JSONArray jsonArrayServicos = jObject.getJSONArray("servicos");
                Integer serv = jsonArrayServicos.length();
                // Every pass writes to the same header views and replaces the info listener, so
                // the values left on screen come from the last entry processed; with two entries,
                // for example, the second entry's name and address remain.
                for(int i=0; i<serv; i++){
                    // A missing header key makes getString throw JSONException, which the outer
                    // catch handles by stopping the loop and leaving views already written as they
                    // are.
                    final JSONObject item = (JSONObject) jsonArrayServicos.get(i);
                    TextView textView_cabec_titulo = findViewById(R.id.textView_cabec_titulo);
                    textView_cabec_titulo.setText(item.getString("nome"));
                    TextView textView_cabec_codigo = findViewById(R.id.textView_cabec_codigo);
                    textView_cabec_codigo.setText(item.getString("matricula"));
                    TextView textView_cabec_endereco1 = findViewById(R.id.textView_cabec_endereco1);
                    textView_cabec_endereco1.setText(item.getString("rua") +", "+ item.getString("numero"));
                    TextView textView_cabec_endereco2 = findViewById(R.id.textView_cabec_endereco2);
                    textView_cabec_endereco2.setText(item.getString("bairro") +"/"+ item.getString("cidade"));
                    ImageView imageView_cabec_info = findViewById(R.id.imageView_cabec_info);
                    // item is final so the listener can read it later; "info" is looked up only at
                    // click time, so a missing key just logs the exception and shows no dialog.
                    imageView_cabec_info.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Alerta("Informações", item.getString("info"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // isNull is true both for a missing key and for an explicit JSON null, so such
                    // entries leave the material list untouched, including rows added by an
                    // earlier entry.
                    if(!item.isNull("cluster")){
                        JSONObject cluster = item.getJSONObject("cluster");
                        LinearLayout listView_lista = findViewById(R.id.listView_lista);
                        // Clears rows from any earlier entry so the list shows only this entry's
                        // materials.
                        if(listView_lista.getChildCount()>0) listView_lista.removeAllViews();
                        if(cluster.has("materiais_obrigatorios")){
                            try {
                                JSONArray jsonArrayMaterialObrigatorio = cluster.getJSONArray("materiais_obrigatorios");
                                Integer obrig = jsonArrayMaterialObrigatorio.length();
                                // Worked example: mandatory A with manutencao "1" and two photos,
                                // mandatory B with "0", and optional C with "1" and no "fotos"
                                // give rows A (with two photo rows) then C, and B is skipped.
                                for(int p=0; p<obrig; p++){
                                    JSONObject material = (JSONObject) jsonArrayMaterialObrigatorio.get(p);
                                    // A missing "manutencao" key throws, and the catch around this
                                    // loop drops the remaining mandatory materials while keeping
                                    // rows already added.
                                    if(material.getString("manutencao").equals("1")){
                                        LayoutInflater vi = LayoutInflater.from(this);
                                        // Inflating with attachToRoot false gives the row layout
                                        // params from the list without adding it; addView at the
                                        // end of this block attaches it.
                                        View v = vi.inflate(R.layout.activity_m_finalizado_item, listView_lista, false);
                                        TextView textView_finalizado_material = v.findViewById(R.id.textView_finalizado_material);
                                        textView_finalizado_material.setText(material.getString("nome"));
                                        TextView textView_finalizado_codigo = v.findViewById(R.id.textView_finalizado_codigo);
                                        // The code field is set to empty text instead of keeping
                                        // whatever the item layout defines.
                                        textView_finalizado_codigo.setText("");
                                        // This lookup runs on the row view v, so it finds the
                                        // row's own nested photo list even though the id matches
                                        // the outer list.
                                        LinearLayout listView_lista2 = v.findViewById(R.id.listView_lista);
                                        // A freshly inflated row only has children declared in its
                                        // layout file; removing them leaves the nested list
                                        // holding photo rows alone.
                                        if(listView_lista2.getChildCount()>0) listView_lista2.removeAllViews();
                                        if(material.has("fotos")){
                                            try {
                                                JSONArray jsonArrayFoto = material.getJSONArray("fotos");
                                                Integer foto = jsonArrayFoto.length();
                                                // An exception here stops the remaining photos of
                                                // this material, but the catch sits inside the
                                                // material block, so the material row is still added
                                                // below.
                                                for (int r=0; r < foto; r++){
                                                    final JSONObject fotos = (JSONObject) jsonArrayFoto.get(r);
                                                    LayoutInflater vi_foto = LayoutInflater.from(this);
                                                    View v_foto = vi_foto.inflate(R.layout.activity_m_finalizado_foto, listView_lista2, false);
                                                    TextView textView_finalizado_lista_arquivo_foto = v_foto.findViewById(R.id.textView_finalizado_lista_arquivo);
                                                    textView_finalizado_lista_arquivo_foto.setText(fotos.getString("nome"));
                                                    TextView textView_finalizado_lista_excluir_foto = v_foto.findViewById(R.id.textView_finalizado_lista_excluir);
                                                    // The screen is read-only, so the delete control in
                                                    // the photo row layout is hidden.
                                                    textView_finalizado_lista_excluir_foto.setVisibility(View.GONE);
                                                    // Copied into a final local so each listener keeps
                                                    // its own photo's URL.
                                                    final String finalUrl = fotos.getString("arquivo");
                                                    ConstraintLayout constraintLayout_item_foto = v_foto.findViewById(R.id.constraintLayout_item);
                                                    constraintLayout_item_foto.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            Uri uri = Uri.parse(finalUrl);
                                                            Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                                                            try {
                                                                // When no installed app handles the URI,
                                                                // startActivity throws ActivityNotFoundException; it
                                                                // is only logged, so the tap does nothing visible.
                                                                startActivity(viewIntent);
                                                            } catch (ActivityNotFoundException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                    listView_lista2.addView(v_foto);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        listView_lista.addView(v);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Optional materials go through the same steps as mandatory ones and are
                        // appended after them in the same list, with the same flag check and photo
                        // handling.
                        if(cluster.has("materiais_nao_obrigatorios")){
                            try {
                                JSONArray jsonArrayMaterialNaoObrigatorio = cluster.getJSONArray("materiais_nao_obrigatorios");
                                Integer nobrig = jsonArrayMaterialNaoObrigatorio.length();
                                for(int q=0; q<nobrig; q++) {
                                    JSONObject materialNaoObrigatorio = (JSONObject) jsonArrayMaterialNaoObrigatorio.get(q);
                                    if(materialNaoObrigatorio.getString("manutencao").equals("1")) {
                                        LayoutInflater vi_n = LayoutInflater.from(this);
                                        View v_n = vi_n.inflate(R.layout.activity_m_finalizado_item, listView_lista, false);
                                        TextView textView_finalizado_material_n = v_n.findViewById(R.id.textView_finalizado_material);
                                        textView_finalizado_material_n.setText(materialNaoObrigatorio.getString("nome"));
                                        TextView textView_finalizado_codigo_n = v_n.findViewById(R.id.textView_finalizado_codigo);
                                        textView_finalizado_codigo_n.setText("");
                                        LinearLayout listView_lista2_n = v_n.findViewById(R.id.listView_lista);
                                        if(listView_lista2_n.getChildCount()>0) listView_lista2_n.removeAllViews();
                                        if(materialNaoObrigatorio.has("fotos")) {
                                            try {
                                                JSONArray jsonArrayFoto_n = materialNaoObrigatorio.getJSONArray("fotos");
                                                Integer foto_n = jsonArrayFoto_n.length();
                                                for(int s=0; s < foto_n; s++){
                                                    final JSONObject fotos_n = (JSONObject) jsonArrayFoto_n.get(s);

                                                    LayoutInflater vi_foto_n = LayoutInflater.from(this);
                                                    View v_foto_n = vi_foto_n.inflate(R.layout.activity_m_finalizado_foto, listView_lista2_n, false);
                                                    TextView textView_finalizado_lista_arquivo_foto_n = v_foto_n.findViewById(R.id.textView_finalizado_lista_arquivo);
                                                    textView_finalizado_lista_arquivo_foto_n.setText(fotos_n.getString("nome"));
                                                    TextView textView_finalizado_lista_excluir_foto_n = v_foto_n.findViewById(R.id.textView_finalizado_lista_excluir);
                                                    textView_finalizado_lista_excluir_foto_n.setVisibility(View.GONE);
                                                    final String finalUrl_n = fotos_n.getString("arquivo");
                                                    ConstraintLayout constraintLayout_item_foto_n = v_foto_n.findViewById(R.id.constraintLayout_item);
                                                    constraintLayout_item_foto_n.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            Uri uri_n = Uri.parse(finalUrl_n);
                                                            Intent viewIntent_n = new Intent(Intent.ACTION_VIEW, uri_n);
                                                            try {
                                                                startActivity(viewIntent_n);
                                                            } catch (ActivityNotFoundException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                    listView_lista2_n.addView(v_foto_n);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        listView_lista.addView(v_n);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A failure here ends processing of all remaining entries, and views already
                // filled keep their values.
                e.printStackTrace();
            }
        }
        // Keeps the soft keyboard hidden when the screen first appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Shows a one-button dialog; the OK listener is empty because AlertDialog dismisses itself
     * when a button is pressed.
     */
    private void Alerta(String title, String msg){
        AlertDialog.Builder dialogo = new AlertDialog.Builder(FinalizadoActivity.this);
        dialogo.setTitle(title);
        dialogo.setMessage(msg);
        dialogo.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
            }
        });
        dialogo.create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        // Any other menu item falls back to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
