package br.com.elsanix.femsa.triplewin.manutencao;

import static br.com.elsanix.femsa.triplewin.manutencao.ManutListaClientesActivityTest.tela;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import br.com.elsanix.femsa.triplewin.AppTestBase;
import br.com.elsanix.femsa.triplewin.R;

public class ValidacaoActivityTest extends AppTestBase {

    @Test
    public void validaQuantidadeRadioEComentario() throws Exception {
        JSONObject servico = server.servico("wwm", "207");
        material(servico, "11").put("quantidade_valida", "3"); // three signs to validate, so the spinner offers 0..3
        ValidacaoActivity tela = tela("prospector", "prosp123", "207", ValidacaoActivity.class);
        View placa = materialRow(tela, "Placa de fachada");
        TextView quantidade = placa.findViewById(R.id.textView_validacao_quantidade);
        click(quantidade);
        ((Spinner) tela.findViewById(R.id.spinner)).setSelection(2);
        settle();
        assertEquals("2", quantidade.getText().toString());
        click(placa.findViewById(R.id.imageView_validacao_instalado));
        ((EditText) placa.findViewById(R.id.editText_validacao_comentario_texto)).setText("Duas placas ok");

        click(tela.findViewById(R.id.button_finalizar));
        assertEquals("Parabéns.: Seus dados foram atualizados com sucesso!", alert());
        assertEquals("8", server.servico("wwm", "207").getString("situacao"));
        JSONObject m = material(servico, "11");
        assertEquals("2 1 Duas placas ok", m.getString("quantidade_valida") + " " + m.getString("validado") + " "
                + m.getString("comentario_3"));
        assertEquals("2", material(servico, "13").getString("validado"));
    }
}
