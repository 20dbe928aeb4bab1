/*
 * Follows a revisit from start to read-only view as the prospector. The Revisitar filter's add
 * button opens a modal where a matricula is typed, and the modal's button opens RevisitasActivity
 * for the matching service. There one material is marked, commented and given a gallery photo
 * before finalizing. The test then checks the server record of 108 for the new situacao, the
 * revisit fields and the added photo. Last, the list is reloaded and the same service opens in
 * RevisitasFinalizadoActivity, showing what was sent.
 */
package br.com.elsanix.femsa.triplewin.instalacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import br.com.elsanix.femsa.triplewin.AppTestBase;
import br.com.elsanix.femsa.triplewin.R;

public class RevisitasActivityTest extends AppTestBase {
    @Test
    public void prospectorRevisitaInstalacaoConcluida() throws Exception {
        InstalListaClientesActivity lista = login("prospector", "prosp123", InstalListaClientesActivity.class);
        click(lista.findViewById(R.id.imageView_revisitar));
        click(lista.findViewById(R.id.imageView_lista_adicionar));
        ((EditText) lista.findViewById(R.id.editText_modal_revisitas_matricula)).setText("100108");
        // settle lets the work set off by the typed matricula finish before the modal's button is
        // pressed.
        settle();
        click(lista.findViewById(R.id.button_modal_bottom));
        RevisitasActivity tela = openNext(lista, RevisitasActivity.class);

        LinearLayout materiais = tela.findViewById(R.id.listView_lista);
        assertEquals(3, materiais.getChildCount()); // 11, 12, 13; 14 has quero 2
        View placa = materiais.getChildAt(0);
        click(placa.findViewById(R.id.imageView_revisitas_instalado));
        ((EditText) placa.findViewById(R.id.editText_revisitas_comentario_texto)).setText("Placa desbotada");

        // Permissions are granted first, so that once the dialog is confirmed the upload button
        // goes on to the gallery; the gallery's result then comes back with the file's URI as its
        // data.
        grantPermissions();
        click(placa.findViewById(R.id.button_revisitas_upload));
        ok();
        Intent galeria = shadowOf(tela).getNextStartedActivityForResult().intent;
        File foto = picture("revisita.png");
        shadowOf(tela).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(foto)));
        click(tela.findViewById(R.id.button_finalizar));

        assertEquals("Parabéns.: Seus dados foram atualizados com sucesso!", alert());
        ok();
        assertTrue(tela.isFinishing());

        JSONObject servico = server.servico("wws", "108");
        // Finalizing the revisit moves 108 to situacao 10.
        assertEquals("10", servico.getString("situacao"));
        JSONArray obrigatorios = servico.getJSONObject("cluster").getJSONArray("materiais_obrigatorios");
        JSONObject material = obrigatorios.getJSONObject(0);
        // The marked material gets revisita_ativo "1" and the unmarked second one "2", and the
        // comment is stored in comentario_4_.
        assertEquals("1", material.getString("revisita_ativo"));
        assertEquals("Placa desbotada", material.getString("comentario_4_"));
        assertEquals("2", obrigatorios.getJSONObject(1).getString("revisita_ativo"));
        JSONArray fotos = material.getJSONArray("fotos");
        assertEquals(3, fotos.length()); // ANTES and VALIDAÇÃO from the installation, then this one
        assertEquals("revisita.png", fotos.getJSONObject(2).getString("nome"));
        assertEquals("REVISITA", fotos.getJSONObject(2).getString("label"));

        // the lookup's reply left the list's services as they were
        click(lista.findViewById(R.id.imageView_todos));
        row(lista, "Bar do Zé");

        // the revisit, now at situacao 10, opens read-only from the Revisitas filter
        lista.load();
        settle();
        click(lista.findViewById(R.id.imageView_revisitar));
        RevisitasFinalizadoActivity vista = openRow(lista, "Supermercado Estrela", RevisitasFinalizadoActivity.class);
        View linha = ((LinearLayout) vista.findViewById(R.id.listView_lista)).getChildAt(0);
        assertNotNull(findText(linha, "Placa desbotada"));
        View revisita = findText(linha, "REVISITA");
        assertNotNull(revisita);
        // a photo that no app on the device opens leaves the screen as it is
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click((View) revisita.getParent());
        assertFalse(vista.isFinishing());
    }
}
