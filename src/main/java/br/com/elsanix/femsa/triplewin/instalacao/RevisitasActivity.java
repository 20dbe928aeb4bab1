/*
 * Shows a revisit form for the service stored as JSON in the "UserInfo" preference "json". Only
 * materials whose quero is "1" appear, each with a revisit radio, a comment, the photos already on
 * the server and a button to attach new ones. Edits write into the material objects inside
 * jObject, and picked or captured images are queued in filesUploads, tagged with the material
 * whose button opened the picker. Pressing finalizar resets Status and runs three background steps
 * strictly one after another, each started from the previous one's onPostExecute. finalizarServico
 * posts the wanted materials, finalizarServico2 uploads the queued files, and finalizarServico3
 * posts Status and shows the outcome.
 */
package br.com.elsanix.femsa.triplewin.instalacao;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.elsanix.femsa.triplewin.BuildConfig;
import br.com.elsanix.femsa.triplewin.R;
import br.com.elsanix.femsa.triplewin.manutencao.Files2Upload;
import br.com.elsanix.femsa.triplewin.services.HttpUpload;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A new revisit of a concluded installation, found by matrícula in the list's modal (revisitar.novo, busca),
 * which left the service in the "json" preference: a radio,
 * a comment and photos ("REVISITA") for each material the client has.
 */
public class RevisitasActivity extends AppCompatActivity {
    /**
     * Keys of the two material arrays in a cluster, walked in this order both when building rows
     * and when posting.
     */
    private static final String[] LISTAS = {"materiais_obrigatorios", "materiais_nao_obrigatorios"};
    private String json;
    /**
     * Parsed service tree whose material objects the row listeners mutate; finalizarServico reads
     * the edited values from it.
     */
    private JSONObject jObject;
    // Status sent to the server: "10" when everything was sent, "7" (the concluded installation) when some call failed
    private String Status = "10";
    /**
     * Id of the last servico walked in onCreate; it selects the servico posted and is sent as "id"
     * in all three steps.
     */
    private Integer id;

