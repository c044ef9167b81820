package de.meldenia.acticonapp;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class pwdChange extends AppCompatActivity {
	private static pwdChange pwdcContext;
    private static final String TAG = "Debugmsg_Login";

	// UI references.
    public TextView logoTextView;
	private EditText mEmailView;
	private EditText mPasswordView;
    private EditText mPasswordNView;
    private EditText mPasswordNRView;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any pause finishes this screen unless it was flagged as an orientation change. The flag
		// is reset on every pause, so only one pause is skipped.
		if (!Globals.la_changing_orientation) {
			Globals.isChangingActivity = false;
			pwdcContext = null;
			finish();
			super.finish();
		}
		Globals.la_changing_orientation = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		super.onCreate(savedInstanceState);
		// Starting in a non-natural rotation means the portrait lock below recreates the activity,
		// so the resulting pause must not finish it.
		if (getWindowManager().getDefaultDisplay().getRotation() != Surface.ROTATION_0
		) {
		    Globals.la_changing_orientation = true;
		}
		setContentView(R.layout.activity_pwd_change);
		setupActionBar();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        pwdcContext = this;


        logoTextView = (TextView) findViewById(R.id.infoLineTextView);

        Intent intent = getIntent();
        String message = intent.getStringExtra("key");    // Return text provided by the calling activity
        logoTextView.setText(message);
        // Kommunikation steht
        if (Globals.isConnected) {
            logoTextView.setBackgroundResource(R.color.colorOnline);
        }
        // Kommunikation steht nicht
        else {
            logoTextView.setBackgroundResource(R.color.colorOffline);
        }


		// Set up the Pwdc form.
		mEmailView = (EditText) findViewById(R.id.pwdc_name);
		mPasswordView = (EditText) findViewById(R.id.pwdc_pwd_o);
		mPasswordView.requestFocus();
        mPasswordNView = (EditText) findViewById(R.id.pwdc_pwd_n);
        mPasswordNRView = (EditText) findViewById(R.id.pwdc_pwd_nr);
        mPasswordNRView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// IME_NULL also covers the Enter key of a hardware keyboard, so it submits the
				// form too.
				if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
					attemptPwdc();
					return true;
				}
				return false;
			}
		});

		Button mEmailSignInButton = (Button) findViewById(R.id.savebtn);
		mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptPwdc();
			}
		});

        Button pwdr_button = (Button) findViewById(R.id.pwdr_button2);
        pwdr_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _goto_pwdr();
            }
        });

        // Password reset is offered only when both server version values reach their minimums.
        if (   (Globals.SERVERVERS_3 >= 130)
			&& (Globals.SERVERVERS_PfSt >= 32)
			) {
			pwdr_button.setVisibility(View.VISIBLE);
		}
		else {
			pwdr_button.setVisibility(View.GONE);
		}

        String user = Globals.angemeldetAls;
        // nur Benutzer verwenden, nicht das Projekt mit,
        // also alles nach dem Komma weglassen
        if (!TextUtils.isEmpty(user)) {
            // The login holds "user,project", for example "anna,P1" becomes "anna".
            user = user.split(",")[0];
        }
        mEmailView.setText(user);
	}

    private void _goto_pwdr() {
        Globals.isChangingActivity = true;
        MainActivity._updateStatus("",true);

        // give my activity info to the next activity
        Intent intent = new Intent(MainActivity.mainContext, PwdrActivity.class);
        // The info line text is passed on so the next screen shows the same header line.
        intent.putExtra("key", logoTextView.getText());
        startActivity(intent);

    }

	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		// Show the Up button in the action bar.
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		catch (Exception e) {

		}
	}

	private pwdChange.PwdcTask mAuthTask = null;

	/**
	 * Attempts to change the password of the account specified by the Pwdc form.
	 * If there are form errors (missing fields, mismatching passwords, etc.), the
	 * errors are presented and no actual Pwdc attempt is made.
	 */
	private void attemptPwdc() {
		if (mAuthTask != null) {
			return;
		}

		// Reset errors.
		mEmailView.setError(null);
		mPasswordView.setError(null);
        mPasswordNView.setError(null);
        mPasswordNRView.setError(null);

		// Store values at the time of the Pwdc attempt.
		String email = mEmailView.getText().toString();
		String password = mPasswordView.getText().toString();
        String passwordn = mPasswordNView.getText().toString();
        String passwordnr = mPasswordNRView.getText().toString();

		boolean cancel = false;
		View focusView = null;

        // Kennwort wiederholt
        if (   !TextUtils.isEmpty(passwordn)
            && !TextUtils.isEmpty(passwordnr)
            ) {
            // Kennwort wiederholt falsch
            if (!passwordn.equals(passwordnr)) {
                // Mit Nachricht abbrechen
                mPasswordNRView.setError(getString(R.string.error_repeat_password));
                focusView = mPasswordNRView;
                cancel = true;
            }
        }
        // altes und neues Kennwort nicht gleich
        if (   !TextUtils.isEmpty(password)
            && !TextUtils.isEmpty(passwordn)
            ) {
            // altes und neues Kennwort gleich
            if (password.equals(passwordn)) {
                // Mit Nachricht abbrechen
                mPasswordNView.setError(getString(R.string.error_same_password));
                mPasswordNRView.setText("");
                focusView = mPasswordNView;
                cancel = true;
            }
        }
        // The empty-field checks run from the bottom field upwards, each overwriting focusView.
        // Focus therefore lands on the topmost field in error, with the user name field winning.
        if (   TextUtils.isEmpty(passwordnr)
            ) {
            mPasswordNRView.setError(getString(R.string.error_field_required));
            focusView = mPasswordNRView;
            cancel = true;
        }
        if (   TextUtils.isEmpty(passwordn)
            ) {
            mPasswordNView.setError(getString(R.string.error_field_required));
            focusView = mPasswordNView;
            cancel = true;
        }
		if (   TextUtils.isEmpty(password)
		    ) {
			mPasswordView.setError(getString(R.string.error_field_required));
			focusView = mPasswordView;
			cancel = true;
		}

		if (   TextUtils.isEmpty(email)
		    ) {
			mEmailView.setError(getString(R.string.error_field_required));
			focusView = mEmailView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt Pwdc and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Kick off a background task to perform the password change.
			mAuthTask = new pwdChange.PwdcTask(email, password, passwordn);
			mAuthTask.execute((Void) null);
		}
	}

    // Kennwort am Server ändern
	public static class PwdcTask extends AsyncTask<Void, Void, Boolean> {

		private final String mEmail;
		private final String mPassword;
        private final String mPasswordn;

		PwdcTask(String email, String password, String passwordn) {
			mEmail = email;
			mPassword = password;
            mPasswordn = passwordn;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Globals globals = Globals.getInstance();
			Client client = new Client(new String[]{Globals.receivedData, "anmelden"});

            Globals._lastMsg = "";

			// Lade- aktivieren
            Globals._updating_prj = true;

			try {

				// Without a socket or connection nothing is sent and the change is reported as failed.
				if (globals.getSocket() != null && Globals.isConnected) {

                    // The payload is built as "email,old;new", for example "anna,abc;xyz", and
                    // encrypted as one string after the PASSCHANGE header.
                    String Status;
                    synchronized (Globals.SOCKET_LOCK) {
                        client._sendData(String.format("PASSCHANGE\r%s", Funktionen.Encrypt(String.format("%s,%s;%s", mEmail, mPassword,mPasswordn))));
                        // Trailing NUL characters are stripped first because the reply must equal the
                        // exact success string.
                        Status = Funktionen._trimEnd(client._getData(false),"\0");
                    }

                    if (Status.equals("PASSCHANGE\rO.K.")) {
                        // Benutzer und neues Kennwort speichern
                        if (Globals.SAVE_USER_LOGIN) {
                            SharedPreferences.Editor editor = MainActivity.mainContext.getSharedPreferences("ACAppUser", MODE_PRIVATE).edit();
                            editor.putString("USER_A", Funktionen.Encrypt_and_Base64(mEmail));
                            editor.putString("USER_B", Funktionen.Encrypt_and_Base64(mPasswordn));
                            // The counter is set only if the preferences were written.
                            if (editor.commit()) Globals.writeToFile_cnt = 20;
                        }
                        // ansonsten Werte löschen
                        else {
                            SharedPreferences.Editor editor = MainActivity.mainContext.getSharedPreferences("ACAppUser", MODE_PRIVATE).edit();
                            editor.clear();
                            if (editor.commit()) Globals.writeToFile_cnt = 21;
                        }
                        Globals._lastMsg = Funktionen._getResourcString(R.string.msg_pwdc_ok);
                        Globals.lockMenu = false;
					}
                    else {
                        Globals._lastMsg = Funktionen._getResourcString(R.string.err_pwdc_nok);
                        Globals.lockMenu = false;
                        // Lade- deaktivieren
                        Globals._updating_prj = false;
                        // nur bei noch bestehender Verbindung als Fehler melden
                        return !(globals.getSocket() != null && Globals.isConnected);
                    }
				} else {
					Globals._lastMsg = Funktionen._getResourcString(R.string.err_verbindung_verloren);
					Globals._updating_prj = false;
					return false;
				}
			}
			catch (Exception e) {
				// Any exception during the exchange drops the socket and reports the lost connection
				// at the old password field.
				globals.socketTrennen();
				Globals._lastMsg = Funktionen._getResourcString(R.string.err_verbindung_verloren);
                Globals.lockMenu = false;
                // Lade- deaktivieren
                Globals._updating_prj = false;
                return false;
            }
			// Lade- deaktivieren
            Globals._updating_prj = false;
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Clearing the task reference lets attemptPwdc start a new attempt; until then
			// repeated taps or Done presses are ignored.
			// A pause may have closed the screen meanwhile; the result still goes to the status line.
			if (pwdcContext != null) pwdcContext.mAuthTask = null;

			if (success) {
			    Globals.DO_UPDATE_STATUS = false;
			    MainActivity._updateStatus(Globals._lastMsg,true);
                if (pwdcContext != null) pwdcContext.finish();
			} else if (pwdcContext != null) {
                if (Globals._lastMsg == "") {
                    pwdcContext.mPasswordView.setError(pwdcContext.getString(R.string.error_incorrect_password));
                }
                else {
                    pwdcContext.mPasswordView.setError(Globals._lastMsg);
                }
				pwdcContext.mPasswordView.requestFocus();
			}
		}

		@Override
		protected void onCancelled() {
			pwdcContext.mAuthTask = null;
		}
	}
}
