/*
 * Holds the app's shared state as static fields that screens and background tasks read and write.
 * These cover settings, server version and options, the logged-in person's data, status texts,
 * lists, and the DO_ flags that tasks raise for the main screen. Only the connection lives on the
 * single, eagerly created instance. setSocket(true) opens the TCP socket, the caller wraps its
 * streams and passes them in through the setters, and socketTrennen closes and clears all four. A
 * task that holds SOCKET_LOCK across its request and reply keeps other tasks that take the lock
 * from reading that reply.
 */
package de.meldenia.acticonapp;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * App-wide state: settings, session and login data, the flags the main screen's timer acts on,
 * and the one connection to the time-recording server.
 */
public class Globals {

    /**
     * Created when the class loads. Apart from the socket and its three streams, every field is
     * static and needs no instance.
     */
    private static final Globals instance = new Globals();

    public static Globals getInstance() {
        return instance;
    }

    // --------------- Konstanten ----------------
    public static final int MIN_SERVERVERS_3 = 100;          // kleinste Serverversion (3. Teil)
    /**
     * Used twice in setSocket: as the read timeout of 500 ms per read, and times ten as the
     * connect timeout of 5000 ms.
     */
    public static final int SERVER_RESPONSE_TIMEOUT = 500;   // ms je Leseversuch
    public static final int MINCONNECTQUALITY = 1;           // Projekte nur ab dieser Verbindungsqualität laden
    public static final int offlinebuchungenMax = 50;
    public static final int waitForUpdate_max = 30;          // x 100 ms auf GPS warten
    public static final int lockBackButtonMax = 3;
    public static final byte TERMNRTOBUCH_ONL = 98;          // Terminalnummer der Onlinebuchungen
    public static final byte TERMNRTOBUCH_OFFL = 99;         // Terminalnummer der Offlinebuchungen
    public static final String OFFLINE_NAME_END = "ACAppOffl";

    // --------------- Einstellungen ----------------
    public static String SERVERIP = "";
    /**
     * Default port until the settings set another one. setSocket connects to SERVERIP on this
     * port.
     */
    public static int SERVERPORT = 3300;
    public static boolean SERVER_IS_DEFINED = false;
    public static boolean SAVE_USER_LOGIN = true;
    public static boolean ASK_PERMISSION = true;
    public static int maxSockedSpeed = 1;
    public static int maxErstReadversuche = 10;
    public static int maxReadversuche = 20;
    public static String OFFLINE_NAME = "";

    // --------------- Server ----------------
    public static String SERVERVERS = "";
    public static int SERVERVERS_3 = 0;
    public static int SERVERVERS_PfSt = 0;
    public static String AppLevel = "";
    public static boolean ServerinfoSaved = false;
    public static int MISC_SOCKSIZE = 0;
    public static int SERVER_QUALITY = 0;
    /**
     * Starts at -1 so that it differs from the starting SERVER_QUALITY of 0.
     */
    public static int SERVER_QUALITY_OLD = -1;
    public static boolean _check_connectionQuality = false;
    public static boolean _IsRandomID = false;
    public static boolean TRY_CONNECTING = false;
    public static boolean isConnected = false;
    public static boolean IS_CONNECTING = false;
    public static boolean isReconnecting = false;
    public static boolean isSocketBusy = false;
    /**
     * Passed as the first element of the Client constructor array by the login and password-reset
     * tasks.
     */
    public static String receivedData = "";
    public static int[] __FDatei = null;
    /**
     * The reference is final. The option bytes inside it are overwritten in place, so holders of
     * the reference always see the current values.
     */
    public static final Optionen optionen = new Optionen();

    // --------------- Anmeldung ----------------
    public static final UserData userData = new UserData();
    /**
     * LoginTask.onPostExecute sets it after a successful login. If it is set, LoginActivity logs
     * in automatically with stored credentials. getBuchungenMitEingabe also requires it.
     */
    public static boolean isAngemeldet = false;
    public static boolean neuAngemeldet = false;
    public static boolean isNeuAnmelden = false;
    /**
     * The user name exactly as typed at login. The password-reset screen prefills its field with
     * the part before the first comma.
     */
    public static String angemeldetAls = "";
    /**
     * Taken from field 11 of the login reply and saved unencrypted as USER_tour_bez.
     */
    public static String wache_bezeichner = "";
    /**
     * Saved by LoginTask as the USER_L preference.
     */
    public static boolean location_allowed = false;

