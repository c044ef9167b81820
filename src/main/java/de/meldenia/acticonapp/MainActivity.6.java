package de.meldenia.acticonapp;

import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/**
 * Single activity that holds every screen as an included layout. _aktivateContent switches between
 * them using the keys "main", "prjze", "zeitk", "tueroeffner", "wache", "weko", "mobileze" and
 * "mzeaktion". App state lives in the static Globals. Settings are kept in "ACAppPrefs" and the
 * saved login in "ACAppUser".
 */
public class MainActivity extends AppCompatActivity {

    private static LocationManager locationManager1;
    private static LocationManager locationManager2;
    /**
     * Set in onCreate and shared statically. The NFC handlers and other code reach the current
     * activity and adapter through these fields.
     */
    public static MainActivity mainContext;
    public static NfcAdapter nfcAdapter;
    private RadioGroup DG_Art_Auswahl;
    private RadioGroup DG_BuchModus_Auswahl;
    private RadioButton DG_KO_RadioBtn;
    private RadioButton DG_RadioBtn;
    public RadioButton DG_Serverzeit_RadioBtn;
    public Button DG_abbrechenBtn;
    public Button DG_doItBtn;
    private Button DG_updateBtn;
    public RadioButton DG_veraenderte_Zeit_RadioBtn;
    private RadioGroup KO_BuchModus_Auswahl;
    public RadioButton KO_Serverzeit_RadioBtn;
    public RadioButton KO_veraenderte_Zeit_RadioBtn;
    private AutoCompleteTextView PB_AG_input;
    private TextView PB_Info;
    private AutoCompleteTextView PB_Projekt_input;
    private Button PB_QR_BAR_Code_scan;
    private TextView PB_Status;
    private TextView PB_TV_update;
    private TextView PB_Titel;
    public Button PB_abbrechenBtn;
    private TextView PB_ag_ausgewaehlt;
    private TextView PB_aktuell;
    private Button PB_clr_ag;
    private Button PB_clr_prj;
    public Button PB_doItBtn;
    private LinearLayout PB_gruppe_1;
    private Button PB_load_cancel;
    private TextView PB_prjWeko_hinweis;
    private TextView PB_prj_ausgewaehlt;
    private ProgressBar PB_progress;
    private Button PB_updateBtn;
    Handler UIHandler;
    private TextView WACHE_Buchungen;
    private TextView WACHE_Title;
    private TextView WEKO_Info;
    private Button WEKO_QR_BAR_Code_scan;
    private TextView WEKO_Status;
    private TextView WEKO_Titel;
    public Button WEKO_abbrechenBtn;
    private TextView WEKO_aktuell;
    private TextView WEKO_aktuell2;
    private Button WEKO_clr_kst;
    public Button WEKO_doItBtn;
    private LinearLayout WEKO_gruppe_1;
    private Button WEKO_load_cancel;
    private ProgressBar WEKO_progress;
    private Button WEKO_updateBtn;
    private TextView ZE_Buchungen;
    public Button ZE_abbrechenBtn;
    public Button ZE_doItBtn;
    private CheckBox abmeldenCb;
    private Button abmelden_abbrechenBtn;
    private Button abmelden_doItBtn;
    private Button anmeldenBtn;
    private Button btn_mze_back;
    private Button btn_mze_cancel;
    private Button btn_mze_dg_ge;
    private Button btn_mze_dg_update;
    private Button btn_mze_ge;
    private Button btn_mze_ko;
    private Button btn_mze_ok;
    private Button btn_mze_pb;
    private Button btn_mze_pe;
    private Button btn_mze_pu;
    private Button btn_mze_scan1;
    private Button btn_mze_scan2;
    private Button btn_mze_weko;
    private Button btn_tueroeffner_1;
    private Button btn_tueroeffner_10;
    private Button btn_tueroeffner_2;
    private Button btn_tueroeffner_3;
    private Button btn_tueroeffner_4;
    private Button btn_tueroeffner_5;
    private Button btn_tueroeffner_6;
    private Button btn_tueroeffner_7;
    private Button btn_tueroeffner_8;
    private Button btn_tueroeffner_9;
    private Button btn_tueroeffner_back;
    private Button btn_wache_back;
    private Button btn_wache_scan;
    private Button btn_zeitk_1;
    private Button btn_zeitk_2;
    private Button btn_zeitk_3;
    private Button btn_zeitk_4;
    private Button btn_zeitk_5;
    private Button btn_zeitk_6;
    private Button btn_zeitk_7;
    private Button btn_zeitk_8;
    private Button btn_zeitk_back;
    private View content_abmelden;
    private View content_dg;
    private View content_kommen;
    private View content_main;
    private View content_mobile_ze;
    private View content_mobile_ze_scan;
    private View content_offbuch;
    private View content_projekt;
    private View content_projektze;
    private View content_tueroeffner;
    private View content_wache;
    private View content_weko;
    private View content_zeitkonten;
    public EditText datumInput;
    private CheckBox delDGListCb;
    private CheckBox delKSTListCb;
    private CheckBox delOfflineCb;
    private CheckBox delPRJListCb;
    private Button dgBtn;
    public EditText dgDatumInput;
    private Spinner dgSpinner;
    public EditText dgZeitInput;
    private Button gehenBtn;
    private LinearLayout gruppe_BuchungenHeute;
    private LinearLayout gruppe_wache_BuchungenHeute;
    private Button kommenBtn;
    private TextView kst_ausgewaehlt;
    private AutoCompleteTextView kst_input;
    public EditText kuerzelInput;
    private TextView logoTextView;
    private DrawerLayout mDrawerLayout;
    private TextView mainVerbindungsaufbau;

