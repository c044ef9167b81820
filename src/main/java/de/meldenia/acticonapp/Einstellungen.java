/*
 * Settings screen that loads the server address, port, login-saving and permission flags and three
 * retry/speed sliders from Globals into its widgets, and writes them back to Globals and
 * SharedPreferences when Save is pressed. The sliders write Globals as soon as they move, while
 * host, port and the checkboxes reach Globals only in saveAndFinish. A QR scan can prefill the
 * fields: the scan button launches ScanCodeActivity, and on the next onResume a set
 * Globals.parseQR flag makes the '|'-separated text in Globals.__Datum fill the widgets. Globals
 * flags decide whether a pause finishes the screen or keeps it for the scan or a rotation.
 */
package de.meldenia.acticonapp;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

public class Einstellungen extends AppCompatActivity {

    private final static String TAG = "Debugmsg_Einstellungen";

    private EditText inputServerHost;
    private EditText inputServerPort;
    private CheckBox cbAnmeldedaten;
    private CheckBox cbAskPermission;
    private Button saveBtn;
    private Button qrCodeBtn;
    private TextView appVersion;
    private TextView serverVersion;
    private TextView appLevel;
    private TextView userDataSize;
    private SeekBar maxSocketSpeed_SeekBar;
    private TextView aktSocketSpeed;
    private SeekBar maxErstRV_SeekBar;
    private TextView aktErstRV;
    private SeekBar maxReadV_SeekBar;
    private TextView aktReadV;

    public TextView logoTextView;

    private Context baseContext;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * any other code goes to the superclass.
     */
    private final static int MY_PERMISSIONS_REQUEST_CAMERA = 1;

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen normally closes it. The two flags keep it alive when the pause comes
        // from the forced switch to portrait or from opening the scanner or permission dialog
        // (noFinish_pref is set in the QR button handler).
        if (!Globals.ea_changing_orientation && !Globals.noFinish_pref) {
            Globals.isChangingActivity = false;
            this.finish();
            super.finish();
        }
        // Reset here, so the rotation exemption covers exactly one pause.
        Globals.ea_changing_orientation = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Globals.activeMenu = "pref";

