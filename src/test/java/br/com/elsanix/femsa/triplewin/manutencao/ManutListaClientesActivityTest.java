/*
 * Checks the maintenance client list: how a user reaches it, what each filter icon shows for the
 * prospector and fornecedor roles, the search box, which screen a row opens for each situacao, and
 * the modal that creates a new maintenance from a matrícula. lista and tela are static so the
 * other maintenance test classes reuse them to reach their screens. filtro compares the sorted
 * titles of both lists with the sorted nomes the server holds for the given service ids, so row
 * order does not matter.
 */
package br.com.elsanix.femsa.triplewin.manutencao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import br.com.elsanix.femsa.triplewin.AppTestBase;
import br.com.elsanix.femsa.triplewin.MainActivity;
import br.com.elsanix.femsa.triplewin.R;
import br.com.elsanix.femsa.triplewin.instalacao.InstalListaClientesActivity;

public class ManutListaClientesActivityTest extends AppTestBase {

    /** The maintenance list as the app opens it: login, then the installation list's drawer item nav_manutencao. */
    static ManutListaClientesActivity lista(String usuario, String senha) {
        Activity inst = login(usuario, senha, InstalListaClientesActivity.class);
        // MainActivity is opened from the intent the drawer item yields, and the maintenance list
        // is whatever MainActivity starts next, so a change in that routing fails here.
        Activity main = open(MainActivity.class, menu(inst, R.id.nav_manutencao));
        return openNext(main, ManutListaClientesActivity.class);
    }

    /** Logs in, clicks the row of service `id` in the maintenance list and opens the screen it starts, of that type. */
    static <T extends Activity> T tela(String usuario, String senha, String id, Class<T> tipo) throws Exception {
        // Rows are found by the service's nome taken from the server, so id must exist in module
        // wwm.
        return openRow(lista(usuario, senha), server.servico("wwm", id).getString("nome"), tipo);
    }

    /** Each test gets fresh stand-in data (the new maintenance would otherwise show in the filters). */
    @Before
    public void fresh() throws Exception {
        stopServer();
        startServer();
    }

    @Test
    public void novaManutencaoPorMatricula() throws Exception {
        ManutListaClientesActivity lista = lista("prospector", "prosp123");
        // The add icon is visible only under the manutencao filter (see filtrosPorPapel), so that
        // filter is clicked first.
        click(lista.findViewById(R.id.imageView_manutencao));
        click(lista.findViewById(R.id.imageView_lista_adicionar));
        assertEquals(View.VISIBLE, lista.findViewById(R.id.constraintLayout_modal_novo).getVisibility());
        ((EditText) lista.findViewById(R.id.editText_modal_novo_matricula)).setText("100108");
        // settle() follows each change to the matrícula so the assertions see the outcome of the
        // lookup it triggers.
        settle();
        assertEquals("Supermercado Estrela", text(lista, R.id.textView_modal_novo_razaosocial));
        View enviar = lista.findViewById(R.id.button_modal_bottom);
        assertTrue(enviar.isEnabled());

        click(enviar);
        Intent intent = next(lista);
        assertEquals(ManutencaoActivity.class.getName(), intent.getComponent().getClassName());
        // The opened service is expected as the first element of servicos in the prefs key json:
        // it belongs to cliente 8, is at situacao 1, and the server holds the same situacao under
        // the id the app received.
        JSONObject nova = new JSONObject(prefs().getString("json", "")).getJSONArray("servicos").getJSONObject(0);
        assertEquals("8", nova.getString("cliente"));
        assertEquals("1", nova.getString("situacao"));
        assertEquals("1", server.servico("wwm", nova.getString("id")).getString("situacao"));
    }

    @Test
    public void matriculaDesconhecidaMostraErroEDesabilita() throws Exception {
        ManutListaClientesActivity lista = lista("prospector", "prosp123");
        click(lista.findViewById(R.id.imageView_manutencao));
        click(lista.findViewById(R.id.imageView_lista_adicionar));
        EditText matricula = lista.findViewById(R.id.editText_modal_novo_matricula);
        // A valid matrícula is entered first, so the unknown one is checked after a successful
        // lookup had enabled the button; it must replace the name and disable the button again.
        matricula.setText("100108");
        settle();
        matricula.setText("999999");
        settle();
        assertEquals("Matrícula não encontrada.", text(lista, R.id.textView_modal_novo_razaosocial));
        View enviar = lista.findViewById(R.id.button_modal_bottom);
        assertFalse(enviar.isEnabled());
        // Clicking the disabled button must not start anything, so no intent is queued.
        click(enviar);
        assertNull(shadowOf(lista).getNextStartedActivity());
        click(lista.findViewById(R.id.constraintLayout_modal_novo)); // closes the modal
        filtro(lista, R.id.imageView_todos, "201 202 203 204 205 206 207", "208 209"); // the lookup left the list as loaded
    }

