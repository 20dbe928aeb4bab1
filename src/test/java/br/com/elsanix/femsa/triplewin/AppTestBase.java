package br.com.elsanix.femsa.triplewin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.AppServer;

/**
 * Runs the app under Robolectric against the server stand-in, started with fresh data for each
 * test class (or, with -Dstandin.port=N, one already running on that port), reached as the app's
 * HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static AppServer server;
    private static final ExecutorService THREADS = Executors.newCachedThreadPool();
    private static final AtomicInteger pending = new AtomicInteger();

    @BeforeClass
    public static void startServer() throws Exception {
        String port = System.getProperty("standin.port");
        if (port == null) {
            server = AppServer.start(0);
            port = String.valueOf(server.port());
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0);
    }

    /** Runs the app's AsyncTasks on background threads, counting those not yet finished. */
    @Before
    public void countTasks() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pending.incrementAndGet();
            THREADS.execute(() -> {
                try {
                    task.run();
                } finally {
                    pending.decrementAndGet();
                }
            });
        });
    }

    /** Runs the main looper until every AsyncTask has finished and its result has been handled. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pending.get() == 0) {
                shadowOf(Looper.getMainLooper()).idle();
                if (pending.get() == 0) {
                    return;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("the app's server calls did not finish");
    }

    /** Logs in through MainActivity's auto-login, as the app does at start, and opens the list it starts. */
    protected static <T extends Activity> T login(String usuario, String senha, Class<T> lista) {
        prefs().edit().putString("usu", usuario).putString("sen", senha).putString("aut", "true").commit();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        Intent intent = next(main);
        if (!intent.getComponent().getClassName().equals(lista.getName())) {
            intent = new Intent(main, lista);
        }
        return open(lista, intent);
    }

    /** The intent the activity started last; fails when it started none. */
    protected static Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        return intent;
    }

    /** Creates, starts and resumes the activity for that intent, and lets its first server calls finish. */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Opens the screen that the activity started last, which must be of that type. */
    protected static <T extends Activity> T openNext(Activity from, Class<T> type) {
        Intent intent = next(from);
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            fail("started " + intent.getComponent().getClassName() + ", not " + type.getName());
        }
        return open(type, intent);
    }

    /** Clicks the view and lets the server calls it starts finish. */
    protected static void click(View view) {
        view.performClick();
        settle();
    }

    /** Title and message of the alert shown last, as "title: message". */
    protected static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no alert was shown", dialog);
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    /** The first view under root (itself included) whose text is that text, or null. */
    protected static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
