/*
 * Tests the layout-creation screen of service 103 as FORNECEDOR. Its three wanted materials, 11,
 * 12 and 13, each show a "feito" radio. Finalizar must send situacao "4" and criacao_layout "1"
 * for each material only when all three are marked. When a radio is unmarked or the item calls
 * fail, situacao stays "3". Two more tests check that a slow picture server does not hold up the
 * screen, and that the screen and step 2 of the approval both finish when json holds no service.
 */
package br.com.elsanix.femsa.triplewin.instalacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import br.com.elsanix.femsa.triplewin.R;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CriarLayoutActivityTest extends Lista {
    private CriarLayoutActivity tela;

    @Before
    public void abrirServico103() throws Exception {
        tela = abrir(FORNECEDOR, 0, "Lanchonete Sabor Mineiro", CriarLayoutActivity.class);
    }

    /** The "feito" radio of row i (11, 12, 13: the wanted materials of 103). */
    private View radio(int i) {
        return ((ViewGroup) tela.findViewById(R.id.listView_lista)).getChildAt(i).findViewById(R.id.imageView_criarlayout_feito_radio);
    }

    /** criacao_layout of material id of 103 on the server. */
    private static String feito(String id) throws Exception {
        return material(server.servico("wws", "103"), id).getString("criacao_layout");
    }

    @Test
    public void marcaCadaLayoutEFinaliza() throws Exception {
        // Only the wanted materials are rows, so 103 gives exactly three.
        assertEquals(3, ((ViewGroup) tela.findViewById(R.id.listView_lista)).getChildCount());
        for (int i = 0; i < 3; i++) click(radio(i));
        click(tela.findViewById(R.id.button_finalizar));
        assertEquals("Parabéns.: Seus dados foram atualizados com sucesso, por favor faça o upload do PDF no CMS", alert());
        assertEquals("4", server.servico("wws", "103").getString("situacao"));
        // Joining the three values lets one check cover them all: "111" means each material got
        // "1".
        assertEquals("111", feito("11") + feito("12") + feito("13"));
    }

    @Test
    public void finalizarSoComTodosOsLayoutsFeitos() throws Exception {
        click(radio(0));
        click(radio(1));
        // With two of three marked, this Finalizar must not send. Radio 2 is then clicked twice,
        // so it ends unmarked and the second Finalizar is refused too.
        click(tela.findViewById(R.id.button_finalizar));
        click(radio(2));
        click(radio(2));
        click(tela.findViewById(R.id.button_finalizar));
        assertEquals("3", server.servico("wws", "103").getString("situacao"));
        // 11 was marked on screen but still reads "2" on the server, so no mark was sent.
        assertEquals("2", feito("11"));
    }

    @Test
    public void itemQueFalhaDeixaALayoutCriar() throws Exception {
        for (int i = 0; i < 3; i++) click(radio(i));
        clickItensSemSessao(tela.findViewById(R.id.button_finalizar));
        assertEquals("Atenção!: Seus dados foram atualizados parcialmente, algumas informações/arquivos não foram enviadas! Verifique sua internet e tente novamente!", alert());
        // The failed item calls leave situacao at "3" and show the alert that asks to check the
        // connection.
        assertEquals("3", server.servico("wws", "103").getString("situacao"));
    }

    @Test
    public void imagemLentaNaoPrendeATela() throws Exception {
        // The picture of 11 points at the local slow socket. The screen is set up inside the try,
        // and the socket must still be open afterwards, which proves setup returned before the
        // picture arrived.
        try (ServerSocket lento = slowServer()) {
            material(server.servico("wws", "103"), "11").put("imagem", "http://127.0.0.1:" + lento.getLocalPort() + "/layout.png");
            Activity lista = login(FORNECEDOR, "forn123", InstalListaClientesActivity.class);
            tela = Robolectric.buildActivity(CriarLayoutActivity.class, clickRow(lista, "Lanchonete Sabor Mineiro")).setup().get();
            assertFalse("the screen waited for the picture", lento.isClosed());
        }
        // settle() runs after the socket is closed. The checks below then expect the photo of 11
        // to be in place.
        settle();
        // the photo of 11 arrived after the screen opened, and shows as the slider's second page
        ViewPager slider = ((ViewGroup) tela.findViewById(R.id.listView_lista)).getChildAt(0).findViewById(R.id.viewPager_criarlayout_imagem);
        assertEquals(2, slider.getAdapter().getCount());
        assertNotNull(((ImageView) slider.getAdapter().instantiateItem(slider, 1)).getDrawable());
    }

    @Test
    public void semServicoGuardadoATelaFecha() {
        // An empty json preference leaves no stored service data. Each screen must then be
        // finishing right after setup, even though the intent carries servico "103".
        prefs().edit().putString("json", "").commit();
        for (Class<? extends Activity> tipo : Arrays.asList(CriarLayoutActivity.class, AprovarLayout2Activity.class)) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), tipo).putExtra("servico", "103");
            assertTrue(tipo.getSimpleName(), Robolectric.buildActivity(tipo, intent).setup().get().isFinishing());
        }
    }
}
