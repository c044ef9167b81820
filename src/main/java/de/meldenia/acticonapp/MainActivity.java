/*
 * Runs the whole user interface of a time-recording client inside one activity. It switches
 * between content panels for the main menu, Kommen/Gehen and Dienstgang bookings, project
 * bookings, cost-centre change (WEKO), time accounts, door opening, guard rounds, mobile scanning
 * (MZE), offline upload and sign-out, and hands every server exchange to a Client task named by a
 * command string. Shared state sits in static Globals fields and in the static mainContext
 * reference, through which the static _update... methods reach the views, so those methods work
 * only while an instance is alive. A timer that runs every second consumes Globals DO_... flags,
 * which lets other code ask for follow-up steps such as list fetches, location setup, offline
 * upload or shortcut actions. Cached lists of Dienstgänge, cost centres, projects and work steps
 * live in SharedPreferences and are loaded into Globals in onCreate, and barcode scans come back
 * through Globals.__Datum into the active panel when onResume runs.
 */
package de.meldenia.acticonapp;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The warning is suppressed for the whole class because _checkOfflinebuchungen calls File.delete
 * and File.renameTo several times without using their boolean results and checks exists()
 * afterwards instead.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class MainActivity extends AppCompatActivity{

    /**
     * Static handle on the running instance, set in onCreate and set to null on the shutdown path
     * of onStop. Every static method here, and the location helpers, dereference it without a null
     * check, so they may only run between those two points.
     */
    public static MainActivity mainContext;

    /**
     * Filled at the end of onCreate from NfcAdapter.getDefaultAdapter, which gives null on devices
     * without NFC. onPause, onNewIntent, the guard buttons and _activateMenu all check for null
     * before use, and a null or disabled adapter hides the guard panel entry.
     */
    public static NfcAdapter nfcAdapter;

    /**
     * Request codes for ActivityCompat.requestPermissions. onRequestPermissionsResult switches on
     * the literal values 0 and 1, and _scanForCode passes a literal 1, so these numbers must stay
     * in step with those places.
     */
    private static final int MY_PERMISSIONS_REQUEST = 0;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;

    /**
     * Both location managers are the same LOCATION_SERVICE obtained twice in onCreate. They are
     * static so that the static _endGPS and _getLastLocation can reach them, and _endGPS sets them
     * to null when it unregisters the listeners.
     */
    private static LocationManager gpsLocationManager;
    private static LocationManager networkLocationManager;
    private static LocationListener gpsLocationListener;
    private static LocationListener networkLocationListener;
    /**
     * Hand-over flag between the two listeners: a GPS fix sets it, and the next network fix then
     * clears it instead of overwriting the coordinates. GPS coordinates therefore win whenever
     * both providers report within the same period.
     */
    private static boolean gpsAccess = false;

    /**
     * Date and time fields of the 'ze' panel. updateDatumInput, updateZeitInput and
     * _updateZeiterfassung write them, and their click listeners parse them back by fixed
     * character offsets, so the text must keep the dd.MM.yyyy and HH:mm shapes.
     */
    public EditText datumInput;
    public EditText zeitInput;
    public Button DG_doItBtn;
    public Button DG_abbrechenBtn;
    public Button ZE_doItBtn;
    public Button ZE_abbrechenBtn;
    public Button WEKO_doItBtn;
    public Button WEKO_abbrechenBtn;
    public Button PB_doItBtn;
    public Button PB_abbrechenBtn;
    public EditText dgDatumInput;
    public EditText dgZeitInput;
    /**
     * The Serverzeit radio buttons decide whether the manual date and time fields are editable.
     * _toggle_Serverzeit_InputEnabled and _unlockBuchungsdialog read their checked state, and
     * _Zeiterfassung checks them by default each time a panel is opened.
     */
    public RadioButton KO_Serverzeit_RadioBtn;
    public RadioButton KO_veraenderte_Zeit_RadioBtn;
    public RadioButton DG_Serverzeit_RadioBtn;
    public RadioButton DG_veraenderte_Zeit_RadioBtn;
    public EditText kuerzelInput;

    /**
     * One include per panel. _aktivateContent hides all of them and shows exactly one, and several
     * methods test which one is VISIBLE to learn the active panel, for example updateDatumInput,
     * _updateZeiterfassung and onBackPressed.
     */
    private View content_main;
    private View content_kommen;
    private View content_dg;
    private View content_tueroeffner;
    private View content_projektze;
    private View content_weko;
    private View content_zeitkonten;
    private View content_wache;
    private View content_projekt;
    private View content_offbuch;
    private View content_abmelden;
    private View content_mobile_ze; //mze
    private View content_mobile_ze_scan; //mze
    /**
     * Overlay shown by _showWait in place of scrollMain while a connection is being set up. The
     * timer hides it again once the main panel is active and Globals.IS_CONNECTING is false.
     */
    private View mainWait;

    private TextView logoTextView;
    private Button gehenBtn;
    private Button kommenBtn;
    private Button offlinesendenBtn;
    private Button dgBtn;
    private Button wekoBtn;
    private Button pbBtn;
    private Button tueroeffnerBtn;
    private Button zeiterfassungBtn;
    private Button projektzeiterfassungBtn;
    private Button zeitkontenPrjBtn;
    private Button zeitkontenBtn;
    private Button wacheBtn;

    /**
     * The text of titelBuchung is the only record of whether the 'ze' panel was opened for Kommen
     * or Gehen. ZE_doItBtn compares it with the kommen title string to choose the server command.
     */
    private TextView titelBuchung;
    private TextView offbuchInfo;
    private Button offbuch_doItBtn;
    private ProgressBar offbuch_progress;
    private CheckBox delOfflineCb;

    private Button anmeldenBtn;
    private CheckBox abmeldenCb;
    private Button abmelden_doItBtn;
    private Button abmelden_abbrechenBtn;

    private TextView WACHE_Buchungen;
    private LinearLayout gruppe_wache_BuchungenHeute;
    private TextView WACHE_Title;
    private TextView wache_hinweis;
    private Button btn_wache_scan;
    private Button btn_wache_back;

    /**
     * Ten door buttons are filled and shown by _updateTueroeffnerButtons from index 0 to 9. Each
     * click listener stores the matching zero-based index in Globals.tuer_index before it asks for
     * confirmation.
     */
    private Button btn_tueroeffner_1;
    private Button btn_tueroeffner_2;
    private Button btn_tueroeffner_3;
    private Button btn_tueroeffner_4;
    private Button btn_tueroeffner_5;
    private Button btn_tueroeffner_6;
    private Button btn_tueroeffner_7;
    private Button btn_tueroeffner_8;
    private Button btn_tueroeffner_9;
    private Button btn_tueroeffner_10;
    private Button btn_tueroeffner_back;

    /**
     * Eight time-account buttons are labelled by _updateAbfrageButtons. Each click listener sends
     * its one-based position as Globals.abfragen_KontoNr.
     */
    private Button btn_zeitk_1;
    private Button btn_zeitk_back;
    private Button btn_zeitk_2;
    private Button btn_zeitk_3;
    private Button btn_zeitk_4;
    private Button btn_zeitk_5;
    private Button btn_zeitk_6;
    private Button btn_zeitk_7;
    private Button btn_zeitk_8;

    private LinearLayout gruppe_BuchungenHeute;
    private TextView ZE_Buchungen;

    /**
     * The navigation drawer items are created in onCreate from resource titles. _setNavbarItems
     * and _aktivateContent find items by comparing these titles, so a title shared by two items
     * would affect both.
     */
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private NavigationView nav_bar;
    private ScrollView scrollMain;

    private Button WEKO_load_cancel;
    private Button PB_load_cancel;

    private TextView PB_Titel;
    private TextView PB_Info;
    private ProgressBar PB_progress;
    private TextView PB_Status;

    private LinearLayout PB_gruppe_1;
    private LinearLayout WEKO_gruppe_1;
    private CheckBox delDGListCb;
    private RadioGroup DG_BuchModus_Auswahl;
    private RadioGroup DG_Art_Auswahl;
    private RadioButton DG_KO_RadioBtn;
    private RadioButton DG_RadioBtn;
    private Button DG_updateBtn;
    private RadioGroup KO_BuchModus_Auswahl;
    private TextView WEKO_Titel;
    private TextView WEKO_Info;
    private ProgressBar WEKO_progress;
    private TextView WEKO_Status;
    private Spinner dgSpinner;
    private Button WEKO_updateBtn;
    private Button WEKO_clr_kst;
    private TextView WEKO_aktuell;
    private Button WEKO_QR_BAR_Code_scan;
    private TextView kst_ausgewaehlt;
    private AutoCompleteTextView kst_input;
    private TextView WEKO_aktuell2;
    private Button PB_QR_BAR_Code_scan;
    private Button PB_updateBtn;
    private TextView mainVerbindungsaufbau;
    private Button PB_clr_ag;
    private Button PB_clr_prj;
    private Button mobileZEBtn;
    private TextView PB_prj_ausgewaehlt;
    private TextView PB_ag_ausgewaehlt;
    private CheckBox delKSTListCb;
    private TextView userDataSize_del;
    private TextView PB_TV_update;
    private AutoCompleteTextView PB_Projekt_input;
    private AutoCompleteTextView PB_AG_input;
    private TextView PB_aktuell;
    private TextView PB_prjWeko_hinweis;
    private CheckBox delPRJListCb;

    private Button peBtn;
    private Button puBtn;
    private Button btn_mze_pe;
    private Button btn_mze_pu;
    private TextView mze_result_pers;
    private TextView mze_result_op;
    private TextView mze_result_status;
    private LinearLayout mze_grp_op;
    private Button btn_mze_dg_update;
    private LinearLayout mze_grp_status;
    private LinearLayout mze_grp_prj;
    private LinearLayout mze_grp_dg;
    private Spinner mze_dgSpinner;
    private RadioGroup mze_DG_Art_Auswahl;
    private RadioButton mze_DG_KO_RadioBtn;
    private RadioButton mze_DG_RadioBtn;
    private CheckBox mze_get_prj_weko_Cb;
    private Button btn_mze_dg_ge;
    private Button btn_mze_weko;
    private Button btn_mze_pb;
    private Button btn_mze_cancel;
    private Button btn_mze_ge;
    private Button btn_mze_scan2;
    private Button btn_mze_ok;
    private Button btn_mze_scan1;
    private Button btn_mze_ko;
    private TextView mze_hint_op;
    private Button btn_mze_back;
    private TextView mze_scan_titel;
    private Spinner mze_save_scan_Spinner;

    Handler UIHandler;

    private static final String TAG = "Debugmsg_MainActivity";

    /**
     * Globals singleton instance, used here only for the socket calls getSocket and socketTrennen.
     * All other shared state is read through static Globals fields.
     */
    Globals g = Globals.getInstance();

    /**
     * One shared scratch calendar for both date pickers and both time pickers. The click listeners
     * preload it from the visible text field so that the dialog opens on the shown value, and the
     * set listeners write the picked value back through it. Because of this, picking a time keeps
     * the date that was loaded last, and the other way round.
     */
    Calendar myCalendar = Calendar.getInstance();
    DatePickerDialog.OnDateSetListener myDate = new DatePickerDialog.OnDateSetListener(){
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth){
            // DatePicker delivers the month zero-based, the same as Calendar.MONTH, so it is
            // stored unchanged. The dd.MM.yyyy format in updateDatumInput then shows month index 2
            // as "03".
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, month);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDatumInput();
        }
    };

    TimePickerDialog.OnTimeSetListener myTime = new TimePickerDialog.OnTimeSetListener(){
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute){
            // The hour arrives in 24-hour form because the pickers are created with is24HourView
            // true. Seconds are left as they were, and the click listeners had already set them to
            // 0.
            myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            myCalendar.set(Calendar.MINUTE, minute);
            updateZeitInput();
        }
    };

    /**
     * Writes the shared calendar into whichever of the 'ze' or 'dg' date fields is visible. When
     * neither panel is shown, the value is dropped. Example: day 5, month index 2 is written as
     * "05.03." followed by the four-digit year.
     */
    private void updateDatumInput(){
        String myFormat = "dd.MM.yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.GERMANY);

        if (content_kommen.getVisibility() == View.VISIBLE) {
            datumInput.setText(sdf.format(myCalendar.getTime()));
        } else if (content_dg.getVisibility() == View.VISIBLE) {
            dgDatumInput.setText(sdf.format(myCalendar.getTime()));
        }
    }

    /**
     * Same choice of target field as updateDatumInput, but with the HH:mm pattern. Example: 9
     * hours 7 minutes is written as "09:07", and 21:30 stays "21:30".
     */
    private void updateZeitInput(){
        String myFormat = "HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.GERMANY);

        if (content_kommen.getVisibility() == View.VISIBLE) {
            zeitInput.setText(sdf.format(myCalendar.getTime()));
        } else if (content_dg.getVisibility() == View.VISIBLE) {
            dgZeitInput.setText(sdf.format(myCalendar.getTime()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The work below runs on every pause: NFC foreground dispatch is turned off so that tags
        // scanned while paused are not routed here, the one-second timer is stopped, and server
        // information is stored once per connection.
        super.onPause();

        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }

        // Pairs with the postDelayed in onResume, so a pause followed by a resume never leaves two
        // polling loops running at the same time.
        timerHandler.removeCallbacks(timerRunnable);

        // Runs only while connected and only until Globals.ServerinfoSaved becomes true. The
        // settings menu item sets the flag back to false, so a visit to the settings screen stores
        // the values again on the next pause.
        if (!Globals.ServerinfoSaved && Globals.isConnected) {
            // The licence byte is tested from the highest bit down, and the first set bit decides.
            // Example: a byte with bits 7 and 3 set gives "PRO+GEO", and one with only bit 1 set
            // gives "Base".
            if (Funktionen._get_bit_EQ_Byte(Globals.optionen.app_level,7)) {
                Globals.AppLevel = "PRO+GEO";
            } else if (Funktionen._get_bit_EQ_Byte(Globals.optionen.app_level,5)) {
                Globals.AppLevel = "GEO";
            } else if (Funktionen._get_bit_EQ_Byte(Globals.optionen.app_level,3)) {
                Globals.AppLevel = "PRO";
            } else if (Funktionen._get_bit_EQ_Byte(Globals.optionen.app_level,1)) {
                Globals.AppLevel = "Base";
            } else {
                Globals.AppLevel = "";
            }

            SharedPreferences.Editor ed = getSharedPreferences("ACAppPrefs", MODE_PRIVATE).edit();
            ed.putString("SERVERVERS", Globals.SERVERVERS);
            ed.putString("APPLEVEL", Globals.AppLevel);
            ed.putBoolean("SERVERINFO", true);
            // Each successful SharedPreferences commit in this class sets Globals.writeToFile_cnt
            // to its own number, 7 to 19. A failed commit leaves the counter as it was.
            if (ed.commit()) {
                Globals.writeToFile_cnt = 7;
            }
            Globals.ServerinfoSaved = true;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // Globals.activeMenu is set to "main" on every resume, so it says that this activity is in
        // front again after Login, settings, scanner or password screens.
        super.onResume();

        Globals.activeMenu = "main";

        // DO_UPDATE_STATUS is false only after _scanForCode, a camera permission request or
        // _updateAbfrageOutput. In that case the resume comes back from such a step, and the
        // active panel is kept and refilled instead of going back to main.
        if (Globals.DO_UPDATE_STATUS) {
            // The normal resume refreshes the status and returns to main. It is skipped while a
            // request holds the socket or while the guard panel waits for an NFC tag.
            if (!Globals.isSocketBusy && !Globals.activeView.equals("wache")) {
                _updateStatus("", true);
                _aktivateContent("main");
            }
        } else {
            // The flag is set again right away, so only the first resume after a scan uses the
            // scan branch.
            Globals.DO_UPDATE_STATUS = true;
            // The project and WEKO panels are unlocked first and then given the scan text, because
            // the parsers change the inputs the unlock just made visible. The MZE panel needs only
            // the parser.
            if (Globals.activeView.equals("prj")) {
                _unlock_prj_menu();
                _parse_barcode_scan_PRJ();
            } else if (Globals.activeView.equals("weko")) {
                _unlock_weko_menu();
                _parse_barcode_scan_WEKO();
            } else if (Globals.activeView.equals("mzeaktion")) {
                _parse_barcode_scan_mze();
            }
        }

        // A delay of 0 makes the first tick run as soon as the message queue allows. timerRunnable
        // then posts itself again every 1000 ms until onPause removes it.
        timerHandler.postDelayed(timerRunnable,0);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Starting another screen of this app sets isChangingActivity, and in that case stop only
        // clears the flag. A busy socket or an orientation change also keeps the instance alive.
        // Any other stop is taken as leaving the app: the socket is closed, the next start is
        // marked as a first start, GPS is stopped, mainContext is cleared, and the process is
        // killed.
        super.onStop();

        if (Globals.isChangingActivity || Globals.isSocketBusy || Globals.ma_changing_orientation) {
            Globals.isChangingActivity = false;
        } else {
            Globals.receivedData = "";
            if (g.getSocket() != null) {
                g.socketTrennen();
            }
            Globals.appFirstStart = true;

            _endGPS();

            // mainContext is cleared before finish, so after this line no static helper that
            // touches views may run.
            mainContext = null;
            finish();
            super.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        // Reset on both paths. onCreate sets it again when the next instance is created in a
        // non-zero rotation.
        Globals.ma_changing_orientation = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus changes are used as the point where the window is ready. The first focus after a
        // cold start connects, and later focus changes only refresh the status line.
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {

            // appFirstStart is cleared before _connect, so that a dialog taking focus and giving
            // it back does not start a second connection.
            if (Globals.appFirstStart && !Globals.isConnected) {
                Globals.appFirstStart = false;

                _connect();
            } else {
                // A reconnect from the options menu sets isReconnecting. That one focus change
                // leaves the menu lock in place while the new connection runs, and clears the
                // flag. Any later focus unlocks the menu.
                if (!Globals.isReconnecting) {
                    Globals.lockMenu = false;
                } else {
                    Globals.isReconnecting = false;
                }

                _updateStatus(Globals._lastMsg, true);
            }

            // While a request runs, the view scrolls to the top so that the status line and the
            // progress elements stay in sight.
            if (Globals.isSocketBusy) {
                _scrollUp();
            }
        }
    }

    private void _showWait(boolean b) {
        // The flag mirrors the overlay state. The timer reads it to know when to hide the overlay,
        // and the navigation drawer and options menu stay inert while it is true. scrollMain is
        // made INVISIBLE rather than GONE, so its layout stays in place for when it comes back.
        Globals.WAIT_SCREEN_SHOWN = b;
        scrollMain.setVisibility(b ? View.INVISIBLE : View.VISIBLE);
        mainWait.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void _set_locationListener() {
        // All of these must hold: licence bit 4 in app_level, the user setting location_allowed, a
        // granted fine-location permission, and no listener registered yet.
        // checkLocationPermission can show a dialog as a side effect and return false, and the
        // grant then starts this method again through Globals.DO_LOCATIONLISTENER.
        if (Funktionen._get_bit_EQ_Byte(Globals.optionen.app_level,4) && Globals.location_allowed && checkLocationPermission() && !Globals.locationListenerSeted) {
            try {
                // The GPS listener always stores its fix and marks gpsAccess, so the network
                // listener skips its next fix.
                gpsLocationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        MainActivity.gpsAccess = true;
                        Globals.Latitude = location.getLatitude();
                        Globals.Longitude = location.getLongitude();
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {}

                    @Override
                    public void onProviderEnabled(String provider) {}

                    @Override
                    public void onProviderDisabled(String provider) {}
                };
                // The network listener writes coordinates only when no GPS fix came in since its
                // last call. Otherwise it clears the mark and leaves the GPS values in place.
                networkLocationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (!MainActivity.gpsAccess) {
                            Globals.Latitude = location.getLatitude();
                            Globals.Longitude = location.getLongitude();
                        } else {
                            MainActivity.gpsAccess = false;
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {}

                    @Override
                    public void onProviderEnabled(String provider) {}

                    @Override
                    public void onProviderDisabled(String provider) {}
                };

                // Both providers ask for updates at most every 300000 ms (5 minutes) and after at
                // least 10 m of movement. The network request comes first and the registered flag
                // is set before the GPS request, so if the GPS call throws, the network listener
                // stays active and counts as registered.
                networkLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 300000, 10, networkLocationListener); // 5min between Updates
                Globals.locationListenerSeted = true;
                gpsLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 300000, 10, gpsLocationListener); // 5min between Updates
            } catch (Exception e){
            }
            // The last known fix fills the coordinates at once instead of waiting up to five
            // minutes for the first update, and the status line is refreshed so that it shows
            // whether location is on or off.
            _getLastLocation();
            _updateStatus(Globals._lastMsg, true);
        }
        // This code runs whether or not the location branch ran. It ends the connecting phase, so
        // the timer can hide the wait overlay. Then it queues either the offline upload, when
        // logged in and bookings exist, or a pending shortcut action. The upload comes first, and
        // _updateOffbuchOK resumes the shortcut afterwards.
        Globals.IS_CONNECTING = false;
        if (Globals.isConnected && Globals.isAngemeldet && Globals.offlinebuchungenVorhanden > 0) {
            Globals.DO_SEND_OFFLBUCH = true;
        } else if (Globals._opened_by_shortcut > 0) {
            Globals.DO_SHORTCUT = true;
        }
    }

    public static void _endGPS() {
        // Each manager is handled in its own try, so a failure with one, for example a manager
        // already set to null by an earlier call, does not stop the other from being released. The
        // registered flag is cleared in every case, so a later _set_locationListener can register
        // again.
        try {
            gpsLocationManager.removeUpdates(gpsLocationListener);
            gpsLocationManager = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            networkLocationManager.removeUpdates(networkLocationListener);
            networkLocationManager = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Globals.locationListenerSeted = false;
    }

    public static void _getLastLocation() {
        // Needs licence bit 4 and a granted permission. GPS's last fix is preferred and the
        // network's is the fallback. When there is no fix or no right, both coordinates become 0,
        // which _updateStatus reads as location off. waitForUpdate is reset to 0 on every path.
        if (Funktionen._get_bit_EQ_Byte(Globals.optionen.app_level,4) && ContextCompat.checkSelfPermission(MainActivity.mainContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location location = gpsLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = networkLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                Globals.Latitude = location.getLatitude();
                Globals.Longitude = location.getLongitude();
            } else {
                Globals.Latitude = 0;
                Globals.Longitude = 0;
            }
        } else {
            Globals.Latitude = 0;
            Globals.Longitude = 0;
        }
        Globals.waitForUpdate = 0;
    }

    public static boolean checkLocationPermission() {
        // Returns true only when fine location is already granted, and false otherwise. The dialog
        // is shown only while Globals.ASK_PERMISSION is true; the combined condition is true
        // exactly when that flag is true. The flag is cleared before the dialog opens, so it
        // appears at most once per run, and onRequestPermissionsResult stores the cleared flag in
        // preferences.
        if (ContextCompat.checkSelfPermission(MainActivity.mainContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if ((ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.mainContext, android.Manifest.permission.ACCESS_FINE_LOCATION) && Globals.ASK_PERMISSION) || Globals.ASK_PERMISSION) {
                // The system permission prompt pauses this activity. The flag keeps onStop from
                // taking that as leaving the app.
                Globals.isChangingActivity = true;
                Globals.ASK_PERMISSION = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainContext);
                builder.setTitle(R.string.msg_berechtigung_benoetigt);
                builder.setMessage(R.string.msg_berechtigung_standort);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int i) {
                        ActivityCompat.requestPermissions(MainActivity.mainContext, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST);
                    }
                });
                AlertDialog al = builder.create();
                al.show();
                return false;
            } else {
              return false;
            }
        } else {
            return true;
        }
    }

    // Handler- und Runnable-Verwaltung
    Handler timerHandler = new Handler();
    /**
     * Polling loop on the UI thread. Other code sets Globals DO_... flags, and each tick clears a
     * flag before it acts on it, so a request set once runs once even when the action sets flags
     * of its own. It also drives the back-button lock reset and the wait-overlay removal.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {

            // The wait overlay is removed once the connection phase is over and the main panel is
            // in front, and the options menu is rebuilt, because onCreateOptionsMenu shows no menu
            // while the overlay is up.
            if (Globals.activeView.equals("main") && !Globals.IS_CONNECTING && Globals.WAIT_SCREEN_SHOWN) {
                _showWait(false);
                _updateOptionsMenu();
            }

            // The flag is cleared before the Login screen opens, so returning from it does not
            // open the screen again.
            if (Globals.DO_AUTOLOGIN) {
                Globals.DO_AUTOLOGIN = false;
                _activity_Login();
            }

            if (Globals.DO_DIENSTGANGHOLEN) {
                Globals.DO_DIENSTGANGHOLEN = false;
                // The menu stays locked while the background request runs. THREAD_POOL_EXECUTOR
                // lets it run alongside other AsyncTasks instead of queueing behind them; its
                // exchange still waits for Globals.SOCKET_LOCK.
                Globals.lockMenu = true;
                Client dgclient = new Client(Globals.receivedData, "getdienstgaenge");
                dgclient.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // Same pattern as the Dienstgang fetch: the menu stays locked and the cost-centre list
            // request runs on the thread pool.
            if (Globals.DO_KOSTENSTELLENHOLEN) {
                Globals.DO_KOSTENSTELLENHOLEN = false;
                Globals.lockMenu = true;
                Client dgclient = new Client(Globals.receivedData, "getksts");
                dgclient.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // With "getstatus", _updateAktuelleKostenstelle sends a getcurrentkst request when
            // online. When offline it shows the offline text and unlocks the WEKO panel at once.
            if (Globals.DO_GETCURRENTKST) {
                Globals.DO_GETCURRENTKST = false;
                _updateAktuelleKostenstelle("getstatus");
            }
            // Set by the location permission grant. Running it from the timer puts the listener
            // registration on the UI thread after the permission dialog has closed.
            if (Globals.DO_LOCATIONLISTENER) {
                Globals.DO_LOCATIONLISTENER = false;
                _set_locationListener();
            }
            if (Globals.DO_GETCURRENTPRJ) {
                Globals.DO_GETCURRENTPRJ = false;
                _updateAktuellesProjekt("getstatus");
            }
            // Counter behind the exit toast of onBackPressed. While lockBackButton is below its
            // maximum, each tick raises lockBackButtonReset, and the tick that finds it above 2
            // restores the maximum. Trace: after one press, ticks raise reset to 1, 2 and 3, and
            // the fourth tick restores the lock, about four seconds later. Further presses do not
            // reset this count.
            if ((Globals.lockBackButton < Globals.lockBackButtonMax) && (Globals.lockBackButtonReset > 2)) {
                Globals.lockBackButtonReset = 0;
                Globals.lockBackButton = Globals.lockBackButtonMax;
            } else if (Globals.lockBackButton < Globals.lockBackButtonMax) {
                Globals.lockBackButtonReset++;
            }
            if (Globals.DO_SHOW_PERSMSG) {
                Globals.DO_SHOW_PERSMSG = false;
                // A personal message made only of "~" counts as empty and is not shown. Any other
                // text opens a large-font dialog.
                if (!Globals.userData._persoenliche_Nachricht.equals("~")) {
                    _displayMessage(MainActivity.mainContext, Funktionen._getResourcString(R.string.title_persmsg), Globals.userData._persoenliche_Nachricht, true);
                }
            }
            if (Globals.DO_SEND_OFFLBUCH) {
                Globals.DO_SEND_OFFLBUCH = false;
                _sendOfflBuch();
            }
            // A shortcut value of 1 opens the Kommen panel and 2 opens the Gehen panel. Other
            // values do nothing. The value is reset to 0 afterwards, so the action runs once per
            // launch.
            if (Globals.DO_SHORTCUT) {
                Globals.DO_SHORTCUT = false;
                _showWait(false);
                _updateOptionsMenu();
                if (Globals._opened_by_shortcut == 1) {
                    try {
                        _Zeiterfassung(1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (Globals._opened_by_shortcut == 2) {
                    try {
                        _Zeiterfassung(2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Globals._opened_by_shortcut = 0;
            }

            // The loop posts itself again at the end of each tick, so a tick that throws would end
            // the loop until the next onResume.
            timerHandler.postDelayed(this, 1000);
        }
    };    // Kostenstelle holen-Button

    public void _loadDienstgaenge() {

        // Reads the ACAppDG file: "ic" holds the count, "i0" to "i<count-1>" the entries, and "c"
        // the check flag, which defaults to true and so means the list must be fetched. A count of
        // 0 leaves Globals.dienstgaengeList as it was, and a missing entry reads as "Error".
        SharedPreferences sp = getSharedPreferences("ACAppDG", Context.MODE_PRIVATE);
        int _count = sp.getInt("ic", 0);
        Globals._check_dienstgaenge = sp.getBoolean("c", true);

        if (_count>0) {
            Globals.dienstgaengeList = new String[_count];

            for(int i=0;i<Globals.dienstgaengeList.length;i++) {
                Globals.dienstgaengeList[i] = sp.getString("i" + i, "Error");
            }
        }
    }

    public void _saveDienstgaenge() {

        // Writes the same key layout that _loadDienstgaenge reads. clear() comes first, so a
        // shorter list does not leave old "i" keys behind. The check flag is stored as false,
        // which marks the list as current, and both spinners are rebuilt afterwards.
        SharedPreferences sp = getSharedPreferences("ACAppDG", Context.MODE_PRIVATE);
        int _count=0;
        if (Globals.dienstgaengeList!=null && Globals.dienstgaengeList.length>0) {
            _count=Globals.dienstgaengeList.length;
        }

        Globals._check_dienstgaenge=false;

        SharedPreferences.Editor spe = sp.edit();
        spe.clear();
        spe.putInt("ic",_count);

        for(int i=0;i<_count;i++) {
            spe.putString("i"+i,Globals.dienstgaengeList[i]);
        }
        spe.putBoolean("c", Globals._check_dienstgaenge);

        if (spe.commit()) {
            Globals.writeToFile_cnt=9;
        }
        _fillDiestgaenge();
    }

    public void _fillDiestgaenge() {

        // Each entry is a comma-separated record: field 0 is the short code that _getDGKuerzel
        // returns, and field 1 is the shown name. Example: "12,Bank" adds "Bank". An entry without
        // a comma is left out of the spinner but stays in the list. One adapter serves both
        // spinners, so their positions always match.
        String[] param;
        List<String> list = new ArrayList<String>();

        if (Globals.dienstgaengeList!=null && Globals.dienstgaengeList.length>0) {
            for (String entry : Globals.dienstgaengeList) {
                param = entry.split(",");

                if (param.length > 1) {
                    list.add(param[1]);
                }
            }
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mainContext,R.layout.my_spinner,list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dgSpinner.setAdapter(dataAdapter);
        mze_dgSpinner.setAdapter(dataAdapter);
    }

    public void _fill_mze_save_scan() {

        // The three positions 0, 1 and 2 are stored as MZE_Save by _do_mze_action, and
        // _show_mze_actions reads that number back. The order of these adds therefore fixes what
        // each stored number means.
        List<String> list = new ArrayList<String>();

        list.add(Funktionen._getResourcString(R.string.combo_MZE_no));
        list.add(Funktionen._getResourcString(R.string.combo_MZE_once));
        list.add(Funktionen._getResourcString(R.string.combo_MZE_alw));

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mainContext,R.layout.my_spinner,list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mze_save_scan_Spinner.setAdapter(dataAdapter);
    }

    public void _activate_mze() {

        // The project row needs licence bit 2, a project option above 0 and the user's project
        // right. The WEKO button needs only the cost-centre option. The Dienstgang button is
        // disabled only when offline with no cached Dienstgang list, because it could not offer
        // any choice then.
        if (Funktionen._get_bit_EQ_Byte(Globals.optionen.app_level,2) && Funktionen._get_GT_Byte(Globals.optionen.projekt,0) && Globals.userData._persdata_prj) { // Lizenz und Optionen und Berechtigungen prüfen
            mze_grp_prj.setVisibility(View.VISIBLE);
        } else {
            mze_grp_prj.setVisibility(View.GONE);
        }

        if (Funktionen._get_GT_Byte(Globals.optionen.kostenstelle,0)) {
            btn_mze_weko.setVisibility(View.VISIBLE);
        } else {
            btn_mze_weko.setVisibility(View.GONE);
        }

        if (!Globals.isConnected && (Globals.dienstgaengeList==null || Globals.dienstgaengeList.length<=0)) {
            btn_mze_dg_ge.setEnabled(false);
        } else {
            btn_mze_dg_ge.setEnabled(true);
        }
    }

    public void _activate_mze_aktion(boolean _activate) {

        // Enabling leaves btn_mze_ok alone, because only _check_btn_mze_ok decides when it may be
        // pressed. Disabling also covers it, so nothing can be sent twice while a request is
        // pending. The list update button needs a connection, and the spinner needs at least one
        // Dienstgang.
        if (_activate) {
            btn_mze_scan1.setEnabled(true);
            btn_mze_scan2.setEnabled(true);
            btn_mze_cancel.setEnabled(true);
            mze_get_prj_weko_Cb.setEnabled(true);

            if (Globals.isConnected) {
                btn_mze_dg_update.setEnabled(true);
            } else {
                btn_mze_dg_update.setEnabled(false);
            }

            if (Globals.dienstgaengeList!=null && Globals.dienstgaengeList.length>0) {
                mze_dgSpinner.setEnabled(true);
            } else {
                mze_dgSpinner.setEnabled(false);
            }

            mze_save_scan_Spinner.setEnabled(true);

        } else {
            btn_mze_scan1.setEnabled(false);
            btn_mze_scan2.setEnabled(false);
            btn_mze_ok.setEnabled(false);
            btn_mze_cancel.setEnabled(false);
            mze_get_prj_weko_Cb.setEnabled(false);
            btn_mze_dg_update.setEnabled(false);
            mze_dgSpinner.setEnabled(false);
            mze_save_scan_Spinner.setEnabled(false);
        }
    }

    public static void _show_mze_actions(int _action, boolean _showSavedValues, boolean _getStatus) {

        // Stays "..." unless saved scan values are restored. It decides below whether the current
        // project or cost centre is queried automatically.
        String _persBarCode="...";

        // The messages of the previous project or WEKO update are cleared and the chosen action is
        // stored. _check_btn_mze_ok, the scan parser and _do_mze_action all read
        // Globals.mobileZE_aktion.
        Globals._prjUpdateMsg="";
        Globals._wekoUpdateMsg="";
        Globals.mobileZE_aktion=_action;
        mainContext._activate_mze_aktion(true);
        // OK is disabled before any values are restored. It is enabled again at the end only when
        // the shown values pass _check_btn_mze_ok.
        mainContext.btn_mze_ok.setEnabled(false);

        mainContext.mze_grp_op.setVisibility(View.GONE);    // Gruppe PB/Kostenstelle
        mainContext.mze_grp_status.setVisibility(View.GONE);   // Gruppe Statusinfo
        mainContext.mze_grp_dg.setVisibility(View.GONE);  // Gruppe Dienstgang

        mainContext.mze_result_status.setText(R.string.waiting_3dots);

        SharedPreferences sp = mainContext.getSharedPreferences("ACAppPrefs", Context.MODE_PRIVATE);
        int _scan_mode = sp.getInt("MZE_Save",0);
        boolean _get_status_weko = sp.getBoolean("MZE_Status",false);

                                            // Serverseitig Projekt/Kostenstelle ermitteln
        if (_getStatus) {
            // The status query is used only for server version part 3 of 143 or higher, so with an
            // older server the checkbox is shown unchecked whatever was stored.
            if (Globals.SERVERVERS_3<143) {
                _get_status_weko=false;
            }
            mainContext.mze_get_prj_weko_Cb.setChecked(_get_status_weko);
        }

        if (_showSavedValues) {
            String _persData="...";
            String _mzeOperation="...";
            String _persDGart="...";


            // Only mode 2 is shown again in the spinner. Trace for mode 1: the saved values below
            // are restored this one time, the spinner shows position 0, and pressing OK with 0
            // selected clears the saved values, so "once" lasts for exactly one reuse.
            if (_scan_mode>1) {
                mainContext.mze_save_scan_Spinner.setSelection(_scan_mode);  // multiplicate Scan
            }
            else {
                mainContext.mze_save_scan_Spinner.setSelection(0);  // no multiplicate Scan
            }

            // A mode above 0 restores the personnel code in every case. The operation value
            // depends on the action: a Dienstgang name for 2, a project code for 3 and a
            // cost-centre code for 6.
            if (_scan_mode>0) {
                                    // hole gespeicherte Werte
                _persData=sp.getString("MZE_Pers","...");

                _mzeOperation=sp.getString("MZE_DG","...");
                _persDGart=sp.getString("MZE_DGart","...");

                if (Globals.mobileZE_aktion == 2) {    // Spinner

                    // getIndex returns 0 when the saved name is no longer in the list, so the
                    // first Dienstgang is selected instead.
                    mainContext.mze_dgSpinner.setSelection(mainContext.getIndex(mainContext.mze_dgSpinner,_mzeOperation));     // Dienstgang
                } else if (Globals.mobileZE_aktion == 3) {   // Projekt

                    _mzeOperation=sp.getString("MZE_Oper","...");    // PB
                } else if (Globals.mobileZE_aktion == 6) {

                    _mzeOperation=sp.getString("MZE_Weko","...");    // Weko
                }
            }

            _persBarCode=_persData;

            if (Globals.mobileZE_aktion == 2) {    // Spinner

                // The saved kind "ko" selects the DK radio button, and any other value selects
                // plain DG. _do_mze_action stores the kind the same way.
                mainContext.mze_DG_RadioBtn.setChecked(!_persDGart.equals("ko"));
                mainContext.mze_DG_KO_RadioBtn.setChecked(_persDGart.equals("ko"));
            }

            mainContext.mze_result_pers.setText(_persData);

            mainContext.mze_result_op.setText(_mzeOperation);

        }

        // Example: action 0 with a restored personnel code "4711" passes the check, while action 3
        // with an operation still "..." does not.
        if (mainContext._check_btn_mze_ok(mainContext.mze_result_pers.getText().toString(),mainContext.mze_result_op.getText().toString())) {
            mainContext.btn_mze_ok.setEnabled(true);
        }

        // The automatic query needs a connection, a caller that asks for status (actions 3 to 6),
        // the stored checkbox setting, and a real restored personnel code, that is neither "..."
        // nor one ending in the bar-code error text.
        if (Globals.isConnected && _getStatus && _get_status_weko && !_persBarCode.endsWith(Funktionen._getResourcString(R.string.err_bar_code)) && !_persBarCode.equals("...")) {
            mainContext._get_prj_weko(_action);
        }


        // Sets the title and shows only the groups the action needs: the Dienstgang group for 2,
        // the operation scan row for 3 and 6, and the status group for 3 to 6 with server version
        // 143 or higher and a connection. The Dienstgang kind choice needs server version 114 or
        // higher.
        switch (_action) {

            case 0:    // Kommen
                mainContext.mze_scan_titel.setText(Funktionen._getResourcString(R.string.title_mze_ko));
                break;

            case 1:    // Gehen
                mainContext.mze_scan_titel.setText(Funktionen._getResourcString(R.string.title_mze_ge));
                break;

            case 2:    // Dienstgang
                mainContext.mze_scan_titel.setText(Funktionen._getResourcString(R.string.title_mze_dg_ge));

                if (Globals.SERVERVERS_3>=114) {
                    mainContext.mze_DG_Art_Auswahl.setVisibility(View.VISIBLE);    // Dienstgang Gehen/Kommen
                } else {
                    mainContext.mze_DG_Art_Auswahl.setVisibility(View.GONE);    // Dienstgang
                }

                mainContext.mze_grp_dg.setVisibility(View.VISIBLE);
                break;

            case 3:    // Projekt beginnen
                mainContext.mze_scan_titel.setText(Funktionen._getResourcString(R.string.title_mze_pb));
                mainContext.mze_grp_op.setVisibility(View.VISIBLE);
                mainContext.mze_hint_op.setText(Funktionen._getResourcString(R.string.info_MZE_prj));

                if (Globals.SERVERVERS_3>=143 && Globals.isConnected) {
                    mainContext.mze_grp_status.setVisibility(View.VISIBLE);
                    mainContext.mze_get_prj_weko_Cb.setText(R.string.mze_akt_prj);
                }

                mainContext.btn_mze_scan2.setText(Funktionen._getResourcString(R.string.btn_mze_QR_scan_oper));
                break;

            case 4:    // Projekt beenden
                mainContext.mze_scan_titel.setText(Funktionen._getResourcString(R.string.title_mze_pe));

                if (Globals.SERVERVERS_3>=143 && Globals.isConnected) {
                    mainContext.mze_grp_status.setVisibility(View.VISIBLE);
                    mainContext.mze_get_prj_weko_Cb.setText(R.string.mze_akt_prj);
                }
                break;

            case 5:    // Projekt unterbrechen
                mainContext.mze_scan_titel.setText(Funktionen._getResourcString(R.string.title_mze_pu));

                if (Globals.SERVERVERS_3>=143 && Globals.isConnected) {
                    mainContext.mze_grp_status.setVisibility(View.VISIBLE);
                    mainContext.mze_get_prj_weko_Cb.setText(R.string.mze_akt_prj);
                }
                break;

            case 6:    // Kostenstelle wechseln
                mainContext.mze_scan_titel.setText(Funktionen._getResourcString(R.string.title_mze_weko));
                mainContext.mze_grp_op.setVisibility(View.VISIBLE);
                mainContext.mze_hint_op.setText(Funktionen._getResourcString(R.string.info_MZE_weko));

                if (Globals.SERVERVERS_3>=143 && Globals.isConnected) {
                    mainContext.mze_grp_status.setVisibility(View.VISIBLE);
                    mainContext.mze_get_prj_weko_Cb.setText(R.string.mze_akt_kst);
                }

                mainContext.btn_mze_scan2.setText(Funktionen._getResourcString(R.string.btn_mze_QR_scan_weko));
                break;
        }

    }

    // Aktuelles Projekt/WEKO serverseitig ermitteln
    private void _get_prj_weko(int _action) {
        // The controls stay disabled until an answer arrives. The request text is the personnel
        // field followed by "|-|-", for example "4711|-|-". Action 6 asks for the current cost
        // centre, and every other action asks for the current project.
        String subDir="";

        mainContext._activate_mze_aktion(false);

        Globals.mobileZE_send=mainContext.mze_result_pers.getText().toString();
        Globals.mobileZE_send+="|-|-";

        if (_action == 6) {
            subDir="getcurrentkst";
        } else {
            subDir="getcurrentprj";
        }

            // Aktuelles Projekt/Kostenstelle beim Server anfragen
            Client myClient_mobile = new Client(Globals.receivedData,subDir);
            myClient_mobile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /*****************************************************
     * _updateMZEStatus
     *
     * Zeigt aktuelles Projekt bzw. aktuelle Kostenstelle an
     *****************************************************/
    public static void _updateMZEStatus(String _msg) {

        // Actions 0 to 5 treat the text as a project name, and an empty text means none is
        // running. Action 6 treats it as "current|other" cost-centre data, matching the WEKO panel
        // display.
        if (Globals.mobileZE_aktion < 6) {
            if (_msg.equals(""))  {
                mainContext.mze_result_status.setText(Funktionen._getResourcString(R.string.status_kein_prj_gestartet));
            } else {
                mainContext.mze_result_status.setText(Funktionen._getResourcString(R.string.status_aktuelles_prj,_msg));
            }
        } else {


            if (_msg.equals(""))  {
                _msg=Funktionen._getResourcString(R.string.status_keine_aktuelle_kst);
            } else {
                // Example: "1201|1300" shows two lines, one built from info_akt_kst with 1201 and
                // one from info_akt_w_kst with 1300. A text made only of separators, such as "|",
                // splits into an empty array and shows a blank.
                String[] split = _msg.split("\\|");

                if (split.length>0) {
                    _msg = Funktionen._getResourcString(R.string.info_akt_kst,split[0]);
                } else {
                    _msg=" ";
                }

                if (split.length>1) {
                    _msg+="\n" + Funktionen._getResourcString(R.string.info_akt_w_kst,split[1]);
                }
            }

            mainContext.mze_result_status.setText(_msg);
        }
    }

    private int getIndex(Spinner spinner, String myString){

        // Compares each spinner entry's toString with the given text, ignoring case, and returns
        // the first match. When nothing matches, the result is position 0 and not -1, so callers
        // always get a valid selection while the spinner has entries.
        int index = 0;

        for (int i=0;i<spinner.getCount();i++){
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)){
                index = i;
                break;
            }
        }
        return index;
    }

    private boolean _check_btn_mze_ok(String _pers, String _op) {

        // A field counts as scanned when it is neither the placeholder "..." nor ends with the
        // bar-code error suffix. Actions 0, 1, 4 and 5 need only the personnel field. Action 2
        // also needs a non-empty Dienstgang list. Actions 3 and 6 also need a scanned operation
        // field. Any other action number returns false.
        String _err_msg=Funktionen._getResourcString(R.string.err_bar_code);

        if ((Globals.mobileZE_aktion!=2 && Globals.mobileZE_aktion!=3 && Globals.mobileZE_aktion!=6) &&
                !( _pers.endsWith(_err_msg) || _pers.equals("..."))) {

            return true;

        } else if (Globals.mobileZE_aktion==2 && !(_pers.endsWith(_err_msg) || _pers.equals("...")) && (Globals.dienstgaengeList!=null && Globals.dienstgaengeList.length>0)) {

            return true;

        } else if ((Globals.mobileZE_aktion==3 || Globals.mobileZE_aktion==6) &&
                !( _pers.endsWith(_err_msg) || _pers.equals("...") || _op.endsWith(_err_msg) || _op.equals("..."))) {

            return true;
        }

        return false;
    }

    public void _do_mze_action() {

        String _op="...";
        // The controls are locked first, so a second tap cannot send the booking again while this
        // one is being prepared and sent.
        _activate_mze_aktion(false);    // Buttons sperren

        SharedPreferences sp = getSharedPreferences("ACAppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();

        // For an ArrayAdapter the item id equals the position, so this is 0, 1 or 2 from
        // _fill_mze_save_scan.
        int i_spinner_cnt= (int) mze_save_scan_Spinner.getSelectedItemId();

        // Position 0 resets every stored value to "...", so the next opening of the scan screen
        // starts empty.
        if (i_spinner_cnt<1) {
            spe.putInt("MZE_Save", 0);
            spe.putString("MZE_Pers", "...");
            spe.putString("MZE_DG", "...");
            spe.putString("MZE_DGart", "...");
            spe.putString("MZE_Oper", "...");
            spe.putString("MZE_Weko", "...");
        }
        else {
            spe.putInt("MZE_Save", i_spinner_cnt);    // mehrfaches Scannen eingestellt ?
            spe.putString("MZE_Pers", mze_result_pers.getText().toString());

            // Only the value belonging to the current action is overwritten. Values stored for
            // other actions are kept, so a personnel code saved here can also prefill a later
            // project or WEKO scan.
            if (Globals.mobileZE_aktion == 2) {    // Spinner

                if (mze_dgSpinner.getSelectedItem()==null) {
                    spe.putString("MZE_DG", "...");     // Dienstgang
                } else {
                    spe.putString("MZE_DG", mze_dgSpinner.getSelectedItem().toString());     // Dienstgang
                }

                if (mze_DG_KO_RadioBtn.isChecked()) {
                    spe.putString("MZE_DGart", "ko");
                }
                else {
                    spe.putString("MZE_DGart", "...");
                }

            } else {

                if (Globals.mobileZE_aktion == 3) {   // Projekt

                    spe.putString("MZE_Oper", mze_result_op.getText().toString());    // PB
                } else if (Globals.mobileZE_aktion == 6) {

                    spe.putString("MZE_Weko", mze_result_op.getText().toString());    // Weko
                }
            }
        }

        if (spe.commit()) {
            Globals.writeToFile_cnt=10;
        }


        // A pipe-coded barcode is shown as "number\nname" by _parse_barcode_scan_mze, so only the
        // first line, the number, goes into the request.
        String _pers=mze_result_pers.getText().toString();
        _op=mze_result_op.getText().toString();

        if (_op.contains("\n")) {
            String[] split = _op.split("\\n");
            _op=split[0];
        }

        // The request is always "<personnel>|<code>|<argument>". Example: personnel "4711" with
        // project "000345" gives "4711|PR_BE|345".
        switch (Globals.mobileZE_aktion) {

            case 0:    // Kommen
                Globals.mobileZE_send=_pers+"|";
                Globals.mobileZE_send+="KO|\u00a4";
                break;

            case 1:    // Gehen
                Globals.mobileZE_send=_pers+"|";
                Globals.mobileZE_send+="GE|\u00a4";
                break;

            case 2:    // Dienstgang
                Globals.mobileZE_send=_pers+"|";
                String _dgart="DG";

                // The DK radio button turns the booking into kind "DK", and the argument is the
                // short code of the selected Dienstgang name. Example: "12,Bank" selected gives
                // "4711|DK|12".
                if (mze_DG_KO_RadioBtn.isChecked()) {
                    _dgart="DK";
                }

                Globals.mobileZE_send+=_dgart+"|" + _getDGKuerzel(mze_dgSpinner.getSelectedItem().toString());
                break;

            case 3:    // Projekt beginnen
                Globals.mobileZE_send=_pers+"|";
                // Every leading zero is removed, so "000345" becomes "345". A code made only of
                // zeros becomes empty.
                _op = _op.replaceAll("^[0]+", "");  //   Remove leading 0's
                Globals.mobileZE_send+="PR_BE|"+_op;

                break;

            case 4:    // Projekt beenden
                Globals.mobileZE_send=_pers+"|";
                // Ending or pausing a project does not name one, so the fixed argument 0 is sent.
                Globals.mobileZE_send+="PR_EN|0";
                break;

            case 5:    // Projekt unterbrechen
                Globals.mobileZE_send=_pers+"|";
                Globals.mobileZE_send+="PR_UN|0";
                break;

            case 6:    // Kostenstelle wechseln
                Globals.mobileZE_send=_pers+"|";
                _op = _op.replaceAll("^[0]+", "");  //   Remove leading 0's
                Globals.mobileZE_send+="WE_KO|"+_op;

                break;
        }


        // buche MZE-Aktion
        Client myClient_mobile = new Client(Globals.receivedData,"mzedobuch");
        // Goes to the thread pool like the other requests here. The result fields of the screen
        // are not cleared, so the scan memory above decides what the next opening shows.
        myClient_mobile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }     // Scan Operation Button

	 private void _scanForCode() {

        // With camera permission the active panel is locked and the scanner activity is started.
        // isChangingActivity keeps onStop from shutting the app down, and DO_UPDATE_STATUS false
        // makes onResume feed the result, read from Globals.__Datum, into the same panel.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED) {


            Globals.isChangingActivity=true;
            Globals.DO_UPDATE_STATUS=false;

            // Only the panel named by Globals.activeView is locked. The matching unlock happens in
            // onResume through _unlock_prj_menu or _unlock_weko_menu, or through the OK check of
            // the MZE parser.
            if (Globals.activeView.equals("prj")) {

                PB_Projekt_input.setEnabled(false);        // Projekt-Eingabe
                PB_AG_input.setEnabled(false);        // AG-Eingabe
                PB_doItBtn.setEnabled(false);    // PB buchen-Button
                PB_abbrechenBtn.setEnabled(false);    // Abbruch-Button Projektbearbeitung
                PB_updateBtn.setEnabled(false);    // Projekt holen-Button

                PB_clr_prj.setEnabled(false);    // Projekt löschen-Button
                PB_clr_ag.setEnabled(false);    // Agentur löschen-Button

                PB_QR_BAR_Code_scan.setEnabled(false);    // Barcode Scan-Button Projektzeitbuchung



            } else if (Globals.activeView.equals("weko")) {

                kst_input.setEnabled(false);    // Kostenstelle-Eingabe
                WEKO_doItBtn.setEnabled(false);    // Kostenstelle buchen-Button
                WEKO_abbrechenBtn.setEnabled(false);    // Abbruch-Button Kostenstelle
                WEKO_updateBtn.setEnabled(false);    // Kostenstelle holen-Button
                WEKO_QR_BAR_Code_scan.setEnabled(false);    // Barcode Scan-Button Kostenstelle

            } else if (Globals.activeView.equals("mzeaktion")) {    // Mobile Zeiterfassung

                btn_mze_ok.setEnabled(false);
            }

            startActivity(new Intent(this, ScanCodeActivity.class));

        } else {    // Request Permission

            // The flag is also cleared on the permission path, because the system dialog pauses
            // and resumes the activity, and the resume must not reset the panel to main.
            Globals.DO_UPDATE_STATUS=false;

            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA},1);
        }
	} // _scanForCode

	 @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {


        switch (requestCode) {

        // A grant hands the listener setup to the timer. Whatever the answer, ASK_PERMISSION is
        // stored as false, so the explanation dialog of checkLocationPermission does not come back
        // on later starts.
        case 0:    // Standort

            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Globals.DO_LOCATIONLISTENER = true;
            }

            SharedPreferences sp = getSharedPreferences("ACAppPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putBoolean("ASK_PERMISSION", false);

            if (spe.commit()) {
                Globals.writeToFile_cnt = 8;
            }
            return;

        case 1:    // Kamera
            // A grant starts _scanForCode again, and this time it finds the permission and opens
            // the scanner. A denial shows a notice titled after the WEKO panel when that is
            // active, and after project time in every other case, the MZE screen included.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                _scanForCode();

            } else {
                // permission denied: Hinweis anzeigen

                String _activeWindow=Funktionen._getResourcString(R.string.title_content_projektzeit);

                if (Globals.activeView.equals("weko")) _activeWindow=Funktionen._getResourcString(R.string.title_content_weko);

                MainActivity._displayMessage(mainContext, _activeWindow,Funktionen._getResourcString(R.string.msg_camera_permission),false);
            }

            return;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    public static String getDeviceName() {
        // Joins Build.ID and Build.MODEL, each lowercased and then passed through capitalize with
        // space removal. Example: a model "model x one" becomes "ModelXOne".
        String manufacturer = Build.ID;
        String model = Build.MODEL;

        return capitalize(manufacturer.toLowerCase(), true) + capitalize(model.toLowerCase(), true);
    }

    private static String capitalize(String s, boolean remSpaces) {
        // Upper-cases the first letter after the start or after whitespace. Non-letters keep the
        // flag raised, and with remSpaces the whitespace itself is dropped. Trace of "a 1b": "A",
        // the space is skipped, "1" is kept, and "b" is raised, which gives "A1B". Empty or null
        // input is returned as it is.
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;

        String phrase = "";

        for (char c : arr) {

            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }

            if(!Character.isWhitespace(c) || !remSpaces) {
                phrase += c;
            }
        }
        return phrase;
    }

    public void _loadKostenstellen() {
        // Reads the ACAppWEKO file with the same "ic", "i<n>" and "c" layout as the Dienstgang
        // cache. A stored count of 0 leaves Globals.kostenstellenList untouched, and the check
        // flag defaults to true, which makes _WEKO fetch the list.
        SharedPreferences prefs = getSharedPreferences("ACAppWEKO", MODE_PRIVATE);

        int _c = prefs.getInt("ic", 0);
        Globals._check_ksts = prefs.getBoolean("c", true);

        if (_c > 0) {
            Globals.kostenstellenList = new String[_c];
            for (int __i=0; __i<_c; __i++) {
                Globals.kostenstellenList[__i] = prefs.getString("i" + __i, "Error");
            }
        }
    }

    public void _saveKostenstellen() {
        // clear() and a full rewrite, so removed cost centres leave no stale keys. Storing the
        // check flag as false marks the cached list as current, and the suggestions of kst_input
        // are rebuilt.
        SharedPreferences prefs = getSharedPreferences("ACAppWEKO", MODE_PRIVATE);

        int _c = 0;
        if ((Globals.kostenstellenList != null) && (Globals.kostenstellenList.length > 0)) {
            _c = Globals.kostenstellenList.length;
        }

        Globals._check_ksts = false;

        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();

        editor.putInt("ic", _c);

        for (int x=0; x<_c; x++) {
            String a = Globals.kostenstellenList[x];
            editor.putString("i" + x, a);
        }
        editor.putBoolean("c", Globals._check_ksts);

        if (editor.commit()) {
            Globals.writeToFile_cnt = 11; // Speichern auslösen
        }

        _fillKostenstellen();
    }

    public void _fillKostenstellen() {
        // The complete list strings become the suggestions. Picking one runs _input_check_WEKO,
        // which reads the number from the front of the picked text.
        List<String> _kstListe = new ArrayList<String>();
        if ((Globals.kostenstellenList != null) && (Globals.kostenstellenList.length > 0)) {
            for (String s : Globals.kostenstellenList) {
                _kstListe.add(s);
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (MainActivity.this.mainContext, android.R.layout.simple_dropdown_item_1line, _kstListe);
        kst_input.setAdapter(adapter);
        kst_input.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {
                MainActivity.this._input_check_WEKO();
            }
        });
    }

    private void _input_check_WEKO() {
        // Beispiel: 1201 Name Kostenstelle
        String[] zerlegt = kst_input.getText().toString().split(" ");
        if (zerlegt.length > 0) {
            Globals.kstnummer = zerlegt[0];
        }
        if (Funktionen._tryParseInt(Globals.kstnummer) > 0) {
            kst_input.setEnabled(false);
            kst_ausgewaehlt.setText(kst_input.getText());
            kst_input.setVisibility(View.GONE);
            kst_ausgewaehlt.setVisibility(View.VISIBLE);
            WEKO_doItBtn.setEnabled(true);
        }
    }

    public void _loadProjekte() {
        // The project file ACAppPRJ uses "pc" for the count and "p<n>" for the entries. Loading
        // any entries marks the project list as current, which _activateMenu and
        // _Projekt_Zeiterfassung read to allow bookings without a fetch.
        SharedPreferences prefs = getSharedPreferences("ACAppPRJ", MODE_PRIVATE);

        int _c = prefs.getInt("pc", 0);

        if (_c > 0) {
            Globals.projekteList = new String[_c];
            for (int __i=0; __i<_c; __i++) {
                Globals.projekteList[__i] = prefs.getString("p" + __i, "Error");
            }
            Globals._projektliste_aktuell = true;
        }
    }

    public void _loadArbeitsgaenge() {
        // Two-level layout in ACAppAG: "pc" counts the projects, "p<x>_ac" counts the work steps
        // of project x, and "p<x>_a<y>" holds step y. The first index is the project index that
        // _fillProjekte reads from "(n)" in a project string. Missing steps load as null.
        SharedPreferences prefs = getSharedPreferences("ACAppAG", MODE_PRIVATE);

        int _p = prefs.getInt("pc", 0);

        if (_p > 0) {
            Globals.arbeitsgaengeList = new String[_p][];
            for (int x=0; x<_p; x++) { // Über die Anzahl Projekte...
                int _ac = prefs.getInt("p" + x + "_ac", 0);
                Globals.arbeitsgaengeList[x] = new String[_ac];
                if (_ac > 0) {
                    for (int y = 0; y < _ac; y++) {
                        String v = prefs.getString("p" + x + "_a" + y, null);
                        Globals.arbeitsgaengeList[x][y] = v;
                    }
                }
            }
        }
    }

    public void _saveProjekte() {
        // Same clear-and-rewrite as the other caches, and the suggestion list is rebuilt. No check
        // flag is stored here; the current state lives in Globals._projektliste_aktuell.
        SharedPreferences prefs = getSharedPreferences("ACAppPRJ", MODE_PRIVATE);

        int _c = 0;
        if ((Globals.projekteList != null) && (Globals.projekteList.length > 0)) {
            _c = Globals.projekteList.length;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();

        editor.putInt("pc", _c);

        for (int x=0; x<_c; x++) {
            String a = Globals.projekteList[x];
            editor.putString("p" + x, a);
        }

        if (editor.commit()) {
            Globals.writeToFile_cnt = 12; // Speichern auslösen
        }

        _fillProjekte();
    }

    public void _saveArbeitsgaenge() {
        // A project whose row is null or empty gets no "_ac" key, and _loadArbeitsgaenge reads
        // that as 0, so such a row comes back as an empty array. Null steps are skipped and come
        // back as null. The work-step suggestions are not rebuilt, because they depend on the
        // chosen project.
        SharedPreferences prefs = getSharedPreferences("ACAppAG", MODE_PRIVATE);

        int _p = 0;
        if ((Globals.arbeitsgaengeList != null) && (Globals.arbeitsgaengeList.length > 0)) {
            _p = Globals.arbeitsgaengeList.length;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();

        editor.putInt("pc", _p);

        for (int x=0; x<_p; x++) { // Über die Anzahl Projekte...
            if ((Globals.arbeitsgaengeList[x] != null) && (Globals.arbeitsgaengeList[x].length > 0)) {
                int _ac = Globals.arbeitsgaengeList[x].length;
                editor.putInt("p" + x + "_ac", _ac);
                for (int y = 0; y < _ac; y++) {
                    if (Globals.arbeitsgaengeList[x][y] != null) {
                        String a = Globals.arbeitsgaengeList[x][y];
                        editor.putString("p" + x + "_a" + y, a);
                    }
                }
            }
        }

        if (editor.commit()) {
            Globals.writeToFile_cnt = 13; // Speichern auslösen
        }
    }

    public void _fillProjekte() {
        List<String> _projektListe = new ArrayList<String>();
        if ((Globals.projekteList != null) && (Globals.projekteList.length > 0)) {
            for (String s : Globals.projekteList) {
                // Projektname wird um die Projektnummer in eckigen Klammern ergänzt.
                // Beispiel: Name_Projekt [32001]
                int cbs = s.lastIndexOf('[');
                // The text before the last "[" is shown. Example: "Bau (3) [32001]" has cbs 8,
                // both tests are true, and "Bau (3) " is added. Without "[", cbs is -1, the tests
                // differ, and the whole string is added.
                if ((cbs > 0) == (cbs < s.length())) {
                    _projektListe.add(s.substring(0, cbs));
                } else {
                    _projektListe.add(s);
                }
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (MainActivity.this.mainContext, android.R.layout.simple_dropdown_item_1line, _projektListe);
        PB_Projekt_input.setAdapter(adapter);
        PB_Projekt_input.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {
                // Arbeitsgänge werden für dieses Projekt geladen
                String s = (String)adapter.getItem(pos);
                // The chosen text is cut at its last "(" and then at the next ")". Example: "Bau
                // (3) " yields index 3, which loads row 3 of the work-step list and locks the
                // project input. Without a work-step list, picking a project changes nothing.
                if (Globals.arbeitsgaengeList != null) {
                    // Index des Projekts steht in runden Klammern am Ende
                    String[] zerlegt = s.split("\\(");
                    if (zerlegt.length > 0) {
                        String ss = zerlegt[zerlegt.length - 1].split("\\)")[0];
                        int _p = Funktionen._tryParseInt(ss);
                        _fillArbeitsgaenge(_p);
                        PB_Projekt_input.setEnabled(false);
                        PB_prj_ausgewaehlt.setText(PB_Projekt_input.getText());
                        PB_Projekt_input.setVisibility(View.GONE);
                        PB_prj_ausgewaehlt.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    public void _fillArbeitsgaenge(int p) {
        List<String> _agListe = new ArrayList<String> ();
        // The row p must exist and hold at least one step. Otherwise the work-step field keeps its
        // previous adapter and stays as it was. Picking a step runs _input_check_PRJ.
        if((Globals.arbeitsgaengeList != null) && (Globals.arbeitsgaengeList.length > 0)
                && (Globals.arbeitsgaengeList[p] != null) && (Globals.arbeitsgaengeList[p].length > 0)) {
            for (String s : Globals.arbeitsgaengeList[p]) {
                _agListe.add(s);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>
                    (MainActivity.this.mainContext, android.R.layout.simple_dropdown_item_1line, _agListe);
            PB_AG_input.setAdapter(adapter);
            PB_AG_input.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {
                    MainActivity.this._input_check_PRJ();
                }
            });
            if ((Globals.arbeitsgaengeList != null) && (Globals.arbeitsgaengeList.length > 0)
                    && (Globals.arbeitsgaengeList[p] != null) && (Globals.arbeitsgaengeList[p].length > 0)) {
                // The work-step field is opened for input only when the first step of the row is
                // loaded, that is not null.
                if ((Globals.arbeitsgaengeList[p][0] != null)) {
                    // OK, wir aktivieren das Feld für den Arbeitsgang
                    PB_AG_input.setEnabled(true);
                    PB_AG_input.requestFocus();
                    PB_AG_input.setText(".");
                    PB_clr_ag.setEnabled(true);
                }
            }
        }
    }

    private void _input_check_PRJ() {
        // Arbeitsgang wird um Arbeitsgangsnummer in eckigen Klammern ergänzt
        // Beispiel: Name_AG [23001]
        String[] zerlegt = PB_AG_input.getText().toString().split("\\[");
        if (zerlegt.length > 0) {
            String ss = zerlegt[zerlegt.length - 1].split("\\]")[0];
            Globals.projektnummer = ss;
        }
        if (Funktionen._tryParseInt(Globals.projektnummer) > 0) {
            // If the project was only typed and never picked, its input is still visible. In that
            // case it is confirmed here too, so both fields end up as fixed labels.
            if (PB_Projekt_input.getVisibility() == View.VISIBLE) {
                PB_Projekt_input.setEnabled(false);
                PB_prj_ausgewaehlt.setText(PB_Projekt_input.getText());
                PB_Projekt_input.setVisibility(View.GONE);
                PB_prj_ausgewaehlt.setVisibility(View.VISIBLE);
                PB_clr_ag.setEnabled(true);
            }
            PB_AG_input.setEnabled(false);
            PB_ag_ausgewaehlt.setText(PB_AG_input.getText());
            PB_AG_input.setVisibility(View.GONE);
            PB_ag_ausgewaehlt.setVisibility(View.VISIBLE);
            PB_doItBtn.setEnabled(true);
        }
    }

    public static void _updateAbfrageOutput(String s) {
        // An empty answer is ignored. Otherwise DO_UPDATE_STATUS is cleared, so the next onResume
        // only re-arms the flag instead of sending the user back to the main panel, and the answer
        // is shown in a large-font dialog.
        if (s.length() > 0) {
            Globals.DO_UPDATE_STATUS = false;
            _displayMessage(mainContext, Funktionen._getResourcString(R.string.title_content_Zeitkonten), s, true);
        }
    }

    public static void _updateVerbindungsversuch(String s) {
        // The text is the attempt number, shown on the wait overlay through the msg_verbinde
        // string, for example "1" on the first attempt as _connect sets it.
        if (s.length() > 0) {
            mainContext.mainVerbindungsaufbau.setText(Funktionen._getResourcString(R.string.msg_verbinde, s));
        }
    }

    public static void _updateStatus(String _lastMsg, boolean DO_UPDATE_STATUS) {
        Globals.getInstance();
        Globals._lastMsg = _lastMsg;
        String msg = "";
        String gpsInfo = "";
        // The offline upload button always shows the number of stored bookings and the maximum,
        // even when the button itself is hidden.
        mainContext.offlinesendenBtn.setText(Funktionen._getResourcString(R.string.btn_offlinesenden, Globals.offlinebuchungenVorhanden, Globals.offlinebuchungenMax));
        // Two layouts. Connected with the update flag set builds the online line from the ZE
        // status, the location state and the last message. Every other case, including _connect's
        // call with false, shows the offline line with a summary of the last offline booking.
        if ((Globals.isConnected) && (DO_UPDATE_STATUS == true)) {
            // ZKonlyMODE or OEM bit 0 hides the ZE status line, leaving only the leading newline.
            // Otherwise an empty status falls back to status_ZE_unbekannt.
            if ((!Globals.ZE_Status.equals("ZKonlyMODE")) && ((Globals.optionen.oem & 0x01) != 0x01)) {
                if (!Globals.ZE_Status.equals("")) {
                    msg = "\n" + Globals.ZE_Status;
                } else {
                    msg = "\n" + Funktionen._getResourcString(R.string.status_ZE_unbekannt);
                }
            } else {
                msg = "\n";
            }

            // Location counts as on only when both coordinates are non-zero. When they are zero,
            // the off note appears only if licence bit 4 makes location relevant at all.
            if ((Globals.Latitude != 0.0) && (Globals.Longitude != 0.0)) {
                gpsInfo = "" + Funktionen._getResourcString(R.string.info_geodaten_an);
            } else {
                if (Funktionen._get_bit_EQ_Byte(Globals.optionen.app_level, 4)) {
                    gpsInfo = "" + Funktionen._getResourcString(R.string.info_geodaten_aus);
                }
            }
            if (!gpsInfo.equals("")) {
                // The ". " separator is added only when some status text is already there.
                // Example: "\nAnwesend" with the on note gives "\nAnwesend. " followed by the
                // note, and a bare "\n" gets the note directly.
                msg += (msg.equals("\n")) ? "" : ". ";
                msg += gpsInfo;
            }

            if (Globals.isAngemeldet) {
                mainContext.logoTextView.setText(Funktionen._getResourcString(R.string.status_online) + ". " + Globals.angemeldetAls + "" + msg + ((!_lastMsg.isEmpty()) ? "\n" + _lastMsg : ""));
                _activateLogin(false);
                // With a login, the menu is enabled unless a request holds the lock. The offline
                // upload button is offered only when bookings exist, the menu is free, and offline
                // booking is allowed.
                if (Globals.lockMenu) {
                    _activateMenu(false);
                } else {
                    _activateMenu(true);
                }
                // The first status refresh after a login reads the offline file once, so the
                // counter and the last-booking state match the logged-in person.
                if (Globals.neuAngemeldet) {
                    Globals.neuAngemeldet = false;
                    _checkOfflinebuchungen();
                }
                if ((Globals.offlinebuchungenVorhanden > 0) && (!Globals.lockMenu) && (!Globals.userData._offline_gesperrt)) {
                    _activateOfflinebuchung(true);
                } else {
                    _activateOfflinebuchung(false);
                }
            } else {
                // Connected but not logged in, only the login button is active, and both the menu
                // and the offline upload are off.
                msg = Funktionen._getResourcString(R.string.status_online) + ((!_lastMsg.isEmpty()) ? "\n" + _lastMsg : "");
                mainContext.logoTextView.setText(msg);
                _activateLogin(true);
                _activateOfflinebuchung(false);
                _activateMenu(false);
            }

            // The background colour follows Globals._lastErrorLevel: 0 or less is the online
            // colour, 1 is level 1, and anything higher is level 2. The offline branch always uses
            // the offline colour.
            if (Globals._lastErrorLevel <= 0) {
                mainContext.logoTextView.setBackgroundResource(R.color.colorOnline);
            } else {
                if (Globals._lastErrorLevel <= 1) {
                    mainContext.logoTextView.setBackgroundResource(R.color.colorErrorLevel1);
                } else {
                    mainContext.logoTextView.setBackgroundResource(R.color.colorErrorLevel2);
                }
            }
        } else {
            if ((Globals.offlinebuchungenVorhanden > 0) && (!Globals.userData._offline_gesperrt)) {
                // Globals.is_ZE_anwesend comes from the last offline booking of this person in
                // _checkOfflinebuchungen: 1 KO, 2 DG, 3 DK, 4 project begin, 5 pause, 6 end and 7
                // WEKO. Every other value, 0 included, shows the Gehen text.
                if (Globals.is_ZE_anwesend==1) {
                    msg = "\n" + Funktionen._getResourcString(R.string.status_letzteOffline_KO);
                } else if (Globals.is_ZE_anwesend==2) {
                    msg = "\n" + Funktionen._getResourcString(R.string.status_letzteOffline_DG);
                } else if (Globals.is_ZE_anwesend==3) {
                    msg = "\n" + Funktionen._getResourcString(R.string.status_letzteOffline_DG_KO);
                } else if (Globals.is_ZE_anwesend==4) {
                    msg = "\n" + Funktionen._getResourcString(R.string.status_letzteOffline_PB);
                } else if (Globals.is_ZE_anwesend==5) {
                    msg = "\n" + Funktionen._getResourcString(R.string.status_letzteOffline_PU);
                } else if (Globals.is_ZE_anwesend==6) {
                    msg = "\n" + Funktionen._getResourcString(R.string.status_letzteOffline_PE);
                } else if (Globals.is_ZE_anwesend==7) {
                    msg = "\n" + Funktionen._getResourcString(R.string.status_letzteOffline_WEKO);
                } else {
                    msg = "\n" + Funktionen._getResourcString(R.string.status_letzteOffline_GE);
                }
            } else {
                // With no stored bookings, the "none" note appears only when time recording is
                // licensed and offline booking is allowed.
                if (Funktionen._get_GT_Byte(Globals.optionen.ze, 0) && (!Globals.userData._offline_gesperrt)) {
                    msg = "\n" + Funktionen._getResourcString(R.string.status_letzteOffline_keine);
                } else {
                    msg = "\n";
                }
            }

            if ((Globals.Latitude != 0.0) && (Globals.Longitude != 0.0)) {
                gpsInfo = "" + Funktionen._getResourcString(R.string.info_geodaten_an);
            } else {
                if (Funktionen._get_bit_EQ_Byte(Globals.optionen.app_level, 4)) {
                    gpsInfo = "" + Funktionen._getResourcString(R.string.info_geodaten_aus);
                }
            }
            if (!gpsInfo.equals("")) {
                msg += (msg.equals("\n")) ? "" : ". ";
                msg += gpsInfo;
            }

            // Offline, neither login nor upload is possible. The menu stays open for a logged-in
            // user whose menu is not locked, so offline bookings can still be made.
            _activateLogin(false);
            _activateOfflinebuchung(false);
            if ((Globals.isAngemeldet) && (!Globals.lockMenu)) {
                mainContext.logoTextView.setText(Funktionen._getResourcString(R.string.status_offline) + ". " + Globals.angemeldetAls + "" + msg + ((!_lastMsg.isEmpty()) ? "\n" + _lastMsg : ""));
                _activateMenu(true);
            } else {
                msg = Funktionen._getResourcString(R.string.status_offline) + "." + ((!_lastMsg.isEmpty()) ? "\n" + _lastMsg : "");
                mainContext.logoTextView.setText(msg);
                _activateMenu(false);
            }
            mainContext.logoTextView.setBackgroundResource(R.color.colorOffline);
        }
    }

    public static void _updateZeiterfassung(String _Datum, String _Zeit) {
        // Date and time go into the visible 'ze' or 'dg' panel. When neither is shown they are
        // kept in Globals.__Datum and __Zeit. __Datum is the same field the barcode parsers read
        // as scan text, so a value stored here is what they see if they run next.
        if (mainContext.content_kommen.getVisibility() == View.VISIBLE) {
            mainContext.datumInput.setText(_Datum);
            mainContext.zeitInput.setText(_Zeit);
        } else
        if (mainContext.content_dg.getVisibility() == View.VISIBLE) {
            mainContext.dgDatumInput.setText(_Datum);
            mainContext.dgZeitInput.setText(_Zeit);
        } else {
            Globals.__Datum = _Datum;
            Globals.__Zeit = _Zeit;
        }
    }

    // Rückmeldungen in den Wachebereich schreiben
    public static void _updateBuchWache(String wache) {
        // Die Zurückmeldungen enden mit einem Zeilenwechsel
        wache = Funktionen._trimEnd(wache, "\r");
        // jetzt gehen wir die Daten Zeile für Zeile durch
        String[] db = wache.split("\\r");
        // Records are separated by carriage returns, and the trailing one was trimmed above, so no
        // empty last line appears. Each record loses its trailing spaces and is shown on its own
        // line.
        StringBuilder _b = new StringBuilder();
        for (int x=0; x<db.length; x++) {
            _b.append(Funktionen._trimEnd(db[x], " "));
            _b.append("\n");
        }
        mainContext.WACHE_Buchungen.setText(_b.toString());
        // Bereich mit den Buchungen einblenden
        mainContext.gruppe_wache_BuchungenHeute.setVisibility(View.VISIBLE);
    }

    // Rückmeldungen der Buchungen auswerten und anzeigen
    public static void _updateBuch(String buch) {
        // Die Zurückmeldungen enden mit einem Zeilenwechsel
        buch = Funktionen._trimEnd(buch, "\r");

        // jetzt gehen wir die gebuchten Zeiten zeilen für zeile durch
        String[] db = buch.split("\\r");
        // Each record is split at "|" and shown only with more than six fields and a non-empty
        // field 4. Example: "a|b|08:00|c|KO ZE|d|Office" shows a green bold "08:00", then "KO ZE"
        // in black, then "Office". Field 8 is appended when present.
        StringBuilder _b = new StringBuilder();
        for (int x=0; x<db.length; x++) {
            String[] db2 = db[x].split("\\|");
            if (db2.length>6) {
                if (db2[4].length()>0) {
                    // KO-Buchungen werden grün angezeigt,
                    // GE- und DG-Buchungen rot,
                    // alle anderen Buchungen grau
                    String textColor = "#777777";
                    if (db2[4].contains("KO ZE")) {
                        textColor = "#008000";
                    } else if ((db2[4].contains("GE ZE")) || (db2[4].contains("DG ZE"))) {
                        textColor = "#c33333";
                    }
                    _b.append("<font color=");
                    _b.append(textColor);
                    _b.append("><b>");
                    _b.append(db2[2]);
                    _b.append("</b></font>&nbsp;");
                    _b.append("<font color=#000000>");
                    _b.append(db2[4]);
                    _b.append("</font>&nbsp;");
                    _b.append(db2[6]);
                    if (db2.length>8) {
                        _b.append(db2[8]);
                    }
                    _b.append("<br/>");
                }
            }
        }
        // From API 24 the two-argument fromHtml with legacy mode is used, and older devices use
        // the one-argument form, which does the same legacy parsing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mainContext.ZE_Buchungen.setText(Html.fromHtml(_b.toString(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            mainContext.ZE_Buchungen.setText(Html.fromHtml(_b.toString()));
        }
        // Bereich mit den Buchungen einblenden
        mainContext.gruppe_BuchungenHeute.setVisibility(View.VISIBLE);
    }

    public static void _updateOffbuch(String index, String buchungenGesamt) {
        // Progress is 100/total*index, cut to an int. Example: index 3 of 8 gives 37.5, shown as
        // 37. When the index reaches the total, or the total is not positive, the bar shows 100.
        mainContext.offbuchInfo.setText(Funktionen._getResourcString(R.string.status_Buchungen_gesendet, index, buchungenGesamt));
        int i = Funktionen._tryParseInt(index);
        int b = Funktionen._tryParseInt(buchungenGesamt);
        if ((b > 0) && (i < b)) {
            mainContext.offbuch_progress.setProgress((int) (100.0/b*i));
        } else {
            mainContext.offbuch_progress.setProgress(100);
        }
    }

    public static void _updateOffbuchOK() {
        // The button turns into a close button. The view leaves the upload panel by itself only
        // when no bookings are left, and then either continues a pending shortcut through the
        // timer or returns to main.
        mainContext.offbuch_doItBtn.setText(R.string.btn_schliessen);
        mainContext.offbuch_doItBtn.setEnabled(true);
        // Nur zur Hauptansicht wechseln, wenn keine weiteren Offline-Buchungen mehr vorhanden sind
        if (Globals.offlinebuchungenVorhanden <= 0) {
            // Wenn wir über eine Verknüpfung geöffnet wurden, dann machen wir dort weiter...
            if (Globals._opened_by_shortcut > 0) {
                Globals.DO_SHORTCUT = true;
            } else {
                MainActivity._aktivateContent("main");
            }
        }
    }

    // kind 0 = Projekte
    // sonst = Arbeitsgänge
    public static void _updateLoadingStatus(String index, String gesamt, int kind) {
        // Throttles redraws for long lists. With more than 20 items, only the first ten and every
        // tenth index update. Example: a total of 250 updates at 1 to 10, then 20, 30 and so on,
        // while 15 is skipped. An index past the total always updates. For project lists the index
        // is shown as a percentage.
        String msg = "";
        int i = Funktionen._tryParseInt(index);
        int g = Funktionen._tryParseInt(gesamt);
        if (((g > 20) && (i > 0) && (i%10==0)) || (g <= 20) || (i > g) || ((i<=10))) {
            if (Globals.activeView.equals("weko")) {
                msg = Funktionen._getResourcString(R.string.status_kst_aktualisiert, index, gesamt);
            } else {
                if (kind == 0) {
                    msg = Funktionen._getResourcString(R.string.status_projekte_lesen) + " " + index  + "%";
                } else {
                    msg = Funktionen._getResourcString(R.string.status_ag_aktualisiert, index, gesamt);
                }
            }
            // The WEKO panel gets the cost-centre counter, and any other panel gets the project
            // counter. The progress formula and its 100 cap match _updateOffbuch.
            if (Globals.activeView.equals("weko")) {
                mainContext.WEKO_Info.setText(msg);
                if ((g > 0) && (i < g)) {
                    mainContext.WEKO_progress.setProgress((int) (100.0 / g * i));
                } else {
                    mainContext.WEKO_progress.setProgress(100);
                }
            } else {
                mainContext.PB_Info.setText(msg);
                if ((g > 0) && (i < g)) {
                    mainContext.PB_progress.setProgress((int) (100.0 / g * i));
                } else {
                    mainContext.PB_progress.setProgress(100);
                }
            }
        }
    }

	private void _toggle_Serverzeit_InputEnabled() {
		// Each panel's manual date and time fields are enabled only when its own Serverzeit button
		// is unchecked. Both panels are set together, so one listener serves both radio groups.
		boolean is_serverzeit = mainContext.KO_Serverzeit_RadioBtn.isChecked();
		boolean is_dg_serverzeit = mainContext.DG_Serverzeit_RadioBtn.isChecked();
		mainContext.datumInput.setEnabled(!is_serverzeit);
		mainContext.zeitInput.setEnabled(!is_serverzeit);
		mainContext.dgDatumInput.setEnabled(!is_dg_serverzeit);
		mainContext.dgZeitInput.setEnabled(!is_dg_serverzeit);
	}

	public static void _updateAbfrageButtons(String xmlString){
		//Araybuttons vormachen
		mainContext.btn_zeitk_1.setVisibility(View.GONE);
		mainContext.btn_zeitk_2.setVisibility(View.GONE);
		mainContext.btn_zeitk_3.setVisibility(View.GONE);
		mainContext.btn_zeitk_4.setVisibility(View.GONE);
		mainContext.btn_zeitk_5.setVisibility(View.GONE);
		mainContext.btn_zeitk_6.setVisibility(View.GONE);
		mainContext.btn_zeitk_7.setVisibility(View.GONE);
		mainContext.btn_zeitk_8.setVisibility(View.GONE);

		// Entry 0 of the semicolon list is skipped, and entries 1 to 8 label buttons 1 to 8. Blank
		// labels keep their button hidden. Example: "x;Urlaub;;Gleitzeit" shows buttons 1 and 3.
		// Only input made of separators alone, such as ";", yields an empty array and the error
		// status.
		String[] list = xmlString.split(";");
		if (list.length <= 0) {
			_updateStatus("Error.", true);
		} 
		else {
			String value;
			if(list.length > 1){
				value = Funktionen._trimEnd(list[1], " ");
				mainContext.btn_zeitk_1.setText(value);
				if(!value.equals(""))
					mainContext.btn_zeitk_1.setVisibility(View.VISIBLE);
			}
			if(list.length > 2){
				value = Funktionen._trimEnd(list[2], " ");
				mainContext.btn_zeitk_2.setText(value);
				if(!value.equals(""))
					mainContext.btn_zeitk_2.setVisibility(View.VISIBLE);
			}
			if(list.length > 3){
				value = Funktionen._trimEnd(list[3], " ");
				mainContext.btn_zeitk_3.setText(value);
				if(!value.equals(""))
					mainContext.btn_zeitk_3.setVisibility(View.VISIBLE);
			}
			if(list.length > 4){
				value = Funktionen._trimEnd(list[4], " ");
				mainContext.btn_zeitk_4.setText(value);
				if(!value.equals(""))
					mainContext.btn_zeitk_4.setVisibility(View.VISIBLE);
			}
			if(list.length > 5){
				value = Funktionen._trimEnd(list[5], " ");
				mainContext.btn_zeitk_5.setText(value);
				if(!value.equals(""))
					mainContext.btn_zeitk_5.setVisibility(View.VISIBLE);
			}
			if(list.length > 6){
				value = Funktionen._trimEnd(list[6], " ");
				mainContext.btn_zeitk_6.setText(value);
				if(!value.equals(""))
					mainContext.btn_zeitk_6.setVisibility(View.VISIBLE);
			}
			if(list.length > 7){
				value = Funktionen._trimEnd(list[7], " ");
				mainContext.btn_zeitk_7.setText(value);
				if(!value.equals(""))
					mainContext.btn_zeitk_7.setVisibility(View.VISIBLE);
			}
			if(list.length > 8){
				value = Funktionen._trimEnd(list[8], " ");
				mainContext.btn_zeitk_8.setText(value);
				if(!value.equals(""))
					mainContext.btn_zeitk_8.setVisibility(View.VISIBLE);
			}

			//activate all enabled buttons
			_activateAbfrage(true);
		}
	}

	public static void _updateTueroeffnerButtons(String xmlString){
		//Araybuttons vormachen
		mainContext.btn_tueroeffner_1.setVisibility(View.GONE);
		mainContext.btn_tueroeffner_2.setVisibility(View.GONE);
		mainContext.btn_tueroeffner_3.setVisibility(View.GONE);
		mainContext.btn_tueroeffner_4.setVisibility(View.GONE);
		mainContext.btn_tueroeffner_5.setVisibility(View.GONE);
		mainContext.btn_tueroeffner_6.setVisibility(View.GONE);
		mainContext.btn_tueroeffner_7.setVisibility(View.GONE);
		mainContext.btn_tueroeffner_8.setVisibility(View.GONE);
		mainContext.btn_tueroeffner_9.setVisibility(View.GONE);
		mainContext.btn_tueroeffner_10.setVisibility(View.GONE);

		// The first "|" item is skipped. Each later item is "index=label", and indices 0 to 9 map
		// to buttons 1 to 10. Example: "h|0=Haupteingang|3=Lager" shows buttons 1 and 4. Other
		// indices, items without "=", and blank labels are ignored. The click listeners send the
		// same zero-based index as Globals.tuer_index.
		String[] list = xmlString.split("\\|");
		if (list.length <= 0) {
			_updateStatus("Error.", true);
		}
		else {
			int idx;
			String value, values[];
			for(int i=1; i<list.length; i++){
				values = list[i].split("=");
				if(values.length > 1){
					idx = Funktionen._tryParseInt(values[0]);// Idx as integer
					value = Funktionen._trimEnd(values[1], " ");// value of Idx
					if(!value.equals("")){
						switch(idx){
							case 0: mainContext.btn_tueroeffner_1.setText(value);
								mainContext.btn_tueroeffner_1.setVisibility(View.VISIBLE);
								break;
							case 1: mainContext.btn_tueroeffner_2.setText(value);
								mainContext.btn_tueroeffner_2.setVisibility(View.VISIBLE);
								break;
							case 2: mainContext.btn_tueroeffner_3.setText(value);
								mainContext.btn_tueroeffner_3.setVisibility(View.VISIBLE);
								break;
							case 3: mainContext.btn_tueroeffner_4.setText(value);
								mainContext.btn_tueroeffner_4.setVisibility(View.VISIBLE);
								break;
							case 4: mainContext.btn_tueroeffner_5.setText(value);
								mainContext.btn_tueroeffner_5.setVisibility(View.VISIBLE);
								break;
							case 5: mainContext.btn_tueroeffner_6.setText(value);
								mainContext.btn_tueroeffner_6.setVisibility(View.VISIBLE);
								break;
							case 6: mainContext.btn_tueroeffner_7.setText(value);
								mainContext.btn_tueroeffner_7.setVisibility(View.VISIBLE);
								break;
							case 7: mainContext.btn_tueroeffner_8.setText(value);
								mainContext.btn_tueroeffner_8.setVisibility(View.VISIBLE);
								break;
							case 8: mainContext.btn_tueroeffner_9.setText(value);
								mainContext.btn_tueroeffner_9.setVisibility(View.VISIBLE);
								break;
							case 9: mainContext.btn_tueroeffner_10.setText(value);
								mainContext.btn_tueroeffner_10.setVisibility(View.VISIBLE);
								break;
						}
					}
				}
			}

			//activate all enabled buttons
			_activateTueroeffner(true);
		}
	}

	public static void _unlockBuchungsdialog(boolean enable) {
		// The manual time inputs open only when enabling and Globals.getBuchungenMitEingabe allows
		// entered times, and then they still follow each panel's Serverzeit choice. In every other
		// case they are locked. The Dienstgang OK also needs a list, and reloading the list needs
		// a connection.
		boolean is_serverzeit = mainContext.KO_Serverzeit_RadioBtn
				.isChecked();
		boolean is_dg_serverzeit = mainContext.DG_Serverzeit_RadioBtn
				.isChecked();
		// sperren nur bei buchungen mit eingabe
		if (Globals.getBuchungenMitEingabe() && enable) {
			mainContext.KO_Serverzeit_RadioBtn.setEnabled(true);
			mainContext.KO_veraenderte_Zeit_RadioBtn.setEnabled(true);
			mainContext.datumInput.setEnabled(!is_serverzeit);
			mainContext.zeitInput.setEnabled(!is_serverzeit);
			mainContext.dgDatumInput.setEnabled(!is_dg_serverzeit);
			mainContext.dgZeitInput.setEnabled(!is_dg_serverzeit);
		} else { // nur wenn: !Globals.buchungenMitEingabe || !enable
			mainContext.KO_Serverzeit_RadioBtn.setEnabled(false);
			mainContext.KO_veraenderte_Zeit_RadioBtn.setEnabled(false);
			mainContext.datumInput.setEnabled(false);
			mainContext.zeitInput.setEnabled(false);
			mainContext.dgDatumInput.setEnabled(false);
			mainContext.dgZeitInput.setEnabled(false);
		}
		mainContext.ZE_doItBtn.setEnabled(enable);// buchungsbuttons
		mainContext.ZE_abbrechenBtn.setEnabled(enable);
		mainContext.DG_doItBtn.setEnabled(enable
				&& (Globals.dienstgaengeList != null && Globals.dienstgaengeList.length > 0));// buchungsbuttons
		mainContext.DG_abbrechenBtn.setEnabled(enable);

		if (Globals.isConnected) { // nur wenn online Buchungen m.g. Neuladen
			mainContext.DG_updateBtn.setEnabled(enable);
		} else
			mainContext.DG_updateBtn.setEnabled(false);
	}

	private static void _parse_barcode_scan_WEKO() {
		// Does nothing without a cost-centre list. An empty scan falls back to the manual-input
		// check. The scan text in Globals.__Datum is "number" or "number|name". Example:
		// "00123|Lager" gives input "123" and the fallback label "123 Lager".
		if (Globals.kostenstellenList == null
				|| Globals.kostenstellenList.length <= 0)
			return;
		String tx = Globals.__Datum;// ggf. Trennzeichen '|' für vor- und nachkommastellen....
		if (tx.isEmpty() || tx.length() < 1) {
			mainContext._input_check_WEKO();
			return;
		}
		String input = "", outputx = "", afo = "";
		boolean afo_found = false;
		if (tx.contains("|")) { // mit trennzeichen
			String[] tx_arr = tx.split("\\|");
			if (tx_arr.length > 1) {
				input = tx_arr[0].replaceAll("^[0]+", "");
				outputx = input + " " + tx_arr[1];
				afo = input;
			}
		} else { // ohne trennzeichen
			input = tx.replaceAll("^[0]+", "");
			outputx = input + " ";
			afo = input;
		}

		// A list entry matches when it starts with the number and a space, so "123" matches "123
		// Lager" but not "1234 Hof".
		for (String s : Globals.kostenstellenList) {
			if (s.startsWith(input + " ")) {
				afo = s;
				afo_found = true;
				break;
			}
		}
		// anzeigen bestätigte KST
		if (afo_found) {
			mainContext.kst_ausgewaehlt.setText(afo);
			mainContext.WEKO_doItBtn.setEnabled(true);
		} else if (Funktionen._tryParseInt(afo) > 0) {
			mainContext.kst_ausgewaehlt.setText(outputx);
			mainContext.WEKO_doItBtn.setEnabled(true);
		} else {
			mainContext.kst_ausgewaehlt.setText(tx + " : "
					+ Funktionen._getResourcString(R.string.err_bar_code));
			mainContext.WEKO_doItBtn.setEnabled(false);
		}
		mainContext.kst_input.setVisibility(View.GONE); // ohne eingabefeld anzeigen
		mainContext.kst_ausgewaehlt.setVisibility(View.VISIBLE);
	}

	private static void _parse_barcode_scan_PRJ() {
		// Does nothing without a project list. The last character of the code is the work-step
		// letter, and the digits before it, without leading zeros, are the project number.
		// Example: "0032001A|Montage" gives input "32001", ag "A", ag_input "32001A" and the label
		// "Montage [32001A]".
		if (Globals.projekteList == null || Globals.projekteList.length <= 0)
			return;
		String tx = Globals.__Datum;// ggf. Trennzeichen '|' für vor- und
									// nachkommastellen um code zu spalten....
		if (tx.isEmpty() || tx.length() < 1) {
			mainContext._input_check_PRJ();
			return;
		}
		String afo = "", input = "", ag = "", ag_input = "", projekt = "";
		boolean afo_found = false;
		boolean ag_found = false;
		if (tx.contains("|")) { // mit trennzeichen
			String[] tx_arr = tx.split("\\|");
			if (tx_arr.length > 1) {
				// code auf ziffern vorne (ohne führende 0) und buchstabe am
				// ende geparst
				input = tx_arr[0].substring(0, tx_arr[0].length() - 1)
						.replaceAll("^[0]+", "");// hinteren buchstaben
													// entfernen, führende '0'
													// entfernen
				ag = tx_arr[0].substring(tx_arr[0].length() - 1);// buchstaben am
																	// ende
				ag_input = input + ag;
				// längere bezeichnung
				afo = tx_arr[1] + " [" + ag_input + "]";
			}
		} else { // ohne trennzeichen
			// code auf ziffern vorne (ohne führende 0) und buchstabe am ende
			// geparst
			input = tx.substring(0, tx.length() - 1).replaceAll("^[0]+", "");// hinteren
																				// buchstaben
																				// entfernen,
																				// führende
																				// '0'
																				// entfernen
			ag = tx.substring(tx.length() - 1);// buchstaben am ende
			// Without a separator the code alone is split the same way, and the fallback label is
			// only the bracketed code, such as "[32001A]".
			ag_input = input + ag;
			// längere bezeichnung
			afo = "[" + ag_input + "]";
		}

		// The project must contain "[input]". Its text before the last "[" is shown, and the
		// number in its last "(...)" picks the row of the work-step list. The index stays 0 when
		// no "(n)" is found.
		int project_index = 0;
		for (String s : Globals.projekteList) {
			if (s.contains("[" + input + "]")) {
				afo_found = true;
				if (s.contains("[")) {
					int idx_letter = s.lastIndexOf("[");
					if (idx_letter > 0 && idx_letter < s.length()) {
						s = s.substring(0, idx_letter);
					}
				}
				projekt = s;
				// search project index
				final String[] values = s.split("\\(");
				if (values.length > 0) {
					project_index = Funktionen._tryParseInt(values[values.length - 1].split("\\)")[0]);
				}
				break;
			}
		}
		if (afo_found) {
			// Within that row, the step whose text contains "[project number plus letter]" is
			// searched for, for example "[32001A]".
			for (String s : Globals.arbeitsgaengeList[project_index]) {
				if (s.contains("[" + input + ag + "]")) {
					ag = s;
					ag_found = true;
					break;
				}
			}
		}
		// anzeigen bestätigte AG & projekt
		if (afo_found && ag_found) {
			mainContext.PB_prj_ausgewaehlt.setText(projekt);
			mainContext.PB_ag_ausgewaehlt.setText(ag);
			mainContext.PB_doItBtn.setEnabled(true);
		} else if (Funktionen._tryParseInt(ag_input) > 0) {
			// anzeigen nicht mit bestätigten AG & projekt aus der Liste
			mainContext.PB_prj_ausgewaehlt.setText(" ");
			mainContext.PB_ag_ausgewaehlt.setText(afo);
			mainContext.PB_doItBtn.setEnabled(true);
		} else {
			// anzeigen keins von beiden
			mainContext.PB_prj_ausgewaehlt.setText(tx);
			mainContext.PB_ag_ausgewaehlt.setText(Funktionen._getResourcString(R.string.err_bar_code));
			mainContext.PB_doItBtn.setEnabled(false);
		}
		// After a scan, both inputs are replaced by their labels, and the clear button for work
		// steps stays off until the project is cleared.
		mainContext.PB_Projekt_input.setVisibility(View.GONE); // statt input anzeigen
		mainContext.PB_prj_ausgewaehlt.setVisibility(View.VISIBLE);
		mainContext.PB_AG_input.setVisibility(View.GONE); // statt input anzeigen
		mainContext.PB_ag_ausgewaehlt.setVisibility(View.VISIBLE);
		mainContext.PB_clr_ag.setEnabled(false);
	}

	private static void _unlock_prj_menu() {
		// Project input opens only for the begin title with a cached list. With server part PfSt
		// below 33 the field is prefilled with ".". Pause and end leave the inputs locked.
		if (Globals.projekteList != null && Globals.projekteList.length > 0 && mainContext.PB_Titel.getText()
				.equals(Funktionen._getResourcString(R.string.title_content_Projekt_beginn))) {

			mainContext.PB_Projekt_input.setEnabled(true);// input Projekt
			mainContext.PB_Projekt_input.requestFocus();
			if (Globals.SERVERVERS_PfSt < 33)
				mainContext.PB_Projekt_input.setText(".");
			mainContext.PB_clr_prj.setEnabled(true);// clr button prj
			mainContext.PB_QR_BAR_Code_scan.setEnabled(true);//barcode anzeige & button
			mainContext.PB_Projekt_input.setVisibility(View.VISIBLE);// input
																				// Projekt
			mainContext.PB_prj_ausgewaehlt
					.setVisibility(View.GONE);
			mainContext.PB_AG_input.setVisibility(View.VISIBLE);// input AG
			mainContext.PB_ag_ausgewaehlt.setVisibility(View.GONE);
		} else {
			mainContext.PB_Projekt_input.setEnabled(false);// input Projekt
			mainContext.PB_Projekt_input.setText("");
			mainContext.PB_clr_prj.setEnabled(false);// clr button prj
			mainContext.PB_QR_BAR_Code_scan.setEnabled(false);//barcode anzeige
		}
		
		// For begin, OK waits for a confirmed work step. Pause and end have nothing to choose and
		// enable OK at once. Bit 0x4000 of __FDatei[4] shows the hint, and the same bit makes
		// PB_doItBtn go on to the WEKO panel.
		if (mainContext.PB_Titel.getText()
				.equals(Funktionen._getResourcString(R.string.title_content_Projekt_beginn))) {
			mainContext.PB_doItBtn.setEnabled(false);// dobutton prj
			//hinweis starten WEKO gleichzeitig
			if (Globals.__FDatei != null
					&& (Globals.__FDatei[4] & 0x4000) == 0x4000) {
				mainContext.PB_prjWeko_hinweis.setVisibility(View.VISIBLE);
			} else {
				mainContext.PB_prjWeko_hinweis.setVisibility(View.GONE);
			}
			//barcode anzeige
			if (Globals.SERVERVERS_PfSt >= 33)
				mainContext.PB_QR_BAR_Code_scan.setVisibility(View.VISIBLE);
			else
				mainContext.PB_QR_BAR_Code_scan.setVisibility(View.GONE);
		} else {
			mainContext.PB_doItBtn.setEnabled(true);// stop button
			mainContext.PB_prjWeko_hinweis.setVisibility(View.GONE);
			mainContext.PB_QR_BAR_Code_scan.setVisibility(View.GONE);
		}
		
		mainContext.PB_abbrechenBtn.setEnabled(true);
		mainContext.PB_clr_ag.setEnabled(false);
		// Reloading the list is allowed only when the cached list counts as current, the device is
		// connected, and Funktionen.connectionQuality reaches Globals.MINCONNECTQUALITY.
		if (Globals._projektliste_aktuell && Globals.isConnected // projektliste
																	// aktuell
				&& Funktionen.connectionQuality(mainContext) >= Globals.MINCONNECTQUALITY) // nur wenn mind. Qualitaet online ONLINE
			mainContext.PB_updateBtn.setEnabled(true);
		else
			mainContext.PB_updateBtn.setEnabled(false);
	}

	private static void _unlock_weko_menu() {
		// Same unlock pattern as for projects: with a cached list the input, clear button and scan
		// button open. OK is always off until a cost centre is confirmed, and reloading needs a
		// connection. The scan button is shown only when PfSt is 33 or higher.
		if (Globals.kostenstellenList != null
				&& Globals.kostenstellenList.length > 0) {
			mainContext.kst_input.setEnabled(true);// input kst
			mainContext.kst_input.requestFocus();
			if (Globals.SERVERVERS_PfSt < 33)
				mainContext.kst_input.setText(".");
			mainContext.WEKO_clr_kst.setEnabled(true);// clr button kst
			mainContext.kst_input.setVisibility(View.VISIBLE);// input kst
			mainContext.kst_ausgewaehlt.setVisibility(View.GONE);
			mainContext.WEKO_QR_BAR_Code_scan.setEnabled(true);//barcode anzeige
		} else {
			mainContext.kst_input.setEnabled(false);// input kst
			mainContext.kst_input.setText("");
			mainContext.WEKO_clr_kst.setEnabled(false);// clr button kst
			mainContext.WEKO_QR_BAR_Code_scan.setEnabled(false);//barcode anzeige
		}
		mainContext.WEKO_doItBtn.setEnabled(false);// dobutton weko
		mainContext.WEKO_abbrechenBtn.setEnabled(true);
		//barcode anzeige
		if (Globals.SERVERVERS_PfSt >= 33)
			mainContext.WEKO_QR_BAR_Code_scan.setVisibility(View.VISIBLE);
		else
			mainContext.WEKO_QR_BAR_Code_scan.setVisibility(View.GONE);
		
		if (Globals.isConnected)// nur wenn online WEKO m.g. Neuladen
			mainContext.WEKO_updateBtn.setEnabled(true);
		else
			mainContext.WEKO_updateBtn.setEnabled(false);
	}

	/**
	 * Ends the project load view. _aktivate_PB_load(false) sets DO_GETCURRENTPRJ, so the timer
	 * asks for the current project next, and that step unlocks the panel.
	 */
	public static void _updatePBUpdate() {
		mainContext._aktivate_PB_load(false);
	}

	/**
	 * Same for cost centres: DO_GETCURRENTKST lets the timer fetch the current cost centre, which
	 * finally unlocks the WEKO panel.
	 */
	public static void _updateWEKOUpdate() {
		mainContext._aktivate_WEKO_load(false);
	}

	/**
	 * Zeigt gesetzte Kostenstelle an
	 */
	public static void _updateAktuelleKostenstelle(String updateProjektliste) {
		// The argument "getstatus" starts a getcurrentkst request when online, and then the panel
		// stays locked. Offline it shows the offline text. Any other argument is shown as the
		// current value: empty means none, and "a|b" gives two lines. Every path except the
		// request unlocks the panel and refreshes the status.
		boolean abschluss = false;
		if (updateProjektliste.equals("getstatus")) {
			if (Globals.isConnected) {
				Client c = new Client(Globals.receivedData, "getcurrentkst");
				c.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {

				mainContext.WEKO_aktuell
						.setText(Funktionen._getResourcString(R.string.status_offline_kst));
				mainContext.WEKO_aktuell2.setText(" ");
				abschluss = true;
			}
		} else {
			if (updateProjektliste.equals("")) {
				mainContext.WEKO_aktuell
						.setText(Funktionen._getResourcString(R.string.status_keine_aktuelle_kst));
				mainContext.WEKO_aktuell2.setText(" ");
			} else {

				String[] list = updateProjektliste.split("\\|");
				if (list.length > 0)
					mainContext.WEKO_aktuell
							.setText(Funktionen._getResourcString(
									R.string.info_akt_kst, list[0]));
				if (list.length > 1)
					mainContext.WEKO_aktuell2
							.setText(Funktionen._getResourcString(
									R.string.info_akt_w_kst, list[1]));
			}
			abschluss = true;
		}

		if (abschluss) {
			// menuelements freischalten
			_unlock_weko_menu();

			_updateStatus(Globals._prjUpdateMsg, true);
		}
	}

	/**
	 * Anzeige Aktuelles Projekt
	 */
	public static void _updateAktuellesProjekt(String updateProjektliste) {
		// Project version of the same pattern. "getstatus" sends getcurrentprj when online. An
		// empty value means no project is running, any other value is shown as the running
		// project, and all paths except the request unlock the project panel.
		boolean abschluss = false;
		if (updateProjektliste.equals("getstatus")) {
			if (Globals.isConnected) {
				Client c = new Client(Globals.receivedData, "getcurrentprj");
				c.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				mainContext.PB_aktuell
						.setText(Funktionen._getResourcString(R.string.status_offline_aktuelles_prj));
				abschluss = true;
			}
		} else {
			if (updateProjektliste.equals("")) {
				mainContext.PB_aktuell
						.setText(Funktionen._getResourcString(R.string.status_kein_prj_gestartet));
			} else {
				mainContext.PB_aktuell
						.setText(Funktionen._getResourcString(
								R.string.status_aktuelles_prj, updateProjektliste));
			}
			abschluss = true;
		}

		if (abschluss) {
			// menuelements freischalten
			_unlock_prj_menu();

			_updateStatus(Globals._prjUpdateMsg, true);
		}
	}

	/**
	 * Standort aktualisieren
	 */
	public static void _updateLocation() {
		// Refreshes the coordinates from the last known fixes only. No new location request is
		// started.
		_getLastLocation();
	}


    private static void _parse_barcode_scan_mze() {

        // Scanner 1 fills the personnel field and scanner 2 the operation field. A code is
        // accepted as "a|b" with a positive number a, shown as two lines, or as a plain positive
        // number. Example: "4711|Name" shows "4711" above "Name". Anything else shows the code
        // with the error suffix.
        String bc = Globals.__Datum;

        if (!bc.isEmpty() && bc.length()>=1) {

            if (Globals.mobileZE_scanner == 1) {

                if ( bc.contains("|")) {
                    String[] bcs = bc.split ("\\|");
                    if ( bcs.length > 1 && Funktionen._tryParseInt(bcs[0]) > 0 ) {
                        mainContext.mze_result_pers.setText(bcs[0] + "\n"+ bcs[1]);
                    }
                    else mainContext.mze_result_pers.setText(bc + " : " + Funktionen._getResourcString(R.string.err_bar_code));
                } else if (Funktionen._tryParseInt(bc) > 0) mainContext.mze_result_pers.setText(bc);
                else mainContext.mze_result_pers.setText(bc + " : " + Funktionen._getResourcString(R.string.err_bar_code));
            }
            else if (Globals.mobileZE_scanner == 2) {

                if (bc.contains("|")) {
                    String[] bcs = bc.split("\\|");
                    if (bcs.length > 1 && Funktionen._tryParseInt(bcs[0]) > 0) {
                        mainContext.mze_result_op.setText(bcs[0] + "\n" + bcs[1]);
                    }
                    else
                        mainContext.mze_result_op.setText(bc + " : " + Funktionen._getResourcString(R.string.err_bar_code));
                } else if (Funktionen._tryParseInt(bc) > 0) mainContext.mze_result_op.setText(bc);
                else mainContext.mze_result_op.setText(bc + " : " + Funktionen._getResourcString(R.string.err_bar_code));
            }
        }
        // OK is checked again after every scan, so a bad second scan disables it even if it was
        // enabled before.
        if ( mainContext._check_btn_mze_ok(mainContext.mze_result_pers.getText().toString(), mainContext.mze_result_op.getText().toString())) {
            mainContext.btn_mze_ok.setEnabled(true);
        }
        else mainContext.btn_mze_ok.setEnabled(false);

        // A valid personnel scan asks at once for the current project or cost centre when online
        // and the status checkbox is on. Scans of the operation code do not ask.
        if ( Globals.mobileZE_scanner == 1 && Globals.isConnected && mainContext.mze_get_prj_weko_Cb.isChecked() )
            if (!mainContext.mze_result_pers.getText().toString().equals("...") && !mainContext.mze_result_pers.getText().toString().endsWith(Funktionen._getResourcString(R.string.err_bar_code) ))
                mainContext._get_prj_weko(Globals.mobileZE_aktion);
    }

    private static void _activateLogin(boolean value) {

        // The login button is hidden, not only disabled, whenever logging in is not possible.
        mainContext.anmeldenBtn.setEnabled(value);
        if (value == true) mainContext .anmeldenBtn.setVisibility(View.VISIBLE);
        else mainContext .anmeldenBtn.setVisibility(View.GONE);
    }

    private static void _activateOfflinebuchung(boolean value) {

        // The enabled state and the visibility are set separately. Even when enabled, the button
        // stays hidden while offline booking is barred or no bookings are stored.
        mainContext.offlinesendenBtn.setEnabled(value);
        if (Globals.userData._offline_gesperrt || Globals.offlinebuchungenVorhanden <= 0) mainContext.offlinesendenBtn.setVisibility(View.GONE);
        else mainContext.offlinesendenBtn.setVisibility(View.VISIBLE);
    }


    public static void _activateAbfrageBack(boolean value) { mainContext.btn_zeitk_back.setEnabled(value);}
    /**
     * Enables or disables all eight account buttons and Back together. Buttons hidden by
     * _updateAbfrageButtons remain hidden either way.
     */
    private static void _activateAbfrage(boolean value) {

        mainContext.btn_zeitk_1.setEnabled(value);
        mainContext.btn_zeitk_2.setEnabled(value);
        mainContext.btn_zeitk_3.setEnabled(value);
        mainContext.btn_zeitk_4.setEnabled(value);
        mainContext.btn_zeitk_5.setEnabled(value);
        mainContext.btn_zeitk_6.setEnabled(value);
        mainContext.btn_zeitk_7.setEnabled(value);
        mainContext.btn_zeitk_8.setEnabled(value);

        mainContext.btn_zeitk_back.setEnabled(value);
    }

    public static void _activateTueroeffnerBack(boolean value) { mainContext.btn_tueroeffner_back.setEnabled(value);}
    /**
     * Same for the ten door buttons and Back. _aktivateContent disables them when the panel opens,
     * and _updateTueroeffnerButtons enables them once labels have arrived.
     */
    private static void _activateTueroeffner(boolean value) {

        mainContext.btn_tueroeffner_1.setEnabled(value);
        mainContext.btn_tueroeffner_2.setEnabled(value);
        mainContext.btn_tueroeffner_3.setEnabled(value);
        mainContext.btn_tueroeffner_4.setEnabled(value);
        mainContext.btn_tueroeffner_5.setEnabled(value);
        mainContext.btn_tueroeffner_6.setEnabled(value);
        mainContext.btn_tueroeffner_7.setEnabled(value);
        mainContext.btn_tueroeffner_8.setEnabled(value);
        mainContext.btn_tueroeffner_9.setEnabled(value);
        mainContext.btn_tueroeffner_10.setEnabled(value);

        mainContext.btn_tueroeffner_back.setEnabled(value);
    }

    public static void _activateWacheButtons(boolean value) {
        mainContext.btn_wache_scan.setEnabled(value);
        mainContext.btn_wache_back.setEnabled(value);
    }


    /**
     * Used after a request finishes, to unlock the booking dialogs again. The Dienstgang OK needs
     * a list, and its reload button needs a connection.
     */
    public static void _activateOKCancel() {

        mainContext.ZE_doItBtn.setEnabled(true);
        mainContext.ZE_abbrechenBtn.setEnabled(true);
        if (Globals.dienstgaengeList != null && Globals.dienstgaengeList.length>0) mainContext.DG_doItBtn.setEnabled(true);
        else mainContext.DG_doItBtn.setEnabled(false);
        mainContext.DG_abbrechenBtn.setEnabled(true);
        if (Globals.isConnected) mainContext.DG_updateBtn.setEnabled(true);
        else mainContext.DG_updateBtn.setEnabled(false);
        mainContext.PB_doItBtn.setEnabled(true);
        mainContext.PB_abbrechenBtn.setEnabled(true);

    }


    /**
     * Decides the visibility and enabled state of every main-menu button and drawer item from the
     * licence, options, user rights, server version and connection. The value parameter is the
     * general enable, normally false while the menu is locked, and it only matters for buttons
     * that are allowed at all.
     */
    private static void _activateMenu(boolean value) {


        // Offline with offline booking barred, nothing can be done. All features are disabled and
        // hidden, except that the Kommen, DG and Gehen buttons stay visible, though disabled, when
        // time recording is licensed.
        if (Globals.isConnected ==false && Globals.userData._offline_gesperrt == true) {

            mainContext.kommenBtn.setEnabled(false);
            mainContext.dgBtn.setEnabled(false);
            mainContext.gehenBtn.setEnabled(false);
            if (Funktionen._get_GT_Byte(Globals.optionen.ze, 0) == false) {
                mainContext.kommenBtn.setVisibility(View.GONE);
                mainContext.dgBtn.setVisibility(View.GONE);
                mainContext.gehenBtn.setVisibility(View.GONE);
            }



            mainContext.projektzeiterfassungBtn.setEnabled(false);
            mainContext.projektzeiterfassungBtn.setVisibility(View.GONE);
            mainContext.pbBtn.setEnabled(false);
            mainContext.puBtn.setEnabled(false);
            mainContext.peBtn.setEnabled(false);
            mainContext.zeitkontenPrjBtn.setEnabled(false);
            mainContext.zeitkontenPrjBtn.setVisibility(View.GONE);
            mainContext.PB_updateBtn.setEnabled(false);
            mainContext._setNavbarItems(Funktionen._getResourcString(R.string.title_content_projektzeit), false);

            mainContext.zeitkontenBtn.setEnabled(false);
            mainContext.zeitkontenBtn.setVisibility(View.GONE);
            mainContext._setNavbarItems(Funktionen._getResourcString(R.string.title_content_Zeitkonten), false);

            mainContext.tueroeffnerBtn.setEnabled(false);
            mainContext.tueroeffnerBtn.setVisibility(View.GONE);
            mainContext._setNavbarItems(Funktionen._getResourcString(R.string.title_content_tueroeffner), false);

            mainContext.wacheBtn.setEnabled(false);
            mainContext.wacheBtn.setVisibility(View.GONE);
            mainContext._setNavbarItems(Funktionen._getResourcString(R.string.title_content_wache), false);

            mainContext.wekoBtn.setEnabled(false);
            mainContext.wekoBtn.setVisibility(View.GONE);
            mainContext._setNavbarItems(Funktionen._getResourcString(R.string.title_content_weko), false);

            mainContext.mobileZEBtn.setEnabled(false);
            mainContext.mobileZEBtn.setVisibility(View.GONE);
            mainContext._setNavbarItems(Funktionen._getResourcString(R.string.title_content_MobileZE), false);

        }
        else { // keine Sperre



            // With time recording licensed and OEM bit 0 clear, all three buttons show. Offline
            // without a cached Dienstgang list the DG button stays disabled.
            if (Funktionen._get_GT_Byte(Globals.optionen.ze, 0) == true && (Globals.optionen.oem & 0b1) == 0) {
                mainContext.kommenBtn.setVisibility(View.VISIBLE);
                mainContext.dgBtn.setVisibility(View.VISIBLE);
                mainContext.gehenBtn.setVisibility(View.VISIBLE);

                mainContext.kommenBtn.setEnabled(value);
                if (Globals.isConnected == false && (Globals.dienstgaengeList == null || Globals.dienstgaengeList.length <= 0))
                    mainContext.dgBtn.setEnabled(false);
                else mainContext.dgBtn.setEnabled(value);
                mainContext.gehenBtn.setEnabled(value);

            } else if ((Globals.optionen.oem & 0b1) == 1) {

                mainContext.kommenBtn.setVisibility(View.VISIBLE);
                mainContext.dgBtn.setVisibility(View.GONE);
                mainContext.gehenBtn.setVisibility(View.VISIBLE);

                mainContext.kommenBtn.setEnabled(value);
                mainContext.dgBtn.setEnabled(false);
                mainContext.gehenBtn.setEnabled(value);

            } else {
                mainContext.kommenBtn.setEnabled(false);
                mainContext.dgBtn.setEnabled(false);
                mainContext.gehenBtn.setEnabled(false);

                mainContext.kommenBtn.setVisibility(View.GONE);
                mainContext.dgBtn.setVisibility(View.GONE);
                mainContext.gehenBtn.setVisibility(View.GONE);
            }

            // Project time needs licence bit 2, time recording, the project option, the user's
            // project right, and no OEM mode.
            if (Funktionen._get_bit_EQ_Byte(Globals.optionen.app_level, 2) == true &&                 // ZE aktiv
                    Funktionen._get_GT_Byte(Globals.optionen.ze, 0) == true &&                                // ze nicht gesperrt
                    Funktionen._get_GT_Byte(Globals.optionen.projekt, 0) == true &&                           // u.k. Projektrecht
                    (Globals.userData._persdata_prj) == true &&                                             // es soll Projektzeit gebucht werden
                    (Globals.optionen.oem & 0b1) == 0
            )
            {

                mainContext.projektzeiterfassungBtn.setVisibility(View.VISIBLE);
                mainContext.pbBtn.setVisibility(View.VISIBLE);
                mainContext.puBtn.setVisibility(View.VISIBLE);
                mainContext.peBtn.setVisibility(View.VISIBLE);

                // Offline, a project can be begun only with a current cached list. Pause and end
                // need a current list too, but not a connection.
                if (Globals.isConnected == false && (Globals.projekteList == null || Globals.projekteList.length <= 0 || Globals._projektliste_aktuell == false)) {
                    mainContext.projektzeiterfassungBtn.setEnabled(false);
                    mainContext.pbBtn.setEnabled(false);
                    mainContext._setNavbarItems(Funktionen._getResourcString(R.string.title_content_projektzeit), false);
                } else {
                    mainContext.projektzeiterfassungBtn.setEnabled(value);
                    mainContext.pbBtn.setEnabled(value);
                    mainContext._setNavbarItems(Funktionen._getResourcString(R.string.title_content_projektzeit), value);
                }
                if (Globals.projekteList == null || Globals.projekteList.length <= 0 || Globals._projektliste_aktuell == false) {
                    mainContext.puBtn.setEnabled(false);
                    mainContext.peBtn.setEnabled(false);
                } else {
                    mainContext.puBtn.setEnabled(value);
                    mainContext.peBtn.setEnabled(value);
                }
            }
            else
                {
                    mainContext.projektzeiterfassungBtn.setEnabled(false);
                    mainContext.pbBtn.setEnabled(false);
                    mainContext.puBtn.setEnabled(false);
                    mainContext.peBtn.setEnabled(false);

                    mainContext.projektzeiterfassungBtn.setVisibility(View.GONE);
                    mainContext.pbBtn.setVisibility(View.GONE);
                    mainContext.puBtn.setVisibility(View.GONE);
                    mainContext.peBtn.setVisibility(View.GONE);
                    mainContext._setNavbarItems(Funktionen._getResourcString(R.string.title_content_projektzeit), false);

                }


            // Time accounts are queried from the server, so their buttons are shown only online.
            if (Globals.isConnected == true && Funktionen._get_GT_Byte(Globals.optionen.ze, 0) == true && (Globals.optionen.oem & 0b1) == 0) {
                mainContext.zeitkontenBtn.setEnabled(value);
                mainContext.zeitkontenBtn.setVisibility(View.VISIBLE);
                mainContext.zeitkontenPrjBtn.setEnabled(value);
                mainContext.zeitkontenPrjBtn.setVisibility(View.VISIBLE);
                mainContext._setNavbarItems(Funktionen._getResourcString(R.string.title_content_Zeitkonten), value);
            } else {
                mainContext.zeitkontenBtn.setEnabled(false);
                mainContext.zeitkontenBtn.setVisibility(View.GONE);
                mainContext.zeitkontenPrjBtn.setEnabled(false);
                mainContext.zeitkontenPrjBtn.setVisibility(View.GONE);
                mainContext._setNavbarItems(Funktionen._getResourcString(R.string.title_content_Zeitkonten), false);
            }

            // The guard round needs server version 120 or higher, the zk option, the user's zk and
            // tour rights, an enabled NFC adapter, licence bit 8, and no OEM mode.
            if (Globals.SERVERVERS_3 < 120 ||
                    !Funktionen._get_GT_Byte(Globals.optionen.zk, 0) ||
                    Globals.userData._persdata_zk != true ||
                    Globals.userData._persdata_tour !=true ||
                    nfcAdapter == null ||
                    !nfcAdapter.isEnabled() ||
                    Funktionen._get_bit_EQ_Byte(Globals.optionen.app_level,8) == false ||
                    (Globals.optionen.oem & 0b1) != 0 )
            {
                mainContext.wacheBtn.setEnabled(false);
                mainContext.wacheBtn.setVisibility(View.GONE);
                mainContext._setNavbarItems(Funktionen._getResourcString(R.string.title_content_wache), false);
            }
            else
            {
                // A configured guard name is appended to the button label, for example "<title>:
                // North".
                if (Globals.wache_bezeichner.equals("") == false)
                {
                    String bt = Funktionen._getResourcString(R.string.title_content_wache) + ": " + Globals.wache_bezeichner;
                    mainContext.wacheBtn.setText(bt);
                }
                mainContext.wacheBtn.setVisibility(View.VISIBLE);
                mainContext.wacheBtn.setEnabled(value);

                mainContext._setNavbarItems(Funktionen._getResourcString(R.string.title_content_wache), value);
            }

            // Door opening needs server version 117 or higher, a connection, the zk option, the
            // user's door right, and no OEM mode.
            if (Globals.SERVERVERS_3 < 117 ||
                    Globals.isConnected == false ||
                    Funktionen._get_GT_Byte(Globals.optionen.zk,0) == false ||
                    !Globals.userData._tueroeffner ||
                    (Globals.optionen.oem & 0b1) != 0 )
            {
                mainContext.tueroeffnerBtn.setEnabled(false);
                mainContext.tueroeffnerBtn.setVisibility(View.GONE);
                mainContext._setNavbarItems(Funktionen._getResourcString(R.string.title_content_tueroeffner), false);
            }
            else {
                mainContext.tueroeffnerBtn.setVisibility(View.VISIBLE);
                mainContext.tueroeffnerBtn.setEnabled(value);
                mainContext._setNavbarItems(Funktionen._getResourcString(R.string.title_content_tueroeffner), value);
            }

            if (Funktionen._get_GT_Byte(Globals.optionen.kostenstelle, 0) == false ||
                    Funktionen._get_GT_Byte(Globals.optionen.ze, 0) == false ||
                    (Globals.optionen.oem & 0b1) != 0
            ) {
                mainContext.wekoBtn.setEnabled(false);
                mainContext.wekoBtn.setVisibility(View.GONE);
                mainContext._setNavbarItems(Funktionen._getResourcString(R.string.title_content_weko), false);
            } else {
                // WEKO is shown whenever it is licensed. Offline without cached cost centres it
                // stays disabled, because nothing could be chosen.
                mainContext.wekoBtn.setVisibility(View.VISIBLE);
                if (Globals.isConnected == false && (Globals.kostenstellenList == null || Globals.kostenstellenList.length <= 0)) {
                    mainContext.wekoBtn.setEnabled(false);
                    mainContext._setNavbarItems(Funktionen._getResourcString(R.string.title_content_weko), false);
                } else {
                    mainContext.wekoBtn.setEnabled(value);
                    mainContext._setNavbarItems(Funktionen._getResourcString(R.string.title_content_weko), value);
                }
            }


            // MobileZE
            if (Globals.SERVERVERS_3 < 143 ||
                    Funktionen._get_GT_Byte(Globals.optionen.mobile_ze, 0) == false ||
                    Funktionen._get_GT_Byte(Globals.optionen.ze, 0) == false ||
                    (Globals.userData._05_WF_Recht.equals("L") == false && Globals.userData._05_WF_Recht.equals("S") == false && Globals.userData._05_WF_Recht.equals("M") == false) ||
                    (Globals.optionen.oem & 0b1) != 0
            ) {
                // MobileZE needs server version 143 or higher, the mobile_ze and ze options, a WF
                // right of "L", "S" or "M", and no OEM mode.
                mainContext.mobileZEBtn.setEnabled(false);
                mainContext.mobileZEBtn.setVisibility(View.GONE);
                mainContext._setNavbarItems(Funktionen._getResourcString(R.string.title_content_MobileZE), false);
            } else {
                mainContext.mobileZEBtn.setVisibility(View.VISIBLE);
                mainContext.mobileZEBtn.setEnabled(value);
                mainContext._setNavbarItems(Funktionen._getResourcString(R.string.title_content_MobileZE), value);
            }


        }
    }

    private void _setNavbarItems(String title, boolean b) {

        // Shows or hides every drawer item whose title equals the given text. Titles are the
        // resource strings added in onCreate, so the text must match exactly.
        String ti = "";

        int nac = mainContext.nav_bar.getMenu().size();
        for ( int i = 0; i < nac; i++) {

            MenuItem mi = mainContext.nav_bar.getMenu().getItem(i);

            ti = mi.getTitle().toString();
            if (ti.equals(title)) mi.setVisible(b);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation is locked before super.onCreate and set to portrait after the layout is set.
        // A start in a non-zero rotation sets ma_changing_orientation, so onStop, if it runs
        // during the orientation change that follows, skips the shutdown path.
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        super.onCreate(savedInstanceState);
        if (getWindowManager().getDefaultDisplay().getRotation() != Surface.ROTATION_0)
        {
            Globals.ma_changing_orientation = true;
        }
        // The automatic time settings are read, but their values are not used
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME, 0);
            Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0);
        }
        else
        {
            Settings.System.getInt(getContentResolver(), Settings.System.AUTO_TIME, 0);
            Settings.System.getInt(getContentResolver(), Settings.System.AUTO_TIME_ZONE, 0);
        }
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // mainContext must be set before any static helper runs. The first one here is
        // _aktivateContent("main") further down.
        mainContext = this;
        gpsLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        networkLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The offline booking file lives in the app's shared_prefs folder. _checkOfflinebuchungen
        // adds the "g.txt" and "ug.txt" endings to this path for its sent list and its temporary
        // file.
        Globals.OFFLINE_NAME = getApplicationInfo().dataDir + "/shared_prefs/" + Globals.OFFLINE_NAME_END;
        SharedPreferences prefs = getSharedPreferences("ACAppPrefs", Context.MODE_PRIVATE);
        // Server address and options come from ACAppPrefs. The port defaults to 3300, a saved
        // login is kept by default, and the server counts as undefined until the settings store
        // one.
        Globals.SERVERIP = prefs.getString("SERVERIP", "");
        Globals.SERVERPORT = prefs.getInt("SERVERPORT", 3300);
        Globals.SAVE_USER_LOGIN = prefs.getBoolean("SAVE_USER_LOGIN", true);
        Globals.SERVER_IS_DEFINED = prefs.getBoolean("SERVER_IS_DEFINED", false);
        Globals.ASK_PERMISSION = prefs.getBoolean("ASK_PERMISSION", true);
        // Server version, licence text and socket tuning are read only on a cold start. A
        // recreated instance keeps the values already in memory, which may be newer than the
        // stored ones.
        if(Globals.appFirstStart) {
            Globals.ServerinfoSaved = prefs.getBoolean("SERVERINFO", false);
            Globals.SERVERVERS = prefs.getString("SERVERVERS", "");
            Globals.AppLevel = prefs.getString("APPLEVEL", "");
            Globals.maxSockedSpeed = prefs.getInt("maxSoSp", 1);
            Globals.maxErstReadversuche = prefs.getInt("maxERV", 10);
            Globals.maxReadversuche = prefs.getInt("maxRV", 20);
        }
        // FDATEI_c gives the count, and each FDATEI_<i> holds an encrypted, base64 number. The
        // default "deLL" detects a missing key, and one missing entry drops the whole array to
        // null, so readers only need to check for null.
        int fDateiC = prefs.getInt("FDATEI_c", 0);
        if(fDateiC > 0){
            Globals.__FDatei = new int[fDateiC];
            for(int i = 0; i < Globals.__FDatei.length; i++){
                String decodedFDatei = prefs.getString("FDATEI_" + Integer.toString(i), "deLL");
                if(decodedFDatei.equals("deLL"))
                {
                    Globals.__FDatei = null;
                    break;
                }
                String[] arrFDatei = { Funktionen.Decrypt_and_Base64(decodedFDatei) };
                Globals.__FDatei[i] = Funktionen._tryParseInt(arrFDatei[0]);
            }
        }
        // A saved login is restored only when saving is allowed and USER_OK was stored. Each
        // USER_D<i> is decrypted, and indices 2 to 9 fill the user fields by position, so the
        // array must keep that order. Boolean flags are stored as the text "t".
        if(Globals.SAVE_USER_LOGIN) {
            prefs = getSharedPreferences("ACAppUser", Context.MODE_PRIVATE);
            int userDC = prefs.getInt("USER_DC", 0);
            boolean USER_OK = prefs.getBoolean("USER_OK", false);
            if (USER_OK) {
                //Daten entschlüsseln
                String[] arrUserD = new String[userDC];
                for (int i = 0; i < arrUserD.length; i++){
                    arrUserD[i] = Funktionen.Decrypt_and_Base64(prefs.getString("USER_D" + Integer.toString(i), ""));
                }
                if (userDC > 2)
                    Globals.userData._02_ausweisnr = Funktionen._tryParseLong(arrUserD[2]);
                if (userDC > 3)
                    Globals.userData._03_VT_Recht = arrUserD[3];
                if (userDC > 4)
                    Globals.userData._04_mandantnr = Funktionen._tryParseInt(arrUserD[4]);
                if (userDC > 5)
                    Globals.userData._05_WF_Recht = arrUserD[5];
                if (userDC > 6)
                    Globals.userData._06_persIndex = Funktionen._tryParseInt(arrUserD[6]);
                if (userDC > 7)
                    Globals.userData._07_anmeldungVerfall = Funktionen._tryParseInt(arrUserD[7]);
                if (userDC > 8)
                    Globals.userData._08_computerName = arrUserD[8];
                if (userDC > 9)
                    Globals.userData._09_genehmGruppe = Funktionen._tryParseInt(arrUserD[9]);
                //Daten entschlüsseln Ende
                Globals.angemeldetAls = Funktionen.Decrypt_and_Base64(prefs.getString("USER_C", ""));
                String pers_ze = Funktionen.Decrypt_and_Base64(prefs.getString("USER_pers_ze", ""));
                Globals.userData._persdata_ze = pers_ze.equals("t") ? true : false;
                String pers_zk = Funktionen.Decrypt_and_Base64(prefs.getString("USER_pers_zk", ""));
                Globals.userData._persdata_zk = pers_zk.equals("t") ? true : false;
                String pers_tour = Funktionen.Decrypt_and_Base64(prefs.getString("USER_pers_tour", ""));
                Globals.userData._persdata_tour = pers_tour.equals("t") ? true : false;
                String pers_ze_antrag = Funktionen.Decrypt_and_Base64(prefs.getString("USER_pers_ze_antrag", ""));
                Globals.userData._persdata_ze_antrag = pers_ze_antrag.equals("t") ? true : false;
                String optionen_ze = Funktionen.Decrypt_and_Base64(prefs.getString("USER_opt_ze", ""));
                Globals.optionen.ze = (byte) Funktionen._tryParseInt(optionen_ze);
                String optionen_zk = Funktionen.Decrypt_and_Base64(prefs.getString("USER_opt_zk", ""));
                Globals.optionen.zk = (byte) Funktionen._tryParseInt(optionen_zk);
                String optionen_kst = Funktionen.Decrypt_and_Base64(prefs.getString("USER_opt_kostenstelle", ""));
                Globals.optionen.kostenstelle = (byte) Funktionen._tryParseInt(optionen_kst);
                String optionen_mobile_ze = Funktionen.Decrypt_and_Base64(prefs.getString("USER_opt_mobile_ze", ""));
                Globals.optionen.mobile_ze = (byte) Funktionen._tryParseInt(optionen_mobile_ze);
                String optionen_oem = Funktionen.Decrypt_and_Base64(prefs.getString("USER_opt_oem", ""));
                Globals.optionen.oem = (byte) Funktionen._tryParseInt(optionen_oem);
                Globals.SERVERVERS_3 = Funktionen._tryParseInt(Funktionen.Decrypt_and_Base64(prefs.getString("USER_opt_servv", "")));
                Globals.SERVERVERS_PfSt = Funktionen._tryParseInt(Funktionen.Decrypt_and_Base64(prefs.getString("USER_opt_servps", "")));
                Globals.wache_bezeichner = prefs.getString("USER_tour_bez", "");
                String must_send_location = Funktionen.Decrypt_and_Base64(prefs.getString("USER_M", ""));
                Globals.userData._must_send_location = must_send_location.equals("t") ? true : false;
                String offline_gesperrt = Funktionen.Decrypt_and_Base64(prefs.getString("USER_O", ""));
                Globals.userData._offline_gesperrt = offline_gesperrt.equals("t") ? true : false;
                String pers_prj = Funktionen.Decrypt_and_Base64(prefs.getString("USER_pers_prj", ""));
                Globals.userData._persdata_prj = pers_prj.equals("t") ? true : false;
                pers_prj = Funktionen.Decrypt_and_Base64(prefs.getString("USER_pers_prj1", ""));
                Globals.optionen.app_level = (byte) Funktionen._tryParseInt(pers_prj);
                pers_prj = Funktionen.Decrypt_and_Base64(prefs.getString("USER_pers_prj2", ""));
                Globals.optionen.projekt = (byte) Funktionen._tryParseInt(pers_prj);
                pers_prj = Funktionen.Decrypt_and_Base64(prefs.getString("USER_P", ""));
                Globals.optionen.pc_workflow = (byte) Funktionen._tryParseInt(pers_prj);
                // The user counts as logged in from the cache alone, before any server contact.
                // The server check happens later, after _connect.
                Globals.isAngemeldet = true;
                // USER_L is a plain boolean, unlike the other encrypted user values.
                Globals.location_allowed = prefs.getBoolean("USER_L", false);
            }
        }

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _connect();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        UIHandler = new Handler();

        // The panels are looked up before the first _aktivateContent call. nav_bar is assigned
        // only further down, which is why _aktivateContent checks it for null.
        content_main = findViewById(R.id.include_main);
        content_kommen = findViewById(R.id.include_kommen);
        content_dg = findViewById(R.id.include_dg);
        content_projekt = findViewById(R.id.include_projekt);
        content_projektze = findViewById(R.id.include_projekterfassung);
        content_abmelden = findViewById(R.id.include_abmelden);
        content_zeitkonten = findViewById(R.id.include_zeitkonten);
        content_offbuch = findViewById(R.id.include_offbuch);
        content_tueroeffner = findViewById(R.id.include_tueroeffner);
        content_wache = findViewById(R.id.include_wache);
        content_weko = findViewById(R.id.include_weko);
        content_mobile_ze = findViewById(R.id.include_mobile_ze);
        content_mobile_ze_scan = findViewById(R.id.include_mobile_ze_scan);

        _aktivateContent("main");

        scrollMain = (ScrollView) findViewById(R.id.scrollMain);
        mainWait = findViewById(R.id.mainWait);
        logoTextView = (TextView) findViewById(R.id.infoLineTextView);
        anmeldenBtn = (Button) findViewById(R.id.btnAnmelden);
        kommenBtn = (Button) findViewById(R.id.btnKommen);
        dgBtn = (Button) findViewById(R.id.btnDienstgang);
        gehenBtn = (Button) findViewById(R.id.btnGehen);
        pbBtn = (Button) findViewById(R.id.btnPB);
        puBtn = (Button) findViewById(R.id.btnPU);
        peBtn = (Button) findViewById(R.id.btnPE);
        zeiterfassungBtn = (Button) findViewById(R.id.btnPrjzurueck);
        wacheBtn = (Button) findViewById(R.id.btnWache);
        wekoBtn = (Button) findViewById(R.id.btnWEKO);

        zeitkontenBtn = (Button) findViewById(R.id.btnZeitkonten);
        zeitkontenPrjBtn = (Button) findViewById(R.id.btnZeitkontenPrj);
        projektzeiterfassungBtn = (Button) findViewById(R.id.btnProjekterfassung);
        tueroeffnerBtn = (Button) findViewById(R.id.btnTueroeffner);
        mobileZEBtn = (Button) findViewById(R.id.btnMobileZE);

        offlinesendenBtn = (Button) findViewById(R.id.btnOfflinesenden);


        mainVerbindungsaufbau = (TextView) findViewById(R.id.lbl_Verbindungsaufbau);

        titelBuchung = (TextView) findViewById(R.id.titelBuchung);
        datumInput = (EditText) findViewById(R.id.datumEditText);
        zeitInput = (EditText) findViewById(R.id.zeitEditText);
        ZE_doItBtn = (Button) findViewById(R.id.btnZE_OK);
        ZE_abbrechenBtn = (Button) findViewById(R.id.btnZE_abbrechen);
        ZE_Buchungen = (TextView) findViewById(R.id.textView_buchungen);
        gruppe_BuchungenHeute = (LinearLayout) findViewById(R.id.ko_gruppe_BuchungenHeute);

        KO_BuchModus_Auswahl = (RadioGroup) findViewById(R.id.ko_buchModus_grp);
        KO_Serverzeit_RadioBtn = (RadioButton) findViewById(R.id.ko_serverzeit_radioButton);
        KO_veraenderte_Zeit_RadioBtn = (RadioButton) findViewById(R.id.ko_veraenderteZeit_radioButton);

        dgDatumInput = (EditText) findViewById(R.id.dgDatumEditText);
        dgZeitInput = (EditText) findViewById(R.id.dgZeitEditText);
        kuerzelInput = (EditText) findViewById(R.id.kuerzelEditText);
        dgSpinner = (Spinner) findViewById(R.id.dgSpinner);
        DG_doItBtn = (Button) findViewById(R.id.btnDG_OK);
        DG_abbrechenBtn = (Button) findViewById(R.id.btnDG_abbrechen);
        DG_Art_Auswahl = (RadioGroup) findViewById(R.id.dgArt_group);
        DG_RadioBtn = (RadioButton) findViewById(R.id.radioButton);
        DG_KO_RadioBtn = (RadioButton) findViewById(R.id.radioButton2);
        DG_BuchModus_Auswahl = (RadioGroup) findViewById(R.id.dg_buchModus_grp);
        DG_Serverzeit_RadioBtn = (RadioButton) findViewById(R.id.dg_serverzeit_radioButton);
        DG_veraenderte_Zeit_RadioBtn = (RadioButton) findViewById(R.id.dg_veraenderteZeit_radioButton);
        DG_updateBtn = (Button) findViewById(R.id.btn_DG_update);

        kst_input = (AutoCompleteTextView) findViewById(R.id.kst_Auswahl);
        WEKO_gruppe_1 = (LinearLayout) findViewById(R.id.weko_gruppe_1);
        WEKO_progress = (ProgressBar) findViewById(R.id.progressBar_WEKO);
        WEKO_Info = (TextView) findViewById(R.id.textViewWEKOInfo);
        WEKO_Status = (TextView) findViewById(R.id.textViewWEKOStatus);
        WEKO_Titel = (TextView) findViewById(R.id.titelWEKO);
        WEKO_aktuell = (TextView) findViewById(R.id.textView_aktuelle_Kostenstelle);
        WEKO_aktuell.setSelected(true);
        WEKO_aktuell2 = (TextView) findViewById(R.id.textView_aktuelle_Kostenstelle2);
        WEKO_aktuell2.setSelected(true);
        kst_ausgewaehlt = (TextView) findViewById(R.id.tv_kst_ausgewaehlt);
        kst_ausgewaehlt.setSelected(true);
        WEKO_doItBtn = (Button) findViewById(R.id.btnWEKO_OK);
        WEKO_abbrechenBtn = (Button) findViewById(R.id.btnWEKO_abbrechen);
        WEKO_updateBtn = (Button) findViewById(R.id.btn_WEKO_update);
        WEKO_clr_kst = (Button) findViewById(R.id.button_clr_kst);
        WEKO_load_cancel = (Button) findViewById(R.id.btn_WEKOload_cancel);
        WEKO_QR_BAR_Code_scan = (Button) findViewById(R.id.btn_KST_QR_BAR_Scan);

        PB_Projekt_input = (AutoCompleteTextView) findViewById(R.id.pb_prj_Auswahl);
        PB_AG_input = (AutoCompleteTextView) findViewById(R.id.pb_ag_Auswahl);
        PB_doItBtn = (Button) findViewById(R.id.btnPB_OK);
        PB_abbrechenBtn = (Button) findViewById(R.id.btnPB_abbrechen);
        PB_updateBtn = (Button) findViewById(R.id.btn_PB_update);
        PB_progress = (ProgressBar) findViewById(R.id.progressBar_PB);
        PB_aktuell = (TextView) findViewById(R.id.textView_aktuelles_Projekt);
        PB_aktuell.setSelected(true);
        PB_Info = (TextView) findViewById(R.id.textViewPBInfo);
        PB_Status = (TextView) findViewById(R.id.textViewPBStatus);
        PB_clr_prj = (Button) findViewById(R.id.button_clr_prj);
        PB_clr_ag = (Button) findViewById(R.id.button_clr_ag);
        PB_load_cancel = (Button) findViewById(R.id.btn_PBload_cancel);
        PB_prj_ausgewaehlt = (TextView) findViewById(R.id.tv_prj_ausgewaehlt);
        PB_prj_ausgewaehlt.setSelected(true);
        PB_ag_ausgewaehlt = (TextView) findViewById(R.id.tv_ag_ausgewaehlt);
        PB_ag_ausgewaehlt.setSelected(true);
        PB_TV_update = (TextView) findViewById(R.id.textView_PB_update);
        PB_gruppe_1 = (LinearLayout) findViewById(R.id.pb_gruppe_1);
        PB_Titel = (TextView) findViewById(R.id.titelProjekte);
        PB_prjWeko_hinweis = (TextView) findViewById(R.id.prjWeko_hinweis);
        PB_QR_BAR_Code_scan = (Button) findViewById(R.id.btn_PB_QR_BAR_Scan);

        btn_zeitk_1 = (Button) findViewById(R.id.btnZeitk_1);
        btn_zeitk_2 = (Button) findViewById(R.id.btnZeitk_2);
        btn_zeitk_3 = (Button) findViewById(R.id.btnZeitk_3);
        btn_zeitk_4 = (Button) findViewById(R.id.btnZeitk_4);
        btn_zeitk_5 = (Button) findViewById(R.id.btnZeitk_5);
        btn_zeitk_6 = (Button) findViewById(R.id.btnZeitk_6);
        btn_zeitk_7 = (Button) findViewById(R.id.btnZeitk_7);
        btn_zeitk_8 = (Button) findViewById(R.id.btnZeitk_8);
        btn_zeitk_back = (Button) findViewById(R.id.btnZeitkonten_abbrechen);

        btn_tueroeffner_1 = (Button) findViewById(R.id.btnTuer_1);
        btn_tueroeffner_2 = (Button) findViewById(R.id.btnTuer_2);
        btn_tueroeffner_3 = (Button) findViewById(R.id.btnTuer_3);
        btn_tueroeffner_4 = (Button) findViewById(R.id.btnTuer_4);
        btn_tueroeffner_5 = (Button) findViewById(R.id.btnTuer_5);
        btn_tueroeffner_6 = (Button) findViewById(R.id.btnTuer_6);
        btn_tueroeffner_7 = (Button) findViewById(R.id.btnTuer_7);
        btn_tueroeffner_8 = (Button) findViewById(R.id.btnTuer_8);
        btn_tueroeffner_9 = (Button) findViewById(R.id.btnTuer_9);
        btn_tueroeffner_10 = (Button) findViewById(R.id.btnTuer_10);
        btn_tueroeffner_back = (Button) findViewById(R.id.btnTueroeffner_abbrechen);

        wache_hinweis = (TextView) findViewById(R.id.textViewWacheHinweis);
        btn_wache_scan = (Button) findViewById(R.id.btn_wache_scan);
        btn_wache_back = (Button) findViewById(R.id.btn_wache_back);
        WACHE_Buchungen = (TextView) findViewById(R.id.textView_wache_buchungen);
        WACHE_Title = (TextView) findViewById(R.id.titelWache);
        gruppe_wache_BuchungenHeute = (LinearLayout) findViewById(R.id.wache_gruppe_BuchungenHeute);

        abmelden_doItBtn = (Button) findViewById(R.id.btnAbmelden_OK);
        abmelden_abbrechenBtn = (Button) findViewById(R.id.btnAbmelden_Abbrechen);
        abmeldenCb = (CheckBox) findViewById(R.id.checkBox_abmelden);
        delOfflineCb = (CheckBox) findViewById(R.id.checkBox_del_offline);
        delDGListCb = (CheckBox) findViewById(R.id.checkBox_del_dg_list);
        delKSTListCb = (CheckBox) findViewById(R.id.checkBox_del_kst_list);
        delPRJListCb = (CheckBox) findViewById(R.id.checkBox_del_prj_list);
        userDataSize_del = (TextView) findViewById(R.id.textView_userdatasize_del);

        btn_mze_back = (Button) findViewById(R.id.btnMZEzurueck);
        btn_mze_ko = (Button) findViewById(R.id.btnMZE_Kommen);
        btn_mze_ge = (Button) findViewById(R.id.btnMZE_Gehen);
        btn_mze_dg_ge = (Button) findViewById(R.id.btnMZE_dg_ge);
        btn_mze_pb = (Button) findViewById(R.id.btnMZE_PB);
        btn_mze_pu = (Button) findViewById(R.id.btnMZE_PU);
        btn_mze_pe = (Button) findViewById(R.id.btnMZE_PE);
        btn_mze_weko = (Button) findViewById(R.id.btnMZE_WEKO);

        btn_mze_scan1 = (Button) findViewById(R.id.btnMZE_scan1);
        btn_mze_scan2 = (Button) findViewById(R.id.btnMZE_scan2);
        btn_mze_ok = (Button) findViewById(R.id.btnMZE_OK);
        btn_mze_cancel = (Button) findViewById(R.id.btnMZE_abbrechen);
        mze_save_scan_Spinner = (Spinner) findViewById(R.id.mze_save_scan_Spinner);
        mze_grp_prj = (LinearLayout) findViewById(R.id.mze_prj_grp);
        mze_grp_op = (LinearLayout) findViewById(R.id.mzeGroup2);
        mze_scan_titel = (TextView) findViewById(R.id.titelMZEScan);
        mze_result_pers = (TextView) findViewById(R.id.lblScanResult1);
        mze_hint_op = (TextView) findViewById(R.id.lblHinweisScan2);
        mze_result_op = (TextView) findViewById(R.id.lblScanResult2);
        mze_grp_dg = (LinearLayout) findViewById(R.id.mzeGroupDG);
        mze_DG_Art_Auswahl = (RadioGroup) findViewById(R.id.mze_dgArt_group);
        mze_DG_RadioBtn = (RadioButton) findViewById(R.id.mzeRadioButton1);
        mze_DG_KO_RadioBtn = (RadioButton) findViewById(R.id.mzeRadioButton2);
        mze_dgSpinner = (Spinner) findViewById(R.id.mze_dgSpinner);
        btn_mze_dg_update = (Button) findViewById(R.id.btn_mze_DG_update);
        mze_grp_status = (LinearLayout) findViewById(R.id.mzeGroupStatus);
        mze_get_prj_weko_Cb = (CheckBox) findViewById(R.id.checkBox_HinweisStatus);
        mze_result_status = (TextView) findViewById(R.id.lblStatusResult);
        // Needs mze_save_scan_Spinner assigned just above, because the adapter is set on it.
        _fill_mze_save_scan();

        offbuch_doItBtn = (Button)findViewById(R.id.btn_Offbuch_OK);
        offbuch_progress = (ProgressBar)findViewById(R.id.progressBar_offbuch);
        offbuchInfo = (TextView) findViewById(R.id.textView_Info);

        // On a cold start the status texts are set and, with a server defined, the wait overlay is
        // shown until the timer sees the connection phase end. A recreated instance shows the
        // overlay again only when it was up during a connection on the main panel.
        if(Globals.appFirstStart) {
            Globals.ZE_Status = Funktionen._getResourcString(R.string.msg_anmeldung);
            Globals.Status_bitte_warten = Funktionen._getResourcString(R.string.msg_bitte_warten);
            Globals.ZE_Status_verbinde = Funktionen._getResourcString(R.string.msg_verbinde, "1");
            Globals.ID_ANDROID_DEVICE = Funktionen._getResourcString(R.string.msg_unbekannt);
            if (Globals.SERVER_IS_DEFINED)
                _showWait(true);
        }
        else
        {
            if(Globals.activeView.equals("main")) {
                if (Globals.IS_CONNECTING) {
                    if (Globals.WAIT_SCREEN_SHOWN)
                    {
                        if(Globals.SERVER_IS_DEFINED)
                            _showWait(true);
                    }
                }
            }
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.Draver_layout);
        // The drawer toggle adds the hamburger icon. onOptionsItemSelected hands it every menu
        // item first.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_level);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch(Exception e)
        {}
        nav_bar = (NavigationView)findViewById(R.id.nav_navbar);
        nav_bar.setItemIconTintList(null);
        // The drawer items are the seven panel titles, sorted alphabetically, so their order
        // follows the translated texts. Icons are matched to the sorted titles by string
        // comparison, so each title must be unique.
        ArrayList<String> title = new ArrayList<String>();
        title.add(Funktionen._getResourcString(R.string.title_content_main));
        title.add(Funktionen._getResourcString(R.string.title_content_projektzeit));
        title.add(Funktionen._getResourcString(R.string.title_content_Zeitkonten));
        title.add(Funktionen._getResourcString(R.string.title_content_tueroeffner));
        title.add(Funktionen._getResourcString(R.string.title_content_wache));
        title.add(Funktionen._getResourcString(R.string.title_content_weko));
        title.add(Funktionen._getResourcString(R.string.title_content_MobileZE));

        Collections.sort(title);

        // Icons in the same order as the sorted titles
        ArrayList<Integer> icon = new ArrayList<Integer>();
        for(int i = 0; i < title.size(); i++){
            if(title.get(i).equals(Funktionen._getResourcString(R.string.title_content_main))){
                icon.add(R.drawable.home);
            }
            else if(title.get(i).equals(Funktionen._getResourcString(R.string.title_content_projektzeit))){
                icon.add(R.drawable.projekt);
            }
            else if(title.get(i).equals(Funktionen._getResourcString(R.string.title_content_Zeitkonten))){
                icon.add(R.drawable.zeitkonten);
            }
            else if(title.get(i).equals(Funktionen._getResourcString(R.string.title_content_tueroeffner))){
                icon.add(R.drawable.tuer_strg);
            }
            else if(title.get(i).equals(Funktionen._getResourcString(R.string.title_content_wache))){
                icon.add(R.drawable.wache);
            }
            else if(title.get(i).equals(Funktionen._getResourcString(R.string.title_content_weko))){
                icon.add(R.drawable.kst_wechsel);
            }
            else if(title.get(i).equals(Funktionen._getResourcString(R.string.title_content_MobileZE))){
                icon.add(R.drawable.mobile_ze);
            }
        }
        for(int i = 0; i < title.size(); i++)
            nav_bar.getMenu().add(title.get(i)).setCheckable(true).setIcon(icon.get(i));
        nav_bar.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The drawer ignores choices while the wait overlay, a socket request or
                // BLOCK_NAVBAR is active. In all cases it is closed again. Choosing the panel that
                // is already active does not load it again.
                if (!Globals.WAIT_SCREEN_SHOWN && !Globals.isSocketBusy && !Globals.BLOCK_NAVBAR) {
                    String s = item.getTitle().toString();
                    if(s.equals(Funktionen._getResourcString(R.string.title_content_main)))
                    {
                        if(!Globals.activeView.equals("main"))
                            _aktivateContent("main");
                    }
                    else if(s.equals(Funktionen._getResourcString(R.string.title_content_projektzeit)))
                    {
                        if (!Globals.activeView.equals("prjze"))
                            _aktivateContent("prjze");
                    }
                    else if(s.equals(Funktionen._getResourcString(R.string.title_content_Zeitkonten)))
                    {
                        if (!Globals.activeView.equals("zeitk")) {
                            _aktivateContent("zeitk");
                            new Client(Globals.receivedData, "kontenab").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                    else if(s.equals(Funktionen._getResourcString(R.string.title_content_tueroeffner)))
                    {
                        if(!Globals.activeView.equals("tueroeffner"))
                        {
                            _aktivateContent("tueroeffner");
                            new Client(Globals.receivedData, "persdoorg").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                    else if(s.equals(Funktionen._getResourcString(R.string.title_content_wache)))
                    {
                        if(!Globals.activeView.equals("wache"))
                        {
                            _updateStatus("", true);
                            _aktivateContent("wache");
                            new Client(Globals.receivedData, "getwachebuch").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                    else if(s.equals(Funktionen._getResourcString(R.string.title_content_weko)))
                    {
                        if(!Globals.activeView.equals("weko"))
                            _WEKO();
                    }
                    else if(s.equals(Funktionen._getResourcString(R.string.title_content_MobileZE)))
                    {
                        if(!Globals.activeView.equals("mobileze"))
                        {
                            _aktivateContent("mobileze");
                        }
                    }
                    mDrawerLayout.closeDrawers();
                    return true;
                }
                else
                    mDrawerLayout.closeDrawers();
                return true;
            }
        });
        // Replaces the "unknown" placeholder set on a cold start with the device name built from
        // the build ID and model.
        Globals.ID_ANDROID_DEVICE = getDeviceName();

        anmeldenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _activity_Login();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // _Zeiterfassung takes 1 for Kommen, 2 for Gehen and 3 for Dienstgang.
        kommenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _Zeiterfassung(1);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        dgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _Zeiterfassung(3);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        gehenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _Zeiterfassung(2);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // _Projekt_Zeiterfassung takes 1 for begin, 2 for pause and 3 for end.
        pbBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _Projekt_Zeiterfassung(1);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        puBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _Projekt_Zeiterfassung(2);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        peBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _Projekt_Zeiterfassung(3);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        zeiterfassungBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _aktivateContent("main");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        zeitkontenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _aktivateContent("zeitk");
                    new Client(Globals.receivedData, "kontenab").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        zeitkontenPrjBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _aktivateContent("zeitk");
                    new Client(Globals.receivedData, "kontenab").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        projektzeiterfassungBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _aktivateContent("prjze");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        wacheBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _updateStatus("", true);
                    _aktivateContent("wache");
                    new Client(Globals.receivedData, "getwachebuch").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        wekoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _WEKO();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

            }
        });

        tueroeffnerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _aktivateContent("tueroeffner");
                    new Client(Globals.receivedData, "persdoorg").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

            }
        });

        mobileZEBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _aktivateContent("mobileze");
                    _activate_mze();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

            }
        });

        offlinesendenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _sendOfflBuch();
            }
        });

        // Both radio groups use the same handler, which updates the inputs of both panels.
        KO_Serverzeit_RadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _toggle_Serverzeit_InputEnabled();
            }
        });

        DG_Serverzeit_RadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _toggle_Serverzeit_InputEnabled();
            }
        });

        datumInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field must hold dd.MM.yyyy, as updateDatumInput writes it. Day, month and
                // year are read from the fixed offsets 0-2, 3-5 and 6-10, and the month is
                // decreased by one for Calendar. The picker allows dates from one month ago to the
                // end of today.
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                myCalendar.set(Calendar.DAY_OF_MONTH, Funktionen._tryParseInt(datumInput.getText().toString().substring(0, 2)));
                myCalendar.set(Calendar.MONTH, Funktionen._tryParseInt(datumInput.getText().toString().substring(3, 5)) -1);
                myCalendar.set(Calendar.YEAR, Funktionen._tryParseInt(datumInput.getText().toString().substring(6, 10)));
                DatePickerDialog dialog = new DatePickerDialog(MainActivity.this, myDate,
                        myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DATE));
                // Calendar moves the month back and clamps the day. Example: on 31 March the lower
                // limit becomes the last day of February.
                cal.add(Calendar.MONTH, -1);
                dialog.getDatePicker().setMinDate(cal.getTime().getTime());
                // Today's date is set again (adding the month back would keep a clamped day)
                // before the time is pushed to the last second of the day for the upper limit.
                cal.setTime(new Date());
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                dialog.getDatePicker().setMaxDate(cal.getTime().getTime());
                dialog.show();
            }
        });

        zeitInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field must hold HH:mm. Hours and minutes are read from offsets 0-2 and 3-5,
                // seconds are set to 0, and a 24-hour picker opens on that time.
                myCalendar.set(Calendar.HOUR_OF_DAY, Funktionen._tryParseInt(zeitInput.getText().toString().substring(0, 2)));
                myCalendar.set(Calendar.MINUTE, Funktionen._tryParseInt(zeitInput.getText().toString().substring(3, 5)));
                myCalendar.set(Calendar.SECOND, 0);
                new TimePickerDialog(MainActivity.this,  myTime,
                        myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), true).show();
            }
        });

        dgDatumInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                // Same parsing and same one-month window as datumInput, applied to the Dienstgang
                // date field.
                myCalendar.set(Calendar.DAY_OF_MONTH, Funktionen._tryParseInt(dgDatumInput.getText().toString().substring(0, 2)));
                myCalendar.set(Calendar.MONTH, Funktionen._tryParseInt(dgDatumInput.getText().toString().substring(3, 5)) -1);
                myCalendar.set(Calendar.YEAR, Funktionen._tryParseInt(dgDatumInput.getText().toString().substring(6, 10)));
                DatePickerDialog dialog = new DatePickerDialog(MainActivity.this, myDate,
                        myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DATE));
                cal.add(Calendar.MONTH, -1);
                dialog.getDatePicker().setMinDate(cal.getTime().getTime());
                cal.setTime(new Date());
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                dialog.getDatePicker().setMaxDate(cal.getTime().getTime());
                dialog.show();
            }
        });

        dgZeitInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myCalendar.set(Calendar.HOUR_OF_DAY, Funktionen._tryParseInt(dgZeitInput.getText().toString().substring(0, 2)));
                myCalendar.set(Calendar.MINUTE, Funktionen._tryParseInt(dgZeitInput.getText().toString().substring(3, 5)));
                myCalendar.set(Calendar.SECOND, 0);
                new TimePickerDialog(MainActivity.this,  myTime,
                        myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), true).show();
            }
        });

        ZE_doItBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    // The guard is true only when not connected and offline booking is barred, and
                    // then the msg_onlinezwang status is shown. Otherwise both buttons are locked
                    // against double taps and the booking is sent online or stored offline by the
                    // Client task.
                    if (!Globals.isConnected && (Globals.isConnected || Globals.userData._offline_gesperrt))
                    {
                        if (Globals.isConnected)
                            _updateStatus(Funktionen._getResourcString(R.string.msg_standortzwang), true);
                        else
                            _updateStatus(Funktionen._getResourcString(R.string.msg_onlinezwang), true);
                    }
                    else {
                        ZE_doItBtn.setEnabled(false);
                        ZE_abbrechenBtn.setEnabled(false);
                        // The title set by _Zeiterfassung decides the command: the kommen title
                        // sends "kommen", and any other title sends "gehen".
                        Client c = titelBuchung.getText().equals(getString(R.string.title_content_kommen)) ? new Client(Globals.receivedData, "kommen"):
                                new Client(Globals.receivedData, "gehen");
                        c.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                catch(Exception e)
                {
                    _aktivateContent("main");
                    e.printStackTrace();
                }

            }
        });

        ZE_abbrechenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _aktivateContent("main");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

            }
        });

        DG_doItBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the spinner visible, the short code of the selected name is copied into
                // kuerzelInput. An empty short code shows a field error instead of sending.
                // Globals._DG_KO records whether the DK kind was chosen.
                if (!Globals.isConnected && (Globals.isConnected || Globals.userData._offline_gesperrt))
                {
                    if (Globals.isConnected)
                        _updateStatus(Funktionen._getResourcString(R.string.msg_standortzwang), true);
                    else
                        _updateStatus(Funktionen._getResourcString(R.string.msg_onlinezwang), true);
                }
                else {
                    if(dgSpinner.getVisibility() == View.VISIBLE) {
                        String sp = dgSpinner.getSelectedItem().toString();
                        kuerzelInput.setText(_getDGKuerzel(sp));
                    }
                    if (!kuerzelInput.getText().toString().equals("")) {
                        try {
                            DG_doItBtn.setEnabled(false);
                            DG_abbrechenBtn.setEnabled(false);
                            DG_updateBtn.setEnabled(false);
                            Globals._DG_KO = DG_KO_RadioBtn.isChecked() ? true : false;
                            new Client(Globals.receivedData, "dgbuchung").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (Exception e) {
                            _aktivateContent("main");
                            e.printStackTrace();
                        }

                    }
                    else
                    {
                        kuerzelInput.setError(Funktionen._getResourcString(R.string.err_alle_Felder_ausfuellen));
                        kuerzelInput.requestFocus();
                    }
                }
            }
        });

        DG_abbrechenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _aktivateContent("main");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

            }
        });

        DG_updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Without a socket or a connection the button only disables itself. Otherwise
                    // a confirmation dialog appears, and Yes locks the panel and the menu while
                    // "uptdienstgaenge" fetches the list again.
                    if (g.getSocket() == null || !Globals.isConnected)
                        DG_updateBtn.setEnabled(false);
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(R.string.title_content_Dienstgaenge);
                        String msg = Funktionen._getResourcString(R.string.msg_dienstgaenge_aktualisieren);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            builder.setMessage(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY));
                        else
                            builder.setMessage(Html.fromHtml(msg));
                        builder.setPositiveButton(Funktionen._getResourcString(R.string.btn_ja), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DG_doItBtn.setEnabled(false);
                                DG_abbrechenBtn.setEnabled(false);
                                DG_updateBtn.setEnabled(false);
                                Globals.lockMenu = true;
                                new Client(Globals.receivedData, "uptdienstgaenge").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(Funktionen._getResourcString(R.string.btn_nein), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        PB_doItBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    // For begin with bit 16384 (0x4000) of __FDatei[4], the work-step number is
                    // stored and the WEKO panel opens instead of booking. The number sits in
                    // Globals.projektnummer, which the default branch of _aktivateContent resets
                    // to "0" only when main is opened.
                    if(PB_Titel.getText().equals(Funktionen._getResourcString(R.string.title_content_Projekt_beginn)) && Globals.__FDatei != null &&
                            (Globals.__FDatei[4] & 16384) == 16384)
                    {
                        String[] split = PB_ag_ausgewaehlt.getText().toString().split("\\[");
                        if (split.length > 0)
                            Globals.projektnummer = split[split.length - 1].split("\\]")[0];
                        _WEKO();
                    }
                    else if (!Globals.isConnected && (Globals.isConnected || Globals.userData._offline_gesperrt))
                    {
                        if (Globals.isConnected)
                            _updateStatus(Funktionen._getResourcString(R.string.msg_standortzwang), true);
                        else
                            _updateStatus(Funktionen._getResourcString(R.string.msg_onlinezwang), true);
                    }
                    else
                    {
                        // For begin, the number in the last "[...]" of the work-step label must
                        // parse as positive. Example: "Montage [23001]" gives 23001. Otherwise
                        // error level 2 and a status message appear, and OK stays off.
                        if (PB_Titel.getText().equals(Funktionen._getResourcString(R.string.title_content_Projekt_beginn)))
                        {
                            String[] split = PB_ag_ausgewaehlt.getText().toString().split("\\[");
                            if (split.length > 0)
                                Globals.projektnummer = split[split.length - 1].split("\\]")[0];
                            if(Funktionen._tryParseInt(Globals.projektnummer) > 0) {
                                PB_Projekt_input.setEnabled(false);
                                PB_AG_input.setEnabled(false);
                                PB_doItBtn.setEnabled(false);
                                PB_abbrechenBtn.setEnabled(false);
                                PB_updateBtn.setEnabled(false);
                                PB_clr_prj.setEnabled(false);
                                PB_clr_ag.setEnabled(false);
                                PB_QR_BAR_Code_scan.setEnabled(false);
                                new Client(Globals.receivedData, "projektbeginn").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            else
                            {
                                Globals._lastErrorLevel = 2;
                                _updateStatus(Funktionen._getResourcString(R.string.err_falsche_ag_nummer), true);
                                PB_doItBtn.setEnabled(false);
                            }
                        } else if (PB_Titel.getText().equals(Funktionen._getResourcString(R.string.title_content_Projekt_unt))) {
                            PB_Projekt_input.setEnabled(false);
                            PB_AG_input.setEnabled(false);
                            PB_doItBtn.setEnabled(false);
                            PB_abbrechenBtn.setEnabled(false);
                            PB_updateBtn.setEnabled(false);
                            PB_clr_prj.setEnabled(false);
                            PB_clr_ag.setEnabled(false);
                            new Client(Globals.receivedData, "projektunterbrechung").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else if (PB_Titel.getText().equals(Funktionen._getResourcString(R.string.title_content_Projekt_ende))) {
                            PB_Projekt_input.setEnabled(false);
                            PB_AG_input.setEnabled(false);
                            PB_doItBtn.setEnabled(false);
                            PB_abbrechenBtn.setEnabled(false);
                            PB_updateBtn.setEnabled(false);
                            PB_clr_prj.setEnabled(false);
                            PB_clr_ag.setEnabled(false);
                            new Client(Globals.receivedData, "projektende").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
                catch(Exception e)
                {
                    _aktivateContent("main");
                    e.printStackTrace();
                }

            }
        });

        PB_abbrechenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _aktivateContent("prjze");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        PB_clr_prj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    // Clearing the project also clears and locks the work step, because steps
                    // belong to one project. The project input then opens again.
                    PB_doItBtn.setEnabled(false);
                    PB_AG_input.setText("");
                    PB_AG_input.setEnabled(false);
                    PB_AG_input.setVisibility(View.VISIBLE);
                    PB_ag_ausgewaehlt.setVisibility(View.GONE);
                    PB_clr_ag.setEnabled(false);
                    PB_Projekt_input.setEnabled(true);
                    PB_Projekt_input.setVisibility(View.VISIBLE);
                    PB_prj_ausgewaehlt.setVisibility(View.GONE);
                    PB_Projekt_input.requestFocus();
                    PB_Projekt_input.setText(".");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        PB_clr_ag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    // Clearing only the work step reopens its input for the same project and also
                    // allows clearing the project.
                    PB_doItBtn.setEnabled(false);
                    PB_AG_input.setEnabled(true);
                    PB_AG_input.setVisibility(View.VISIBLE);
                    PB_ag_ausgewaehlt.setVisibility(View.GONE);
                    PB_AG_input.requestFocus();
                    PB_AG_input.setText(".");
                    PB_clr_prj.setEnabled(true);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        PB_updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.title_content_projektzeit);
                    String msg = Funktionen._getResourcString(R.string.msg_projektliste_aktualisieren);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        builder.setMessage(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY));
                    else
                        builder.setMessage(Html.fromHtml(msg));
                    builder.setPositiveButton(Funktionen._getResourcString(R.string.btn_ja), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Marking the list as outdated makes the begin flow fetch it again,
                            // when online with enough connection quality.
                            Globals._projektliste_aktuell = false;
                            _Projekt_Zeiterfassung(1);
                            _scrollUp();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(Funktionen._getResourcString(R.string.btn_nein), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        PB_load_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    // The button disables itself, and Globals._cancel_updating is set.
                    // _aktivate_PB_load and _aktivate_WEKO_load clear the flag again when a load
                    // ends.
                    PB_load_cancel.setEnabled(false);
                    Globals._cancel_updating = true;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        PB_QR_BAR_Code_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _scanForCode();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        WEKO_QR_BAR_Code_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _scanForCode();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        WEKO_abbrechenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _aktivateContent("main");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        WEKO_load_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    WEKO_load_cancel.setEnabled(false);
                    Globals._cancel_updating = true;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        WEKO_clr_kst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    WEKO_doItBtn.setEnabled(false);
                    kst_input.setEnabled(true);
                    kst_input.setVisibility(View.VISIBLE);
                    kst_ausgewaehlt.setVisibility(View.GONE);
                    kst_input.requestFocus();
                    kst_input.setText(".");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        WEKO_updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.title_content_weko);
                    String msg = Funktionen._getResourcString(R.string.msg_KST_aktualisieren);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        builder.setMessage(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY));
                    else
                        builder.setMessage(Html.fromHtml(msg));
                    builder.setPositiveButton(Funktionen._getResourcString(R.string.btn_ja), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Setting the check flag makes _WEKO fetch the cost-centre list again
                            // instead of using the cache.
                            Globals._check_ksts = true;
                            _WEKO();
                            _scrollUp();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(Funktionen._getResourcString(R.string.btn_nein), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        WEKO_doItBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    if (!Globals.isConnected && (Globals.isConnected || Globals.userData._offline_gesperrt))
                    {
                        if (Globals.isConnected)
                            _updateStatus(Funktionen._getResourcString(R.string.msg_standortzwang), true);
                        else
                            _updateStatus(Funktionen._getResourcString(R.string.msg_onlinezwang), true);
                    }
                    else {
                        // The number is the first space-separated part of the confirmed label, for
                        // example "1201" from "1201 Lager". Only a positive number locks the panel
                        // and sends "kstwechsel".
                        String[] split = kst_ausgewaehlt.getText().toString().split(" ");
                        if(split.length > 0)
                            Globals.kstnummer = split[0];
                        if(Funktionen._tryParseInt(Globals.kstnummer) > 0) {
                            kst_input.setEnabled(false);
                            WEKO_doItBtn.setEnabled(false);
                            WEKO_abbrechenBtn.setEnabled(false);
                            WEKO_updateBtn.setEnabled(false);
                            WEKO_clr_kst.setEnabled(false);
                            WEKO_QR_BAR_Code_scan.setEnabled(false);
                            new Client(Globals.receivedData, "kstwechsel").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        else
                        {
                            Globals._lastErrorLevel = 2;
                            _updateStatus(Funktionen._getResourcString(R.string.err_falsche_kst_nummer), true);
                            WEKO_doItBtn.setEnabled(false);
                        }
                    }
                }
                catch(Exception e)
                {
                    _aktivateContent("main");
                    e.printStackTrace();
                }
            }
        });

        btn_zeitk_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _activateAbfrage(false);
                    // Each button sends its one-based position. Opening the panel sends "kontenab"
                    // without setting this field, so that first request uses whatever number was
                    // stored last.
                    Globals.abfragen_KontoNr = 1;
                    new Client(Globals.receivedData, "kontenab").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_zeitk_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _activateAbfrage(false);
                    Globals.abfragen_KontoNr = 2;
                    new Client(Globals.receivedData, "kontenab").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_zeitk_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _activateAbfrage(false);
                    Globals.abfragen_KontoNr = 3;
                    new Client(Globals.receivedData, "kontenab").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_zeitk_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _activateAbfrage(false);
                    Globals.abfragen_KontoNr = 4;
                    new Client(Globals.receivedData, "kontenab").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_zeitk_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _activateAbfrage(false);
                    Globals.abfragen_KontoNr = 5;
                    new Client(Globals.receivedData, "kontenab").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_zeitk_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _activateAbfrage(false);
                    Globals.abfragen_KontoNr = 6;
                    new Client(Globals.receivedData, "kontenab").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_zeitk_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _activateAbfrage(false);
                    Globals.abfragen_KontoNr = 7;
                    new Client(Globals.receivedData, "kontenab").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_zeitk_8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _activateAbfrage(false);
                    Globals.abfragen_KontoNr = 8;
                    new Client(Globals.receivedData, "kontenab").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_zeitk_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _aktivateContent("main");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_tueroeffner_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    // The zero-based index matches the "index=label" numbering of
                    // _updateTueroeffnerButtons. The label becomes the title of the confirmation
                    // dialog.
                    Globals.tuer_index = 0;
                    _tueroeffnerAbfrage(btn_tueroeffner_1.getText().toString());
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_tueroeffner_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    Globals.tuer_index = 1;
                    _tueroeffnerAbfrage(btn_tueroeffner_2.getText().toString());
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_tueroeffner_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    Globals.tuer_index = 2;
                    _tueroeffnerAbfrage(btn_tueroeffner_3.getText().toString());
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_tueroeffner_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    Globals.tuer_index = 3;
                    _tueroeffnerAbfrage(btn_tueroeffner_4.getText().toString());
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_tueroeffner_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    Globals.tuer_index = 4;
                    _tueroeffnerAbfrage(btn_tueroeffner_5.getText().toString());
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_tueroeffner_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    Globals.tuer_index = 5;
                    _tueroeffnerAbfrage(btn_tueroeffner_6.getText().toString());
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_tueroeffner_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    Globals.tuer_index = 6;
                    _tueroeffnerAbfrage(btn_tueroeffner_7.getText().toString());
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_tueroeffner_8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    Globals.tuer_index = 7;
                    _tueroeffnerAbfrage(btn_tueroeffner_8.getText().toString());
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_tueroeffner_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    Globals.tuer_index = 8;
                    _tueroeffnerAbfrage(btn_tueroeffner_9.getText().toString());
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_tueroeffner_10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    Globals.tuer_index = 9;
                    _tueroeffnerAbfrage(btn_tueroeffner_10.getText().toString());
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_tueroeffner_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _aktivateContent("main");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_wache_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    // Foreground dispatch sends tags scanned while this activity is in front back
                    // to it through onNewIntent. The intent uses SINGLE_TOP, so no new instance is
                    // created. The button stays disabled until onNewIntent reports a failure.
                    if(nfcAdapter != null && nfcAdapter.isEnabled()) {
                        Intent intent = new Intent(mainContext, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PendingIntent pendingIntent = PendingIntent.getActivity(mainContext, 0, intent, 0);
                        IntentFilter[] intentFiltersArray = new IntentFilter[] {};
                        nfcAdapter.enableForegroundDispatch(mainContext, pendingIntent, intentFiltersArray, null);
                    }
                    mainContext.btn_wache_scan.setEnabled(false);
                    mainContext.wache_hinweis.setText(R.string.info_wache_scannen);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_wache_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    // Dispatch is switched off before leaving the panel, so later tags no longer
                    // reach onNewIntent.
                    if(nfcAdapter != null)
                        nfcAdapter.disableForegroundDispatch(mainContext);
                    _aktivateContent("main");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_mze_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _aktivateContent("main");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_mze_ko.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    // Each button opens the scan screen for its action: 0 Kommen, 1 Gehen, 2
                    // Dienstgang, 3 project begin, 4 end, 5 pause, 6 WEKO. Saved values are always
                    // restored, and status is requested for 3 to 6 only.
                    _show_mze_actions(0, true, false);
                    _aktivateContent("mzeaktion");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_mze_ge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _show_mze_actions(1, true, false);
                    _aktivateContent("mzeaktion");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_mze_dg_ge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _show_mze_actions(2, true, false);
                    _aktivateContent("mzeaktion");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_mze_pb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _show_mze_actions(3, true, true);
                    _aktivateContent("mzeaktion");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_mze_pe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _show_mze_actions(4, true, true);
                    _aktivateContent("mzeaktion");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_mze_pu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _show_mze_actions(5, true, true);
                    _aktivateContent("mzeaktion");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_mze_weko.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _show_mze_actions(6, true, true);
                    _aktivateContent("mzeaktion");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_mze_scan1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    // The scanner number tells _parse_barcode_scan_mze which field the result
                    // fills when onResume runs.
                    Globals.mobileZE_scanner = 1;
                    _scanForCode();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_mze_scan2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    Globals.mobileZE_scanner = 2;
                    _scanForCode();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_mze_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _do_mze_action();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_mze_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _aktivateContent("mobileze");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        btn_mze_dg_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (g.getSocket() == null || !Globals.isConnected)
                        btn_mze_dg_update.setEnabled(false);
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(R.string.title_content_Dienstgaenge);
                        String msg = Funktionen._getResourcString(R.string.msg_dienstgaenge_aktualisieren);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            builder.setMessage(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY));
                        else
                            builder.setMessage(Html.fromHtml(msg));
                        builder.setPositiveButton(Funktionen._getResourcString(R.string.btn_ja), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                _activate_mze_aktion(false);
                                Globals.lockMenu = true;
                                new Client(Globals.receivedData, "uptdienstgaenge").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(Funktionen._getResourcString(R.string.btn_nein), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        mze_get_prj_weko_Cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The checkbox choice is stored as MZE_Status, so _show_mze_actions restores
                    // it. Unchecking it, or having no valid personnel code, resets the status
                    // text. Otherwise the query is sent at once.
                    SharedPreferences prefs = getSharedPreferences("ACAppPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("MZE_Status", mze_get_prj_weko_Cb.isChecked());
                    if (editor.commit())
                        Globals.writeToFile_cnt = 14;
                    String str = mze_result_pers.getText().toString();
                    if (!mze_get_prj_weko_Cb.isChecked() || (str.endsWith(Funktionen._getResourcString(R.string.err_bar_code)) ||
                            str.equals("..."))) {
                        mze_result_status.setText(R.string.waiting_3dots);
                        return;
                    }
                    _get_prj_weko(Globals.mobileZE_aktion);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        abmelden_doItBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    abmelden_doItBtn.setEnabled(false);
                    abmelden_abbrechenBtn.setEnabled(false);
                    // Each checkbox chooses one part to delete. Afterwards the default choices
                    // return: sign-out checked and offline bookings unchecked. The other boxes are
                    // reset when the panel opens again.
                    _abmelden_und_Daten_loeschen(abmeldenCb.isChecked(), delOfflineCb.isChecked(), delDGListCb.isChecked(),
                            delPRJListCb.isChecked(), delKSTListCb.isChecked());
                    abmeldenCb.setChecked(true);
                    delOfflineCb.setChecked(false);
                    _aktivateContent("main");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        abmelden_abbrechenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    abmeldenCb.setChecked(true);
                    delOfflineCb.setChecked(false);
                    _aktivateContent("main");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        delOfflineCb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The dialog only confirms a check that was already made. Trace: Yes sets
                    // false, then the dismiss listener flips it to true, so it stays checked. No
                    // sets true and the dismiss turns it false. Closing by Back flips true to
                    // false.
                    if (delOfflineCb.isChecked()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(R.string.msg_Daten_loeschen);
                        String msg = Funktionen._getResourcString(R.string.msg_alle_offline_loeschen).
                                replace("\n", "<br />") + "<font color=#ff0000>" +
                                Funktionen._getResourcString(R.string.msg_vorgang_unumkehrbar) + "</font>";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            builder.setMessage(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY));
                        else
                            builder.setMessage(Html.fromHtml(msg));
                        builder.setPositiveButton(Funktionen._getResourcString(R.string.btn_ja), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                delOfflineCb.setChecked(false);
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(Funktionen._getResourcString(R.string.btn_nein), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                delOfflineCb.setChecked(true);
                                dialog.dismiss();
                            }
                        });
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                delOfflineCb.setChecked(!delOfflineCb.isChecked());
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        offbuch_doItBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    _aktivateContent("main");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        // The cached lists are loaded into Globals and the inputs are filled. Work steps are
        // loaded but not filled, because their suggestions depend on the project chosen later.
        MainActivity.this._loadDienstgaenge();
        MainActivity.this._fillDiestgaenge();
        MainActivity.this._loadKostenstellen();
        MainActivity.this._fillKostenstellen();
        MainActivity.this._loadProjekte();
        MainActivity.this._fillProjekte();
        MainActivity.this._loadArbeitsgaenge();
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    // TÜRÖFFNER --------------------------------------------------------------------------------
    private void _tueroeffnerAbfrage(String CL){
        // Asks for confirmation with the door label as title. Yes locks the door buttons and sends
        // "persdoors", which reads the door from Globals.tuer_index.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        String titel="";
        String msg  ="";

        titel = CL;
        msg = Funktionen._getResourcString(R.string.msg_tuer_oeffnen);

        // Setting Dialog Title
        alertDialog.setTitle(titel);

        // Setting Dialog Message
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            alertDialog.setMessage(Html.fromHtml(msg ,Html.FROM_HTML_MODE_LEGACY));
        } else {
            alertDialog.setMessage(Html.fromHtml(msg));
        }

        // Setting Positive "Ja" Btn
        alertDialog.setPositiveButton(Funktionen._getResourcString(R.string.btn_ja),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        _activateTueroeffner(false);
                        new Client(Globals.receivedData, "persdoors").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        dialog.dismiss();
                    }
                });
        // Setting Negative "Nein" Btn
        alertDialog.setNegativeButton(Funktionen._getResourcString(R.string.btn_nein),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // Setting onDismissListener
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        // Showing Alert Message
        alertDialog.create().show();

    }

    // NFC --------------------------------------------------------------------------------------
    @Override
    protected void onNewIntent(Intent intent) {
        // Runs only with an enabled adapter. The tag ID is turned into a decimal string, and a
        // non-empty result sends "wachecheck". A null ID, an unsupported ID length or an exception
        // shows the error and enables the scan button again.
        boolean isComplete = false;
        if(nfcAdapter != null  && nfcAdapter.isEnabled()) {
            try
            {
                Globals.tagIdStr = ByteArrayToDecString(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));
                if (!Globals.tagIdStr.equals(""))  {
                    new Client(Globals.receivedData, "wachecheck").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    isComplete = true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if(!isComplete){
                _updateStatus(Funktionen._getResourcString(R.string.err_wache_uid), true);
                mainContext.btn_wache_scan.setEnabled(true);
                mainContext.wache_hinweis.setText(R.string.info_wache_schalter);
            }
        }
        super.onNewIntent(intent);
    }

    /**
     * Two uppercase hex digits per byte, high nibble first. Example: {0x0A, 0xFF} gives "0AFF".
     */
    private String ByteArrayToHexString(byte[] inarray) {
        int i, j, in;
        String[] hex = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };
        String out = "";

        for (j = 0; j < inarray.length; ++j) {
            in = (int) inarray[j] & 0xff;
            i = (in >> 4) & 0x0f;
            out += hex[i];
            i = in & 0x0f;
            out += hex[i];
        }

        return out;
    }
    public String ByteArrayToDecString(byte[] b) {
        String out="";
        BigInteger uin;
        int i;

        if (b == null) return out;

        Funktionen._reverse(b);	// uid is reversed in place

        // For up to four bytes the reversed bytes are read as one unsigned number. Example:
        // {01,02,03,04} reversed is 0x04030201, which is "67305985". An empty array gives "0".
        if (b.length < 5){		// uid with up to 4 bytes
            uin = new BigInteger(1, b);
            out = uin.toString();
        }else if (b.length == 7) {
            byte[] byfron = new byte[3]; 	// first 3 bytes of a 7 byte uid
            byte[] bylast = new byte[4]; 	// last 4 bytes of a 7 byte uid

            for(i=0; i<b.length;++i){
                if(i<3){
                    byfron[i] = b[i];
                }else{
                    bylast[i-3] = b[i];
                }
            }
            BigInteger intF = new BigInteger(1,bylast);
            BigInteger intL = new BigInteger(1,byfron);
            uin = intL.shiftLeft(32).add(intF);
            out = uin.toString();
        }else out = "";
        return out;
    }

    public String getTextFromNdefRecord(NdefRecord ndefRecord)

    {

        String tagContent = "";

        try {

            // An NDEF text record starts with a status byte whose bit 7 chooses UTF-16 over UTF-8,
            // followed by the language code. The text starts right after them. Example: status
            // 0x02, "en", "Hi" gives "Hi". Any exception, such as an empty payload, returns "".
            byte[] payload = ndefRecord.getPayload();

            String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";

            // the lower 6 bits of the status byte hold the language code length
            int languageCodeLength = payload[0] & 0x3F;

            tagContent = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);

        } catch (Exception e) {

            e.printStackTrace();

        }

        return tagContent;

    }

    // ******************************************************************************************
    // ******************************************************************************************
    // ******************************************************************************************
    // ******************************************************************************************
    private String _getDGKuerzel(String name){
        // Returns field 0 of the first list entry that contains the name anywhere, so "Bank" would
        // also match "3,Bankweg" if that comes first. When nothing matches, the result is "".
        String kurzel = "";

        if ((Globals.dienstgaengeList != null) && (Globals.dienstgaengeList.length > 0)){
            for(String dgn : Globals.dienstgaengeList){
                if (dgn.contains(name)){
                    kurzel = dgn.split(",")[0];
                    return kurzel;
                }
            }
        }

        return kurzel;
    }

    /**
     * Needs the user's time-recording right, and without it only an error status appears. The
     * panel is reset, Serverzeit is checked, manual input opens only when
     * Globals.getBuchungenMitEingabe allows it, and a server timestamp is requested before the
     * 'ze' or 'dg' panel opens.
     */
    private void _Zeiterfassung(int ze_beginn_ende){
        /*
         * 1: Beginn
         * 2: Ende
         * 3: Dienstgang
         */
        if (!Globals.userData._persdata_ze) {
            _updateStatus(Funktionen._getResourcString(R.string.err_keine_ZE_freigabe), true);
            return;
        }

        _getLastLocation();			// LOCATION ------------------------------------------------------
        mainContext.ZE_Buchungen.setText("");			// Buchungen ZE

        mainContext.gruppe_BuchungenHeute.setVisibility(View.GONE);		// hier werden die zuletzt erfassten Zeiten angezeigt

        ZE_doItBtn.setEnabled(true);

        ZE_abbrechenBtn.setEnabled(true);

        DG_doItBtn.setEnabled(((Globals.dienstgaengeList == null) || (Globals.dienstgaengeList.length <= 0)) ? false : true);

        DG_abbrechenBtn.setEnabled(true);
        DG_updateBtn.setEnabled((Globals.isConnected == true) ? true : false);

        KO_Serverzeit_RadioBtn.setChecked(true);

        KO_veraenderte_Zeit_RadioBtn.setChecked(false);

        DG_Serverzeit_RadioBtn.setChecked(true);

        DG_veraenderte_Zeit_RadioBtn.setChecked(false);

        if (Globals.getBuchungenMitEingabe()){
            datumInput.setEnabled(true);
            zeitInput.setEnabled(true);
            dgDatumInput.setEnabled(true);
            dgZeitInput.setEnabled(true);
            KO_BuchModus_Auswahl.setEnabled(true);
            KO_Serverzeit_RadioBtn.setEnabled(true);
            KO_veraenderte_Zeit_RadioBtn.setEnabled(true);
            DG_BuchModus_Auswahl.setEnabled(true);
            DG_Serverzeit_RadioBtn.setEnabled(true);
            DG_veraenderte_Zeit_RadioBtn.setEnabled(true);
        }else{
            datumInput.setEnabled(false);
            zeitInput.setEnabled(false);
            dgDatumInput.setEnabled(false);
            dgZeitInput.setEnabled(false);
            KO_BuchModus_Auswahl.setEnabled(false);
            KO_Serverzeit_RadioBtn.setEnabled(false);
            KO_veraenderte_Zeit_RadioBtn.setEnabled(false);
            DG_BuchModus_Auswahl.setEnabled(false);
            DG_Serverzeit_RadioBtn.setEnabled(false);
            DG_veraenderte_Zeit_RadioBtn.setEnabled(false);
        }


        // OEM bit 0 hides the choice between server time and an entered time for Kommen and Gehen.
        if ((Globals.optionen.oem & 0x01) == 1) KO_BuchModus_Auswahl.setVisibility(View.GONE);		// kein Eingabemodus für Kommen
        else KO_BuchModus_Auswahl.setVisibility(View.VISIBLE);

        // beginn
        if (ze_beginn_ende == 1) {
            titelBuchung.setText(R.string.title_content_kommen);
        }else {	// Ende
            titelBuchung.setText(R.string.title_content_gehen);
        }


        // Today's bookings are requested only for Kommen and Gehen, not for Dienstgang.
        if((ze_beginn_ende == 1) || (ze_beginn_ende == 2))Globals._getBuchungen = true;

        // Zeitstempel vom Server holen
        try {
            new Client(Globals.receivedData, "gettimestamp").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Einträge einblenden
        if ((ze_beginn_ende == 1) || (ze_beginn_ende == 2)) _aktivateContent("ze");
        else _aktivateContent("dg");

    }

    private   void _scrollUp() {
        // The scroll is posted to run after the pending layout pass, so it measures the final
        // content height.
        scrollMain.post(new Runnable() {
            public void run() {
                scrollMain.fullScroll(View.FOCUS_UP);

            }
        });
    }

    // WEKO ------------------------------------------------------------------------------------
    private void _WEKO(){
        // Every path starts with a fully locked, empty panel. Online without a list, or with the
        // check flag set, the list is fetched with progress. Online and idle, the timer asks for
        // the current cost centre. Otherwise the cache is opened at once. The WEKO panel is shown
        // in all cases.
        _getLastLocation();			// LOCATION ------------------------------------------------------

        WEKO_progress.setVisibility(View.GONE);
        WEKO_Info.setVisibility(View.GONE);
        WEKO_Status.setVisibility(View.GONE);
        WEKO_load_cancel.setVisibility(View.GONE);

        WEKO_gruppe_1.setVisibility(View.VISIBLE);

        kst_ausgewaehlt.setVisibility(View.GONE);
        kst_input.setVisibility(View.VISIBLE);
        kst_input.setEnabled(false);
        kst_input.setText("");

        WEKO_doItBtn.setEnabled(false);
        WEKO_abbrechenBtn.setEnabled(false);
        WEKO_clr_kst.setEnabled(false);
        WEKO_updateBtn.setEnabled(false);
        WEKO_QR_BAR_Code_scan.setEnabled(false);

        Globals._wekoUpdateMsg = "";
        if (Globals.isConnected == true) {
            _updateStatus(Funktionen._getResourcString(R.string.msg_bitte_warten), true);
            mainContext.WEKO_aktuell.setText(Funktionen._getResourcString(R.string.status_keine_aktuelle_kst));
            mainContext.WEKO_aktuell2.setText(" ");
        } else {
            _updateStatus("", true);
            mainContext.WEKO_aktuell.setText(Funktionen._getResourcString(R.string.status_offline_kst));
            mainContext.WEKO_aktuell2.setText(" ");

        }

        WEKO_Titel.setText(R.string.title_content_weko);
        try {
            if ((Globals.isConnected == true) && ((Globals.kostenstellenList == null) || (Globals._check_ksts == true))) {
                WEKO_progress.setVisibility(View.VISIBLE);
                WEKO_Info.setVisibility(View.VISIBLE);
                WEKO_Status.setVisibility(View.VISIBLE);
                _aktivate_WEKO_load(true);

                new Client(Globals.receivedData, "getksts").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if ((Globals.isConnected == true) && (Globals.isSocketBusy == false)) {
                Globals.DO_GETCURRENTKST = true;
            } else {
                if (Globals.SERVERVERS_PfSt >= 33) {
                    mainContext.WEKO_QR_BAR_Code_scan.setVisibility(View.VISIBLE);
                } else {
                    mainContext.WEKO_QR_BAR_Code_scan.setVisibility(View.GONE);
                }

                if ((Globals.kostenstellenList != null) && (Globals.kostenstellenList.length > 0)) {
                    mainContext.kst_input.setEnabled(true);
                    mainContext.kst_input.requestFocus();

                    if (Globals.SERVERVERS_PfSt < 33) {
                        mainContext.kst_input.setText(".");
                    }
                    mainContext.WEKO_clr_kst.setEnabled(true);
                    mainContext.WEKO_QR_BAR_Code_scan.setEnabled(true);
                } else {
                    mainContext.kst_input.setEnabled(false);
                    mainContext.kst_input.setText("");
                    mainContext.WEKO_clr_kst.setEnabled(false);
                    mainContext.WEKO_QR_BAR_Code_scan.setEnabled(false);
                }
                WEKO_abbrechenBtn.setEnabled(true);
                _updateStatus("", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Einträge einblenden
        _aktivateContent("weko");

    }

    // Projektzeit ------------------------------------------------------------------------------------
    private void _Projekt_Zeiterfassung(int ze_beginn_zwischen_ende){
        /*
         * 1: Beginn
         * 2: Zwischen
         * 3: Ende
         */
        _getLastLocation();			// LOCATION ------------------------------------------------------

        // Every call resets the panel to locked and empty first, so a leftover selection cannot be
        // booked.
        _updateStatus(Funktionen._getResourcString(R.string.msg_bitte_warten), true);

        PB_progress.setVisibility(View.GONE);
        PB_Info.setVisibility(View.GONE);
        PB_Status.setVisibility(View.GONE);
        PB_load_cancel.setVisibility(View.GONE);
        PB_updateBtn.setVisibility(View.GONE);
        PB_TV_update.setVisibility(View.GONE);

        PB_gruppe_1.setVisibility(View.VISIBLE);

        PB_prj_ausgewaehlt.setVisibility(View.GONE);
        PB_ag_ausgewaehlt.setVisibility(View.GONE);

        PB_Projekt_input.setVisibility(View.VISIBLE);
        PB_AG_input.setVisibility(View.VISIBLE);

        PB_Projekt_input.setEnabled(false);
        PB_Projekt_input.setText("");
        PB_AG_input.setText("");
        PB_AG_input.setEnabled(false);

        PB_doItBtn.setEnabled(false);
        PB_abbrechenBtn.setEnabled(false);
        PB_clr_prj.setEnabled(false);
        PB_clr_ag.setEnabled(false);
        PB_updateBtn.setEnabled(false);
        PB_QR_BAR_Code_scan.setEnabled(false);

        Globals._prjUpdateMsg = "";

        if (Globals.isConnected == true) {
            mainContext.PB_aktuell.setText(Funktionen._getResourcString(R.string.status_kein_prj_gestartet));
        } else {
            mainContext.PB_aktuell.setText(Funktionen._getResourcString(R.string.status_offline_aktuelles_prj));
        }


        // For begin, the list is fetched online when it is missing or outdated and the connection
        // is good enough. Online and idle, the timer asks for the current project. Otherwise the
        // cached list opens at once.
        if (ze_beginn_zwischen_ende == 1){ // beginn
            PB_Titel.setText(R.string.title_content_Projekt_beginn);

            PB_updateBtn.setVisibility(View.VISIBLE);
            PB_TV_update.setVisibility(View.VISIBLE);

            if ((Globals.__FDatei != null) && ((Globals.__FDatei[4] & 16384) == 16384)) PB_prjWeko_hinweis.setVisibility(View.VISIBLE);
            else PB_prjWeko_hinweis.setVisibility(View.GONE);

            try {
                if ((Globals.isConnected == true) && ((Globals.projekteList == null) || (Globals._projektliste_aktuell == false)) && (Funktionen.connectionQuality(mainContext) >= Globals.MINCONNECTQUALITY)) {
                    PB_progress.setVisibility(View.VISIBLE);
                    PB_Info.setVisibility(View.VISIBLE);
                    PB_Status.setVisibility(View.VISIBLE);
                    _aktivate_PB_load(true);

                    new Client(Globals.receivedData, "getprojekte").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if ((Globals.isConnected == true) && (Globals.isSocketBusy == false)) {
                    Globals.DO_GETCURRENTPRJ= true;
                } else {
                    if (Globals.SERVERVERS_PfSt >= 33) {
                        PB_QR_BAR_Code_scan.setVisibility(View.VISIBLE);
                    } else {
                        PB_QR_BAR_Code_scan.setVisibility(View.GONE);
                    }

                    if ((Globals.projekteList != null) && (Globals.projekteList.length > 0)) {
                        PB_Projekt_input.setEnabled(true);
                        PB_Projekt_input.requestFocus();

                        if (Globals.SERVERVERS_PfSt < 33) {
                            PB_Projekt_input.setText(".");
                        }
                        PB_clr_prj.setEnabled(true);
                        PB_QR_BAR_Code_scan.setEnabled(true);
                    } else {
                        PB_Projekt_input.setEnabled(false);
                        PB_Projekt_input.setText("");
                        PB_clr_prj.setEnabled(false);
                        PB_QR_BAR_Code_scan.setEnabled(false);
                    }
                    PB_abbrechenBtn.setEnabled(true);
                    _updateStatus("", true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            _aktivateContent("prj");        // Einträge einblenden

        }else if(ze_beginn_zwischen_ende == 2){ // zwischen
            // Pause and end hide the selection group. Online and idle they wait for the
            // current-project answer before unlocking. Otherwise OK and Cancel open at once.
            PB_prjWeko_hinweis.setVisibility(View.GONE);

            PB_Titel.setText(R.string.title_content_Projekt_unt);
            PB_gruppe_1.setVisibility(View.GONE);		// Projekt- /AG- Eingabe ausblenden
            if ((Globals.isConnected == true) &&(Globals.isSocketBusy == false)) {
                Globals.DO_GETCURRENTPRJ= true;
            }else {
                PB_QR_BAR_Code_scan.setVisibility(View.GONE);

                PB_doItBtn.setEnabled(true);
                PB_abbrechenBtn.setEnabled(true);
                _updateStatus("", true);
            }
            _aktivateContent("prj");        // Einträge einblenden

        }else if (ze_beginn_zwischen_ende == 3){// ende
            PB_prjWeko_hinweis.setVisibility(View.GONE);

            PB_Titel.setText(R.string.title_content_Projekt_ende);
            PB_gruppe_1.setVisibility(View.GONE);		// Projekt- /AG- Eingabe ausblenden
            if ((Globals.isConnected == true)&&(Globals.isSocketBusy == false)) {
                Globals.DO_GETCURRENTPRJ= true;
            }else {
                PB_QR_BAR_Code_scan.setVisibility(View.GONE);

                PB_doItBtn.setEnabled(true);
                PB_abbrechenBtn.setEnabled(true);
                _updateStatus("", true);
            }

            _aktivateContent("prj");        // Einträge einblenden
        }
    }

    public void _aktivate_PB_load(boolean activate){
        // true locks every project control, resets the bar and shows labels instead of inputs
        // while projects load. false hides the progress and sets DO_GETCURRENTPRJ, so the timer
        // unlocks the panel through the current-project step.
        if (activate){
            Globals._updating_prj = true;
            Globals._cancel_updating = false;

            PB_Projekt_input.setText("");
            PB_Projekt_input.setEnabled(false);

            PB_AG_input.setText("");
            PB_AG_input.setEnabled(false);

            PB_doItBtn.setEnabled(false);
            PB_abbrechenBtn.setEnabled(false);
            PB_updateBtn.setEnabled(false);
            PB_clr_prj.setEnabled(false);
            PB_clr_ag.setEnabled(false);
            PB_QR_BAR_Code_scan.setEnabled(false);

            PB_progress.setProgress(0);
            PB_Info.setText(Funktionen._getResourcString(R.string.status_projekte_lesen));
            PB_progress.setVisibility(View.VISIBLE);
            PB_Info.setVisibility(View.VISIBLE);
            PB_Status.setVisibility(View.VISIBLE);

            PB_Projekt_input.setVisibility(View.GONE);
            PB_prj_ausgewaehlt.setVisibility(View.VISIBLE);
            PB_AG_input.setVisibility(View.GONE);
            PB_ag_ausgewaehlt.setVisibility(View.VISIBLE);
        }else {
            Globals._updating_prj = false;
            Globals._cancel_updating = false;
            PB_progress.setVisibility(View.GONE);
            PB_Info.setVisibility(View.GONE);
            PB_Status.setVisibility(View.GONE);
            PB_load_cancel.setVisibility(View.GONE);
            Globals.DO_GETCURRENTPRJ= true;
        }
    }

    public void _aktivate_WEKO_load(boolean activate){
        // Same as the project version, but Globals._updating_prj stays false in both branches, and
        // the end of loading leads to the current-cost-centre step.
        if (activate){
            Globals._updating_prj = false;
            Globals._cancel_updating = false;

            kst_input.setText("");
            kst_input.setEnabled(false);

            WEKO_doItBtn.setEnabled(false);
            WEKO_abbrechenBtn.setEnabled(false);
            WEKO_updateBtn.setEnabled(false);
            WEKO_clr_kst.setEnabled(false);
            WEKO_QR_BAR_Code_scan.setEnabled(false);

            WEKO_progress.setProgress(0);
            WEKO_Info.setText(Funktionen._getResourcString(R.string.status_kst_lesen));
            WEKO_progress.setVisibility(View.VISIBLE);
            WEKO_Info.setVisibility(View.VISIBLE);
            WEKO_Status.setVisibility(View.VISIBLE);

            kst_input.setVisibility(View.GONE);
            kst_ausgewaehlt.setVisibility(View.VISIBLE);
        }else {
            Globals._updating_prj = false;
            Globals._cancel_updating = false;
            WEKO_progress.setVisibility(View.GONE);
            WEKO_Info.setVisibility(View.GONE);
            WEKO_Status.setVisibility(View.GONE);
            WEKO_load_cancel.setVisibility(View.GONE);
            Globals.DO_GETCURRENTKST= true;
        }
    }

    // Passwort ---------------------------------------------------------------------------------

    private void _activity_Login()			{ // Login
        // isChangingActivity keeps onStop from shutting the app down while Login is in front. The
        // current status text goes along as extra "key".
        Globals.isChangingActivity = true;
        _updateStatus("", true);
        Intent intentLogin = new Intent(this, LoginActivity.class);
        intentLogin.putExtra("key", logoTextView.getText());
        startActivity(intentLogin);
    }

    private void _activity_pwdc()			{ // PWD Ändern -----------------------------------------
        // Same hand-over as Login, for the password change screen.
        Globals.isChangingActivity = true;
        _updateStatus("", true);
        Intent intentPWDC = new Intent(this, pwdChange.class);
        intentPWDC.putExtra("key", logoTextView.getText());
        startActivity(intentPWDC);
    }
    public static void _aktivateContent(String layoutID) {
        // Hides all panels, shows the one named by the ID, compared in lower case, and records the
        // ID in Globals.activeView. Unknown IDs and "main" use the default branch, which resets
        // projektnummer and the back-button lock. Panels without a drawer entry leave every drawer
        // item unchecked.
        mainContext.content_main.setVisibility(View.GONE);
        mainContext.content_kommen.setVisibility(View.GONE);
        mainContext.content_dg.setVisibility(View.GONE);
        mainContext.content_projekt.setVisibility(View.GONE);
        mainContext.content_offbuch.setVisibility(View.GONE);
        mainContext.content_zeitkonten.setVisibility(View.GONE);
        mainContext.content_abmelden.setVisibility(View.GONE);
        mainContext.content_projektze.setVisibility(View.GONE);
        mainContext.content_tueroeffner.setVisibility(View.GONE);
        mainContext.content_wache.setVisibility(View.GONE);
        mainContext.content_weko.setVisibility(View.GONE);
        mainContext.content_mobile_ze.setVisibility(View.GONE);
        mainContext.content_mobile_ze_scan.setVisibility(View.GONE);

        Globals.activeView = layoutID;

        String navMenu = "null";
        switch (layoutID.toLowerCase()) {
            case "ze":
                mainContext.content_kommen.setVisibility(View.VISIBLE);
                break;
            case "dg":
                //if server version (part 3) > 113
                if (Globals.SERVERVERS_3 >= 114){
                    mainContext.DG_Art_Auswahl.setVisibility(View.VISIBLE);
                }else{
                    mainContext.DG_Art_Auswahl.setVisibility(View.GONE);
                }
                mainContext.DG_RadioBtn.setChecked(true);
                mainContext.DG_KO_RadioBtn.setChecked(false);
                mainContext.content_dg.setVisibility(View.VISIBLE);
                break;
            case "prj":
                mainContext.content_projekt.setVisibility(View.VISIBLE);
                break;
            case "prjze":
                navMenu = Funktionen._getResourcString(R.string.title_content_projektzeit);
                mainContext.content_projektze.setVisibility(View.VISIBLE);
                break;
            case "offbuch":
                mainContext.content_offbuch.setVisibility(View.VISIBLE);
                break;
            case "zeitk":
                navMenu = Funktionen._getResourcString(R.string.title_content_Zeitkonten);
                _activateAbfrage(false);
                mainContext.content_zeitkonten.setVisibility(View.VISIBLE);
                break;
            case "weko":
                navMenu = Funktionen._getResourcString(R.string.title_content_weko);
                mainContext.content_weko.setVisibility(View.VISIBLE);
                break;
            case "mobileze":
                navMenu = Funktionen._getResourcString(R.string.title_content_MobileZE);
                mainContext.content_mobile_ze.setVisibility(View.VISIBLE);
                break;
            case "mzeaktion":
                mainContext.content_mobile_ze_scan.setVisibility(View.VISIBLE);
                break;
            case "abmelden":
                mainContext.content_abmelden.setVisibility(View.VISIBLE);
                break;
            case "tueroeffner":
                navMenu = Funktionen._getResourcString(R.string.title_content_tueroeffner);
                _activateTueroeffner(false);
                mainContext.content_tueroeffner.setVisibility(View.VISIBLE);
                break;
            case "wache":
                mainContext.content_wache.setVisibility(View.VISIBLE);
                mainContext.wache_hinweis.setText(R.string.info_wache_schalter);
                if (! Globals.wache_bezeichner.equals("")) {
                    String title_wache_neu = Funktionen._getResourcString(R.string.title_content_wache)+": "+ Globals.wache_bezeichner;
                    mainContext.WACHE_Title.setText(title_wache_neu);

                }
                mainContext.gruppe_wache_BuchungenHeute.setVisibility(View.GONE);
                break;
            default:
                Globals.projektnummer = "0";
                navMenu = Funktionen._getResourcString(R.string.title_content_main);
                Globals.lockBackButtonReset = 0;
                Globals.lockBackButton = Globals.lockBackButtonMax;
                mainContext.content_main.setVisibility(View.VISIBLE);
                break;
        }
        if (mainContext.nav_bar != null){
            final int s = mainContext.nav_bar.getMenu().size();
            for (int i = 0; i < s; ++i) {
                if (mainContext.nav_bar.getMenu().getItem(i).getTitle().toString().equals(navMenu)){
                    mainContext.nav_bar.getMenu().getItem(i).setChecked(true);

                }else {
                    mainContext.nav_bar.getMenu().getItem(i).setChecked(false);
                }
            }
        }

    }

    private static void _checkOfflinebuchungen() {
        //restore or delete ug-file if exists
        try {
            // Recovery first. When the main file is missing but "ug.txt" exists, an earlier swap
            // stopped after the delete, and the rename finishes it. When both exist, "ug.txt" is
            // left over and is deleted in three escalating ways.
            File file = new File(Globals.OFFLINE_NAME);
            File file_ug = new File(Globals.OFFLINE_NAME + "ug.txt");
            if ((file.exists() == false) && (file_ug.exists())) {
                File fileug = new File(Globals.OFFLINE_NAME + "ug.txt");
                File newfile = new File(Globals.OFFLINE_NAME);
                //noinspection ResultOfMethodCallIgnored
                fileug.renameTo(newfile);
            } else if (file_ug.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file_ug.delete();
                if (file_ug.exists()) {
                    try {
                        file_ug.getCanonicalFile().delete();
                        if (file_ug.exists()) {
                            mainContext.deleteFile(file_ug.getName());
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }

        //remove sync offline entries from offline file
        try {
            // "g.txt" lists bookings already sent. Reading stops at the first empty line or at the
            // end of the file, where readLine returns null and the equals call throws, which the
            // catch absorbs.
            InputStreamReader isr = new InputStreamReader(new FileInputStream(Globals.OFFLINE_NAME + "g.txt"));
            BufferedReader bufferedReader = new BufferedReader(isr);
            String receiveString;
            List<String> list_g = new LinkedList<>();
            List<String> list_file = new LinkedList<>();
            List<String> list_neue = new LinkedList<>();
            try {
                //noinspection InfiniteLoopStatement
                while (true) {
                    receiveString = bufferedReader.readLine();
                    if (receiveString.equals("")) {
                        break;
                    }
                    list_g.add(receiveString);
                }
            } catch (Exception ignored) {
            } finally {
                try {
                    bufferedReader.close();
                } catch (Exception ignored) {
                }
            }
            if (list_g.size() > 0){
                try {
                    // The main file is read whole, and empty lines are skipped. Its lines are
                    // compared with the sent list exactly as stored, without decryption.
                    isr = new InputStreamReader(new FileInputStream(Globals.OFFLINE_NAME));
                    bufferedReader = new BufferedReader(isr);
                    try {
                        //noinspection InfiniteLoopStatement
                        while (true) {
                            receiveString = bufferedReader.readLine();
                            if (receiveString.equals("")) {
                                continue;
                            }
                            list_file.add(receiveString);
                        }
                    } catch (Exception ignored) {
                    } finally {
                        try {
                            bufferedReader.close();
                        } catch (Exception ignored) {
                        }

                    }

                    //get merged result in list_neue
                    Object[] array_file = list_file.toArray();
                    for (int i = 0; i < list_file.size(); i++) {
                        String zeile_file = "";
                        zeile_file = array_file[i].toString();
                        boolean found = false;
                        Object[] array_g = list_g.toArray();
                        // Each sent line cancels only one match, so a booking stored twice and
                        // sent once keeps one copy. Unmatched lines are collected in order for the
                        // new file.
                        for(int j=0; j < array_g.length; j++){
                            if(zeile_file.equals(array_g[j].toString())){
                                list_g.remove(j);
                                found = true;
                                break;
                            }
                        }
                        if (! found) {
                            list_neue.add(zeile_file);      //entries not in list_g
                        }
                    }

                }catch (Exception ignored) {
                }
                boolean fehlerBeiWrite = true;
                //write merge result list list_neue to offline data
                try {
                    // The merged result is written to "ug.txt" first. The main file is replaced
                    // only after a complete write, so a failure leaves the old file untouched.
                    OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(Globals.OFFLINE_NAME + "ug.txt", false));
                    BufferedWriter bufferedWriter = new BufferedWriter(osw);
                    Object[] array_neu = list_neue.toArray();
                    for(int i=0; i < array_neu.length; i++){
                        bufferedWriter.write(array_neu[i].toString() + "\n");
                    }
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    fehlerBeiWrite = false;
                }catch (Exception ignored) {
                }
                if (! fehlerBeiWrite) {
                    boolean ok_datenloeschen = false;
                    // The old file is deleted in up to three ways. The rename below needs it gone,
                    // and "ug.txt" becomes the main file only then.
                    File file = new File(Globals.OFFLINE_NAME);     //file must not exists
                    // try to delete data
                    file.delete();
                    if (file.exists()) {
                        try {
                            file.getCanonicalFile().delete();
                            if (file.exists()) {
                                mainContext.deleteFile(file.getName());
                                ok_datenloeschen = ! file.exists();
                            }else {
                                ok_datenloeschen = true;
                            }
                        } catch (Exception ignored) {
                        }
                    } else {
                        //if file does not exist delete successful
                        ok_datenloeschen = true;
                    }
                    if (ok_datenloeschen) {
                        File newfile_1 = new File(Globals.OFFLINE_NAME + "ug.txt");
                        File newfile_2 = new File(Globals.OFFLINE_NAME);
                        if (newfile_1.renameTo(newfile_2)) {
                            //clear offline list "sync" file
                            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(Globals.OFFLINE_NAME + "g.txt", false));
                            BufferedWriter bufferedWriter = new BufferedWriter(osw);
                            bufferedWriter.flush();
                            bufferedWriter.close();
                        }
                    }
                }
            }
        }catch (Exception ignored) {
        }

        int anzahlBuchungen = 0;
        try {
            // Each stored line is decrypted, and only lines containing "|" count as bookings.
            // Reading ends when readLine returns null and the empty-line check throws.
            InputStreamReader isr = new InputStreamReader(new FileInputStream(Globals.OFFLINE_NAME));
            BufferedReader bufferedReader = new BufferedReader(isr);

            String receiveString;
            List<String> list = new LinkedList<>();
            try {
                //noinspection InfiniteLoopStatement
                while (true) {
                    receiveString = bufferedReader.readLine();
                    if (receiveString.equals("")) {
                        continue;
                    }
                    // Each stored line is decrypted before parsing. A line that fails to decrypt
                    // is skipped, and reading goes on with the next one.
                    try {
                        list.add(Funktionen.Decrypt_and_Base64(receiveString));
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
            bufferedReader.close();

            Object[] array = list.toArray();
            try {
                for (int i = 0; i<list.size(); i++){
                    String zeile = "";
                    zeile = array[i].toString();
                    if (zeile.contains("|")) {
                        anzahlBuchungen += 1;
                    }
                    //Prüfen ob letzte Offlinebuchung von pers-Index in den Stempelzeiten wäre
                    if (zeile.startsWith(Globals.userData._06_persIndex + "|")) {
                        if (zeile.contains("PR_BE")) {
                            Globals.is_ZE_anwesend = 4;
                        } else if (zeile.contains("PR_UN")) {
                            Globals.is_ZE_anwesend = 5;
                        } else if (zeile.contains("PR_EN")) {
                            Globals.is_ZE_anwesend = 6;
                        } else if (zeile.contains("WE_KO")) {
                            Globals.is_ZE_anwesend = 7;
                        } else if (zeile.contains("KO")) {
                            Globals.is_ZE_anwesend = 1;
                        } else if (zeile.contains("GE")) {
                            Globals.is_ZE_anwesend = 0;
                        } else if (zeile.contains("DG")) {
                            Globals.is_ZE_anwesend = 2;
                        } else if (zeile.contains("DK")) {
                            Globals.is_ZE_anwesend = 3;
                        }
                    }
                }
            }catch (Exception ignored) {
            }
        }catch (Exception ignored) {
        }
        if (anzahlBuchungen > 0) {
            Globals.offlinebuchungenVorhanden = anzahlBuchungen;
        } else {
            Globals.offlinebuchungenVorhanden = 0;
        }
    }

    private void _sendOfflBuch() {
        try {
            // The counter is set to 0 before sending and the upload button is hidden. The drawer
            // is blocked through BLOCK_NAVBAR, and the upload panel opens, with its close button
            // disabled until _updateOffbuchOK.
            Globals.IS_CONNECTING = false;
            Globals.BLOCK_NAVBAR = true;

            _showWait(false);

            Globals.offlinebuchungenVorhanden = 0;
            _activateOfflinebuchung(false);
            offbuch_doItBtn.setEnabled(false);
            offbuch_doItBtn.setText(Globals.Status_bitte_warten);

            _aktivateContent("offbuch");
            // The thread pool executor lets this task run beside other AsyncTasks instead of
            // queuing behind them on the serial default. Its exchange still waits for
            // Globals.SOCKET_LOCK.
            new Client(Globals.receivedData, "offlinebuchsend").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void _connect() {
        // Locks the menu, clears the error level, shows the attempt number, returns to main, and
        // counts offline bookings from the files, all before any network access.
        _updateVerbindungsversuch("1");
        Globals.lockMenu = true;
        Globals._lastErrorLevel = 0;
        _updateStatus(Funktionen._getResourcString(R.string.msg_bitte_warten), false);
        _aktivateContent("main");
        _checkOfflinebuchungen();

        // With a server defined, any old socket is closed, the overlay is shown and "connect" is
        // sent. Without one, the login is cleared and a message asks for a server address, and its
        // OK then starts the location permission check.
        if (Globals.SERVER_IS_DEFINED) {
            Globals.isConnected = false;
            Globals.receivedData = "";

            if (g.getSocket() != null) {
                g.socketTrennen();
            }

            Globals.IS_CONNECTING = true;
            Globals.WAIT_SCREEN_SHOWN = true;
            _showWait(true);
            if (! Globals.SAVE_USER_LOGIN ) {
                Globals.angemeldetAls = "";
                Globals.isAngemeldet = false;
                Globals.neuAngemeldet = false;
            }

            new Client(Globals.receivedData, "connect").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Globals.IS_CONNECTING = false;
            Globals.WAIT_SCREEN_SHOWN = false;
            _showWait(false);

            Globals.angemeldetAls = "";
            Globals.isAngemeldet = false;
            Globals.neuAngemeldet = false;

            _updateStatus("", true);
            _updateOptionsMenu();

            _displayMessage(mainContext, "MELDENIA App"  ,Funktionen._getResourcString(R.string.msg_Serveradresse_definieren),false);
        }
    }


    public static void _displayMessage(Context context, String titel, final String msg, final boolean setGrosseSchrift)
    {
        // The message is shown as plain text. OK on the "define server address" message runs
        // checkLocationPermission, so the location prompt follows that first notice.
        AlertDialog.Builder showMessageBox = new AlertDialog.Builder(context)
                .setTitle(titel)
                .setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (msg.equals(Funktionen._getResourcString(R.string.msg_Serveradresse_definieren))) {
                            checkLocationPermission();
                        }
                    }
                });

        AlertDialog alert = showMessageBox.create();

        alert.show();

        // The message view exists only after show(), so the 25 sp size is applied afterwards. Any
        // failure keeps the normal size.
        if (setGrosseSchrift)  {
            try {
                alert.getWindow().getAttributes();
                TextView mTextView = (TextView) alert.findViewById(android.R.id.message);
                mTextView.setTextSize(25f);
            } catch (Exception ignored) {
            }
        }
    }

    private void _abmelden_und_Daten_loeschen(boolean anmeldedaten, boolean offlinebuchungen, boolean dienstgaenge, boolean projekte, boolean kostenstellen ) {
        String meldungS = "";

        // Clearing the login resets the user fields and clears ACAppUser. Only the fields set here
        // change, so options such as Globals.optionen keep their values until the next login.
        if (anmeldedaten) {
            //Anmeldung entfernen
            Globals.isAngemeldet = false;
            Globals.userData._02_ausweisnr = 0L;
            Globals.userData._03_VT_Recht = "";
            Globals.userData._04_mandantnr = 0;
            Globals.userData._05_WF_Recht = "";
            Globals.userData._06_persIndex = 0;
            Globals.userData._07_anmeldungVerfall = 0;
            Globals.userData._08_computerName = "";
            Globals.userData._09_genehmGruppe = 0;
            Globals.userData._persdata_ze = false;
            Globals.angemeldetAls = "";
            SharedPreferences prefs_userData = getSharedPreferences("ACAppUser", MODE_PRIVATE);
            SharedPreferences.Editor editor_userData = prefs_userData.edit();
            editor_userData.clear();
            if (editor_userData.commit()) {
                //set flag to write setup data with next interval
                Globals.writeToFile_cnt = 15;
            }
            meldungS += Funktionen._getResourcString(R.string.msg_anmeldedaten_entfernt) + " ";
        }
        // The offline file is truncated, not deleted, so the path stays valid for
        // _checkOfflinebuchungen and later bookings.
        if (offlinebuchungen) {
            //Offlinedaten entfernen
            try {
                OutputStreamWriter osw_g = new OutputStreamWriter(new FileOutputStream(Globals.OFFLINE_NAME, false));
                BufferedWriter bufferedWriter_g = new BufferedWriter(osw_g);
                bufferedWriter_g.flush();
                bufferedWriter_g.close();
                Globals.offlinebuchungenVorhanden = 0;
                meldungS += Funktionen._getResourcString(R.string.msg_offlinebuch_geloescht) + " ";
            }catch (Exception ignored) {
                meldungS += Funktionen._getResourcString(R.string.err_offlinebuch_loeschen) + " ";
            }
        }
        // Clearing the Dienstgang list sets the check flag to true, so the next use fetches it
        // again, and the spinners become empty at once.
        if (dienstgaenge) {
            //Dienstgänge entfernen
            try {
                SharedPreferences prefs_date_dgList = getSharedPreferences("ACAppDG", MODE_PRIVATE);
                SharedPreferences.Editor editor_date_dgList = prefs_date_dgList.edit();
                editor_date_dgList.clear();
                if (editor_date_dgList.commit()) {
                    //set flag to write setup data with next interval
                    Globals.writeToFile_cnt = 16;
                }
                Globals.dienstgaengeList = null;
                Globals._check_dienstgaenge = true;
                _fillDiestgaenge();
                meldungS += Funktionen._getResourcString(R.string.msg_DG_list_geloescht) + " ";
            }catch (Exception ignored) {
                meldungS += Funktionen._getResourcString(R.string.err_DG_list_loeschen) + " ";
            }
        }
        // Both the project and the work-step caches are cleared, because work-step rows are
        // indexed by project position.
        if (projekte) {
            //Projekte entfernen
            try {
                SharedPreferences prefs_prjList = getSharedPreferences("ACAppPRJ", MODE_PRIVATE);
                SharedPreferences.Editor editor_prjList = prefs_prjList.edit();
                editor_prjList.clear();
                if (editor_prjList.commit()) {
                    //set flag to write setup data with next interval
                    Globals.writeToFile_cnt = 17;
                }
                SharedPreferences prefs_agList = getSharedPreferences("ACAppAG", MODE_PRIVATE);
                SharedPreferences.Editor editor_agList = prefs_agList.edit();
                editor_agList.clear();
                if (editor_agList.commit()) {
                    //set flag to write setup data with next interval
                    Globals.writeToFile_cnt = 18;
                }
                Globals.projekteList =  null;
                Globals.arbeitsgaengeList =  null;

                meldungS += Funktionen._getResourcString(R.string.msg_PRJ_list_geloescht);
            }catch (Exception ignored) {
                meldungS += Funktionen._getResourcString(R.string.err_PRJ_list_loeschen);
            }
        }
        if (kostenstellen) {
            //Kostenstellen entfernen
            try {
                SharedPreferences prefs_kstList = getSharedPreferences("ACAppWEKO", MODE_PRIVATE);
                SharedPreferences.Editor editor_kstList = prefs_kstList.edit();
                editor_kstList.clear();
                if (editor_kstList.commit()) {
                    //set flag to write setup data with next interval
                    Globals.writeToFile_cnt = 19;
                }
                Globals.kostenstellenList = null;
                Globals._check_ksts = true;
                meldungS += Funktionen._getResourcString(R.string.msg_KST_list_geloescht) + " ";
            }catch (Exception ignored) {
                meldungS += Funktionen._getResourcString(R.string.err_KST_list_loeschen) + " ";
            }
        }

        // The collected notes, each chosen by success or failure, become the status line.
        _updateStatus(meldungS, true);
    }

    private void _getUserDataSize() {

        // Sums the byte sizes of all files in shared_prefs and the blocks each one fills, rounded
        // up per file. Example: 5000 bytes with 4096-byte blocks count as 2 blocks. The result is
        // shown as KB with two decimals.
        File file = new File(this.getApplicationInfo().dataDir + "/" + "shared_prefs/");

        StatFs s = null;
        try {
            s = new StatFs(file.getPath());
        }catch (Exception ignored) {
        }
        Globals.blockSize = 0;
        Globals._userdatasize = 0;
        Globals.finalSize = 0;

        if (s != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Globals.blockSize = s.getBlockSizeLong();
            } else {
                Globals.blockSize = (long) s.getBlockSize();
            }

            if (file.isDirectory()) {
                String[] children = file.list();
                for (String aChildren : children) {
                    Globals._userdatasize += new File(file, aChildren).length();
                    int blocksInFile = (int) Math.ceil(((double) new File(file, aChildren).length()) / ((double) Globals.blockSize));
                    Globals.finalSize += blocksInFile;
                }
            }
        }
        userDataSize_del.setText(String.format("%.2f KB (%d x %d KB Block) ", (double) Globals._userdatasize/1024, Globals.finalSize, Globals.blockSize/1024));
    }

    public void _updateOptionsMenu() {
        // refresh Optionsmenü
        // the call onCreateOptionsMenu(Menu menu) will be triggered
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if ((!Globals.isSocketBusy) && (!Globals.BLOCK_NAVBAR) && (!Globals.WAIT_SCREEN_SHOWN)) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            try {
                //noinspection ConstantConditions
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            } catch (Exception ignored) {

            }
            return true;
        }else {
            try {
                //noinspection ConstantConditions
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            } catch (Exception ignored) {

            }
            return false;
        }
    }

    /**
     * Holds one status text and writes it into logoTextView when run, so it must run on the UI
     * thread.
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
        // Menu actions are ignored while a socket request runs. The drawer toggle gets the first
        // chance at each item.
        if (Globals.isSocketBusy) return false;
        int id = item.getItemId();

        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else if (id == R.id.action_settings) {
            // Clearing ServerinfoSaved makes the next onPause store the server version and licence
            // again. isChangingActivity keeps the settings screen from shutting the app down.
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
                // isReconnecting keeps the menu locked through the focus change that follows the
                // reconnect.
                Globals.isReconnecting = true;
                _connect();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        } else if (id == R.id.action_server_disconnect) {

            // Disconnect closes the socket and keeps a saved login. Without saving, the login is
            // forgotten and the status line is redrawn.
            Globals.receivedData = "";
            if (g.getSocket() != null) {
                g.socketTrennen();
            }
            if (!Globals.SAVE_USER_LOGIN) {
                Globals.angemeldetAls = "";
                Globals.isAngemeldet = false;
                Globals.neuAngemeldet = false;
            }
            _updateStatus("",true);

        } else if (id == R.id.action_anmeldedaten_loeschen) {

            // Measures the stored data first, so the sign-out panel shows its size. The checkboxes
            // are set to their defaults before the panel opens.
            _getUserDataSize();
            MainActivity._updateStatus("", true);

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
     // Password change needs a connection, a login, the user's right, and server version 125 or
     // higher.
     MenuItem pwdcMenuItem = menu.findItem(R.id.action_pwdc);
     if (Globals.isConnected && Globals.isAngemeldet && Globals.userData._persdata_pwdc_erlaubt && Globals.SERVERVERS_3 >= 125) {
         pwdcMenuItem.setEnabled(true);
     } else {
         pwdcMenuItem.setEnabled(false);
     }
     return true;
 }

    @Override
    public void onBackPressed() {
        // On main, lockBackButton counts the presses that are still needed. Example with a maximum
        // of 3: the first press shows 2, the second shows 1, and the third leaves through the
        // normal Back, which runs the exit path of onStop. The timer restores the count after
        // about four seconds.
        if (content_main.getVisibility() == View.VISIBLE) {
            if (Globals.lockBackButton <= 1) {
                //Zurück zum normalen Back Button
                Globals.isChangingActivity = false;
                super.onBackPressed();
            } else {
                Globals.lockBackButton--;
                Toast.makeText(mainContext, Funktionen._getResourcString(R.string.msg_exit_app, Globals.lockBackButton), Toast.LENGTH_LONG).show();
            }
        } else if (content_projekt.getVisibility() == View.VISIBLE) {
            // From the project panel, Back returns to the project menu, and from any other panel
            // to main. Both are ignored while a request runs.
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
