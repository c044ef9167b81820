package de.meldenia.acticonapp;
import android.nfc.NfcAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {

    public static MainActivity mainContext;							// globaler Handler um auf Menüerzeugung in MainActivity zu klicken

    public static NfcAdapter nfcAdapter;

    private Button kommenBtn, dgBtn, gehenBtn, pbBtn, projektzeiterfassungBtn, peBtn, puBtn, PB_updateBtn;

    private Button tueroeffnerBtn, zeitkontenBtn, zeitkontenPrjBtn, wekoBtn, wacheBtn, mobileZEBtn;

    private CheckBox mze_get_prj_weko_Cb;
    private TextView mze_result_pers, mze_result_op;
    private Button btn_mze_ok;


    /**
     * Handles the last scan held in Globals.__Datum. Scanner 1 fills the person field and scanner
     * 2 the operation field. A scan is either "number|text" or a bare number, and the number must
     * parse to a value above zero. Anything else is shown with the err_bar_code text appended.
     */
    private static void _parse_barcode_scan_mze() {

        String bc = Globals.__Datum;

        if (!bc.isEmpty() && bc.length()>=1) {

            if (Globals.mobileZE_scanner == 1) {

                if ( bc.contains("|")) {
                    // split takes a regex, so the pipe must be escaped; an unescaped "|" would
                    // split between every character. Trailing empty parts are dropped, so "1234|"
                    // gives one part and is treated as an error.
                    String[] bcs = bc.split ("\\|");
                    // Only the first two parts are shown; "1234|Smith|x" displays "1234" and
                    // "Smith" on two lines.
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
        // The OK button state is recomputed from both fields on every call, including when the
        // scan was empty or had an unknown scanner value.
        if ( mainContext._check_btn_mze_ok(mainContext.mze_result_pers.getText().toString(), mainContext.mze_result_op.getText().toString())) {
            mainContext.btn_mze_ok.setEnabled(true);
        }
        else mainContext.btn_mze_ok.setEnabled(false);

        // The project/cost-centre lookup runs only for a person scan while online with the
        // checkbox ticked. It is skipped while the field still shows "..." or ends with the
        // appended error text, so changing that error suffix above changes this test too.
        if ( Globals.mobileZE_scanner == 1 && Globals.isConnected && mainContext.mze_get_prj_weko_Cb.isChecked() )
            if (!mainContext.mze_result_pers.getText().toString().equals("...") && !mainContext.mze_result_pers.getText().toString().endsWith(Funktionen._getResourcString(R.string.err_bar_code) ))
                mainContext._get_prj_weko(Globals.mobileZE_aktion);
    }

    /**
     * All static helpers here act on mainContext, which must already hold the live activity.
     */
    private static void _activateLogin(boolean value) {

        mainContext.anmeldenBtn.setEnabled(value);
        if (value == true) mainContext .anmeldenBtn.setVisibility(View.VISIBLE);
        else mainContext .anmeldenBtn.setVisibility(View.GONE);
    }

    private static void _activateOfflinebuchung(boolean value) {

        mainContext.offlinesendenBtn.setEnabled(value);
        // Visibility ignores value: the button is hidden while offline booking is locked or
        // nothing is pending, even when value is true.
        if (Globals.userData._offline_gesperrt || Globals.offlinebuchungenVorhanden <= 0) mainContext.offlinesendenBtn.setVisibility(View.GONE);
        else mainContext.offlinesendenBtn.setVisibility(View.VISIBLE);
    }


    public static void _activateAbfrageBack(boolean value) { mainContext.btn_zeitk_back.setEnabled(value);}
    /**
     * Sets all time-account query buttons and their back button together.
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
     * Sets all door-opener buttons and their back button together.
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
     * Re-enables the confirm and cancel buttons. Two exceptions: the service-trip confirm needs a
     * non-empty dienstgaengeList, and the list update needs a connection.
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
     * Sets visibility and enabled state of every menu button and matching nav-bar entry. value
     * only enables a button whose own conditions allow it; it never shows a hidden one.
     */
    private static void _activateMenu(boolean value) {


        // Offline with offline booking locked disables everything. Kommen, DG and Gehen stay
        // visible but disabled when ze is above zero, and every other feature is hidden.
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



            // Bit 0 of oem selects a reduced mode. The full Kommen/DG/Gehen set needs ze above
            // zero with that bit clear.
            if (Funktionen._get_GT_Byte(Globals.optionen.ze, 0) == true && (Globals.optionen.oem & 0b1) == 0) {
                mainContext.kommenBtn.setVisibility(View.VISIBLE);
                mainContext.dgBtn.setVisibility(View.VISIBLE);
                mainContext.gehenBtn.setVisibility(View.VISIBLE);

                mainContext.kommenBtn.setEnabled(value);
                // A service trip can be booked offline only from a cached dienstgaengeList with at
                // least one entry.
                if (Globals.isConnected == false && (Globals.dienstgaengeList == null || Globals.dienstgaengeList.length <= 0))
                    mainContext.dgBtn.setEnabled(false);
                else mainContext.dgBtn.setEnabled(value);
                mainContext.gehenBtn.setEnabled(value);

            } else if ((Globals.optionen.oem & 0b1) == 1) {

                // With the oem bit set, only Kommen and Gehen appear, regardless of ze, and DG is
                // always off.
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

            // Project booking needs all five conditions. Any one failing hides the four project
            // buttons and the nav entry.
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

                // Offline, project booking needs a non-empty project list marked current. Online
                // it only follows value.
                if (Globals.isConnected == false && (Globals.projekteList == null || Globals.projekteList.length <= 0 || Globals._projektliste_aktuell == false)) {
                    mainContext.projektzeiterfassungBtn.setEnabled(false);
                    mainContext.pbBtn.setEnabled(false);
                    mainContext._setNavbarItems(Funktionen._getResourcString(R.string.title_content_projektzeit), false);
                } else {
                    mainContext.projektzeiterfassungBtn.setEnabled(value);
                    mainContext.pbBtn.setEnabled(value);
                    mainContext._setNavbarItems(Funktionen._getResourcString(R.string.title_content_projektzeit), value);
                }
                // Unlike the booking button, these two need a current, non-empty project list even
                // when connected.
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


            // Time accounts are only shown while connected; there is no offline fallback.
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

            // The guard-tour feature needs a server version of at least 120 and an NFC adapter
            // that exists and is switched on. Any single failing condition hides it.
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
                // An empty wache_bezeichner leaves the button text as it is; otherwise the text
                // becomes "<title>: <label>".
                if (Globals.wache_bezeichner.equals("") == false)
                {
                    String bt = Funktionen._getResourcString(R.string.title_content_wache) + ": " + Globals.wache_bezeichner;
                    mainContext.wacheBtn.setText(bt);
                }
                mainContext.wacheBtn.setVisibility(View.VISIBLE);
                mainContext.wacheBtn.setEnabled(value);

                mainContext._setNavbarItems(Funktionen._getResourcString(R.string.title_content_wache), value);
            }

            // The door opener needs a server version of at least 117 and a live connection.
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
                mainContext.wekoBtn.setVisibility(View.VISIBLE);
                // Offline, cost-centre booking is possible only from a cached, non-empty
                // kostenstellenList.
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
                // Mobile time capture needs a server version of at least 143, mobile_ze and ze
                // above zero, and a workflow right of "L", "S" or "M".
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

    /**
     * Finds nav-bar entries by their displayed title, so the resource string must match the menu
     * title exactly. Every entry with that title is shown or hidden; nothing is disabled. A title
     * with no match changes nothing.
     */
    private void _setNavbarItems(String title, boolean b) {

        String ti = "";

        int nac = mainContext.nav_bar.getMenu().size();
        for ( int i = 0; i < nac; i++) {

            MenuItem mi = mainContext.nav_bar.getMenu().getItem(i);

            ti = mi.getTitle().toString();
            // The item count is read once before the loop, which is safe only because the loop
            // changes visibility and never adds or removes items.
            if (ti.equals(title)) mi.setVisible(b);
        }

    }

}
