/*
 * Has the prospector validate service 107, Adega do Porto, by setting for each wanted material how
 * many were installed, through a quantity picker on its row. A completed pick, a cancelled pick
 * and an untouched row are then checked against the quantidade_valida values the server stores
 * once finalizing has moved situacao to 7.
 */
package br.com.elsanix.femsa.triplewin.instalacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import br.com.elsanix.femsa.triplewin.AppTestBase;
import br.com.elsanix.femsa.triplewin.R;

import org.json.JSONObject;
import org.junit.Test;

public class ValidacaoActivityTest extends AppTestBase {

    @Test
    public void prospectorValidatesTheInstalledQuantities() throws Exception {
        InstalListaClientesActivity lista = login("prospector", "prosp123", InstalListaClientesActivity.class);
        ValidacaoActivity tela = openRow(lista, "Adega do Porto", ValidacaoActivity.class);

        // service 107: 11, 12 (quantidade 2) and 13 wanted, 14 not
        LinearLayout lista_materiais = tela.findViewById(R.id.listView_lista);
        assertEquals(3, lista_materiais.getChildCount());
        View adesivo = lista_materiais.getChildAt(1);
        assertEquals("Adesivo de porta", text(adesivo, R.id.textView_validacao_material));
        View placa = lista_materiais.getChildAt(0);
        pick(placa.findViewById(R.id.textView_validacao_quantidade), "0"); // the first quantity, at the picker's first opening
        assertEquals("0", text(placa, R.id.textView_validacao_quantidade));

        // Cancelling keeps the row's shown quantity of 1, and the untouched row of material 13 is
        // also sent with the 1 it shows.
        cancelPick(adesivo.findViewById(R.id.textView_validacao_quantidade));
        assertEquals("1", text(adesivo, R.id.textView_validacao_quantidade));
        pick(adesivo.findViewById(R.id.textView_validacao_quantidade), "2"); // of 0..quantidade 2
        assertEquals("2", text(adesivo, R.id.textView_validacao_quantidade));

        click(tela.findViewById(R.id.button_finalizar));

        assertEquals("Parabéns.: Seus dados foram atualizados com sucesso!", alert());
        ok();
        assertTrue(tela.isFinishing());

        JSONObject servico = server.servico("wws", "107");
        assertEquals("7", servico.getString("situacao"));
        assertEquals("0", material(servico, "11").getString("quantidade_valida"));
        assertEquals("2", material(servico, "12").getString("quantidade_valida"));
        assertEquals("1", material(servico, "13").getString("quantidade_valida"));
    }
}
