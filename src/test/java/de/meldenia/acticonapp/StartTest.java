/*
 * Robolectric tests of a first start with no server configured and of settings that outlive a
 * restart. An unconfigured app starts offline and answers the floating button with a request for a
 * server address. Host and port saved in Einstellungen show up again after static state is cleared
 * and MainActivity is rebuilt.
 */
package de.meldenia.acticonapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    @Test
    public void startsOfflineAndAsksForTheServerAddress() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = main.findViewById(R.id.infoLineTextView);
        assertTrue(status.getText().toString().startsWith("Offline"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.include_main).getVisibility());

        main.findViewById(R.id.fab).performClick();
        // With no server defined, the click opens a dialog instead of connecting; getLatestDialog
        // returns it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.msg_Serveradresse_definieren), message.getText().toString());
    }

    @Test
    public void settingsSavedComeBackOnTheNextStart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Einstellungen settings = Robolectric.buildActivity(Einstellungen.class, new Intent().putExtra("key", "Offline.")).setup().get();
        ((EditText) settings.findViewById(R.id.server_host)).setText("127.0.0.1");
        ((EditText) settings.findViewById(R.id.server_port)).setText("4711");
        // Saving closes the settings screen.
        settings.findViewById(R.id.savebtn).performClick();
        assertTrue(settings.isFinishing());

        // Clears static state before the rebuild, so the host and port checked below must come
        // from storage.
        resetGlobalsQuietly();
        Robolectric.buildActivity(MainActivity.class).setup();
        Einstellungen again = Robolectric.buildActivity(Einstellungen.class).setup().get();
        assertEquals("127.0.0.1", ((EditText) again.findViewById(R.id.server_host)).getText().toString());
        assertEquals("4711", ((EditText) again.findViewById(R.id.server_port)).getText().toString());
        // Loading stored settings also marks the server as defined.
        assertTrue(Globals.SERVER_IS_DEFINED);

        // a logged-in person who saves without touching the ask-permission box keeps its setting
        Globals.isAngemeldet = true;
        again.findViewById(R.id.savebtn).performClick();
        assertTrue(Globals.ASK_PERMISSION);
    }

    /**
     * Turns the checked exception of resetGlobals into an AssertionError, so the test methods need
     * not declare throws.
     */
    private void resetGlobalsQuietly() {
        try {
            resetGlobals();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
