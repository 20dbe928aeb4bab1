/*
 * Shows one installation service, picked by the "servico" id, from the JSON cached under the
 * "json" key of the "UserInfo" preferences, and lets the user schedule its visits. onCreate fills
 * the header, reveals one month/day/period row per visit counted in "dias_instalacao", and hands
 * each stored agenda entry to MontarSpinner. MontarSpinner's single shared spinner writes the
 * user's choices straight into the in-memory jObject. The finish button calls finalizarServico,
 * which posts each visit on a background thread and records in the Status field whether any post
 * failed. Only when none failed is the edited jObject written back to preferences and the client
 * list opened; otherwise an alert is shown and nothing is saved.
 */
package br.com.elsanix.femsa.triplewin.instalacao;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import br.com.elsanix.femsa.triplewin.BuildConfig;
import br.com.elsanix.femsa.triplewin.R;
import br.com.elsanix.femsa.triplewin.services.HttpUpload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstalacaoAgendaActivity extends AppCompatActivity {
    /**
     * Result flag for the latest finish attempt. The finish button resets it to "5",
     * finalizarServico's worker thread sets it to "4" on any failed or rejected post, and
     * onPostExecute treats only "5" as success.
     */
    private String Status = "5";
    /**
     * Id of the service on screen, read from the launching Intent or restored from
     * onSaveInstanceState. It is compared with each service's "id" both when building the screen
     * and when sending.
     */
    private Integer id;

    /**
     * Parsed copy of the cached JSON. The spinner listeners edit agenda entries inside it, and
     * finalizarServico both sends from it and, on success, saves it back as the "json" preference.
     */
    private JSONObject jObject;
    /**
     * Raw preference text, kept only to build jObject.
     */
    private String json;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_i_instalacaoagenda);
        // Lets this thread make disk or network calls without StrictMode penalties. The VM policy
        // built from an empty builder enables no VM checks.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Shows the Up arrow in the action bar; onOptionsItemSelected handles its tap.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // A fresh start takes the id from the "servico" extra, which arrives as a string. A
        // recreated activity instead reads back the Integer stored by onSaveInstanceState.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            // Without extras there is no service to show, so the activity closes. The return keeps
            // the rest of onCreate from running with a null id.
            if (extras == null) {
                finish();
                return;
            } else {
                id = Integer.valueOf(extras.getString("servico"));
            }
        } else {
            id = (Integer) savedInstanceState.getSerializable("servico");
        }

        // The whole service list is cached as one JSON string. If it is missing or is not a JSON
        // object, the parse below fails and the activity closes.
        SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);

        json = settings.getString("json", "");

        try {
            jObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            return;
        }

        // Scans every service and builds the screen for each one whose id matches. With no match
        // the layout keeps its defaults and the finish button gets no listener; with several
        // matches the last one's texts and listeners win.
        if(jObject.has("servicos")){
            try{
                JSONArray jArray = jObject.getJSONArray("servicos");

                for (Integer i = 0, size = jArray.length(); i < size; i++) {
                    JSONObject item = (JSONObject) jArray.get(i);
                    if(item.getInt("id") == id){
                        // Captured as final so the click listeners below can still read this
                        // service after onCreate returns.
                        final JSONObject servico = item;

                        ((TextView) findViewById(R.id.textView_cabec_titulo)).setText(servico.getString("nome"));


                        ((TextView) findViewById(R.id.textView_cabec_codigo)).setText(servico.getString("matricula"));
                        ((TextView) findViewById(R.id.textView_cabec_endereco1)).setText(servico.getString("rua")+", "+servico.getString("numero"));
                        ((TextView) findViewById(R.id.textView_cabec_endereco2)).setText(servico.getString("bairro")+"/"+servico.getString("cidade"));

                        // The info icon shows the service's "info" text in a plain alert; a
                        // missing key only logs the exception and nothing is shown.
                        findViewById(R.id.imageView_cabec_info).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Alerta("Informações", servico.getString("info"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });


                        // Full address joined as rua, numero, bairro, cidade, used as the map
                        // search text.
                        final String endereco = (servico.getString("rua")+", "+servico.getString("numero"))+", "+servico.getString("bairro")+", "+servico.getString("cidade");

                        findViewById(R.id.imageView_cabec_mapa).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A geo URI at 0,0 with a q parameter asks a map app to search for
                                // the address. Uri.encode escapes its spaces and commas so they
                                // survive as one query value.
                                Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(endereco));
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                startActivity(mapIntent);
                            }
                        });


                        ((TextView) findViewById(R.id.textView_finaliza_mensagem)).setText(
                                Html.fromHtml("Para o <b>"+servico.getString("nome")+"</b> é necessário <b>" + servico.getString("dias_instalacao") + " visitas</b> para a instalação"));

                        // All nine visit rows start hidden; the checks below then reveal rows 1
                        // through dias_instalacao.
                        final TextView editText_agendar_mes_1 = findViewById(R.id.editText_agendar_mes_1);
                        editText_agendar_mes_1.setVisibility(View.GONE);
                        final TextView editText_agendar_dia_1 = findViewById(R.id.editText_agendar_dia_1);
                        editText_agendar_dia_1.setVisibility(View.GONE);
                        final TextView editText_agendar_periodo_1 = findViewById(R.id.editText_agendar_periodo_1);
                        editText_agendar_periodo_1.setVisibility(View.GONE);

                        final TextView editText_agendar_mes_2 = findViewById(R.id.editText_agendar_mes_2);
                        editText_agendar_mes_2.setVisibility(View.GONE);
                        final TextView editText_agendar_dia_2 = findViewById(R.id.editText_agendar_dia_2);
                        editText_agendar_dia_2.setVisibility(View.GONE);
                        final TextView editText_agendar_periodo_2 = findViewById(R.id.editText_agendar_periodo_2);
                        editText_agendar_periodo_2.setVisibility(View.GONE);

                        final TextView editText_agendar_mes_3 = findViewById(R.id.editText_agendar_mes_3);
                        editText_agendar_mes_3.setVisibility(View.GONE);
                        final TextView editText_agendar_dia_3 = findViewById(R.id.editText_agendar_dia_3);
                        editText_agendar_dia_3.setVisibility(View.GONE);
                        final TextView editText_agendar_periodo_3 = findViewById(R.id.editText_agendar_periodo_3);
                        editText_agendar_periodo_3.setVisibility(View.GONE);

                        final TextView editText_agendar_mes_4 = findViewById(R.id.editText_agendar_mes_4);
                        editText_agendar_mes_4.setVisibility(View.GONE);
                        final TextView editText_agendar_dia_4 = findViewById(R.id.editText_agendar_dia_4);
                        editText_agendar_dia_4.setVisibility(View.GONE);
                        final TextView editText_agendar_periodo_4 = findViewById(R.id.editText_agendar_periodo_4);
                        editText_agendar_periodo_4.setVisibility(View.GONE);

                        final TextView editText_agendar_mes_5 = findViewById(R.id.editText_agendar_mes_5);
                        editText_agendar_mes_5.setVisibility(View.GONE);
                        final TextView editText_agendar_dia_5 = findViewById(R.id.editText_agendar_dia_5);
                        editText_agendar_dia_5.setVisibility(View.GONE);
                        final TextView editText_agendar_periodo_5 = findViewById(R.id.editText_agendar_periodo_5);
                        editText_agendar_periodo_5.setVisibility(View.GONE);

                        final TextView editText_agendar_mes_6 = findViewById(R.id.editText_agendar_mes_6);
                        editText_agendar_mes_6.setVisibility(View.GONE);
                        final TextView editText_agendar_dia_6 = findViewById(R.id.editText_agendar_dia_6);
                        editText_agendar_dia_6.setVisibility(View.GONE);
                        final TextView editText_agendar_periodo_6 = findViewById(R.id.editText_agendar_periodo_6);
                        editText_agendar_periodo_6.setVisibility(View.GONE);

                        final TextView editText_agendar_mes_7 = findViewById(R.id.editText_agendar_mes_7);
                        editText_agendar_mes_7.setVisibility(View.GONE);
                        final TextView editText_agendar_dia_7 = findViewById(R.id.editText_agendar_dia_7);
                        editText_agendar_dia_7.setVisibility(View.GONE);
                        final TextView editText_agendar_periodo_7 = findViewById(R.id.editText_agendar_periodo_7);
                        editText_agendar_periodo_7.setVisibility(View.GONE);

                        final TextView editText_agendar_mes_8 = findViewById(R.id.editText_agendar_mes_8);
                        editText_agendar_mes_8.setVisibility(View.GONE);
                        final TextView editText_agendar_dia_8 = findViewById(R.id.editText_agendar_dia_8);
                        editText_agendar_dia_8.setVisibility(View.GONE);
                        final TextView editText_agendar_periodo_8 = findViewById(R.id.editText_agendar_periodo_8);
                        editText_agendar_periodo_8.setVisibility(View.GONE);

                        final TextView editText_agendar_mes_9 = findViewById(R.id.editText_agendar_mes_9);
                        editText_agendar_mes_9.setVisibility(View.GONE);
                        final TextView editText_agendar_dia_9 = findViewById(R.id.editText_agendar_dia_9);
                        editText_agendar_dia_9.setVisibility(View.GONE);
                        final TextView editText_agendar_periodo_9 = findViewById(R.id.editText_agendar_periodo_9);
                        editText_agendar_periodo_9.setVisibility(View.GONE);

                        // Worked example: dias_instalacao "3" passes only the checks for 1, 2 and
                        // 3, so rows 1 to 3 show and rows 4 to 9 stay hidden. Any count above 9
                        // shows all nine rows, and a count below 1 shows none.
                        if(Integer.valueOf(servico.getString("dias_instalacao")) >= 1){
                            editText_agendar_mes_1.setVisibility(View.VISIBLE);
                            editText_agendar_dia_1.setVisibility(View.VISIBLE);
                            editText_agendar_periodo_1.setVisibility(View.VISIBLE);
                        }

                        if(Integer.valueOf(servico.getString("dias_instalacao")) >= 2){
                            editText_agendar_mes_2.setVisibility(View.VISIBLE);
                            editText_agendar_dia_2.setVisibility(View.VISIBLE);
                            editText_agendar_periodo_2.setVisibility(View.VISIBLE);
                        }

                        if(Integer.valueOf(servico.getString("dias_instalacao")) >= 3){
                            editText_agendar_mes_3.setVisibility(View.VISIBLE);
                            editText_agendar_dia_3.setVisibility(View.VISIBLE);
                            editText_agendar_periodo_3.setVisibility(View.VISIBLE);
                        }

                        if(Integer.valueOf(servico.getString("dias_instalacao")) >= 4){
                            editText_agendar_mes_4.setVisibility(View.VISIBLE);
                            editText_agendar_dia_4.setVisibility(View.VISIBLE);
                            editText_agendar_periodo_4.setVisibility(View.VISIBLE);
                        }

                        if(Integer.valueOf(servico.getString("dias_instalacao")) >= 5){
                            editText_agendar_mes_5.setVisibility(View.VISIBLE);
                            editText_agendar_dia_5.setVisibility(View.VISIBLE);
                            editText_agendar_periodo_5.setVisibility(View.VISIBLE);
                        }

                        if(Integer.valueOf(servico.getString("dias_instalacao")) >= 6){
                            editText_agendar_mes_6.setVisibility(View.VISIBLE);
                            editText_agendar_dia_6.setVisibility(View.VISIBLE);
                            editText_agendar_periodo_6.setVisibility(View.VISIBLE);
                        }

                        if(Integer.valueOf(servico.getString("dias_instalacao")) >= 7){
                            editText_agendar_mes_7.setVisibility(View.VISIBLE);
                            editText_agendar_dia_7.setVisibility(View.VISIBLE);
                            editText_agendar_periodo_7.setVisibility(View.VISIBLE);
                        }

                        if(Integer.valueOf(servico.getString("dias_instalacao")) >= 8){
                            editText_agendar_mes_8.setVisibility(View.VISIBLE);
                            editText_agendar_dia_8.setVisibility(View.VISIBLE);
                            editText_agendar_periodo_8.setVisibility(View.VISIBLE);
                        }

                        if(Integer.valueOf(servico.getString("dias_instalacao")) >= 9){
                            editText_agendar_mes_9.setVisibility(View.VISIBLE);
                            editText_agendar_dia_9.setVisibility(View.VISIBLE);
                            editText_agendar_periodo_9.setVisibility(View.VISIBLE);
                        }

                        // Each agenda entry fills the row named by its "indice" (1 to 9) and binds
                        // that row's pickers to the entry itself; other indices are skipped. An
                        // entry for a row beyond dias_instalacao is filled but stays hidden. A
                        // repeated indice overwrites the row and replaces its listeners.
                        if(servico.has("agenda_instalacao")){
                            // Falhas na agenda não impedem o botão de finalizar
                            try {
                                JSONArray jAgenda = servico.getJSONArray("agenda_instalacao");

                                for (Integer a = 0, sizeA = jAgenda.length(); a < sizeA; a++) {
                                    JSONObject item_agenda = (JSONObject) jAgenda.get(a);

                                    // The stored mes, dia and periodo are shown as saved, and
                                    // MontarSpinner then lets each of the three be changed.
                                    if(Integer.valueOf(item_agenda.getString("indice")) == 1){
                                        editText_agendar_mes_1.setText(item_agenda.getString("mes"));
                                        editText_agendar_dia_1.setText(item_agenda.getString("dia"));
                                        editText_agendar_periodo_1.setText(item_agenda.getString("periodo"));

                                        MontarSpinner(editText_agendar_mes_1, editText_agendar_dia_1, editText_agendar_periodo_1, servico, item_agenda);
                                    }else if(Integer.valueOf(item_agenda.getString("indice")) == 2){
                                        editText_agendar_mes_2.setText(item_agenda.getString("mes"));
                                        editText_agendar_dia_2.setText(item_agenda.getString("dia"));
                                        editText_agendar_periodo_2.setText(item_agenda.getString("periodo"));

                                        MontarSpinner(editText_agendar_mes_2, editText_agendar_dia_2, editText_agendar_periodo_2, servico, item_agenda);
                                    }else if(Integer.valueOf(item_agenda.getString("indice")) == 3){
                                        editText_agendar_mes_3.setText(item_agenda.getString("mes"));
                                        editText_agendar_dia_3.setText(item_agenda.getString("dia"));
                                        editText_agendar_periodo_3.setText(item_agenda.getString("periodo"));

                                        MontarSpinner(editText_agendar_mes_3, editText_agendar_dia_3, editText_agendar_periodo_3, servico, item_agenda);
                                    }else if(Integer.valueOf(item_agenda.getString("indice")) == 4){
                                        editText_agendar_mes_4.setText(item_agenda.getString("mes"));
                                        editText_agendar_dia_4.setText(item_agenda.getString("dia"));
                                        editText_agendar_periodo_4.setText(item_agenda.getString("periodo"));

                                        MontarSpinner(editText_agendar_mes_4, editText_agendar_dia_4, editText_agendar_periodo_4, servico, item_agenda);
                                    }else if(Integer.valueOf(item_agenda.getString("indice")) == 5){
                                        editText_agendar_mes_5.setText(item_agenda.getString("mes"));
                                        editText_agendar_dia_5.setText(item_agenda.getString("dia"));
                                        editText_agendar_periodo_5.setText(item_agenda.getString("periodo"));

                                        MontarSpinner(editText_agendar_mes_5, editText_agendar_dia_5, editText_agendar_periodo_5, servico, item_agenda);
                                    }else if(Integer.valueOf(item_agenda.getString("indice")) == 6){
                                        editText_agendar_mes_6.setText(item_agenda.getString("mes"));
                                        editText_agendar_dia_6.setText(item_agenda.getString("dia"));
                                        editText_agendar_periodo_6.setText(item_agenda.getString("periodo"));

                                        MontarSpinner(editText_agendar_mes_6, editText_agendar_dia_6, editText_agendar_periodo_6, servico, item_agenda);
                                    }else if(Integer.valueOf(item_agenda.getString("indice")) == 7){
                                        editText_agendar_mes_7.setText(item_agenda.getString("mes"));
                                        editText_agendar_dia_7.setText(item_agenda.getString("dia"));
                                        editText_agendar_periodo_7.setText(item_agenda.getString("periodo"));

                                        MontarSpinner(editText_agendar_mes_7, editText_agendar_dia_7, editText_agendar_periodo_7, servico, item_agenda);
                                    }else if(Integer.valueOf(item_agenda.getString("indice")) == 8){
                                        editText_agendar_mes_8.setText(item_agenda.getString("mes"));
                                        editText_agendar_dia_8.setText(item_agenda.getString("dia"));
                                        editText_agendar_periodo_8.setText(item_agenda.getString("periodo"));

                                        MontarSpinner(editText_agendar_mes_8, editText_agendar_dia_8, editText_agendar_periodo_8, servico, item_agenda);
                                    }else if(Integer.valueOf(item_agenda.getString("indice")) == 9){
                                        editText_agendar_mes_9.setText(item_agenda.getString("mes"));
                                        editText_agendar_dia_9.setText(item_agenda.getString("dia"));
                                        editText_agendar_periodo_9.setText(item_agenda.getString("periodo"));

                                        MontarSpinner(editText_agendar_mes_9, editText_agendar_dia_9, editText_agendar_periodo_9, servico, item_agenda);
                                    }

                                }
                            } catch (JSONException e) {
                                // A malformed entry ends this loop, so later entries do not fill
                                // their rows, while the finish button below is still bound.
                                e.printStackTrace();
                            }
                        }

                        findViewById(R.id.button_finalizar).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Reset before each attempt so a failure from an earlier try does
                                // not carry into this one; finalizarServico itself only ever
                                // lowers the flag.
                                Status = "5";

                                finalizarServico();
                            }
                        });
                    }
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
        }

        // Keeps the soft keyboard closed when the window first gains focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Posts every scheduled visit of the current service on a pool thread, then, back on the main
     * thread, either saves and moves on or warns. Callers must set Status to "5" first, since
     * nothing in this method raises it.
     */
    public void finalizarServico(){
        final ProgressDialog progress = new ProgressDialog(this);

        // The dialog is shown only while the activity is not finishing. The setContentView call
        // after it swaps the default body for the custom progress layout.
        if (!this.isFinishing()) {
            progress.show();
        }

        // Not cancelable, so the user cannot dismiss it while the posts run; onPostExecute
        // dismisses it on both outcomes.
        progress.setCancelable(false);
        progress.setContentView(R.layout.progressdialog);

        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);

        // Runs on THREAD_POOL_EXECUTOR, so it can run alongside other AsyncTasks instead of
        // queuing behind them on the serial executor.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... strings) {

                // Only the service with the current id is sent. The returned "ok" is ignored by
                // onPostExecute; the real outcome travels through Status.
                if(jObject.has("servicos")){
                    try{
                        JSONArray jArray = jObject.getJSONArray("servicos");

                        for (Integer i = 0, size = jArray.length(); i < size; i++) {
                            JSONObject jServico = (JSONObject) jArray.get(i);
                            if(jServico.getInt("id") == id){

                                if(jServico.has("agenda_instalacao")){
                                    // Falhas na agenda de um serviço não interrompem os demais
                                    try {
                                        JSONArray jAgenda = jServico.getJSONArray("agenda_instalacao");

                                        // This try wraps the whole loop, so the first entry that
                                        // cannot be read ends sending for the rest of this
                                        // service's entries.
                                        for (Integer a = 0, sizeA = jAgenda.length(); a < sizeA; a++) {
                                            final JSONObject agenda = (JSONObject) jAgenda.get(a);

                                            Integer total_agenda = Integer.valueOf(jServico.getString("dias_instalacao"));
                                            Integer agenda_indice = Integer.valueOf(agenda.getString("indice"));

                                            // Entries whose indice exceeds dias_instalacao are
                                            // skipped. For example, a count of 2 sends indices 1
                                            // and 2 only, matching the rows that were visible.
                                            if (total_agenda >= agenda_indice){
                                                List<String> response = null;
                                                //Envia a data agendada

                                                HttpUpload httpUpload = null;
                                                try {
                                                    // The endpoint is built from the HTTPSERVER build
                                                    // constant and the stored "cli" value; each entry
                                                    // opens its own request.
                                                    String url = BuildConfig.HTTPSERVER + "/wws/ws."+settings.getString("cli", "")+".5.instalacao.agenda.php";

                                                    httpUpload = new HttpUpload(url, "UTF-8");

                                                    // Form fields: the stored "key" preference, the
                                                    // service id, the visit index, the date joined as
                                                    // dia-mes-ano, and the period.
                                                    httpUpload.addFormField("key", settings.getString("key", ""));
                                                    httpUpload.addFormField("id", id.toString());
                                                    httpUpload.addFormField("indice", agenda.getString("indice"));
                                                    // Example: dia "DD", mes "MM" and ano "YYYY" are
                                                    // sent as "DD-MM-YYYY", day first.
                                                    httpUpload.addFormField("data", agenda.getString("dia")+"-"+agenda.getString("mes")+"-"+agenda.getString("ano"));
                                                    httpUpload.addFormField("periodo", agenda.getString("periodo"));

                                                    // finish() sends the request and returns the
                                                    // response lines. An IOException leaves response
                                                    // null, which the check below counts as a failure.
                                                    response = httpUpload.finish();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }

                                                // Only the first response line is read, and it must
                                                // be a JSON object whose "status" is true. A false
                                                // or absent status, unparsable text, or an empty or
                                                // null line all set Status to "4", and nothing in
                                                // the loop sets it back.
                                                if (response != null && response.get(0) != null && !response.get(0).equals("")) {
                                                    try {
                                                        JSONObject jResponse = new JSONObject(response.get(0));
                                                        if (jResponse.has("status")) {
                                                            if (!jResponse.getBoolean("status")) {
                                                                Status = "4";
                                                            }
                                                        }else{
                                                            Status = "4";
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        Status = "4";
                                                    }
                                                }else{
                                                    Status = "4";
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Status = "4"; // an entry without its date was not sent
                                    }
                                }
                            }
                        }
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }

                return "ok";
            }

            @Override
            protected void onPostExecute(String out) {
                // Runs on the main thread once every post has been tried. On "5", jObject with the
                // user's picks becomes the new "json" preference and the client list opens with
                // the same id. Otherwise the partial-update alert appears and the edits live only
                // in memory, so the user can correct them and tap finish again.
                if(Status.equals("5")){
                    //Atualiza Json
                    SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("json", jObject.toString());
                    // apply() writes to disk asynchronously, but the in-memory preferences already
                    // hold the new string when the next screen reads them.
                    editor.apply();

                    Intent returnIntent = new Intent(InstalacaoAgendaActivity.this, InstalListaClientesActivity.class);
                    returnIntent.putExtra("servico", id.toString());
                    startActivity(returnIntent);
                }else {
                    Alerta("Atenção!", "Seus dados foram atualizados parcialmente, algumas informações/arquivos não foram enviadas ou estão incorretos! Verifique os dados e tente novamente!");
                }

                // Dismissed on both paths, after the alert or the navigation has been started.
                progress.dismiss();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Binds one visit row to the shared spinner. jsonObject_item is the service, whose
     * "datas_agenda_instalacao" lists the open slots (ano, mes, dia, per). item_agenda is the
     * agenda entry that receives the choices, edited in place inside jObject.
     */
    private void MontarSpinner(final TextView textView_agendar_mes, final TextView textView_agendar_dia, final TextView textView_agendar_periodo, final JSONObject jsonObject_item, final JSONObject item_agenda) {

        // Month picker: lists each distinct year and month found among the open slots, sorted,
        // behind a blank first item.
        textView_agendar_mes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<String> e_items = new ArrayList<>();
                List<String> items = new ArrayList<>();
                Set<String> unicos = new HashSet<String>();

                if (jsonObject_item.has("datas_agenda_instalacao")){
                    try {
                        JSONArray jArray = jsonObject_item.getJSONArray("datas_agenda_instalacao");

                        for (Integer b = 0, sizeB = jArray.length(); b < sizeB; b++) {
                            JSONObject _item = (JSONObject) jArray.get(b);

                            // Key is ano followed by mes. With a four-character year and a
                            // two-character month, "YYYY" plus "MM" gives "YYYYMM", which sorts by
                            // year and then month. The HashSet drops repeats from several slots in
                            // the same month.
                            unicos.add(_item.getString("ano") + "" + _item.getString("mes"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                e_items.addAll(unicos);
                Collections.sort(e_items);

                // Eight spaces, long enough for the substring(3) and substring(0, 2) calls in the
                // listener if this placeholder is ever reported as the selection.
                items.add("        ");
                for (String e_item :e_items){
                    // Turns "YYYYMM" into the label "MM/YYYY"; this relies on the year being
                    // exactly four characters.
                    items.add(e_item.substring(4)+"/"+e_item.substring(0, 4));
                }

                // One spinner in the layout serves every row and all three pickers. Each click
                // replaces its prompt, adapter and listener, so only the field clicked last
                // receives a choice.
                final Spinner spinner = findViewById(R.id.spinner);
                spinner.setPrompt("Selecione o Mês:");

                ArrayAdapter adapter = new ArrayAdapter(InstalacaoAgendaActivity.this, android.R.layout.simple_spinner_item, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // The previous field's listener is detached first, so the new first item reaches no field.
                spinner.setOnItemSelectedListener(null);
                spinner.setAdapter(adapter);
                // Selects the blank item without animation while no listener is attached.
                spinner.setSelection(0, false);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            // Splits the label "MM/YYYY" back apart: from index 3 is the year and
                            // the first two characters are the month. Day and period are cleared
                            // because they belonged to the old month.
                            item_agenda.put("ano", spinner.getSelectedItem().toString().substring(3));
                            item_agenda.put("mes", spinner.getSelectedItem().toString().substring(0, 2));
                            item_agenda.put("dia", "");
                            item_agenda.put("periodo", "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The row shows only the month; the year is kept in item_agenda alone.
                        textView_agendar_mes.setText(spinner.getSelectedItem().toString().substring(0, 2));
                        textView_agendar_dia.setText("");
                        textView_agendar_periodo.setText("");
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // Opens the dropdown at once, so one tap on the field leads straight to the list.
                spinner.performClick();
            }
        });

        // Day picker: offers the distinct days of the open slots that match the entry's current
        // ano and mes. They are sorted as strings, not as numbers, behind a blank first item.
        textView_agendar_dia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<String> e_items = new ArrayList<>();
                List<String> items = new ArrayList<>();
                Set<String> unicos = new HashSet<String>();

                if (jsonObject_item.has("datas_agenda_instalacao")){
                    try {
                        JSONArray jArray = jsonObject_item.getJSONArray("datas_agenda_instalacao");

                        for (Integer b = 0, sizeB = jArray.length(); b < sizeB; b++) {
                            JSONObject _item = (JSONObject) jArray.get(b);

                            // If the entry has no "ano" or "mes" yet, getString throws, the catch
                            // ends the scan, and only the blank item is offered.
                            if(_item.getString("mes").equals(item_agenda.getString("mes")) && _item.getString("ano").equals(item_agenda.getString("ano"))){
                                unicos.add(_item.getString("dia"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                e_items.addAll(unicos);
                Collections.sort(e_items);

                items.add(""); // blank first entry, as in the month list
                items.addAll(e_items);

                final Spinner spinner = findViewById(R.id.spinner);
                spinner.setPrompt("Selecione o Dia:");

                ArrayAdapter adapter = new ArrayAdapter(InstalacaoAgendaActivity.this, android.R.layout.simple_spinner_item, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setOnItemSelectedListener(null);
                spinner.setAdapter(adapter);
                spinner.setSelection(0, false);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            // A new day invalidates the old period, so periodo is cleared both in
                            // the entry and in the row.
                            item_agenda.put("dia", spinner.getSelectedItem().toString());
                            item_agenda.put("periodo", "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        textView_agendar_dia.setText(spinner.getSelectedItem().toString());
                        textView_agendar_periodo.setText("");
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                spinner.performClick();
            }
        });

        // Period picker: offers the distinct "per" values of the slots that match the entry's ano,
        // mes and dia. The choice is stored under "periodo", the key finalizarServico sends.
        textView_agendar_periodo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<String> e_items = new ArrayList<>();
                List<String> items = new ArrayList<>();
                Set<String> unicos = new HashSet<String>();

                if (jsonObject_item.has("datas_agenda_instalacao")) {
                    try {
                        JSONArray jArray = jsonObject_item.getJSONArray("datas_agenda_instalacao");

                        for (Integer b = 0, sizeB = jArray.length(); b < sizeB; b++) {
                            JSONObject _item = (JSONObject) jArray.get(b);

                            // All three parts must match; an entry missing any of them makes
                            // getString throw and leaves only the blank item.
                            if (_item.getString("mes").equals(item_agenda.getString("mes")) && _item.getString("dia").equals(item_agenda.getString("dia")) && _item.getString("ano").equals(item_agenda.getString("ano"))) {
                                unicos.add(_item.getString("per"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                e_items.addAll(unicos);
                Collections.sort(e_items);

                items.add(""); // blank first entry, as in the month list
                items.addAll(e_items);

                final Spinner spinner = findViewById(R.id.spinner);
                spinner.setPrompt("Selecione o Periodo:");

                ArrayAdapter adapter = new ArrayAdapter(InstalacaoAgendaActivity.this, android.R.layout.simple_spinner_item, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setOnItemSelectedListener(null);
                spinner.setAdapter(adapter);
                spinner.setSelection(0, false);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            // Last step of the chain, so nothing further is cleared.
                            item_agenda.put("periodo", spinner.getSelectedItem().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        textView_agendar_periodo.setText(spinner.getSelectedItem().toString());
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                spinner.performClick();
            }
        });

    }

    
    /**
     * Shows a modal message whose only button, OK, just closes it. It serves both the service info
     * icon and the partial-failure warning.
     */
    private void Alerta(String titulo, String mensagem) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set title
        alertDialogBuilder.setTitle(titulo);

        // set dialog message
        alertDialogBuilder
                .setMessage(mensagem)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Saves the id so that a recreated activity restores it in onCreate instead of reading the
     * Intent again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("servico", id);
    }

    /**
     * The action bar's Up arrow closes this screen, returning to the activity below it in the back
     * stack.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
