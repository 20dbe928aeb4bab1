/*
 * Drives the login screen under Robolectric. entrar builds MainActivity from the launcher intent,
 * fills both fields and clicks the entry button. Each test then checks the started activity, the
 * alert text and the values kept in prefs(). The first test also rebuilds MainActivity with no
 * input to show that a saved session refills the login field and, once settle() has run, moves on
 * to the installation list by itself. The second test covers a rejected password and the
 * forgotten-password link.
 */
package br.com.elsanix.femsa.triplewin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import br.com.elsanix.femsa.triplewin.instalacao.InstalListaClientesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Log in. Uses only the app's screens, so it also runs against a stand-in started alone (README). */
public class LoginTest extends AppTestBase {

    /** Starts the app from the manifest's launcher entry, types the login and taps Entrar. */
    private MainActivity entrar(String usuario, String senha) {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // Checks that the manifest's launcher entry resolves to MainActivity before the same
        // intent is used to build it, so a changed launcher entry fails here rather than in a
        // later step.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ((EditText) main.findViewById(R.id.editText_main_login)).setText(usuario);
        ((EditText) main.findViewById(R.id.editText_main_senha)).setText(senha);
        click(main.findViewById(R.id.button_main_entrar));
        return main;
    }

    @Test
    public void loginSavesTheSessionAndOpensTheInstallationList() {
        MainActivity main = entrar("fornecedor", "forn123");
        assertEquals(InstalListaClientesActivity.class.getName(), next(main).getComponent().getClassName());
        // Each key is read with an empty default, so a missing key fails these checks just as a
        // wrong value would; key only has to be non-empty.
        assertEquals("fornecedor", prefs().getString("usu", ""));
        assertEquals("forn123", prefs().getString("sen", ""));
        assertEquals("true", prefs().getString("aut", ""));
        assertEquals("fornecedor", prefs().getString("cli", ""));
        assertTrue(prefs().getString("key", "").length() > 0);

        // the next start logs in by itself with the saved credentials
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("fornecedor", ((EditText) again.findViewById(R.id.editText_main_login)).getText().toString());
        // The login field is checked before settle(), but the next activity is read only after it,
        // once the automatic login has had its turn.
        settle();
        assertEquals(InstalListaClientesActivity.class.getName(), next(again).getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndForgottenPasswordItsAlert() {
        MainActivity main = entrar("prospector", "errada");
        assertEquals("Alerta: Usuário ou senha inválidos.", alert());
        // A rejected login starts nothing and leaves aut at the empty default.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("", prefs().getString("aut", ""));

        main.findViewById(R.id.textView_main_esqueceu_senha).performClick();
        assertTrue(alert().startsWith("Atenção: Para recuperar seu acesso"));
    }
}
