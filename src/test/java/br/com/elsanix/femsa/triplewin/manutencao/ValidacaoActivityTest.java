/*
 * Checks the prospector's validation of service 207: a quantity chosen through a picker, a picker
 * dismissed without a choice, the installed toggle and a comment, then finishing to situacao 8.
 * Material 11 ends with quantidade_valida 0, validado 1 and the comment; material 13, left alone,
 * ends with quantidade_valida 1 and validado 2.
 */
package br.com.elsanix.femsa.triplewin.manutencao;

import static br.com.elsanix.femsa.triplewin.manutencao.ManutListaClientesActivityTest.tela;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import br.com.elsanix.femsa.triplewin.AppTestBase;
import br.com.elsanix.femsa.triplewin.R;

public class ValidacaoActivityTest extends AppTestBase {

    @Test
    public void validaQuantidadeRadioEComentario() throws Exception {
        // Fetched before the screen is used; the material checks after finishing read through this
        // same object.
        JSONObject servico = server.servico("wwm", "207");
        ValidacaoActivity tela = tela("prospector", "prosp123", "207", ValidacaoActivity.class);
        View placa = materialRow(tela, "Placa de fachada");
        TextView quantidade = placa.findViewById(R.id.textView_validacao_quantidade);
        pick(quantidade, "0"); // the first quantity, at the picker's first opening
        assertEquals("0", quantidade.getText().toString());
        cancelPick(materialRow(tela, "Cardápio de parede").findViewById(R.id.textView_validacao_quantidade));
        click(placa.findViewById(R.id.imageView_validacao_instalado));
        ((EditText) placa.findViewById(R.id.editText_validacao_comentario_texto)).setText("Placa retirada");

        click(tela.findViewById(R.id.button_finalizar));
        assertEquals("Parabéns.: Seus dados foram atualizados com sucesso!", alert());
        assertEquals("8", server.servico("wwm", "207").getString("situacao"));
        JSONObject m = material(servico, "11");
        // Joining the values with spaces checks several fields in one assertion and shows all of
        // them on failure.
        assertEquals("0 1 Placa retirada", m.getString("quantidade_valida") + " " + m.getString("validado") + " "
                + m.getString("comentario_3"));
        assertEquals("1 2", material(servico, "13").getString("quantidade_valida") + " " + material(servico, "13").getString("validado"));
    }
}
