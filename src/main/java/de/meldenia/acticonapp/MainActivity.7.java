package de.meldenia.acticonapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import java.math.BigInteger;

public class MainActivity extends AppCompatActivity {
    public static NfcAdapter nfcAdapter;

    public static MainActivity mainContext;
    private TextView logoTextView;

    private ScrollView scrollMain;					// Scrollview
    private TextView titelBuchung;

    // Zeiterfassung ------------------------
    public Button ZE_doItBtn ;//** Button **//
    public Button ZE_abbrechenBtn ;//** Button **//

    // Dienstgang----------------------------
    public RadioButton DG_Serverzeit_RadioBtn				;//** Button **//
    public RadioButton DG_veraenderte_Zeit_RadioBtn			;//** Button **//
    public EditText dgDatumInput;							// Dienstgang
    public EditText dgZeitInput;

    private RadioGroup DG_BuchModus_Auswahl;

    public Button DG_doItBtn ;//** Button **//
    public Button DG_abbrechenBtn ;//** Button **//
    private Button DG_updateBtn ;//** Button **//


    // Kommen ...
    public RadioButton KO_Serverzeit_RadioBtn;

    private RadioGroup KO_BuchModus_Auswahl;
    public EditText zeitInput;
    public EditText datumInput;
    public RadioButton KO_veraenderte_Zeit_RadioBtn;

    // Projektzeit ---------------------------
    private TextView PB_Titel;
    private TextView PB_Info;
    private TextView PB_Status;
    private TextView PB_TV_update;
    private TextView PB_prjWeko_hinweis;
    private TextView PB_prj_ausgewaehlt;
    private TextView PB_ag_ausgewaehlt;
    private AutoCompleteTextView PB_Projekt_input;
    private AutoCompleteTextView PB_AG_input;
    private ProgressBar PB_progress;
    private LinearLayout PB_gruppe_1;
    public Button PB_doItBtn;
    public Button PB_abbrechenBtn;
    private Button PB_updateBtn;
    private Button PB_clr_prj;
    private Button PB_clr_ag;
    private Button PB_load_cancel;
    private Button PB_QR_BAR_Code_scan;

    // WEKO ----------------------------------
    private TextView WEKO_Titel;
    private TextView WEKO_Info;
    private TextView WEKO_Status;
    private TextView kst_ausgewaehlt;
    private AutoCompleteTextView kst_input;
    private ProgressBar WEKO_progress;
    private LinearLayout WEKO_gruppe_1;
    public Button WEKO_doItBtn;
    public Button WEKO_abbrechenBtn;
    private Button WEKO_updateBtn;
    private Button WEKO_clr_kst;
    private Button WEKO_load_cancel;
    private Button WEKO_QR_BAR_Code_scan;


    private Button btn_wache_scan;					// Button Wache
    private TextView wache_hinweis;

