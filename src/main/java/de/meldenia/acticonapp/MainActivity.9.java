package de.meldenia.acticonapp;

import android.content.Intent;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {

    private ActionBarDrawerToggle mDrawerToggle;

    private View content_main;
    private View content_projekt;
    private TextView logoTextView;

    private CheckBox abmeldenCb;
    private CheckBox delOfflineCb;
    private CheckBox delDGListCb;
    private CheckBox delKSTListCb;
    private CheckBox delPRJListCb;

    private Button abmelden_doItBtn;
    private Button abmelden_abbrechenBtn;

    Globals g = Globals.getInstance();
    public static MainActivity mainContext;

    /**
     * This sets a view's text, so it has to run on the UI thread.
     */
    class updateUIThread implements Runnable {
        private String msg;
        public updateUIThread(String str) {
            this.msg = str;
        }
        @Override
        public void run() {
            logoTextView.setText(msg);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While a socket operation is running, no menu action runs and the item is reported as not
        // handled.
        if (Globals.isSocketBusy) return false;
        int id = item.getItemId();

        // The drawer toggle is checked first, so its icon never reaches the menu actions.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else if (id == R.id.action_settings) {
            Globals.ServerinfoSaved = false;
            Globals.isChangingActivity = true;
            _getUserDataSize();
            MainActivity._updateStatus("", true);

            Intent i = new Intent(this, Einstellungen.class);
            CharSequence str = logoTextView.getText();

            i.putExtra("key", str);
            startActivity(i);
            return true;
        } else if (id == R.id.action_server_reconnect) {
            try {
                Globals.isReconnecting = true;
                _connect();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        } else if (id == R.id.action_server_disconnect) {

            Globals.receivedData = "";
            if (g.getSocket() != null) {
                g.socketTrennen();
            }
            // The login is kept when SAVE_USER_LOGIN is set.
            if (!Globals.SAVE_USER_LOGIN) {
                Globals.angemeldetAls = "";
                Globals.isAngemeldet = false;
                Globals.neuAngemeldet = false;
            }
            // There is no return here, so after disconnecting the item also goes to super.
            _updateStatus("",true);

        } else if (id == R.id.action_anmeldedaten_loeschen) {

            _getUserDataSize();
            MainActivity._updateStatus("", true);

            // Each time the dialog opens, only logout is preselected and the delete options are
            // cleared.
            abmeldenCb.setChecked(true);
            delOfflineCb.setChecked(false);
            delDGListCb.setChecked(false);
            delKSTListCb.setChecked(false);
            delPRJListCb.setChecked(false);
            abmelden_doItBtn.setEnabled(true);
            abmelden_abbrechenBtn.setEnabled(true);

            MainActivity._aktivateContent("abmelden");
        } else if (id == R.id.action_pwdc) {
            try {
                _activity_pwdc();
                return true;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        return super.onOptionsItemSelected(item);
    }
 @Override
 public boolean onPrepareOptionsMenu(Menu menu) {
     MenuItem pwdcMenuItem = menu.findItem(R.id.action_pwdc);
     // Re-evaluated each time the menu opens, so the item follows connection and login state; it
     // also needs a server version value of at least 125.
     if (Globals.isConnected && Globals.isAngemeldet && Globals.userData._persdata_pwdc_erlaubt && Globals.SERVERVERS_3 >= 125) {
         pwdcMenuItem.setEnabled(true);
     } else {
         pwdcMenuItem.setEnabled(false);
     }
     return true;
 }

    @Override
    public void onBackPressed() {
        if (content_main.getVisibility() == View.VISIBLE) {
            // lockBackButton counts presses down; from 3, two presses show 2 and then 1, and the
            // third leaves the screen.
            if (Globals.lockBackButton <= 1) {
                //Zurück zum normalen Back Button
                Globals.isChangingActivity = false;
                super.onBackPressed();
            } else {
                Globals.lockBackButton--;
                Toast.makeText(mainContext, Funktionen._getResourcString(R.string.msg_exit_app, Globals.lockBackButton), Toast.LENGTH_LONG).show();
            }
        } else if (content_projekt.getVisibility() == View.VISIBLE) {
            // Sub screens ignore Back while the socket is busy.
            if (!Globals.isSocketBusy) {
                _aktivateContent("prjze");
            }
        } else {
            if (!Globals.isSocketBusy) {
                _aktivateContent("main");
            }
        }
    }
}
