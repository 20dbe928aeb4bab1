/*
 * Drives the installation list as users do. After logging in as prospector or fornecedor, each
 * test clicks stage filter icons, the search box and row icons, then reads the rendered rows back
 * through linhas to check which services appear and which screen each row opens. The main list
 * holds the open services, with bracketed date headers between them, and a second list below a
 * caption holds the concluded ones. Some tests first change a server record, the session key in
 * preferences or the role, then reload or settle so the list is rebuilt from that state before
 * asserting.
 */
package br.com.elsanix.femsa.triplewin.instalacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.elsanix.femsa.triplewin.AppTestBase;
import br.com.elsanix.femsa.triplewin.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The installation list, and opening a service from it. */
public class InstalListaClientesActivityTest extends AppTestBase {

    /** The names of the services listed in that list, in order; date headers as "[date]". */
    private static List<String> linhas(Activity lista, int id) {
        // A child that has the title label counts as a service row; any other child is read as a
        // date header, so it must carry the date view or the text read below throws on null.
        LinearLayout l = lista.findViewById(id);
        List<String> nomes = new ArrayList<>();
        for (int i = 0; i < l.getChildCount(); i++) {
            TextView titulo = l.getChildAt(i).findViewById(R.id.textView_lista_label_titulo);
            TextView data = l.getChildAt(i).findViewById(R.id.textView_lista_data);
            nomes.add(titulo != null ? titulo.getText().toString() : "[" + data.getText() + "]");
        }
        return nomes;
    }

    @Test
    public void listShowsTheServicesByStageAndConcludedOnesApart() {
        // With no filter clicked, the main list spans every open stage, and a bracketed header
        // marks the start of a dated group, here just before Mercearia Boa Vista.
        InstalListaClientesActivity lista = login("prospector", "prosp123", InstalListaClientesActivity.class);
        assertEquals(Arrays.asList("Adega do Porto", "[03/12/2026]", "Mercearia Boa Vista", "Lanchonete Sabor Mineiro",
                "Padaria Pão Quente", "Restaurante Tempero Caseiro", "Empório São Jorge", "Bar do Zé"),
                linhas(lista, R.id.listView_lista));
        // Concluded services stay out of the main list; they show in the second list, whose
        // caption is visible here.
        assertEquals(View.VISIBLE, lista.findViewById(R.id.textView_lista_concluidos).getVisibility());
        assertEquals(Arrays.asList("Pastelaria Tio Sam", "Supermercado Estrela"), linhas(lista, R.id.listView_lista2));

        // The row is looked up by its service name; its info icon puts the service's note in an
        // alert, and its map icon starts an outside activity.
        View estrela = row(lista, "Supermercado Estrela");
        estrela.findViewById(R.id.imageView_lista_bloco3_info).performClick();
        assertEquals("Informações: Entrada de fornecedores pela lateral.", alert());
        estrela.findViewById(R.id.imageView_lista_bloco3_mapa).performClick();
        // The map request is a plain ACTION_VIEW on a geo: URI at 0,0 whose q parameter holds the
        // percent-encoded search text, so any installed map app can handle it.
        Intent mapa = next(lista);
        assertEquals(Intent.ACTION_VIEW, mapa.getAction());
        assertEquals("geo:0,0?q=Av.%20das%20Na%C3%A7%C3%B5es%2C%201500%2C%20Parque%20Industrial%2C%20Campinas", mapa.getData().toString());
    }

