package br.com.elsanix.femsa.triplewin.manutencao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import br.com.elsanix.femsa.triplewin.AppTestBase;
import br.com.elsanix.femsa.triplewin.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ManutencaoActivityTest extends AppTestBase {

    @Test
    public void prospectorMarksMaterialsForMaintenance() throws Exception {
        ManutListaClientesActivity lista = login("prospector", "prosp123", ManutListaClientesActivity.class);
        // service 201 (situacao 1) of "Quiosque Beira Rio": the row opens the maintenance request
        click(item(findText(lista.findViewById(R.id.listView_lista), "Quiosque Beira Rio")));
        ManutencaoActivity tela = openNext(lista, ManutencaoActivity.class);

        ViewGroup materiais = tela.findViewById(R.id.listView_lista);
        assertEquals(3, materiais.getChildCount());
        click(linha(materiais, "Placa de fachada").findViewById(R.id.imageView_manutencao_manutencao));
        click(linha(materiais, "Cardápio de parede").findViewById(R.id.imageView_manutencao_manutencao));
        click(tela.findViewById(R.id.button_finalizar));

        assertEquals("Parabéns.: Seus dados foram atualizados com sucesso!", alert());
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(tela.isFinishing());

        JSONObject servico = server.servico("wwm", "201");
        assertEquals("2", servico.getString("situacao"));
        assertEquals("1", material(servico, "11").getString("manutencao"));
        assertEquals("2", material(servico, "12").getString("manutencao"));
        assertEquals("1", material(servico, "13").getString("manutencao"));
    }

    /** The list row (constraintLayout_item) that holds that view. */
    static View item(View v) {
        assertNotNull("row not listed", v);
        while (v.getId() != R.id.constraintLayout_item) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The material row of the screen's list that shows that name. */
    static View linha(ViewGroup lista, String nome) {
        for (int i = 0; i < lista.getChildCount(); i++) {
            if (findText(lista.getChildAt(i), nome) != null) {
                return lista.getChildAt(i);
            }
        }
        throw new AssertionError("material not listed: " + nome);
    }

    static JSONObject material(JSONObject servico, String id) throws Exception {
        for (String nome : new String[] {"materiais_obrigatorios", "materiais_nao_obrigatorios"}) {
            JSONArray materiais = servico.getJSONObject("cluster").getJSONArray(nome);
            for (int i = 0; i < materiais.length(); i++) {
                if (materiais.getJSONObject(i).getString("id").equals(id)) {
                    return materiais.getJSONObject(i);
                }
            }
        }
        throw new AssertionError("no material " + id);
    }
}
