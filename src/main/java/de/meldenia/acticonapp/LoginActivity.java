/*
 * Shows the login form, prefilled from the stored and encrypted preferences, and runs LoginTask in
 * the background. The task sends the ANMELDEN request under SOCKET_LOCK and checks the 13-field
 * reply. It copies the fields into Globals.userData, asks PERSSTATZE for the presence status and,
 * if enabled, saves the data to the "ACAppUser" preferences. onPostExecute runs on the UI thread.
 * It raises the flags the main screen acts on and closes the form, or marks the password field. A
 * static reference to the screen lets the static task reach its views.
 */
package de.meldenia.acticonapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Anmeldung am Server: "ANMELDEN\r" + Encrypt("user;password"). Antwort bei Erfolg
 * "ANMELDEN|O.K.|ausweisnr|VT|mandant|WF|persIndex|verfall|computer|genehmGruppe|rechte|tour|nachricht"
 * (die Felder 2 bis 9 sind userData._02 bis _09; rechte sind neun Zeichen t/f: ze, zk, tour,
 * ze_antrag, prj, pwdc, Standortzwang, offline gesperrt, Türöffner; "~" heißt keine Nachricht),
 * sonst "ANMELDEN|ERR".
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Static so that the static LoginTask can reach the screen's views and its mAuthTask. It is
     * set in onCreate, so it points at the most recently created login screen.
     */
    private static LoginActivity loginContext;

    public TextView logoTextView;
    private EditText mUserView;
    private EditText mPasswordView;
    private LoginTask mAuthTask = null;

    @Override
    protected void onPause() {
        super.onPause();
        // While la_changing_orientation is set, a pause is treated as a rotation and the screen
        // stays open; any other pause finishes it. The flag is cleared after every pause, so it
        // covers only one pause.
        if (!Globals.la_changing_orientation) {
            Globals.isChangingActivity = false;
            finish();
        }
        Globals.la_changing_orientation = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        loginContext = this;

        logoTextView = (TextView) findViewById(R.id.infoLineTextView);
        Intent intent = getIntent();
        // The caller passes the info-line text as the extra "key". The background colour shows
        // whether the connection is currently up.
        logoTextView.setText(intent.getCharSequenceExtra("key"));
        logoTextView.setBackgroundResource(Globals.isConnected ? R.color.colorOnline : R.color.colorOffline);

        mUserView = (EditText) findViewById(R.id.login_user);
        mPasswordView = (EditText) findViewById(R.id.login_password);
        SharedPreferences prefs = getSharedPreferences("ACAppUser", MODE_PRIVATE);
        // The stored values are the Base64 of encrypted text, written by LoginTask with
        // Encrypt_and_Base64. USER_A holds the user and USER_B the password. Both default to ""
        // when nothing has been saved.
        mUserView.setText(Funktionen.Decrypt_and_Base64(prefs.getString("USER_A", "")));
        mPasswordView.setText(Funktionen.Decrypt_and_Base64(prefs.getString("USER_B", "")));

        Button signInButton = (Button) findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // Automatische Anmeldung mit den gespeicherten Daten
        if (Globals.isAngemeldet && mUserView.length() > 0 && mPasswordView.length() > 0) {
            attemptLogin();
        }
    }

    private void attemptLogin() {
        // Allows only one login at a time. onPostExecute resets mAuthTask to null.
        if (mAuthTask != null) {
            return;
        }
        mUserView.setError(null);
        mPasswordView.setError(null);
        String user = mUserView.getText().toString();
        String password = mPasswordView.getText().toString();

        View focusView = null;
        // The password is checked before the user. If both are empty, both get an error, but the
        // focus ends on the user field because the later assignment wins.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
        }
        if (TextUtils.isEmpty(user)) {
            mUserView.setError(getString(R.string.error_field_required));
            focusView = mUserView;
        }
        if (focusView != null) {
            focusView.requestFocus();
        } else {
            mAuthTask = new LoginTask(user, password);
            mAuthTask.execute((Void) null);
        }
    }

    // Anmeldung am Server
    public static class LoginTask extends AsyncTask<Void, Void, Boolean> {
        private final String mUser;
        private final String mPassword;

        LoginTask(String user, String password) {
            mUser = user;
            mPassword = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Globals globals = Globals.getInstance();
            // Built before the connection check. If there is no socket, or isConnected is false,
            // the task fails without sending anything.
            Client client = new Client(new String[]{Globals.receivedData, "anmelden"});
            if (globals.getSocket() == null || !Globals.isConnected) {
                return false;
            }
            String[] d;
            // The request and its reply are exchanged under SOCKET_LOCK, so no other task that
            // takes the lock can read this reply.
            synchronized (Globals.SOCKET_LOCK) {
                client._sendData(String.format("ANMELDEN\r%s", Funktionen.Encrypt(String.format("%s;%s", mUser, mPassword))));
                // Trailing NUL characters are trimmed first. The split limit of 13 leaves any
                // further "|" characters inside field 12, the personal message. For example,
                // "...|tour|Hi|there" gives d[12] = "Hi|there".
                d = Funktionen._trimEnd(client._getData(false), "\0").split("\\|", 13);
            }
            // Fails if there are fewer than 13 fields, the status is not "O.K.", or the rights
            // string is shorter than nine characters. The last check guarantees that charAt(0) to
            // charAt(8) below are in range. "ANMELDEN|ERR" splits into 2 fields and fails here.
            if (d.length < 13 || !d[1].equals("O.K.") || d[10].length() < 9) {
                return false;
            }
            Globals.UserData u = Globals.userData;
            u._02_ausweisnr = Funktionen._tryParseLong(d[2]);
            u._03_VT_Recht = d[3];
            u._04_mandantnr = Funktionen._tryParseInt(d[4]);
            u._05_WF_Recht = d[5];
            u._06_persIndex = Funktionen._tryParseInt(d[6]);
            u._07_anmeldungVerfall = Funktionen._tryParseInt(d[7]);
            u._08_computerName = d[8];
            u._09_genehmGruppe = Funktionen._tryParseInt(d[9]);
            String r = d[10];
            // Only a lowercase 't' counts as granted. For example, rights "ttfffffft" grant time
            // recording, access control and the door opener.
            u._persdata_ze = r.charAt(0) == 't';
            u._persdata_zk = r.charAt(1) == 't';
            u._persdata_tour = r.charAt(2) == 't';
            u._persdata_ze_antrag = r.charAt(3) == 't';
            u._persdata_prj = r.charAt(4) == 't';
            u._persdata_pwdc_erlaubt = r.charAt(5) == 't';
            u._must_send_location = r.charAt(6) == 't';
            u._offline_gesperrt = r.charAt(7) == 't';
            u._tueroeffner = r.charAt(8) == 't';
            Globals.wache_bezeichner = d[11];
            u._persoenliche_Nachricht = d[12];
            // Stored as typed, including any comma suffix that the password-reset screen later
            // strips.
            Globals.angemeldetAls = mUser;

            // A second request with the person index from field 6, for example "PERSSTATZE,I=17".
            client._sendData("PERSSTATZE,I=" + u._06_persIndex);
            String[] statusSplit = client._getData(false).split("\\|");
            // Keeps the second field of the reply, or "" if the reply has no "|".
            Globals.ZE_Status = statusSplit.length > 1 ? statusSplit[1] : "";

            if (Globals.SAVE_USER_LOGIN) {
                // Opens the preferences through MainActivity.mainContext, so the main screen must
                // already exist. This is the same "ACAppUser" file that onCreate reads back.
                SharedPreferences.Editor editor = MainActivity.mainContext.getSharedPreferences("ACAppUser", MODE_PRIVATE).edit();
                editor.putBoolean("USER_OK", true);
                // USER_DC records that USER_D0 to USER_D9, the reply fields 0 to 9, follow.
                editor.putInt("USER_DC", 10);
                for (int i = 0; i < 10; i++) {
                    editor.putString("USER_D" + i, Funktionen.Encrypt_and_Base64(d[i]));
                }
                // USER_A and USER_B are the keys that onCreate decrypts to refill the form.
                editor.putString("USER_A", Funktionen.Encrypt_and_Base64(mUser));
                editor.putString("USER_B", Funktionen.Encrypt_and_Base64(mPassword));
                editor.putString("USER_C", Funktionen.Encrypt_and_Base64(mUser));
                // Each pair is a key and a one-character right or a decimal number. Every value is
                // encrypted and Base64-encoded in the loop below. For example, option byte 5 is
                // stored as the encrypted form of "5".
                String[][] flags = {{"USER_pers_ze", "" + r.charAt(0)}, {"USER_pers_zk", "" + r.charAt(1)},
                        {"USER_pers_tour", "" + r.charAt(2)}, {"USER_pers_ze_antrag", "" + r.charAt(3)},
                        {"USER_pers_prj", "" + r.charAt(4)}, {"USER_M", "" + r.charAt(6)}, {"USER_O", "" + r.charAt(7)},
                        {"USER_opt_ze", "" + Globals.optionen.ze}, {"USER_opt_zk", "" + Globals.optionen.zk},
                        {"USER_opt_kostenstelle", "" + Globals.optionen.kostenstelle},
                        {"USER_opt_mobile_ze", "" + Globals.optionen.mobile_ze}, {"USER_opt_oem", "" + Globals.optionen.oem},
                        {"USER_opt_servv", "" + Globals.SERVERVERS_3}, {"USER_opt_servps", "" + Globals.SERVERVERS_PfSt},
                        {"USER_pers_prj1", "" + Globals.optionen.app_level}, {"USER_pers_prj2", "" + Globals.optionen.projekt},
                        {"USER_P", "" + Globals.optionen.pc_workflow}};
                for (String[] f : flags) {
                    editor.putString(f[0], Funktionen.Encrypt_and_Base64(f[1]));
                }
                editor.putString("USER_tour_bez", Globals.wache_bezeichner);
                editor.putBoolean("USER_L", Globals.location_allowed);
                // commit() writes synchronously. The counter is set only if the write reports
                // success.
                if (editor.commit()) Globals.writeToFile_cnt = 22;
            }
            // Succeeds whether or not the login was saved.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so that a new attempt can start after either outcome.
            loginContext.mAuthTask = null;
            if (success) {
                Globals.isAngemeldet = true;
                Globals.neuAngemeldet = true;
                Globals.lockMenu = false;
                Globals.DO_SHOW_PERSMSG = true;
                // Cost centres are fetched after login only when the kostenstelle option passes
                // _get_GT_Byte with argument 0.
                Globals.DO_KOSTENSTELLENHOLEN = Funktionen._get_GT_Byte(Globals.optionen.kostenstelle, 0);
                Globals.DO_LOCATIONLISTENER = true;
                loginContext.finish();
            } else {
                // Every failure shows the same wrong-password error: no connection, an ERR reply,
                // or a malformed reply.
                loginContext.mPasswordView.setError(loginContext.getString(R.string.error_incorrect_password));
                loginContext.mPasswordView.requestFocus();
            }
        }
    }
}
