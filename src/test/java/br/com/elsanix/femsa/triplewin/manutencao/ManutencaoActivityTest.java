/*
 * Checks that the prospector, on service 201 of "Quiosque Beira Rio", can flag two of its three
 * materials for maintenance and finish: the screen closes once the alert is confirmed and the
 * server records situacao 2. Flagged materials 11 and 13 get manutencao "1"; the untouched
 * material 12 gets "2".
 */
package br.com.elsanix.femsa.triplewin.manutencao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import br.com.elsanix.femsa.triplewin.AppTestBase;
import br.com.elsanix.femsa.triplewin.R;

import org.json.JSONObject;
import org.junit.Test;

public class ManutencaoActivityTest extends AppTestBase {

    @Test
    public void prospectorMarksMaterialsForMaintenance() throws Exception {
        // login is asked for ManutListaClientesActivity directly, not through the drawer route
        // that ManutListaClientesActivityTest.lista takes.
        ManutListaClientesActivity lista = login("prospector", "prosp123", ManutListaClientesActivity.class);
        // service 201 (situacao 1) of "Quiosque Beira Rio": the row opens the maintenance request
        ManutencaoActivity tela = openRow(lista, "Quiosque Beira Rio", ManutencaoActivity.class);

        ViewGroup materiais = tela.findViewById(R.id.listView_lista);
        assertEquals(3, materiais.getChildCount());
        click(materialRow(tela, "Placa de fachada").findViewById(R.id.imageView_manutencao_manutencao));
        click(materialRow(tela, "Cardápio de parede").findViewById(R.id.imageView_manutencao_manutencao));
        click(tela.findViewById(R.id.button_finalizar));

        assertEquals("Parabéns.: Seus dados foram atualizados com sucesso!", alert());
        ok();
        assertTrue(tela.isFinishing());

        JSONObject servico = server.servico("wwm", "201");
        assertEquals("2", servico.getString("situacao"));
        assertEquals("1", material(servico, "11").getString("manutencao"));
        assertEquals("2", material(servico, "12").getString("manutencao"));
        assertEquals("1", material(servico, "13").getString("manutencao"));
    }
}
