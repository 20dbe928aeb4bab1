/*
 * Covers the screen where the prospector schedules the installation visits of service 105, picking
 * each visit's month, day and period from dialogs that fill read-only fields. The choices are
 * chained: the month decides which days the shared spinner offers, and picking a new month clears
 * the day and period. Finalizing writes one agenda_instalacao entry per visit to the server and
 * returns to the list, while a stored visit with no month makes the send partial and keeps the
 * screen open.
 */
package br.com.elsanix.femsa.triplewin.instalacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import br.com.elsanix.femsa.triplewin.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class InstalacaoAgendaActivityTest extends Lista {
    private InstalacaoAgendaActivity tela;

    @Before
    public void abrirServico105() throws Exception {
        tela = abrir(PROSPECTOR, R.id.imageView_agendarinstalacao, "Restaurante Tempero Caseiro", InstalacaoAgendaActivity.class);
    }

    /** Clicks the field, which opens the shared spinner, and returns what the spinner offers. */
    private List<String> abrirCampo(int campo) {
        // Clicking a field loads that field's options into the screen's single spinner, so the
        // items read here belong to the field just clicked.
        click(tela.findViewById(campo));
        Spinner spinner = tela.findViewById(R.id.spinner);
        List<String> itens = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) itens.add(spinner.getItemAtPosition(i).toString());
        return itens;
    }

    /** Picks that item in the dialog the field opens, as the user does. */
    private void escolher(int campo, String item) {
        pick(tela.findViewById(campo), item);
    }

    @Test
    public void agendaCadaVisita() throws Exception {
        // Both visits are filled in full before finalizing, and the month item "01/2027" is split
        // into mes "01" and ano "2027" in the stored entry.
        escolher(R.id.editText_agendar_mes_1, "01/2027");
        escolher(R.id.editText_agendar_dia_1, "12");
        escolher(R.id.editText_agendar_periodo_1, "MANHÃ");
        escolher(R.id.editText_agendar_mes_2, "02/2027");
        escolher(R.id.editText_agendar_dia_2, "04");
        escolher(R.id.editText_agendar_periodo_2, "TARDE");
        click(tela.findViewById(R.id.button_finalizar));
        assertEquals(InstalListaClientesActivity.class.getName(), next(tela).getComponent().getClassName());
        // Entries keep the visit order, with indice counting from "1".
        JSONArray agenda = server.servico("wws", "105").getJSONArray("agenda_instalacao");
        assertEquals("{\"indice\":\"1\",\"dia\":\"12\",\"mes\":\"01\",\"ano\":\"2027\",\"periodo\":\"MANHÃ\"}", agenda.getJSONObject(0).toString());
        assertEquals("{\"indice\":\"2\",\"dia\":\"04\",\"mes\":\"02\",\"ano\":\"2027\",\"periodo\":\"TARDE\"}", agenda.getJSONObject(1).toString());
    }

    @Test
    public void mesDiaEPeriodoEmCadeia() {
        // Each option list opens with a blank first entry ahead of the real choices, and once a
        // month is picked the field shows only its month part.
        assertEquals("[        , 01/2027, 02/2027]", abrirCampo(R.id.editText_agendar_mes_1).toString());
        escolher(R.id.editText_agendar_mes_1, "01/2027");
        assertEquals("01", text(tela, R.id.editText_agendar_mes_1));
        assertEquals("[, 11, 12, 18]", abrirCampo(R.id.editText_agendar_dia_1).toString());
        escolher(R.id.editText_agendar_dia_1, "11"); // the first day offered
        assertEquals("[, MANHÃ, TARDE]", abrirCampo(R.id.editText_agendar_periodo_1).toString());
        escolher(R.id.editText_agendar_periodo_1, "TARDE");
        // Cancelling the month and day dialogs keeps the values already chosen, which gives "01 11
        // TARDE".
        cancelPick(tela.findViewById(R.id.editText_agendar_mes_1));
        cancelPick(tela.findViewById(R.id.editText_agendar_dia_1));
        assertEquals("01 11 TARDE", text(tela, R.id.editText_agendar_mes_1) + " " + text(tela, R.id.editText_agendar_dia_1) + " "
                + text(tela, R.id.editText_agendar_periodo_1));
        // Picking another month empties the day and period, and the days offered change from 11,
        // 12 and 18 to 03 and 04.
        escolher(R.id.editText_agendar_mes_1, "02/2027");
        assertEquals("02||", text(tela, R.id.editText_agendar_mes_1) + "|" + text(tela, R.id.editText_agendar_dia_1) + "|" + text(tela, R.id.editText_agendar_periodo_1));
        assertEquals("[, 03, 04]", abrirCampo(R.id.editText_agendar_dia_1).toString());
    }

    @Test
    public void visitaSemMesGuardadoNaoDaComoEnviado() throws Exception {
        // The record is edited on the server before the screen reopens, so the reopened screen
        // loads visit 2 without mes and ano.
        JSONObject visita2 = server.servico("wws", "105").getJSONArray("agenda_instalacao").getJSONObject(1);
        visita2.remove("mes");
        visita2.remove("ano");
        tela = abrir(PROSPECTOR, R.id.imageView_agendarinstalacao, "Restaurante Tempero Caseiro", InstalacaoAgendaActivity.class);
        escolher(R.id.editText_agendar_mes_1, "01/2027");
        escolher(R.id.editText_agendar_dia_1, "12");
        escolher(R.id.editText_agendar_periodo_1, "MANHÃ");
        // Only visit 1 is filled here, so visit 2 still has no month; finalizing gives the
        // partial-update alert and starts no next activity.
        click(tela.findViewById(R.id.button_finalizar));
        assertEquals("Atenção!: Seus dados foram atualizados parcialmente, algumas informações/arquivos não foram enviadas ou estão incorretos!"
                + " Verifique os dados e tente novamente!", alert());
        assertNull(shadowOf(tela).getNextStartedActivity());
    }
}