    // TÜRÖFFNER --------------------------------------------------------------------------------
    private void _tueroeffnerAbfrage(String CL){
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
        // Stays false when the UID is empty or anything throws. Both cases end in the error status
        // and re-enable the scan button.
        boolean isComplete = false;
        // Without an adapter, or with NFC switched off, the intent is passed straight to super and
        // nothing is read or reset.
        if(nfcAdapter != null  && nfcAdapter.isEnabled()) {
            try
            {
                Globals.tagIdStr = ByteArrayToDecString(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));
                if (!Globals.tagIdStr.equals(""))  {
                    // A parallel executor, so this request is not queued behind other AsyncTasks
                    // still running on the default serial executor.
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
        // Called on every path, whether the read worked or not.
        super.onNewIntent(intent);
    }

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
    /**
     * Returns the tag UID as a decimal string, or "" when the UID is null or its length is neither
     * up to 4 nor exactly 7 bytes. The caller treats "" as a failed read.
     */
    public String ByteArrayToDecString(byte[] b) {
        String out="";
        BigInteger uin;
        int i;

        if (b == null) return out;

        Funktionen._reverse(b);	// uid is reversed in place

        // For example, a UID that reads {0x01, 0x02} after reversal gives 0x0102 = 258. The signum
        // of 1 keeps a leading byte of 0x80 or above from making the value negative.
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
            uin = intF.add(intL);
            out = uin.toString();
        }else out = "";
        return out;
    }

    public String getTextFromNdefRecord(NdefRecord ndefRecord)

    {

        String tagContent = "";

        try {

            byte[] payload = ndefRecord.getPayload();

            // Bit 7 of the NDEF text status byte selects the encoding: 0 means UTF-8 and 1 means
            // UTF-16.
            String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";

            // the lower 6 bits of the status byte hold the language code length
            int languageCodeLength = payload[0] & 0x3F;

            // The text begins after the status byte and the language code. For example, a status
            // of 0x02 with "en" starts the text at index 3. An empty or too-short payload throws,
            // and the method then returns "".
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
     * Values other than 1 get the leaving title. Values 1 and 2 open the "ze" content; every other
     * value opens "dg".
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

        // A business-trip booking can only start when at least one trip entry is loaded.
        DG_doItBtn.setEnabled(((Globals.dienstgaengeList == null) || (Globals.dienstgaengeList.length <= 0)) ? false : true);

        DG_abbrechenBtn.setEnabled(true);
        DG_updateBtn.setEnabled((Globals.isConnected == true) ? true : false);

        KO_Serverzeit_RadioBtn.setChecked(true);

        KO_veraenderte_Zeit_RadioBtn.setChecked(false);

        DG_Serverzeit_RadioBtn.setChecked(true);

        DG_veraenderte_Zeit_RadioBtn.setChecked(false);

        // Free date and time entry, together with the mode choice for both arrival and business
        // trip, is either fully on or fully off.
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


        // Bit 0 of the OEM options hides the mode choice for arrival. The radio buttons were still
        // reset to server time above.
        if ((Globals.optionen.oem & 0x01) == 1) KO_BuchModus_Auswahl.setVisibility(View.GONE);		// kein Eingabemodus für Kommen
        else KO_BuchModus_Auswahl.setVisibility(View.VISIBLE);

        // beginn
        if (ze_beginn_ende == 1) {
            titelBuchung.setText(R.string.title_content_kommen);
        }else {	// Ende
            titelBuchung.setText(R.string.title_content_gehen);
        }


        // Mode 3 leaves _getBuchungen unchanged.
        if((ze_beginn_ende == 1) || (ze_beginn_ende == 2))Globals._getBuchungen = true;

        // Zeitstempel vom Server holen
        try {
            // The server timestamp is requested on every call. A failure to start the request is
            // only logged, and the content is still shown.
            new Client(Globals.receivedData, "gettimestamp").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Einträge einblenden
        if ((ze_beginn_ende == 1) || (ze_beginn_ende == 2)) _aktivateContent("ze");
        else _aktivateContent("dg");

    }

    private   void _scrollUp() {
        // Posting defers the scroll until the view has handled its pending layout, so it scrolls
        // over the final content height.
        scrollMain.post(new Runnable() {
            public void run() {
                scrollMain.fullScroll(View.FOCUS_UP);

            }
        });
    }

    // WEKO ------------------------------------------------------------------------------------
    private void _WEKO(){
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
            // The cost-centre list is reloaded when none is cached or _check_ksts asks for it. The
            // input stays disabled while it loads.
            if ((Globals.isConnected == true) && ((Globals.kostenstellenList == null) || (Globals._check_ksts == true))) {
                WEKO_progress.setVisibility(View.VISIBLE);
                WEKO_Info.setVisibility(View.VISIBLE);
                WEKO_Status.setVisibility(View.VISIBLE);
                _aktivate_WEKO_load(true);

                new Client(Globals.receivedData, "getksts").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if ((Globals.isConnected == true) && (Globals.isSocketBusy == false)) {
                Globals.DO_GETCURRENTKST = true;
            } else {
                // The scan button is shown only for server version 33 and up. Below 33 the input
                // is prefilled with ".".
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


        if (ze_beginn_zwischen_ende == 1){ // beginn
            PB_Titel.setText(R.string.title_content_Projekt_beginn);

            PB_updateBtn.setVisibility(View.VISIBLE);
            PB_TV_update.setVisibility(View.VISIBLE);

            // Bit 14 (value 16384) of the fifth __FDatei entry turns on the project/WEKO hint. It
            // is skipped when __FDatei is null.
            if ((Globals.__FDatei != null) && ((Globals.__FDatei[4] & 16384) == 16384)) PB_prjWeko_hinweis.setVisibility(View.VISIBLE);
            else PB_prjWeko_hinweis.setVisibility(View.GONE);

            try {
                // Unlike the cost-centre path, a reload also needs a connection quality of at
                // least MINCONNECTQUALITY. A weak connection falls through to the cached list or
                // the flag.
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
            PB_prjWeko_hinweis.setVisibility(View.GONE);

            PB_Titel.setText(R.string.title_content_Projekt_unt);
            PB_gruppe_1.setVisibility(View.GONE);		// Projekt- /AG- Eingabe ausblenden
            // When connected and the socket is idle, only the flag is set, so the booking and
            // cancel buttons stay disabled here.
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

    /**
     * true starts a project list load and locks every input and button. false ends it and sets
     * DO_GETCURRENTPRJ, so the current project is requested after loading.
     */
    public void _aktivate_PB_load(boolean activate){
        if (activate){
            Globals._updating_prj = true;
            // Cleared on both start and end, so a cancel from an earlier load cannot carry over.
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

            // The text inputs are swapped for the selection labels while loading, and are not
            // swapped back in the false branch.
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

    /**
     * Mirrors _aktivate_PB_load for cost centres. false sets DO_GETCURRENTKST.
     */
    public void _aktivate_WEKO_load(boolean activate){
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
        // Set before startActivity and the status is cleared, so code that checks
        // isChangingActivity sees the switch first.
        Globals.isChangingActivity = true;
        _updateStatus("", true);
        Intent intentLogin = new Intent(this, LoginActivity.class);
        // The logo text is passed under "key" to the login screen.
        intentLogin.putExtra("key", logoTextView.getText());
        startActivity(intentLogin);
    }

    /**
     * Same handover as the login screen, with the logo text passed under "key".
     */
    private void _activity_pwdc()			{ // PWD Ändern -----------------------------------------
        Globals.isChangingActivity = true;
        _updateStatus("", true);
        Intent intentPWDC = new Intent(this, pwdChange.class);
        intentPWDC.putExtra("key", logoTextView.getText());
        startActivity(intentPWDC);
    }

}
