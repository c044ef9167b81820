package de.meldenia.acticonapp;

import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Base activity
 */
public class MainActivity extends AppCompatActivity {

	private void _toggle_Serverzeit_InputEnabled() {
		// The date and time fields are editable only while server time is not chosen, separately
		// for normal bookings and for errands.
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

		// Element 0 is never shown. Elements 1 to 8 fill buttons 1 to 8, and anything past element
		// 8 is ignored. A string made only of ';' splits to an empty array and reaches the error
		// branch.
		String[] list = xmlString.split(";");
		// For the '|' separator this is only reached when the string holds nothing but '|'
		// characters.
		if (list.length <= 0) {
			_updateStatus("Error.", true);
		} 
		else {
			String value;
			if(list.length > 1){
				value = Funktionen._trimEnd(list[1], " ");
				mainContext.btn_zeitk_1.setText(value);
				// A blank entry still sets the text but leaves its button hidden, so the later
				// buttons keep their positions.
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

		String[] list = xmlString.split("\\|");
		if (list.length <= 0) {
			_updateStatus("Error.", true);
		}
		else {
			int idx;
			String value, values[];
			// Element 0 is skipped. Each later piece has the form "idx=value", so "x|0=Tor|3=Nord"
			// labels buttons 1 and 4; pieces without '=' are dropped.
			for(int i=1; i<list.length; i++){
				values = list[i].split("=");
				if(values.length > 1){
					idx = Funktionen._tryParseInt(values[0]);// Idx as integer
					value = Funktionen._trimEnd(values[1], " ");// value of Idx
					if(!value.equals("")){
						// Indices 0 to 9 map to buttons 1 to 10, and any other value falls through
						// the switch. With a repeated index the later piece wins.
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
		// Errand booking also needs a non-empty dienstgaengeList.
		mainContext.DG_doItBtn.setEnabled(enable
				&& (Globals.dienstgaengeList != null && Globals.dienstgaengeList.length > 0));// buchungsbuttons
		mainContext.DG_abbrechenBtn.setEnabled(enable);

		if (Globals.isConnected) { // nur wenn online Buchungen m.g. Neuladen
			mainContext.DG_updateBtn.setEnabled(enable);
		} else
			mainContext.DG_updateBtn.setEnabled(false);
	}

	private static void _parse_barcode_scan_WEKO() {
		if (Globals.kostenstellenList == null
				|| Globals.kostenstellenList.length <= 0)
			return;
		String tx = Globals.__Datum;// ggf. Trennzeichen '|' für vor- und nachkommastellen....
		// An empty scan falls back to the manual input check instead of parsing.
		if (tx.isEmpty() || tx.length() < 1) {
			mainContext._input_check_WEKO();
			return;
		}
		String input = "", outputx = "", afo = "";
		boolean afo_found = false;
		if (tx.contains("|")) { // mit trennzeichen
			String[] tx_arr = tx.split("\\|");
			if (tx_arr.length > 1) {
				// Leading zeros are stripped before matching, so "00123|Lager" gives input "123"
				// and outputx "123 Lager". A code ending in '|' splits into one part and leaves
				// all three fields empty.
				input = tx_arr[0].replaceAll("^[0]+", "");
				outputx = input + " " + tx_arr[1];
				afo = input;
			}
		} else { // ohne trennzeichen
			input = tx.replaceAll("^[0]+", "");
			outputx = input + " ";
			afo = input;
		}

		for (String s : Globals.kostenstellenList) {
			// The trailing space keeps "12" from matching an entry such as "123 Lager".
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
			ag_input = input + ag;
			// längere bezeichnung
			afo = "[" + ag_input + "]";
		}

		int project_index = 0;
		for (String s : Globals.projekteList) {
			if (s.contains("[" + input + "]")) {
				afo_found = true;
				if (s.contains("[")) {
					// Only a "[" after position 0 is cut off, so "Neubau (3) [45]" keeps "Neubau
					// (3) " as the project text; a bracket at the very start is left in place.
					int idx_letter = s.lastIndexOf("[");
					if (idx_letter > 0 && idx_letter < s.length()) {
						s = s.substring(0, idx_letter);
					}
				}
				projekt = s;
				// search project index
				final String[] values = s.split("\\(");
				if (values.length > 0) {
					// The project index is the number in the last "(...)" group of the matched
					// entry, so "Neubau (3) " gives 3, and arbeitsgaengeList must be indexed the
					// same way. If no entry matches, the index stays 0 and the work step lookup is
					// skipped.
					project_index = Funktionen._tryParseInt(values[values.length - 1].split("\\)")[0]);
				}
				break;
			}
		}
		if (afo_found) {
			for (String s : Globals.arbeitsgaengeList[project_index]) {
				// The work step must carry both number and letter, for example "[45B]", while the
				// project list is matched on the number alone, for example "[45]".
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
		mainContext.PB_Projekt_input.setVisibility(View.GONE); // statt input anzeigen
		mainContext.PB_prj_ausgewaehlt.setVisibility(View.VISIBLE);
		mainContext.PB_AG_input.setVisibility(View.GONE); // statt input anzeigen
		mainContext.PB_ag_ausgewaehlt.setVisibility(View.VISIBLE);
		mainContext.PB_clr_ag.setEnabled(false);
	}

	private static void _unlock_prj_menu() {
		if (Globals.projekteList != null && Globals.projekteList.length > 0 && mainContext.PB_Titel.getText()
				.equals(Funktionen._getResourcString(R.string.title_content_Projekt_beginn))) {

			mainContext.PB_Projekt_input.setEnabled(true);// input Projekt
			mainContext.PB_Projekt_input.requestFocus();
			// Servers below version 33 get "." prefilled and no scan button; from 33 on the scan
			// button is shown.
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
		
		// The title decides the mode. On the start title the do button stays off until a project
		// is chosen; on any other title it acts as the stop button and is enabled at once.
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
		// The list can be reloaded only when it is current, the device is connected and the
		// connection quality reaches MINCONNECTQUALITY.
		if (Globals._projektliste_aktuell && Globals.isConnected // projektliste
																	// aktuell
				&& Funktionen.connectionQuality(mainContext) >= Globals.MINCONNECTQUALITY) // nur wenn mind. Qualitaet online ONLINE
			mainContext.PB_updateBtn.setEnabled(true);
		else
			mainContext.PB_updateBtn.setEnabled(false);
	}

	private static void _unlock_weko_menu() {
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

	public static void _updatePBUpdate() {
		mainContext._aktivate_PB_load(false);
	}

	public static void _updateWEKOUpdate() {
		mainContext._aktivate_WEKO_load(false);
	}

	/**
	 * Zeigt gesetzte Kostenstelle an
	 */
	public static void _updateAktuelleKostenstelle(String updateProjektliste) {
		boolean abschluss = false;
		// "getstatus" while online only starts the request and returns without unlocking the menu.
		// The menu is unlocked only when offline or when a result string is passed in.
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

				// A result has the form "current|further": part 0 fills the first line and part 1,
				// if present, the second.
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
		boolean abschluss = false;
		// Like the cost centre version, "getstatus" while online does not unlock the menu here. An
		// empty string means no project is running.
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
		_getLastLocation();
	}

    /**
     * All static methods here reach their views through this field, so it must refer to the
     * running activity before any of them is called.
     */
    public static MainActivity mainContext;

}