    /**
     * Request code that onActivityResult matches to treat the result as a camera capture.
     */
    protected static final int CAMERA_REQUEST = 0;
    /**
     * Request code that onActivityResult matches to treat the result as a gallery pick.
     */
    protected static final int GALLERY_PICTURE = 1;
    private Intent pictureActionIntent = null;
    /**
     * Path of the file the camera is told to write. It is set by setImageUri just before the
     * capture starts and read when the capture returns.
     */
    private String imgPath;
    /**
     * Paths from the latest pick, valid from index 0 up to arquivo_qtd. Slots beyond that keep
     * paths from earlier picks and are ignored. The array holds 100 paths.
     */
    private String[] arquivo_url = new String[100];
    /**
     * Index of the last valid path, not a count: 0 means one file, and -1 means none.
     */
    private Integer arquivo_qtd = 0;
    /**
     * Every file queued on this screen. Removed files stay in the list with a delete flag, so the
     * indexes captured by their rows stay valid.
     */
    private ArrayList<Files2Upload> filesUploads = new ArrayList<>();
    /**
     * Material id of the row whose upload button last opened the chooser; addUpload tags new files
     * with it.
     */
    private String id_material_upload;
    /**
     * Photo list of that same row, where addUpload places the new file rows.
     */
    private LinearLayout listView_lista_upload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_i_revisitas);

        // permitAll lets the main thread do disk and network work without StrictMode penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        ActionBar supportBar = getSupportActionBar();
        supportBar.setHomeButtonEnabled(true);
        supportBar.setDisplayHomeAsUpEnabled(true);

        // Pega o json salvo do usuario
        SharedPreferences spPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        // A missing key yields "", which the JSONObject constructor rejects, so the screen closes.
        json = spPreferences.getString("json", "");

        try {
            jObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            // The return is needed because finish() does not stop onCreate; without it the code
            // below would use a null jObject.
            finish();
            return;
        }

        Integer i;

        if (jObject.has("servicos")) {
            try {
                // Preenche o cabecalho
                JSONArray jlist = jObject.getJSONArray("servicos");
                Integer nlist = jlist.length();

                // Each servico overwrites id, the header and the finalizar listener, so with
                // several entries the last one is shown and sent.
                for (i = 0; i < nlist; i++) {
                    final JSONObject servico = (JSONObject) jlist.get(i);
                    id = servico.getInt("id");

                    TextView textView = findViewById(R.id.textView_cabec_titulo);
                    textView.setText(servico.getString("nome"));

                    textView = findViewById(R.id.textView_cabec_codigo);
                    textView.setText(servico.getString("matricula"));

                    textView = findViewById(R.id.textView_cabec_endereco1);
                    textView.setText(servico.getString("rua") + ", " + servico.getString("numero"));

                    textView = findViewById(R.id.textView_cabec_endereco2);
                    textView.setText(servico.getString("bairro") + "/" + servico.getString("cidade"));

                    ImageView imageView_info = findViewById(R.id.imageView_cabec_info);
                    imageView_info.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // info is read at tap time; if it is missing, only the exception
                                // is logged.
                                Alerta("Informações", servico.getString("info"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    Button button_finalizar = findViewById(R.id.button_finalizar);
                    button_finalizar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reset before each attempt, so a "7" left by an earlier partial try
                            // does not stick.
                            Status = "10";
                            finalizarServico();
                        }
                    });

                    // isNull covers both an absent cluster and JSON null; either way no rows are
                    // built.
                    if (!servico.isNull("cluster")) {
                        JSONObject cluster = servico.getJSONObject("cluster");

                        LinearLayout linearLayout = findViewById(R.id.listView_lista);
                        // Removes rows left by an earlier servico in the loop.
                        if (linearLayout.getChildCount() > 0) {
                            linearLayout.removeAllViews();
                        }

                        for (String lista : LISTAS) {
                            if (cluster.has(lista)) {
                                try {
                                    JSONArray jlist_material = cluster.getJSONArray(lista);
                                    Integer nlist_material = jlist_material.length();
                                    int i_material;

                                    for (i_material = 0; i_material < nlist_material; i_material++) {
                                        final JSONObject material = (JSONObject) jlist_material.get(i_material);

                                        // Materials with any quero other than "1" get no row, and
                                        // finalizarServico skips the same ones, so the rows and
                                        // the posts cover one set.
                                        if (material.getString("quero").equals("1")) {
                                            LayoutInflater inflater = LayoutInflater.from(RevisitasActivity.this);
                                            View itemView = inflater.inflate(R.layout.activity_i_revisitas_item, linearLayout, false);

                                            // Preenche o item
                                            textView = itemView.findViewById(R.id.textView_revisitas_quantidade);
                                            // quantidade_valida is only displayed here and is not
                                            // sent back.
                                            textView.setText(material.getString("quantidade_valida"));

                                            textView = itemView.findViewById(R.id.textView_revisitas_material);
                                            textView.setText(material.getString("nome"));

                                            textView = itemView.findViewById(R.id.textView_revisitas_codigo);
                                            textView.setText("");

                                            final ImageView imageView = itemView.findViewById(R.id.imageView_revisitas_instalado);
                                            // Only "1" draws the radio on. The tap handler below
                                            // toggles "1" and "2" in the material itself, and any
                                            // other starting value becomes "1" on the first tap.
                                            if (material.getString("revisita_ativo").equals("1")) {
                                                imageView.setImageResource(R.drawable.ic_radio_on);
                                            } else {
                                                imageView.setImageResource(R.drawable.ic_radio_off);
                                            }
                                            imageView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    try {
                                                        if (material.getString("revisita_ativo").equals("1")) {
                                                            imageView.setImageResource(R.drawable.ic_radio_off);
                                                            material.put("revisita_ativo", "2");
                                                        } else {
                                                            imageView.setImageResource(R.drawable.ic_radio_on);
                                                            material.put("revisita_ativo", "1");
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });

                                            final EditText editText = itemView.findViewById(R.id.editText_revisitas_comentario_texto);
                                            // Filled before the watcher is attached, so the
                                            // initial text is not written back.
                                            editText.setText(material.getString("comentario_4_"));
                                            editText.addTextChangedListener(new TextWatcher() {
                                                @Override
                                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                    try {
                                                        // Keeps comentario_4_ in jObject equal to the field
                                                        // on every keystroke; it is posted as "comentario".
                                                        material.put("comentario_4_", editText.getText().toString());
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                                }

                                                @Override
                                                public void afterTextChanged(Editable s) {
                                                }
                                            });

                                            // Verifica as fotos
                                            final LinearLayout linearLayout_fotos = itemView.findViewById(R.id.listView_lista);
                                            if (linearLayout_fotos.getChildCount() > 0) {
                                                linearLayout_fotos.removeAllViews();
                                            }

                                            // These are photos already on the server; they are
                                            // listed for viewing only and are not queued in
                                            // filesUploads.
                                            if (material.has("fotos")) {
                                                try {
                                                    JSONArray jlist_fotos = material.getJSONArray("fotos");
                                                    Integer nlist_fotos = jlist_fotos.length();
                                                    int i_fotos;

                                                    for (i_fotos = 0; i_fotos < nlist_fotos; i_fotos++) {
                                                        JSONObject foto = (JSONObject) jlist_fotos.get(i_fotos);

                                                        LayoutInflater inflater_foto = LayoutInflater.from(RevisitasActivity.this);
                                                        View itemView_foto = inflater_foto.inflate(R.layout.activity_i_revisitasfinalizado_foto, linearLayout_fotos, false);

                                                        textView = itemView_foto.findViewById(R.id.textView_revisitas_lista_label);
                                                        textView.setText(foto.getString("label"));

                                                        textView = itemView_foto.findViewById(R.id.textView_revisitas_lista_arquivo);
                                                        textView.setText(foto.getString("nome"));

                                                        textView = itemView_foto.findViewById(R.id.textView_revisitas_lista_excluir);
                                                        // Stored photos cannot be removed from here, so
                                                        // their delete control is hidden.
                                                        textView.setVisibility(View.GONE);

                                                        // Captured per row, so each photo opens its own
                                                        // arquivo value.
                                                        final String fileUrl = foto.getString("arquivo");
                                                        ConstraintLayout constraintLayout = itemView_foto.findViewById(R.id.constraintLayout_item);
                                                        constraintLayout.setOnClickListener(new View.OnClickListener() {
                                                            public void onClick(View v) {
                                                                Uri uri = Uri.parse(fileUrl);
                                                                Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                                                                try {
                                                                    // Hands the stored arquivo value to whatever app
                                                                    // handles it; with no such app, the exception is
                                                                    // only logged and nothing opens.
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

                                            // Anexa fotos
                                            final String id_material = material.getString("id");
                                            Button button_upload = itemView.findViewById(R.id.button_revisitas_upload);
                                            button_upload.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // If camera, read or write storage permission is
                                                    // missing, all three are requested with code 123 and
                                                    // this tap ends there. The chooser opens only on a
                                                    // tap made while all three are granted.
                                                    if (ContextCompat.checkSelfPermission(RevisitasActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(RevisitasActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(RevisitasActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                                        ActivityCompat.requestPermissions(RevisitasActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
                                                    } else {
                                                        // Kept in fields because the picked files arrive
                                                        // later in onActivityResult, which has no link to
                                                        // this row; the last row to open the chooser wins.
                                                        id_material_upload = id_material;
                                                        listView_lista_upload = linearLayout_fotos;
                                                        AlertDialog.Builder alert = new AlertDialog.Builder(RevisitasActivity.this);
                                                        alert.setTitle("Selecione o dispositivo:");
                                                        alert.setMessage("Você quer anexar um arquivo de:");
                                                        alert.setPositiveButton("Galeria", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                pictureActionIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
                                                                pictureActionIntent.setType("image/*");
                                                                // Allows several images in one pick;
                                                                // onActivityResult then finds them in ClipData.
                                                                pictureActionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                                                startActivityForResult(Intent.createChooser(pictureActionIntent, "Selecione a Foto"), GALLERY_PICTURE);
                                                            }
                                                        });
                                                        alert.setNeutralButton("Câmera", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                pictureActionIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                                // setImageUri both builds the target file Uri and
                                                                // stores its path in imgPath, which onActivityResult
                                                                // reads when the camera returns OK.
                                                                pictureActionIntent.putExtra(MediaStore.EXTRA_OUTPUT, setImageUri());
                                                                startActivityForResult(pictureActionIntent, CAMERA_REQUEST);
                                                            }
                                                        });
                                                        alert.show();
                                                    }
                                                }
                                            });

                                            // Attached only for wanted materials, since the whole
                                            // row setup is inside the quero check.
                                            linearLayout.addView(itemView);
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

        // Keeps the soft keyboard closed on entry, although each row has a comment field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    public void finalizarServico() {
        // Shown only if the activity is not finishing and made non-cancelable, so the user waits
        // until onPostExecute dismisses it.
        final ProgressDialog progress = new ProgressDialog(this);
        if (!RevisitasActivity.this.isFinishing()) {
            progress.show();
        }
        progress.setCancelable(false);
        progress.setContentView(R.layout.progressdialog);
        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        // Runs off the main thread on THREAD_POOL_EXECUTOR instead of the serial AsyncTask queue.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPostExecute(String result) {
                // Starting the file upload only here guarantees every material post has finished
                // first.
                finalizarServico2();
                progress.dismiss();
            }

            @Override
            protected String doInBackground(Void... params) {
                if (jObject.has("servicos")) {
                    try {
                        JSONArray servicos = jObject.getJSONArray("servicos");
                        for (int t = 0; t < servicos.length(); t++) {
                            JSONObject servico = (JSONObject) servicos.get(t);
                            // Only the servico shown, matched by id, with a non-null cluster is
                            // posted.
                            if (servico.getInt("id") == id && !servico.isNull("cluster")) {
                                JSONObject cluster = servico.getJSONObject("cluster");
                                for (String lista : LISTAS) {
                                    if (cluster.has(lista)) {
                                        try {
                                            JSONArray materiais = cluster.getJSONArray(lista);
                                            for (int i = 0; i < materiais.length(); i++) {
                                                JSONObject material = (JSONObject) materiais.get(i);
                                                // Same filter as the rows: one request per wanted
                                                // material.
                                                if (material.getString("quero").equals("1")) {
                                                    List<String> response = null;
                                                    try {
                                                        HttpUpload multipart = new HttpUpload(BuildConfig.HTTPSERVER + "/wws/ws." + settings.getString("cli", "") + ".10.revisitar.materiais.php", "UTF-8");
                                                        multipart.addFormField("key", settings.getString("key", ""));
                                                        multipart.addFormField("id", id.toString());
                                                        multipart.addFormField("material", material.getString("id"));
                                                        // Sends revisita_ativo as "ativo" and comentario_4_
                                                        // as "comentario", taking the values the listeners
                                                        // wrote into jObject.
                                                        multipart.addFormField("ativo", material.getString("revisita_ativo"));
                                                        multipart.addFormField("comentario", material.getString("comentario_4_"));
                                                        response = multipart.finish();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                    // A request that threw leaves response null.
                                                    // Whenever HttpUpload.enviado rejects the result,
                                                    // Status becomes "7", and the remaining materials
                                                    // are still posted.
                                                    if (!HttpUpload.enviado(response)) {
                                                        Status = "7";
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
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void finalizarServico2() {
        final ProgressDialog progress = new ProgressDialog(this);
        if (!RevisitasActivity.this.isFinishing()) {
            progress.show();
        }
        progress.setCancelable(false);
        progress.setContentView(R.layout.progressdialog);
        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPostExecute(String result) {
                // Starting the status post here means it runs only after every queued file has
                // been tried.
                finalizarServico3();
                progress.dismiss();
            }

            @Override
            protected String doInBackground(Void... params) {
                // Skips files already sent by an earlier attempt and files removed on screen. For
                // example, if two of three files uploaded in a partial try, a retry sends only the
                // third.
                for (Files2Upload f : filesUploads) {
                    if (!f.getSend() && !f.getDelete()) {
                        List<String> response = null;
                        try {
                            HttpUpload multipart = new HttpUpload(BuildConfig.HTTPSERVER + "/wws/ws." + settings.getString("cli", "") + ".10.revisitar.materiais.imagens.php", "UTF-8");
                            multipart.addFormField("key", settings.getString("key", ""));
                            multipart.addFormField("id", id.toString());
                            multipart.addFormField("material", f.getMaterial());
                            // The Files2Upload name is the local path stored by addUpload; it goes
                            // as the "upload" part together with its material id.
                            multipart.addFilePart("upload", new File(f.getName()));
                            response = multipart.finish();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Marking a sent file keeps a later retry from uploading it again; a
                        // failed file stays unsent and makes Status "7".
                        if (HttpUpload.enviado(response)) {
                            f.setSend();
                        } else {
                            Status = "7";
                        }
                    }
                }
                // The return value is unused; results live in each file's flags and in Status.
                return "ok";
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void finalizarServico3() {
        final ProgressDialog progress = new ProgressDialog(this);
        if (!RevisitasActivity.this.isFinishing()) {
            progress.show();
        }
        progress.setCancelable(false);
        progress.setContentView(R.layout.progressdialog);
        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPostExecute(String result) {
                // Outcomes are: null or empty gives "Erro Conexão (1)"; no "status" key gives (3);
                // status false shows the server's "erro" text or (2); unparsable JSON gives (4);
                // status true shows success or a partial warning.
                if (result != null && !result.equals("")) {
                    JSONObject j;
                    try {
                        j = new JSONObject(result);
                        if (j.has("status")) {
                            if (!j.getBoolean("status")) {
                                if (j.has("erro")) {
                                    Alerta("Alerta", j.getString("erro"));
                                } else {
                                    Alerta("Erro Conexão (2)", "Temporariamente fora de serviço. Tente novamente mais tarde");
                                }
                            } else {
                                // With status true, "10" means every material and file request
                                // succeeded, and OK closes the screen. "7" keeps it open for
                                // another try, which resends only the unsent files.
                                if (Status.equals("10")) {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(RevisitasActivity.this);
                                    alert.setTitle("Parabéns.");
                                    alert.setMessage("Seus dados foram atualizados com sucesso!");
                                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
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
                // Reached on every branch, after the alert is built.
                progress.dismiss();
            }

            @Override
            protected String doInBackground(Void... params) {
                List<String> response = null;
                try {
                    HttpUpload multipart = new HttpUpload(BuildConfig.HTTPSERVER + "/wws/ws." + settings.getString("cli", "") + ".10.revisitar.dados.php", "UTF-8");
                    multipart.addFormField("key", settings.getString("key", ""));
                    multipart.addFormField("id", id.toString());
                    // "10" or "7", as decided by the two previous steps.
                    multipart.addFormField("status", Status);
                    response = multipart.finish();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only the first entry of the response list is parsed; an IOException leaves null.
                return response != null ? response.get(0) : null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or capture (result not OK) queues nothing.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GALLERY_PICTURE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // A single selection arrives in getData. With several selections getData is
                    // null and the items come in ClipData instead.
                    if (data.getData() == null) {
                        ClipData clipData = data.getClipData();
                        if (clipData != null) {
                            // Writing restarts at index 0. For example, three items fill indexes
                            // 0, 1 and 2 and leave arquivo_qtd at 2 after the decrement below.
                            arquivo_qtd = 0;
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                Uri uri = clipData.getItemAt(i).getUri();
                                // The content Uri is turned into a file path, which
                                // finalizarServico2 later opens as a File; a null path is skipped
                                // by addUpload.
                                arquivo_url[arquivo_qtd] = br.com.elsanix.femsa.triplewin.manutencao.InstalacaoActivity.getRealPathFromURI(this, uri);
                                arquivo_qtd++;
                            }
                            // arquivo_qtd holds the index of the last selected file
                            arquivo_qtd--;
                        }
                    } else {
                        arquivo_url[0] = br.com.elsanix.femsa.triplewin.manutencao.InstalacaoActivity.getRealPathFromURI(this, data.getData());
                        arquivo_qtd = 0;
                    }
                    // Runs for either gallery branch, using the arquivo_qtd set just above.
                    addUpload();
                }
            }
        } else if (requestCode == CAMERA_REQUEST) {
            if (resultCode == RESULT_OK) {
                // The camera wrote to the file chosen in setImageUri, so that saved path, not the
                // returned intent, identifies the picture.
                arquivo_url[0] = imgPath;
                arquivo_qtd = 0;
                addUpload();
            }
        }
    }

    public void addUpload() {
        // The inclusive bound matches arquivo_qtd being the last index: 2 adds three files, and -1
        // from an empty ClipData adds none.
        for (int i = 0; i <= arquivo_qtd; ++i) {
            if (arquivo_url[i] == null) {
                continue; // no file path for this picture
            }
            Files2Upload file = new Files2Upload();
            file.setName(arquivo_url[i]);
            // Tags the file with the material whose button opened the chooser, which is what
            // finalizarServico2 posts as "material".
            file.setMaterial(id_material_upload);
            filesUploads.add(file);
            // Inflated for the row list remembered when the chooser opened, so the file appears
            // under the right material.
            final View convertView = LayoutInflater.from(this).inflate(R.layout.activity_m_instalacao_foto, listView_lista_upload, false);
            ((TextView) convertView.findViewById(R.id.textView_instalacao_lista_arquivo)).setText(arquivo_url[i].substring(arquivo_url[i].lastIndexOf("/") + 1));
            // Position of this file in filesUploads. Entries are never removed, so this index
            // keeps pointing at the same file.
            final int indiceUpload = filesUploads.size() - 1;
            convertView.findViewById(R.id.textView_instalacao_lista_excluir).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only flags the entry so finalizarServico2 skips it; the row is hidden
                    // instead of removed, which keeps other rows' indexes valid.
                    filesUploads.get(indiceUpload).setDelete();
                    ((ConstraintLayout) v.getParent().getParent()).setVisibility(View.GONE);
                }
            });
            // Added to the chosen material's photo list, after that list's server photos.
            listView_lista_upload.addView(convertView);
        }
    }

    public Uri setImageUri() {
        // The name is "image", then the current time in milliseconds, then ".png", in DCIM on
        // external storage, so each capture gets its own file.
        File file = new File(Environment.getExternalStorageDirectory() + "/DCIM/", "image" + new Date().getTime() + ".png");
        Uri imgUri = Uri.fromFile(file);
        // Saved for onActivityResult, because the camera returns no path when given an output Uri.
        this.imgPath = file.getAbsolutePath();
        return imgUri;
    }

    // Popup alert principal
    private void Alerta(String Titulo, String Mensagem) {
        // One-button dialog; the empty OK handler relies on the dialog closing itself when the
        // button is pressed.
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

    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled and closes the screen; anything else goes to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
