package br.com.elsanix.femsa.triplewin.instalacao;

import android.app.Activity;
import android.view.View;

import br.com.elsanix.femsa.triplewin.AppTestBase;

import org.junit.Before;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Installation screens opened as the user does (login, the installation list, a stage filter, the row), each test on fresh data. */
abstract class Lista extends AppTestBase {
    static final String PROSPECTOR = "prospector", FORNECEDOR = "fornecedor";

    /** Restarts the stand-in, so that each test starts from its data as loaded. */
    @Before
    public void dadosNovos() throws Exception {
        stopServer();
        startServer();
    }

    /** Logs in as the role, clicks the filter icon (0: none), the service's row, and opens the screen it starts. */
    static <T extends Activity> T abrir(String papel, int filtro, String nome, Class<T> tela) {
        Activity lista = login(papel, papel.equals(PROSPECTOR) ? "prosp123" : "forn123", InstalListaClientesActivity.class);
        if (filtro != 0) click(lista.findViewById(filtro));
        return openRow(lista, nome, tela);
    }

    /** Clicks with a key that is no session for the per-material calls (run within the click), the real one after. */
    void clickItensSemSessao(View botao) {
        String key = prefs().getString("key", "");
        prefs().edit().putString("key", "sessao-encerrada").commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            botao.performClick();
        } finally {
            countTasks();
        }
        prefs().edit().putString("key", key).commit();
        settle();
    }
}
