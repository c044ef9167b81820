/*
 * Sends a password-reset request for one user name. The field is prefilled from the current login,
 * up to the first comma. PwdrTask sends "PASSRESET\r" followed by the encrypted name under
 * SOCKET_LOCK and accepts only the exact success reply. On success it puts a message in the main
 * screen's status line and closes; otherwise it marks the name field with an error. A static
 * reference to the screen lets the task reach the screen's views.
 */
package de.meldenia.acticonapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Kennwort zurücksetzen: sendet "PASSRESET\r" + Encrypt(user) an den Server. Der Server antwortet
 * "PASSRESET\rO.K." und gibt der Person ein neues Kennwort, sonst "PASSRESET\rERR".
 */
public class PwdrActivity extends AppCompatActivity {
    /**
     * Static so that the static PwdrTask can reach the screen. It is set in onCreate to the latest
     * instance.
     */
    private static PwdrActivity pwdrContext;

    public TextView logoTextView;
    private EditText mUserView;
    private PwdrTask mTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwdr);
        pwdrContext = this;

        logoTextView = (TextView) findViewById(R.id.infoLineTextView);
        Intent intent = getIntent();
        logoTextView.setText(intent.getCharSequenceExtra("key"));
        logoTextView.setBackgroundResource(Globals.isConnected ? R.color.colorOnline : R.color.colorOffline);

        mUserView = (EditText) findViewById(R.id.pwdr_name);
        String user = Globals.angemeldetAls;
        if (!TextUtils.isEmpty(user)) {
            // Keeps only the text before the first comma, for example "abc,1" becomes "abc".
            user = user.split(",")[0];
        }
        mUserView.setText(user);

        Button pwdrButton = (Button) findViewById(R.id.pwdr_button);
        pwdrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptPwdr();
            }
        });
    }

    private void attemptPwdr() {
        // Allows only one reset request at a time. onPostExecute resets mTask to null.
        if (mTask != null) {
            return;
        }
        mUserView.setError(null);
        String user = mUserView.getText().toString();
        if (TextUtils.isEmpty(user)) {
            mUserView.setError(getString(R.string.error_field_required));
            mUserView.requestFocus();
            return;
        }
        mTask = new PwdrTask(user);
        mTask.execute((Void) null);
    }

    // Kennwort am Server zurücksetzen
    public static class PwdrTask extends AsyncTask<Void, Void, Boolean> {
        private final String mUser;

        PwdrTask(String user) {
            mUser = user;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Globals globals = Globals.getInstance();
            Client client = new Client(new String[]{Globals.receivedData, "anmelden"});
            // Fails at once without a socket or while isConnected is false.
            if (globals.getSocket() == null || !Globals.isConnected) {
                return false;
            }
            String status;
            // Holding SOCKET_LOCK keeps other tasks that take the lock from reading this reply.
            synchronized (Globals.SOCKET_LOCK) {
                client._sendData(String.format("PASSRESET\r%s", Funktionen.Encrypt(mUser)));
                status = Funktionen._trimEnd(client._getData(false), "\0");
            }
            // Trailing NUL characters are trimmed, then the whole reply must match exactly.
            // "PASSRESET\rERR" and any other text count as failure.
            return status.equals("PASSRESET\rO.K.");
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            pwdrContext.mTask = null;
            if (success) {
                // Cleared before _updateStatus posts the success message.
                Globals.DO_UPDATE_STATUS = false;
                MainActivity._updateStatus(Funktionen._getResourcString(R.string.msg_pwdr_ok), true);
                pwdrContext.finish();
            } else {
                // A missing connection and a refused reset both show the same error.
                pwdrContext.mUserView.setError(pwdrContext.getString(R.string.err_pwdr_nok));
                pwdrContext.mUserView.requestFocus();
            }
        }
    }
}
