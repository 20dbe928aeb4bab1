/*
 * Exercises the installation screen of service 106 as the fornecedor, where each wanted material
 * has an instalado toggle and the screen can either save progress or finalize. Each test gets a
 * freshly opened screen through Lista.abrir, clicks toggles and buttons, then reads the marks and
 * situacao straight from the server record. The server holds instalado as "1" for a marked row and
 * "2" for an unmarked one, and instalados joins the three values in row order.
 */
package br.com.elsanix.femsa.triplewin.instalacao;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import br.com.elsanix.femsa.triplewin.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class InstalacaoActivityTest extends Lista {
    private InstalacaoActivity tela;

    @Before
    public void abrirServico106() throws Exception {
        tela = abrir(FORNECEDOR, R.id.imageView_instalar, "Empório São Jorge", InstalacaoActivity.class);
    }

    /** The "instalado" radio of row i (11, 12, 13: the wanted materials of 106). */
    private View instalado(int i) {
        // Only rows 0 to 2 exist; for a larger i, getChildAt gives null and the findViewById call
        // throws.
        return ((ViewGroup) tela.findViewById(R.id.listView_lista)).getChildAt(i).findViewById(R.id.imageView_instalacao_instalado);
    }

    /** instalado of materials 11, 12 and 13 on the server. */
    private static String instalados() throws Exception {
        // Two required materials and one optional one are read in the same order as
        // instalado(0..2), so "122" means only row 0 is marked.
        JSONObject c = server.servico("wws", "106").getJSONObject("cluster");
        return c.getJSONArray("materiais_obrigatorios").getJSONObject(0).getString("instalado")
                + c.getJSONArray("materiais_obrigatorios").getJSONObject(1).getString("instalado")
                + c.getJSONArray("materiais_nao_obrigatorios").getJSONObject(0).getString("instalado");
    }

    @Test
    public void salvaParcialEFinalizaComTudoInstalado() throws Exception {
        click(instalado(0));
        click(tela.findViewById(R.id.button_salvar));
        assertEquals("Atenção!: Seus dados foram atualizados!", alert());
        // Salvar sends the marks as they are, one of three, and leaves situacao at 5; only
        // finalizing with all three marked moves it to 6.
        assertEquals("122", instalados());
        assertEquals("5", server.servico("wws", "106").getString("situacao"));

        click(instalado(1));
        click(instalado(2));
        click(tela.findViewById(R.id.button_finalizar));
        assertEquals("Parabéns.: Seus dados foram atualizados com sucesso!", alert());
        assertEquals("111", instalados());
        assertEquals("6", server.servico("wws", "106").getString("situacao"));
    }

    @Test
    public void finalizarSoComTudoInstalado() throws Exception {
        click(instalado(0));
        click(instalado(1));
        click(tela.findViewById(R.id.button_finalizar));
        // The second click on row 2 undoes the first, so neither finalize finds all three marked,
        // and "222" shows that not even rows 0 and 1 reached the server.
        click(instalado(2));
        click(instalado(2));
        click(tela.findViewById(R.id.button_finalizar));
        assertEquals("222", instalados());
        assertEquals("5", server.servico("wws", "106").getString("situacao"));
    }

    @Test
    public void itemQueFalhaDeixaAInstalar() throws Exception {
        for (int i = 0; i < 3; i++) click(instalado(i));
        // With a key that is no session during the per-material calls, those calls fail, so
        // finalize reports a partial update and situacao stays at 5 instead of reaching 6.
        clickItensSemSessao(tela.findViewById(R.id.button_finalizar));
        assertEquals("Atenção!: Seus dados foram atualizados parcialmente, algumas informações/arquivos não foram enviadas! Verifique sua internet e tente novamente!", alert());
        assertEquals("5", server.servico("wws", "106").getString("situacao"));
    }
}
