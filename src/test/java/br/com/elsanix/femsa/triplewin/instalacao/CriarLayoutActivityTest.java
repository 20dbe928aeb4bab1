package br.com.elsanix.femsa.triplewin.instalacao;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import br.com.elsanix.femsa.triplewin.R;

import org.junit.Before;
import org.junit.Test;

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
        assertEquals(3, ((ViewGroup) tela.findViewById(R.id.listView_lista)).getChildCount());
        for (int i = 0; i < 3; i++) click(radio(i));
        click(tela.findViewById(R.id.button_finalizar));
        assertEquals("Parabéns.: Seus dados foram atualizados com sucesso, por favor faça o upload do PDF no CMS", alert());
        assertEquals("4", server.servico("wws", "103").getString("situacao"));
        assertEquals("111", feito("11") + feito("12") + feito("13"));
    }

    @Test
    public void finalizarSoComTodosOsLayoutsFeitos() throws Exception {
        click(radio(0));
        click(radio(1));
        click(tela.findViewById(R.id.button_finalizar));
        click(radio(2));
        click(radio(2));
        click(tela.findViewById(R.id.button_finalizar));
        assertEquals("3", server.servico("wws", "103").getString("situacao"));
        assertEquals("2", feito("11"));
    }

    @Test
    public void itemQueFalhaDeixaALayoutCriar() throws Exception {
        for (int i = 0; i < 3; i++) click(radio(i));
        clickItensSemSessao(tela.findViewById(R.id.button_finalizar));
        assertEquals("Atenção!: Seus dados foram atualizados parcialmente, algumas informações/arquivos não foram enviadas! Verifique sua internet e tente novamente!", alert());
        assertEquals("3", server.servico("wws", "103").getString("situacao"));
    }
}
