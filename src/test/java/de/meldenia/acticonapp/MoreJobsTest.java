/*
 * Runs the remaining jobs of the main activity, time accounts, doors, guard tour, log-out and the
 * back button, against a server started before each test, with the NFC feature declared before the
 * main activity starts. Most tests log in, drive a view through the support helpers and wait for
 * the status line, then check server records, Globals, stored preferences or the offline file.
 * settingsFromAQrCode stands apart: it runs Einstellungen and ScanCodeActivity on their own and
 * checks that a scanned settings line fills the form and is saved to ACAppPrefs.
 */
package de.meldenia.acticonapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.File;
import java.time.LocalTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Time accounts, doors, guard tour, settings by QR code, log out, disconnect and back button. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest extends AppTestSupport {

    @Before
    public void startApp() throws Exception {
        startServer();
        // The NFC feature is declared before startMain; the guard-tour test turns the adapter
        // itself on later.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        startMain();
    }

    /**
     * Reads the message text of the newest dialog; callers only use it once a dialog exists.
     */
    private String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void timeAccountShowsTheValueComputedFromTheBookings() throws Exception {
        loggedIn("bernd", "passwort");
        open(R.id.btnKommen);
        main.findViewById(R.id.ko_veraenderteZeit_radioButton).performClick();
        ((EditText) main.findViewById(R.id.zeitEditText)).setText("00:00");
        tap(R.id.btnZE_OK);
        waitFor(() -> status().contains(main.getString(R.string.status_Kommenbuchung)));
        waitIdle();

        open(R.id.btnZeitkonten);
        Button first = main.findViewById(R.id.btnZeitk_1);
        assertEquals("Anwesenheit", first.getText().toString());
        // Three account buttons are shown and the fourth is hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnZeitk_3).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnZeitk_4).getVisibility());
        // The minute can change during the wait, so any value from before to after is accepted;
        // with before 600 and after 601, both "10:00" and "10:01" pass.
        int before = LocalTime.now().toSecondOfDay() / 60;
        tap(R.id.btnZeitk_1);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogMessage().startsWith("Anwesenheit"));
        int after = LocalTime.now().toSecondOfDay() / 60;
        String shown = dialogMessage();
        boolean matches = false;
        for (int m = before; m <= after; m++) matches |= shown.equals(String.format("Anwesenheit: %d:%02d Std.", m / 60, m % 60));
        assertTrue(shown, matches);
    }

    @Test
    public void doorOpenerOpensTheChosenDoor() throws Exception {
        loggedIn("anna", "geheim");
        open(R.id.btnTueroeffner);
        assertEquals("Haupteingang", ((Button) main.findViewById(R.id.btnTuer_1)).getText().toString());
        // The second door button is hidden, while the first and third carry door names.
        assertEquals(View.GONE, main.findViewById(R.id.btnTuer_2).getVisibility());
        assertEquals("Tiefgarage", ((Button) main.findViewById(R.id.btnTuer_3)).getText().toString());
        tap(R.id.btnTuer_3);
        confirm();
        waitFor(() -> status().contains(main.getString(R.string.info_tueroeffner_ok)));
        // The server recorded exactly one opening.
        assertEquals("[1:2]", server.getTuerOeffnungen().toString());

        // a door the person doesn't have stays shut
        Globals.tuer_index = 1;
        // With tuer_index 1, the hidden door, a Client sends the door request directly past the
        // UI, and the server refuses it, so the opening count stays at 1.
        new Client("", "persdoors").executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(() -> status().contains(main.getString(R.string.info_tueroeffner_err) + " Index=1"));
        assertEquals(1, server.getTuerOeffnungen().size());
    }

    @Test
    public void guardTourBooksTagsOnlineAndOffline() throws Exception {
        loggedIn("anna", "geheim");
        shadowOf(NfcAdapter.getDefaultAdapter(main)).setEnabled(true);
        // The adapter is enabled before the pause and resume, so main sees it when it resumes.
        mainController.pause().resume();
        waitIdle();
        open(R.id.btnWache);
        assertEquals("Wachrundgang: Runde Nord", ((TextView) main.findViewById(R.id.titelWache)).getText().toString());
        tap(R.id.btn_wache_scan);
        // Starting a scan makes main the activity the adapter dispatches tags to.
        assertEquals(main, shadowOf(MainActivity.nfcAdapter).getEnabledActivity());
        // The tag ID is read least significant byte first: {2, 1} gives 2 + 1·256 = 258.
        mainController.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{2, 1}));
        waitFor(() -> status().contains(main.getString(R.string.msg_wache_erfolg, "258")));
        assertEquals("WACH 258", lastBooking().type + " " + lastBooking().info);
        waitIdle();
        open(R.id.btnWache);
        assertTrue(((TextView) main.findViewById(R.id.textView_wache_buchungen)).getText().toString().contains("Tag 258"));

        // a UID of seven bytes reads as one number
        mainController.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{0, 0, 0, 0, 1, 0, 0}));
        // The same order gives 1·256⁴ = 4294967296 for the fifth byte set.
        waitFor(() -> "4294967296".equals(lastBooking().info));
        waitIdle();

        // a UID of five bytes can't be read
        mainController.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{1, 2, 3, 4, 5}));
        // A five-byte ID is refused and noted in the status.
        assertTrue(status().endsWith(main.getString(R.string.err_wache_uid)));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_server_disconnect));
        mainController.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{9}));
        waitFor(() -> status().contains(main.getString(R.string.status_Offline_wach_Buchung)));
        // Offline, the tag is stored as a WACH line with ID 9 in the offline file.
        assertTrue(Funktionen.Decrypt_and_Base64(offlineFile().get(0)).startsWith("1|WACH|9|"));
    }

    @Test
    public void settingsFromAQrCode() {
        ActivityController<Einstellungen> controller = Robolectric.buildActivity(Einstellungen.class, new Intent().putExtra("key", "Offline.")).setup();
        Einstellungen settings = controller.get();
        shadowOf(settings.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        settings.findViewById(R.id.qrcode_btn).performClick();
        // The pause stands for the scanner taking over; the settings activity must not finish
        // meanwhile.
        controller.pause();
        assertFalse(settings.isFinishing());
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ScanCodeActivity scanner = Robolectric.buildActivity(ScanCodeActivity.class, intent).setup().get();
        // The fields go to host, port, login flag (0 leaves the box unchecked), socket speed, and
        // the two values saved as maxERV and maxRV.
        scanner.handleResult(new Result("zeitserver.example|4711|0|3|12|25", null, null, BarcodeFormat.QR_CODE));
        controller.resume();
        assertEquals("zeitserver.example", ((EditText) settings.findViewById(R.id.server_host)).getText().toString());
        assertEquals("4711", ((EditText) settings.findViewById(R.id.server_port)).getText().toString());
        assertFalse(((CheckBox) settings.findViewById(R.id.cB_Anmeldung)).isChecked());
        // The seek bar shows the speed less one: 3 in the code gives progress 2, and saving stores
        // 3 again.
        assertEquals(2, ((SeekBar) settings.findViewById(R.id.maxSocketSpeed_seekbar)).getProgress());
        settings.findViewById(R.id.savebtn).performClick();
        android.content.SharedPreferences prefs = settings.getSharedPreferences("ACAppPrefs", 0);
        assertEquals("zeitserver.example", prefs.getString("SERVERIP", ""));
        assertEquals(4711, prefs.getInt("SERVERPORT", 0));
        assertFalse(prefs.getBoolean("SAVE_USER_LOGIN", true));
        assertEquals(3, prefs.getInt("maxSoSp", 0));
        assertEquals(12, prefs.getInt("maxERV", 0));
        assertEquals(25, prefs.getInt("maxRV", 0));
    }

    @Test
    public void logOutAndDeleteData() throws Exception {
        loggedIn("anna", "geheim");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_server_disconnect));
        open(R.id.btnKommen);
        tap(R.id.btnZE_OK);
        waitFor(() -> status().contains(main.getString(R.string.status_Offline_Kommenbuchung)));
        assertEquals(1, offlineFile().size());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_anmeldedaten_loeschen));
        // The menu item opens view "abmelden", where the user chooses what to delete.
        assertEquals("abmelden", Globals.activeView);
        for (int box : new int[]{R.id.checkBox_del_offline, R.id.checkBox_del_dg_list, R.id.checkBox_del_kst_list, R.id.checkBox_del_prj_list}) {
            // Ticks the boxes for offline bookings, errands, cost centres and projects, so each
            // deletion is reported.
            main.findViewById(box).performClick();
        }
        tap(R.id.btnAbmelden_OK);
        for (int text : new int[]{R.string.msg_anmeldedaten_entfernt, R.string.msg_offlinebuch_geloescht, R.string.msg_DG_list_geloescht,
                R.string.msg_KST_list_geloescht, R.string.msg_PRJ_list_geloescht}) {
            assertTrue(status(), status().contains(main.getString(text)));
        }
        assertFalse(Globals.isAngemeldet);
        assertTrue(main.getSharedPreferences("ACAppUser", 0).getAll().isEmpty());
        assertTrue(main.getSharedPreferences("ACAppDG", 0).getAll().isEmpty());
        assertTrue(main.getSharedPreferences("ACAppWEKO", 0).getAll().isEmpty());
        // The offline file is emptied to length 0 rather than removed.
        assertEquals(0, new File(Globals.OFFLINE_NAME).length());
        assertNull(Globals.dienstgaengeList);
        assertNull(Globals.kostenstellenList);
    }

    @Test
    public void disconnectAndTheBackButton() throws Exception {
        loggedIn("anna", "geheim");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_server_disconnect));
        // Disconnecting drops the socket.
        assertNull(Globals.getInstance().getSocket());
        assertTrue(status(), status().startsWith("Offline. anna"));

        open(R.id.btnKommen);
        // The first back press leaves the booking view for the main view.
        main.onBackPressed();
        assertEquals(View.VISIBLE, main.findViewById(R.id.include_main).getVisibility());
        main.onBackPressed();
        // From the main view, each press counts down the toast (2, then 1), and only the third
        // press finishes the activity.
        assertEquals(main.getString(R.string.msg_exit_app, 2), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertEquals(main.getString(R.string.msg_exit_app, 1), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
