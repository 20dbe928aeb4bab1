/*
 * Checks, as the prospector, that service 208 opens a read-only screen: the title is the service's
 * nome, only the material under maintenance is listed, its single photo has its delete control
 * hidden, and tapping the photo starts an ACTION_VIEW intent on the file's address.
 */
package br.com.elsanix.femsa.triplewin.manutencao;

import static br.com.elsanix.femsa.triplewin.manutencao.ManutListaClientesActivityTest.tela;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import br.com.elsanix.femsa.triplewin.AppTestBase;
import br.com.elsanix.femsa.triplewin.BuildConfig;
import br.com.elsanix.femsa.triplewin.R;

public class FinalizadoActivityTest extends AppTestBase {

    @Test
    public void mostraMateriaisEFotosSemEdicao() throws Exception {
        FinalizadoActivity tela = tela("prospector", "prosp123", "208", FinalizadoActivity.class);
        assertEquals(server.servico("wwm", "208").getString("nome"),
                text(tela, R.id.textView_cabec_titulo));
        ViewGroup lista = tela.findViewById(R.id.listView_lista);
        assertEquals(1, lista.getChildCount()); // only the material under maintenance
        ViewGroup fotos = materialRow(tela, "Placa de fachada").findViewById(R.id.listView_lista);
        assertEquals(1, fotos.getChildCount());
        // The delete control is expected GONE, not merely disabled, so this screen offers no way
        // to remove a photo.
        assertEquals(View.GONE, fotos.getChildAt(0).findViewById(R.id.textView_finalizado_lista_excluir).getVisibility());

        fotos.getChildAt(0).findViewById(R.id.constraintLayout_item).performClick();
        Intent ver = shadowOf(tela).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        // The expected address is built from BuildConfig.HTTPSERVER plus the file path, so the
        // test follows whatever base the build is configured with.
        assertEquals(BuildConfig.HTTPSERVER + "/arquivos/foto.png", ver.getDataString());
    }
}
