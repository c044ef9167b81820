package de.meldenia.acticonapp;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MainActivity extends AppCompatActivity{

    public static MainActivity mainContext;

    public static NfcAdapter nfcAdapter;

    private static final int MY_PERMISSIONS_REQUEST = 0;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;

    private static LocationManager locationManager1;
    private static LocationManager locationManager2;
    private static LocationListener myLocationListener1;
    private static LocationListener myLocationListener2;
    private static boolean gpsAccess = false;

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
    public RadioButton KO_Serverzeit_RadioBtn;
    public RadioButton KO_veraenderte_Zeit_RadioBtn;
    public RadioButton DG_Serverzeit_RadioBtn;
    public RadioButton DG_veraenderte_Zeit_RadioBtn;
    public EditText kuerzelInput;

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

    Globals g = Globals.getInstance();

    Calendar myCalendar = Calendar.getInstance();
    /**
     * DatePicker months are 0-based, which matches Calendar.MONTH. Date and time share myCalendar,
     * so picking one keeps the other.
     */
    DatePickerDialog.OnDateSetListener myDate = new DatePickerDialog.OnDateSetListener(){
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth){
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, month);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDatumInput();
        }
    };

    TimePickerDialog.OnTimeSetListener myTime = new TimePickerDialog.OnTimeSetListener(){
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute){
            myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            myCalendar.set(Calendar.MINUTE, minute);
            updateZeitInput();
        }
    };

    /**
     * The date is written into the booking view or the business trip view, whichever is visible.
     * If neither is visible, nothing is written.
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
     * This follows the same visibility rule as the date. The time is written in 24-hour form, for
     * example 14:05.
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
        super.onPause();

        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }

        // The one-second timer loop is stopped while paused. onResume restarts it with no delay.
        timerHandler.removeCallbacks(timerRunnable);

        // Server info is saved once per connection. ServerinfoSaved is set even when commit fails,
        // so a failed write is not retried on later pauses.
        if (!Globals.ServerinfoSaved && Globals.isConnected) {
            // The level comes from the highest of bits 7, 5, 3 and 1 that is set. For example,
            // with bits 5 and 3 both set, the result is "GEO".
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
            // writeToFile_cnt is only set when the preferences were actually written.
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
        super.onResume();

        Globals.activeMenu = "main";

        // DO_UPDATE_STATUS is false only when returning from a scan. The flag is restored, and the
        // scan result is parsed for the view that started the scan.
        if (Globals.DO_UPDATE_STATUS) {
            // The status is not refreshed while the socket is in use or the guard view is shown,
            // so the current screen is not replaced.
            if (!Globals.isSocketBusy && !Globals.activeView.equals("wache")) {
                _updateStatus("", true);
                _aktivateContent("main");
            }
        } else {
            Globals.DO_UPDATE_STATUS = true;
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

    /**
     * Unless the stop comes from an activity change, a busy socket or an orientation change,
     * leaving the screen ends the app. The socket is closed, GPS updates are removed, and the
     * process is killed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // isChangingActivity is cleared here, so it protects only one stop. Whoever starts another
        // activity or dialog has to set it again.
        if (Globals.isChangingActivity || Globals.isSocketBusy || Globals.ma_changing_orientation) {
            Globals.isChangingActivity = false;
        } else {
            Globals.receivedData = "";
            if (g.getSocket() != null) {
                g.socketTrennen();
            }
            // With appFirstStart true, the next window focus calls _connect() again, in case the
            // process is still alive.
            Globals.appFirstStart = true;

            _endGPS();

            mainContext = null;
            finish();
            super.finish();
            // Killing the process also discards all static state in Globals and in this class.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        // The orientation flag is reset on every stop, so it covers only the stop that belongs to
        // the rotation.
        Globals.ma_changing_orientation = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {

            // The connection is started only on the first focus after a start without a
            // connection. Every later focus refreshes the status.
            if (Globals.appFirstStart && !Globals.isConnected) {
                Globals.appFirstStart = false;

                _connect();
            } else {
                // A reconnect consumes its flag and keeps the menu locked for this one focus
                // change.
                if (!Globals.isReconnecting) {
                    Globals.lockMenu = false;
                } else {
                    Globals.isReconnecting = false;
                }

                _updateStatus(Globals._lastMsg, true);
            }

            if (Globals.isSocketBusy) {
                _scrollUp();
            }
        }
    }

    /**
     * WAIT_SCREEN_SHOWN is read by the timer, which hides the wait screen once the main view is
     * active and no connection is being set up.
     */
    private void _showWait(boolean b) {
        Globals.WAIT_SCREEN_SHOWN = b;
        scrollMain.setVisibility(b ? View.INVISIBLE : View.VISIBLE);
        mainWait.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void _set_locationListener() {
        // Listeners are registered at most once. This needs bit 4 of app_level, the location
        // option, and granted ACCESS_FINE_LOCATION. The permission check may show a dialog and
        // return false.
        if (Funktionen._get_bit_EQ_Byte(Globals.optionen.app_level,4) && Globals.location_allowed && checkReadPhoneStatePermission() && !Globals.locationListenerSeted) {
            try {
                // A GPS fix sets gpsAccess, so the network listener skips its next update. GPS
                // coordinates take priority over network coordinates.
                myLocationListener1 = new LocationListener() {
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
                myLocationListener2 = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // A network fix is used only if GPS has not delivered since the previous
                        // network update. Otherwise the flag is cleared and this fix is dropped.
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

                // Each request uses 300000 ms (5 minutes) and 10 m as the minimum time and
                // distance between updates.
                locationManager2.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 300000, 10, myLocationListener2); // 5min between Updates
                Globals.locationListenerSeted = true;
                locationManager1.requestLocationUpdates(LocationManager.GPS_PROVIDER, 300000, 10, myLocationListener1); // 5min between Updates
            } catch (Exception e){
            }
            _getLastLocation();
            _updateStatus(Globals._lastMsg, true);
        }
        // After connecting, pending offline bookings are sent first. A shortcut is only run when
        // no offline bookings are sent in the same call.
        Globals.IS_CONNECTING = false;
        if (Globals.isConnected && Globals.isAngemeldet && Globals.offlinebuchungenVorhanden > 0) {
            Globals.DO_SEND_OFFLBUCH = true;
        } else if (Globals._opened_by_shortcut > 0) {
            Globals.DO_SHORTCUT = true;
        }
    }

    /**
     * Each manager is released in its own try, so a failure on the first does not stop removal on
     * the second. Clearing locationListenerSeted lets _set_locationListener register again.
     */
    public static void _endGPS() {
        try {
            locationManager1.removeUpdates(myLocationListener1);
            locationManager1 = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            locationManager2.removeUpdates(myLocationListener2);
            locationManager2 = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Globals.locationListenerSeted = false;
    }

    public static void _getLastLocation() {
        if (Funktionen._get_bit_EQ_Byte(Globals.optionen.app_level,4) && ContextCompat.checkSelfPermission(MainActivity.mainContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The last GPS fix is preferred, and the network fix is the fallback. Without a fix,
            // bit 4 or the permission, the coordinates are set to 0/0.
            Location location = locationManager1.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager2.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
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

    public static boolean checkReadPhoneStatePermission() {
        if (ContextCompat.checkSelfPermission(MainActivity.mainContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // This condition is true whenever ASK_PERMISSION is true, so the explanation dialog
            // appears at most once until the flag is set again.
            if ((ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.mainContext, android.Manifest.permission.ACCESS_FINE_LOCATION) && Globals.ASK_PERMISSION) || Globals.ASK_PERMISSION) {
                // The permission dialog stops the activity. Setting this flag keeps onStop from
                // killing the process.
                Globals.isChangingActivity = true;
                Globals.ASK_PERMISSION = false;
                AlertDialog.Builder localAlertDialog = new AlertDialog.Builder(MainActivity.mainContext);
                localAlertDialog.setTitle(R.string.msg_berechtigung_benoetigt);
                localAlertDialog.setMessage(R.string.msg_berechtigung_standort);
                localAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int i) {
                        ActivityCompat.requestPermissions(MainActivity.mainContext, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST);
                    }
                });
                AlertDialog al = localAlertDialog.create();
                al.show();
                // The result is false even after asking. A grant only takes effect on a later
                // call, with the result arriving under MY_PERMISSIONS_REQUEST.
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
     * Runs on the main thread once per second. Each DO_ flag is cleared before its action, so
     * every request is handled once, even if the action throws.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {

            if (Globals.activeView.equals("main") && !Globals.IS_CONNECTING && Globals.WAIT_SCREEN_SHOWN) {
                _showWait(false);
                _updateOptionsMenu();
            }

            if (Globals.DO_AUTOLOGIN) {
                Globals.DO_AUTOLOGIN = false;
                _activity_Login();
            }

            if (Globals.DO_DIENSTGANGHOLEN) {
                Globals.DO_DIENSTGANGHOLEN = false;
                // The menu stays locked while the background request runs. THREAD_POOL_EXECUTOR
                // lets it run alongside other AsyncTasks instead of queueing behind them.
                Globals.lockMenu = true;
                Client dgclient = new Client(Globals.receivedData, "getdienstgaenge");
                dgclient.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            if (Globals.DO_KOSTENSTELLENHOLEN) {
                Globals.DO_KOSTENSTELLENHOLEN = false;
                Globals.lockMenu = true;
                Client dgclient = new Client(Globals.receivedData, "getksts");
                dgclient.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            if (Globals.DO_GETCURRENTKST) {
                Globals.DO_GETCURRENTKST = false;
                _updateAktuelleKostenstelle("getstatus");
            }
            if (Globals.DO_LOCATIONLISTENER) {
                Globals.DO_LOCATIONLISTENER = false;
                _set_locationListener();
            }
            if (Globals.DO_GETCURRENTPRJ) {
                Globals.DO_GETCURRENTPRJ = false;
                _updateAktuellesProjekt("getstatus");
            }
            // While the back button is locked, the counter counts ticks. Starting from 0, the
            // fourth tick (about 4 s) restores lockBackButtonMax.
            if ((Globals.lockBackButton < Globals.lockBackButtonMax) && (Globals.lockBackButtonReset > 2)) {
                Globals.lockBackButtonReset = 0;
                Globals.lockBackButton = Globals.lockBackButtonMax;
            } else if (Globals.lockBackButton < Globals.lockBackButtonMax) {
                Globals.lockBackButtonReset++;
            }
            if (Globals.DO_SHOW_PERSMSG) {
                Globals.DO_SHOW_PERSMSG = false;
                // "~" means there is no personal message, so nothing is shown.
                if (!Globals.userData._persoenliche_Nachricht.equals("~")) {
                    _displayMessage(MainActivity.mainContext, Funktionen._getResourcString(R.string.title_persmsg), Globals.userData._persoenliche_Nachricht, true);
                }
            }
            if (Globals.DO_SEND_OFFLBUCH) {
                Globals.DO_SEND_OFFLBUCH = false;
                _sendOfflBuch();
            }
            if (Globals.DO_SHORTCUT) {
                Globals.DO_SHORTCUT = false;
                _showWait(false);
                _updateOptionsMenu();
                // Only shortcut values 1 and 2 start a booking. Any value is reset to 0
                // afterwards, so a shortcut runs only once.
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

            // The runnable schedules itself again. removeCallbacks in onPause is the only place
            // that stops it.
            timerHandler.postDelayed(this, 1000);
        }
    };

}
