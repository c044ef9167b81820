package de.meldenia.acticonapp;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import zeitserver.ZeitServer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Shared test helpers: a fresh Globals state for every test, and waiting on the main looper. */
public abstract class AppTestSupport {

    @Before
    public void resetGlobals() throws Exception {
        URL classes = new java.io.File("target/classes").toURI().toURL();
        try (URLClassLoader fresh = new URLClassLoader(new URL[]{classes}, ClassLoader.getPlatformClassLoader())) {
            Class<?> pristine = fresh.loadClass(Globals.class.getName());
            for (Field f : Globals.class.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Field p = pristine.getDeclaredField(f.getName());
                p.setAccessible(true);
                if (f.getName().equals("optionen") || f.getName().equals("userData")) {
                    copyFields(p.get(null), f.get(null));
                } else if (!Modifier.isFinal(f.getModifiers())) {
                    f.set(null, p.get(null));
                }
            }
        }
        Globals.getInstance().socketTrennen();
    }

    protected ZeitServer server;

    /** Starts the server stand-in from stubs/ and points the app's settings at it. */
    protected void startServer() throws Exception {
        startServer(java.nio.file.Paths.get("stubs/zeitserver.txt"));
    }

    protected void startServer(java.nio.file.Path data) throws Exception {
        server = ZeitServer.start(0, data);
        RuntimeEnvironment.getApplication().getSharedPreferences("ACAppPrefs", 0).edit()
                .putString("SERVERIP", "127.0.0.1").putInt("SERVERPORT", server.getPort())
                .putBoolean("SERVER_IS_DEFINED", true).commit();
    }

    private java.net.ServerSocket relay;

    /** Set once the relay holds a "KST-d" request. */
    protected static volatile boolean requestHeld;

    /**
     * A slow network between the app and the stand-in, from the next connect on: the request for
     * the cost-centre list ("KST-d") takes 2 s to get through, and what the app sends meanwhile
     * arrives with it, as TCP may join writes. Requests have no end mark, so a server can't tell
     * two joined requests apart.
     */
    protected void startSlowRelay() throws Exception {
        relay = new java.net.ServerSocket(0);
        int port = server.getPort();
        Globals.SERVERPORT = relay.getLocalPort();
        requestHeld = false;
        daemon(() -> {
            while (true) {
                java.net.Socket app = relay.accept(), zeit = new java.net.Socket("127.0.0.1", port);
                daemon(() -> relayOn(app, zeit, true));
                daemon(() -> relayOn(zeit, app, false));
            }
        });
    }

    private interface Pump {
        void run() throws Exception;
    }

