/*
 * Robolectric tests that drive MainActivity and the static helpers of Funktionen directly, without
 * a server. They check the line cipher of the offline file, and the merge that the floating-button
 * click runs to drop already sent bookings from that file, including recovery of an interrupted
 * file swap. They also check the colour-coded list of today's bookings and how account and door
 * answers fill their buttons. Each test gets a fresh MainActivity from startApp. The offline-file
 * test writes its own files before clicking, so the click reads exactly the lines set up for it.
 */
package de.meldenia.acticonapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on, where a fault would slip past a job's test. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestSupport {

    /**
     * Replaced before every test by startApp; the tests look up views on it and click its floating
     * button.
     */
    private MainActivity main;

    @Before
    public void startApp() {
        // setup() takes the activity through create, start and resume, so its views exist and
        // accept clicks when the test body runs.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Encodes one plain booking as a stored offline-file line; the round-trip test asserts that
     * the result ends in a newline, which is what lets write join lines with no separator.
     */
    private static String line(String plain) {
        return Funktionen.Encrypt_and_Base64(plain);
    }

    /**
     * Joins the parts with nothing between them and writes them as ISO-8859-1, replacing any
     * earlier file; a part meant as its own line must carry its own newline, as encoded lines
     * already do.
     */
    private static void write(String name, String... lines) throws Exception {
        Files.write(new File(name).toPath(), String.join("", lines).getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void offlineFileLinesSurviveTheRoundTrip() {
        // Holds characters above 127, so a cipher or Base64 step that lost the upper half of an
        // ISO-8859-1 character would break the equality below.
        String booking = "1|DG|Ha\u00ffweg|18.12.2026|08:00|0.0|0.0|\u00b1";
        String stored = line(booking);
        assertTrue(stored.endsWith("\n"));
        // Exactly one line: a line break inside the encoded text would split one booking into two
        // lines of the offline file.
        assertEquals(1, stored.split("\n").length);
        // trim strips the trailing newline before decoding, as a line read back from the file
        // would lack it.
        assertEquals(booking, Funktionen.Decrypt_and_Base64(stored.trim()));
        // the protocol's cipher for LOGID, PASSCHANGE and the login
        byte[] sent = Funktionen.Encrypt("anna;Gr\u00fc\u00df\u00ff").getBytes(StandardCharsets.ISO_8859_1);
        // Both directions use ISO-8859-1, so each char of the plain text maps to exactly one byte
        // going in and coming out.
        assertEquals("anna;Gr\u00fc\u00df\u00ff", new String(Funktionen.Decrypt(sent), StandardCharsets.ISO_8859_1));
        // a message that fills the socket exactly gets no padding
        assertEquals("", Funktionen.addZeichen(0, (char) 0));
    }

    @Test
    public void sentBookingsAreMergedOutOfTheOfflineFile() throws Exception {
        // Two encoded lines, each ending in a newline: a KO booking at 08:00 and a GE booking at
        // 17:00 on the same day.
        String a = line("1|KO|\u00a4|18.12.2026|08:00|0.0|0.0|\u00b1"), b = line("1|GE|\u00a4|18.12.2026|17:00|0.0|0.0|\u00b1");
        // file A, B, A with A in the list of sent ones: one A cancels, B and the second A stay; an empty line goes
        write(Globals.OFFLINE_NAME, a, "\n", b, a);
        // The file named OFFLINE_NAME plus g.txt holds the lines already sent, here a single copy
        // of A.
        write(Globals.OFFLINE_NAME + "g.txt", a);
        // The click alone triggers the merge; the assertions read the files straight after it,
        // with no waiting.
        main.findViewById(R.id.fab).performClick();
        // readAllLines drops line ends, hence the trimmed expectations; the order B then A shows
        // that the first A was cancelled and the second kept.
        assertEquals(Arrays.asList(b.trim(), a.trim()), Files.readAllLines(new File(Globals.OFFLINE_NAME).toPath()));
        // length() is 0 for an empty file and for a missing one alike, so this only proves that no
        // sent line is left.
        assertEquals(0, new File(Globals.OFFLINE_NAME + "g.txt").length());
        // Two bookings remain after the merge: B and the second A.
        assertEquals(2, Globals.offlinebuchungenVorhanden);

        // a swap stopped between delete and rename: the copy is promoted back; a line cut short is not counted
        new File(Globals.OFFLINE_NAME).delete();
        // The copy holds a full B, B cut to five characters, an empty line and a full A; only the
        // two full lines should be counted, giving 2.
        write(Globals.OFFLINE_NAME + "ug.txt", b, b.substring(0, 5) + "\n", "\n", a);
        main.findViewById(R.id.fab).performClick();
        // After the click the copy no longer exists beside the offline file.
        assertFalse(new File(Globals.OFFLINE_NAME + "ug.txt").exists());
        assertEquals(2, Globals.offlinebuchungenVorhanden);
        // is_ZE_anwesend stays 0 after the recovery, although A is a KO booking.
        assertEquals(0, Globals.is_ZE_anwesend);
    }

    @Test
    public void todaysBookingsAreListedWithTheirColours() {
        // Six records separated by carriage returns, with fields separated by bars: four
        // well-formed ones that must be listed, one with too few fields (kurz|1) and one with an
        // empty type field, both expected to be left out.
        MainActivity._updateBuch("18.12.2026|1|08:00||KO ZE|\u00b1|\u00a4\r18.12.2026|1|09:00||DG ZE|\u00b1|ARZT\r"
                + "kurz|1\r18.12.2026|1|10:00|||\u00b1|x\r18.12.2026|1|11:00||WE_KO KST|\u00b1|100\r18.12.2026|1|12:00||GE ZE|\u00b1|\u00a4\r");
        TextView list = main.findViewById(R.id.textView_buchungen);
        // Html.toHtml turns the list's spans back into markup, so each line's colour can be
        // checked as a font colour attribute.
        String html = android.text.Html.toHtml((android.text.Spanned) list.getText(), android.text.Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
        List<String> shown = Arrays.asList(list.getText().toString().trim().split("\n"));
        // Fields on a line are joined by no-break spaces (U+00A0), so splitting at newlines gives
        // exactly one entry per listed booking.
        assertEquals(Arrays.asList("08:00\u00a0KO ZE\u00a0\u00a4", "09:00\u00a0DG ZE\u00a0ARZT", "11:00\u00a0WE_KO KST\u00a0100", "12:00\u00a0GE ZE\u00a0\u00a4"), shown);
        // KO at 08:00 is green #008000, DG at 09:00 and GE at 12:00 are #C33333, and WE_KO at
        // 11:00 is grey #777777; the html is passed as the message, so a failure prints it.
        assertTrue(html, html.contains("#008000;\">08:00") && html.contains("#C33333;\">09:00")
                && html.contains("#777777;\">11:00") && html.contains("#C33333;\">12:00"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ko_gruppe_BuchungenHeute).getVisibility());
    }

    @Test
    public void accountAndDoorListsFillTheirButtons() {
        // Entries after ABFRAGEN fill the buttons in order; the blank second entry hides button 2
        // but still takes its slot, so Urlaub lands on button 3 with its trailing space trimmed.
        MainActivity._updateAbfrageButtons("ABFRAGEN;Gleitzeit;  ;Urlaub ");
        assertEquals("Gleitzeit", ((TextView) main.findViewById(R.id.btnZeitk_1)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.btnZeitk_2).getVisibility());
        assertEquals("Urlaub", ((TextView) main.findViewById(R.id.btnZeitk_3)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnZeitk_3).getVisibility());
        // There is no fourth entry, so button 4 stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.btnZeitk_4).getVisibility());

        // Entries have the form index=name, and index 0 goes to the first button: 3=Nord goes to
        // button 4 with its spaces trimmed and 9=Keller to button 10, while x (no =) and 12=Zu
        // (past ten buttons) show nothing.
        MainActivity._updateTueroeffnerButtons("| PERSDOOR|0=Tor|3=Nord |x|12=Zu|9=Keller|");
        int[] doors = {R.id.btnTuer_1, R.id.btnTuer_2, R.id.btnTuer_3, R.id.btnTuer_4, R.id.btnTuer_5,
                R.id.btnTuer_6, R.id.btnTuer_7, R.id.btnTuer_8, R.id.btnTuer_9, R.id.btnTuer_10};
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < doors.length; i++) {
            TextView door = main.findViewById(doors[i]);
            // Records the array position, which under that mapping equals the door index, so the
            // expected string reads back the indexes from the answer.
            if (door.getVisibility() == View.VISIBLE) shown.append(i).append('=').append(door.getText()).append(' ');
        }
        assertEquals("0=Tor 3=Nord 9=Keller ", shown.toString());
    }
}
