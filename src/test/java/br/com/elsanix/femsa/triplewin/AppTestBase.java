package br.com.elsanix.femsa.triplewin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.AppServer;

/**
 * Runs the app under Robolectric against the server stand-in, started with fresh data for each
 * test class (or, with -Dstandin.port=N, one already running on that port), reached as the app's
 * HTTPS proxy, whose certificate the JVM trusts. TLS is the JVM's own on both sides: Conscrypt as
 * first security provider breaks the JVM's TLS server that the stand-in runs in the same process.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestBase {
    protected static AppServer server;
    private static final ExecutorService THREADS = Executors.newCachedThreadPool();
    private static final AtomicInteger pending = new AtomicInteger();
    /** Each test's temporary folder, for the pictures it picks (picture()). */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        String port = System.getProperty("standin.port");
        if (port == null) {
            server = AppServer.start(0);
            port = String.valueOf(server.port());
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("javax.net.ssl.trustStore", AppServer.CERTIFICADO);
        System.setProperty("javax.net.ssl.trustStorePassword", AppServer.SENHA);
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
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

    /** Opens the screen for that intent, then recreates it from its saved state, as a rotation does; returns the new one. */
    protected static <T extends Activity> T rotated(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        settle();
        screen.recreate();
        settle();
        return screen.get();
    }

    /** Opens the screen that the activity started last, which must be of that type. */
    protected static <T extends Activity> T openNext(Activity from, Class<T> type) {
        Intent intent = next(from);
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            fail("started " + intent.getComponent().getClassName() + ", not " + type.getName());
        }
        return open(type, intent);
    }

    /** Picks that item of the screen's drawer and returns the intent it started, which is MainActivity's. */
    protected static Intent menu(Activity screen, int item) {
        ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        Intent intent = next(screen);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Clicks the view and lets the server calls it starts finish. */
    protected static void click(View view) {
        view.performClick();
        settle();
    }

    /** Clicks the field, which opens the shared spinner's dialog, and chooses that item there, as the user does. */
    protected static void pick(View field, String item) {
        click(field);
        ListView items = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(item)) {
                items.performItemClick(null, i, items.getItemIdAtPosition(i));
                settle();
                return;
            }
        }
        fail(item + " is not offered");
    }

    /** Clicks the field, which opens the shared spinner's dialog, and leaves it with Back. */
    protected static void cancelPick(View field) {
        click(field);
        ShadowDialog.getLatestDialog().cancel();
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

    /** The text of the TextView with that id on the screen. */
    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with that id under the view. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row (constraintLayout_item) of a list screen's two lists that shows that text, e.g. a service's name. */
    protected static View row(Activity list, String text) {
        View v = findText(list.findViewById(R.id.listView_lista), text);
        if (v == null) {
            v = findText(list.findViewById(R.id.listView_lista2), text);
        }
        assertNotNull(text + " is not listed", v);
        while (v.getId() != R.id.constraintLayout_item) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Clicks the row that shows that text and returns the intent it started. */
    protected static Intent clickRow(Activity list, String text) {
        click(row(list, text));
        return next(list);
    }

    /** Clicks the row that shows that text and opens the screen it starts, which must be of that type. */
    protected static <T extends Activity> T openRow(Activity list, String text, Class<T> type) {
        click(row(list, text));
        return openNext(list, type);
    }

    /** The row of the screen's material list (listView_lista) that shows that name. */
    protected static View materialRow(Activity screen, String name) {
        ViewGroup list = screen.findViewById(R.id.listView_lista);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), name) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("material not listed: " + name);
    }

    /** Clicks the positive button of the alert shown last: OK, or Galeria where the app asks for a picture's source. */
    protected static void ok() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no alert was shown", dialog);
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** The camera and storage permissions that the screens' picture buttons ask for. */
    protected static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Grants the camera and storage permissions that the screens' picture buttons ask for. */
    protected static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /** A new file of that name in the test's temporary folder, holding the stand-in's seed picture, to pick from the gallery. */
    protected File picture(String name) throws IOException {
        File file = folder.newFile(name);
        Files.copy(Paths.get("stubs", "server", "standin", "foto.png"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    /** The material with that id in the service's cluster (wanted or not), from the stand-in's data. */
    protected static JSONObject material(JSONObject service, String id) throws JSONException {
        for (String list : new String[] {"materiais_obrigatorios", "materiais_nao_obrigatorios"}) {
            JSONArray materials = service.getJSONObject("cluster").getJSONArray(list);
            for (int i = 0; i < materials.length(); i++) {
                if (materials.getJSONObject(i).getString("id").equals(id)) {
                    return materials.getJSONObject(i);
                }
            }
        }
        throw new AssertionError("no material " + id);
    }

    /** The address that the Downloads app gives a file picked there, whose document id is "raw:" and its path. */
    protected static Uri downloadsDocument(File file) {
        ProviderInfo downloads = new ProviderInfo();
        downloads.authority = "com.android.providers.downloads.documents";
        downloads.packageName = "com.android.providers.downloads";
        downloads.name = "com.android.providers.downloads.DownloadStorageProvider";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(downloads);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForProvider(
                new ComponentName(downloads.packageName, downloads.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        return DocumentsContract.buildDocumentUri(downloads.authority, "raw:" + file.getPath());
    }

    /** A local server that takes connections and answers none, as one too slow to wait for; it closes itself after 5 s. */
    protected static ServerSocket slowServer() throws IOException {
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    socket.close();
                } catch (IOException e) {
                    // closed already
                }
            }
        }, 5000);
        return socket;
    }

    /** The bytes the stand-in serves at that address, e.g. an uploaded file's. */
    protected static byte[] download(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
