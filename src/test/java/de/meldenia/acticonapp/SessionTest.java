/*
 * Robolectric tests that run MainActivity, LoginActivity, pwdChange and PwdrActivity against the
 * server that startServer brings up before each test. Work the app does in the background is
 * awaited with waitFor conditions before anything is asserted. The tests follow a connect from the
 * floating button, a login with a right and a wrong password, the saved login that logs in again
 * on the next start, and password change and reset. Results are read from the status line,
 * Globals, shared preferences, field errors and the latest dialog. Several tests clear static
 * state with resetGlobals and build a new MainActivity, so that what they check can only come from
 * storage.
 */
package de.meldenia.acticonapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Connect, login, automatic login, password change and reset against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppTestSupport {

    @Before
    public void startApp() throws Exception {
        startServer();
        startMain();
    }

    @Test
    public void connectFromTheFloatingButtonEndsAtTheLicenceCheck() {
        main.findViewById(R.id.fab).performClick();
        // Waits for both the end of the connect and the licence error in the status line; the
        // asserts below then find the app offline with its socket dropped.
        waitFor(() -> !Globals.IS_CONNECTING && status().contains(main.getString(R.string.err_keine_applizenz)));
        System.out.println("Main screen after the connect: " + status());
        assertTrue(status().startsWith("Offline"));
        assertNull(Globals.getInstance().getSocket());
        assertFalse(Globals.isConnected);
        // The server version was still stored, although the connect ended offline.
        assertEquals("1.33.150", Globals.SERVERVERS);
    }

    @Test
    public void connectTappedWhileARequestWaitsForItsAnswerRunsToItsEnd() throws Exception {
        startSlowRelay();
        openSession(LICENCE);
        waitIdle();
        waitFor(login("anna", "geheim")::isFinishing);
        // Proceeds once startSlowRelay's flag shows a request is being held back.
        waitFor(() -> requestHeld);
        Thread.sleep(100); // the cost-centre task now waits in its read
        // The connect is tapped while that request still has no answer; the test expects the
        // connect to run to the licence check anyway and leave no socket behind.
        main.findViewById(R.id.fab).performClick();
        waitFor(() -> !Globals.IS_CONNECTING);
        waitIdle();
        assertEquals("the connect read the settings and stopped at the licence check", 0, Globals.optionen.app_level);
        assertNull(Globals.getInstance().getSocket());
    }

    @Test
    public void connectEndsOfflineWhenTheServerHangsUp() throws Exception {
        // Port 0 picks a free port; the socket listens on loopback only.
        try (ServerSocket hangsUp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread t = new Thread(() -> {
                try {
                    // The loop ends when the try-with-resources closes hangsUp, which makes accept
                    // throw the IOException that is caught below.
                    while (true) {
                        // Each connection gets 1123 bytes, fewer than the 2047 the greeting
                        // announces, and is then closed, so the app meets the end of the stream
                        // part way through its first read.
                        try (Socket s = hangsUp.accept()) {
                            // a greeting for a larger socket, then part of its rest, and the server hangs up
                            s.getOutputStream().write(Arrays.copyOf("#2047|LOGID=123456".getBytes(), 1023 + 100));
                        }
                    }
                } catch (IOException closed) {
                }
            });
            // A daemon thread cannot keep the test JVM alive if the loop is still blocked in
            // accept.
            t.setDaemon(true);
            t.start();
            // Points the app at this socket instead of the server started in startApp.
            Globals.SERVERPORT = hangsUp.getLocalPort();
            main.findViewById(R.id.fab).performClick();
            // Also waits for isSocketBusy to clear, so the socket assertion sees the final state
            // rather than one in progress.
            waitFor(() -> !Globals.IS_CONNECTING && !Globals.isSocketBusy);
            assertTrue(status().startsWith("Offline"));
            assertNull(Globals.getInstance().getSocket());
        }
    }

    @Test
    public void loginSavesTheLoginAndShowsThePersonalMessage() throws Exception {
        openSession(LICENCE);
        // Logs in only once the errand list has arrived and lockMenu is cleared.
        waitFor(() -> Globals.dienstgaengeList != null && !Globals.lockMenu);
        LoginActivity login = login("anna", "geheim");
        waitFor(login::isFinishing);
        // Pause and resume give MainActivity an onResume after LoginActivity finished, as on
        // returning from that screen; the status line is checked after it.
        mainController.pause().resume();
        // The status is passed as the message, so a failure shows the actual text.
        assertTrue(status(), status().startsWith("Online. anna\nAbwesend"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The dialog shows the message field that came with the login answer.
        assertEquals("Willkommen, Anna!", message.getText().toString());

        // the next start reads the saved login back
        resetGlobals();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Globals.isAngemeldet);
        assertEquals("anna", Globals.angemeldetAls);
        assertEquals(1001L, Globals.userData._02_ausweisnr);
        assertEquals("L", Globals.userData._05_WF_Recht);
        assertEquals(1, Globals.userData._06_persIndex);
        assertTrue(Globals.userData._persdata_ze && Globals.userData._persdata_tour && !Globals.userData._offline_gesperrt);
        assertEquals("Runde Nord", Globals.wache_bezeichner);
    }

    @Test
    public void wrongPasswordIsRefusedAtTheField() throws Exception {
        openSession(LICENCE);
        waitIdle();
        LoginActivity login = login("anna", "falsch");
        EditText password = login.findViewById(R.id.login_password);
        waitFor(() -> password.getError() != null);
        assertEquals(login.getString(R.string.error_incorrect_password), password.getError().toString());
        assertFalse(Globals.isAngemeldet);
    }

    @Test
    public void savedLoginLogsInAutomatically() throws Exception {
        openSession(LICENCE);
        waitIdle();
        waitFor(login("anna", "geheim")::isFinishing);
        // Drops the first connection, so the second openSession starts a new session.
        Globals.getInstance().socketTrennen();

        resetGlobals();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Globals._check_dienstgaenge = false;
        openSession(LICENCE);
        // peekNextStartedActivity leaves the intent queued, so next can still take it and build
        // the LoginActivity that main started.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        LoginActivity login = next(main, LoginActivity.class);
        waitFor(login::isFinishing);
        // neuAngemeldet shows that the saved login ran on its own, with the user field filled from
        // storage.
        assertTrue(Globals.neuAngemeldet);
        assertEquals("anna", ((EditText) login.findViewById(R.id.login_user)).getText().toString());
    }

    @Test
    public void passwordChangeAndReset() throws Exception {
        openSession(LICENCE);
        waitIdle();
        waitFor(login("anna", "geheim")::isFinishing);
        waitIdle();

        // a wrong old password is refused
        pwdChange change = openPasswordChange();
        // The old password is wrong, so the server refuses it and the error lands on the
        // old-password field.
        fill(change, "falsch", "neu123");
        EditText old = change.findViewById(R.id.pwdc_pwd_o);
        waitFor(() -> old.getError() != null);
        assertEquals(main.getString(R.string.err_pwdc_nok), old.getError().toString());

        change = openPasswordChange();
        fill(change, "geheim", "neu123");
        waitFor(change::isFinishing);
        // The password saved under USER_B in ACAppUser, decoded with the line cipher, is now the
        // new one.
        assertEquals("neu123", Funktionen.Decrypt_and_Base64(main.getSharedPreferences("ACAppUser", 0).getString("USER_B", "")));
        // Logging in with the new password proves the server took the change too.
        waitFor(login("anna", "neu123")::isFinishing);
        waitIdle();

        // Home pressed while a change runs: the screen is gone, the change is still reported
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_pwdc));
        // Built through a controller rather than next, so the test keeps a handle on which it can
        // call pause.
        ActivityController<pwdChange> running = Robolectric.buildActivity(pwdChange.class, shadowOf(main).getNextStartedActivity()).setup();
        fill(running.get(), "neu123", "neu456");
        // Pauses the screen right after the save click, without waiting for the server's answer.
        running.pause();
        // The success text still reaches main's status line after the change screen went away.
        waitFor(() -> status().endsWith(main.getString(R.string.msg_pwdc_ok)));
        waitFor(login("anna", "neu456")::isFinishing);
        waitIdle();

        change = openPasswordChange();
        // The second button on the change screen opens the reset screen, which main then starts.
        change.findViewById(R.id.pwdr_button2).performClick();
        PwdrActivity reset = next(main, PwdrActivity.class);
        reset.findViewById(R.id.pwdr_button).performClick();
        waitFor(reset::isFinishing);
        // The reset's success message ends the status line.
        assertTrue(status().endsWith(main.getString(R.string.msg_pwdr_ok)));
        // After the reset the last password no longer works, so the password field gets an error.
        LoginActivity refused = login("anna", "neu456");
        EditText password = refused.findViewById(R.id.login_password);
        waitFor(() -> password.getError() != null);

        // without a connection the change is refused, not reported as done
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_server_disconnect));
        change = openPasswordChange();
        fill(change, "geheim", "neu789");
        EditText oldField = change.findViewById(R.id.pwdc_pwd_o);
        waitFor(() -> oldField.getError() != null);
        assertEquals(main.getString(R.string.err_verbindung_verloren), oldField.getError().toString());
        // The screen stays open after the refusal rather than finishing.
        assertFalse(change.isFinishing());
    }

    /**
     * Opens the change screen through main's menu and builds the pwdChange activity that main
     * started.
     */
    private pwdChange openPasswordChange() {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_pwdc));
        return next(main, pwdChange.class);
    }

    /**
     * Fills the old password, then the same new value in both new-password fields, and clicks
     * save; callers wait for the outcome themselves.
     */
    private static void fill(pwdChange change, String old, String neu) {
        ((EditText) change.findViewById(R.id.pwdc_pwd_o)).setText(old);
        ((EditText) change.findViewById(R.id.pwdc_pwd_n)).setText(neu);
        ((EditText) change.findViewById(R.id.pwdc_pwd_nr)).setText(neu);
        change.findViewById(R.id.savebtn).performClick();
    }
}
