package de.meldenia.acticonapp;

import android.content.SharedPreferences;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

/**
 * Its static update methods all work through mainContext, which must be set before they are
 * called. Because they change views, they must run on the UI thread.
 */
public class MainActivity extends AppCompatActivity {
    public static MainActivity mainContext;
    public Button PB_doItBtn;
    private TextView PB_prj_ausgewaehlt;
    private AutoCompleteTextView PB_Projekt_input;
    private Button PB_clr_ag;
    private TextView PB_ag_ausgewaehlt;
    private AutoCompleteTextView PB_AG_input;
    public Button WEKO_doItBtn;
    private TextView kst_ausgewaehlt;
    private AutoCompleteTextView kst_input;

    public void _loadKostenstellen() {
        SharedPreferences prefs = getSharedPreferences("ACAppWEKO", MODE_PRIVATE);

        int _c = prefs.getInt("ic", 0);
        // Defaults to true when nothing has been stored yet. _saveKostenstellen always stores
        // false.
        Globals._check_ksts = prefs.getBoolean("c", true);

        if (_c > 0) {
            // When the stored count is 0, kostenstellenList is left untouched rather than emptied.
            Globals.kostenstellenList = new String[_c];
            for (int __i=0; __i<_c; __i++) {
                Globals.kostenstellenList[__i] = prefs.getString("i" + __i, "Error");
            }
        }
    }

    public void _saveKostenstellen() {
        SharedPreferences prefs = getSharedPreferences("ACAppWEKO", MODE_PRIVATE);

        int _c = 0;
        if ((Globals.kostenstellenList != null) && (Globals.kostenstellenList.length > 0)) {
            _c = Globals.kostenstellenList.length;
        }

        Globals._check_ksts = false;

        SharedPreferences.Editor editor = prefs.edit();
        // Clearing first removes keys left over from a longer earlier list, so the file holds only
        // the current entries and flag.
        editor.clear();

        editor.putInt("ic", _c);

        for (int x=0; x<_c; x++) {
            String a = Globals.kostenstellenList[x];
            editor.putString("i" + x, a);
        }
        editor.putBoolean("c", Globals._check_ksts);

        // commit() writes synchronously and reports success. The save trigger is set only when the
        // write succeeded.
        if (editor.commit()) {
            Globals.writeToFile_cnt = 11; // Speichern auslösen
        }

        _fillKostenstellen();
    }

    public void _fillKostenstellen() {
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
        // split(" ") returns at least one element, so this always holds. Empty input sets
        // kstnummer to "".
        if (zerlegt.length > 0) {
            Globals.kstnummer = zerlegt[0];
        }
        // The field is locked and the button enabled only for a positive number. kstnummer has
        // already been overwritten even when this check fails.
        if (Funktionen._tryParseInt(Globals.kstnummer) > 0) {
            kst_input.setEnabled(false);
            kst_ausgewaehlt.setText(kst_input.getText());
            kst_input.setVisibility(View.GONE);
            kst_ausgewaehlt.setVisibility(View.VISIBLE);
            WEKO_doItBtn.setEnabled(true);
        }
    }

    public void _loadProjekte() {
        SharedPreferences prefs = getSharedPreferences("ACAppPRJ", MODE_PRIVATE);

        int _c = prefs.getInt("pc", 0);

        if (_c > 0) {
            // The list and the "aktuell" flag change only when at least one project is stored.
            Globals.projekteList = new String[_c];
            for (int __i=0; __i<_c; __i++) {
                Globals.projekteList[__i] = prefs.getString("p" + __i, "Error");
            }
            Globals._projektliste_aktuell = true;
        }
    }

    public void _loadArbeitsgaenge() {
        SharedPreferences prefs = getSharedPreferences("ACAppAG", MODE_PRIVATE);

        int _p = prefs.getInt("pc", 0);

        if (_p > 0) {
            Globals.arbeitsgaengeList = new String[_p][];
            for (int x=0; x<_p; x++) { // Über die Anzahl Projekte...
                // A missing count reads as 0, so a project saved with a null or empty list loads
                // back as an empty array, not null.
                int _ac = prefs.getInt("p" + x + "_ac", 0);
                Globals.arbeitsgaengeList[x] = new String[_ac];
                if (_ac > 0) {
                    for (int y = 0; y < _ac; y++) {
                        // Entries skipped on save because they were null load back as null.
                        String v = prefs.getString("p" + x + "_a" + y, null);
                        Globals.arbeitsgaengeList[x][y] = v;
                    }
                }
            }
        }
    }

