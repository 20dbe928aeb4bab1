package br.com.elsanix.femsa.triplewin.instalacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import br.com.elsanix.femsa.triplewin.AppTestBase;
import br.com.elsanix.femsa.triplewin.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class BriefingActivityTest extends AppTestBase {

    @Test
    public void prospectorFillsTheBriefingAndSendsItToTheVisit() throws Exception {
        InstalListaClientesActivity lista = login("prospector", "prosp123", InstalListaClientesActivity.class);
        click(linha(lista.findViewById(R.id.listView_lista), "Bar do Zé"));
        BriefingActivity tela = openNext(lista, BriefingActivity.class);

        // service 101: 11 and 12 wanted, 13 and 14 not, every one of them listed
        LinearLayout lista_materiais = tela.findViewById(R.id.listView_lista);
        assertEquals(4, lista_materiais.getChildCount());
        View placa = lista_materiais.getChildAt(0), cardapio = lista_materiais.getChildAt(2);
        assertEquals("Placa de fachada", texto(placa, R.id.textView_briefing_material));
        ((EditText) placa.findViewById(R.id.editText_briefing_quantidade)).setText("3");
        ((EditText) placa.findViewById(R.id.editText_briefing_comentario_texto)).setText("Acima da porta");
        click(lista_materiais.getChildAt(1).findViewById(R.id.imageView_briefing_quero));
        click(cardapio.findViewById(R.id.imageView_briefing_quero));
        ((EditText) cardapio.findViewById(R.id.editText_briefing_quantidade)).setText("2");

        click(tela.findViewById(R.id.button_finalizar));

        assertEquals("Parabéns.: Seus dados foram atualizados com sucesso!", alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(tela.isFinishing());

        JSONObject servico = server.servico("wws", "101");
        assertEquals("2", servico.getString("situacao"));
        assertMaterial(servico, "11", "1", "3", "Acima da porta");
        assertMaterial(servico, "12", "2", "1", "");
        assertMaterial(servico, "13", "1", "2", "");
        assertMaterial(servico, "14", "2", "0", "");
    }

    /** The clickable row of the list whose text is that name. */
    static View linha(View lista, String nome) {
        View v = findText(lista, nome);
        while (v.getId() != R.id.constraintLayout_item) {
            v = (View) v.getParent();
        }
        return v;
    }

    static String texto(View linha, int id) {
        return ((android.widget.TextView) linha.findViewById(id)).getText().toString();
    }

    private static void assertMaterial(JSONObject servico, String id, String quero, String quantidade, String comentario)
            throws Exception {
        JSONObject m = material(servico, id);
        assertEquals("quero of " + id, quero, m.getString("quero"));
        assertEquals("quantidade of " + id, quantidade, m.getString("quantidade"));
        assertEquals("comentario_1 of " + id, comentario, m.getString("comentario_1"));
    }

    static JSONObject material(JSONObject servico, String id) throws Exception {
        for (String lista : new String[] {"materiais_obrigatorios", "materiais_nao_obrigatorios"}) {
            JSONArray mats = servico.getJSONObject("cluster").getJSONArray(lista);
            for (int i = 0; i < mats.length(); i++) {
                if (mats.getJSONObject(i).getString("id").equals(id)) {
                    return mats.getJSONObject(i);
                }
            }
        }
        throw new AssertionError("no material " + id);
    }
}
