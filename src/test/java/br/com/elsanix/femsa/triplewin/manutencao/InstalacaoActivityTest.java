/*
 * Drives the fornecedor's installation screen for service 206: marking materials installed,
 * attaching pictures through a chooser, deleting one, and finishing. The first test checks that
 * the service moves to situacao 7 with both materials executed and only the kept photos uploaded,
 * byte for byte. The second checks that a photo whose file vanished before sending keeps situacao
 * at 6, while the other updates still reach the server. galeria answers the chooser with a
 * ClipData holding the given URIs, and foto writes small temporary files to pick from.
 */
package br.com.elsanix.femsa.triplewin.manutencao;

import static br.com.elsanix.femsa.triplewin.manutencao.ManutListaClientesActivityTest.tela;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import br.com.elsanix.femsa.triplewin.AppTestBase;
import br.com.elsanix.femsa.triplewin.R;

public class InstalacaoActivityTest extends AppTestBase {

    /** Both tests start from service 206 at situacao 6. */
    @Before
    public void fresh() throws Exception {
        // The restart before each test is what lets both start from situacao 6, since each test
        // changes service 206 or its photos and JUnit does not fix the order of tests.
        stopServer();
        startServer();
        // This single grant is the starting state executaComFotos relies on to see a permission
        // request; fotoQueFalhaMantemSituacao calls grantPermissions before picking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void executaComFotos() throws Exception {
        InstalacaoActivity tela = tela("fornecedor", "forn123", "206", InstalacaoActivity.class);
        // Marking both rows is what the executado value "1" of materials 11 and 12, checked after
        // finishing, depends on.
        click(materialRow(tela, "Placa de fachada").findViewById(R.id.imageView_instalacao_instalado));
        click(materialRow(tela, "Adesivo de porta").findViewById(R.id.imageView_instalacao_instalado));
        // with one of the three permissions granted, the picture button asks for them first
        click(materialRow(tela, "Placa de fachada").findViewById(R.id.Button_instalacao_upload));
        assertArrayEquals(PERMISSIONS, shadowOf(tela).getLastRequestedPermission().requestedPermissions);
        grantPermissions();
        File a = foto("A"), b = foto("B");
        ViewGroup fotos = galeria(tela, "Placa de fachada", Uri.fromFile(a), Uri.fromFile(b));
        // Two file URIs give two rows in the material's photo list.
        assertEquals(2, fotos.getChildCount());
        // a picture with no file path behind it is left out; one from Downloads is found by its path
        File c = foto("C");
        galeria(tela, "Placa de fachada", Uri.parse("content://com.example.nuvem/fotos/1"), downloadsDocument(c));
        // Two more URIs yield one more row, 2 + 1 = 3, because the content URI is skipped.
        assertEquals(3, fotos.getChildCount());
        assertEquals(View.VISIBLE, ((View) findText(fotos, c.getName()).getParent()).getVisibility());
        // Deleting b hides its row instead of removing it: child 1 stays in the list with GONE
        // visibility, and after finishing only a and c are sent, in that order.
        click(((View) findText(fotos, b.getName()).getParent()).findViewById(R.id.textView_instalacao_lista_excluir));
        assertEquals(View.GONE, fotos.getChildAt(1).getVisibility());

        click(tela.findViewById(R.id.button_finalizar));
        assertEquals("Parabéns.: Seus dados foram atualizados com sucesso!", alert());
        JSONObject servico = server.servico("wwm", "206");
        assertEquals("7", servico.getString("situacao"));
        assertEquals("1", material(servico, "11").getString("executado"));
        assertEquals("1", material(servico, "12").getString("executado"));
        JSONArray enviadas = material(servico, "11").getJSONArray("fotos");
        assertEquals(2, enviadas.length());
        assertEquals(a.getName(), enviadas.getJSONObject(0).getString("nome"));
        assertEquals(c.getName(), enviadas.getJSONObject(1).getString("nome"));
        // The stored bytes of the first photo must equal file a's content, which foto wrote as the
        // string "A".
        assertArrayEquals(Files.readAllBytes(a.toPath()), download(enviadas.getJSONObject(0).getString("arquivo")));
    }

    @Test
    public void fotoQueFalhaMantemSituacao() throws Exception {
        InstalacaoActivity tela = tela("fornecedor", "forn123", "206", InstalacaoActivity.class);
        click(materialRow(tela, "Placa de fachada").findViewById(R.id.imageView_instalacao_instalado));
        grantPermissions();
        File a = foto("A");
        galeria(tela, "Adesivo de porta", Uri.fromFile(a));
        a.delete(); // the picked file is gone when it is sent

        click(tela.findViewById(R.id.button_finalizar));
        assertEquals("Atenção!: Seus dados foram atualizados parcialmente, algumas informações/arquivos não foram enviadas!"
                + " Verifique sua internet e tente novamente!", alert());
        JSONObject servico = server.servico("wwm", "206");
        // The failed upload keeps the service at 6 instead of 7, and no photo is recorded for
        // material 12, the one whose file was deleted.
        assertEquals("6", servico.getString("situacao"));
        assertEquals("1", material(servico, "11").getString("executado")); // the other items were still sent
        assertEquals(0, material(servico, "12").getJSONArray("fotos").length());
    }

    /**
     * Writes the given text as the content of a new temporary .png file, removed when the JVM
     * exits; distinct contents let the upload check compare bytes.
     */
    private static File foto(String conteudo) throws Exception {
        File f = File.createTempFile("foto", ".png");
        f.deleteOnExit();
        Files.write(f.toPath(), conteudo.getBytes());
        return f;
    }

    /** Clicks the material's upload button, picks Galeria and answers the picker with those pictures; returns its photo list. */
    private static ViewGroup galeria(Activity tela, String material, Uri... arquivos) {
        View item = materialRow(tela, material);
        click(item.findViewById(R.id.Button_instalacao_upload));
        ok();
        // The chooser must have been started for a result; any other action fails the assertion.
        ShadowActivity.IntentForResult pedido = shadowOf(tela).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pedido.intent.getAction());
        // newRawUri takes the first URI, so arquivos needs at least one element (an empty call
        // throws ArrayIndexOutOfBoundsException); the rest are added as further items in order.
        ClipData clip = ClipData.newRawUri("", arquivos[0]);
        for (int i = 1; i < arquivos.length; i++) {
            clip.addItem(new ClipData.Item(arquivos[i]));
        }
        Intent resposta = new Intent();
        resposta.setClipData(clip);
        // receiveResult matches the started chooser intent to its request code, then delivers
        // RESULT_OK with the clip to the activity.
        shadowOf(tela).receiveResult(pedido.intent, Activity.RESULT_OK, resposta);
        // The list is looked up inside the material's row, so callers get the same ViewGroup and
        // can check it again after later picks.
        return item.findViewById(R.id.listView_lista);
    }
}
