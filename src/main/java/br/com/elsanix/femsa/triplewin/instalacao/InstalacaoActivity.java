/*
 * Shows one installation service picked from a JSON list cached in SharedPreferences, lets the
 * technician mark each requested material as installed, and reports the result to a web service.
 * onCreate finds the service whose id matches the "servico" extra, fills the header, and adds one
 * row for each material with "quero" equal to "1". Tapping a row's radio image flips that
 * material's "instalado" value inside the in-memory jObject and re-runs checkFinalizar. Save runs
 * salvarServico then salvarServico2, and finish runs finalizarServico then finalizarServico2. The
 * shared Status field carries the outcome of each pair's first step into its second.
 */
package br.com.elsanix.femsa.triplewin.instalacao;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import br.com.elsanix.femsa.triplewin.BuildConfig;
import br.com.elsanix.femsa.triplewin.R;
import br.com.elsanix.femsa.triplewin.services.HttpUpload;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstalacaoActivity extends AppCompatActivity {

    /**
     * Raw cached JSON text, read once from the "UserInfo" preferences in onCreate and only used to
     * build jObject.
     */
    private String json;
    /**
     * Parsed service tree that every method walks. Row taps change its nested material objects in
     * place, so the later uploads send the edited "instalado" values; this class never writes the
     * edited tree back to the preferences.
     */
    private JSONObject jObject;
    /**
     * Service being worked on. It comes from the intent on a fresh start and from the saved state
     * after recreation, and is sent as the "id" form field in every request.
     */
    private Integer id;
    /**
     * Status code shared by the save and finish chains. The save button sets it to "5" and
     * salvarServico lowers it to "0" on any failed material upload. The finish button sets it to
     * "6" and finalizarServico lowers it to "5". The second step of each chain reads it on the
     * main thread.
     */
    private String Status="6";


    /**
     * Loads the chosen service, builds the header and material rows, and wires every button; it
     * closes the activity at once when there are no extras or the cached JSON cannot be parsed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_i_instalacao);

        // Lifts all thread-policy detections for this thread, so disk or network calls made on the
        // main thread are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // A VM policy built with no detections set replaces whatever VM policy was active before.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // The up arrow's tap arrives as android.R.id.home in onOptionsItemSelected, which closes
        // the activity.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);


        // On a fresh start the id comes from the string extra "servico", which must hold a decimal
        // integer (for example "42" gives 42). After recreation the Integer stored by
        // onSaveInstanceState is used, so the intent is not read again.
        if(savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                finish();
                return;
            } else {
                id = Integer.valueOf(extras.getString("servico"));
            }
        } else {
            id = (Integer) savedInstanceState.getSerializable("servico");
        }

        // The service list comes from the same "UserInfo" preferences that hold "cli" and "key".
        // If the stored text is not valid JSON, the stack trace is logged and the screen closes
        // without showing anything.
        SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        json = settings.getString("json", "");
        try {
            jObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            return;
        }

        // Linear scan for the entry whose "id" equals the selected id. If none matches, the header
        // keeps its layout defaults, no rows appear and no button listeners are set.
        if(jObject.has("servicos")){
            try {
                JSONArray jsonServicos = jObject.getJSONArray("servicos");
                Integer s = jsonServicos.length();
                for(int i=0;i < s;i++){
                    final JSONObject jsonObject_item = (JSONObject) jsonServicos.get(i);
                    if(jsonObject_item.getInt("id")==id){
                        ((TextView) findViewById(R.id.textView_cabec_titulo)).setText(jsonObject_item.getString("nome"));
                        ((TextView) findViewById(R.id.textView_cabec_codigo)).setText(jsonObject_item.getString("matricula"));
                        ((TextView) findViewById(R.id.textView_cabec_endereco1)).setText(jsonObject_item.getString("rua")+", "+jsonObject_item.getString("numero"));
                        ((TextView) findViewById(R.id.textView_cabec_endereco2)).setText(jsonObject_item.getString("bairro")+"/"+jsonObject_item.getString("cidade"));

                        // The "info" text is read when the icon is tapped, not when the screen is
                        // built, so a missing key only logs an error at tap time.
                        ImageView inf = findViewById(R.id.imageView_cabec_info);
                        inf.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Alerta("Informações",jsonObject_item.getString("info"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // Builds the full address as free text, for example "Rua A, 10, Centro,
                        // Cidade". The geo:0,0?q= form asks a map app to search for that encoded
                        // text instead of opening fixed coordinates.
                        final String endereco = jsonObject_item.getString("rua")+", "+jsonObject_item.getString("numero")+", "+jsonObject_item.getString("bairro")+", "+jsonObject_item.getString("cidade");
                        ImageView map = findViewById(R.id.imageView_cabec_mapa);
                        map.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(endereco));
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                startActivity(mapIntent);
                            }
                        });

                        Button pdf = findViewById(R.id.button_pdf);
                        // A blank or whitespace-only "layout_pdf" hides the button. Otherwise the
                        // URL opens in any app that handles ACTION_VIEW, and if no app can handle
                        // it the exception is logged and the tap does nothing.
                        if(jsonObject_item.getString("layout_pdf").trim().equals("")){
                            pdf.setVisibility(View.GONE);
                        }else{
                            final String pdf_url=jsonObject_item.getString("layout_pdf");
                            pdf.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Uri pdfUri = Uri.parse(pdf_url);
                                    Intent pdfIntent = new Intent(Intent.ACTION_VIEW, pdfUri);
                                    try {
                                        startActivity(pdfIntent);
                                    } catch (ActivityNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        // Setting Status to "5" first gives the save chain its success baseline.
                        // salvarServico may lower it to "0", and salvarServico2 then picks its
                        // message from it.
                        Button salvar = findViewById(R.id.button_salvar);
                        salvar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Status="5";
                                salvarServico();
                            }
                        });

                        // Runs before any row exists. It reads the JSON values, not the views, so
                        // the finish button's colour and listener already match the cached
                        // "instalado" values.
                        checkFinalizar();

                        // isNull is true both for a missing "cluster" and for a JSON null. In
                        // either case no rows are built, and checkFinalizar leaves the finish
                        // button enabled.
                        if(!jsonObject_item.isNull("cluster")) {
                            final JSONObject jsonObject_cluster = jsonObject_item.getJSONObject("cluster");

                            // Clears any children the container already holds so the rows built
                            // below are not added after them.
                            LinearLayout l=findViewById(R.id.listView_lista);
                            if(l.getChildCount() > 0)
                                l.removeAllViews();

                            try{
                                // Only materials with "quero" equal to "1" get a row. The same
                                // filter is applied in checkFinalizar and in both upload loops, so
                                // the rows shown, the finish check and the uploads all cover the
                                // same set.
                                if(jsonObject_cluster.has("materiais_obrigatorios")){
                                    JSONArray materiais = jsonObject_cluster.getJSONArray("materiais_obrigatorios");
                                    Integer m = materiais.length();
                                    for(int j=0;j < m;j++) {
                                        final JSONObject jsonObject_item2 = (JSONObject) materiais.get(j);
                                        if(jsonObject_item2.getString("quero").equals("1")) {
                                            // Inflating with l as parent but attachToRoot false
                                            // takes layout params from l without attaching the
                                            // view. The single addView at the end of the block
                                            // then adds it exactly once.
                                            LayoutInflater lInflater = LayoutInflater.from(this);
                                            View view = lInflater.inflate(R.layout.activity_i_instalacao_item, l, false);

                                            ((TextView) view.findViewById(R.id.textView_instalacao_quantidade)).setText(jsonObject_item2.getString("quantidade"));
                                            ((TextView) view.findViewById(R.id.textView_instalacao_material)).setText(jsonObject_item2.getString("nome"));
                                            ((TextView) view.findViewById(R.id.textView_instalacao_codigo)).setText("");
                                            ((TextView) view.findViewById(R.id.textView_instalacao_comentario)).setText(jsonObject_item2.getString("comentario_1"));

                                            // The radio image shows on only for "instalado"
                                            // exactly "1". Any other value, such as "2" or "0",
                                            // shows off.
                                            final ImageView inst=view.findViewById(R.id.imageView_instalacao_instalado);
                                            if(jsonObject_item2.getString("instalado").equals("1")){
                                                inst.setImageResource(R.drawable.ic_radio_on);
                                            }else{
                                                inst.setImageResource(R.drawable.ic_radio_off);
                                            }
                                            // A tap maps "1" to "2" and any other value to "1", so
                                            // a material that starts at "0" becomes "1" on its
                                            // first tap. The captured final JSONObject is the one
                                            // inside jObject, so the change reaches checkFinalizar
                                            // and the uploads. checkFinalizar then rescans every
                                            // material.
                                            inst.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    try {
                                                        if(jsonObject_item2.getString("instalado").equals("1")){
                                                            inst.setImageResource(R.drawable.ic_radio_off);
                                                            jsonObject_item2.put("instalado","2");
                                                        }else{
                                                            inst.setImageResource(R.drawable.ic_radio_on);
                                                            jsonObject_item2.put("instalado","1");
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    checkFinalizar();
                                                }
                                            });

                                            l.addView(view);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Optional materials are built exactly like the mandatory ones and
                            // count the same toward enabling the finish button.
                            if (jsonObject_cluster.has("materiais_nao_obrigatorios")) {
                                try {
                                    JSONArray materiais = jsonObject_cluster.getJSONArray("materiais_nao_obrigatorios");
                                    Integer m = materiais.length();
                                    for (int j = 0; j < m; j++) {
                                        final JSONObject jsonObject_item2 = (JSONObject) materiais.get(j);
                                        if(jsonObject_item2.getString("quero").equals("1")) {
                                            LayoutInflater lInflater = LayoutInflater.from(this);
                                            View view = lInflater.inflate(R.layout.activity_i_instalacao_item, l, false);

                                            ((TextView) view.findViewById(R.id.textView_instalacao_quantidade)).setText(jsonObject_item2.getString("quantidade"));
                                            ((TextView) view.findViewById(R.id.textView_instalacao_material)).setText(jsonObject_item2.getString("nome"));
                                            ((TextView) view.findViewById(R.id.textView_instalacao_codigo)).setText("");
                                            ((TextView) view.findViewById(R.id.textView_instalacao_comentario)).setText(jsonObject_item2.getString("comentario_1"));

                                            final ImageView inst = view.findViewById(R.id.imageView_instalacao_instalado);
                                            if (jsonObject_item2.getString("instalado").equals("1")) {
                                                inst.setImageResource(R.drawable.ic_radio_on);
                                            } else {
                                                inst.setImageResource(R.drawable.ic_radio_off);
                                            }
                                            inst.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    try {
                                                        if (jsonObject_item2.getString("instalado").equals("1")) {
                                                            inst.setImageResource(R.drawable.ic_radio_off);
                                                            jsonObject_item2.put("instalado", "2");
                                                        } else {
                                                            inst.setImageResource(R.drawable.ic_radio_on);
                                                            jsonObject_item2.put("instalado", "1");
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    checkFinalizar();
                                                }
                                            });

                                            l.addView(view);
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

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    // Enables the finish button only when every requested material is marked as installed
    private void checkFinalizar(){
        // The flag starts true. With no matching service, no cluster, or no material with "quero"
        // equal to "1", the finish button is enabled. Example: requested A with "instalado" "1"
        // and requested B with "2" makes it false and the button grey.
        boolean todosInstalados=true;

        if(jObject.has("servicos")){
            try {
                JSONArray jsonServicos = jObject.getJSONArray("servicos");
                Integer s = jsonServicos.length();
                for(int i=0;i < s;i++){
                    final JSONObject jsonObject_item = (JSONObject) jsonServicos.get(i);
                    // Same lookup as onCreate, run again on each call, so the check always
                    // reflects the current in-memory values.
                    if(jsonObject_item.getInt("id") == id){
                        if(!jsonObject_item.isNull("cluster")) {
                            final JSONObject jsonObject_cluster = jsonObject_item.getJSONObject("cluster");
                            try {
                                if(jsonObject_cluster.has("materiais_obrigatorios")) {
                                    JSONArray materiais = jsonObject_cluster.getJSONArray("materiais_obrigatorios");
                                    Integer m = materiais.length();
                                    for (int j = 0; j < m; j++) {
                                        final JSONObject jsonObject_item2 = (JSONObject) materiais.get(j);
                                        if(jsonObject_item2.getString("quero").equals("1")) {
                                            // Only the exact string "1" counts as installed. Any
                                            // other value, including "2" set by a toggle, blocks
                                            // finishing.
                                            if (jsonObject_item2.getString("instalado").equals("1")) {
                                                // OK
                                            } else {
                                                todosInstalados = false;
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (jsonObject_cluster.has("materiais_nao_obrigatorios")) {
                                try {
                                    JSONArray materiais = jsonObject_cluster.getJSONArray("materiais_nao_obrigatorios");
                                    Integer m = materiais.length();
                                    for (int j = 0; j < m; j++) {
                                        final JSONObject jsonObject_item2 = (JSONObject) materiais.get(j);
                                        if(jsonObject_item2.getString("quero").equals("1")) {
                                            if (jsonObject_item2.getString("instalado").equals("1")) {
                                                // OK
                                            } else {
                                                todosInstalados = false;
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

        // The button is never disabled. Each call replaces its listener: a real one when
        // everything is installed, otherwise one that does nothing, with the colour showing which
        // is active.
        Button finalizar = findViewById(R.id.button_finalizar);
        if(todosInstalados) {
            // Dark red marks the button as active.
            finalizar.setBackgroundColor(Color.parseColor("#990000"));
            finalizar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resetting Status to "6" before each finish attempt clears a "5" left by an
                    // earlier failed attempt. finalizarServico may lower it to "5" again.
                    Status = "6";
                    finalizarServico();
                }
            });
        }else{
            // Grey with a no-op listener, so taps are ignored until every requested material is
            // "1".
            finalizar.setBackgroundColor(Color.parseColor("#acacac"));
            finalizar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

    }

    /**
     * Save, step one: shows a blocking progress dialog, posts each requested material's
     * "instalado" value on a background thread, and then chains to salvarServico2 on the main
     * thread.
     */
    public void salvarServico() {
        final ProgressDialog progress = new ProgressDialog(this);
        // The dialog is shown only while the activity is not finishing. It is made non-cancelable
        // so it stays up until the requests end.
        if(!isFinishing())
            progress.show();
        progress.setCancelable(false);
        progress.setContentView(R.layout.progressdialog);

        // "cli" becomes part of the endpoint file name and "key" is sent as a form field. A
        // missing entry falls back to an empty string.
        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);

        // doInBackground walks jObject and writes Status off the main thread. Its return value is
        // ignored by onPostExecute.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                if(jObject.has("servicos")){
                    try {
                        JSONArray jsonServicos = jObject.getJSONArray("servicos");
                        Integer s = jsonServicos.length();
                        for(int i=0;i < s;i++){
                            final JSONObject jsonObject_item = (JSONObject) jsonServicos.get(i);
                            if(jsonObject_item.getInt("id") == id){
                                if(!jsonObject_item.isNull("cluster")) {
                                    final JSONObject jsonObject_cluster = jsonObject_item.getJSONObject("cluster");

                                    try {
                                        if(jsonObject_cluster.has("materiais_obrigatorios")) {
                                            JSONArray materiais = jsonObject_cluster.getJSONArray("materiais_obrigatorios");
                                            Integer m = materiais.length();
                                            for (int j = 0; j < m; j++) {
                                                final JSONObject jsonObject_item2 = (JSONObject) materiais.get(j);
                                                if(jsonObject_item2.getString("quero").equals("1")) {
                                                    // One request per requested material, sent in list
                                                    // order. "material" is the item's own "id" and
                                                    // "instalado" is its current, possibly toggled,
                                                    // value.
                                                    List<String> response2 = null;
                                                    try {
                                                        final String charset = "UTF-8";
                                                        // With cli "abc" the address is
                                                        // BuildConfig.HTTPSERVER followed by
                                                        // "/wws/ws.abc.5.instalacao.materiais.php".
                                                        String requestURL = BuildConfig.HTTPSERVER + "/wws/ws." + settings.getString("cli", "") + ".5.instalacao.materiais.php";
                                                        HttpUpload multipart2 = new HttpUpload(requestURL, charset);
                                                        multipart2.addFormField("key", settings.getString("key", ""));
                                                        multipart2.addFormField("id", id.toString());
                                                        multipart2.addFormField("material", jsonObject_item2.getString("id"));
                                                        multipart2.addFormField("instalado", jsonObject_item2.getString("instalado"));
                                                        response2 = multipart2.finish();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                    // Each of these sets Status to "0": an IOException
                                                    // (response2 stays null), a null or empty first
                                                    // response entry, text that is not JSON, a missing
                                                    // "status" key, or "status" false. A later success
                                                    // never resets Status, so with three materials where
                                                    // only the second fails, it ends at "0".
                                                    if (response2 == null || response2.get(0) == null || response2.get(0).equals("")) {
                                                        Status = "0";
                                                    } else {
                                                        try {
                                                            JSONObject jsonObjectretorno = new JSONObject(response2.get(0));
                                                            if (jsonObjectretorno.has("status")) {
                                                                if (!jsonObjectretorno.getBoolean("status")) {
                                                                    Status = "0";
                                                                }
                                                            } else {
                                                                Status = "0";
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                            Status = "0";
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if (jsonObject_cluster.has("materiais_nao_obrigatorios")) {
                                        try {
                                            JSONArray materiais = jsonObject_cluster.getJSONArray("materiais_nao_obrigatorios");
                                            Integer m = materiais.length();
                                            for (int j = 0; j < m; j++) {
                                                final JSONObject jsonObject_item2 = (JSONObject) materiais.get(j);
                                                if(jsonObject_item2.getString("quero").equals("1")) {
                                                    List<String> response2 = null;
                                                    try {
                                                        final String charset = "UTF-8";
                                                        String requestURL = BuildConfig.HTTPSERVER + "/wws/ws." + settings.getString("cli", "") + ".5.instalacao.materiais.php";
                                                        HttpUpload multipart2 = new HttpUpload(requestURL, charset);
                                                        multipart2.addFormField("key", settings.getString("key", ""));
                                                        multipart2.addFormField("id", id.toString());
                                                        multipart2.addFormField("material", jsonObject_item2.getString("id"));
                                                        multipart2.addFormField("instalado", jsonObject_item2.getString("instalado"));
                                                        response2 = multipart2.finish();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (response2 == null || response2.get(0) == null || response2.get(0).equals("")) {
                                                        Status = "0";
                                                    } else {
                                                        try {
                                                            JSONObject jsonObjectretorno = new JSONObject(response2.get(0));
                                                            if (jsonObjectretorno.has("status")) {
                                                                if (!jsonObjectretorno.getBoolean("status")) {
                                                                    Status = "0";
                                                                }
                                                            } else {
                                                                Status = "0";
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                            Status = "0";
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

                // Constant result, because the outcome travels in Status and not in the return
                // value.
                return "ok";
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the main thread after every material request has ended. salvarServico2
                // opens its own dialog before this one is dismissed, so one progress dialog stays
                // on screen throughout.
                salvarServico2();
                progress.dismiss();
            }
        };
        // THREAD_POOL_EXECUTOR runs the task in the parallel pool, not on the default serial
        // executor, so it does not wait behind other AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Save, step two: posts the service with a fixed status "5", whatever Status holds. Status
     * only chooses between the full and the partial success message.
     */
    public void salvarServico2() {
        final ProgressDialog progress = new ProgressDialog(this);
        if(!isFinishing())
            progress.show();
        progress.setCancelable(false);
        progress.setContentView(R.layout.progressdialog);

        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                List<String> response = null;
                try {
                    final String charset = "UTF-8";
                    String requestURL = BuildConfig.HTTPSERVER + "/wws/ws." + settings.getString("cli", "") + ".5.instalacao.dados.php";
                    HttpUpload multipart = new HttpUpload(requestURL, charset);
                    multipart.addFormField("key", settings.getString("key", ""));
                    multipart.addFormField("id", id.toString());
                    multipart.addFormField("status", "5");
                    response = multipart.finish();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The first entry of the list returned by finish is taken as the response text. It
                // is null when an IOException occurred.
                return response == null ? null : response.get(0);
            }

            @Override
            protected void onPostExecute(String result) {
                // Outcomes: no text gives error (1). "status" true gives the full or partial
                // message. "status" false shows the server's "erro" text or error (2). A missing
                // "status" gives (3), and text that is not JSON gives (4).
                if (result == null || result.equals("")) {
                    Alerta("Erro Conexão (1)", "Erro ao conectar no servidor!");
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("status")) {
                            if (jsonObject.getBoolean("status")) {

                                // Status is still "5" only if no material upload in salvarServico
                                // failed.
                                if(Status.equals("5")) {
                                    Alerta("Atenção!", "Seus dados foram atualizados!");
                                }else{
                                    Alerta("Atenção!", "Seus dados foram atualizados parcialmente, algumas informações/arquivos não foram enviadas! Verifique sua internet e tente novamente!");
                                }
                            } else {
                                if(jsonObject.has("erro")) {
                                    Alerta("Alerta", jsonObject.getString("erro"));
                                }else{
                                    Alerta("Erro Conexão (2)", "Temporariamente fora de serviço. Tente novamente mais tarde");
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
                // Placed after all branches, so the dialog is dismissed whichever message was
                // shown.
                progress.dismiss();
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Finish, step one: same per-material upload loop as salvarServico, but each failure lowers
     * Status to "5" instead of "0". Status therefore stays "6" only if every requested material
     * was accepted.
     */
    public void finalizarServico() {
        final ProgressDialog progress = new ProgressDialog(this);
        if(!isFinishing())
            progress.show();
        progress.setCancelable(false);
        progress.setContentView(R.layout.progressdialog);

        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                if(jObject.has("servicos")){
                    try {
                        JSONArray jsonServicos = jObject.getJSONArray("servicos");
                        Integer s = jsonServicos.length();
                        for(int i=0;i < s;i++){
                            final JSONObject jsonObject_item = (JSONObject) jsonServicos.get(i);
                            if(jsonObject_item.getInt("id") == id){
                                if(!jsonObject_item.isNull("cluster")) {
                                    final JSONObject jsonObject_cluster = jsonObject_item.getJSONObject("cluster");

                                    try {
                                        if(jsonObject_cluster.has("materiais_obrigatorios")) {
                                            JSONArray materiais = jsonObject_cluster.getJSONArray("materiais_obrigatorios");
                                            Integer m = materiais.length();
                                            for (int j = 0; j < m; j++) {
                                                final JSONObject jsonObject_item2 = (JSONObject) materiais.get(j);
                                                if(jsonObject_item2.getString("quero").equals("1")) {
                                                    List<String> response2 = null;
                                                    try {
                                                        final String charset = "UTF-8";
                                                        String requestURL = BuildConfig.HTTPSERVER + "/wws/ws." + settings.getString("cli", "") + ".5.instalacao.materiais.php";
                                                        HttpUpload multipart2 = new HttpUpload(requestURL, charset);
                                                        multipart2.addFormField("key", settings.getString("key", ""));
                                                        multipart2.addFormField("id", id.toString());
                                                        multipart2.addFormField("material", jsonObject_item2.getString("id"));
                                                        multipart2.addFormField("instalado", jsonObject_item2.getString("instalado"));
                                                        response2 = multipart2.finish();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                    // Same failure cases as in salvarServico. Example:
                                                    // with two materials and a timeout on the first,
                                                    // Status becomes "5", and the second succeeding
                                                    // leaves it at "5".
                                                    if (response2 == null || response2.get(0) == null || response2.get(0).equals("")) {
                                                        Status = "5";
                                                    } else {
                                                        try {
                                                            JSONObject jsonObjectretorno = new JSONObject(response2.get(0));
                                                            if (jsonObjectretorno.has("status")) {
                                                                if (!jsonObjectretorno.getBoolean("status")) {
                                                                    Status = "5";
                                                                }
                                                            } else {
                                                                Status = "5";
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                            Status = "5";
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if (jsonObject_cluster.has("materiais_nao_obrigatorios")) {
                                        try {
                                            JSONArray materiais = jsonObject_cluster.getJSONArray("materiais_nao_obrigatorios");
                                            Integer m = materiais.length();
                                            for (int j = 0; j < m; j++) {
                                                final JSONObject jsonObject_item2 = (JSONObject) materiais.get(j);
                                                if(jsonObject_item2.getString("quero").equals("1")) {
                                                    List<String> response2 = null;
                                                    try {
                                                        final String charset = "UTF-8";
                                                        String requestURL = BuildConfig.HTTPSERVER + "/wws/ws." + settings.getString("cli", "") + ".5.instalacao.materiais.php";
                                                        HttpUpload multipart2 = new HttpUpload(requestURL, charset);
                                                        multipart2.addFormField("key", settings.getString("key", ""));
                                                        multipart2.addFormField("id", id.toString());
                                                        multipart2.addFormField("material", jsonObject_item2.getString("id"));
                                                        multipart2.addFormField("instalado", jsonObject_item2.getString("instalado"));
                                                        response2 = multipart2.finish();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (response2 == null || response2.get(0) == null || response2.get(0).equals("")) {
                                                        Status = "5";
                                                    } else {
                                                        try {
                                                            JSONObject jsonObjectretorno = new JSONObject(response2.get(0));
                                                            if (jsonObjectretorno.has("status")) {
                                                                if (!jsonObjectretorno.getBoolean("status")) {
                                                                    Status = "5";
                                                                }
                                                            } else {
                                                                Status = "5";
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                            Status = "5";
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

                return "ok";
            }

            @Override
            protected void onPostExecute(String result) {
                // Chains to step two only after all material requests have ended. The outcome
                // reaches it only through Status.
                finalizarServico2();
                progress.dismiss();
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Finish, step two: unlike salvarServico2, it sends Status itself as the service status, so
     * the server receives "6" only when every material upload succeeded and "5" otherwise.
     */
    public void finalizarServico2() {
        final ProgressDialog progress = new ProgressDialog(this);
        if(!isFinishing())
            progress.show();
        progress.setCancelable(false);
        progress.setContentView(R.layout.progressdialog);

        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                List<String> response = null;
                try {
                    final String charset = "UTF-8";
                    String requestURL = BuildConfig.HTTPSERVER + "/wws/ws." + settings.getString("cli", "") + ".5.instalacao.dados.php";
                    HttpUpload multipart = new HttpUpload(requestURL, charset);
                    multipart.addFormField("key", settings.getString("key", ""));
                    multipart.addFormField("id", id.toString());
                    multipart.addFormField("status", Status);
                    response = multipart.finish();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // First response entry or null, as in salvarServico2.
                return response == null ? null : response.get(0);
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null || result.equals("")) {
                    Alerta("Erro Conexão (1)", "Erro ao conectar no servidor!");
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("status")) {
                            if (jsonObject.getBoolean("status")) {

                                // Only a full success ("6") shows a dialog whose OK closes the
                                // activity. The partial message leaves the screen open so the
                                // technician can retry.
                                if(Status.equals("6")) {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(InstalacaoActivity.this);
                                    alert.setTitle("Parabéns.");
                                    alert.setMessage("Seus dados foram atualizados com sucesso!");
                                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            finish();
                                        }
                                    });
                                    alert.show();
                                }else{
                                    Alerta("Atenção!", "Seus dados foram atualizados parcialmente, algumas informações/arquivos não foram enviadas! Verifique sua internet e tente novamente!");
                                }
                            } else {
                                // Server-side rejection shows the server's own "erro" text when
                                // present, otherwise error (2).
                                if(jsonObject.has("erro")) {
                                    Alerta("Alerta", jsonObject.getString("erro"));
                                }else{
                                    Alerta("Erro Conexão (2)", "Temporariamente fora de serviço. Tente novamente mais tarde");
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
                // Dismissed on every path, after whichever dialog was queued above.
                progress.dismiss();
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows a plain dialog with a title and message. Its OK button only dismisses it, so it never
     * changes state or closes the activity.
     */
    private void Alerta(String titulo, String mensagem)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(titulo);
        alertDialog.setMessage(mensagem);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.create().show();
    }

    /**
     * Stores the id so that onCreate, after recreation, takes it from the saved state instead of
     * the intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("servico", id);
    }

    /**
     * The action bar's up arrow closes the screen and reports the item as handled. Every other
     * item is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
