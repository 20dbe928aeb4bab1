package br.com.elsanix.femsa.triplewin.instalacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.elsanix.femsa.triplewin.AppTestBase;
import br.com.elsanix.femsa.triplewin.R;

public class VisitaTecnicaActivityTest extends AppTestBase {
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    @Test
    public void fornecedorComentaAnexaRemoveEFinaliza() throws Exception {
        InstalListaClientesActivity lista = login("fornecedor", "forn123", InstalListaClientesActivity.class);
        LinearLayout linhas = lista.findViewById(R.id.listView_lista);
        View linha = findText(linhas, "100102");
        while (linha.getId() != R.id.constraintLayout_item) {
            linha = (View) linha.getParent();
        }
        click(linha);
        VisitaTecnicaActivity tela = openNext(lista, VisitaTecnicaActivity.class);

        LinearLayout materiais = tela.findViewById(R.id.listView_lista);
        assertEquals(3, materiais.getChildCount()); // 11, 12, 13; 14 has quero 2
        View placa = materiais.getChildAt(0);
        ((EditText) placa.findViewById(R.id.editText_visitatecnica_comentario_texto)).setText("Parede de tijolo");

        shadowOf(tela.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(placa.findViewById(R.id.button_visitatecnica_upload));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        Intent galeria = shadowOf(tela).getNextStartedActivityForResult().intent;
        ClipData escolhidas = ClipData.newRawUri("", Uri.fromFile(foto("fachada.png")));
        escolhidas.addItem(new ClipData.Item(Uri.fromFile(foto("errada.png"))));
        Intent resultado = new Intent();
        resultado.setClipData(escolhidas);
        shadowOf(tela).receiveResult(galeria, Activity.RESULT_OK, resultado);

        LinearLayout fotos = placa.findViewById(R.id.listView_lista);
        assertEquals(2, fotos.getChildCount());
        click(fotos.getChildAt(1).findViewById(R.id.textView_instalacao_lista_excluir));
        click(tela.findViewById(R.id.button_finalizar));

        assertEquals("Parabéns.: Seus dados foram atualizados com sucesso!", alert());
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(tela.isFinishing());

        JSONObject servico = server.servico("wws", "102");
        assertEquals("3", servico.getString("situacao"));
        JSONObject material = servico.getJSONObject("cluster").getJSONArray("materiais_obrigatorios").getJSONObject(0);
        assertEquals("Parede de tijolo", material.getString("comentario_2"));
        JSONArray enviadas = material.getJSONArray("fotos");
        assertEquals(1, enviadas.length());
        assertEquals("fachada.png", enviadas.getJSONObject(0).getString("nome"));
        assertEquals("1", enviadas.getJSONObject(0).getString("tipo"));
    }

    private File foto(String nome) throws Exception {
        File arquivo = pasta.newFile(nome);
        Files.copy(Paths.get("stubs", "server", "standin", "foto.png"), arquivo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return arquivo;
    }
}