    // --------------- Ablauf ----------------
    public static boolean appFirstStart = true;
    public static boolean isChangingActivity = false;
    public static boolean ma_changing_orientation = false;
    public static boolean la_changing_orientation = false;
    public static boolean ea_changing_orientation = false;
    public static boolean noFinish_pref = false;
    public static boolean parseQR = false;
    public static String activeView = "main";
    public static String activeMenu = "main";
    public static boolean lockMenu = false;
    public static boolean BLOCK_NAVBAR = false;
    public static boolean WAIT_SCREEN_SHOWN = false;
    /**
     * Starts at the maximum of 3.
     */
    public static int lockBackButton = lockBackButtonMax;
    public static int lockBackButtonReset = 0;
    /**
     * Set to 22 by LoginTask only after the login preferences were committed successfully.
     */
    public static int writeToFile_cnt = 0;
    public static int _opened_by_shortcut = 0;

    /**
     * The DO_ flags are requests that tasks set for the main screen's timer. For example, a
     * successful login raises DO_SHOW_PERSMSG and DO_LOCATIONLISTENER, plus DO_KOSTENSTELLENHOLEN
     * depending on the cost-centre option.
     */
    public static boolean DO_AUTOLOGIN = false;
    public static boolean DO_DIENSTGANGHOLEN = false;
    public static boolean DO_KOSTENSTELLENHOLEN = false;
    public static boolean DO_GETCURRENTKST = false;
    public static boolean DO_GETCURRENTPRJ = false;
    public static boolean DO_LOCATIONLISTENER = false;
    public static boolean DO_SHOW_PERSMSG = false;
    public static boolean DO_SEND_OFFLBUCH = false;
    public static boolean DO_SHORTCUT = false;
    /**
     * The only DO_ flag that starts as true. PwdrTask clears it before putting its success message
     * into the status line.
     */
    public static boolean DO_UPDATE_STATUS = true;

    // --------------- Status und Meldungen ----------------
    public static String ZE_Status = "";
    public static String ZE_Status_verbinde = "";
    public static String Status_bitte_warten = "";
    public static String ID_ANDROID_DEVICE = "";
    public static String _lastMsg = "";
    public static int _lastErrorLevel = 0;
    public static String _prjUpdateMsg = "";
    public static String _wekoUpdateMsg = "";
    public static int is_ZE_anwesend = 0;
    public static int offlinebuchungenVorhanden = 0;

    // --------------- Buchungen ----------------
    public static String __Datum = "";
    public static String __Zeit = "";
    public static boolean _getBuchungen = false;
    public static boolean _DG_KO = false;
    public static String projektnummer = "0";
    public static String kstnummer = "0";
    public static String tagIdStr = "";
    public static int tuer_index = 0;
    public static int abfragen_KontoNr = 0;
    public static int mobileZE_aktion = 0;
    public static int mobileZE_scanner = 0;
    public static String mobileZE_send = "";

    // --------------- Listen ----------------
    public static String[] dienstgaengeList = null;
    public static String[] kostenstellenList = null;
    public static String[] projekteList = null;
    public static String[][] arbeitsgaengeList = null;
    public static String[][] _temp_arbeitsgaengeList = null;
    public static boolean _check_dienstgaenge = true;
    public static boolean _check_ksts = true;
    public static boolean _projektliste_aktuell = false;
    public static boolean _updating_prj = false;
    public static boolean _cancel_updating = false;

    // --------------- GPS ----------------
    public static double Latitude = 0;
    public static double Longitude = 0;
    public static boolean locationListenerSeted = false;
    public static int waitForUpdate = 0;

    // --------------- Speicherbelegung ----------------
    public static long _userdatasize = 0;
    public static long blockSize = 0;
    public static int finalSize = 0;

    /** Die Optionen aus READCFG (24, 149, 132, 31, 23, 32, 121, 136). */
    public static class Optionen {
        /**
         * One byte per setting, in the order of the READCFG list above. The code tests them with
         * Funktionen helpers, for example _get_GT_Byte(kostenstelle, 0) after login. LoginTask
         * saves them as decimal strings.
         */
        public byte ze, pc_workflow, app_level, projekt, zk, kostenstelle, mobile_ze, oem;
    }