    @Test
    public void filtersAndSearchPickTheRows() {
        InstalListaClientesActivity lista = login("prospector", "prosp123", InstalListaClientesActivity.class);
        TextView titulo = lista.findViewById(R.id.textView_lista_titulo);
        // Each stage icon replaces the title and refilters the main list; under Briefing the
        // concluded list is gone as well.
        lista.findViewById(R.id.imageView_briefing).performClick();
        assertEquals("Briefing", titulo.getText().toString());
        assertEquals(Arrays.asList("Bar do Zé"), linhas(lista, R.id.listView_lista));
        assertEquals(View.GONE, lista.findViewById(R.id.listView_lista2).getVisibility());
        lista.findViewById(R.id.imageView_agendarinstalacao).performClick();
        assertEquals(Arrays.asList("Restaurante Tempero Caseiro"), linhas(lista, R.id.listView_lista));
        lista.findViewById(R.id.imageView_instalar).performClick();
        // The one service under Instalar has a date, so its header comes first.
        assertEquals(Arrays.asList("[08/12/2026]", "Empório São Jorge"), linhas(lista, R.id.listView_lista));
        lista.findViewById(R.id.imageView_validar).performClick();
        assertEquals(Arrays.asList("Adega do Porto"), linhas(lista, R.id.listView_lista));
        // The add button is hidden under Validar and comes back under Revisitar, where the revisit
        // lookup starts from it.
        assertEquals(View.GONE, lista.findViewById(R.id.imageView_lista_adicionar).getVisibility());
        lista.findViewById(R.id.imageView_revisitar).performClick();
        assertEquals(Arrays.asList("[01/12/2026]", "Conveniência Rota 66"), linhas(lista, R.id.listView_lista));
        assertEquals(View.VISIBLE, lista.findViewById(R.id.imageView_lista_adicionar).getVisibility());

        lista.findViewById(R.id.imageView_todos).performClick();
        lista.findViewById(R.id.imageView_lista_busca).performClick();
        EditText busca = lista.findViewById(R.id.editText_lista_busca);
        assertEquals(View.VISIBLE, busca.getVisibility());
        // Matching ignores case: "estrela" finds Supermercado Estrela, which is concluded, so the
        // main list goes empty while the second list keeps that row.
        busca.setText("estrela");
        assertEquals(Arrays.asList(), linhas(lista, R.id.listView_lista));
        assertEquals(Arrays.asList("Supermercado Estrela"), linhas(lista, R.id.listView_lista2));
        // A number also picks a row, and "vila rica", found in no row's name, still brings up
        // Adega do Porto, so the search looks beyond the title.
        busca.setText("100103");
        assertEquals(Arrays.asList("Lanchonete Sabor Mineiro"), linhas(lista, R.id.listView_lista));
        busca.setText("vila rica");
        assertEquals(Arrays.asList("Adega do Porto"), linhas(lista, R.id.listView_lista));
        lista.findViewById(R.id.imageView_lista_busca).performClick();
        assertEquals(View.VISIBLE, titulo.getVisibility());
    }

    @Test
    public void supplierSeesNeitherBriefingNorRevisits() {
        // The fornecedor loses the Briefing and Revisitar icons, and Bar do Zé, the only service
        // under Briefing for the prospector, drops out of this list while the other stages stay.
        InstalListaClientesActivity lista = login("fornecedor", "forn123", InstalListaClientesActivity.class);
        assertEquals(View.GONE, lista.findViewById(R.id.imageView_briefing).getVisibility());
        assertEquals(View.GONE, lista.findViewById(R.id.imageView_revisitar).getVisibility());
        assertFalse(linhas(lista, R.id.listView_lista).contains("Bar do Zé"));
        assertTrue(linhas(lista, R.id.listView_lista).contains("Mercearia Boa Vista"));
    }

    @Test
    public void swipeReloadsAndAStaleSessionShowsTheServersError() throws Exception {
        InstalListaClientesActivity lista = login("prospector", "prosp123", InstalListaClientesActivity.class);
        // A change on the server record shows only after the list loads again from it.
        server.servico("wws", "101").put("situacao", "2");
        // The refresh listener sits in SwipeRefreshLayout's private mListener field; reading it by
        // reflection and calling onRefresh runs the same reload a pull gesture would, and settle
        // waits for it to finish.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(lista.findViewById(R.id.swipeRefresh))).onRefresh();
        settle();
        // After the reload, the technical-visit filter lists Bar do Zé under its own dated header,
        // so moving 101 to situacao 2 put it there.
        lista.findViewById(R.id.imageView_visitatecnica).performClick();
        assertEquals(Arrays.asList("[03/12/2026]", "Mercearia Boa Vista", "[10/12/2026]", "Bar do Zé"),
                linhas(lista, R.id.listView_lista));

        // With a key the server rejects, the next load fails, and the list shows the server's own
        // message in the alert.
        prefs().edit().putString("key", "expirada").commit();
        lista.load();
        settle();
        assertEquals("Alerta: Sessão inválida ou expirada. Entre novamente.", alert());
    }

