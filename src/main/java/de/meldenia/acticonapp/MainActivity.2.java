package de.meldenia.acticonapp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    public static MainActivity mainContext;

    private AutoCompleteTextView   kst_input;      // Kostenstelle-Eingabe
    public Button WEKO_doItBtn;                         // Kostenstelle buchen-Button
    public Button WEKO_abbrechenBtn;                    // Abbruch-Button Kostenstelle
    private Button WEKO_QR_BAR_Code_scan;                // Barcode Scan-Button Kostenstelle

    private Spinner dgSpinner;

    private TextView mze_result_status;
    private Button btn_mze_weko;
    private Button btn_mze_dg_ge;
    private Button btn_mze_cancel;
    private Button btn_mze_ok;
    private Button btn_mze_dg_update;
    private Button btn_mze_scan1;
    private Spinner    mze_dgSpinner;
    private Spinner mze_save_scan_Spinner;
    private Button WEKO_updateBtn;    // Kostenstelle holen-Button

    /**
     * Reads what _saveDienstgaenge wrote: the count under "ic", the entries under "i0", "i1" and
     * so on, and the flag under "c" (true when never saved). With a count of 0 the current list is
     * left untouched, and a missing entry becomes "Error".
     */
    public void _loadDienstgaenge() {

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

    /**
     * Replaces the whole ACAppDG file with the current list and stores the check flag as false.
     * writeToFile_cnt is set only when the commit succeeds. The spinners are refilled in either
     * case.
     */
    public void _saveDienstgaenge() {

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

        String[] param;
        List<String> list = new ArrayList<String>();

        if (Globals.dienstgaengeList!=null && Globals.dienstgaengeList.length>0) {
            for (String entry : Globals.dienstgaengeList) {
                // Entries are comma-separated, and only the second field is shown, e.g. "7,Post"
                // shows "Post". Entries without a comma are skipped.
                param = entry.split(",");

                if (param.length > 1) {
                    list.add(param[1]);
                }
            }
        }

        // One adapter feeds both service-trip spinners, so they always show the same list.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mainContext,R.layout.my_spinner,list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dgSpinner.setAdapter(dataAdapter);
        mze_dgSpinner.setAdapter(dataAdapter);
    }

    public void _fill_mze_save_scan() {

        List<String> list = new ArrayList<String>();

        list.add(Funktionen._getResourcString(R.string.combo_MZE_no));
        list.add(Funktionen._getResourcString(R.string.combo_MZE_once));
        list.add(Funktionen._getResourcString(R.string.combo_MZE_alw));

        // This order must stay no/once/always, because the selected position is stored as MZE_Save
        // and compared as 0, 1 and above 1.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mainContext,R.layout.my_spinner,list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mze_save_scan_Spinner.setAdapter(dataAdapter);
    }

    public void _activate_mze() {

        // The project group needs bit 2 of app_level, a project option above 0 and the user's
        // project permission.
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

        // Service trips stay selectable offline as long as a cached list exists.
        if (!Globals.isConnected && (Globals.dienstgaengeList==null || Globals.dienstgaengeList.length<=0)) {
            btn_mze_dg_ge.setEnabled(false);
        } else {
            btn_mze_dg_ge.setEnabled(true);
        }
    }

    public void _activate_mze_aktion(boolean _activate) {

        if (_activate) {
            btn_mze_scan1.setEnabled(true);
            btn_mze_scan2.setEnabled(true);
            btn_mze_cancel.setEnabled(true);
            mze_get_prj_weko_Cb.setEnabled(true);

            // Refreshing the service-trip list needs a connection. Selecting needs a non-empty
            // list.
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

    /**
     * Static, works through mainContext, so that field must be set before this is called. Clears
     * the status messages, hides all optional groups, then shows those for _action (0 Kommen to 6
     * Kostenstelle wechseln).
     */
    public static void _show_mze_actions(int _action, boolean _showSavedValues, boolean _getStatus) {

        String _persBarCode="...";

        Globals._prjUpdateMsg="";
        Globals._wekoUpdateMsg="";
        Globals.mobileZE_aktion=_action;
        mainContext._activate_mze_aktion(true);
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
            // For SERVERVERS_3 below 143 the status query is switched off, whatever the stored
            // preference says.
            if (Globals.SERVERVERS_3<143) {
                _get_status_weko=false;
            }
            mainContext.mze_get_prj_weko_Cb.setChecked(_get_status_weko);
        }

        if (_showSavedValues) {
            String _persData="...";
            String _mzeOperation="...";
            String _persDGart="...";


            // The spinner order is no/once/always (0/1/2). Only "always" is kept selected. "Once"
            // restores the saved values this one time and puts the spinner back to 0, so the next
            // booking clears them.
            if (_scan_mode>1) {
                mainContext.mze_save_scan_Spinner.setSelection(_scan_mode);  // multiplicate Scan
            }
            else {
                mainContext.mze_save_scan_Spinner.setSelection(0);  // no multiplicate Scan
            }

            if (_scan_mode>0) {
                                    // hole gespeicherte Werte
                _persData=sp.getString("MZE_Pers","...");

                _mzeOperation=sp.getString("MZE_DG","...");
                _persDGart=sp.getString("MZE_DGart","...");

                // Which key is restored depends on the action: 2 selects the saved service trip in
                // the spinner, 3 loads the project and 6 loads the cost centre.
                if (Globals.mobileZE_aktion == 2) {    // Spinner

                    mainContext.mze_dgSpinner.setSelection(mainContext.getIndex(mainContext.mze_dgSpinner,_mzeOperation));     // Dienstgang
                } else if (Globals.mobileZE_aktion == 3) {   // Projekt

                    _mzeOperation=sp.getString("MZE_Oper","...");    // PB
                } else if (Globals.mobileZE_aktion == 6) {

                    _mzeOperation=sp.getString("MZE_Weko","...");    // Weko
                }
            }

            _persBarCode=_persData;

            if (Globals.mobileZE_aktion == 2) {    // Spinner

                // "ko" selects the DG_KO option and any other value selects the plain one. This
                // matches what _do_mze_action stores ("ko" or "...").
                mainContext.mze_DG_RadioBtn.setChecked(!_persDGart.equals("ko"));
                mainContext.mze_DG_KO_RadioBtn.setChecked(_persDGart.equals("ko"));
            }

            mainContext.mze_result_pers.setText(_persData);

            mainContext.mze_result_op.setText(_mzeOperation);

        }

        // This check reads the text views, so it must run after the restored values have been
        // written into them.
        if (mainContext._check_btn_mze_ok(mainContext.mze_result_pers.getText().toString(),mainContext.mze_result_op.getText().toString())) {
            mainContext.btn_mze_ok.setEnabled(true);
        }

        // The status is fetched only when online, requested and enabled, and only when a personnel
        // code was restored. Without saved values _persBarCode stays "..." and no query is made.
        if (Globals.isConnected && _getStatus && _get_status_weko && !_persBarCode.endsWith(Funktionen._getResourcString(R.string.err_bar_code)) && !_persBarCode.equals("...")) {
            mainContext._get_prj_weko(_action);
        }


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
        // Sends "<pers>|-|-" to getcurrentkst for action 6 and to getcurrentprj otherwise. The
        // action controls are disabled before the request starts on the thread pool.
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

        // Actions 0 to 5 show the current project, and action 6 shows the current cost centre.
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
                // The answer is "<kst>|<second kst>". For example, "100|200" shows 100 on the
                // first line and 200 on the second. A message of only "|" splits to an empty array
                // and shows a blank.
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

    /**
     * Case-insensitive search. Falls back to 0, the first item, when nothing matches.
     */
    private int getIndex(Spinner spinner, String myString){

        int index = 0;

        for (int i=0;i<spinner.getCount();i++){
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)){
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * OK needs a personnel code that is neither "..." nor ends in the bar-code error text. Action
     * 2 also needs a non-empty service-trip list, and actions 3 and 6 also need a valid operation
     * code. _op is ignored for all other actions.
     */
    private boolean _check_btn_mze_ok(String _pers, String _op) {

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
        _activate_mze_aktion(false);    // Buttons sperren

        SharedPreferences sp = getSharedPreferences("ACAppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();

        // For this ArrayAdapter the item id equals the position, so 0 = no, 1 = once and 2 =
        // always. The value is stored as MZE_Save and read back by _show_mze_actions.
        int i_spinner_cnt= (int) mze_save_scan_Spinner.getSelectedItemId();

        // Below 1, every saved scan value is reset to the "..." placeholder. Otherwise only the
        // personnel key and the current action's keys are written, and the other keys keep their
        // earlier values.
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


        String _pers=mze_result_pers.getText().toString();
        _op=mze_result_op.getText().toString();

        // Only the first line of a multi-line operation field is sent, e.g. "123\nText" sends
        // "123".
        if (_op.contains("\n")) {
            String[] split = _op.split("\\n");
            _op=split[0];
        }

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

                if (mze_DG_KO_RadioBtn.isChecked()) {
                    _dgart="DK";
                }

                // OK is enabled for action 2 only when dienstgaengeList is non-empty.
                Globals.mobileZE_send+=_dgart+"|" + _getDGKuerzel(mze_dgSpinner.getSelectedItem().toString());
                break;

            case 3:    // Projekt beginnen
                Globals.mobileZE_send=_pers+"|";
                // Leading zeros are stripped, e.g. "000123" becomes "123". An all-zero code
                // becomes an empty string.
                _op = _op.replaceAll("^[0]+", "");  //   Remove leading 0's
                Globals.mobileZE_send+="PR_BE|"+_op;

                break;

            case 4:    // Projekt beenden
                Globals.mobileZE_send=_pers+"|";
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
        myClient_mobile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

	private Button PB_QR_BAR_Code_scan;                // Barcode Scan-Button Projektzeitbuchung
    private Button PB_clr_prj;                    // Projekt löschen-Button
    private AutoCompleteTextView PB_Projekt_input;       // Projekt-Eingabe
    private Button PB_clr_ag;                    // Agentur löschen-Button
    private AutoCompleteTextView PB_AG_input;            // AG-Eingabe
    private Button PB_updateBtn;    // Projekt holen-Button
    public Button PB_doItBtn;                        // PB buchen-Button

    public Button PB_abbrechenBtn;           // Abbruch-Button Projektbearbeitung

    private LinearLayout mze_grp_prj; // Gruppe: Projekt
    private LinearLayout mze_grp_status; // Gruppe: Statusinfo
    private CheckBox mze_get_prj_weko_Cb;

    private LinearLayout mze_grp_dg; // Gruppe: Dienstgang
    private RadioGroup mze_DG_Art_Auswahl;
    private RadioButton mze_DG_RadioBtn;
    private RadioButton mze_DG_KO_RadioBtn;

    private LinearLayout mze_grp_op; // Gruppe: Operation/Projekt
    private TextView mze_result_pers;
    private TextView mze_result_op;
    private TextView mze_scan_titel;
    private TextView mze_hint_op;        // Invisible for Dienstgang
    private Button btn_mze_scan2;     // Scan Operation Button

	 private void _scanForCode() {

        // Without camera permission the request uses code 1. onRequestPermissionsResult answers
        // that code by calling this method again once permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED) {


            Globals.isChangingActivity=true;
            Globals.DO_UPDATE_STATUS=false;

            // The inputs of the active view are disabled before the scanner starts, so they cannot
            // be changed or booked while it runs.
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

            // DO_UPDATE_STATUS is false in both branches, before either the scanner or the
            // permission dialog opens.
            startActivity(new Intent(this, ScanCodeActivity.class));

        } else {    // Request Permission

            Globals.DO_UPDATE_STATUS=false;

            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA},1);
        }
	} // _scanForCode

	 @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {


        switch (requestCode) {

        case 0:    // Standort

            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Globals.DO_LOCATIONLISTENER = true;
            }

            SharedPreferences sp = getSharedPreferences("ACAppPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            // Stored whether or not location was granted.
            spe.putBoolean("ASK_PERMISSION", false);

            if (spe.commit()) {
                Globals.writeToFile_cnt = 8;
            }
            return;

        case 1:    // Kamera
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                _scanForCode();

            } else {
                // permission denied: Hinweis anzeigen

                String _activeWindow=Funktionen._getResourcString(R.string.title_content_projektzeit);

                // The message title is the project view's unless the weko view is active.
                if (Globals.activeView.equals("weko")) _activeWindow=Funktionen._getResourcString(R.string.title_content_weko);

                MainActivity._displayMessage(mainContext, _activeWindow,Funktionen._getResourcString(R.string.msg_camera_permission),false);
            }

            return;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Joins Build.ID and Build.MODEL. Each is lower-cased, capitalised word by word, and stripped
     * of spaces.
     */
    public static String getDeviceName() {
        String manufacturer = Build.ID;
        String model = Build.MODEL;

        return capitalize(manufacturer.toLowerCase(), true) + capitalize(model.toLowerCase(), true);
    }

    /**
     * Only letters are capitalised. A non-letter after a space keeps the flag set, so "pixel 3a"
     * becomes "Pixel3A" when remSpaces is true. Empty or null input is returned unchanged.
     */
    private static String capitalize(String s, boolean remSpaces) {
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
}
