/*
 * Walks the prospector through the briefing of service 101, whose four materials are listed as
 * rows. The test types a quantity and a comment on the first row and toggles the want icon on the
 * second and third. A wanted material with an empty quantity must block Finalizar with an alert
 * that names it, and nothing may reach the server. Once the quantity is given, Finalizar sends
 * every material and sets situacao to "2". assertMaterial reads each material back by id.
 */
package br.com.elsanix.femsa.triplewin.instalacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import br.com.elsanix.femsa.triplewin.AppTestBase;
import br.com.elsanix.femsa.triplewin.R;

import org.json.JSONObject;
import org.junit.Test;

public class BriefingActivityTest extends AppTestBase {

    @Test
    public void prospectorFillsTheBriefingAndSendsItToTheVisit() throws Exception {
        InstalListaClientesActivity lista = login("prospector", "prosp123", InstalListaClientesActivity.class);
        BriefingActivity tela = openRow(lista, "Bar do Zé", BriefingActivity.class);

        // service 101: 11 and 12 wanted, 13 and 14 not, every one of them listed
        LinearLayout lista_materiais = tela.findViewById(R.id.listView_lista);
        assertEquals(4, lista_materiais.getChildCount());
        View placa = lista_materiais.getChildAt(0), cardapio = lista_materiais.getChildAt(2);
        assertEquals("Placa de fachada", text(placa, R.id.textView_briefing_material));
        ((EditText) placa.findViewById(R.id.editText_briefing_quantidade)).setText("3");
        ((EditText) placa.findViewById(R.id.editText_briefing_comentario_texto)).setText("Acima da porta");
        // Each click flips quero, as the final checks show: 12 goes from "1" to "2" and 13 from
        // "2" to "1".
        click(lista_materiais.getChildAt(1).findViewById(R.id.imageView_briefing_quero));
        click(cardapio.findViewById(R.id.imageView_briefing_quero));
        EditText quantidade = cardapio.findViewById(R.id.editText_briefing_quantidade);

        // wanted without a quantity: the alert names it and nothing is sent
        quantidade.setText("");
        click(tela.findViewById(R.id.button_finalizar));
        assertEquals("Atenção!: Você precisa informar a quantidade de Cardápio de parede para finalizar esta etapa.", alert());
        ok();
        // The blocked attempt sent nothing. Situacao is still "1", and 11 keeps quantity "1" and
        // no comment, although the screen already shows 3 and a comment.
        assertEquals("1", server.servico("wws", "101").getString("situacao"));
        assertMaterial(server.servico("wws", "101"), "11", "1", "1", "");

        quantidade.setText("2");

        click(tela.findViewById(R.id.button_finalizar));

        assertEquals("Parabéns.: Seus dados foram atualizados com sucesso!", alert());
        ok();
        assertTrue(tela.isFinishing());

        JSONObject servico = server.servico("wws", "101");
        assertEquals("2", servico.getString("situacao"));
        assertMaterial(servico, "11", "1", "3", "Acima da porta");
        assertMaterial(servico, "12", "2", "1", "");
        assertMaterial(servico, "13", "1", "2", "");
        // 14 was never touched, and its quantity "0" is sent along with the others.
        assertMaterial(servico, "14", "2", "0", "");
    }

    /**
     * Each message names the field and the material id, so a failure tells which of the four
     * materials and which field differ.
     */
    private static void assertMaterial(JSONObject servico, String id, String quero, String quantidade, String comentario)
            throws Exception {
        JSONObject m = material(servico, id);
        assertEquals("quero of " + id, quero, m.getString("quero"));
        assertEquals("quantidade of " + id, quantidade, m.getString("quantidade"));
        assertEquals("comentario_1 of " + id, comentario, m.getString("comentario_1"));
    }
}
