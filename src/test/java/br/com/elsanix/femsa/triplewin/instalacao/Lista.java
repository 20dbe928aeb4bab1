package br.com.elsanix.femsa.triplewin.instalacao;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import br.com.elsanix.femsa.triplewin.AppTestBase;
import br.com.elsanix.femsa.triplewin.R;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Opens a service as the user does: login, the installation list, a stage filter, the row. */
abstract class Lista extends AppTestBase {
    static final String PROSPECTOR = "prospector", FORNECEDOR = "fornecedor";

    /** Logs in as the role, clicks the filter icon (0: none), the service's row, and opens the screen it starts. */
    static <T extends Activity> T abrir(String papel, int filtro, String nome, Class<T> tela) {
        Activity lista = login(papel, papel.equals(PROSPECTOR) ? "prosp123" : "forn123", InstalListaClientesActivity.class);
        if (filtro != 0) click(lista.findViewById(filtro));
        return abrir(lista, nome, tela);
    }

    /** Clicks the row of the service with that name in the list and opens the screen it starts. */
    static <T extends Activity> T abrir(Activity lista, String nome, Class<T> tela) {
        View linha = findText(lista.getWindow().getDecorView(), nome);
        assertNotNull(nome + " is not listed", linha);
        while (linha.getId() != R.id.constraintLayout_item) linha = (View) linha.getParent();
        click(linha);
        return openNext(lista, tela);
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
