/*
 * Shows one service, picked by its "servico" id from the JSON cached under "json" in the
 * "UserInfo" preferences, with header, map and PDF actions and a comment card for each chosen
 * material. Typed comments go straight into that parsed tree, jObject, which checkRecusar rescans
 * to show or hide the correction button. Each action button sets Status, uploads every chosen
 * material's comment on a background thread and drops Status to "4" on any failed reply.
 * Correction then posts Status to a second endpoint, while finishing saves the tree and opens
 * AprovarLayout2Activity only if nothing failed.
 */
package br.com.elsanix.femsa.triplewin.instalacao;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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

/**
 * The whole parsed cache lives in jObject for the activity's lifetime, so edits made on screen are
 * what the uploads and the saved copy see.
 */
public class AprovarLayout1Activity extends AppCompatActivity {
    /**
     * Root of the cached JSON, parsed once in onCreate. Every method walks its "servicos" array
     * again to find the matching entry, so item objects edited by the card watchers stay inside
     * this tree and are sent and saved from it.
     */
    private JSONObject jObject;
    /**
     * Raw string read from preferences; it is only used to build jObject.
     */
    private String json;
    /**
     * Service id taken from the intent extra or the saved state. It is compared against each
     * service's "id" and sent as the "id" form field in every request.
     */
    private Integer id;
    /**
     * Outcome code shared by the buttons and the workers. The finish button resets it to "5", the
     * correction button resets it to "3", and any failed material upload overwrites it with "4".
     * Because each button resets it before starting, a "4" from an earlier attempt does not carry
     * into the next one.
     */
    private String Status = "5";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_i_aprovarlayout1);
        // Installs a thread policy that permits every operation and an empty VM policy, so
        // StrictMode raises no violations for the main thread or the VM from here on.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // getSupportActionBar is used without a null check, so the theme must provide an action
        // bar. The home-as-up arrow enabled here is handled by onOptionsItemSelected.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // A fresh start takes the id from the launching intent. A recreation takes it from the
        // bundle written by onSaveInstanceState, so the extras are not read again.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            // Without any extras there is no service to show, so the screen closes at once. The
            // return keeps the rest of onCreate from running with a null id.
            if(extras == null) {
                finish();
                return;
            } else {
                // The caller passes the id as a decimal string, for example "42", which becomes
                // Integer 42. This activity passes its own id onward in the same String form.
                id = Integer.valueOf(extras.getString("servico"));
            }
        } else {
            // Restores the Integer stored by onSaveInstanceState under the same key.
            id =(Integer) savedInstanceState.getSerializable("servico");
        }
        // The same "UserInfo" file is rewritten by finalizarServico.
        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        // A missing or malformed cache makes the parse below fail and the screen close.
        json = settings.getString("json", "");

        // Parsing happens once. Everything after this works on jObject rather than on the string,
        // so later edits never touch json.
        try {
            jObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            return;
        }

        // Without a "servicos" array nothing is drawn, but the screen stays open with the bare
        // layout.
        if(jObject.has("servicos")) {
            try{
                JSONArray jArray = jObject.getJSONArray("servicos");
                Integer nArray = jArray.length();
                // The loop does not stop at a match. Every entry whose id equals the current one
                // repeats the view setup below.
                for(int i=0; i < nArray; i++){
                    JSONObject jsonObject = (JSONObject)jArray.get(i);
                    // getInt accepts a number or a numeric string, and the Integer id is unboxed
                    // for the comparison. So a service with "id": 42 or "id": "42" matches id 42.
                    if(jsonObject.getInt("id") == id){
                        // Header lines come from "nome", "matricula", "rua" with "numero", and
                        // "bairro"/"cidade". Any missing key throws, jumps to the outer catch and
                        // leaves the rest of this service unbuilt.
                        TextView textView_cabec_titulo = findViewById(R.id.textView_cabec_titulo);
                        textView_cabec_titulo.setText(jsonObject.getString("nome"));
                        TextView textView_cabec_codigo = findViewById(R.id.textView_cabec_codigo);
                        textView_cabec_codigo.setText(jsonObject.getString("matricula"));
                        TextView textView_cabec_endereco1 = findViewById(R.id.textView_cabec_endereco1);
                        textView_cabec_endereco1.setText(jsonObject.getString("rua")+", "+jsonObject.getString("numero"));
                        TextView textView_cabec_endereco2 = findViewById(R.id.textView_cabec_endereco2);
                        textView_cabec_endereco2.setText(jsonObject.getString("bairro")+"/"+jsonObject.getString("cidade"));
                        // Final copy so the anonymous listener below can hold this service's
                        // object after the loop moves on.
                        final JSONObject jsonObject_servico = jsonObject;
                        ImageView imageView_cabec_info = findViewById(R.id.imageView_cabec_info);
                        imageView_cabec_info.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Reads "info" only when tapped. If the key is missing, the
                                    // exception is printed and no dialog appears.
                                    Alerta("Informações",jsonObject_servico.getString("info"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // Full address for the map search. For example, rua "Rua A", numero "10",
                        // bairro "Centro" and cidade "Cidade X" give "Rua A, 10, Centro, Cidade
                        // X".
                        final String endereco = jsonObject.getString("rua")+", "+jsonObject.getString("numero")+", "+jsonObject.getString("bairro")+", "+jsonObject.getString("cidade");
                        ImageView imageView_cabec_mapa = findViewById(R.id.imageView_cabec_mapa);
                        imageView_cabec_mapa.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A geo:0,0?q= URI asks a map app to search for the address text
                                // instead of a coordinate. Uri.encode escapes the commas and
                                // spaces.
                                Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(endereco));
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                startActivity(mapIntent);
                            }
                        });

                        // Read during setup, so a service without "layout_pdf" throws here and
                        // none of the following buttons or cards are set up for it.
                        final String pdf_url = jsonObject.getString("layout_pdf");
                        Button btn_pdf = findViewById(R.id.button_pdf);
                        btn_pdf.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the layout PDF URL in whichever app handles it; with no
                                // handler on the device the tap does nothing.
                                Uri pdfUri = Uri.parse(pdf_url);
                                Intent pdfIntent = new Intent(Intent.ACTION_VIEW, pdfUri);
                                try {
                                    startActivity(pdfIntent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // Runs before any card exists. checkRecusar reads only the JSON, so
                        // comments already in the cache make the correction button visible on
                        // entry.
                        checkRecusar();

                        // Sets Status back to "5" before each attempt, so finalizarServico can
                        // tell a clean run from one where a material upload set "4".
                        Button btn_finalizar = findViewById(R.id.button_finalizar);
                        btn_finalizar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Status = "5";
                                finalizarServico();
                            }
                        });
                        // Cards are built only when "cluster" is present and not JSON null.
                        // Otherwise the list stays empty and only finishing is offered.
                        if(!jsonObject.isNull("cluster")){
                            JSONObject jsonObject_cluster = jsonObject.getJSONObject("cluster");
                            final LinearLayout linearLayout_lista = findViewById(R.id.listView_lista);
                            // Keeps the list limited to the cards built by this pass.
                            if(linearLayout_lista.getChildCount() > 0)
                                linearLayout_lista.removeAllViews();
                            // Both material arrays are rendered by identical blocks into the same
                            // list, mandatory ones first. The same two-array walk is repeated in
                            // checkRecusar and in both upload methods, so a change to the item
                            // format must be made in all of them.
                            if(jsonObject_cluster.has("materiais_obrigatorios")) {
                                try{
                                    JSONArray jsonObject_arrays = jsonObject_cluster.getJSONArray("materiais_obrigatorios");
                                    Integer jsonObject_itens = jsonObject_arrays.length();
                                    for(int j=0; j < jsonObject_itens; j++) {
                                        final JSONObject jsonObject_item = (JSONObject) jsonObject_arrays.get(j);
                                        // Only items whose "quero" reads as the string "1" get a
                                        // card. Other items are not shown, not counted by
                                        // checkRecusar and not uploaded.
                                        if(jsonObject_item.getString("quero").equals("1")){
                                            LayoutInflater inflater = LayoutInflater.from(this);
                                            // Inflating with the list as parent but attachToRoot
                                            // false gives the card the list's layout params. The
                                            // card is attached only by addView, after its
                                            // listeners are set.
                                            View cardView = inflater.inflate(R.layout.activity_i_aprovarlayout1_item,linearLayout_lista, false);
                                            TextView textView_alteracao_label = cardView.findViewById(R.id.textView_alteracao_label);
                                            textView_alteracao_label.setText(jsonObject_item.getString("nome"));
                                            final EditText editText_alteracao_comentario_texto = cardView.findViewById(R.id.editText_alteracao_comentario_texto);
                                            // The text is filled before the watcher is added, so
                                            // loading the stored comment neither writes it back
                                            // nor calls checkRecusar.
                                            editText_alteracao_comentario_texto.setText(jsonObject_item.getString("comentario_3"));
                                            // Cards start collapsed; the plus/minus image toggles
                                            // the field.
                                            editText_alteracao_comentario_texto.setVisibility(View.GONE);
                                            editText_alteracao_comentario_texto.addTextChangedListener(new TextWatcher() {
                                                public void afterTextChanged(Editable s) {}
                                                public void beforeTextChanged(CharSequence s, int start, int count, int after){}
                                                public void onTextChanged(CharSequence s, int start, int before, int count){
                                                    try {
                                                        // Writes each keystroke into the item object inside
                                                        // jObject, so the uploads and the copy saved by
                                                        // finalizarServico carry the text as typed. Clearing
                                                        // the field stores an empty string, which
                                                        // checkRecusar treats as no comment.
                                                        jsonObject_item.put("comentario_3",editText_alteracao_comentario_texto.getText().toString());
                                                        // Rechecks after each change. For example, typing
                                                        // the first letter into any card shows the
                                                        // correction button, and deleting the last remaining
                                                        // comment hides it again.
                                                        checkRecusar();
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });

                                            final ImageView imageView_alteracao_label = cardView.findViewById(R.id.imageView_alteracao_label);
                                            imageView_alteracao_label.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Visibility is the only toggle state: visible means
                                                    // expanded with a minus icon, and gone means
                                                    // collapsed with a plus icon.
                                                    if(editText_alteracao_comentario_texto.getVisibility() == View.VISIBLE) {
                                                        editText_alteracao_comentario_texto.setVisibility(View.GONE);
                                                        imageView_alteracao_label.setImageResource(R.drawable.ic_plus);
                                                    } else {
                                                        editText_alteracao_comentario_texto.setVisibility(View.VISIBLE);
                                                        imageView_alteracao_label.setImageResource(R.drawable.ic_minus);
                                                    }
                                                }
                                            });
                                            // Cards appear in array order.
                                            linearLayout_lista.addView(cardView);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Same card construction for the optional materials, appended after
                            // the mandatory ones.
                            if(jsonObject_cluster.has("materiais_nao_obrigatorios")) {
                                try{
                                    JSONArray jsonObject_arrays = jsonObject_cluster.getJSONArray("materiais_nao_obrigatorios");
                                    Integer jsonObject_itens = jsonObject_arrays.length();
                                    for(int j=0; j < jsonObject_itens; j++) {
                                        final JSONObject jsonObject_item = (JSONObject) jsonObject_arrays.get(j);
                                        // Same selection rule as the mandatory list: only items
                                        // whose "quero" is "1".
                                        if(jsonObject_item.getString("quero").equals("1")){
                                            LayoutInflater inflater = LayoutInflater.from(this);
                                            View cardView = inflater.inflate(R.layout.activity_i_aprovarlayout1_item,linearLayout_lista, false);
                                            TextView textView_alteracao_label = cardView.findViewById(R.id.textView_alteracao_label);
                                            textView_alteracao_label.setText(jsonObject_item.getString("nome"));
                                            final EditText editText_alteracao_comentario_texto = cardView.findViewById(R.id.editText_alteracao_comentario_texto);
                                            editText_alteracao_comentario_texto.setText(jsonObject_item.getString("comentario_3"));
                                            editText_alteracao_comentario_texto.setVisibility(View.GONE);
                                            // As with the mandatory cards, each edit updates this
                                            // item's "comentario_3" in jObject and re-evaluates
                                            // the correction button.
                                            editText_alteracao_comentario_texto.addTextChangedListener(new TextWatcher() {
                                                public void afterTextChanged(Editable s) {}
                                                public void beforeTextChanged(CharSequence s, int start, int count, int after){}
                                                public void onTextChanged(CharSequence s, int start, int before, int count){
                                                    try {
                                                        jsonObject_item.put("comentario_3",editText_alteracao_comentario_texto.getText().toString());
                                                        checkRecusar();
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });

                                            final ImageView imageView_alteracao_label = cardView.findViewById(R.id.imageView_alteracao_label);
                                            imageView_alteracao_label.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if(editText_alteracao_comentario_texto.getVisibility() == View.VISIBLE) {
                                                        editText_alteracao_comentario_texto.setVisibility(View.GONE);
                                                        imageView_alteracao_label.setImageResource(R.drawable.ic_plus);
                                                    } else {
                                                        editText_alteracao_comentario_texto.setVisibility(View.VISIBLE);
                                                        imageView_alteracao_label.setImageResource(R.drawable.ic_minus);
                                                    }
                                                }
                                            });
                                            linearLayout_lista.addView(cardView);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } catch(JSONException e) {
                // A JSON error anywhere in the matching service ends the build there. Views
                // already set keep their values.
                e.printStackTrace();
            }
        }
        // Keeps the keyboard closed on entry even though the cards contain text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Decides whether the correction button is offered. It walks the current service's two
     * material arrays in jObject and sets info when any chosen item has a non-empty
     * "comentario_3". It is called once from onCreate and again from every card's text watcher, so
     * the button tracks the comments as they are typed.
     */
    private void checkRecusar() {
        // Stays false when there is no "servicos" array, no matching service or no "cluster",
        // which hides the button.
        Boolean info = false;
        if(jObject.has("servicos")) {
            try{
                JSONArray jArray = jObject.getJSONArray("servicos");
                Integer nArray = jArray.length();
                for(int i=0; i < nArray; i++){
                    JSONObject jsonObject = (JSONObject)jArray.get(i);
                    // A service with a JSON-null "cluster" is skipped here, matching onCreate,
                    // where such a service gets no cards.
                    if(jsonObject.getInt("id") == id && !jsonObject.isNull("cluster")){
                        JSONObject jsonObject_cluster = jsonObject.getJSONObject("cluster");
                        if(jsonObject_cluster.has("materiais_obrigatorios")) {
                            try{
                                JSONArray jsonObject_arrays = jsonObject_cluster.getJSONArray("materiais_obrigatorios");
                                Integer jsonObject_itens = jsonObject_arrays.length();
                                for(int j=0; j < jsonObject_itens; j++) {
                                    final JSONObject jsonObject_item = (JSONObject) jsonObject_arrays.get(j);
                                    if(jsonObject_item.getString("quero").equals("1")){
                                        // Any one comment is enough. For example, three chosen
                                        // items with comments "", "" and "ok" give info true.
                                        if(!jsonObject_item.getString("comentario_3").equals(""))
                                            info = true;
                                    }
                                }
                            } catch (JSONException e) {
                                // A bad item aborts only this array's scan; the other array is
                                // still checked.
                                e.printStackTrace();
                            }
                        }
                        if(jsonObject_cluster.has("materiais_nao_obrigatorios")) {
                            try{
                                JSONArray jsonObject_arrays = jsonObject_cluster.getJSONArray("materiais_nao_obrigatorios");
                                Integer jsonObject_itens = jsonObject_arrays.length();
                                for(int j=0; j < jsonObject_itens; j++) {
                                    final JSONObject jsonObject_item = (JSONObject) jsonObject_arrays.get(j);
                                    if(jsonObject_item.getString("quero").equals("1")){
                                        if(!jsonObject_item.getString("comentario_3").equals(""))
                                            info = true;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch(JSONException e) {
                // An error reading the service list keeps whatever info was found before it, so
                // the button reflects only what was scanned.
                e.printStackTrace();
            }
        }

        // The listener is replaced on every call, so the button never holds more than one action.
        Button btn_correcao = findViewById(R.id.button_correcao);
        if(info){
            btn_correcao.setVisibility(View.VISIBLE);
            btn_correcao.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Marks this attempt as a correction before the uploads; a failed upload can
                    // still lower it to "4".
                    Status = "3";
                    corrigeServico();
                }
            });
        }else{
            // Hidden and given a no-op listener, so the button carries no action while it is not
            // offered.
            btn_correcao.setVisibility(View.GONE);
            btn_correcao.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
    }

    /**
     * Sends every chosen material's comment, one blocking request per item on the thread pool,
     * then chains to corrigeServico2 to post the overall Status. Each failure writes "4" but the
     * loop goes on, so all items are still attempted. For example, with three chosen items where
     * the second reply is {"status":false}, all three are sent and corrigeServico2 then posts "4".
     */
    public void corrigeServico(){
        final ProgressDialog progress = new ProgressDialog(this);
        // The dialog is shown only while the activity is not finishing, so no window is added for
        // an activity that is going away.
        if (!isFinishing()) {
            progress.show();
        }
        // Not cancelable, so it stays up while the requests run and is dismissed in onPostExecute.
        // After show, the custom layout replaces the dialog's own content.
        progress.setCancelable(false);
        progress.setContentView(R.layout.progressdialog);
        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        new AsyncTask<Void, Void, String>() {
            // Holds the reply of the latest item request. It is reset to null before each one, so
            // an IOException leaves null rather than the previous item's reply.
            List<String> response3;
            @Override
            protected String doInBackground(Void... params) {

                // Reads the same jObject the text watchers write to, so the comments typed up to
                // the tap are the ones sent.
                if(jObject.has("servicos")) {
                    try{
                        JSONArray jArray = jObject.getJSONArray("servicos");
                        Integer nArray = jArray.length();
                        for(int i=0; i < nArray; i++){
                            JSONObject jsonObject = (JSONObject)jArray.get(i);
                            // Services with a JSON-null "cluster" are skipped, so such a service
                            // sends no material requests, and corrigeServico2 posts "3" unchanged.
                            if(jsonObject.getInt("id") == id && !jsonObject.isNull("cluster")){
                                JSONObject jsonObject_cluster = jsonObject.getJSONObject("cluster");
                                if(jsonObject_cluster.has("materiais_obrigatorios")) {
                                    try{
                                        JSONArray jsonObject_arrays = jsonObject_cluster.getJSONArray("materiais_obrigatorios");
                                        Integer jsonObject_itens = jsonObject_arrays.length();
                                        for(int j=0; j < jsonObject_itens; j++) {
                                            final JSONObject jsonObject_item = (JSONObject) jsonObject_arrays.get(j);
                                            // One request per chosen item; items whose "quero" is
                                            // not "1" are skipped, as they were in the card list.
                                            if(jsonObject_item.getString("quero").equals("1")){
                                                response3 = null;
                                                try {
                                                    String charset = "UTF-8";
                                                    // Endpoint built from BuildConfig.HTTPSERVER plus
                                                    // the "cli" preference. For example, a "cli" of
                                                    // "abc" gives HTTPSERVER +
                                                    // "/wws/ws.abc.4.aprovarlayout.materiais.php".
                                                    String requestURL = BuildConfig.HTTPSERVER + "/wws/ws."+settings.getString("cli","")+".4.aprovarlayout.materiais.php";
                                                    HttpUpload multipart = new HttpUpload(requestURL, charset);
                                                    // Form fields are the stored "key", the service id,
                                                    // the material's own "id" and its comment. An empty
                                                    // comment is sent as well.
                                                    multipart.addFormField("key", settings.getString("key", ""));
                                                    multipart.addFormField("id", id.toString());
                                                    multipart.addFormField("material", jsonObject_item.getString("id"));
                                                    multipart.addFormField("comentario", jsonObject_item.getString("comentario_3"));
                                                    // Blocks this worker thread until the reply is read.
                                                    // The first list element is treated as the JSON
                                                    // reply below.
                                                    response3 = multipart.finish();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                // No reply, or an empty first element, counts as a
                                                // failure.
                                                if(response3 == null || response3.get(0) == null || response3.get(0).equals("")) {
                                                    Status = "4";
                                                } else {
                                                    try {
                                                        // A reply counts as accepted only if it parses and
                                                        // has "status" true. A missing "status", a false one
                                                        // or unparsable text all set "4". Status is never
                                                        // raised back here, so one failure marks the whole
                                                        // attempt.
                                                        JSONObject jObject3 = new JSONObject(response3.get(0));
                                                        if(jObject3.has("status")) {
                                                            if(!jObject3.getBoolean("status")){
                                                                Status = "4";
                                                            }
                                                        } else {
                                                            Status = "4";
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        Status = "4";
                                                    }
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Optional materials go through the same request and check, after
                                // the mandatory ones.
                                if(jsonObject_cluster.has("materiais_nao_obrigatorios")) {
                                    try{
                                        JSONArray jsonObject_arrays = jsonObject_cluster.getJSONArray("materiais_nao_obrigatorios");
                                        Integer jsonObject_itens = jsonObject_arrays.length();
                                        for(int j=0; j < jsonObject_itens; j++) {
                                            final JSONObject jsonObject_item = (JSONObject) jsonObject_arrays.get(j);
                                            if(jsonObject_item.getString("quero").equals("1")){
                                                response3 = null;
                                                try {
                                                    String charset = "UTF-8";
                                                    String requestURL = BuildConfig.HTTPSERVER + "/wws/ws."+settings.getString("cli","")+".4.aprovarlayout.materiais.php";
                                                    HttpUpload multipart = new HttpUpload(requestURL, charset);
                                                    multipart.addFormField("key", settings.getString("key", ""));
                                                    multipart.addFormField("id", id.toString());
                                                    multipart.addFormField("material", jsonObject_item.getString("id"));
                                                    multipart.addFormField("comentario", jsonObject_item.getString("comentario_3"));
                                                    response3 = multipart.finish();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                if(response3 == null || response3.get(0) == null || response3.get(0).equals("")) {
                                                    Status = "4";
                                                } else {
                                                    try {
                                                        JSONObject jObject3 = new JSONObject(response3.get(0));
                                                        if(jObject3.has("status")) {
                                                            if(!jObject3.getBoolean("status")){
                                                                Status = "4";
                                                            }
                                                        } else {
                                                            Status = "4";
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        Status = "4";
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
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The result string is ignored; success or failure travels only through Status.
                return "ok";
            }
            @Override
            protected void onPostExecute(String result) {
                // Runs on the UI thread after every material request has finished, so
                // corrigeServico2 sends the final Status. This dialog is dismissed right after the
                // next one has been shown.
                corrigeServico2();
                progress.dismiss();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts the service id and the current Status to the data endpoint and reports the outcome. A
     * success dialog that closes the screen appears only when the server answers "status" true and
     * Status is still "3". If a material upload had set "4", the same true answer yields the
     * partial-update warning instead and the screen stays open.
     */
    public void corrigeServico2(){
        final ProgressDialog progress = new ProgressDialog(this);
        if (!isFinishing()) {
            progress.show();
        }
        progress.setCancelable(false);
        progress.setContentView(R.layout.progressdialog);
        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        new AsyncTask<Void, Void, String>() {
            // Stays null when the request throws, which doInBackground turns into a null result.
            List<String> response;
            @Override
            protected String doInBackground(Void... params) {
                try {
                    String charset = "UTF-8";
                    // Same base and "cli" pattern as the material endpoint, ending in
                    // aprovarlayout.dados.php.
                    String requestURL = BuildConfig.HTTPSERVER + "/wws/ws."+settings.getString("cli","")+".4.aprovarlayout.dados.php";
                    HttpUpload multipart = new HttpUpload(requestURL, charset);
                    multipart.addFormField("key", settings.getString("key", ""));
                    multipart.addFormField("id", id.toString());
                    // Sends "3" after a clean correction run, or "4" if any material failed.
                    multipart.addFormField("status", Status);
                    response = multipart.finish();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only the first element is passed on as the reply text.
                return response == null ? null : response.get(0);
            }
            @Override
            protected void onPostExecute(String result) {
                // Reply handling, in order: null or empty gives "Erro Conexão (1)", unparsable
                // text gives (4), and no "status" key gives (3). A "status" of false shows the
                // server's "erro" text when present, otherwise (2).
                if(result != null && !result.equals("")) {
                    try {
                        JSONObject jObject = new JSONObject(result);
                        if(jObject.has("status")) {
                            if(jObject.getBoolean("status")){
                                // For example, server true with Status "3" finishes the activity
                                // once OK is tapped, while server true with Status "4" only warns.
                                if (Status.equals("3")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(AprovarLayout1Activity.this);
                                    builder.setTitle("Parabéns.");
                                    builder.setMessage("Seus dados foram atualizados com sucesso!");
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Closing here returns to the previous screen. Nothing
                                            // is written to preferences on the correction path.
                                            finish();
                                        }
                                    });
                                    builder.show();
                                } else {
                                    Alerta("Atenção!","Seus dados foram atualizados parcialmente, algumas informações/arquivos não foram enviadas! Verifique sua internet e tente novamente!");
                                }
                            } else {
                                if(jObject.has("erro"))
                                    Alerta("Alerta",jObject.getString("erro"));
                                else
                                    Alerta("Erro Conexão (2)","Temporariamente fora de serviço. Tente novamente mais tarde");
                            }
                        } else {
                            Alerta("Erro Conexão (3)","Temporariamente fora de serviço. Tente novamente mais tarde");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Alerta("Erro Conexão (4)","Temporariamente fora de serviço. Tente novamente mais tarde");
                    }
                } else {
                    Alerta("Erro Conexão (1)","Erro ao conectar no servidor!");
                }
                // Dismissed after whichever alert was shown, so the alert stays on screen while
                // the progress dialog goes away.
                progress.dismiss();

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Uploads every chosen material's comment just as corrigeServico does, then moves on only if
     * Status is still "5". No data request follows. On success the edited tree is saved and
     * AprovarLayout2Activity is opened; on any failure a warning is shown and nothing is saved.
     */
    public void finalizarServico(){
        final ProgressDialog progress = new ProgressDialog(this);
        if (!isFinishing()) {
            progress.show();
        }
        progress.setCancelable(false);
        progress.setContentView(R.layout.progressdialog);
        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        new AsyncTask<Void, Void, String>() {
            List<String> response3;
            @Override
            protected String doInBackground(Void... params) {

                if(jObject.has("servicos")) {
                    try{
                        JSONArray jArray = jObject.getJSONArray("servicos");
                        Integer nArray = jArray.length();
                        for(int i=0; i < nArray; i++){
                            JSONObject jsonObject = (JSONObject)jArray.get(i);
                            // With no matching service or no "cluster", no request is made and
                            // Status stays "5". The tree is then saved and the next step opens at
                            // once.
                            if(jsonObject.getInt("id") == id && !jsonObject.isNull("cluster")){
                                JSONObject jsonObject_cluster = jsonObject.getJSONObject("cluster");
                                if(jsonObject_cluster.has("materiais_obrigatorios")) {
                                    try{
                                        JSONArray jsonObject_arrays = jsonObject_cluster.getJSONArray("materiais_obrigatorios");
                                        Integer jsonObject_itens = jsonObject_arrays.length();
                                        for(int j=0; j < jsonObject_itens; j++) {
                                            final JSONObject jsonObject_item = (JSONObject) jsonObject_arrays.get(j);
                                            if(jsonObject_item.getString("quero").equals("1")){
                                                // Reset for each item, as in corrigeServico, so an
                                                // IOException is read as a failure for this item
                                                // alone.
                                                response3 = null;
                                                try {
                                                    String charset = "UTF-8";
                                                    String requestURL = BuildConfig.HTTPSERVER + "/wws/ws."+settings.getString("cli","")+".4.aprovarlayout.materiais.php";
                                                    HttpUpload multipart = new HttpUpload(requestURL, charset);
                                                    multipart.addFormField("key", settings.getString("key", ""));
                                                    multipart.addFormField("id", id.toString());
                                                    multipart.addFormField("material", jsonObject_item.getString("id"));
                                                    multipart.addFormField("comentario", jsonObject_item.getString("comentario_3"));
                                                    response3 = multipart.finish();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                // Same failure rule as in corrigeServico: no reply,
                                                // empty text, unparsable text, or a missing or false
                                                // "status" each set "4".
                                                if(response3 == null || response3.get(0) == null || response3.get(0).equals("")) {
                                                    Status = "4";
                                                } else {
                                                    try {
                                                        JSONObject jObject3 = new JSONObject(response3.get(0));
                                                        if(jObject3.has("status")) {
                                                            if(!jObject3.getBoolean("status")){
                                                                Status = "4";
                                                            }
                                                        } else {
                                                            Status = "4";
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        Status = "4";
                                                    }
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if(jsonObject_cluster.has("materiais_nao_obrigatorios")) {
                                    try{
                                        JSONArray jsonObject_arrays = jsonObject_cluster.getJSONArray("materiais_nao_obrigatorios");
                                        Integer jsonObject_itens = jsonObject_arrays.length();
                                        for(int j=0; j < jsonObject_itens; j++) {
                                            final JSONObject jsonObject_item = (JSONObject) jsonObject_arrays.get(j);
                                            if(jsonObject_item.getString("quero").equals("1")){
                                                response3 = null;
                                                try {
                                                    String charset = "UTF-8";
                                                    String requestURL = BuildConfig.HTTPSERVER + "/wws/ws."+settings.getString("cli","")+".4.aprovarlayout.materiais.php";
                                                    HttpUpload multipart = new HttpUpload(requestURL, charset);
                                                    multipart.addFormField("key", settings.getString("key", ""));
                                                    multipart.addFormField("id", id.toString());
                                                    multipart.addFormField("material", jsonObject_item.getString("id"));
                                                    multipart.addFormField("comentario", jsonObject_item.getString("comentario_3"));
                                                    response3 = multipart.finish();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                if(response3 == null || response3.get(0) == null || response3.get(0).equals("")) {
                                                    Status = "4";
                                                } else {
                                                    try {
                                                        JSONObject jObject3 = new JSONObject(response3.get(0));
                                                        if(jObject3.has("status")) {
                                                            if(!jObject3.getBoolean("status")){
                                                                Status = "4";
                                                            }
                                                        } else {
                                                            Status = "4";
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        Status = "4";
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
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Always "ok"; onPostExecute decides by Status alone.
                return "ok";
            }
            @Override
            protected void onPostExecute(String result) {
                // Still "5" only if every request was accepted, since the finish button reset it
                // to "5" and the loop only ever lowers it. For example, two chosen items both
                // answered with {"status":true} keep "5".
                if(Status.equals("5")) {
                    final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // Writes the whole jObject back under "json", including the comments typed on
                    // this screen, so the next step reads them. apply updates the in-memory
                    // preferences at once and writes to disk in the background.
                    editor.putString("json", jObject.toString());
                    editor.apply();
                    // This activity is not finished here, so it stays on the back stack.
                    Intent intent = new Intent(AprovarLayout1Activity.this, AprovarLayout2Activity.class);
                    // Passed as a decimal string, the same form this activity reads from its own
                    // extras.
                    intent.putExtra("servico", id.toString());
                    startActivity(intent);
                } else {
                    // Nothing is saved on this path, so the typed comments remain only in jObject.
                    Alerta("Atenção!","Seus dados foram atualizados parcialmente, algumas informações/arquivos não foram enviadas ou estão incorretos! Verifique os dados e tente novamente!");
                }
                progress.dismiss();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows a titled message with an OK button that only closes the dialog. It is used for the
     * info text and for every error or warning.
     */
    private void Alerta(String titulo, String texto){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titulo);
        builder.setMessage(texto);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the Integer id as a Serializable so onCreate can restore it after recreation
        // without reading the intent extras.
        outState.putSerializable("servico", id);
    }

    /**
     * The action bar's up arrow just finishes the activity, returning to whatever started it.
     * Other items go to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home :
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
