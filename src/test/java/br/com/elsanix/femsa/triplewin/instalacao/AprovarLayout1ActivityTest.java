/*
 * Tests step 1 of the layout approval for service 104, which abrir opens as PROSPECTOR before
 * every test. Each row's plus icon reveals a comment box. Typing a comment shows the correction
 * button and clearing the text hides it again. A correction sets situacao to "3" on the server and
 * stores the text. Finalizar with no comment sets "4" and opens step 2 with the service number.
 */
package br.com.elsanix.femsa.triplewin.instalacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import br.com.elsanix.femsa.triplewin.R;

import org.junit.Before;
import org.junit.Test;

public class AprovarLayout1ActivityTest extends Lista {
    private AprovarLayout1Activity tela;

    @Before
    public void abrirServico104() throws Exception {
        tela = abrir(PROSPECTOR, 0, "Padaria Pão Quente", AprovarLayout1Activity.class);
    }

    /** Opens the comment box of row i (11, 12, 15: the wanted materials of 104) with its plus icon. */
    private EditText comentario(int i) {
        // Rows are taken by position from listView_lista, so index 0 is material 11 and index 2 is
        // 15. The comment field is looked up inside that row after its icon is clicked.
        View linha = ((ViewGroup) tela.findViewById(R.id.listView_lista)).getChildAt(i);
        click(linha.findViewById(R.id.imageView_alteracao_label));
        return linha.findViewById(R.id.editText_alteracao_comentario_texto);
    }

    @Test
    public void comentarioEnviaCorrecao() throws Exception {
        comentario(0).setText("Placa maior, fundo vermelho");
        click(tela.findViewById(R.id.button_correcao));
        assertEquals("Parabéns.: Seus dados foram atualizados com sucesso!", alert());
        assertEquals("3", server.servico("wws", "104").getString("situacao"));
        // The text typed in row 0 must land in comentario_3 of the first mandatory material on the
        // server.
        assertEquals("Placa maior, fundo vermelho", server.servico("wws", "104").getJSONObject("cluster")
                .getJSONArray("materiais_obrigatorios").getJSONObject(0).getString("comentario_3"));
    }

    @Test
    public void semComentarioFinalizarAbreOPasso2() throws Exception {
        click(tela.findViewById(R.id.button_finalizar));
        Intent passo2 = next(tela);
        assertEquals(AprovarLayout2Activity.class.getName(), passo2.getComponent().getClassName());
        assertEquals("104", passo2.getStringExtra("servico"));
        assertEquals("4", server.servico("wws", "104").getString("situacao"));
    }

    @Test
    public void correcaoSoApareceComComentario() throws Exception {
        View correcao = tela.findViewById(R.id.button_correcao);
        assertEquals(View.GONE, correcao.getVisibility());
        EditText texto = comentario(2);
        texto.setText("Toldo listrado");
        assertEquals(View.VISIBLE, correcao.getVisibility());
        texto.setText("");
        assertEquals(View.GONE, correcao.getVisibility());
        // The button is clicked after it has been hidden by clearing the text, and situacao must
        // still read "4", not the "3" that a correction sends.
        click(correcao);
        assertEquals("4", server.servico("wws", "104").getString("situacao"));
    }

    @Test
    public void itemQueFalhaNaoAbreOPasso2() {
        // Finalizar is clicked through clickItensSemSessao. The partial-update alert must appear
        // and no step 2 may start.
        clickItensSemSessao(tela.findViewById(R.id.button_finalizar));
        assertEquals("Atenção!: Seus dados foram atualizados parcialmente, algumas informações/arquivos não foram enviadas ou estão incorretos! Verifique os dados e tente novamente!", alert());
        assertNull(shadowOf(tela).getNextStartedActivity());
    }
}
