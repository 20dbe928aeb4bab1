/*
 * Shows a read-only summary of one service, read from a JSON cache in shared preferences and
 * picked by an id taken from the launching intent or from saved state. onCreate parses the cached
 * object and finds the "servicos" entries whose "id" matches. For each match it fills the header
 * views and sets click listeners that open a dialog, a map search or a URL. It also loads a
 * signature image on a background thread and builds one row for each wanted material of the
 * entry's "cluster", each with its own nested photo rows. checkAgenda helps pick the header icon,
 * onSaveInstanceState keeps the id across recreation, and the home button closes the screen.
 */
package br.com.elsanix.femsa.triplewin.instalacao;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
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
import br.com.elsanix.femsa.triplewin.services.HttpUpload;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three fields are set only in onCreate. Of them, only id is read elsewhere, by
 * onSaveInstanceState, which lets a recreated activity restore the same service without the
 * intent.
 */
public class FinalizadoActivity extends AppCompatActivity {

    /**
     * Boxed Integer so it can go into the Bundle with putSerializable and come back with a cast.
     * On a fresh launch it is parsed from the string extra "servico", so that extra must be a
     * decimal integer string such as "42". Integer.valueOf throws NumberFormatException for null
     * or non-numeric text, and nothing here catches that.
     */
    private Integer id;
    /**
     * Raw cached text from the "UserInfo" preferences, kept only long enough to be parsed into
     * jObject.
     */
    private String json;
    /**
     * Parsed root of the cache; its "servicos" array is searched for the entry matching id.
     */
    private JSONObject jObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_i_finalizado);

        // A permissive thread policy: StrictMode rejects no disk or network call on this thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // Enabling home-as-up makes the up arrow deliver android.R.id.home to
        // onOptionsItemSelected, which finishes the activity.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // A null bundle means a fresh launch, so the id comes from the intent. After recreation it
        // comes from the bundle written by onSaveInstanceState, and the intent extras are not read
        // again.
        if (savedInstanceState == null)
        {
            final Bundle b = getIntent().getExtras();

            // With no extras there is no id to look up, so the screen closes before any lookup is
            // tried.
            if (b == null)
            {
                finish();
                return;
            }
            else
            {
                // getString is used, not getInt, so the caller must put the id as a String extra;
                // an int extra under the same key would not be returned here.
                this.id = Integer.valueOf(b.getString("servico"));
            }
        }
        else
        {
            // Reads back the Integer stored under "servico" by onSaveInstanceState.
            this.id = (Integer) savedInstanceState.getSerializable("servico");
        }

        // "UserInfo"/"json" must hold the whole cached object with a "servicos" array.
        final SharedPreferences preferencias = getSharedPreferences("UserInfo", MODE_PRIVATE);
        // With no saved data the default "" fails to parse below, and the screen closes.
        this.json = preferencias.getString("json", "");

        try
        {
            // The whole cache is parsed on every creation, including recreation after rotation,
            // because the parsed object is not saved in the bundle.
            this.jObject = new JSONObject(json);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // finish() does not stop onCreate, so the return is needed; without it, the null
            // jObject would be dereferenced at the has("servicos") check.
            finish();
            return;
        }

        // Without a "servicos" key nothing below runs, and every header and list view keeps its
        // layout default.
        if (jObject.has("servicos"))
        {
            try
            {
                // Any JSONException thrown inside this block, for example a missing "nome" or
                // "rua" key, jumps to the outer catch. That skips the remaining services and can
                // leave the current one's views partly filled.
                final JSONArray servicos = this.jObject.getJSONArray("servicos");
                // The loop does not stop at the first match. If two services share the id, each
                // later one overwrites the header views and listeners. The list is also cleared for
                // each, so only the last match's materials remain.
                for (int i = 0, count = servicos.length(); i < count; i++)
                {
                    final JSONObject servico = (JSONObject) servicos.get(i);

                    // this.id is unboxed for the comparison, so the match is numeric: a cached id
                    // of 7 matches an extra "7".
                    if ( servico.getInt("id") == this.id )
                    {
                        ImageView imgStatus = findViewById(R.id.imageView_cabec_status);
                        // "situacao" is compared as a string against "1" to "8". Any other value,
                        // or a numeric value that stringifies differently, leaves the status icon
                        // as the layout set it. Only "5" depends on more data, through
                        // checkAgenda.
                        if (servico.getString("situacao").equals("1"))
                        {
                            imgStatus.setImageResource(R.drawable.ic_briefing_vermelho);
                        }
                        else if (servico.getString("situacao").equals("2"))
                        {
                            imgStatus.setImageResource(R.drawable.ic_visitatecnica_vermelho);
                        }
                        else if (servico.getString("situacao").equals("3"))
                        {
                            imgStatus.setImageResource(R.drawable.ic_layout_vermelho);
                        }
                        else if (servico.getString("situacao").equals("4"))
                        {
                            imgStatus.setImageResource(R.drawable.ic_aprovalayout_vermelho);
                        }
                        else if (servico.getString("situacao").equals("5"))
                        {
                            // With situacao "5", the icon depends on whether any installation
                            // agenda entry has a non-empty "periodo", as checkAgenda reports.
                            if (checkAgenda(servico))
                            {
                                imgStatus.setImageResource(R.drawable.ic_instalar_vermelho);
                            }
                            else
                            {
                                imgStatus.setImageResource(R.drawable.ic_agendar_vermelho);
                            }
                        }
                        else if (servico.getString("situacao").equals("6"))
                        {
                            imgStatus.setImageResource(R.drawable.ic_validar_vermelho);
                        }
                        else if (servico.getString("situacao").equals("7"))
                        {
                            imgStatus.setImageResource(R.drawable.ic_concluido_verde);
                        }
                        else if (servico.getString("situacao").equals("8"))
                        {
                            imgStatus.setImageResource(R.drawable.ic_recusado_vermelho);
                        }

                        TextView textNome = findViewById(R.id.textView_cabec_titulo);
                        textNome.setText(servico.getString("nome"));

                        TextView textMatricula = findViewById(R.id.textView_cabec_codigo);
                        textMatricula.setText(servico.getString("matricula"));

                        TextView textEndereco1 = findViewById(R.id.textView_cabec_endereco1);
                        // The first address line joins street and number with a comma, e.g. rua
                        // "Rua A" and numero "12" give "Rua A, 12".
                        textEndereco1.setText(servico.getString("rua") + ", " + servico.getString("numero"));

                        TextView textEndereco2 = findViewById(R.id.textView_cabec_endereco2);
                        // The second address line joins district and city with a slash, e.g. "B"
                        // and "C" give "B/C".
                        textEndereco2.setText(servico.getString("bairro") + "/" + servico.getString("cidade"));

                        ImageView imgInfo = findViewById(R.id.imageView_cabec_info);
                        // The listener captures the final servico and reads "info" only when
                        // tapped. If that key is missing, the exception is logged and no dialog
                        // appears.
                        imgInfo.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view)
                            {
                                try
                                {
                                    // Alerta shows the text in a one-button dialog; the title is
                                    // fixed and the body is the entry's "info".
                                    Alerta("Informações", servico.getString("info"));
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // Built once and captured by the map listener, e.g. "Rua A, 12, B, C".
                        // Each getString here can throw, which would abort the whole lookup
                        // through the outer catch.
                        final String endereco = servico.getString("rua") + ", " + servico.getString("numero") + ", " + servico.getString("bairro") + ", " + servico.getString("cidade");

                        ImageView imgMapa = findViewById(R.id.imageView_cabec_mapa);
                        imgMapa.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view)
                            {
                                // A geo URI with 0,0 coordinates and a q query asks a map app to
                                // search by address text. Uri.encode escapes spaces and commas, so
                                // "Rua A, 12" becomes "Rua%20A%2C%2012".
                                Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(endereco));
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                startActivity(mapIntent);
                            }
                        });

                        final ImageView imageAssinatura = findViewById(R.id.imageView_finalizado_assinatura);
                        final TextView textAssinatura = findViewById(R.id.textView_finalizado_assinatura);
                        // An empty "assinatura" hides both the image and its label. Otherwise its
                        // value is treated as a URL to fetch.
                        if (servico.getString("assinatura").equals(""))
                        {
                            imageAssinatura.setVisibility(View.GONE);
                            textAssinatura.setVisibility(View.GONE);
                        }
                        else
                        {
                            imageAssinatura.setVisibility(View.VISIBLE);
                            textAssinatura.setVisibility(View.GONE);
                            // Fetched off the main thread, so a slow network doesn't hold the screen.
                            // If the data cannot be fetched or decoded, the view is left blank but
                            // visible.
                            final String assinatura_url = servico.getString("assinatura");
                            // THREAD_POOL_EXECUTOR runs this task in parallel instead of on the
                            // default serial executor, so it does not wait behind other AsyncTasks
                            // in the app.
                            new AsyncTask<Void, Void, Bitmap>()
                            {
                                protected Bitmap doInBackground(Void... voids)
                                {
                                    return HttpUpload.imagem(assinatura_url);
                                }

                                // onPostExecute runs on the main thread, which is what allows the
                                // view to be touched here.
                                protected void onPostExecute(Bitmap bitmap)
                                {
                                    imageAssinatura.setImageBitmap(bitmap);
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                        TextView textTermo = findViewById(R.id.textView_finalizado_termo);
                        // An empty "termo" hides the label. Otherwise tapping the label opens the
                        // URL in whatever app handles ACTION_VIEW.
                        if (servico.getString("termo").equals(""))
                        {
                            textTermo.setVisibility(View.GONE);
                        }
                        else
                        {
                            final String termo_url = servico.getString("termo");
                            textTermo.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view)
                                {
                                    Uri termoUri = Uri.parse(termo_url);
                                    Intent termoIntent = new Intent(Intent.ACTION_VIEW, termoUri);
                                    try {
                                        startActivity(termoIntent);
                                    } catch (ActivityNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        // isNull is true both for a missing key and for an explicit JSON null, so
                        // either one skips all material rows.
                        if (!servico.isNull("cluster"))
                        {
                            JSONObject cluster = servico.getJSONObject("cluster");

                            final LinearLayout lista = findViewById(R.id.listView_lista);
                            // Clearing happens only inside this branch. A later matching entry
                            // without a cluster therefore leaves the rows of an earlier one in
                            // place.
                            if (lista.getChildCount() > 0)
                            {
                                lista.removeAllViews();
                            }

                            if (cluster.has("materiais_obrigatorios"))
                            {
                                // an error here only stops this list; the optional materials are still shown
                                try
                                {
                                    JSONArray materiais = cluster.getJSONArray("materiais_obrigatorios");
                                    for (int j = 0, totalMateriais = materiais.length(); j < totalMateriais; j++)
                                    {
                                        JSONObject material = (JSONObject) materiais.get(j);
                                        // Only materials whose "quero" equals "1" get a row; all
                                        // others are skipped silently.
                                        if (material.getString("quero").equals("1"))
                                        {
                                            // Inflated with attachToRoot false so the row takes
                                            // the list's layout params, then added once it is filled.
                                            final View item = LayoutInflater.from(FinalizadoActivity.this).inflate(R.layout.activity_i_finalizado_item, lista, false);

                                            TextView textQuantidade = item.findViewById(R.id.textView_finalizado_quantidade);
                                            // The quantity shown depends on situacao. "1" shows a
                                            // fixed "1", "2" to "6" show "quantidade", "7" shows
                                            // "quantidade_valida" and "8" shows "0". Any other
                                            // value leaves the layout's text.
                                            if (servico.getString("situacao").equals("1"))
                                            {
                                                textQuantidade.setText("1");
                                            }
                                            else if (servico.getString("situacao").equals("2"))
                                            {
                                                textQuantidade.setText(material.getString("quantidade"));
                                            }
                                            else if (servico.getString("situacao").equals("3"))
                                            {
                                                textQuantidade.setText(material.getString("quantidade"));
                                            }
                                            else if (servico.getString("situacao").equals("4"))
                                            {
                                                textQuantidade.setText(material.getString("quantidade"));
                                            }
                                            else if (servico.getString("situacao").equals("5"))
                                            {
                                                textQuantidade.setText(material.getString("quantidade"));
                                            }
                                            else if (servico.getString("situacao").equals("6"))
                                            {
                                                textQuantidade.setText(material.getString("quantidade"));
                                            }
                                            else if (servico.getString("situacao").equals("7"))
                                            {
                                                textQuantidade.setText(material.getString("quantidade_valida"));
                                            }
                                            else if (servico.getString("situacao").equals("8"))
                                            {
                                                textQuantidade.setText("0");
                                            }

                                            TextView textMaterial = item.findViewById(R.id.textView_finalizado_material);
                                            textMaterial.setText( material.getString("nome") );

                                            TextView textCodigo = item.findViewById(R.id.textView_finalizado_codigo);
                                            // The code column is always blanked for these rows.
                                            textCodigo.setText("");



                                            // Looked up inside the inflated row, so this is the
                                            // row's own photo list and not the outer list that
                                            // shares the same id. A freshly inflated row holds
                                            // only what its layout declares, which is what the
                                            // clear removes.
                                            LinearLayout listaFotos = item.findViewById(R.id.listView_lista);
                                            if (listaFotos.getChildCount() > 0)
                                            {
                                                listaFotos.removeAllViews();
                                            }

                                            // A failure while reading photos stops only this
                                            // material's photo list; the material row itself is
                                            // still added below.
                                            if (material.has("fotos"))
                                            {
                                                try
                                                {
                                                    JSONArray fotos = material.getJSONArray("fotos");
                                                    for (int k = 0, totalFotos = fotos.length(); k < totalFotos; k++)
                                                    {
                                                        JSONObject foto = (JSONObject) fotos.get(k);
                                                        final View itemFoto = LayoutInflater.from(FinalizadoActivity.this).inflate(R.layout.activity_i_finalizado_foto, listaFotos, false);

                                                        TextView textTipo    = itemFoto.findViewById(R.id.textView_finalizado_lista_titulo);
                                                        // "tipo" "1" labels the photo "ANTES" and "2" labels
                                                        // it "VALIDAÇÃO". Any other value leaves the label
                                                        // blank.
                                                        if (foto.getString("tipo").equals("1"))
                                                        {
                                                            textTipo.setText("ANTES");
                                                        }
                                                        else if (foto.getString("tipo").equals("2"))
                                                        {
                                                            textTipo.setText("VALIDAÇÃO");
                                                        }
                                                        else
                                                        {
                                                            textTipo.setText("");
                                                        }
                                                        TextView textArquivo = itemFoto.findViewById(R.id.textView_finalizado_lista_arquivo);
                                                        textArquivo.setText(foto.getString("nome"));

                                                        // Captured in a final local for each photo, so every
                                                        // row's listener opens its own file and not the last
                                                        // one read.
                                                        final String file_url = foto.getString("arquivo");

                                                        ConstraintLayout constraint = itemFoto.findViewById(R.id.constraintLayout_item);
                                                        constraint.setOnClickListener(new View.OnClickListener() {
                                                            public void onClick(View view)
                                                            {
                                                                Uri fotoUri = Uri.parse(file_url);
                                                                Intent fotoIntent = new Intent(Intent.ACTION_VIEW, fotoUri);
                                                                try {
                                                                    startActivity(fotoIntent);
                                                                } catch (ActivityNotFoundException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        });

                                                        // Each photo row is added only after it is filled,
                                                        // so an exception partway through one photo leaves
                                                        // that photo out and ends the photo loop.
                                                        listaFotos.addView(itemFoto);
                                                    }
                                                }
                                                catch (JSONException e)
                                                {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // Rows are added in array order, after their photo
                                            // list is complete, so required materials always come
                                            // before optional ones.
                                            lista.addView(item);
                                        }
                                    }
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            // Optional materials are read into the same list with the same row
                            // layout, after the required ones. A failure in the required list does
                            // not prevent this block.
                            if (cluster.has("materiais_nao_obrigatorios"))
                            {
                                try
                                {
                                    JSONArray materiais = cluster.getJSONArray("materiais_nao_obrigatorios");
                                    for (int j = 0, totalMateriais = materiais.length(); j < totalMateriais; j++)
                                    {
                                        final JSONObject material = (JSONObject) materiais.get(j);
                                        if (material.getString("quero").equals("1"))
                                        {
                                            final View item = LayoutInflater.from(FinalizadoActivity.this).inflate(R.layout.activity_i_finalizado_item, lista, false);

                                            TextView textQuantidade = item.findViewById(R.id.textView_finalizado_quantidade);
                                            // This mirrors the required-material rules with one
                                            // difference: for situacao "1", optional materials
                                            // show "0" where required ones show "1".
                                            if (servico.getString("situacao").equals("1"))
                                            {
                                                textQuantidade.setText("0");
                                            }
                                            else if (servico.getString("situacao").equals("2"))
                                            {
                                                textQuantidade.setText(material.getString("quantidade"));
                                            }
                                            else if (servico.getString("situacao").equals("3"))
                                            {
                                                textQuantidade.setText(material.getString("quantidade"));
                                            }
                                            else if (servico.getString("situacao").equals("4"))
                                            {
                                                textQuantidade.setText(material.getString("quantidade"));
                                            }
                                            else if (servico.getString("situacao").equals("5"))
                                            {
                                                textQuantidade.setText(material.getString("quantidade"));
                                            }
                                            else if (servico.getString("situacao").equals("6"))
                                            {
                                                textQuantidade.setText(material.getString("quantidade"));
                                            }
                                            else if (servico.getString("situacao").equals("7"))
                                            {
                                                textQuantidade.setText(material.getString("quantidade_valida"));
                                            }
                                            else if (servico.getString("situacao").equals("8"))
                                            {
                                                textQuantidade.setText("0");
                                            }

                                            TextView textMaterial = item.findViewById(R.id.textView_finalizado_material);
                                            textMaterial.setText( material.getString("nome") );

                                            TextView textCodigo = item.findViewById(R.id.textView_finalizado_codigo);
                                            textCodigo.setText("");



                                            // As with required materials, the row's own nested
                                            // list is searched, not the outer one.
                                            LinearLayout listaFotos = item.findViewById(R.id.listView_lista);
                                            if (listaFotos.getChildCount() > 0)
                                            {
                                                listaFotos.removeAllViews();
                                            }

                                            // Photo errors here also stop only this material's
                                            // photos; the row is still added.
                                            if (material.has("fotos"))
                                            {
                                                try
                                                {
                                                    JSONArray fotos = material.getJSONArray("fotos");
                                                    for (int k = 0, totalFotos = fotos.length(); k < totalFotos; k++)
                                                    {
                                                        JSONObject foto = (JSONObject) fotos.get(k);
                                                        final View itemFoto = LayoutInflater.from(FinalizadoActivity.this).inflate(R.layout.activity_i_finalizado_foto, listaFotos, false);

                                                        TextView textTipo    = itemFoto.findViewById(R.id.textView_finalizado_lista_titulo);
                                                        if (foto.getString("tipo").equals("1"))
                                                        {
                                                            textTipo.setText("ANTES");
                                                        }
                                                        else if (foto.getString("tipo").equals("2"))
                                                        {
                                                            textTipo.setText("VALIDAÇÃO");
                                                        }
                                                        else
                                                        {
                                                            textTipo.setText("");
                                                        }
                                                        TextView textArquivo = itemFoto.findViewById(R.id.textView_finalizado_lista_arquivo);
                                                        textArquivo.setText(foto.getString("nome"));

                                                        // Captured in a final local for each photo, so each
                                                        // listener keeps its own URL.
                                                        final String file_url = foto.getString("arquivo");

                                                        ConstraintLayout constraint = itemFoto.findViewById(R.id.constraintLayout_item);
                                                        constraint.setOnClickListener(new View.OnClickListener() {
                                                            public void onClick(View view)
                                                            {
                                                                Uri fotoUri = Uri.parse(file_url);
                                                                Intent fotoIntent = new Intent(Intent.ACTION_VIEW, fotoUri);
                                                                try {
                                                                    startActivity(fotoIntent);
                                                                } catch (ActivityNotFoundException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        });

                                                        listaFotos.addView(itemFoto);
                                                    }
                                                }
                                                catch (JSONException e)
                                                {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // The row is appended after its photos, keeping the
                                            // array order of optional materials.
                                            lista.addView(item);
                                        }
                                    }
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                // This catch ends the whole lookup; views already filled keep their values.
                e.printStackTrace();
            }
        }

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }



    /**
     * Returns true if any entry in "agenda_instalacao" has a non-empty "periodo". The loop keeps
     * going after a hit, but the result cannot go back to false. A JSONException is logged and the
     * value found so far is kept: if the first entry has "periodo" "M" and the second lacks the
     * key, the result is still true.
     */
    private boolean checkAgenda(JSONObject servico)
    {
        // Starts false, so a missing "agenda_instalacao" key or an empty array gives false.
        boolean valido = false;

        if (servico.has("agenda_instalacao"))
        {
            try
            {
                final JSONArray agendas = servico.getJSONArray("agenda_instalacao");
                for (int i = 0, count = agendas.length(); i < count; i++)
                {
                    final JSONObject agenda = (JSONObject) agendas.get(i);
                    if (!agenda.getString("periodo").isEmpty())
                    {
                        valido = true;
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return valido;
    }

    /**
     * Builds and shows a dialog with the given title and text. The OK listener is empty because an
     * AlertDialog button dismisses the dialog on its own.
     */
    private void Alerta(String titulo, String conteudo)
    {
        AlertDialog.Builder alerta = new AlertDialog.Builder(this);
        alerta.setTitle(titulo);
        alerta.setMessage(conteudo);
        alerta.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {

            }
        });

        AlertDialog dialog = alerta.create();
        dialog.show();
    }

    /**
     * Stores id under the same "servico" key that onCreate reads back when it is given a bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("servico", this.id);
    }

    /**
     * The up arrow ends the activity and returns true to mark the event as handled. Every other
     * item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
