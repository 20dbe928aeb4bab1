package br.com.elsanix.femsa.triplewin.instalacao;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import br.com.elsanix.femsa.triplewin.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class CriarLayoutActivityTest extends Lista {
    private CriarLayoutActivity tela;

    @Before
    public void abrirServico103() throws Exception {
        stopServer();
        startServer();
        tela = abrir(FORNECEDOR, 0, "Lanchonete Sabor Mineiro", CriarLayoutActivity.class);
    }

    /** The "feito" radio of row i (11, 12, 13: the wanted materials of 103). */
    private View radio(int i) {
        return ((ViewGroup) tela.findViewById(R.id.listView_lista)).getChildAt(i).findViewById(R.id.imageView_criarlayout_feito_radio);
    }

    private String material(String id, String campo) throws Exception {
        JSONObject s = server.servico("wws", "103").getJSONObject("cluster");
        for (String l : new String[] {"materiais_obrigatorios", "materiais_nao_obrigatorios"})
            for (int i = 0; i < s.getJSONArray(l).length(); i++)
                if (s.getJSONArray(l).getJSONObject(i).getString("id").equals(id)) return s.getJSONArray(l).getJSONObject(i).getString(campo);
        return null;
    }

    @Test
    public void marcaCadaLayoutEFinaliza() throws Exception {
        assertEquals(3, ((ViewGroup) tela.findViewById(R.id.listView_lista)).getChildCount());
        for (int i = 0; i < 3; i++) click(radio(i));
        click(tela.findViewById(R.id.button_finalizar));
        assertEquals("Parabéns.: Seus dados foram atualizados com sucesso, por favor faça o upload do PDF no CMS", alert());
        assertEquals("4", server.servico("wws", "103").getString("situacao"));
        assertEquals("111", material("11", "criacao_layout") + material("12", "criacao_layout") + material("13", "criacao_layout"));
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
        assertEquals("2", material("11", "criacao_layout"));
    }

    @Test
    public void itemQueFalhaDeixaALayoutCriar() throws Exception {
        for (int i = 0; i < 3; i++) click(radio(i));
        clickItensSemSessao(tela.findViewById(R.id.button_finalizar));
        assertEquals("Atenção!: Seus dados foram atualizados parcialmente, algumas informações/arquivos não foram enviadas! Verifique sua internet e tente novamente!", alert());
        assertEquals("3", server.servico("wws", "103").getString("situacao"));
    }
}