    /** Die Daten der angemeldeten Person, Felder 2 bis 9 der Anmeldeantwort und ihre Rechte. */
    public static class UserData {
        /**
         * The number in each name is the field index in the login reply. LoginTask overwrites
         * these fields only after the reply has passed its checks, so a failed login leaves them
         * unchanged.
         */
        public long _02_ausweisnr = 0L;
        public String _03_VT_Recht = "";
        public int _04_mandantnr = 0;
        public String _05_WF_Recht = "";
        public int _06_persIndex = 0;
        public int _07_anmeldungVerfall = 0;
        public String _08_computerName = "";
        public int _09_genehmGruppe = 0;
        /**
         * Each flag is true only when the matching character of the nine-character rights field
         * (field 10) is 't'.
         */
        public boolean _persdata_ze, _persdata_zk, _persdata_tour, _persdata_ze_antrag, _persdata_prj, _persdata_pwdc_erlaubt;
        public boolean _must_send_location, _offline_gesperrt, _tueroeffner;
        /**
         * "~" in the login reply means no personal message, so this default stands for "none".
         */
        public String _persoenliche_Nachricht = "~";
    }

    /**
     * Buchungen mit eingegebenem Datum und Zeit: der Server erlaubt sie (PC-Workflow, READCFG 149)
     * und die angemeldete Person hat das Recht dazu (VT-Recht "J").
     */
    public static boolean getBuchungenMitEingabe() {
        // All three conditions must hold. Because && short-circuits, neither the option bit nor
        // the VT right is checked unless someone is logged in. For example, a logged-in person
        // with VT right "N" gets false.
        return isAngemeldet && Funktionen._get_GT_Byte(optionen.pc_workflow, 0) && userData._03_VT_Recht.equals("J");
    }

    /**
     * Sleeps without throwing. If the sleep is interrupted, it returns early and sets the thread's
     * interrupt flag again so the caller can still see it.
     */
    public static void _sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // --------------- Verbindung ----------------
    /** Jede Aufgabe hält ihn von ihrer Anfrage bis zur Antwort; so liest keine die Antwort einer anderen. */
    public static final Object SOCKET_LOCK = new Object();
    /**
     * Null while no connection is open. The login and reset tasks treat null as offline.
     */
    private Socket socket;
    private BufferedReader bufferedReader;
    private DataInputStream binReader;
    private DataOutputStream bufferedWriter;

    /** true: öffnet den Socket zu SERVERIP:SERVERPORT, false: verwirft ihn. */
    public void setSocket(boolean open) throws IOException {
        // Cleared before connecting, so if connect throws, getSocket returns null rather than a
        // half-set socket.
        socket = null;
        if (open) {
            Socket s = new Socket();
            // Blocks for at most SERVER_RESPONSE_TIMEOUT * 10 = 5000 ms, then throws IOException
            // to the caller.
            s.connect(new InetSocketAddress(SERVERIP, SERVERPORT), SERVER_RESPONSE_TIMEOUT * 10);
            // Each later read on this socket waits at most 500 ms before it throws a timeout.
            s.setSoTimeout(SERVER_RESPONSE_TIMEOUT);
            // Stored only after connect has succeeded.
            socket = s;
        }
    }

    public Socket getSocket() {
        return socket;
    }

    public BufferedReader getBufferedReader() {
        return bufferedReader;
    }

    /**
     * setSocket creates no streams. The caller builds the reader, the binary reader and the writer
     * from getSocket() and stores them through these setters.
     */
    public void setBufferedReader(BufferedReader reader) {
        bufferedReader = reader;
    }

    public DataInputStream getBinReader() {
        return binReader;
    }

    public void setBinReader(DataInputStream reader) {
        binReader = reader;
    }

    public DataOutputStream getBufferedWriter() {
        return bufferedWriter;
    }

    public void setBufferedWriter(DataOutputStream writer) {
        bufferedWriter = writer;
    }

    /** Schließt Leser, Schreiber und Socket; die Sitzung gilt danach als getrennt. */
    public synchronized void socketTrennen() {
        // Cleared first, so the tasks' check of isConnected reports offline while the resources
        // are closing.
        isConnected = false;
        // Closes the reader, the binary reader, the writer and then the socket. Null entries are
        // skipped. An IOException from one close is ignored so that the remaining ones still get
        // closed.
        for (java.io.Closeable c : new java.io.Closeable[]{bufferedReader, binReader, bufferedWriter, socket}) {
            try {
                if (c != null) c.close();
            } catch (IOException ignored) {
            }
        }
        // Nulled so that getSocket returns null and a later setSocket starts fresh.
        bufferedReader = null;
        binReader = null;
        bufferedWriter = null;
        socket = null;
    }
}