    @Test
    public void rowOpensTheServiceWithItsDataForTheNextScreen() throws Exception {
        InstalListaClientesActivity lista = login("prospector", "prosp123", InstalListaClientesActivity.class);
        // The row click starts the next screen with the service id as the servico extra and keeps
        // a json in preferences whose servicos array holds only that service.
        Intent intent = clickRow(lista, "Padaria Pão Quente");
        assertEquals(AprovarLayout1Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals("104", intent.getStringExtra("servico"));
        JSONObject json = new JSONObject(prefs().getString("json", ""));
        assertEquals(1, json.getJSONArray("servicos").length());
        assertEquals("104", json.getJSONArray("servicos").getJSONObject(0).getString("id"));
    }

    /**
     * Checks which screen each row opens under one filter. nomeTela alternates a row name and the
     * expected Activity class, so its length must be even: ("Adega do Porto",
     * ValidacaoActivity.class) is the pair read at i = 0. load and settle run first, so every call
     * starts from the list as freshly loaded, whatever an earlier call clicked.
     */
    private static void rotas(InstalListaClientesActivity lista, int filtro, Object... nomeTela) {
        lista.load();
        settle();
        lista.findViewById(filtro).performClick();
        for (int i = 0; i < nomeTela.length; i += 2) {
            assertEquals((String) nomeTela[i], ((Class<?>) nomeTela[i + 1]).getName(),
                    clickRow(lista, (String) nomeTela[i]).getComponent().getClassName());
        }
    }

    @Test
    public void eachRoleAndStageOpensItsScreen() {
        // The same service can open different screens by role: under Instalar, Empório São Jorge
        // opens FinalizadoActivity for the prospector but InstalacaoActivity for the fornecedor,
        // and under Agendar, Restaurante Tempero Caseiro does the reverse.
        InstalListaClientesActivity lista = login("prospector", "prosp123", InstalListaClientesActivity.class);
        rotas(lista, R.id.imageView_todos, "Bar do Zé", BriefingActivity.class, "Mercearia Boa Vista", FinalizadoActivity.class,
                "Lanchonete Sabor Mineiro", FinalizadoActivity.class, "Padaria Pão Quente", AprovarLayout1Activity.class,
                "Restaurante Tempero Caseiro", FinalizadoActivity.class, "Adega do Porto", ValidacaoActivity.class,
                "Supermercado Estrela", FinalizadoActivity.class, "Pastelaria Tio Sam", FinalizadoActivity.class);
        rotas(lista, R.id.imageView_agendarinstalacao, "Restaurante Tempero Caseiro", InstalacaoAgendaActivity.class);
        rotas(lista, R.id.imageView_instalar, "Empório São Jorge", FinalizadoActivity.class);
        rotas(lista, R.id.imageView_revisitar, "Conveniência Rota 66", RevisitasFinalizadoActivity.class);

        // A new login replaces the list, so the routes below read the fornecedor's rows.
        lista = login("fornecedor", "forn123", InstalListaClientesActivity.class);
        rotas(lista, R.id.imageView_todos, "Mercearia Boa Vista", VisitaTecnicaActivity.class,
                "Lanchonete Sabor Mineiro", CriarLayoutActivity.class, "Padaria Pão Quente", FinalizadoActivity.class,
                "Empório São Jorge", FinalizadoActivity.class, "Adega do Porto", FinalizadoActivity.class,
                "Supermercado Estrela", FinalizadoActivity.class);
        rotas(lista, R.id.imageView_instalar, "Empório São Jorge", InstalacaoActivity.class);
        rotas(lista, R.id.imageView_agendarinstalacao, "Restaurante Tempero Caseiro", FinalizadoActivity.class);
    }

    /** Opens that row's screen from the filter and recreates it, as a rotation does; it still shows its service. */
    private static <T extends Activity> T girar(InstalListaClientesActivity lista, int filtro, String nome, Class<T> tela) {
        lista.findViewById(filtro).performClick();
        T girada = rotated(tela, clickRow(lista, nome));
        assertEquals(nome, text(girada, R.id.textView_cabec_titulo));
        return girada;
    }

    @Test
    public void screensKeepTheirServiceWhenRecreated() {
        InstalListaClientesActivity lista = login("prospector", "prosp123", InstalListaClientesActivity.class);
        girar(lista, R.id.imageView_todos, "Supermercado Estrela", FinalizadoActivity.class);
        girar(lista, R.id.imageView_agendarinstalacao, "Restaurante Tempero Caseiro", InstalacaoAgendaActivity.class);
        AprovarLayout1Activity passo1 = girar(lista, R.id.imageView_todos, "Padaria Pão Quente", AprovarLayout1Activity.class);
        // Finalizing step one of the layout approval starts step two, which still shows a value
        // with the R$ prefix after it is recreated.
        click(passo1.findViewById(R.id.button_finalizar));
        assertTrue(text(rotated(AprovarLayout2Activity.class, next(passo1)), R.id.textView_aprovar_valor_texto).startsWith("R$ "));

        lista = login("fornecedor", "forn123", InstalListaClientesActivity.class);
        girar(lista, R.id.imageView_todos, "Lanchonete Sabor Mineiro", CriarLayoutActivity.class);
        girar(lista, R.id.imageView_instalar, "Empório São Jorge", InstalacaoActivity.class);
    }
}