    private static void daemon(Pump pump) {
        Thread t = new Thread(() -> {
            try {
                pump.run();
            } catch (Exception closed) {
                // the app, the stand-in or the test closed the connection
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static void relayOn(java.net.Socket from, java.net.Socket to, boolean fromApp) throws Exception {
        byte[] buf = new byte[8192];
        java.io.InputStream in = from.getInputStream();
        for (int n; (n = in.read(buf)) > 0; ) {
            if (fromApp && new String(buf, 0, Math.min(n, 5), "ISO-8859-1").equalsIgnoreCase("KST-d")) {
                requestHeld = true;
                Thread.sleep(2000);
                n += in.read(buf, n, Math.min(in.available(), buf.length - n));
            }
            to.getOutputStream().write(buf, 0, n);
        }
        to.close();
    }

    @After
    public void stopServer() throws Exception {
        Globals.getInstance().socketTrennen();
        if (server != null) server.close();
        if (relay != null) relay.close();
    }

    /**
     * Test code only: opens the session as Client._try_connect and the handshake of the connect
     * do, reads version and settings, then sets the licence bits that the stand-in never grants,
     * and hands on as the connect does after its licence check.
     */
    protected static void openSession(int appLevel) throws Exception {
        Globals g = Globals.getInstance();
        g.setSocket(true);
        g.setBufferedReader(new BufferedReader(new InputStreamReader(g.getSocket().getInputStream())));
        g.setBinReader(new DataInputStream(g.getSocket().getInputStream()));
        g.setBufferedWriter(new DataOutputStream(g.getSocket().getOutputStream()));
        Globals.isConnected = true;
        Client c = new Client("", "anmelden");
        String greeting = c._getData(false);
        Globals.MISC_SOCKSIZE = Integer.parseInt(greeting.substring(1, 5));
        Globals._IsRandomID = true;
        c._sendData(Funktionen.Encrypt("LOGID=" + (Integer.parseInt(greeting.split("=")[1]) ^ 0x2991c)));
        if (!c._getData(false).contains("OK")) throw new AssertionError("LOGID refused");
        c._sendData("VERSIONSINFO");
        Globals.SERVERVERS = c._getData(false).split("\\|")[1];
        Globals.SERVERVERS_PfSt = Integer.parseInt(Globals.SERVERVERS.split("\\.")[1]);
        Globals.SERVERVERS_3 = Integer.parseInt(Globals.SERVERVERS.split("\\.")[2]);
        c._sendData("READCFG:24,149,132,31,23,32,121,136");
        String[] cfg = c._getData(false).split("\\|");
        byte[] v = new byte[8];
        for (int i = 0; i < 8; i++) v[i] = Byte.parseByte(cfg[i].split("=")[1]);
        Globals.optionen.ze = v[0];
        Globals.optionen.pc_workflow = v[1];
        Globals.optionen.app_level = (byte) appLevel;
        Globals.optionen.projekt = v[3];
        Globals.optionen.zk = v[4];
        Globals.optionen.kostenstelle = v[5];
        Globals.optionen.mobile_ze = v[6];
        Globals.optionen.oem = v[7];
        Globals.location_allowed = Funktionen._get_bit_EQ_Byte(Globals.optionen.app_level, 4);
        Globals.IS_CONNECTING = false;
        if (Globals._check_dienstgaenge) {
            Globals.DO_DIENSTGANGHOLEN = true;
        } else if (Globals.isAngemeldet) {
            Globals.DO_AUTOLOGIN = true;
        } else {
            Globals.DO_LOCATIONLISTENER = true;
            Globals.lockMenu = false;
        }
        MainActivity._updateStatus("", true);
    }

    /** The licence bits for base, projects and guard tour. */
    protected static final int LICENCE = 1 | 2 | 8;

    /** Starts the activity that the given one started last, as Android would. */
    protected static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("not started: " + type.getSimpleName());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected ActivityController<MainActivity> mainController;
    protected MainActivity main;

    /** Starts the main screen, as the launcher does. */
    protected void startMain() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
    }

    protected String status() {
        return ((TextView) main.findViewById(R.id.infoLineTextView)).getText().toString();
    }

    /** Taps "Anmelden" and sends the login form. */
    protected LoginActivity login(String user, String password) {
        main.findViewById(R.id.btnAnmelden).performClick();
        LoginActivity login = next(main, LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_user)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }

    /** Behind the licence check: session opened, the person logged in, back on the main screen. */
    protected void loggedIn(String user, String password) throws Exception {
        openSession(LICENCE);
        waitIdle();
        waitFor(login(user, password)::isFinishing);
        mainController.pause().resume();
        waitIdle();
    }

    protected ZeitServer.Buchung lastBooking() {
        List<ZeitServer.Buchung> all = server.getBuchungen();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Taps a button that opens a screen, and waits until the screen's requests are done. */
    protected void open(int id) {
        tap(id);
        waitIdle();
    }

    protected void tap(int id) {
        View v = main.findViewById(id);
        assertTrue("enabled: " + main.getResources().getResourceEntryName(id), v.isEnabled());
        v.performClick();
    }

    /** Scans a code through the scan button and ScanCodeActivity, then returns to the main screen. */
    protected void scan(int button, String code) {
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        tap(button);
        ScanCodeActivity scanner = next(main, ScanCodeActivity.class);
        scanner.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        assertTrue(scanner.isFinishing());
        mainController.pause().resume();
    }

    /** Types the start of an entry and taps it in the drop-down list, as a user does. */
    protected void pick(int id, String item) {
        AutoCompleteTextView input = main.findViewById(id);
        input.setText(item);
        ListAdapter adapter = input.getAdapter();
        waitFor(() -> adapter.getCount() > 0 && adapter.getItem(0).toString().startsWith(item));
        input.setText(adapter.getItem(0).toString());
        input.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    /** Answers the latest dialog with its positive button. */
    protected static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    protected static List<String> offlineFile() throws Exception {
        return java.nio.file.Files.readAllLines(java.nio.file.Paths.get(Globals.OFFLINE_NAME));
    }

    private static void copyFields(Object from, Object to) throws Exception {
        for (Field f : to.getClass().getDeclaredFields()) {
            Field p = from.getClass().getDeclaredField(f.getName());
            p.setAccessible(true);
            f.setAccessible(true);
            f.set(to, p.get(from));
        }
    }

    /** Waits until the app has no request running or pending, for half a second in a row. */
    public static void waitIdle() {
        int[] quiet = {0};
        waitFor(() -> {
            boolean idle = !Globals.isSocketBusy && !Globals.lockMenu && !Globals.DO_DIENSTGANGHOLEN && !Globals.DO_AUTOLOGIN
                    && !Globals.DO_KOSTENSTELLENHOLEN && !Globals.DO_GETCURRENTKST && !Globals.DO_GETCURRENTPRJ
                    && !Globals.DO_LOCATIONLISTENER && !Globals.DO_SEND_OFFLBUCH && !Globals.DO_SHORTCUT;
            quiet[0] = idle ? quiet[0] + 1 : 0;
            return quiet[0] >= 5;
        });
    }

    /** Runs the main looper (and its clock) until the condition holds, at most 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
