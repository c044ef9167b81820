package de.meldenia.acticonapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class MainActivity extends AppCompatActivity {

    /**
     * Static handle to the running activity. The static methods reach all views through it, so it
     * must be assigned before any of them run.
     */
    public static MainActivity mainContext;
    private Button offbuch_doItBtn;

    Globals g = Globals.getInstance();

    //############## Menü -> Einstellungen ##########################################################
    private TextView userDataSize_del;
    /**
     * All panels are hidden first so exactly one is visible afterwards. This needs mainContext to
     * be set and layoutID to be non-null. The match ignores case, while activeView keeps the id as
     * passed.
     */
    public static void _aktivateContent(String layoutID) {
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

        // The literal "null" is a placeholder that no item title is expected to match. Cases that
        // leave it unchanged end with every navigation item unchecked.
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
            // Any unknown id falls back to the main screen. This also resets the project number
            // and reloads the back-button lock counter.
            default:
                Globals.projektnummer = "0";
                navMenu = Funktionen._getResourcString(R.string.title_content_main);
                Globals.lockBackButtonReset = 0;
                Globals.lockBackButton = Globals.lockBackButtonMax;
                mainContext.content_main.setVisibility(View.VISIBLE);
                break;
        }
        // Checks the navigation item whose title equals navMenu and unchecks all others, so a
        // stale selection never remains.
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
            File file = new File(Globals.OFFLINE_NAME);
            File file_ug = new File(Globals.OFFLINE_NAME + "ug.txt");
            // A main file that is missing while the "ug.txt" copy exists means the previous swap
            // stopped after the delete and before the rename, so the copy is promoted back. If
            // both exist, the copy is stale and is removed.
            if ((file.exists() == false) && (file_ug.exists())) {
                File fileug = new File(Globals.OFFLINE_NAME + "ug.txt");
                File newfile = new File(Globals.OFFLINE_NAME);
                //noinspection ResultOfMethodCallIgnored
                fileug.renameTo(newfile);
            } else if (file_ug.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file_ug.delete();
                // Deletion is tried three ways in turn (plain path, canonical path, then the
                // context's own deleteFile by name). Each step runs only if the file still exists
                // after the one before.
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
                    isr = new InputStreamReader(new FileInputStream(Globals.OFFLINE_NAME));
                    bufferedReader = new BufferedReader(isr);
                    try {
                        //noinspection InfiniteLoopStatement
                        while (true) {
                            receiveString = bufferedReader.readLine();
                            if (receiveString.equals("")) {
                                break;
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
                    // Each line of the main file cancels at most one identical line of the sync
                    // list, because the matched entry is removed from list_g. Example: file A, B,
                    // A with sync list A gives list_neue B, A.
                    for (int i = 0; i < list_file.size(); i++) {
                        String zeile_file = "";
                        zeile_file = array_file[i].toString();
                        boolean found = false;
                        // The array is rebuilt on every pass so that index j still matches list_g
                        // after earlier removals.
                        Object[] array_g = list_g.toArray();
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
                    // The merged result goes to the "ug.txt" copy first. The main file is deleted
                    // only after this write fully succeeds, and a stop between delete and rename
                    // is recovered by the first block on the next run.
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
                        // The sync list is emptied only after the rename has succeeded. If the
                        // swap fails, its entries stay for the next attempt.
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
            InputStreamReader isr = new InputStreamReader(new FileInputStream(Globals.OFFLINE_NAME));
            BufferedReader bufferedReader = new BufferedReader(isr);

            String receiveString;
            List<String> list = new LinkedList<>();
            try {
                //noinspection InfiniteLoopStatement
                while (true) {
                    receiveString = bufferedReader.readLine();
                    if (receiveString.equals("")) {
                        break;
                    }
                    // Each stored line is decrypted before parsing. A line that fails to decrypt
                    // throws and ends reading, so later lines are neither counted nor applied.
                    list.add(Funktionen.Decrypt_and_Base64(receiveString));
                }
            } catch (Exception ignored) {
            }
            bufferedReader.close();

            Object[] array = list.toArray();
            try {
                for (int i = 0; i<list.size(); i++){
                    String zeile = "";
                    zeile = array[i].toString();
                    // Only lines containing "|" count as bookings, but every line of the current
                    // user still updates the presence state below.
                    if (zeile.contains("|")) {
                        anzahlBuchungen += 1;
                    }
                    //Prüfen ob letzte Offlinebuchung von pers-Index in den Stempelzeiten wäre
                    if (zeile.startsWith(Globals.userData._06_persIndex + "")) {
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
            Globals.IS_CONNECTING = false;
            Globals.BLOCK_NAVBAR = true;

            _showWait(false);

            // The pending count is cleared before sending, and the button stays disabled with the
            // wait text while the Client task runs.
            Globals.offlinebuchungenVorhanden = 0;
            _activateOfflinebuchung(false);
            offbuch_doItBtn.setEnabled(false);
            offbuch_doItBtn.setText(Globals.Status_bitte_warten);

            _aktivateContent("offbuch");
            // The thread pool executor lets this task run beside other AsyncTasks instead of
            // queuing behind them on the serial default.
            new Client(Globals.receivedData, "offlinebuchsend").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void _connect() {
        _updateVerbindungsversuch("1");
        Globals.lockMenu = true;
        Globals._lastErrorLevel = 0;
        _updateStatus(Funktionen._getResourcString(R.string.msg_bitte_warten), false);
        _aktivateContent("main");
        // Offline bookings are merged and counted before any connection attempt, so the pending
        // count and presence state are current even when no server is defined.
        _checkOfflinebuchungen();

        if (Globals.SERVER_IS_DEFINED) {
            Globals.isConnected = false;
            Globals.receivedData = "";

            // Any existing socket is closed before a new Client task is started.
            if (g.getSocket() != null) {
                g.socketTrennen();
            }

            Globals.IS_CONNECTING = true;
            Globals.WAIT_SCREEN_SHOWN = true;
            _showWait(true);
            // Without a saved login, every connect starts logged out.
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
        AlertDialog.Builder showMessageBox = new AlertDialog.Builder(context)
                .setTitle(titel)
                .setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Messages are compared by text, so the permission check runs only for the
                        // "define server address" message.
                        if (msg.equals(Funktionen._getResourcString(R.string.msg_Serveradresse_definieren))) {
                            checkReadPhoneStatePermission();
                        }
                    }
                });

        AlertDialog alert = showMessageBox.create();

        alert.show();

        // The message view is looked up after show(), because AlertDialog builds its content views
        // only when shown. Before that, findViewById would find nothing.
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
            // Each successful clear stores its own marker value. When several lists are cleared in
            // one call, the last one to succeed wins.
            if (editor_userData.commit()) {
                //set flag to write setup data with next interval
                Globals.writeToFile_cnt = 15;
            }
            meldungS += Funktionen._getResourcString(R.string.msg_anmeldedaten_entfernt) + " ";
        }
        if (offlinebuchungen) {
            //Offlinedaten entfernen
            try {
                // Opening with append set to false truncates the offline file to zero bytes.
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
                // The list is dropped and rebuilt through _fillDiestgaenge, so the UI shows the
                // emptied state at once.
                Globals.dienstgaengeList = null;
                Globals._check_dienstgaenge = true;
                _fillDiestgaenge();
                meldungS += Funktionen._getResourcString(R.string.msg_DG_list_geloescht) + " ";
            }catch (Exception ignored) {
                meldungS += Funktionen._getResourcString(R.string.err_DG_list_loeschen) + " ";
            }
        }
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

        _updateStatus(meldungS, true);
    }

    private void _getUserDataSize() {

        File file = new File(this.getApplicationInfo().dataDir + "/" + "shared_prefs/");

        StatFs s = null;
        try {
            s = new StatFs(file.getPath());
        }catch (Exception ignored) {
        }
        // The totals are reset before summing, so repeated calls do not accumulate.
        Globals.blockSize = 0;
        Globals._userdatasize = 0;
        Globals.finalSize = 0;

        if (s != null) {
            // getBlockSizeLong exists only from API 18. Older devices use the int variant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Globals.blockSize = s.getBlockSizeLong();
            } else {
                Globals.blockSize = (long) s.getBlockSize();
            }

            // The directory check guards list(), which yields no entries for a path that is not a
            // directory. If StatFs failed, all sizes stay zero.
            if (file.isDirectory()) {
                String[] children = file.list();
                for (String aChildren : children) {
                    Globals._userdatasize += new File(file, aChildren).length();
                    // Each file is rounded up to whole blocks. Example: 5000 bytes with 4096-byte
                    // blocks gives 2 blocks, while the byte total shows as 4.88 KB.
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

    /**
     * Called again after invalidateOptionsMenu. Returning false hides the menu while the socket is
     * busy, the nav bar is blocked, or the wait screen is shown.
     */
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

}
