/*
 * Schedules the maintenance of service 205 as the fornecedor, finding its row by the name the
 * server holds and recreating the screen as on rotation. The date comes from a DatePickerDialog
 * and the period from a picker, and finalizing stores both in agenda_manutencao with situacao 6.
 */
package br.com.elsanix.femsa.triplewin.manutencao;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDatePickerDialog;

import br.com.elsanix.femsa.triplewin.AppTestBase;
import br.com.elsanix.femsa.triplewin.R;

public class AgendaActivityTest extends AppTestBase {

    @Test
    public void agendaDataEPeriodo() throws Exception {
        // opened, then recreated as a rotation does: it still knows its service
        AgendaActivity agenda = rotated(AgendaActivity.class, clickRow(ManutListaClientesActivityTest.lista("fornecedor", "forn123"),
                server.servico("wwm", "205").getString("nome")));
        // Clicking the year field opens one date dialog that fills the day, month and year fields
        // at once.
        click(agenda.findViewById(R.id.editText_agendar_ano_1));
        DatePickerDialog picker = (DatePickerDialog) ShadowDatePickerDialog.getLatestDialog();
        // DatePicker months count from zero, so updateDate(2027, 0, 20) is 20 January 2027 and the
        // fields read 20, 01 and 2027.
        picker.updateDate(2027, 0, 20);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("20/01/2027", text(agenda, R.id.editText_agendar_dia_1) + "/" + text(agenda, R.id.editText_agendar_mes_1)
                + "/" + text(agenda, R.id.editText_agendar_ano_1));

        View periodo = agenda.findViewById(R.id.editText_agendar_periodo_1);
        pick(periodo, "MANHÃ"); // the first period, at the picker's first opening
        assertEquals("MANHÃ", text(agenda, R.id.editText_agendar_periodo_1));
        pick(periodo, "TARDE");
        // A cancelled pick keeps TARDE, the last value chosen.
        cancelPick(periodo);
        assertEquals("TARDE", text(agenda, R.id.editText_agendar_periodo_1));

        click(agenda.findViewById(R.id.button_finalizar));
        assertEquals("Parabéns.: Seus dados foram atualizados com sucesso!", alert());
        JSONObject servico = server.servico("wwm", "205");
        assertEquals("6", servico.getString("situacao"));
        JSONObject agendada = servico.getJSONObject("agenda_manutencao");
        assertEquals("20 01 2027 TARDE", agendada.getString("dia") + " " + agendada.getString("mes") + " "
                + agendada.getString("ano") + " " + agendada.getString("periodo"));
    }
}
