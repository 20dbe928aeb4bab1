/*
 * Shows a stored service record so its materials can be validated, then reports the validated
 * quantities and a final status to the server. onCreate parses the JSON saved under "json" in the
 * UserInfo preferences and fills the header from the service entries. It adds one row per material
 * whose "quero" is "1", and each row opens a shared spinner that writes the picked count back into
 * that material inside jObject. The finish button runs finalizarServico, which posts each such
 * material in the background and sets Status to "6" on any failed post. It then chains to
 * finalizarServico2, which posts the service status and interprets the server's JSON reply.
 * jObject, id and Status are the state these steps share, so onCreate must fill them before either
 * upload runs.
 */
package br.com.elsanix.femsa.triplewin.instalacao;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import br.com.elsanix.femsa.triplewin.BuildConfig;
import br.com.elsanix.femsa.triplewin.R;
import br.com.elsanix.femsa.triplewin.services.HttpUpload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValidacaoActivity extends AppCompatActivity {

    /**
     * Keys of the two material arrays read from a service's "cluster" object. onCreate and
     * finalizarServico walk them in the same order, so rows on screen and uploads follow one
     * sequence.
     */
    private static final String[] LISTAS = {"materiais_obrigatorios", "materiais_nao_obrigatorios"};
    private String json;
    /**
     * Parsed tree kept for the activity's life. Spinner picks change material objects inside it,
     * and finalizarServico reads those same objects, so picked quantities reach the upload without
     * being saved back to preferences.
     */
    private JSONObject jObject;
    /**
     * Id of the service shown. It is set in the onCreate loop, so with several entries it holds
     * the last one, and finalizarServico only posts materials of the service with this id.
     */
    private Integer id;
    /**
     * "7" is sent when every material post succeeded; finalizarServico lowers it to "6" when any
     * post fails.
     */
    private String Status = "7";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_i_validacao);
        // Permits all thread-policy operations and installs a VM policy built with no checks, so
        // StrictMode does not flag the disk or network work this screen does.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // Shows the up arrow; a tap on it reaches onOptionsItemSelected as android.R.id.home.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        json = settings.getString("json", "");

        // A parse failure ends the activity at once, and the return keeps the code below from
        // using a null jObject.
        try {
            jObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            return;
        }

        // Each entry overwrites the same header views and id, so with more than one service the
        // screen and later uploads use the last entry.
        if (jObject.has("servicos")) {
            try {
                JSONArray jArray = jObject.getJSONArray("servicos");
                int tot = jArray.length();
                for (int i = 0; i < tot; i++) {
                    final JSONObject servico = (JSONObject) jArray.get(i);
                    id = servico.getInt("id");
                    final TextView cabec_titulo = findViewById(R.id.textView_cabec_titulo);
                    cabec_titulo.setText(servico.getString("nome"));

                    TextView cabec_codigo = findViewById(R.id.textView_cabec_codigo);
                    cabec_codigo.setText(servico.getString("matricula"));

                    TextView cabec_endereco1 = findViewById(R.id.textView_cabec_endereco1);
                    cabec_endereco1.setText(servico.getString("rua") + ", " + servico.getString("numero"));

                    TextView cabec_endereco2 = findViewById(R.id.textView_cabec_endereco2);
                    cabec_endereco2.setText(servico.getString("bairro") + "/" + servico.getString("cidade"));

                    ImageView imageView_cabec_info = findViewById(R.id.imageView_cabec_info);
                    // The listener captures this entry's servico; since each pass replaces it, the
                    // info dialog shows the "info" text of the last entry bound.
                    imageView_cabec_info.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                Alerta("Informações", servico.getString("info"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    Button form_button_finalizar = findViewById(R.id.button_finalizar);
                    // Each tap starts a fresh upload round. Status is reset first so that a "6"
                    // left by an earlier failed round does not carry over.
                    form_button_finalizar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Status = "7";
                            finalizarServico();
                        }
                    });

                    // Rows are only built when the entry has a non-null cluster. The list is
                    // emptied first so that rows from an earlier entry in this loop are not kept.
                    if (!servico.isNull("cluster")) {
                        JSONObject cluster = servico.getJSONObject("cluster");
                        LinearLayout listView_lista = findViewById(R.id.listView_lista);
                        if (listView_lista.getChildCount() > 0)
                            listView_lista.removeAllViews();
                        for (String lista : LISTAS) {
                            try {
                                // A missing key is skipped. A JSONException inside one list is
                                // caught per list, so the other list is still processed.
                                if (cluster.has(lista)) {
                                    JSONArray mats = cluster.getJSONArray(lista);
                                    int total_mats = mats.length();
                                    for(int t = 0; t < total_mats; t++) {
                                        final JSONObject material = (JSONObject) mats.get(t);
                                        // Only materials with "quero" equal to "1" get a row; the
                                        // same filter in finalizarServico decides which materials
                                        // are posted.
                                        if(material.getString("quero").equals("1")) {
                                            final LayoutInflater layoutInflater = LayoutInflater.from(ValidacaoActivity.this);
                                            // Inflated against the list so it gets the list's
                                            // layout params, but not attached; addView below
                                            // places it.
                                            final View v = layoutInflater.inflate(R.layout.activity_i_validacao_item, listView_lista, false);
                                            final TextView textView_validacao_quantidade = v.findViewById(R.id.textView_validacao_quantidade);
                                            textView_validacao_quantidade.setText(material.getString("quantidade_valida"));
                                            textView_validacao_quantidade.setOnClickListener(new View.OnClickListener() {
                                                public void onClick(View view) {
                                                    // Builds the choices on each tap: a blank entry,
                                                    // then "0" up to the material's "quantidade". For
                                                    // quantidade "3" the list is "", "0", "1", "2", "3".
                                                    // If "quantidade" cannot be read, the maximum stays
                                                    // 0 and only "" and "0" are offered.
                                                    List<String> quantidades = new ArrayList<String>();
                                                    quantidades.add(""); // blank first entry, so that 0 can be picked
                                                    Integer quantidadeMaxima = 0;
                                                    try {
                                                        quantidadeMaxima = Integer.parseInt(material.getString("quantidade"));
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    for(Integer  i = 0; i <= quantidadeMaxima; i++){
                                                        quantidades.add(i.toString());
                                                    }
                                                    // One spinner from the activity layout serves every
                                                    // row. It is re-pointed at this row's adapter and
                                                    // listener on each tap, so it always writes to the
                                                    // row that opened it last.
                                                    final Spinner spinner = findViewById(R.id.spinner);
                                                    spinner.setPrompt("Selecione a quantidade:");
                                                    ArrayAdapter<String>  dataAdapter = new ArrayAdapter<String>
                                                            (ValidacaoActivity.this,android.R.layout.simple_spinner_item, quantidades);
                                                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                    spinner.setOnItemSelectedListener(null); // the previous row's listener gets no selection
                                                    spinner.setAdapter(dataAdapter);
                                                    // Resets to the blank entry before the new listener
                                                    // is attached.
                                                    spinner.setSelection(0, false);
                                                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                        @Override
                                                        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                                                            // Picking the blank entry writes "" to both the row
                                                            // and quantidade_valida, and that empty text is what
                                                            // finalizarServico then posts as the quantity.
                                                            textView_validacao_quantidade.setText(spinner.getSelectedItem().toString());
                                                            try {
                                                                material.put("quantidade_valida", spinner.getSelectedItem().toString());
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        @Override
                                                        public void onNothingSelected(AdapterView<?> parentView) {
                                                        }
                                                    });
                                                    // Opens the dropdown at once, so tapping the
                                                    // quantity acts as the picker.
                                                    spinner.performClick();
                                                }
                                            });
                                            final TextView textView_validacao_material = v.findViewById(R.id.textView_validacao_material);
                                            textView_validacao_material.setText(material.getString("nome"));

                                            final TextView textView_validacao_codigo = v.findViewById(R.id.textView_validacao_codigo);
                                            textView_validacao_codigo.setText("");

                                            listView_lista.addView(v);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    public void finalizarServico() {
        // Not cancelable, so it stays up while the material posts run; onPostExecute dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(ValidacaoActivity.this);
        if(!ValidacaoActivity.this.isFinishing())
            progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setContentView(R.layout.progressdialog);
        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);

        class consulta extends AsyncTask<Void, Void, String> {

            @Override
            protected String doInBackground(Void... params) {
                if (jObject.has("servicos")) {
                    try {
                        JSONArray jArray = jObject.getJSONArray("servicos");
                        int tot = jArray.length();
                        for (int i = 0; i < tot; i++) {
                            JSONObject servico = (JSONObject) jArray.get(i);
                            // Only the entry whose id matches the one bound in onCreate is posted;
                            // id is unboxed for this comparison.
                            if(servico.getInt("id") == id) {
                                if (!servico.isNull("cluster")) {
                                    JSONObject cluster = servico.getJSONObject("cluster");
                                    for (String lista : LISTAS) {
                                        try {
                                            if (cluster.has(lista)) {
                                                JSONArray mats = cluster.getJSONArray(lista);
                                                int total_mats = mats.length();
                                                for(int t = 0; t < total_mats; t++) {
                                                    JSONObject material = (JSONObject) mats.get(t);
                                                    if(material.getString("quero").equals("1")) {
                                                        // list stays null when the post throws IOException,
                                                        // and that null is then passed to
                                                        // HttpUpload.enviado.
                                                        List<String> list = null;
                                                        try {
                                                            // The endpoint is built from the server base in
                                                            // BuildConfig and the "cli" preference. Each
                                                            // material gets its own request carrying the stored
                                                            // "key", the service id, the material id and the
                                                            // picked quantity.
                                                            String url = BuildConfig.HTTPSERVER + "/wws/ws."+ settings.getString("cli", "") +".6.validacao.materiais.php";
                                                            HttpUpload multipart = new HttpUpload(url, "UTF-8");
                                                            multipart.addFormField("key", settings.getString("key", ""));
                                                            multipart.addFormField("id", id.toString());
                                                            multipart.addFormField("material", material.getString("id"));
                                                            multipart.addFormField("quantidade", material.getString("quantidade_valida"));
                                                            list = multipart.finish();
                                                        } catch(IOException ex) {
                                                            ex.printStackTrace();
                                                        }
                                                        // A single failed post drops Status to "6". Later
                                                        // successes never raise it back, so one failure
                                                        // marks the whole round as partial.
                                                        if (!HttpUpload.enviado(list)) {
                                                            Status = "6";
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
                // Always returns "ok"; the outcome travels in Status, and onPostExecute ignores
                // its argument.
                return "ok";
            }

            @Override
            protected void onPostExecute(String status) {
                // The status post starts before this dialog is dismissed. finalizarServico2 opens
                // its own dialog, so one progress dialog takes over from the other.
                finalizarServico2();
                progressDialog.dismiss();
            }
        }
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // waiting on the default serial executor.
        new consulta().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void finalizarServico2() {
        final ProgressDialog progressDialog = new ProgressDialog(ValidacaoActivity.this);
        if(!ValidacaoActivity.this.isFinishing())
            progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setContentView(R.layout.progressdialog);
        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);

        class consulta extends AsyncTask<Void, Void, String> {
            @Override
            protected String doInBackground(Void... params) {
                List<String> list = null;
                try {
                    // This second endpoint receives the key, the service id and Status, telling
                    // the server whether all materials were sent.
                    String url = BuildConfig.HTTPSERVER + "/wws/ws."+ settings.getString("cli", "") +".6.validacao.dados.php";
                    HttpUpload multipart = new HttpUpload(url, "UTF-8");
                    multipart.addFormField("key", settings.getString("key", ""));
                    multipart.addFormField("id", id.toString());
                    multipart.addFormField("status", Status);
                    list = multipart.finish();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // Only the first element of the response list is passed on; null means the request
                // threw.
                return list != null ? list.get(0) : null;
            }

            @Override
            protected void onPostExecute(String result) {
                // The reply is read in steps. No text gives error (1); text that is not JSON gives
                // (4); JSON without "status" gives (3). A false "status" shows the server's "erro"
                // or (2). A true "status" ends in success or the partial-upload warning, depending
                // on Status.
                if(result != null && !result.equals("")) {
                    JSONObject json_return = null;
                    try {
                        json_return = new JSONObject(result);
                        if(json_return.has("status")) {
                            if (!json_return.getBoolean("status")) {
                                if(json_return.has("erro")) {
                                    Alerta("Alerta", json_return.getString("erro"));
                                } else {
                                    Alerta("Erro Conexão (2)", "Temporariamente fora de serviço. Tente novamente mais tarde");
                                }
                            } else {
                                // Only a fully successful round closes the activity, after OK.
                                // With Status "6" the user stays on the screen and can tap finish
                                // again.
                                if(Status.equals("7")) {
                                    final AlertDialog.Builder alert = new AlertDialog.Builder(ValidacaoActivity.this);
                                    alert.setTitle("Parabéns.");
                                    alert.setMessage("Seus dados foram atualizados com sucesso!");
                                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            finish();
                                        }
                                    });
                                    alert.show();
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
                } else {
                    Alerta("Erro Conexão (1)", "Erro ao conectar no servidor!");
                }
                // Runs after whichever branch above built its alert.
                progressDialog.dismiss();
            }
        }

        new consulta().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows a dialog with title tt and text desc. Its OK button has an empty listener, so a tap
     * only closes the dialog.
     */
    private void Alerta(String tt, String desc) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(tt);
        alert.setMessage(desc);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.create().show();
    }

    /**
     * Handles the up arrow enabled in onCreate by closing the screen; other items go to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