        // The flag is cleared before parsing so the same scan result is applied only once, even if
        // onResume runs again.
        if (Globals.parseQR) {
            Globals.parseQR = false;
            _parse_barcode_scan_Einstellungen();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        super.onCreate(savedInstanceState);

        // On a rotated display the portrait request below changes orientation; the flag tells the
        // next onPause not to finish the screen during that switch.
        if (this.getWindowManager().getDefaultDisplay().getRotation() != Surface.ROTATION_0)
            Globals.ea_changing_orientation = true;

        // Cleared on every creation so a leftover value from an earlier scan cannot keep a later
        // instance from closing on pause.
        Globals.noFinish_pref = false;

        setContentView(R.layout.activity_einstellungen);
        setupActionBar();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        logoTextView = (TextView) findViewById(R.id.infoLineTextView);

        Intent intent = getIntent();
        // Text for the info line comes from the caller's "key" extra; GehenActivity, for example,
        // passes an empty string.
        String tx = intent.getStringExtra("key");
        logoTextView.setText(tx);

        baseContext = getBaseContext();
        if (Globals.isConnected)
            logoTextView.setBackgroundResource(R.color.colorOnline);
        else
            logoTextView.setBackgroundResource(R.color.colorOffline);

        inputServerHost = (EditText) findViewById(R.id.server_host);
        inputServerPort = (EditText) findViewById(R.id.server_port);
        cbAnmeldedaten = (CheckBox) findViewById(R.id.cB_Anmeldung);
        cbAskPermission = (CheckBox) findViewById(R.id.cB_ask_permission);
        saveBtn = (Button) findViewById(R.id.savebtn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });
        qrCodeBtn = (Button) findViewById(R.id.qrcode_btn);
        qrCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be set before _scanForCode, because starting the scanner or showing the
                // permission dialog pauses this activity.
                Globals.noFinish_pref = true;
                _scanForCode();
            }
        });

        appVersion = (TextView) findViewById(R.id.app_version_textView);
        appVersion.setText("1.0.143.2");
        serverVersion = (TextView) findViewById(R.id.textView_serverversion);
        serverVersion.setText(Globals.SERVERVERS);
        appLevel = (TextView) findViewById(R.id.textView_applevel);
        appLevel.setText(Globals.AppLevel);
        userDataSize = (TextView) findViewById(R.id.textView_userdatasize);
        // Shows the size in KB with two decimals, formatted in the default locale, then the block
        // count and block size in KB; for example 3072 bytes with a 1024-byte block gives "3.00 KB
        // (… x 1 KB Block)".
        userDataSize.setText((String.format("%.2f KB (%d x %d KB Block) ", ((double) Globals._userdatasize / 1024.0), Globals.finalSize, Globals.blockSize / 1024L)));

        maxSocketSpeed_SeekBar = (SeekBar) findViewById(R.id.maxSocketSpeed_seekbar);
        // Slider progress is the stored value minus one, so a value of 3 sits at progress 2. The
        // progress is set before the listener is attached, and the label field is assigned only
        // below, so this setup does not reach the listener.
        maxSocketSpeed_SeekBar.setProgress(Globals.maxSockedSpeed - 1);
        maxSocketSpeed_SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                aktSocketSpeed.setText(Integer.toString(progress + 1));
                // Globals changes at once while the slider moves, not only on Save, so leaving
                // without saving still keeps the new value in memory.
                Globals.maxSockedSpeed = progress + 1;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        aktSocketSpeed = (TextView) findViewById(R.id.aktSocketSpeed_textView);
        aktSocketSpeed.setText(Integer.toString(Globals.maxSockedSpeed));

        maxErstRV_SeekBar = (SeekBar) findViewById(R.id.maxErstRV_seekbar);
        maxErstRV_SeekBar.setProgress(Globals.maxErstReadversuche - 1);
        maxErstRV_SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                aktErstRV.setText(Integer.toString(progress + 1));
                Globals.maxErstReadversuche = progress + 1;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        aktErstRV = (TextView) findViewById(R.id.aktErstRV_textView);
        aktErstRV.setText(Integer.toString(Globals.maxErstReadversuche));

        maxReadV_SeekBar = (SeekBar) findViewById(R.id.maxReadV_seekbar);
        maxReadV_SeekBar.setProgress(Globals.maxReadversuche - 1);
        maxReadV_SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                aktReadV.setText(Integer.toString(progress + 1));
                Globals.maxReadversuche = progress + 1;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        aktReadV = (TextView) findViewById(R.id.aktReadV_textView);
        aktReadV.setText(Integer.toString(Globals.maxReadversuche));

        // The port is an int in Globals; the empty-string concatenation turns it into text for the
        // field.
        inputServerHost.setText(Globals.SERVERIP);
        inputServerPort.setText("" + Globals.SERVERPORT);
        cbAnmeldedaten.setChecked(Globals.SAVE_USER_LOGIN);
        cbAskPermission.setChecked(Globals.ASK_PERMISSION);
    }

    private void _scanForCode() {
        // With the camera permission the scanner starts right away; otherwise the permission is
        // requested and the result callback calls this method again.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Globals.isChangingActivity = true;
            Globals.DO_UPDATE_STATUS = false;
            startActivity(new Intent(Einstellungen.this, ScanCodeActivity.class));
        } else {
            Globals.DO_UPDATE_STATUS = false;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Calling back into _scanForCode now finds the permission granted and opens
                    // the scanner.
                    _scanForCode();
                } else {
                    MainActivity._displayMessage(Einstellungen.this, Funktionen._getResourcStringTest(baseContext, R.string.title_activity_einstellungen), Funktionen._getResourcStringTest(baseContext, R.string.msg_camera_permission), false);
                }
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Fields in order: host, port, save-login flag, socket speed, first read attempts, read
     * attempts. Empty or missing fields leave the widget as it is, so a partial code such as
     * "host|8080" changes only host and port.
     */
    private void _parse_barcode_scan_Einstellungen() {
        // Resetting noFinish_pref restores normal finishing on pause once the scan result has come
        // back.
        String toParse = Globals.__Datum;
        Globals.noFinish_pref = false;
        // isEmpty() already rules out length 0, so the length test adds nothing.
        if (!toParse.isEmpty() && toParse.length() >= 1) {
            String[] splitArray = toParse.split("\\|");
            if (splitArray.length > 0)
                if (splitArray[0].length() > 0)
                    inputServerHost.setText(splitArray[0]);
            if (splitArray.length > 1)
                if (splitArray[1].length() > 0)
                    if (splitArray[1].length() <= 5) // ServerPort
                        inputServerPort.setText(splitArray[1]);
            if (splitArray.length > 2)
                if (splitArray[2].length() > 0) {
                // Only "0" unchecks the box; any other non-empty text, such as "no", checks it.
                if (splitArray[2].toLowerCase().equals("0"))
                    cbAnmeldedaten.setChecked(false);
                else
                    cbAnmeldedaten.setChecked(true);
            }
            if (splitArray.length > 3)
                if (splitArray[3].length() > 0)
                    if (splitArray[3].length() <= 1) {
                        int mSocketSpeed = Funktionen._tryParseInt(splitArray[3]);
                        // Only 1 to 5 is accepted. setProgress fires the slider listener, so the
                        // value is written to Globals at once, not just shown; "3" gives progress
                        // 2 and maxSockedSpeed 3.
                        if (mSocketSpeed > 0 && mSocketSpeed <= 5)
                            maxSocketSpeed_SeekBar.setProgress(mSocketSpeed - 1);
                    }
            if (splitArray.length > 4)
                if (splitArray[4].length() > 0)
                    if (splitArray[4].length() <= 2) {
                        int mERSpeed = Funktionen._tryParseInt(splitArray[4]);
                        // Two digits, range 1 to 30: "15" gives progress 14 and
                        // maxErstReadversuche 15, while "45" is ignored.
                        if (mERSpeed > 0 && mERSpeed <= 30)
                            maxErstRV_SeekBar.setProgress(mERSpeed - 1);
                    }
            if (splitArray.length > 5)
                if (splitArray[5].length() > 0)
                    if (splitArray[5].length() <= 2) {
                        int mRSpeed = Funktionen._tryParseInt(splitArray[5]);
                        if (mRSpeed > 0 && mRSpeed <= 30)
                            maxReadV_SeekBar.setProgress(mRSpeed - 1);
                    }
        }
    }

    /**
     * Copies the fields to Globals, saves them with the slider values to "ACAppPrefs", optionally
     * wipes "ACAppUser", reports the result to MainActivity and closes the screen.
     */
    private void saveAndFinish() {

        SharedPreferences.Editor editor = getSharedPreferences("ACAppPrefs", MODE_PRIVATE).edit();
        Globals.SERVERIP = inputServerHost.getText().toString();
        // Text that is not a number becomes port 0 through _tryParseInt.
        Globals.SERVERPORT = Funktionen._tryParseInt(inputServerPort.getText().toString());
        Globals.SAVE_USER_LOGIN = cbAnmeldedaten.isChecked();
        Globals.SERVER_IS_DEFINED = true;
        Globals._check_dienstgaenge = true;
        Globals.__FDatei = null;

        // Unchecking the box takes effect only when the user is logged in; checking it always
        // takes effect.
        if (Globals.isAngemeldet || cbAskPermission.isChecked())
            Globals.ASK_PERMISSION = cbAskPermission.isChecked();
        editor.putString("SERVERIP", Globals.SERVERIP);
        editor.putInt("SERVERPORT", Globals.SERVERPORT);
        editor.putBoolean("SAVE_USER_LOGIN", Globals.SAVE_USER_LOGIN);
        editor.putBoolean("SERVER_IS_DEFINED", true);
        editor.putBoolean("ASK_PERMISSION", Globals.ASK_PERMISSION);
        editor.putString("SERVERVERS", Globals.SERVERVERS);
        editor.putString("APPLEVEL", Globals.AppLevel);
        editor.putInt("maxSoSp", Globals.maxSockedSpeed);
        editor.putInt("maxERV", Globals.maxErstReadversuche);
        editor.putInt("maxRV", Globals.maxReadversuche);
        // commit() writes synchronously and returns whether it succeeded. The counter is set only
        // on success, and the rest of the method runs either way.
        if (editor.commit())
            Globals.writeToFile_cnt = 2;
        Globals.ServerinfoSaved = true;

        // When logins should not be kept, the whole "ACAppUser" store is cleared and committed.
        if (!cbAnmeldedaten.isChecked()) {
            editor = getSharedPreferences("ACAppUser", MODE_PRIVATE).edit();
            editor.clear();
            if (editor.commit())
                Globals.writeToFile_cnt = 3;
        }

        Globals.DO_UPDATE_STATUS = false;
        // MainActivity receives the saved message before finish() closes this screen.
        MainActivity._updateStatus(Funktionen._getResourcStringTest(baseContext, R.string.msg_settings_saved), Globals.SERVER_IS_DEFINED);
        this.finish();
    }

    /**
     * Set up the {@link android.app.ActionBar}.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        // getSupportActionBar() returns null when the theme has no action bar; the exception is
        // swallowed so the screen still opens, just without the up arrow.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception eh) {
        }
    }
}