    public void _saveProjekte() {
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
        SharedPreferences prefs = getSharedPreferences("ACAppAG", MODE_PRIVATE);

        int _p = 0;
        if ((Globals.arbeitsgaengeList != null) && (Globals.arbeitsgaengeList.length > 0)) {
            _p = Globals.arbeitsgaengeList.length;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();

        editor.putInt("pc", _p);

        for (int x=0; x<_p; x++) { // Über die Anzahl Projekte...
            // Null or empty rows write no "_ac" key at all, and load treats that as 0.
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
                // lastIndexOf gives -1 or an index below s.length(), so the right side is always
                // true and this reduces to cbs > 0. The text from the last '[' on is cut off:
                // "Name_Projekt [32001]" becomes "Name_Projekt " with the trailing space kept. A
                // '[' at index 0, or none at all, keeps the whole string.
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
                if (Globals.arbeitsgaengeList != null) {
                    // Index des Projekts steht in runden Klammern am Ende
                    String[] zerlegt = s.split("\\(");
                    if (zerlegt.length > 0) {
                        // The project index is the text after the last '(' up to the next ')'. For
                        // "Bau (3)", the split gives ["Bau ", "3)"], which yields "3". Because
                        // split always returns at least one element, the length check above never
                        // fails.
                        String ss = zerlegt[zerlegt.length - 1].split("\\)")[0];
                        int _p = Funktionen._tryParseInt(ss);
                        // _p is used directly as an index into arbeitsgaengeList, so it must lie
                        // within that array's bounds.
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
        // If project p has no entries, the adapter and listener of the previously chosen project
        // stay attached and the field is not enabled here.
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
                // The field is enabled only when the first entry is non-null.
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
            // The number is taken from the last '[' up to the next ']'. "Name_AG [23001]" yields
            // "23001"; without a '[', the text up to the first ']' is used.
            String ss = zerlegt[zerlegt.length - 1].split("\\]")[0];
            Globals.projektnummer = ss;
        }
        if (Funktionen._tryParseInt(Globals.projektnummer) > 0) {
            // This also locks the project field when it is still visible at the moment a work step
            // is chosen.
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
        // s must not be null. An empty string changes nothing, including the status flag.
        if (s.length() > 0) {
            Globals.DO_UPDATE_STATUS = false;
            _displayMessage(mainContext, Funktionen._getResourcString(R.string.title_content_Zeitkonten), s, true);
        }
    }

    public static void _updateVerbindungsversuch(String s) {
        if (s.length() > 0) {
            mainContext.mainVerbindungsaufbau.setText(Funktionen._getResourcString(R.string.msg_verbinde, s));
        }
    }

    public static void _updateStatus(String _lastMsg, boolean DO_UPDATE_STATUS) {
        Globals.getInstance();
        Globals._lastMsg = _lastMsg;
        String msg = "";
        String gpsInfo = "";
        mainContext.offlinesendenBtn.setText(Funktionen._getResourcString(R.string.btn_offlinesenden, Globals.offlinebuchungenVorhanden, Globals.offlinebuchungenMax));
        // This tests the parameter, not the Globals field of the same name. The field is only
        // cleared in _updateAbfrageOutput.
        if ((Globals.isConnected) && (DO_UPDATE_STATUS == true)) {
            if ((!Globals.ZE_Status.equals("ZKonlyMODE")) && ((Globals.optionen.oem & 0x01) != 0x01)) {
                if (!Globals.ZE_Status.equals("")) {
                    msg = "\n" + Globals.ZE_Status;
                } else {
                    msg = "\n" + Funktionen._getResourcString(R.string.status_ZE_unbekannt);
                }
            } else {
                msg = "\n";
            }

            // GPS counts as on only when both coordinates are nonzero, so a position exactly on
            // the equator or prime meridian shows as off.
            if ((Globals.Latitude != 0.0) && (Globals.Longitude != 0.0)) {
                gpsInfo = "" + Funktionen._getResourcString(R.string.info_geodaten_an);
            } else {
                if (Funktionen._get_bit_EQ_Byte(Globals.optionen.app_level, 4)) {
                    gpsInfo = "" + Funktionen._getResourcString(R.string.info_geodaten_aus);
                }
            }
            if (!gpsInfo.equals("")) {
                // The ". " separator is added only when msg holds more than the bare newline. "\n"
                // plus gps gives "\n" + gps, while "\nAnwesend" gives "\nAnwesend. " + gps.
                msg += (msg.equals("\n")) ? "" : ". ";
                msg += gpsInfo;
            }

            if (Globals.isAngemeldet) {
                mainContext.logoTextView.setText(Funktionen._getResourcString(R.string.status_online) + ". " + Globals.angemeldetAls + "" + msg + ((!_lastMsg.isEmpty()) ? "\n" + _lastMsg : ""));
                _activateLogin(false);
                if (Globals.lockMenu) {
                    _activateMenu(false);
                } else {
                    _activateMenu(true);
                }
                // The flag is cleared first, so the offline check runs only on the first online
                // status update after a login.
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
                msg = Funktionen._getResourcString(R.string.status_online) + ((!_lastMsg.isEmpty()) ? "\n" + _lastMsg : "");
                mainContext.logoTextView.setText(msg);
                _activateLogin(true);
                _activateOfflinebuchung(false);
                _activateMenu(false);
            }

            // Error level 0 or below gives the online colour, 1 gives level 1, and anything higher
            // gives level 2.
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
                // Values 1 to 7 each select their own last-offline message; any other value falls
                // through to the GE text.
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

            _activateLogin(false);
            _activateOfflinebuchung(false);
            // When offline, the menu stays usable only for a logged-in user whose menu is not
            // locked.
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
        // The kommen view is checked before the DG view. When neither is visible, the values are
        // kept in Globals.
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
        StringBuilder _b = new StringBuilder();
        // Each line loses its trailing spaces and ends with "\n".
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
        StringBuilder _b = new StringBuilder();
        for (int x=0; x<db.length; x++) {
            // Each "\r"-separated line is split on '|'. A line is shown only when it has at least
            // 7 fields and field 4 is not empty.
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
                        // Field 8 is appended only when the line has at least 9 fields.
                        _b.append(db2[8]);
                    }
                    _b.append("<br/>");
                }
            }
        }
        // The fromHtml overload with flags exists only from API 24 (N) on, so older devices use
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mainContext.ZE_Buchungen.setText(Html.fromHtml(_b.toString(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            mainContext.ZE_Buchungen.setText(Html.fromHtml(_b.toString()));
        }
        // Bereich mit den Buchungen einblenden
        mainContext.gruppe_BuchungenHeute.setVisibility(View.VISIBLE);
    }

    public static void _updateOffbuch(String index, String buchungenGesamt) {
        mainContext.offbuchInfo.setText(Funktionen._getResourcString(R.string.status_Buchungen_gesendet, index, buchungenGesamt));
        int i = Funktionen._tryParseInt(index);
        int b = Funktionen._tryParseInt(buchungenGesamt);
        if ((b > 0) && (i < b)) {
            // For example, i=3 and b=8 gives 37.5, which is truncated to 37. A total of 0 or less,
            // or index reaching the total, shows 100.
            mainContext.offbuch_progress.setProgress((int) (100.0/b*i));
        } else {
            mainContext.offbuch_progress.setProgress(100);
        }
    }

    public static void _updateOffbuchOK() {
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
        String msg = "";
        int i = Funktionen._tryParseInt(index);
        int g = Funktionen._tryParseInt(gesamt);
        // Updates are throttled only when the total is over 20. In that case they appear for index
        // up to 10, for every positive multiple of 10, and when index exceeds the total. With
        // gesamt=95, indexes 1–10 and 20, 30 … 90 are shown, but 95 itself is not.
        if (((g > 20) && (i > 0) && (i%10==0)) || (g <= 20) || (i > g) || ((i<=10))) {
            // In the "weko" view the cost-centre message is used whatever kind is.
            if (Globals.activeView.equals("weko")) {
                msg = Funktionen._getResourcString(R.string.status_kst_aktualisiert, index, gesamt);
            } else {
                if (kind == 0) {
                    // For projects, index is shown as a percentage rather than as a count out of
                    // gesamt.
                    msg = Funktionen._getResourcString(R.string.status_projekte_lesen) + " " + index  + "%";
                } else {
                    msg = Funktionen._getResourcString(R.string.status_ag_aktualisiert, index, gesamt);
                }
            }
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
}
