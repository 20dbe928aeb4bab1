/*
 * Checks navigation between the two modules. Each drawer choice made through menu() yields an
 * intent for MainActivity, and MainActivity then opens the chosen list. So the test rebuilds
 * MainActivity with that intent and follows openNext to the screen it starts. Logging out must
 * clear usu, sen and aut and leave MainActivity showing an empty login. Back on a list must send
 * acao "sair", after which MainActivity finishes.
 */
package br.com.elsanix.femsa.triplewin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import br.com.elsanix.femsa.triplewin.instalacao.InstalListaClientesActivity;
import br.com.elsanix.femsa.triplewin.manutencao.ManutListaClientesActivity;

import org.junit.Test;

/** The drawer switches modules and logs out through MainActivity's "acao"; Back on a list leaves. */
public class NavegacaoTest extends AppTestBase {

    @Test
    public void drawerSwitchesModulesAndLogsOut() {
        InstalListaClientesActivity instalacao = login("prospector", "prosp123", InstalListaClientesActivity.class);

        MainActivity main = open(MainActivity.class, menu(instalacao, R.id.nav_manutencao));
        ManutListaClientesActivity manutencao = openNext(main, ManutListaClientesActivity.class);

        main = open(MainActivity.class, menu(manutencao, R.id.nav_instalacao));
        instalacao = openNext(main, InstalListaClientesActivity.class);

        main = open(MainActivity.class, menu(instalacao, R.id.nav_sair));
        // The defaults here are "x", so these pass only when logout stored the empty string, not
        // when it removed the keys.
        assertEquals("", prefs().getString("usu", "x"));
        assertEquals("", prefs().getString("sen", "x"));
        assertEquals("", prefs().getString("aut", "x"));
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("", ((EditText) main.findViewById(R.id.editText_main_login)).getText().toString());
    }

    @Test
    public void backOnAListClosesTheApp() {
        InstalListaClientesActivity instalacao = login("prospector", "prosp123", InstalListaClientesActivity.class);
        instalacao.onBackPressed();
        Intent intent = next(instalacao);
        // The extra goes to MainActivity, which must then be finishing right after setup.
        assertEquals("sair", intent.getStringExtra("acao"));
        assertTrue(open(MainActivity.class, intent).isFinishing());
    }
}