    @Test
    public void filtrosPorPapel() throws Exception {
        ManutListaClientesActivity p = lista("prospector", "prosp123");
        assertEquals(View.GONE, p.findViewById(R.id.imageView_lista_adicionar).getVisibility());
        filtro(p, R.id.imageView_todos, "201 202 203 204 205 206 207", "208 209");
        filtro(p, R.id.imageView_manutencao, "201", null);
        // The add icon appears only while the manutencao filter is on and is hidden again by the
        // next filter.
        assertEquals(View.VISIBLE, p.findViewById(R.id.imageView_lista_adicionar).getVisibility());
        filtro(p, R.id.imageView_orcamento, "203", null);
        assertEquals(View.GONE, p.findViewById(R.id.imageView_lista_adicionar).getVisibility());
        filtro(p, R.id.imageView_agendarmanutencao, "205", null);
        filtro(p, R.id.imageView_instalar, "206", null);
        assertTrue(findText(p.findViewById(R.id.listView_lista), "02/12/2026") != null); // date header
        filtro(p, R.id.imageView_validar, "207", null);
        // the search box filters by name, matrícula or address
        filtro(p, R.id.imageView_todos, "201 202 203 204 205 206 207", "208 209");
        ((EditText) p.findViewById(R.id.editText_lista_busca)).setText("Taquaral");
        // Taquaral matches only service 203 in the main list, while matrícula 100118 matches only
        // 208, which sits in the second list.
        assertEquals(nomes("203"), linhas(p, R.id.listView_lista));
        ((EditText) p.findViewById(R.id.editText_lista_busca)).setText("100118");
        assertEquals(nomes("208"), linhas(p, R.id.listView_lista2));

        ManutListaClientesActivity f = lista("fornecedor", "forn123");
        // The fornecedor has no manutencao icon and never sees 201 or 202, matching the null
        // entries in telaPorPapelESituacao.
        assertEquals(View.GONE, f.findViewById(R.id.imageView_manutencao).getVisibility());
        filtro(f, R.id.imageView_todos, "203 204 205 206 207", "208 209");
        filtro(f, R.id.imageView_orcamento, "203", null);
    }

    @Test
    public void telaPorPapelESituacao() throws Exception {
        // Entry s-1 is the screen a row of service 200+s opens, for s from 1 to 9; for example the
        // prospector's seventh entry, ValidacaoActivity, is for service 207.
        Class<?>[] prospector = {ManutencaoActivity.class, FinalizadoActivity.class, FinalizadoActivity.class,
                FinalizadoActivity.class, FinalizadoActivity.class, FinalizadoActivity.class, ValidacaoActivity.class,
                FinalizadoActivity.class, FinalizadoActivity.class};
        Class<?>[] fornecedor = {null, null, OrcamentoActivity.class, FinalizadoActivity.class, AgendaActivity.class,
                InstalacaoActivity.class, FinalizadoActivity.class, FinalizadoActivity.class, FinalizadoActivity.class};
        rotas(lista("prospector", "prosp123"), prospector);
        rotas(lista("fornecedor", "forn123"), fornecedor);
    }

    private static void rotas(Activity lista, Class<?>[] telas) throws Exception {
        for (int s = 1; s <= 9; s++) {
            if (telas[s - 1] == null) {
                continue; // not listed for this role
            }
            String id = String.valueOf(200 + s);
            Intent intent = clickRow(lista, server.servico("wwm", id).getString("nome"));
            assertEquals("situacao " + s, telas[s - 1].getName(), intent.getComponent().getClassName());
            assertEquals(id, intent.getStringExtra("servico"));
            // Each opened row must also be written to prefs json as the first element of servicos.
            assertEquals(id, new JSONObject(prefs().getString("json", "")).getJSONArray("servicos").getJSONObject(0).getString("id"));
        }
    }

    /** Clicks a filter icon and checks the rows of both lists (null: the concluídos list is hidden). */
    private static void filtro(Activity lista, int icone, String ids, String concluidos) throws Exception {
        click(lista.findViewById(icone));
        assertEquals(nomes(ids), linhas(lista, R.id.listView_lista));
        View lista2 = lista.findViewById(R.id.listView_lista2);
        if (concluidos == null) {
            assertEquals(View.GONE, lista2.getVisibility());
        } else {
            assertEquals(View.VISIBLE, lista2.getVisibility());
            assertEquals(nomes(concluidos), linhas(lista, R.id.listView_lista2));
        }
    }

    private static List<String> nomes(String ids) throws Exception {
        List<String> nomes = new ArrayList<>();
        // ids are separated by single spaces; both nomes and linhas sort their results, so
        // comparisons ignore row order but still count duplicates.
        for (String id : ids.split(" ")) {
            nomes.add(server.servico("wwm", id).getString("nome"));
        }
        Collections.sort(nomes);
        return nomes;
    }

    private static List<String> linhas(Activity lista, int id) {
        ViewGroup g = lista.findViewById(id);
        List<String> nomes = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) {
            // Children without textView_lista_label_titulo are skipped, so only rows with a title
            // count.
            TextView t = g.getChildAt(i).findViewById(R.id.textView_lista_label_titulo);
            if (t != null) {
                nomes.add(t.getText().toString());
            }
        }
        Collections.sort(nomes);
        return nomes;
    }
}
