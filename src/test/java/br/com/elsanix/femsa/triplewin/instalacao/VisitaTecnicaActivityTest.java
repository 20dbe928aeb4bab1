/*
 * Runs the fornecedor's technical visit of service 102, opened by the number 100102 rather than by
 * a name. One material gets a comment and two gallery photos picked at once, and one photo is
 * removed again. Finalizing must then store only the kept photo, the comment and situacao 3 on the
 * server.
 */
package br.com.elsanix.femsa.triplewin.instalacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import br.com.elsanix.femsa.triplewin.AppTestBase;
import br.com.elsanix.femsa.triplewin.R;

public class VisitaTecnicaActivityTest extends AppTestBase {
    @Test
    public void fornecedorComentaAnexaRemoveEFinaliza() throws Exception {
        InstalListaClientesActivity lista = login("fornecedor", "forn123", InstalListaClientesActivity.class);
        VisitaTecnicaActivity tela = openRow(lista, "100102", VisitaTecnicaActivity.class);

        LinearLayout materiais = tela.findViewById(R.id.listView_lista);
        assertEquals(3, materiais.getChildCount()); // 11, 12, 13; 14 has quero 2
        View placa = materiais.getChildAt(0);
        ((EditText) placa.findViewById(R.id.editText_visitatecnica_comentario_texto)).setText("Parede de tijolo");

        grantPermissions();
        click(placa.findViewById(R.id.button_visitatecnica_upload));
        ok();
        Intent galeria = shadowOf(tela).getNextStartedActivityForResult().intent;
        // Several picked images come back as ClipData rather than a single data URI, and each item
        // becomes one row of the material's photo list.
        ClipData escolhidas = ClipData.newRawUri("", Uri.fromFile(picture("fachada.png")));
        escolhidas.addItem(new ClipData.Item(Uri.fromFile(picture("errada.png"))));
        Intent resultado = new Intent();
        resultado.setClipData(escolhidas);
        shadowOf(tela).receiveResult(galeria, Activity.RESULT_OK, resultado);

        LinearLayout fotos = placa.findViewById(R.id.listView_lista);
        assertEquals(2, fotos.getChildCount());
        // Removing the second photo before finalizing leaves fachada.png as the only one uploaded.
        click(fotos.getChildAt(1).findViewById(R.id.textView_instalacao_lista_excluir));
        click(tela.findViewById(R.id.button_finalizar));

        assertEquals("Parabéns.: Seus dados foram atualizados com sucesso!", alert());
        ok();
        assertTrue(tela.isFinishing());

        JSONObject servico = server.servico("wws", "102");
        assertEquals("3", servico.getString("situacao"));
        JSONObject material = servico.getJSONObject("cluster").getJSONArray("materiais_obrigatorios").getJSONObject(0);
        // This screen stores the comment as comentario_2, where the revisit screen uses
        // comentario_4_.
        assertEquals("Parede de tijolo", material.getString("comentario_2"));
        JSONArray enviadas = material.getJSONArray("fotos");
        assertEquals(1, enviadas.length());
        assertEquals("fachada.png", enviadas.getJSONObject(0).getString("nome"));
        assertEquals("1", enviadas.getJSONObject(0).getString("tipo"));
    }
}