    /**
     * Restores settings and any saved login, looks up every view, wires all handlers and builds
     * the sorted navigation menu. It then loads the stored lists and takes the NFC adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation is locked before super.onCreate and forced to portrait once the layout is
        // set.
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        super.onCreate(savedInstanceState);
        // When the display is not in its natural rotation at creation,
        // Globals.ma_changing_orientation is set.
        if (getWindowManager().getDefaultDisplay().getRotation() != Surface.ROTATION_0)
        {
            Globals.ma_changing_orientation = true;
        }
        // The automatic time settings are read, but their values are not used
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // From API level 17 the automatic time keys are read from Settings.Global. The default
            // 0 applies when a key is missing.
            Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME, 0);
            Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0);
        }
        else
        {
            // Below API level 17 the same keys are read from Settings.System.
            Settings.System.getInt(getContentResolver(), Settings.System.AUTO_TIME, 0);
            Settings.System.getInt(getContentResolver(), Settings.System.AUTO_TIME_ZONE, 0);
        }
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The static reference is replaced by each new instance. The NFC handlers below go through
        // mainContext, so they always reach the newest activity.
        mainContext = this;
        locationManager1 = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager2 = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The offline file is placed inside the app's own shared_prefs directory, as
        // "<dataDir>/shared_prefs/" followed by OFFLINE_NAME_END.
        Globals.OFFLINE_NAME = getApplicationInfo().dataDir + "/shared_prefs/" + Globals.OFFLINE_NAME_END;
        SharedPreferences prefs = getSharedPreferences("ACAppPrefs", Context.MODE_PRIVATE);
        Globals.SERVERIP = prefs.getString("SERVERIP", "");
        // Defaults for a missing entry: port 3300, saving the login on, no server defined,
        // permission prompt on.
        Globals.SERVERPORT = prefs.getInt("SERVERPORT", 3300);
        Globals.SAVE_USER_LOGIN = prefs.getBoolean("SAVE_USER_LOGIN", true);
        Globals.SERVER_IS_DEFINED = prefs.getBoolean("SERVER_IS_DEFINED", false);
        Globals.ASK_PERMISSION = prefs.getBoolean("ASK_PERMISSION", true);
        // Read only on first start. When the activity is recreated in the same process, the values
        // already in the static Globals are kept instead of being reloaded from the preferences.
        if(Globals.appFirstStart) {
            Globals.ServerinfoSaved = prefs.getBoolean("SERVERINFO", false);
            Globals.SERVERVERS = prefs.getString("SERVERVERS", "");
            Globals.AppLevel = prefs.getString("APPLEVEL", "");
            // Defaults when never stored: maxSoSp 1, maxERV 10, maxRV 20.
            Globals.maxSockedSpeed = prefs.getInt("maxSoSp", 1);
            Globals.maxErstReadversuche = prefs.getInt("maxERV", 10);
            Globals.maxReadversuche = prefs.getInt("maxRV", 20);
        }
        // FDATEI_c is the number of stored entries FDATEI_0 … FDATEI_(n-1). Example: 3 means keys
        // FDATEI_0, FDATEI_1 and FDATEI_2. A count of zero or less leaves __FDatei as Globals
        // already holds it.
        int fDateiC = prefs.getInt("FDATEI_c", 0);
        if(fDateiC > 0){
            Globals.__FDatei = new int[fDateiC];
            for(int i = 0; i < Globals.__FDatei.length; i++){
                String decodedFDatei = prefs.getString("FDATEI_" + Integer.toString(i), "deLL");
                // "deLL" is the default passed to getString, so a match means the key is absent.
                // One missing entry discards the whole array and sets it to null rather than
                // keeping a partial one. Readers of __FDatei must therefore handle null.
                if(decodedFDatei.equals("deLL"))
                {
                    Globals.__FDatei = null;
                    break;
                }
                String[] arrFDatei = { Funktionen.Decrypt_and_Base64(decodedFDatei) };
                Globals.__FDatei[i] = Funktionen._tryParseInt(arrFDatei[0]);
            }
        }
        // Saved user data lives in its own file "ACAppUser", separate from the app settings in
        // "ACAppPrefs". It is read only when SAVE_USER_LOGIN is set.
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
                // Each field is taken only when USER_DC is larger than its index. Example: USER_DC
                // = 5 reads indices 2, 3 and 4, while _05_WF_Recht and the later fields keep their
                // current values. Data saved with fewer entries therefore still loads.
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
                // A flag counts as true only when its decrypted text is exactly "t". Any other
                // value gives false.
                Globals.userData._persdata_ze = pers_ze.equals("t") ? true : false;
                String pers_zk = Funktionen.Decrypt_and_Base64(prefs.getString("USER_pers_zk", ""));
                Globals.userData._persdata_zk = pers_zk.equals("t") ? true : false;
                String pers_tour = Funktionen.Decrypt_and_Base64(prefs.getString("USER_pers_tour", ""));
                Globals.userData._persdata_tour = pers_tour.equals("t") ? true : false;
                String pers_ze_antrag = Funktionen.Decrypt_and_Base64(prefs.getString("USER_pers_ze_antrag", ""));
                Globals.userData._persdata_ze_antrag = pers_ze_antrag.equals("t") ? true : false;
                String optionen_ze = Funktionen.Decrypt_and_Base64(prefs.getString("USER_opt_ze", ""));
                // The parsed option is narrowed to a byte, so values outside -128..127 wrap.
                // Example: 300 becomes 44.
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
                // wache_bezeichner is stored as plain text and read without Decrypt_and_Base64,
                // unlike the entries around it.
                Globals.wache_bezeichner = prefs.getString("USER_tour_bez", "");
                String must_send_location = Funktionen.Decrypt_and_Base64(prefs.getString("USER_M", ""));
                Globals.userData._must_send_location = must_send_location.equals("t") ? true : false;
                String offline_gesperrt = Funktionen.Decrypt_and_Base64(prefs.getString("USER_O", ""));
                Globals.userData._offline_gesperrt = offline_gesperrt.equals("t") ? true : false;
                String pers_prj = Funktionen.Decrypt_and_Base64(prefs.getString("USER_pers_prj", ""));
                Globals.userData._persdata_prj = pers_prj.equals("t") ? true : false;
                // pers_prj is reused for three further keys. They fill app_level, projekt and
                // pc_workflow, not a project flag.
                pers_prj = Funktionen.Decrypt_and_Base64(prefs.getString("USER_pers_prj1", ""));
                Globals.optionen.app_level = (byte) Funktionen._tryParseInt(pers_prj);
                pers_prj = Funktionen.Decrypt_and_Base64(prefs.getString("USER_pers_prj2", ""));
                Globals.optionen.projekt = (byte) Funktionen._tryParseInt(pers_prj);
                pers_prj = Funktionen.Decrypt_and_Base64(prefs.getString("USER_P", ""));
                Globals.optionen.pc_workflow = (byte) Funktionen._tryParseInt(pers_prj);
                // Marks the user as logged in only when USER_OK was stored, and only when
                // SAVE_USER_LOGIN allowed the user file to be read.
                Globals.isAngemeldet = true;
                // USER_L is a plain boolean, not decrypted. It defaults to false.
                Globals.location_allowed = prefs.getBoolean("USER_L", false);
            }
        }

        // The floating button starts a connection attempt through _connect().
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

        // Handler() with no argument binds to the looper of the creating thread. Here that is the
        // main thread, so posted work runs on the UI thread.
        UIHandler = new Handler();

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
        // setSelected(true) is what starts scrolling in a TextView set to marquee ellipsize.
        // Without it, long text just stays cut off.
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
        // Runs after mze_save_scan_Spinner has been looked up above.
        _fill_mze_save_scan();

        offbuch_doItBtn = (Button)findViewById(R.id.btn_Offbuch_OK);
        offbuch_progress = (ProgressBar)findViewById(R.id.progressBar_offbuch);
        offbuchInfo = (TextView) findViewById(R.id.textView_Info);

        if(Globals.appFirstStart) {
            Globals.ZE_Status = Funktionen._getResourcString(R.string.msg_anmeldung);
            Globals.Status_bitte_warten = Funktionen._getResourcString(R.string.msg_bitte_warten);
            Globals.ZE_Status_verbinde = Funktionen._getResourcString(R.string.msg_verbinde, "1");
            Globals.ID_ANDROID_DEVICE = Funktionen._getResourcString(R.string.msg_unbekannt);
            // On first start the wait screen appears only when a server is already defined.
            // Without one, the main view stays usable so a server can be entered.
            if (Globals.SERVER_IS_DEFINED)
                _showWait(true);
        }
        else
        {
            // After a recreation the wait screen is shown again only if it was up before, a
            // connection attempt is still running, the main view is active, and a server is
            // defined.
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
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_level);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
        try {
            // getSupportActionBar() can return null. The try keeps a missing action bar from
            // stopping onCreate; the toolbar set above normally prevents that.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch(Exception e)
        {}
        nav_bar = (NavigationView)findViewById(R.id.nav_navbar);
        ArrayList<String> title = new ArrayList<String>();
        title.add(Funktionen._getResourcString(R.string.title_content_main));
        title.add(Funktionen._getResourcString(R.string.title_content_projektzeit));
        title.add(Funktionen._getResourcString(R.string.title_content_Zeitkonten));
        title.add(Funktionen._getResourcString(R.string.title_content_tueroeffner));
        title.add(Funktionen._getResourcString(R.string.title_content_wache));
        title.add(Funktionen._getResourcString(R.string.title_content_weko));
        title.add(Funktionen._getResourcString(R.string.title_content_MobileZE));

        // Titles are sorted by their localized text with String's natural ordering, which is
        // case-sensitive. Menu order therefore changes with the device language.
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
        // icon.get(i) assumes every title matched exactly one branch above. A new menu entry needs
        // both a title and a matching icon branch. Otherwise the icon list is shorter than the
        // title list and this loop throws IndexOutOfBoundsException.
        for(int i = 0; i < title.size(); i++)
            nav_bar.getMenu().add(title.get(i)).setCheckable(true).setIcon(icon.get(i));
        nav_bar.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Navigation is ignored while the wait screen is up, the socket is busy, or the
                // nav bar is blocked. The drawer still closes and the event counts as handled.
                // Choosing the view that is already active does nothing, so no request is sent
                // again.
                if (!Globals.WAIT_SCREEN_SHOWN && !Globals.isSocketBusy && !Globals.BLOCK_NAVBAR) {
                    String s = item.getTitle().toString();
                    // Entries are identified by their title text, not by an id. The comparison
                    // must use the same string resources that built the menu.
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
                            // THREAD_POOL_EXECUTOR lets this task run in parallel. Plain execute()
                            // would queue it behind every other AsyncTask in the app, one at a
                            // time.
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
        // Replaces the placeholder set on first start. It runs on every onCreate, so the device
        // name is always refreshed.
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

        // The listener fires on every switch within the group, both when this button is checked
        // and when it is unchecked. It toggles the time inputs either way.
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
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                // The field is read as "dd.MM.yyyy" by position. Example: "24.12.2019" gives day
                // 24, month 12 - 1 = 11 (Calendar months start at 0) and year 2019. The text must
                // be at least 10 characters, or substring throws; this handler has no catch.
                myCalendar.set(Calendar.DAY_OF_MONTH, Funktionen._tryParseInt(datumInput.getText().toString().substring(0, 2)));
                myCalendar.set(Calendar.MONTH, Funktionen._tryParseInt(datumInput.getText().toString().substring(3, 5)) -1);
                myCalendar.set(Calendar.YEAR, Funktionen._tryParseInt(datumInput.getText().toString().substring(6, 10)));
                DatePickerDialog dialog = new DatePickerDialog(MainActivity.this, myDate,
                        myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DATE));
                // The picker allows one month back to the end of today. Opened on 15 March at
                // 10:30, the range is 15 February 10:30 to 15 March 23:59:59. Month subtraction
                // clamps the day: 31 March minus one month gives 28 or 29 February.
                cal.add(Calendar.MONTH, -1);
                dialog.getDatePicker().setMinDate(cal.getTime().getTime());
                // Adding the month back restores today's date before the time is pushed to the
                // last second of the day for the upper limit.
                cal.add(Calendar.MONTH, 1);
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
                // The field is read as "HH:mm": "07:45" gives hour 7 and minute 45, and seconds
                // are reset to 0. The text needs at least 5 characters. The dialog uses 24-hour
                // mode.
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
                // Same "dd.MM.yyyy" parsing and one-month window as the ZE date field. Both
                // dialogs report to the same myDate listener.
                myCalendar.set(Calendar.DAY_OF_MONTH, Funktionen._tryParseInt(dgDatumInput.getText().toString().substring(0, 2)));
                myCalendar.set(Calendar.MONTH, Funktionen._tryParseInt(dgDatumInput.getText().toString().substring(3, 5)) -1);
                myCalendar.set(Calendar.YEAR, Funktionen._tryParseInt(dgDatumInput.getText().toString().substring(6, 10)));
                DatePickerDialog dialog = new DatePickerDialog(MainActivity.this, myDate,
                        myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DATE));
                cal.add(Calendar.MONTH, -1);
                dialog.getDatePicker().setMinDate(cal.getTime().getTime());
                cal.add(Calendar.MONTH, 1);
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
                // Same "HH:mm" parsing as the ZE time field. Both pickers report to the same
                // myTime listener.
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
                    // The condition reduces to "not connected and offline booking locked for this
                    // user". Only then is the booking refused with a status message. In every
                    // other case the request is started, including offline without the lock.
                    if (!Globals.isConnected && (Globals.isConnected || Globals.userData._offline_gesperrt))
                    {
                        if (Globals.isConnected)
                            _updateStatus(Funktionen._getResourcString(R.string.msg_standortzwang), true);
                        else
                            _updateStatus(Funktionen._getResourcString(R.string.msg_onlinezwang), true);
                    }
                    else {
                        // OK and cancel are disabled before the request, so a second tap cannot
                        // start a second booking while it runs.
                        ZE_doItBtn.setEnabled(false);
                        ZE_abbrechenBtn.setEnabled(false);
                        // The title text decides the booking type. Only the "kommen" title books a
                        // come; any other title books a leave.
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
                // Same gate as the ZE booking: refused only when there is no connection and
                // _offline_gesperrt is set. Otherwise the service trip booking goes ahead online
                // or offline.
                if (!Globals.isConnected && (Globals.isConnected || Globals.userData._offline_gesperrt))
                {
                    if (Globals.isConnected)
                        _updateStatus(Funktionen._getResourcString(R.string.msg_standortzwang), true);
                    else
                        _updateStatus(Funktionen._getResourcString(R.string.msg_onlinezwang), true);
                }
                else {
                    // When the spinner is shown, the code comes from its selection and overwrites
                    // anything typed. A visible spinner must have a selected item, because
                    // getSelectedItem() is used before any try.
                    if(dgSpinner.getVisibility() == View.VISIBLE) {
                        String sp = dgSpinner.getSelectedItem().toString();
                        kuerzelInput.setText(_getDGKuerzel(sp));
                    }
                    // An empty code sends nothing. The field gets an error mark and focus instead.
                    if (!kuerzelInput.getText().toString().equals("")) {
                        try {
                            DG_doItBtn.setEnabled(false);
                            DG_abbrechenBtn.setEnabled(false);
                            DG_updateBtn.setEnabled(false);
                            // _DG_KO is set before the task starts, from whichever type button is
                            // checked at that moment.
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
                    // Without a socket or connection the button only disables itself; no dialog or
                    // message is shown. The confirmation dialog appears only while connected.
                    if (g.getSocket() == null || !Globals.isConnected)
                        DG_updateBtn.setEnabled(false);
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(R.string.title_content_Dienstgaenge);
                        String msg = Funktionen._getResourcString(R.string.msg_dienstgaenge_aktualisieren);
                        // From API 24 the flag form of Html.fromHtml is used. Older devices only
                        // have the one-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            builder.setMessage(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY));
                        else
                            builder.setMessage(Html.fromHtml(msg));
                        builder.setPositiveButton(Funktionen._getResourcString(R.string.btn_ja), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DG_doItBtn.setEnabled(false);
                                DG_abbrechenBtn.setEnabled(false);
                                DG_updateBtn.setEnabled(false);
                                // lockMenu is set before the update request starts. The three
                                // buttons are disabled so no booking or second update can start
                                // while it runs.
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
                    // On project start, when bit 16384 (1 << 14, 0x4000) is set in __FDatei[4],
                    // the project number is taken and _WEKO() is opened instead of booking. This
                    // check runs before the online/offline gate, so it applies even when offline
                    // booking is locked. __FDatei must then hold at least five entries. A shorter
                    // array throws, and the catch below returns to the main view.
                    if(PB_Titel.getText().equals(Funktionen._getResourcString(R.string.title_content_Projekt_beginn)) && Globals.__FDatei != null &&
                            (Globals.__FDatei[4] & 16384) == 16384)
                    {
                        // The project number is the text between the last '[' and the ']' after
                        // it. Example: "Montage [1234]" splits into "Montage " and "1234]", and
                        // cutting the last part at ']' gives "1234". Text without '[' keeps
                        // everything up to its first ']'. Text made only of '[' splits into an
                        // empty array, so projektnummer keeps its previous value. A trailing "[]"
                        // leaves "]", which splits into an empty array and throws on index 0.
                        String[] split = PB_ag_ausgewaehlt.getText().toString().split("\\[");
                        if (split.length > 0)
                            Globals.projektnummer = split[split.length - 1].split("\\]")[0];
                        // The same extraction runs again on the normal booking path. This early
                        // branch leaves before the connection gate.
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
                        if (PB_Titel.getText().equals(Funktionen._getResourcString(R.string.title_content_Projekt_beginn)))
                        {
                            // Same extraction as above. The number must parse to a value above
                            // zero before anything is sent. With "[]" at the end the split throws,
                            // and the catch returns to the main view.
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
                                // The error level is set before the status text is shown.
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
                    // Cancel returns to the project time screen "prjze", not to "main".
                    _aktivateContent("prjze");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // Clearing the project also clears and locks the AG field, since an AG is chosen after a
        // project. The OK button stays disabled until a new choice is made.
        PB_clr_prj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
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

        // Only the AG is reset; the chosen project stays. Clearing the project is allowed again
        // from here.
        PB_clr_ag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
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
                            // The flag is cleared before _Projekt_Zeiterfassung(1) runs, so that
                            // call already sees the new value.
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
                    // PB and WEKO both cancel through the shared _cancel_updating flag. The cancel
                    // button disables itself, so it fires once.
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
                            // _check_ksts is set before _WEKO() runs, so the view opens with the
                            // kst list flagged for checking.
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
                    // Same gate as the other bookings: refused only when there is no connection
                    // and offline booking is locked.
                    if (!Globals.isConnected && (Globals.isConnected || Globals.userData._offline_gesperrt))
                    {
                        if (Globals.isConnected)
                            _updateStatus(Funktionen._getResourcString(R.string.msg_standortzwang), true);
                        else
                            _updateStatus(Funktionen._getResourcString(R.string.msg_onlinezwang), true);
                    }
                    else {
                        // The kst number is the text before the first space of the chosen entry:
                        // "4711 Lager" gives "4711". Text starting with a space gives an empty
                        // first part and fails the check below. Text of spaces only splits into an
                        // empty array, and kstnummer keeps its previous value.
                        String[] split = kst_ausgewaehlt.getText().toString().split(" ");
                        if(split.length > 0)
                            Globals.kstnummer = split[0];
                        // Anything that does not parse to a number above zero is rejected with
                        // error level 2. The OK button is then disabled until a new entry is
                        // chosen.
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
                    // Account numbers 1..8 match btn_zeitk_1..8. The number is set before the
                    // request starts. The nav entry and zeitkontenBtn send "kontenab" without
                    // setting it, so they use whatever abfragen_KontoNr currently holds.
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
                    // tuer_index starts at zero: btn_tueroeffner_1 sets 0 and btn_tueroeffner_10
                    // sets 9. The button's own label is passed along with it.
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
                    if(nfcAdapter != null && nfcAdapter.isEnabled()) {
                        Intent intent = new Intent(mainContext, MainActivity.class);
                        // SINGLE_TOP makes the NFC tag intent go to this running instance instead
                        // of starting a new activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PendingIntent pendingIntent = PendingIntent.getActivity(mainContext, 0, intent, 0);
                        IntentFilter[] intentFiltersArray = new IntentFilter[] {};
                        // Foreground dispatch may only be enabled while the activity is in the
                        // foreground. A button click ensures that.
                        nfcAdapter.enableForegroundDispatch(mainContext, pendingIntent, intentFiltersArray, null);
                    }
                    // The button is disabled and the hint shown whether or not an NFC adapter is
                    // present and enabled.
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
                    // Foreground dispatch is switched off when leaving the Wache view. The adapter
                    // can be null on devices without NFC.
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
                    // Action codes passed to _show_mze_actions: 0 come, 1 leave, 2 service trip
                    // leave, 3 PB, 4 PE, 5 PU, 6 WEKO. The project actions 3..6 pass true as the
                    // third argument. PE comes before PU here, unlike _Projekt_Zeiterfassung,
                    // where PU is 2 and PE is 3.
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
                    // Scanner slot 1 is set before _scanForCode() starts, so the value is in place
                    // for the scan that follows. scan2 uses slot 2.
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
                    SharedPreferences prefs = getSharedPreferences("ACAppPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("MZE_Status", mze_get_prj_weko_Cb.isChecked());
                    // commit() writes synchronously and returns whether it succeeded.
                    // writeToFile_cnt is set only on success.
                    if (editor.commit())
                        Globals.writeToFile_cnt = 14;
                    String str = mze_result_pers.getText().toString();
                    // No project/kst lookup runs when the box is unchecked, when no person has
                    // been scanned ("..."), or when the person scan ended in the bar code error
                    // text. In those cases the status only resets to the waiting text.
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
                    // The checkbox states are read when the call is made. Afterwards only
                    // abmeldenCb and delOfflineCb are reset to their defaults; the three list
                    // checkboxes keep their state.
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
                    // Cancel resets the same two checkboxes as OK, so the next visit starts with
                    // logout selected and offline deletion off.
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
                    if (delOfflineCb.isChecked()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(R.string.msg_Daten_loeschen);
                        // Html.fromHtml ignores plain line breaks, so "\n" is turned into "<br
                        // />". The irreversible-action warning is appended in red.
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
                        // Dismissing always flips the box, and each button sets the box before it
                        // dismisses, so the results are inverted. Yes sets it unchecked and the
                        // dismiss flips it back to checked, so the deletion stays selected. No
                        // sets it checked and the dismiss flips it to unchecked. Closing the
                        // dialog without a button only flips it, from checked to unchecked.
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
        // Each list is loaded before it is filled. This runs after all views and listeners are set
        // up. Arbeitsgänge are only loaded here, not filled.
        MainActivity.this._loadDienstgaenge();
        MainActivity.this._fillDiestgaenge();
        MainActivity.this._loadKostenstellen();
        MainActivity.this._fillKostenstellen();
        MainActivity.this._loadProjekte();
        MainActivity.this._fillProjekte();
        MainActivity.this._loadArbeitsgaenge();
        // getDefaultAdapter returns null on devices without NFC, so every use above checks for
        // null. It is assigned at the end of onCreate, before any click can reach the NFC
        // handlers.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

}
