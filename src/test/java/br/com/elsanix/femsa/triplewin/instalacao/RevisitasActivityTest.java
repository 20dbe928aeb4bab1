package br.com.elsanix.femsa.triplewin.instalacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.elsanix.femsa.triplewin.AppTestBase;
import br.com.elsanix.femsa.triplewin.R;

public class RevisitasActivityTest extends AppTestBase {
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    @Test
    public void prospectorRevisitaInstalacaoConcluida() throws Exception {
        InstalListaClientesActivity lista = login("prospector", "prosp123", InstalListaClientesActivity.class);
        click(lista.findViewById(R.id.imageView_revisitar));
        click(lista.findViewById(R.id.imageView_lista_adicionar));
        ((EditText) lista.findViewById(R.id.editText_modal_revisitas_matricula)).setText("100108");
        settle();
        click(lista.findViewById(R.id.button_modal_bottom));
        RevisitasActivity tela = openNext(lista, RevisitasActivity.class);

        LinearLayout materiais = tela.findViewById(R.id.listView_lista);
        assertEquals(3, materiais.getChildCount()); // 11, 12, 13; 14 has quero 2
        View placa = materiais.getChildAt(0);
        click(placa.findViewById(R.id.imageView_revisitas_instalado));
        ((EditText) placa.findViewById(R.id.editText_revisitas_comentario_texto)).setText("Placa desbotada");

        shadowOf(tela.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(placa.findViewById(R.id.button_revisitas_upload));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        Intent galeria = shadowOf(tela).getNextStartedActivityForResult().intent;
        File foto = pasta.newFile("revisita.png");
        Files.write(foto.toPath(), Files.readAllBytes(Paths.get("stubs", "server", "standin", "foto.png")));
        shadowOf(tela).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(foto)));
        click(tela.findViewById(R.id.button_finalizar));

        assertEquals("Parabéns.: Seus dados foram atualizados com sucesso!", alert());
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(tela.isFinishing());

        JSONObject servico = server.servico("wws", "108");
        assertEquals("10", servico.getString("situacao"));
        JSONArray obrigatorios = servico.getJSONObject("cluster").getJSONArray("materiais_obrigatorios");
        JSONObject material = obrigatorios.getJSONObject(0);
        assertEquals("1", material.getString("revisita_ativo"));
        assertEquals("Placa desbotada", material.getString("comentario_4_"));
        assertEquals("2", obrigatorios.getJSONObject(1).getString("revisita_ativo"));
        JSONArray fotos = material.getJSONArray("fotos");
        assertEquals(3, fotos.length()); // ANTES and VALIDAÇÃO from the installation, then this one
        assertEquals("revisita.png", fotos.getJSONObject(2).getString("nome"));
        assertEquals("REVISITA", fotos.getJSONObject(2).getString("label"));

        // the revisit, now at situacao 10, opens read-only from the Revisitas filter
        lista.load();
        settle();
        click(lista.findViewById(R.id.imageView_revisitar));
        RevisitasFinalizadoActivity vista = Lista.abrir(lista, "Supermercado Estrela", RevisitasFinalizadoActivity.class);
        View linha = ((LinearLayout) vista.findViewById(R.id.listView_lista)).getChildAt(0);
        assertNotNull(findText(linha, "Placa desbotada"));
        assertNotNull(findText(linha, "REVISITA"));
    }
}
