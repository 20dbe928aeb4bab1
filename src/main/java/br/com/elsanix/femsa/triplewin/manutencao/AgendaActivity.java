/*
 * Shows one service from a JSON snapshot kept in shared preferences, lets the user pick a
 * maintenance day and period, and posts that schedule to a server. onCreate finds the service
 * whose id matches the one passed in, fills the header and any saved schedule, and wires the map,
 * info, date, period and save controls. The save button calls finalizarServico, which sends a
 * multipart form on a background thread and shows the outcome in dialogs. The service id and
 * Status field are shared between the UI thread and the upload task. The id is carried across
 * recreation through onSaveInstanceState.
 */
package br.com.elsanix.femsa.triplewin.manutencao;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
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
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgendaActivity extends AppCompatActivity {

    /**
     * Service id taken from the launching intent or the saved state; every lookup in the servicos
     * array and the upload's id field depend on it.
     */
    private Integer id;
    /**
     * Parsed form of json; it stays null if parsing fails, which skips the whole view setup below.
     */
    private JSONObject jObject;
    private String json;
    /**
     * Status code sent with the upload and tested again when the reply arrives; the save button
     * sets it to "6" before each send.
     */
    private String Status = "6";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m_agenda);

        // These policies are set before any view or network work in this activity runs.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .build());

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // On first launch the id comes from the intent extra; after recreation it comes from the
        // bundle written in onSaveInstanceState.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                finish();
                return;
            } else {
                // The extra must hold a decimal integer string: a missing or non-numeric value
                // makes Integer.valueOf throw and the screen crashes here.
                id = Integer.valueOf(extras.getString("servico"));
            }
        } else {
            id = (Integer) savedInstanceState.getSerializable("servico");
        }

        SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        json = settings.getString("json", "");

        // An empty or broken snapshot calls finish(), but onCreate still runs to the end; jObject
        // is then null, so the guard below skips all view binding.
        try {
            jObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
        }

        if (jObject != null && jObject.has("servicos")){
            try {
                JSONArray  jArray = jObject.getJSONArray("servicos");
                Integer total = jArray.length();
                for (int k = 0; k < total; k++) {
                    final JSONObject jsonObject_item = (JSONObject) jArray.get(k);
                    // id is unboxed, so this is a numeric match. If no entry matches, the header
                    // stays empty and the save button gets no listener; if several match, each one
                    // rebinds the views and the last one wins.
                    if (jsonObject_item.getInt("id") == id ) {
                        ((TextView) findViewById(R.id.textView_cabec_titulo)).setText(jsonObject_item.getString("nome"));
                        ((TextView) findViewById(R.id.textView_cabec_codigo)).setText(jsonObject_item.getString("matricula"));
                        ((TextView) findViewById(R.id.textView_cabec_endereco1)).setText(jsonObject_item.getString("rua") + ", " + jsonObject_item.getString("numero") );
                        ((TextView) findViewById(R.id.textView_cabec_endereco2)).setText(jsonObject_item.getString("bairro") + "/" + jsonObject_item.getString("cidade"));

                        ImageView icon = findViewById(R.id.imageView_cabec_info);
                        icon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The info text is read when the icon is tapped, not when the
                                    // screen opens; a missing info key throws here and is only
                                    // logged, so no dialog appears.
                                    Alerta("Informações", jsonObject_item.getString("info"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // A comma-separated full address used as the map search query.
                        final String endereco = jsonObject_item.getString("rua") + ", " + jsonObject_item.getString("numero") + ", "
                                + jsonObject_item.getString("bairro") + ", " + jsonObject_item.getString("cidade");
                        ImageView icon2= findViewById(R.id.imageView_cabec_mapa);
                        icon2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The geo URI with coordinates 0,0 and a q parameter asks a map
                                // app to search the query text, for example
                                // geo:0,0?q=Rua%20A%2C%2010%2C%20... after encoding.
                                Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(endereco));
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                startActivity(mapIntent);
                            }
                        });

                        final TextView editText_agendar_dia_1 = findViewById(R.id.editText_agendar_dia_1);
                        final TextView editText_agendar_mes_1 = findViewById(R.id.editText_agendar_mes_1);
                        final TextView editText_agendar_ano_1 = findViewById(R.id.editText_agendar_ano_1);
                        final TextView editText_agendar_periodo_1 = findViewById(R.id.editText_agendar_periodo_1);

                        // A schedule already saved for this service fills the four fields; without
                        // it they keep their layout defaults.
                        if (jsonObject_item.has("agenda_manutencao")){
                            JSONObject jsonObject = jsonObject_item.getJSONObject("agenda_manutencao");
                            editText_agendar_dia_1.setText(jsonObject.getString("dia"));
                            editText_agendar_mes_1.setText(jsonObject.getString("mes"));
                            editText_agendar_ano_1.setText(jsonObject.getString("ano"));
                            editText_agendar_periodo_1.setText(jsonObject.getString("periodo"));
                        }

                        // Only the year field opens the picker, and the picker always starts on
                        // today's date, not on the date already shown.
                        editText_agendar_ano_1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Calendar myCalendar = Calendar.getInstance();

                                DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                        myCalendar.set(Calendar.YEAR, year);
                                        myCalendar.set(Calendar.MONTH, month);
                                        myCalendar.set(Calendar.DAY_OF_MONTH, day);

                                        // Two-digit padding: day 7 gives "007", length 3,
                                        // substring(1) is "07"; day 15 gives "0015", substring(2)
                                        // is "15".
                                        editText_agendar_dia_1.setText(("00" + Integer.toString(day)).substring(("00" + Integer.toString(day)).length() - 2));
                                        // DatePicker months are zero-based, so January arrives as
                                        // 0 and is shown as "01" after adding 1 and padding.
                                        editText_agendar_mes_1.setText(("00" + Integer.toString(month + 1)).substring( ("00" + Integer.toString(month + 1)).length() - 2));
                                        editText_agendar_ano_1.setText(Integer.toString(year));
                                    }
                                };
                                new DatePickerDialog(AgendaActivity.this, date, myCalendar.get(Calendar.YEAR),
                                        myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                            }
                        });

                        editText_agendar_periodo_1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The set removes duplicates and the sort orders the options
                                // alphabetically: MANHÃ, NOITE, TARDE.
                                List<String> list = new ArrayList<String>();
                                Set<String> myset = new HashSet<String>();
                                myset.add("MANHÃ");
                                myset.add("TARDE");
                                myset.add("NOITE");
                                list.addAll(myset);
                                Collections.sort(list);
                                // Blank first entry: the spinner starts on it, so picking any real period changes the
                                // selection and reaches onItemSelected.
                                list.add(0, "");

                                // The spinner is rebuilt on every tap of the period field, with a
                                // fresh adapter and listener each time.
                                final Spinner spinner = findViewById(R.id.spinner);
                                spinner.setPrompt("Selecione o Periodo:");
                                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(AgendaActivity.this, android.R.layout.simple_spinner_item, list);
                                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                // The previous listener is detached first, so selecting the new first item reaches no field.
                                spinner.setOnItemSelectedListener(null);
                                spinner.setAdapter(dataAdapter);
                                // Passing false sets the blank entry without animation before the
                                // new listener is attached.
                                spinner.setSelection(0, false);

                                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                        // Whatever entry is picked is copied into the period
                                        // field; choosing the blank entry after a real one clears
                                        // it.
                                        editText_agendar_periodo_1.setText(spinner.getSelectedItem().toString());
                                    }
                                    @Override
                                    public void onNothingSelected(AdapterView<?> adapterView) {
                                    }
                                });

                                // Opening the spinner in code makes tapping the period field show
                                // the choice list at once.
                                spinner.performClick();
                            }
                        });

                        Button salvar = findViewById(R.id.button_finalizar);
                        salvar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Status is reset just before the send because both the background
                                // upload and the reply handler read it.
                                Status = "6";
                                finalizarServico();
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Shows a progress dialog, uploads the current day, month, year and period for this service,
     * then reports the server's answer. Its fields are read from the screen, so it sends whatever
     * the user last chose.
     */
    public void finalizarServico(){
        final ProgressDialog progress = new ProgressDialog(this);
        // The dialog is not shown while the activity is finishing, since its window is going away.
        if (! isFinishing()) { progress.show(); }
        // A non-cancelable dialog keeps the user from starting another save until the reply
        // handler dismisses it.
        progress.setCancelable(false);
        progress.setContentView(R.layout.progressdialog);
        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);

        final TextView editText_agendar_dia_1 = findViewById(R.id.editText_agendar_dia_1);
        final TextView editText_agendar_mes_1 = findViewById(R.id.editText_agendar_mes_1);
        final TextView editText_agendar_ano_1 = findViewById(R.id.editText_agendar_ano_1);
        final TextView editText_agendar_periodo_1 = findViewById(R.id.editText_agendar_periodo_1);

        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                String charset = "UTF-8";
                List<String> response = null;
                try {
                    // The endpoint path embeds the client code saved in the same preferences as
                    // the login key.
                    HttpUpload multipart = new HttpUpload(BuildConfig.HTTPSERVER + "/wwm/ws."+ settings.getString("cli", "") +".5.agenda.dados.php", charset);

                    //Adiciona dados locais
                    multipart.addFormField("key", settings.getString("key", ""));
                    multipart.addFormField("id", id.toString());
                    // The date is sent as day-month-year joined with hyphens, in the dd-mm-yyyy
                    // form the date picker writes.
                    multipart.addFormField("agendamento",editText_agendar_dia_1.getText().toString() + "-" + editText_agendar_mes_1.getText().toString() + "-" + editText_agendar_ano_1.getText().toString());
                    multipart.addFormField("periodo",editText_agendar_periodo_1.getText().toString());
                    multipart.addFormField("status", Status );

                    // finish() completes the request and returns the response lines; an
                    // IOException leaves response null.
                    response = multipart.finish();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only the first response line is used, and it must hold the whole JSON reply; a
                // failed or empty response becomes null.
                return (response == null || response.isEmpty()) ? null : response.get(0);
            }

            @Override
            protected void onPostExecute(String result) {
                if (isDestroyed()) {
                    return; // the screen was left or rotated: its window, and the progress dialog's, are gone
                }
                // Each failure maps to a distinct title: (1) no reply, (2) status false with no
                // erro text, (3) no status key, (4) reply not valid JSON; a server erro text is
                // shown as is.
                if ((result != null) && !(result.equals(""))) {
                    try {
                        JSONObject jObject = new JSONObject(result);
                        if (jObject.has("status")) {
                            // org.json's getBoolean accepts true or false as a boolean or as the
                            // strings "true" or "false"; any other value throws and ends in error
                            // (4).
                            if (!jObject.getBoolean("status")) {
                                if (jObject.has("erro")) {
                                    Alerta("Alerta", jObject.getString("erro"));
                                } else {
                                    Alerta("Erro Conexão (2)","Temporariamente fora de serviço. Tente novamente mais tarde");
                                }
                            } else {
                                if (Status.equals("6")) {
                                    // On full success the OK button closes the screen, returning
                                    // to the previous one.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(AgendaActivity.this);
                                    builder.setTitle("Parabéns.");
                                    builder.setMessage("Seus dados foram atualizados com sucesso!");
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
                            Alerta("Erro Conexão (3)","Temporariamente fora de serviço. Tente novamente mais tarde");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Alerta("Erro Conexão (4)","Temporariamente fora de serviço. Tente novamente mais tarde");
                    }
                } else {
                    Alerta("Erro Conexão (1)", "Erro ao conectar no servidor!");
                }
                // The progress dialog is dismissed on every path that passes the isDestroyed
                // check, after the result dialog is queued.
                progress.dismiss();
            }
        };
        // The thread-pool executor runs this task beside other AsyncTasks instead of waiting in
        // the default serial queue.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows a plain message dialog; its OK listener does nothing because AlertDialog buttons close
     * the dialog by themselves.
     */
    private void Alerta(String titulo, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AgendaActivity.this);
        builder.setTitle(titulo);
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as Serializable so onCreate can cast it back to Integer after the activity is
        // recreated.
        outState.putSerializable("servico", id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action bar's up arrow is handled; it closes the screen instead of navigating to
        // a declared parent.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
