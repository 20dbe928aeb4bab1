/*
 * Checks the fornecedor's budget for service 203: only the two materials flagged for maintenance
 * are listed, each gets a typed price, and finishing moves the service to situacao 4. Prices are
 * stored as the exact strings typed, "250.00" and "1200.50", while material 12, which the screen
 * does not list, keeps an empty valor_orcamento.
 */
package br.com.elsanix.femsa.triplewin.manutencao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;

import br.com.elsanix.femsa.triplewin.AppTestBase;
import br.com.elsanix.femsa.triplewin.R;

import org.json.JSONObject;
import org.junit.Test;

public class OrcamentoActivityTest extends AppTestBase {

    @Test
    public void fornecedorPricesTheMaterialsToMaintain() throws Exception {
        ManutListaClientesActivity lista = login("fornecedor", "forn123", ManutListaClientesActivity.class);
        // service 203 (situacao 3) of "Petiscaria Ponto Certo": the row opens the budget
        OrcamentoActivity tela = openRow(lista, "Petiscaria Ponto Certo", OrcamentoActivity.class);

        // only the materials marked for maintenance are listed
        ViewGroup materiais = tela.findViewById(R.id.listView_lista);
        assertEquals(2, materiais.getChildCount());
        // With the count at 2, the absence of Adesivo de porta shows that unflagged materials are
        // dropped rather than shown with an empty field.
        assertNull(findText(materiais, "Adesivo de porta"));
        ((EditText) materialRow(tela, "Placa de fachada").findViewById(R.id.editText_orcamento_valor)).setText("250.00");
        ((EditText) materialRow(tela, "Toldo").findViewById(R.id.editText_orcamento_valor)).setText("1200.50");
        click(tela.findViewById(R.id.button_finalizar));

        assertEquals("Parabéns.: Seus dados foram atualizados com sucesso!", alert());
        ok();
        assertTrue(tela.isFinishing());

        JSONObject servico = server.servico("wwm", "203");
        assertEquals("4", servico.getString("situacao"));
        assertEquals("250.00", material(servico, "11").getString("valor_orcamento"));
        assertEquals("1200.50", material(servico, "15").getString("valor_orcamento"));
        assertEquals("", material(servico, "12").getString("valor_orcamento"));
    }
}
