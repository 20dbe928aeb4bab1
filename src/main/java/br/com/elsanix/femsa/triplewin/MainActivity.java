/*
 * Shows a login screen whose two fields are prefilled from the "UserInfo" preferences, then sends
 * them with the stored "gcm" token to the server's login endpoint on a background thread. A reply
 * with status true saves the typed values, sets "aut" to "true", stores the returned "key" and
 * "tipo", and opens the installation client list. Launch extras with an "acao" value either finish
 * the activity or route straight to the maintenance or installation list. When there are no extras
 * and "aut" is already "true", login runs by itself. The token is saved asynchronously, so an
 * early login can send the previous "gcm" value or an empty string.
 */
package br.com.elsanix.femsa.triplewin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.elsanix.femsa.triplewin.instalacao.InstalListaClientesActivity;
import br.com.elsanix.femsa.triplewin.manutencao.ManutListaClientesActivity;
import br.com.elsanix.femsa.triplewin.services.HttpUpload;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Lifts StrictMode limits for this thread, so disk or network calls made on the main
        // thread are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Keeps the soft keyboard closed when the screen opens, even though it has text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Same preference file that login() reads and writes, so both sides share the "gcm",
        // "usu", "sen", "aut", "key" and "cli" keys.
        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);

        Button btnEntrar = findViewById(R.id.button_main_entrar);
        btnEntrar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                login();
            }
        });

        TextView tviewEsq = findViewById(R.id.textView_main_esqueceu_senha);
        tviewEsq.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Alerta("Atenção", "Para recuperar seu acesso, entre em contato com o administrador do Triple Win.");
            }
        });

        Bundle extras = getIntent().getExtras();

        // The token arrives later on a callback and is saved only when the task succeeds, so a
        // failure leaves any earlier "gcm" value in place.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if(task.isSuccessful()) {
                        String token = task.getResult();
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("gcm", token);
                        editor.apply();
                    }
                });

        final EditText edItLogin = findViewById(R.id.editText_main_login);
        final EditText edItSenha = findViewById(R.id.editText_main_senha);
        // Both fields stay empty until a first successful login has saved "usu" and "sen".
        edItLogin.setText(settings.getString("usu", ""));
        edItSenha.setText(settings.getString("sen", ""));

        // Any launch extras skip auto-login, even when "aut" is "true".
        if(extras != null) {
            if(getIntent().getExtras().getString("acao") != null) {
                // "sair" closes the activity; the null check above keeps these equals calls from
                // throwing.
                if(getIntent().getExtras().getString("acao").equals("sair")) {    
                    finish();
                }
                else {
                    if (getIntent().getExtras().getString("acao").equals("manutencao")) {
                        Intent intent = new Intent(this, ManutListaClientesActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, 0);
                    }
                }
                // Tested outside the else, but a "sair" value never matches here, so at most one
                // branch acts.
                if(getIntent().getExtras().getString("acao").equals("instalacao")) {
                    Intent intent = new Intent(this, InstalListaClientesActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, 0);
                }
            }
        }
        else {
            // Only the exact string "true" counts, and only login() writes it, after a successful
            // reply.
            if(settings.getString("aut", "").equals("true")) {
                login();
            }
        }
    }

    /**
     * Shows a non-cancelable progress dialog, sends the request on a pool thread, and handles the
     * reply back on the UI thread.
     */
    public void login() {

        final ProgressDialog pd = new ProgressDialog(MainActivity.this);
        if (!pd.isShowing()) {
            pd.show();
        }
        pd.setCancelable(false);
        // Swaps the dialog's default look for the progressdialog layout after it is shown.
        pd.setContentView(R.layout.progressdialog);

        final EditText editText_main_login = findViewById(R.id.editText_main_login);
        final EditText editText_main_senha = findViewById(R.id.editText_main_senha);

        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);

        AsyncTask<Void,Void,String> authUser = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {

                // Stays null when the request throws, which onPostExecute reports as "Erro Conexão
                // (1)".
                List<String> response = null;

                try {

                    /* Instancia o serviço responsável por enviar o conteúdo */
                    HttpUpload multipart = new HttpUpload(BuildConfig.HTTPSERVER + "/wws/ws.login.php", "UTF-8");

                    /* Adiciona os atributos */
                    multipart.addFormField("u", editText_main_login.getText().toString());
                    multipart.addFormField("p", editText_main_senha.getText().toString());
                    // Sends an empty string if no token has been saved yet.
                    multipart.addFormField("k", settings.getString("gcm", ""));
                    multipart.addFormField("v", "1");

                    /* Envia o conteúdo e recupera a resposta do servidor */
                    response = multipart.finish();

                } catch (IOException e) {
                    // The failure is only printed; the null result drives the error dialog.
                    e.printStackTrace();
                }

                // Only the first element returned by finish() is passed on as the server reply.
                return response == null ? null : response.get(0);
            }

            @Override
            protected void onPostExecute(String response) {

                /* Processa a resposta do servidor */
                if (response != null && !response.equals("")) {
                    // Error codes: 1 for a null or empty reply, 2 for status false without "erro",
                    // 3 for no "status" key, 4 for unparsable JSON or a success reply missing
                    // "key" or "tipo", since getString throws then.
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        if (jsonResponse.has("status")) {
                            if (jsonResponse.getBoolean("status")) {
                                SharedPreferences.Editor editor = settings.edit();

                                editor.putString("usu", editText_main_login.getText().toString());
                                editor.putString("sen", editText_main_senha.getText().toString());
                                // Turns on auto-login for later launches without extras.
                                editor.putString("aut", "true");
                                editor.putString("key", jsonResponse.getString("key"));
                                editor.putString("cli", jsonResponse.getString("tipo"));
                                editor.apply();

                                pd.dismiss();

                                // The installation list opens whatever "tipo" held.
                                Intent i = new Intent(MainActivity.this, InstalListaClientesActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivityForResult(i, 0);
                            } else {
                                if(jsonResponse.has("erro")) {
                                    // The server's own error text is shown unchanged.
                                    Alerta("Alerta", jsonResponse.getString("erro"));
                                } else {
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
                } else {
                    Alerta("Erro Conexão (1)", "Erro ao conectar no servidor!");
                }

                // Runs on every path, so the progress dialog closes after errors as well.
                pd.dismiss();
            }
        };
        // Runs on the shared thread pool rather than AsyncTask's default serial executor.
        authUser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds a dialog with the given title and text; its OK button does nothing but close it.
     */
    private void Alerta(String title, String message) {
        AlertDialog.Builder alerta = new AlertDialog.Builder(MainActivity.this);
        alerta.setTitle(title);
        alerta.setMessage(message);
        alerta.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog alert = alerta.create();
        alert.show();
    }
}
