/*
 * Runs the booking jobs of the main activity end to end under Robolectric, each test logging in,
 * opening a booking view, tapping its OK button and polling with waitFor until the status line,
 * Globals and the server's recorded bookings show the expected result. Several tests rely on an
 * order of steps inside them: Kommen before Gehen, project start before interrupt and end, and a
 * disconnect before offline bookings, which a later session and login send on. Shared state lives
 * in the static Globals, which tests read and at times set directly to force a case such as a full
 * offline store or a locked account.
 */
package de.meldenia.acticonapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import zeitserver.ZeitServer;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The booking jobs from the main screen through Client to the server stand-in and back. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest extends AppTestSupport {

    /**
     * Runs before each test, so every test gets its own server and main activity; the server is
     * started first.
     */
    @Before
    public void startApp() throws Exception {
        startServer();
        startMain();
    }

    @Test
    public void kommenAndGehenWithServerTime() throws Exception {
        loggedIn("anna", "geheim");
        open(R.id.btnKommen);
        // Both the time field and the OK button are filled in asynchronously after the view opens,
        // so the test polls for both before tapping.
        waitFor(() -> ((EditText) main.findViewById(R.id.zeitEditText)).length() > 0 && main.findViewById(R.id.btnZE_OK).isEnabled());
        tap(R.id.btnZE_OK);
        waitFor(() -> status().contains(main.getString(R.string.status_Kommenbuchung) + " OK."));
        assertEquals("KO", lastBooking().type);
        // The term ± is expected for a booking taken with the server's time, while
        // gehenWithEnteredDateAndTime expects + for a time typed in by the user.
        assertEquals("\u00b1", lastBooking().term);
        // A successful booking takes the app back to the main view.
        assertEquals("main", Globals.activeView);
        assertTrue(status(), status().contains("Anwesend seit"));

        open(R.id.btnGehen);
        TextView list = main.findViewById(R.id.textView_buchungen);
        // The Gehen view lists earlier bookings, and the Kommen just made shows up in it as "KO
        // ZE".
        waitFor(() -> list.getText().toString().contains("KO ZE"));
        assertEquals(main.getString(R.string.title_content_gehen), ((TextView) main.findViewById(R.id.titelBuchung)).getText().toString());
        waitFor(() -> main.findViewById(R.id.btnZE_OK).isEnabled());
        tap(R.id.btnZE_OK);
        waitFor(() -> status().contains(main.getString(R.string.status_Gehenbuchung) + " OK."));
        assertEquals("GE", lastBooking().type);
        assertTrue(status(), status().contains("Abwesend seit"));
    }

    @Test
    public void gehenWithEnteredDateAndTime() throws Exception {
        loggedIn("bernd", "passwort");
        // The test needs bernd's account to allow entered times, so it checks that before it uses
        // the pickers.
        assertTrue(Globals.getBuchungenMitEingabe());
        open(R.id.btnGehen);
        waitFor(() -> ((EditText) main.findViewById(R.id.datumEditText)).length() > 0 && main.findViewById(R.id.btnZE_OK).isEnabled());
        // Choosing the changed-time option comes first, so the date and time fields take the
        // values from the pickers.
        main.findViewById(R.id.ko_veraenderteZeit_radioButton).performClick();
        main.findViewById(R.id.datumEditText).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDateTime yesterday = LocalDateTime.now().minusDays(1);
        // DatePickerDialog counts months from zero while java.time counts from one, so March (3)
        // goes in as 2.
        date.updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        main.findViewById(R.id.zeitEditText).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(16, 45);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the pending tasks that carry the picker results into the
        // fields before OK is tapped.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tap(R.id.btnZE_OK);
        waitFor(() -> lastBooking() != null && !Globals.isSocketBusy);
        assertEquals("GE", lastBooking().type);
        assertEquals("+", lastBooking().term);
        // The booking holds yesterday's date at 16:45, which shows that both picker results
        // reached the request.
        assertEquals(yesterday.toLocalDate().atTime(16, 45), lastBooking().when);
    }

    @Test
    public void gehenShortcutOpensTheAppAndTheGehenBooking() throws Exception {
        loggedIn("anna", "geheim");
        // Dropping the socket and resetting Globals makes the shortcut start like a cold launch.
        Globals.getInstance().socketTrennen();
        resetGlobals();

        GehenActivity shortcut = Robolectric.buildActivity(GehenActivity.class).setup().get();
        // Gaining focus makes GehenActivity start MainActivity; that started intent is reused to
        // build main, so main carries the shortcut's Gehen request.
        shortcut.onWindowFocusChanged(true);
        mainController = Robolectric.buildActivity(MainActivity.class, shadowOf(shortcut).getNextStartedActivity()).setup();
        main = mainController.get();
        openSession(LICENCE);
        // After the session opens, main starts LoginActivity; waiting for it to finish means the
        // login went through.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        LoginActivity login = next(main, LoginActivity.class);
        waitFor(login::isFinishing);
        // The pause and resume give main the return from login, where it acts on the pending Gehen
        // request and switches to view "ze".
        mainController.pause().resume();
        waitFor(() -> Globals.activeView.equals("ze"));
        assertEquals(main.getString(R.string.title_content_gehen), ((TextView) main.findViewById(R.id.titelBuchung)).getText().toString());
        waitFor(() -> main.findViewById(R.id.btnZE_OK).isEnabled());
        tap(R.id.btnZE_OK);
        waitFor(() -> lastBooking() != null && !Globals.isSocketBusy);
        assertEquals("GE", lastBooking().type);
    }

    @Test
    public void dienstgangLeaveAndReturn() throws Exception {
        loggedIn("anna", "geheim");
        Spinner errands = main.findViewById(R.id.dgSpinner);
        // The spinner holds three entries, and the "ic" value stored in ACAppDG is also 3, so the
        // stored list and the spinner agree.
        assertEquals(3, errands.getCount());
        assertEquals("Bankgang", errands.getItemAtPosition(1));
        assertEquals(3, ((Spinner) main.findViewById(R.id.mze_dgSpinner)).getCount());
        assertEquals(3, main.getSharedPreferences("ACAppDG", 0).getInt("ic", 0));

        open(R.id.btnDienstgang);
        waitFor(() -> main.findViewById(R.id.btnDG_OK).isEnabled() && Globals.activeView.equals("dg"));
        errands.setSelection(1);
        tap(R.id.btnDG_OK);
        waitFor(() -> status().contains(main.getString(R.string.status_dienstgangbuchung) + " (BANK) OK."));
        assertEquals("DG", lastBooking().type);
        assertEquals("BANK", lastBooking().info);

        open(R.id.btnDienstgang);
        waitFor(() -> main.findViewById(R.id.btnDG_OK).isEnabled() && Globals.activeView.equals("dg"));
        // an errand without a code is refused at the field
        errands.setSelection(2);
        tap(R.id.btnDG_OK);
        // The refusal shows as an error on kuerzelEditText rather than in the status line, and
        // nothing is sent.
        assertEquals(main.getString(R.string.err_alle_Felder_ausfuellen), ((EditText) main.findViewById(R.id.kuerzelEditText)).getError().toString());
        errands.setSelection(1);
        // radioButton2 switches from leaving to returning, so the next booking has type DK.
        main.findViewById(R.id.radioButton2).performClick();
        tap(R.id.btnDG_OK);
        waitFor(() -> status().contains(main.getString(R.string.status_dienstgangkommen_buchung)));
        assertEquals("DK", lastBooking().type);

        // the update asks first, then reloads the list
        open(R.id.btnDienstgang);
        waitFor(() -> main.findViewById(R.id.btn_DG_update).isEnabled() && !Globals.isSocketBusy);
        // Clearing the list lets the wait tell a fresh reload apart from the list already held.
        Globals.dienstgaengeList = null;
        tap(R.id.btn_DG_update);
        confirm();
        waitFor(() -> status().contains(main.getString(R.string.msg_dienstgaenge_aktualisiert)) && Globals.dienstgaengeList != null);
        assertEquals("ARZT,Arztbesuch", Globals.dienstgaengeList[0]);
    }

    @Test
    public void projectStartInterruptAndEnd() throws Exception {
        loggedIn("anna", "geheim");
        tap(R.id.btnProjekterfassung);
        open(R.id.btnPB);
        waitFor(() -> main.findViewById(R.id.pb_prj_Auswahl).isEnabled());
        assertEquals(2, Globals.projekteList.length);
        // The ternary yields -1 when ACAppPRJ is empty, so this fails unless the projects were
        // stored and the first project has two operations.
        assertEquals(2, main.getSharedPreferences("ACAppPRJ", 0).getAll().size() > 0 ? Globals.arbeitsgaengeList[0].length : -1);
        pick(R.id.pb_prj_Auswahl, "Montage Nord");
        pick(R.id.pb_ag_Auswahl, "Abbau");
        tap(R.id.btnPB_OK);
        // The status names 47112, the number the server gives for Montage Nord with Abbau, which
        // the booking also carries as info.
        waitFor(() -> status().contains(main.getString(R.string.status_PB_Buchung) + " (47112)"));
        assertEquals("PR_BE", lastBooking().type);
        assertEquals("47112", lastBooking().info);

        tap(R.id.btnProjekterfassung);
        open(R.id.btnPU);
        TextView current = main.findViewById(R.id.textView_aktuelles_Projekt);
        // The interrupt view shows the project started above, so the start must come first.
        waitFor(() -> current.getText().toString().contains("Montage Nord") && main.findViewById(R.id.btnPB_OK).isEnabled());
        tap(R.id.btnPB_OK);
        waitFor(() -> status().contains(main.getString(R.string.status_PU_Buchung)));
        assertEquals("PR_UN", lastBooking().type);

        tap(R.id.btnProjekterfassung);
        open(R.id.btnPE);
        waitFor(() -> main.findViewById(R.id.btnPB_OK).isEnabled());
        tap(R.id.btnPB_OK);
        waitFor(() -> status().contains(main.getString(R.string.status_PE_Buchung)));
        assertEquals("PR_EN", lastBooking().type);
    }

    @Test
    public void costCentreChange() throws Exception {
        loggedIn("anna", "geheim");
        open(R.id.btnWEKO);
        waitFor(() -> main.findViewById(R.id.kst_Auswahl).isEnabled());
        pick(R.id.kst_Auswahl, "100 Lager");
        tap(R.id.btnWEKO_OK);
        waitFor(() -> status().contains(main.getString(R.string.status_WEKO_Buchung) + " (100)"));
        assertEquals("WE_KO", lastBooking().type);
        assertEquals("100", lastBooking().info);

        open(R.id.btnWEKO);
        TextView current = main.findViewById(R.id.textView_aktuelle_Kostenstelle);
        // The current cost centre is shown as name then number ("Lager - 100"), the reverse of the
        // picker's "100 Lager".
        waitFor(() -> current.getText().toString().equals(main.getString(R.string.info_akt_kst, "Lager - 100")));
        waitFor(() -> main.findViewById(R.id.btn_KST_QR_BAR_Scan).isEnabled());
        // a scanned number that the server doesn't know is refused
        scan(R.id.btn_KST_QR_BAR_Scan, "999|Garage");
        tap(R.id.btnWEKO_OK);
        waitFor(() -> status().contains("Kostenstelle unbekannt"));
        // Error level 2 and a last booking still at 100 show that the refused change was not
        // recorded.
        assertEquals(2, Globals._lastErrorLevel);
        assertEquals("100", lastBooking().info);
    }

    @Test
    public void costCentreChangeBooksTheChosenProjectFirst() throws Exception {
        // Copies the server data file with one sysdata field changed and restarts the server on
        // that copy; SERVERPORT is updated because the new server can listen on another port.
        java.nio.file.Path data = java.nio.file.Files.createTempFile("zeitserver", ".txt");
        java.nio.file.Files.write(data, new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/zeitserver.txt")), "UTF-8")
                .replace("sysdata|0|0|0|0|0|", "sysdata|0|0|0|0|16384|").getBytes("UTF-8"));
        server.close();
        startServer(data);
        Globals.SERVERPORT = server.getPort();
        loggedIn("anna", "geheim");
        tap(R.id.btnProjekterfassung);
        open(R.id.btnPB);
        waitFor(() -> main.findViewById(R.id.pb_prj_Auswahl).isEnabled());
        // With the changed data, the project view shows the prjWeko_hinweis note.
        assertEquals(View.VISIBLE, main.findViewById(R.id.prjWeko_hinweis).getVisibility());
        pick(R.id.pb_prj_Auswahl, "Planung");
        pick(R.id.pb_ag_Auswahl, "Entwurf");
        tap(R.id.btnPB_OK);
        // Booking the project does not finish on its own: the app moves to view "weko" and waits
        // for a cost centre.
        waitFor(() -> Globals.activeView.equals("weko") && main.findViewById(R.id.kst_Auswahl).isEnabled());
        pick(R.id.kst_Auswahl, "200 Werkstatt");
        tap(R.id.btnWEKO_OK);
        waitFor(() -> status().contains(main.getString(R.string.status_WEKO_Buchung) + " (200)"));
        List<ZeitServer.Buchung> all = server.getBuchungen();
        // The server receives the project start (47121 for Planung with Entwurf) before the
        // cost-centre change, in that order.
        assertEquals("PR_BE 47121", all.get(0).type + " " + all.get(0).info);
        assertEquals("WE_KO 200", all.get(1).type + " " + all.get(1).info);
    }

    @Test
    public void mobileTimeCaptureForAnotherPerson() throws Exception {
        loggedIn("anna", "geheim");
        tap(R.id.btnMobileZE);
        tap(R.id.btnMZE_Kommen);
        ((Spinner) main.findViewById(R.id.mze_save_scan_Spinner)).setSelection(2);
        scan(R.id.btnMZE_scan1, "12|Bernd");
        // The scanned "12|Bernd" is split at the bar and shown on two lines.
        assertEquals("12\nBernd", ((TextView) main.findViewById(R.id.lblScanResult1)).getText().toString());
        tap(R.id.btnMZE_OK);
        waitFor(() -> status().contains(main.getString(R.string.status_Kommenbuchung) + " OK.") && status().contains("Person: Bernd"));
        assertEquals(2, lastBooking().persIndex);
        assertEquals("KO", lastBooking().type);

        // project start for the saved person: an invalid operation code keeps OK disabled
        tap(R.id.btnMZEzurueck);
        tap(R.id.btnMZE_PB);
        assertEquals("12\nBernd", ((TextView) main.findViewById(R.id.lblScanResult1)).getText().toString());
        scan(R.id.btnMZE_scan2, "Aufbau");
        // A code without the bar is refused: the label ends with the bar-code error and OK stays
        // disabled.
        assertTrue(((TextView) main.findViewById(R.id.lblScanResult2)).getText().toString().endsWith(main.getString(R.string.err_bar_code)));
        assertTrue(!main.findViewById(R.id.btnMZE_OK).isEnabled());
        scan(R.id.btnMZE_scan2, "47111|Aufbau");
        tap(R.id.btnMZE_OK);
        waitFor(() -> status().contains(main.getString(R.string.status_PB_Buchung) + " (47111) OK."));
        assertEquals("PR_BE", lastBooking().type);

        // the current project of that person, looked up on the server
        tap(R.id.btnMZEzurueck);
        tap(R.id.btnMZE_PE);
        // Ticking the box asks the server for the person's state, and the label then shows the
        // running project "4711 Montage Nord".
        main.findViewById(R.id.checkBox_HinweisStatus).performClick();
        TextView current = main.findViewById(R.id.lblStatusResult);
        waitFor(() -> current.getText().toString().contains("4711 Montage Nord"));
        waitFor(() -> main.findViewById(R.id.btnMZE_OK).isEnabled());
        tap(R.id.btnMZE_OK);
        waitFor(() -> status().contains(main.getString(R.string.status_PE_Buchung) + " OK."));
        assertEquals("PR_EN", lastBooking().type);
        assertEquals(2, lastBooking().persIndex);
    }

    @Test
    public void offlineBookingsAreKeptAndSentAfterTheReconnect() throws Exception {
        loggedIn("anna", "geheim");
        // The menu's disconnect item puts the app offline, and the status then starts with
        // "Offline." and the user name.
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_server_disconnect));
        assertTrue(status(), status().startsWith("Offline. anna"));

        open(R.id.btnKommen);
        waitFor(() -> main.findViewById(R.id.btnZE_OK).isEnabled() && ((EditText) main.findViewById(R.id.zeitEditText)).length() > 0);
        tap(R.id.btnZE_OK);
        waitFor(() -> status().contains(main.getString(R.string.status_Offline_Kommenbuchung)));
        assertTrue(status(), status().contains(main.getString(R.string.status_letzteOffline_KO)));

        open(R.id.btnWEKO);
        waitFor(() -> main.findViewById(R.id.btn_KST_QR_BAR_Scan).isEnabled());
        scan(R.id.btn_KST_QR_BAR_Scan, "999|Garage");
        tap(R.id.btnWEKO_OK);
        waitFor(() -> status().contains(main.getString(R.string.status_Offline_WEKO_Buchung)));
        // The button label counts the two stored bookings against the limit offlinebuchungenMax.
        assertEquals(main.getString(R.string.btn_offlinesenden, 2, Globals.offlinebuchungenMax),
                ((TextView) main.findViewById(R.id.btnOfflinesenden)).getText().toString());
        List<String> lines = offlineFile();
        assertEquals(2, lines.size());
        // Each stored line is encrypted; Decrypt_and_Base64 reads it back, and the first line
        // holds the KO.
        assertTrue(Funktionen.Decrypt_and_Base64(lines.get(0)).startsWith("1|KO|"));
        // Nothing reached the server while offline.
        assertTrue(server.getBuchungen().isEmpty());
        // an empty line between them stops neither the count nor the sending
        java.nio.file.Files.write(java.nio.file.Paths.get(Globals.OFFLINE_NAME), java.util.Arrays.asList(lines.get(0), "", lines.get(1)));

        // the reconnect logs in again and sends them; the unknown cost centre is refused and kept
        Globals._check_dienstgaenge = false;
        openSession(LICENCE);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        waitFor(next(main, LoginActivity.class)::isFinishing);
        mainController.pause().resume();
        TextView info = main.findViewById(R.id.textView_Info);
        // The message arguments 1 and 2 match one booking sent out of the two stored.
        waitFor(() -> status().contains(main.getString(R.string.msg_offlbuch_gesendet, 1, 2)));
        assertEquals("KO", lastBooking().type);
        // The KO was sent and removed, the WE_KO for cost centre 999 was refused and kept, and the
        // global count dropped to 1.
        assertEquals(1, offlineFile().size());
        assertTrue(Funktionen.Decrypt_and_Base64(offlineFile().get(0)).startsWith("1|WE_KO|999|"));
        assertEquals(1, Globals.offlinebuchungenVorhanden);
        // Waiting for idle lets the sending after the reconnect finish before the button starts
        // another run.
        waitIdle();

        // the button sends the rest again
        tap(R.id.btnOfflinesenden);
        // The retry again sends nothing: the file keeps its line and the server still holds only
        // the KO.
        waitFor(() -> status().contains(main.getString(R.string.msg_offlbuch_gesendet, 0, 1)));
        assertEquals(1, offlineFile().size());
        assertEquals(1, server.getBuchungen().size());
        assertTrue(info.getText().length() > 0);
    }

    @Test
    public void offlineBookingAndCostCentresArriveWhenTheReconnectIsSlow() throws Exception {
        loggedIn("anna", "geheim");
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_server_disconnect));
        open(R.id.btnKommen);
        waitFor(() -> main.findViewById(R.id.btnZE_OK).isEnabled() && ((EditText) main.findViewById(R.id.zeitEditText)).length() > 0);
        tap(R.id.btnZE_OK);
        waitFor(() -> status().contains(main.getString(R.string.status_Offline_Kommenbuchung)));

        Globals._check_dienstgaenge = false;
        // Clearing the cost-centre list lets the last assertion show that the list was fetched
        // again during the reconnect.
        Globals.kostenstellenList = null;
        startSlowRelay();
        openSession(LICENCE);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        waitFor(next(main, LoginActivity.class)::isFinishing);
        mainController.pause().resume();
        waitIdle();
        // The one offline booking arrives exactly once and the file is emptied.
        assertEquals(1, server.getBuchungen().size());
        assertTrue(offlineFile().isEmpty());
        assertEquals("[100 Lager ., 200 Werkstatt .]", java.util.Arrays.toString(Globals.kostenstellenList));
    }

    @Test
    public void offlineBookingsHonourTheLimitAndTheOnlineOnlyLock() throws Exception {
        loggedIn("anna", "geheim");
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_server_disconnect));
        // With the count already at the limit, the next offline booking has no room.
        Globals.offlinebuchungenVorhanden = Globals.offlinebuchungenMax;
        open(R.id.btnGehen);
        waitFor(() -> main.findViewById(R.id.btnZE_OK).isEnabled());
        tap(R.id.btnZE_OK);
        waitFor(() -> status().contains(main.getString(R.string.err_max_GE_buchungen, Globals.offlinebuchungenMax)));
        // The refused booking never creates the offline file.
        assertTrue(!new java.io.File(Globals.OFFLINE_NAME).exists());

        Globals.offlinebuchungenVorhanden = 0;
        // With the lock set, an offline booking is refused even though the count is 0.
        Globals.userData._offline_gesperrt = true;
        open(R.id.btnGehen);
        waitFor(() -> main.findViewById(R.id.btnZE_OK).isEnabled());
        tap(R.id.btnZE_OK);
        assertTrue(status(), status().endsWith(main.getString(R.string.msg_onlinezwang)));
        assertTrue(!new java.io.File(Globals.OFFLINE_NAME).exists());
    }
}
