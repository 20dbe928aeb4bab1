/*
 * Shows the approval screen for one installation service: it reads the cached JSON from the
 * UserInfo preferences, finds the service whose id came in the "servico" extra, lists the
 * materials marked with quero "1" with their total price, and lets the user draw a signature on a
 * MyDrawView. An optional picture from the gallery or camera is turned into a file path by
 * getRealPathFromURI inside onActivityResult and kept in arquivo_url. With the confirmation box
 * checked, the finish button turns the signature area into a bitmap, and finalizarServico posts
 * it, the picture, the email and the status as one multipart upload on a background thread, then
 * reports the server's JSON answer. The fields id, jObject, Status, arquivo_url and imgPath are
 * shared by these callbacks, so onCreate must set id and jObject before any button can act.
 */
package br.com.elsanix.femsa.triplewin.instalacao;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.elsanix.femsa.triplewin.BuildConfig;
import br.com.elsanix.femsa.triplewin.R;
import br.com.elsanix.femsa.triplewin.services.HttpUpload;
import br.com.elsanix.femsa.triplewin.util.LockedScrollView;
import br.com.elsanix.femsa.triplewin.util.MyDrawView;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity's state lives in its fields; only id survives recreation, through
 * onSaveInstanceState.
 */
public class AprovarLayout2Activity extends AppCompatActivity {

    /**
     * Service id to show and approve; onCreate reads it from the intent extra or the saved bundle,
     * and it selects the entry of the "servicos" array.
     */
    private Integer id;
    private String json;
    /**
     * Parsed form of json; onCreate and getValorTotal both walk its "servicos" array.
     */
    private JSONObject jObject;
    /**
     * assinatura is the container holding the drawing view and is the area turned into the
     * signature bitmap; limparAssinatura clears the drawing when tapped.
     */
    private ConstraintLayout assinatura,limparAssinatura;
    private Bitmap assinaturaImage;
    private MyDrawView myDrawView;
    private LockedScrollView lockedScrollView;
    /**
     * Sent as the "status" form field; onPostExecute shows the success dialog only while it is
     * "5".
     */
    private String Status="5";

    // ADD UPLOAD
    private Intent pictureActionIntent = null;
    /**
     * The two request codes tell onActivityResult whether the result came from the gallery chooser
     * or the camera.
     */
    protected static final int GALLERY_PICTURE = 1;
    protected static final int CAMERA_REQUEST = 0;
    /**
     * Absolute path of the file that setImageUri made for the camera; onActivityResult copies it
     * into arquivo_url[0] when the camera returns RESULT_OK.
     */
    private String imgPath;
    /**
     * Paths of the picked pictures; only slot 0 is sent by finalizarServico, and a null slot 0
     * means nothing is attached.
     */
    private String[] arquivo_url = new String[100];
    /**
     * Count of paths stored by the last multi-selection; single picks and camera shots set it to
     * 0.
     */
    private Integer arquivo_qtd = 0;

    /**
     * Maps a URI from a picker or provider to a file-system path, or null when no path can be
     * found. Document URIs go by their provider authority, other content URIs by their _data
     * column, and file URIs by their path.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        // DocumentProvider
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, contentUri)) {
            // External storage ids look like "primary:DCIM/a.jpg"; the part after the colon is
            // joined to the external storage root. Ids of other volumes fall through to the null
            // at the end.
            if ("com.android.externalstorage.documents".equals(contentUri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(contentUri);
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(contentUri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(contentUri);
                // Numeric ids name a row of the downloads table; "raw:" ids hold the path itself,
                // and other ids have no path.
                if (!docId.matches("\\d+")) {
                    return docId.startsWith("raw:") ? docId.substring(4) : null;
                }
                final Uri downloadsUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));

                return getDataColumn(context, downloadsUri, null, null);
            } else if ("com.android.providers.media.documents".equals(contentUri.getAuthority())) {
                // Media ids look like "image:42"; the prefix picks the MediaStore table and the
                // number is matched against _id.
                final String docId = DocumentsContract.getDocumentId(contentUri);
                final String[] split = docId.split(":");
                final String type = split[0];
                Uri mediaUri = null;

                if ("image".equals(type)) {
                    mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                final String selection = "_id=?";
                final String[] selectionArgs = new String[] {
                    split[1]
                };

                return getDataColumn(context, mediaUri, selection, selectionArgs);
            }
        }

        // MediaStore (and general)
        else if ("content".equalsIgnoreCase(contentUri.getScheme())) {
            // Return the remote address
            if ("com.google.android.apps.photos.content".equals(contentUri.getAuthority()))
               return contentUri.getLastPathSegment();

            return getDataColumn(context, contentUri, null, null);
        }
        // File
        else if ("file".equalsIgnoreCase(contentUri.getScheme())) {
            return contentUri.getPath();
        }

        return null;
    }

    /**
     * Reads the _data column of the first row matched by the query, or returns null when the
     * cursor is null or empty. The finally block closes the cursor on every path, including when
     * getColumnIndexOrThrow throws.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_i_aprovarlayout2);

        assinatura = findViewById(R.id.assinatura);
        limparAssinatura = findViewById(R.id.limpar_assinatura);
        lockedScrollView = findViewById(R.id.scrollView);

        // The drawing view is created in code and placed inside the assinatura container, so the
        // signature bitmap later taken from that container includes the strokes.
        myDrawView = new MyDrawView(this);
        assinatura.addView(myDrawView);

        // permitAll lets the main thread do disk and network work without StrictMode complaining.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The click and touch listeners are attached before the extras are read, so they are in
        // place even when the method leaves early.
        limparAssinaturaClick();
        lockedScrollViewTouch();
        myDrawViewTouch();

        Bundle extras = savedInstanceState;
        // A fresh start takes the id from the intent, where it is a String such as "42"; a
        // recreated activity takes the Integer saved by onSaveInstanceState. With neither extras
        // nor saved state the screen closes.
        if(savedInstanceState==null){
            extras = getIntent().getExtras();
            if(extras==null) {
                finish();
                return;
            } else {
                id= Integer.valueOf(extras.getString("servico"));
            }
        } else {
            id= (Integer) savedInstanceState.getSerializable("servico");
        }

        SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        // An absent "json" entry yields "", which fails to parse below and closes the screen.
        json = settings.getString("json", "");

        try {
            jObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            return;
        }

        try {
            JSONArray jArray;
            Integer jArrayTam;

            if(jObject.has("servicos")){

                jArray = jObject.getJSONArray("servicos");
                jArrayTam = jArray.length();

                // Every entry of "servicos" is checked; the views and listeners below are set up
                // only inside the entry whose id matches.
                for(int i = 0; i< jArrayTam; i++) {

                    JSONObject jsonObject = (JSONObject) jArray.get(i);

                    if (jsonObject.getInt("id") == id) {

                        JSONArray jArrayAux;
                        Integer jArrayTamAux;

                        TextView textView = findViewById(R.id.textView_aprovar_mensagem);
                        // Builds the authorisation sentence from the contact and the name of the
                        // client, with both shown in bold through Html.fromHtml.
                        textView.setText(Html.fromHtml("Eu <b>"+jsonObject.getString("contato_1")+"</b> representando o <b>"+jsonObject.getString("nome")+"</b> autorizo a instalação dos materiais abaixo e me comprometo com o bom uso dos mesmos."));

                        if(!jsonObject.isNull("cluster")) {

                            JSONObject jsonObjectAux = jsonObject.getJSONObject("cluster");

                            LinearLayout linearLayout = findViewById(R.id.listView_lista);
                            LayoutInflater layoutInflater;

                            int nrViews = linearLayout.getChildCount();

                            // The list is emptied before filling, so rows are never duplicated if
                            // this code runs on views that already hold children.
                            if (nrViews > 0) {
                                linearLayout.removeAllViews();
                            }

                            try {

                                // Each list has its own try, so a malformed entry stops only that
                                // list, and the rows already added stay.
                                if(jsonObjectAux.has("materiais_obrigatorios")){

                                    jArrayAux = jsonObjectAux.getJSONArray("materiais_obrigatorios");
                                    jArrayTamAux = jArrayAux.length();

                                    for (int ii = 0; ii < jArrayTamAux; ii++) {

                                        JSONObject jsonObjectMaterial = (JSONObject) jArrayAux.get(ii);
                                        // Only materials whose "quero" is the string "1" get a
                                        // row; the same filter picks what getValorTotal adds up.
                                        if (jsonObjectMaterial.getString("quero").equals("1")) {
                                            layoutInflater = LayoutInflater.from(this);
                                            View view = layoutInflater.inflate(R.layout.activity_i_aprovarlayout2_item, linearLayout, false);

                                            TextView textView_alteracao_texto = view.findViewById(R.id.textView_alteracao_texto);
                                            textView_alteracao_texto.setText(jsonObjectMaterial.getString("nome"));

                                            linearLayout.addView(view);
                                        }

                                    }

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                if(jsonObjectAux.has("materiais_nao_obrigatorios")){
                                    jArrayAux = jsonObjectAux.getJSONArray("materiais_nao_obrigatorios");
                                    jArrayTamAux = jArrayAux.length();

                                    for (int ii = 0; ii < jArrayTamAux; ii++) {

                                        JSONObject jsonObjectMaterial = (JSONObject) jArrayAux.get(ii);
                                        if (jsonObjectMaterial.getString("quero").equals("1")) {
                                            layoutInflater = LayoutInflater.from(this);
                                            View view = layoutInflater.inflate(R.layout.activity_i_aprovarlayout2_item, linearLayout, false);

                                            TextView textView_alteracao_texto = view.findViewById(R.id.textView_alteracao_texto);
                                            textView_alteracao_texto.setText(jsonObjectMaterial.getString("nome"));

                                            linearLayout.addView(view);
                                        }
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        try {

                            if(jsonObject.has("agenda_instalacao")) {
                                jArrayAux = jsonObject.getJSONArray("agenda_instalacao");
                                jArrayTamAux = jArrayAux.length();

                                String data = "";
                                for (int ii = 0; ii < jArrayTamAux; ii++) {
                                    JSONObject jsonObjectCaminhao = (JSONObject) jArrayAux.get(ii);

                                    // A date is kept only when its "indice" is at most
                                    // "dias_instalacao"; for example, with 2 installation days,
                                    // indices 1 and 2 pass and 3 does not.
                                    Integer dias_instalacao = Integer.valueOf(jsonObject.getString("dias_instalacao"));
                                    Integer indice = Integer.valueOf(jsonObjectCaminhao.getString("indice"));

                                    if(dias_instalacao>=indice){
                                        data += "<b>"+jsonObjectCaminhao.getString("dia")+"/"+jsonObjectCaminhao.getString("mes")+"/"+jsonObjectCaminhao.getString("ano")+"</b> no período da <b>"+jsonObjectCaminhao.getString("periodo")+"</b>"+"<br>";
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        TextView textView_aprovar_valor_texto = findViewById(R.id.textView_aprovar_valor_texto);
                        // The total is prefixed with the currency sign, for example "R$ 24.00";
                        // the number format is set in getValorTotal.
                        textView_aprovar_valor_texto.setText("R$ "+getValorTotal());

                        final CheckBox checkBox_aprovar_confirmacao = findViewById(R.id.checkBox_aprovar_confirmacao);

                        ///add upload email
                        Button button_upload = findViewById(R.id.button_upload_email);
                        button_upload.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The request is made while any of the three permissions is missing;
                                // once all are granted, the picker dialog opens directly.
                                if(ContextCompat.checkSelfPermission(AprovarLayout2Activity.this, Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(AprovarLayout2Activity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED||
                                        ContextCompat.checkSelfPermission(AprovarLayout2Activity.this, Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){
                                    // Request code 123 asks for the camera and both storage
                                    // permissions together. This tap then ends without showing the
                                    // picker, so the user must tap again after granting.
                                    ActivityCompat.requestPermissions(AprovarLayout2Activity.this,new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
                                }else{
                                    // OPEN SIMPLE INTENT PICKER
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(AprovarLayout2Activity.this);

                                    // Setting Dialog Title
                                    alertDialog.setTitle("Selecione o dispositivo:");
                                    // Setting Dialog Message
                                    alertDialog.setMessage("Você quer anexar um arquivo de:");
                                    // Gallery opens a chooser for any image with multiple
                                    // selection allowed; its results come back to onActivityResult
                                    // under GALLERY_PICTURE.
                                    alertDialog.setPositiveButton("Galeria", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    pictureActionIntent = new Intent(
                                                            Intent.ACTION_GET_CONTENT, null);
                                                    pictureActionIntent.setType("image/*");
                                            pictureActionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
                                            startActivityForResult(Intent.createChooser(pictureActionIntent,
                                                            "Selecione a Foto"), GALLERY_PICTURE);
                                                }
                                            });

                                    alertDialog.setNeutralButton("Câmera", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // setImageUri records imgPath before the camera
                                            // starts, so onActivityResult can find the saved photo
                                            // once the camera returns.
                                            pictureActionIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                            pictureActionIntent.putExtra(MediaStore.EXTRA_OUTPUT, setImageUri());
                                            startActivityForResult(pictureActionIntent, CAMERA_REQUEST);
                                        }
                                    });

                                    alertDialog.show();
                                }
                            }
                        });

                        Button button_aprovar_finalizar = findViewById(R.id.button_finalizar);
                        button_aprovar_finalizar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Nothing is sent until the confirmation box is checked; otherwise
                                // only a warning dialog appears.
                                if(checkBox_aprovar_confirmacao.isChecked()) {

                                    Status = "5";
                                    // The signature is turned into a bitmap here on the UI thread,
                                    // before finalizarServico starts its background task, which
                                    // only reads the stored bitmap.
                                    assinaturaImage = getBitmapFromView(assinatura);
                                    finalizarServico();

                                }else{
                                    Alerta("Atenção!","Você precisa aceitar a confirmação das informações para finalizar esta etapa. ");
                                }
                            }
                        });

                    }
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The label under the upload button shows the file name of the first picked picture,
        // meaning the text after the last "/".
        TextView tv = findViewById(R.id.textView_upload_email);
        if (requestCode == GALLERY_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // A single pick arrives in getData; a multi-selection arrives in getClipData
                    // with getData null.
                    if (data.getData() != null) {
                        String filemanagerstring = getRealPathFromURI(this, data.getData());
                        if (filemanagerstring == null) {
                            return; // no file path for this picture: the earlier choice stays
                        }

                        // A single pick replaces slot 0 and resets the count, for example
                        // "/storage/emulated/0/DCIM/a.jpg" shows as "a.jpg".
                        arquivo_url[0] = filemanagerstring;
                        arquivo_qtd = 0;
                        tv.setText(arquivo_url[0].substring(arquivo_url[0].lastIndexOf("/") + 1));
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        ClipData clipData = data.getClipData();
                        if (clipData != null) {
                            // A multi-selection fills the slots from 0, as a single pick or a
                            // camera shot does; pictures without a file path are left out.
                            arquivo_qtd = 0;
                            // Example: three selected pictures where the second has no path give
                            // arquivo_url[0] and [1] and arquivo_qtd 2.
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                Uri uri = item.getUri();
                                String caminho = getRealPathFromURI(this, uri);
                                if (caminho != null) {
                                    arquivo_url[arquivo_qtd] = caminho;
                                    arquivo_qtd++;
                                }
                            }
                        }
                        // When no path was found at all, slot 0 may still be null, and the label
                        // is left as it was.
                        if (arquivo_url[0] == null) {
                            return;
                        }
                        tv.setText(arquivo_url[0].substring(arquivo_url[0].lastIndexOf("/") + 1));
                        tv.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if (requestCode == CAMERA_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // A camera result carries no data to read; the photo's path is the one setImageUri
                // stored in imgPath.
                arquivo_url[0] = imgPath;
                arquivo_qtd=0;
                tv.setText(arquivo_url[0].substring(arquivo_url[0].lastIndexOf("/") + 1));
                tv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sends the approval to the server and shows the outcome. A non-cancelable progress dialog
     * covers the screen until onPostExecute dismisses it, whichever branch runs.
     */
    public void finalizarServico() {

        final ProgressDialog p = new ProgressDialog(AprovarLayout2Activity.this);
        // The dialog is shown only while the activity is not finishing, since showing it on a
        // closing activity would fail.
        if (!AprovarLayout2Activity.this.isFinishing()) p.show();
        p.setCancelable(false);
        p.setContentView(R.layout.progressdialog);

        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        final TextView editText_aprovar_email = findViewById(R.id.editText_aprovar_email);

        AsyncTask<Void, Void, String> execute = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {

                List<String> response = null;

                try {

                    // The endpoint name embeds the stored "cli" value; for example "abc" gives
                    // HTTPSERVER + "/wws/ws.abc.4.aprovarlayout.dados.php". An absent value leaves
                    // the segment empty.
                    HttpUpload multipart = new HttpUpload(BuildConfig.HTTPSERVER + "/wws/ws."+settings.getString("cli", "")+".4.aprovarlayout.dados.php","UTF-8");
                    multipart.addFormField("key",settings.getString("key", ""));
                    multipart.addFormField("id",id.toString());
                    // The signature is always sent as a bitmap part named "assinatura.png"; a
                    // picture file goes in the "emailUpload" part only when slot 0 holds a path.
                    multipart.addBitmapPart("assinatura.png",assinaturaImage);
                    if(arquivo_url[0]!=null)
                        multipart.addFilePart("emailUpload", new File(arquivo_url[0]));
                    multipart.addFormField("email",editText_aprovar_email.getText().toString());
                    multipart.addFormField("status",Status);
                    // finish returns the response as lines; only the first line is used as the
                    // JSON answer.
                    response = multipart.finish();

                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                // a failed upload leaves no response; onPostExecute reports it
                return response != null ? response.get(0) : null;
            }

            @Override
            protected void onPostExecute(String r) {
                // The answer is checked in steps, each with its own message: no answer or an empty
                // one (1), not JSON (4), no "status" key (3), and status false, which shows the
                // server's "erro" text or message (2).
                if (r!=null && !r.equals("")) {
                    try {
                        final JSONObject json = new JSONObject(r);
                        if (json.has("status")) {
                            if (!json.getBoolean("status")) {
                                if (json.has("erro")) {
                                    Alerta("Alerta", json.getString("erro"));
                                } else {
                                    Alerta("Erro Conexão (2)", "Temporariamente fora de serviço. Tente novamente mais tarde");
                                }
                            } else {
                                // On success with status "5" the user is sent back to the client
                                // list. CLEAR_TOP removes the screens above it, and the service id
                                // goes along as a String in "servico".
                                if(Status.equals("5")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(AprovarLayout2Activity.this);
                                    builder.setTitle("Parabéns.");
                                    builder.setMessage("Seus dados foram atualizados com sucesso!");
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(AprovarLayout2Activity.this, InstalListaClientesActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.putExtra("servico", id.toString());
                                            startActivity(intent);
                                        }
                                    });
                                    builder.show();
                                }else{
                                    Alerta("Atenção!", "Seus dados foram atualizados parcialmente, algumas informações/arquivos não foram enviadas! Verifique sua internet e tente novamente!");
                                }
                            }
                        } else {
                            Alerta("Erro Conexão (3)", "Temporariamente fora de serviço. Tente novamente mais tarde");
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        Alerta("Erro Conexão (4)", "Temporariamente fora de serviço. Tente novamente mais tarde");
                    }
                } else {
                    Alerta("Erro Conexão (1)", "Erro ao conectar no servidor!");
                }

                p.dismiss();
            }
        };

        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the serial queue.
        execute.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Adds up quantidade times valor_aprovado over both material lists of the matching service,
     * counting only entries with quero "1". Example: 2 × 10.5 plus 1 × 3 gives 24.0, shown as
     * "24.00". A bad entry stops the sum for its list, and the amounts already added stay.
     */
    private String getValorTotal() {

        Double valorTotal = Double.valueOf(0);
        try {
            JSONArray jArray;
            Integer jArrayTam;

            if(jObject.has("servicos")){

                jArray = jObject.getJSONArray("servicos");
                jArrayTam = jArray.length();

                for(int i = 0; i< jArrayTam; i++) {

                    JSONObject jsonObject = (JSONObject) jArray.get(i);

                    if (jsonObject.getInt("id") == id) {

                        JSONArray jArrayAux;
                        Integer jArrayTamAux;

                        if(!jsonObject.isNull("cluster")) {

                            JSONObject jsonObjectAux = jsonObject.getJSONObject("cluster");

                            try {

                                if(jsonObjectAux.has("materiais_obrigatorios")){

                                    jArrayAux = jsonObjectAux.getJSONArray("materiais_obrigatorios");
                                    jArrayTamAux = jArrayAux.length();

                                    for (int ii = 0; ii < jArrayTamAux; ii++) {

                                        JSONObject jsonObjectMaterial = (JSONObject) jArrayAux.get(ii);
                                        if (jsonObjectMaterial.getString("quero").equals("1")) {

                                            valorTotal += Double.valueOf(jsonObjectMaterial.getString("quantidade"))*Double.valueOf(jsonObjectMaterial.getString("valor_aprovado"));
                                        }
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                if(jsonObjectAux.has("materiais_nao_obrigatorios")){
                                    jArrayAux = jsonObjectAux.getJSONArray("materiais_nao_obrigatorios");
                                    jArrayTamAux = jArrayAux.length();

                                    for (int ii = 0; ii < jArrayTamAux; ii++) {

                                        JSONObject jsonObjectMaterial = (JSONObject) jArrayAux.get(ii);
                                        if (jsonObjectMaterial.getString("quero").equals("1")) {
                                            valorTotal += Double.valueOf(jsonObjectMaterial.getString("quantidade"))*Double.valueOf(jsonObjectMaterial.getString("valor_aprovado"));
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

        // The pattern always shows two decimals and groups thousands, for example 1234.5 becomes
        // "1,234.50". The separator characters follow the device's default locale.
        DecimalFormat df = new DecimalFormat("#,##0.00");
        return df.format(valorTotal);
    }

    /**
     * Shows a simple dialog whose OK button does nothing extra, since tapping a dialog button
     * already dismisses it.
     */
    private void Alerta(String title, String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(AprovarLayout2Activity.this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.create().show();
    }

    /**
     * Draws the view into a new bitmap of the same size, background first, with white used when
     * the view has none. The view must already be laid out, because Bitmap.createBitmap rejects a
     * zero width or height.
     */
    private Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable =view.getBackground();
        if (bgDrawable!=null)
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        else
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return returnedBitmap;
    }

    /**
     * Wires the clear control to wipe the strokes on the drawing view.
     */
    private void limparAssinaturaClick() {
        this.limparAssinatura.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myDrawView.clear();
            }
        });
    }

    /**
     * A touch on the signature area turns scrolling off, so a stroke does not also scroll the
     * page. Returning false lets the drawing view still get the event and draw.
     */
    private void myDrawViewTouch() {
        this.myDrawView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                    lockedScrollView.setScrolling(false);
                }
                // Lifting the finger also leaves scrolling off; it only comes back when the scroll
                // view itself receives a touch.
                if(motionEvent.getAction()==MotionEvent.ACTION_UP){
                    lockedScrollView.setScrolling(false);
                }
                return false;
            }
        });
    }

    /**
     * Any touch that reaches the scroll view turns scrolling back on; returning false keeps normal
     * scroll handling.
     */
    private void lockedScrollViewTouch() {
        this.lockedScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                lockedScrollView.setScrolling(true);
                return false;
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the id as a Serializable Integer, which onCreate casts back when the activity is
        // recreated.
        outState.putSerializable("servico", id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This local id is the menu item id and hides the service-id field inside this method.
        int id = item.getItemId();

        // The action-bar home arrow closes this screen and returns to the previous one.
        if (id == android.R.id.home) {
            finish();
            return true;
        }else {
            return super.onOptionsItemSelected(item);
        }
    }

    public Uri setImageUri() {
        File file = new File(Environment.getExternalStorageDirectory() + "/DCIM/", "image" + new Date().getTime() + ".png");
        Uri imgUri = Uri.fromFile(file);
        this.imgPath = file.getAbsolutePath();
        return imgUri;
    }
}
