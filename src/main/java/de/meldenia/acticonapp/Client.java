/*
 * Runs one server command per task instance on a background thread over the shared socket kept in
 * Globals, and passes the results to MainActivity. The constructor stores a lower-cased command.
 * doInBackground holds Globals.SOCKET_LOCK while doWork compares that command against fixed
 * strings and runs the matching branch: connect handshake, host time, list downloads, bookings,
 * account queries, door opener or resending offline bookings. Every exchange goes through
 * _sendData and then _getData, or ReceiveLoop for answers split over several frames, which all
 * read and write the streams stored in Globals. Status text and UI actions travel as string arrays
 * through publishProgress to onProgressUpdate, where the second element picks the MainActivity
 * call. Bookings made while offline and logged in are encrypted and appended to
 * Globals.OFFLINE_NAME, and the offlinebuchsend command replays them later.
 */
package de.meldenia.acticonapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class Client extends AsyncTask<Object, Object, String> {

    /**
     * Singleton fetched in the constructor; used only for the socket, its streams and
     * socketTrennen, while settings and flags are read through the static members of Globals.
     */
    private Globals globals = null;


    //DataOutputStream ausgehend zum Server
    private String send = "";// muss gesendet werden
    /**
     * The constructor seeds this with the first argument, and doInBackground returns whatever it
     * holds at the end, so a command that never reads from the server returns its own first
     * argument. The connect branch ends it as "ONLINE" or "OFFLINE" on most paths.
     */
    private String response = ""; // kommt vom Server
    /**
     * Lower-cased command from the second constructor argument; with a single argument it stays
     * empty, matches no branch in doWork, and the task only toggles the busy flag.
     */
    private String befehl = "";
    /**
     * Last non-empty payload passed to _sendData; ReceiveLoop checks its prefix to decide whether
     * incoming frames must be decrypted.
     */
    private String sendReq = "";

    /**
     * Every parsed setting is narrowed to byte before it is stored, so values above 127 wrap to
     * negative numbers, for example 200 becomes -56.
     */
    private int recivedValue; // temporär gespeicherter empfangener Wert
    /**
     * Shared by every branch and helper; it holds the most recent split and is also read by the
     * catch blocks of the HOSTTIME exchanges to build their error text.
     */
    private String[] responseSplit;
    private static final String TAG = "Debugmsg_Client";

    /**
     * Callback that doWork and its helpers use for all UI feedback. The first string is the status
     * text or payload, the optional second string is an action key decoded in onProgressUpdate,
     * and a third string carries an extra value such as a total count or a time.
     */
    public abstract class UpdateResult {
        public abstract void updateStatus(String... result);
    }


    //--------------- Konstruktor ----------------

    Client(String... params) {
        // The first argument is required; calling the constructor with no arguments makes
        // params[0] throw ArrayIndexOutOfBoundsException.
        this.globals = Globals.getInstance();
        response = params[0];
        if (params.length > 1) {
            // Lower-casing makes command matching case-insensitive, so "Connect" and "CONNECT"
            // both reach the connect branch.
            befehl = params[1].toLowerCase();
        } else {
            befehl = "";
        }
    }

    //--------------- Methoden ----------------

    private void _try_connect() {
        // The host lookup comes first, so an unresolvable server name throws at once and the catch
        // leaves isConnected false without touching the streams.
        try {
            InetAddress.getByName(Globals.SERVERIP);

            // setSocket(true) is called before any getSocket() use below, so the streams are built
            // from the socket the shared Globals instance now holds.
            globals.setSocket(true);

            // Old readers and the writer are closed and nulled before new ones are attached, so no
            // stream from an earlier connection survives a reconnect.
            if (globals.getBufferedReader() != null) {
                globals.getBufferedReader().close();
                globals.setBufferedReader(null);
            }
            if (globals.getBinReader() != null) {
                globals.getBinReader().close();
                globals.setBinReader(null);
            }
            if (globals.getBufferedWriter() != null) {
                globals.getBufferedWriter().close();
                globals.setBufferedWriter(null);
            }
            //--------------- set Lesesocket ----------------
            globals.setBufferedReader(new BufferedReader(new InputStreamReader(globals.getSocket().getInputStream())));
            // Both readers wrap the same socket input stream: spReceive and FlushAll read through
            // the BufferedReader, and _getData reads through this DataInputStream. Bytes already
            // pulled into the BufferedReader's internal buffer are not seen again by the
            // DataInputStream.
            globals.setBinReader(new DataInputStream(globals.getSocket().getInputStream()));

            //--------------- set Schreibsocket ----------------
            globals.setBufferedWriter(new DataOutputStream(globals.getSocket().getOutputStream()));

            // Set only after all three streams exist; any exception from lookup, socket or stream
            // creation lands in the catch and clears the flag instead.
            Globals.isConnected = true;
        } catch (Exception e) {
            Globals.isConnected = false;
            e.printStackTrace();
        }
    }


    /**
     * Runs the command stored in befehl. Each else-if compares the command against a fixed
     * literal, and an unknown command or "connect" with an existing socket matches nothing, so
     * only the busy flag is raised and lowered. The flag is set here and cleared at the end and on
     * every early return inside this method. newValue and msg are per-branch scratch values, and
     * msg is sent as the final status text of most branches.
     */
    private void doWork(UpdateResult ur) {
        String newValue = "";
        String msg = "";
        Globals.isSocketBusy = true; // Main Activity locks itself if isSocketBusy is true
        MainActivity.mainContext._updateOptionsMenu();

        // Marks whether the server delivered a usable answer, such as host time or booking data;
        // branches use it to choose the fallback path.
        boolean resFound = false;

        // Cleared for every command; the branches raise it to 1 when a booking reply carries a »
        // note and to 2 when a request fails.
        Globals._lastErrorLevel = 0;

        // The handshake only runs when no socket exists yet; with a socket already present,
        // "connect" falls through the whole chain and does nothing.
        if (befehl.equals("connect") && globals.getSocket() == null) {
            //--------------- Socket anlegen ----------------
            ur.updateStatus(Globals.ZE_Status_verbinde, "dontCheck");

            // SERVER_QUALITY_OLD starts at -1 so the first quality check in _sendData always sees
            // a change and sends VS8:DATA. Quality checking stays off during the handshake, so no
            // extra VS8 exchange or receive-buffer flush is mixed into the login messages.
            Globals.SERVER_QUALITY = 0;
            Globals.SERVER_QUALITY_OLD = -1;
            Globals._check_connectionQuality = false;
            _try_connect();//Socket anlegen
            if (Globals.isConnected) {

                // While this flag is set, _getData tolerates Globals.maxErstReadversuche failed
                // reads instead of maxReadversuche; _getData also clears the flag itself after its
                // loop.
                Globals.TRY_CONNECTING = true; // mehr Leseversuche beim Verbindungsaufbau
                response = _getData(false);
                Globals.TRY_CONNECTING = false;
                // Characters 1 to 4 of the greeting are parsed as the socket size when the
                // greeting has at least 6 characters. For example, "X1500 LOGID=42" gives "1500"
                // and a size of 1500. A shorter greeting parses "0", which makes _sendData write
                // nothing and _getData fall back to 1023-byte reads.
                Globals.MISC_SOCKSIZE = Funktionen._tryParseInt(response.length() >= 6 ? response.substring(1, 5) : "0");
                // When the size was still 0, the greeting read above took at most 1023 bytes, so
                // the rest of a larger frame is drained here. For example, a size of 2048 flushes
                // 1025 bytes.
                if (Globals.MISC_SOCKSIZE > 1023) {
                    FlushAll(Globals.MISC_SOCKSIZE - 1023);
                }
                Globals._IsRandomID = false; // erst true, wenn Randomid erhalten
                boolean loginSend; // erst true, wenn Login erhalten


                // Challenge login: the number after the last '=' is XORed with a fixed constant,
                // encrypted and returned. For example, "LOGID=5" yields 5 ^ 0x2991c = 170265.
                // _IsRandomID also makes ReceiveLoop decrypt certain later replies.
                if (response.contains("LOGID")) {
                    Globals._IsRandomID = true;
                    send = "";
                    String[] temp = response.split("\\=");
                    send = "LOGID=" + (Funktionen._tryParseInt(temp[temp.length - 1]) ^ 0x2991c);
                    send = Funktionen.Encrypt(send);
                    _sendData(send);

                    // A 100 ms pause gives the server time to answer before the confirmation is
                    // read.
                    Globals._sleep(100);
                    response = _getData(false);// Rückmeldung von Server

                    // A reply without "OK" only clears isConnected, and loginSend still becomes
                    // true. The version step below then runs against a closed connection: _getData
                    // returns "", the server version parses as 0, and the minimum-version check
                    // ends the handshake.
                    if (!response.contains("OK")) {
                        Globals.isConnected = false;
                    }
                    loginSend = true;
                } else if (response.contains("LOGIN")) {
                    Globals._IsRandomID = false;
                    send = "LOGID=YOUR_LOGIN_SECRET";
                    send = Funktionen.Encrypt(send);

                    _sendData(send);

                    Globals._sleep(100);
                    response = _getData(false);// Rückmeldung von Server

                    if (!response.contains("OK")) {
                        Globals.isConnected = false;
                    }
                    loginSend = true;
                } else {
                    // Neither login marker arrived, so the socket is closed, the UI is told about
                    // a second connection attempt, and the client reconnects with the standard
                    // size to ask the server for its size with "SOCKSIZE".
                    globals.socketTrennen();
                    ur.updateStatus("2", "updateverbindungsversuch");
                    Globals.MISC_SOCKSIZE = 1023; // retry mit Standard
                    Globals._sleep(500);
                    _try_connect();
                    loginSend = false;

                    if (Globals.isConnected) {
                        send = "SOCKSIZE";
                        _sendData(send);

                        response = _getData(false);// Rückmeldung von Server

                        // The reply is expected as "SOCKSIZE:n", and the number after the first
                        // colon becomes the size. For example, "SOCKSIZE:1023" gives 1023. A reply
                        // without "SOCKSIZE" leaves loginSend false, and the block below ends the
                        // handshake.
                        if (response.contains("SOCKSIZE")) { // z.B. 1023
                            int d = response.indexOf(":") + 1;
                            if (d >= 0) {
                                Globals.MISC_SOCKSIZE = Funktionen._tryParseInt(response.substring(d));
                                loginSend = true;
                            } else {
                                loginSend = false;
                            }
                        }
                        // A size of 0 or less or a missing login ends the connect attempt: the
                        // socket is closed, the logid error text becomes the status, and the task
                        // result becomes "OFFLINE".
                        if (Globals.MISC_SOCKSIZE <= 0 || !loginSend) {
                            Globals.isConnected = false;
                            globals.socketTrennen();
                            msg = Funktionen._getResourcString(R.string.err_logid);
                            response = "OFFLINE";
                        }
                    }
                }//Ende if-else
                //--------------- Versionsinfo ----------------
                if (loginSend) {
                    // From here on, _sendData checks the connection quality before each send and
                    // reports a changed value to the server with VS8:DATA.
                    Globals._check_connectionQuality = true;
                    //--------------- Version ----------------
                    Globals.SERVERVERS_PfSt = 0;
                    Globals.SERVERVERS_3 = 0;
                    // The version reply is split on '|' and its second field on '.'. For example,
                    // "VERSIONSINFO|5.12.140" stores "5.12.140", SERVERVERS_PfSt 12 and
                    // SERVERVERS_3 140. Fewer than three dot parts leave both numbers at 0.
                    send = "VERSIONSINFO";
                    _sendData(send);
                    Globals.SERVERVERS = _getData(false);

                    if (Globals.SERVERVERS.contains("VERSIONSINFO")) {
                        responseSplit = Globals.SERVERVERS.split("\\|");
                        if ((responseSplit.length - 1) >= 1) {
                            Globals.SERVERVERS = responseSplit[1];
                            String[] versionSplit = Globals.SERVERVERS.split("\\.");
                            if ((versionSplit.length - 1) >= 2) {
                                Globals.SERVERVERS_PfSt = Funktionen._tryParseInt(versionSplit[1]);
                                Globals.SERVERVERS_3 = Funktionen._tryParseInt(versionSplit[2]);
                            }
                        }
                    }
                    // A third version part below the minimum, including 0 from a missing or
                    // unparsable reply, aborts the connection. The busy flag is cleared by hand
                    // because this return skips the end of doWork.
                    if (Globals.SERVERVERS_3 < Globals.MIN_SERVERVERS_3) {
                        Globals.isConnected = false;
                        Globals.IS_CONNECTING = false;
                        response = "OFFLINE";
                        globals.socketTrennen();
                        ur.updateStatus(Funktionen._getResourcString(R.string.err_min_Serverversion, Globals.SERVERVERS_3, Globals.MIN_SERVERVERS_3));

                        Globals.isSocketBusy = false;
                        MainActivity.mainContext._updateOptionsMenu();
                        return;
                    }
                    //--------------- Sprache ----------------
                    newValue = Locale.getDefault().getLanguage().toUpperCase();
                    if (!newValue.equals("DE"))
                        newValue = "EN";
                    send = "VS8:LANG:" + newValue;
                    _sendData(send);
                    response = _getData(false);

                    //--------------- Einstellungen lesen----------------
                    send = "READCFG:24,149,132,31,23,32,121,136";

                    // Requests eight settings in one reply of '|'-separated key=value pairs, read
                    // in request order into the optionen fields. If the reply has fewer than eight
                    // fields, all options keep their previous values.
                    _sendData(send);

                    response = _getData(false);

                    responseSplit = response.split("\\|");
                    if (responseSplit.length > 7) {
                        String[] mySplit = responseSplit[0].split("\\=");

                        if (mySplit.length > 1) {
                            // The value after the first '=' is parsed; a field without '=' sets
                            // the option to 0.
                            recivedValue = Funktionen._tryParseInt(mySplit[1]);
                            Globals.optionen.ze = (byte) recivedValue;
                        } else {
                            Globals.optionen.ze = 0;
                        }

                        mySplit = responseSplit[1].split("\\=");

                        if (mySplit.length > 1) {
                            recivedValue = Funktionen._tryParseInt(mySplit[1]);
                            Globals.optionen.pc_workflow = (byte) recivedValue;
                        } else {
                            Globals.optionen.pc_workflow = 0;
                        }


                        mySplit = responseSplit[2].split("\\=");

                        if (mySplit.length > 1) {
                            recivedValue = Funktionen._tryParseInt(mySplit[1]);
                            Globals.optionen.app_level = (byte) recivedValue;
                        } else {
                            Globals.optionen.app_level = 0;
                        }
                        // location_allowed follows bit 4 of app_level as tested by
                        // _get_bit_EQ_Byte, so it is recomputed on every connect.
                        Globals.location_allowed = Funktionen._get_bit_EQ_Byte(Globals.optionen.app_level, 4);


                        mySplit = responseSplit[3].split("\\=");
                        // The project option is only taken from the reply when bit 2 of app_level
                        // passes; otherwise it is forced to 0 whatever the server sent.
                        if (Funktionen._get_bit_EQ_Byte(Globals.optionen.app_level, 2) && mySplit.length > 1) {
                            recivedValue = Funktionen._tryParseInt(mySplit[1]);
                            Globals.optionen.projekt = (byte) recivedValue;
                        } else {
                            Globals.optionen.projekt = 0;
                        }

                        mySplit = responseSplit[4].split("\\=");

                        if (mySplit.length > 1) {
                            recivedValue = Funktionen._tryParseInt(mySplit[1]);
                            Globals.optionen.zk = (byte) recivedValue;
                        } else {
                            Globals.optionen.zk = 0;
                        }

                        mySplit = responseSplit[5].split("\\=");

                        if (mySplit.length > 1) {
                            recivedValue = Funktionen._tryParseInt(mySplit[1]);
                            Globals.optionen.kostenstelle = (byte) recivedValue;
                        } else {
                            Globals.optionen.kostenstelle = 0;
                        }

                        mySplit = responseSplit[6].split("\\=");

                        if (mySplit.length > 1) {
                            recivedValue = Funktionen._tryParseInt(mySplit[1]);
                            Globals.optionen.mobile_ze = (byte) recivedValue;
                        } else {
                            Globals.optionen.mobile_ze = 0;
                        }


                        mySplit = responseSplit[7].split("\\=");

                        if (mySplit.length > 1) {
                            recivedValue = Funktionen._tryParseInt(mySplit[1]);
                            Globals.optionen.oem = (byte) recivedValue;
                        } else {
                            Globals.optionen.oem = 0;
                        }
                    }


                    Globals.ServerinfoSaved = false;

                    // Without bit 1 of app_level the connection is refused with the
                    // missing-licence message. Like the version check, this return clears the busy
                    // flag itself.
                    if (!Funktionen._get_bit_EQ_Byte(Globals.optionen.app_level, 1)) {
                        Globals.isConnected = false;
                        Globals.IS_CONNECTING = false;
                        ur.updateStatus(Funktionen._getResourcString(R.string.err_keine_applizenz));
                        response = "OFFLINE";
                        globals.socketTrennen();

                        Globals.isSocketBusy = false;
                        MainActivity.mainContext._updateOptionsMenu();
                        return;
                    }
                    // A connection lost during the steps above, for example after a login without
                    // "OK", is closed here, yet the result string is still set to "ONLINE".
                    if (!Globals.isConnected) globals.socketTrennen();
                    response = "ONLINE";
                }//Ende if login send

            }
            Calendar angemeldetBis = Calendar.getInstance();
            angemeldetBis.setTime(new Date());

            angemeldetBis.add(Calendar.HOUR_OF_DAY, -6);

            //------------ nächster OnPostexecute:
            if (Globals.isConnected && Globals._check_dienstgaenge) { // wenn Liste fehlt
                // Exactly one follow-up flag is raised: fetching the service-trip list when
                // connected and the list is flagged as missing, otherwise auto-login when
                // connected and logged in, otherwise the location listener start with the menu
                // unlocked.
                Globals.DO_DIENSTGANGHOLEN = true;
            } else if (Globals.isConnected && Globals.isAngemeldet) {
                Globals.DO_AUTOLOGIN = true;
            } else {//unangemeldet starten
                Globals.DO_LOCATIONLISTENER = true;
                Globals.lockMenu = false;
            }

            // msg stays empty on a successful handshake and carries the logid error when the size
            // query failed.
            ur.updateStatus(msg);

        } else if (befehl.equals("anmelden")) {
            // The anmelden command talks to no server and only clears the status text.
            ur.updateStatus("");
        } else if (befehl.equals("gettimestamp")) {
            /*
            * Empfangen von Host- Datum Uhrzeit
            * */
            boolean dateTimeOkay = false;
            msg = "";
            // Host time is only requested on an open connection; otherwise the local-time fallback
            // below runs directly.
            if (globals.getSocket() != null && Globals.isConnected) {
                    try {
                        // The booking dialog is locked with "false" while the exchange runs and
                        // unlocked with "true" at the end of this branch on every path.
                        ur.updateStatus(Globals.Status_bitte_warten);
                        ur.updateStatus("false", "unlockbuchungsdialog");

                        //Zeitabgleich mit Server
                        send = "HOSTTIME";

                        // _sendData returns false only after an exception, and it has already
                        // closed the socket by then. One more read decides between the "closed"
                        // and the "lost" message, depending on whether the text contains "close".
                        if (!_sendData(send)) {
                            response = _getData(false);
                            if (response.toLowerCase().contains("close"))
                                msg = Funktionen._getResourcString(R.string.err_verbindung_getrennt);
                            else
                                msg = Funktionen._getResourcString(R.string.err_verbindung_verloren);
                        } else {
                            response = _getData(false);
                            // The reply is split on spaces and must have at least four parts
                            // starting with "HOSTTIME": the third part is the date and the fourth
                            // the time, and both are passed with the timestamp key.
                            responseSplit = response.split(" ");

                            if (responseSplit.length > 3 && responseSplit[0].equals("HOSTTIME")) {
                                // ------------- Host-Datum ---------------
                                newValue = responseSplit[2];
                                ur.updateStatus(newValue, "timestamp", responseSplit[3]);
                                dateTimeOkay = true;
                            }
                        }

                    } catch (Exception e) {
                        if (responseSplit.length > 3) {
                            msg = Funktionen._getResourcString(R.string.err_hosttime) + " " + responseSplit[2] + " " + responseSplit[3];
                        } else {
                            msg = Funktionen._getResourcString(R.string.err_hosttime);
                        }
                    }

            }

            // Local fallback: the pattern "dd.MM.yyyy HH:mm:ss" puts the space at index 10 of a
            // 19-character string, so the date is substring(0, 10) and substring(11, 16) gives
            // HH:mm. The guard skips the update if the text is ever shorter.
            if (!dateTimeOkay) {
                Date time = new Date();
                String t = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).format(time);
                int Pos = t.indexOf(" ");
                if (!(Pos < 10) && t.length() >= 16) {
                    ur.updateStatus(t.substring(0, Pos), "timestamp", t.substring(Pos + 1, Pos + 6));
                    newValue = t.substring(0, Pos);
                }
            } else if (((Globals.optionen.oem & 1) == 0) && Globals._getBuchungen) { // für -Vereins- Version deaktiviert
                Globals._getBuchungen = false;
                if (globals.getSocket() != null && Globals.isConnected) {
                    try {
                        send = "READBUCHKG\u00a9" + Globals.userData._06_persIndex + "|" + newValue + "|" + newValue;
                        if (_sendData(send)) {
                            // ReceiveLoop gathers frames until STOP-SEND, so a multi-frame booking
                            // list arrives as one CR-separated string; an empty result posts
                            // nothing.
                            response = ReceiveLoop(ur);

                            if (response.length() > 0) {
                                ur.updateStatus(response, "readbuch");
                            }
                        } else {
                            response = _getData(false);
                            if (response.toLowerCase().contains("close"))
                                msg = Funktionen._getResourcString(R.string.err_verbindung_getrennt);
                            else
                                msg = Funktionen._getResourcString(R.string.err_verbindung_verloren);
                        }
                    } catch (Exception e) {
                        // The marker is appended to any earlier message instead of replacing it.
                        msg += "\nERR:READBUCH";
                    }
                }
            }
            ur.updateStatus(msg);
            ur.updateStatus("true", "unlockbuchungsdialog");
        } else if (befehl.equals("getwachebuch")  ) {
            // Unlike gettimestamp, this branch never asks the server for time; the local date is
            // used for both slots of the READBUCHWR request, and the Wache buttons stay disabled
            // until the final status.
            msg = "";
            ur.updateStatus(Globals.Status_bitte_warten);
            ur.updateStatus("false", "activateWacheButtons");
            if (globals.getSocket() != null && Globals.isConnected) {
                try {
                    // zuerst lokales Datum holen:
                    Date time = new Date();
                    String t = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).format(time);
                    int Pos = t.indexOf(" ");
                    if (!(Pos < 10) && t.length() >= 16) {
                        ur.updateStatus(t.substring(0, Pos), "timestamp", t.substring(Pos + 1, Pos + 6));
                        newValue = t.substring(0, Pos);
                    }

                    send = "READBUCHWR\u00a9" + Globals.userData._06_persIndex + "|" + newValue + "|" + newValue;
                    if (_sendData(send)) {
                        // resFound only becomes true for a non-empty answer, and the data is
                        // posted after the buttons are re-enabled, so the UI handles it with the
                        // buttons active.
                        response = ReceiveLoop(ur);// WICHTIG: Warten bis alle gekommen

                        if (response.length() > 0) {
                            resFound = true;
                        }
                    } else {
                        response = _getData(false);
                        if (response.toLowerCase().contains("close"))
                            msg = Funktionen._getResourcString(R.string.err_verbindung_getrennt);
                        else
                            msg = Funktionen._getResourcString(R.string.err_verbindung_verloren);
                    }

                } catch (Exception e) {
                    // Plain assignment: an exception replaces any earlier message instead of
                    // extending it.
                    msg = "\nERR:READBUCH";
                }
            }
            ur.updateStatus(msg);
            ur.updateStatus("true", "activateWacheButtons");

            if (resFound) {
                ur.updateStatus(response, "readbuchwg");
            }

        } else if (befehl.equals("uptdienstgaenge")) {
            //------------------ Update Dienstgaenge --------------------
            ur.updateStatus(Globals.Status_bitte_warten);
            // No socket check here: when offline, _sendData and _getData skip the socket and
            // _getDienstgaenge parses an empty reply into an empty list.
            _getDienstgaenge(ur);
            // The button set to re-enable depends on the active view: mobile views get their
            // action buttons back, all others get OK and Cancel.
            if (Globals.activeView.equals("mobileze") || Globals.activeView.equals("mzeaktion")) {
                ur.updateStatus("", "activatemzeac");
            } else {
                ur.updateStatus("", "activateokcncl");
            }

            Globals.lockMenu = false;

            ur.updateStatus(Funktionen._getResourcString(R.string.msg_dienstgaenge_aktualisiert));

        } else if (befehl.equals("getdienstgaenge")) {
            //------------------ Update Dienstgaenge --------------------
            ur.updateStatus(Globals.Status_bitte_warten);

            if (globals.getSocket() != null && Globals.isConnected) {
                // oem bit 0 decides: clear means download the service-trip list, set means the
                // list is cleared. The two tests together cover every value.
                if ((Globals.optionen.oem & 1) == 0) {
                    _getDienstgaenge(ur);
                } else if ((Globals.optionen.oem & 1) == 1) {
                    Globals.dienstgaengeList = null;
                }


                // Auto-login follows when the user is logged in; otherwise the menu is unlocked
                // and the connecting state ends here.
                if (Globals.isConnected && Globals.isAngemeldet) {
                    Globals.DO_AUTOLOGIN = true;
                } else {
                    Globals.lockMenu = false;
                    Globals.IS_CONNECTING = false;
                }
                ur.updateStatus(Funktionen._getResourcString(R.string.msg_dienstgaenge_aktualisiert));
            } else {
                Globals.lockMenu = false;
                ur.updateStatus("");
            }

        } else if (befehl.equals("getksts")) {
            //------------------ Update Kostenstellen --------------------
            ur.updateStatus(Globals.Status_bitte_warten);

            if (globals.getSocket() != null && Globals.isConnected) {
                //KST-d	        Aktive Innen-Kostenstellen lesen

                if (Globals.SERVERVERS_3 >= 133) {
                    send = "KST-d";
                } else {
                    send = "KST-D";
                }
                _sendData(send);

                response = ReceiveLoop(ur);
                // Trailing CRs are removed and the rest is split into lines, each holding '|'
                // fields with the name first and the number second. Only numbers that parse above
                // 0 are kept, as "number name ."; for example, "Lager|12" becomes "12 Lager .".
                // Globals.kstnummer is overwritten by every line with two fields, so it ends with
                // the last line's number.
                responseSplit = Funktionen._trimEnd(response, "\r").split("\\r");
                int split_cnt = responseSplit.length;

                if (split_cnt > 0) {
                    List<String> rebuild_ksts = new ArrayList<String>();
                    int iCnt = 0;
                    while (iCnt < split_cnt) {
                        String[] col = responseSplit[iCnt].split("\\|");

                        if (col.length > 1) {
                            Globals.kstnummer = col[1];
                            if (Funktionen._tryParseInt(Globals.kstnummer) > 0) {
                                // nur echte Stellen hinzufügen:
                                rebuild_ksts.add(col[1] + " " + col[0] + " .");
                            }
                        }
                        iCnt++;
                        // Progress is reported once per line, with the line total as the third
                        // value.
                        ur.updateStatus("" + iCnt, "updateloadstat", "" + split_cnt);
                    }
                    // The array is rebuilt from scratch, so cost centres that disappeared on the
                    // server also disappear locally.
                    Globals.kostenstellenList = new String[rebuild_ksts.size()];
                    Globals.kostenstellenList = rebuild_ksts.toArray(Globals.kostenstellenList);

                } else {
                    Globals.kostenstellenList = null;
                }

                // The UI thread persists the new list when it handles "saveksts".
                ur.updateStatus("", "saveksts");

                // Auto-login only follows when isNeuAnmelden is set; otherwise the menu is simply
                // unlocked.
                if (Globals.isConnected && Globals.isNeuAnmelden) {
                    Globals.DO_AUTOLOGIN = true;
                } else {
                    Globals.lockMenu = false;
                }
                Globals._wekoUpdateMsg = Funktionen._getResourcString(R.string.msg_ksts_aktualisiert);
                ur.updateStatus(Globals._wekoUpdateMsg);
            } else {
                Globals.lockMenu = false;
                ur.updateStatus("");
            }

            // "wekoupdateok" is posted on both paths, so the cost-centre screen always leaves its
            // updating state.
            ur.updateStatus("", "wekoupdateok");

        } else if (befehl.equals("getprojekte")) {
            //------------------ Update Projekte --------------------
            ur.updateStatus(Globals.Status_bitte_warten);
            if (globals.getSocket() != null && Globals.isConnected) {
                // Chunksize für den Empfang der Projekttabelle setzen
                send = "VS8:TAB" + (Globals.SERVER_QUALITY + 10);
                _sendData(send);
                _getData(false); // Empfangsspeicher löschen

                // -1 is appended directly, giving the request "PRJTAB-1".
                int rec_sort_t = -1;

                //PRJTAB-1	 Nur Projekte
                send = "PRJTAB" + rec_sort_t;

                _sendData(send);


                response = ReceiveLoop(ur);
                responseSplit = Funktionen._trimEnd(response, "\r").split("\\r");

                // Chunksize zurücksetzen
                send = "VS8:DATA" + (Globals.SERVER_QUALITY);
                // The normal data chunk setting is restored right after the table arrives, and its
                // reply is discarded, before parsing starts.
                _sendData(send);
                _getData(false); // Empfangsspeicher löschen

                int split_cnt = responseSplit.length;

                List<String> rebuild_prjnames = new ArrayList<String>();

                List<List<String>> rebuild_sub_items = new ArrayList<List<String>>();

                // Lines carry '|' fields: a code, the project and the work step. Consecutive lines
                // with the same project form one group, and Pnumber stays aligned with the
                // position in rebuild_prjnames. For example, "A1|P|S1", "A2|P|S2", "B1|Q|S3" give
                // "P (0) . [A]" with "S1 [A1] (0) ." and "S2 [A2] (1) .", then "Q (1) . [B]" with
                // "S3 [B1] (0) .". A project that reappears later after another one becomes a
                // separate entry.
                if (split_cnt > 0) {
                    String projektPrevious = ""; // für Vergleich gleicher Projekte
                    int iCnt = 0;
                    int Anumber = 0;
                    int Pnumber = 0;

                    while (iCnt < split_cnt) {
                        // NUL padding from fixed-size frames is removed before splitting, so it
                        // cannot end up inside the last field.
                        String[] col = Funktionen._removeAll(responseSplit[iCnt], "\0").split("\\|");
                        if (col.length > 2) {
                            String projekt = col[1];

                            if (!projekt.equals(projektPrevious)) {
                                if (!projektPrevious.equals("")) {
                                    Pnumber++;
                                }
                                String new_prjname = projekt + " (" + Pnumber + ") .";
                                if (col[0].length() > 1) {
                                    new_prjname += " [" + col[0].substring(0, col[0].length() - 1) + "]";
                                }
                                rebuild_prjnames.add(new_prjname);
                                rebuild_sub_items.add(new ArrayList<String>());
                                Anumber = 0;
                            }
                            String arbeitsgang = col[2] + " [" + col[0];
                            String preName = arbeitsgang + "] (" + Anumber + ") .";
                            rebuild_sub_items.get(Pnumber).add(preName);
                            projektPrevious = projekt;
                        }
                        iCnt++;
                        ur.updateStatus("" + iCnt, "updateloadstat", "" + split_cnt);
                        Anumber++; // Arbeitsgang
                    }

                }
                // After a dropped connection the previous lists are kept untouched and only the
                // lost-connection message is shown.
                if (!Globals.isConnected) { // Verbindung lief in Abbruch
                    ur.updateStatus(Funktionen._getResourcString(R.string.err_verbindung_verloren));
                } else {
                    // Both lists are replaced together, so every project index matches its row of
                    // work steps.
                    Globals.projekteList = new String[rebuild_prjnames.size()];
                    rebuild_prjnames.toArray(Globals.projekteList);

                    Globals.arbeitsgaengeList = new String[rebuild_sub_items.size()][];
                    for (int iCnt = 0; iCnt < rebuild_sub_items.size(); iCnt++) {
                        List<String> tsl = rebuild_sub_items.get(iCnt);
                        Globals.arbeitsgaengeList[iCnt] = tsl.toArray(new String[tsl.size()]);
                    }
                    ur.updateStatus("", "saveprojekte");
                    ur.updateStatus("", "savearbeitsgaenge");
                    Globals._prjUpdateMsg = Funktionen._getResourcString(R.string.msg_projekte_aktualisiert);
                    // An empty project list switches the message to "no projects".
                    if (Globals.projekteList == null || Globals.projekteList.length == 0)
                        Globals._prjUpdateMsg = Funktionen._getResourcString(R.string.msg_keineProjekte);
                    ur.updateStatus(Globals._prjUpdateMsg);
                }
                if (split_cnt > 0)  Globals._projektliste_aktuell = true;
                else  Globals._projektliste_aktuell = false;

                ur.updateStatus("", "pbupdateok");
            } else {// kein Socket
                ur.updateStatus("");
            }
        } else if (befehl.equals("getcurrentprj")) {
            String pStr = "";
            ur.updateStatus(Globals.Status_bitte_warten);
            // SYSDATA is fetched only once per session; the cached flags decide later requests.
            if (Globals.__FDatei == null) {  _getFDatei(); }

                // The label lets a malformed record break out of the whole if-block. pStr then
                // stays empty, so one bad record discards every record parsed before it.
                loop:
                if (globals.getSocket() != null && Globals.isConnected) {
                    // In the mobile views the request carries "$" plus the person index taken from
                    // mobileZE_send; otherwise the card number is appended directly.
                    send = "LASTPRJ";
                    if (Globals.activeView.equals("mobileze") || Globals.activeView.equals("mzeaktion")) {
                        send += "$" + _get_Pers_Index();
                    } else {
                        send += Globals.userData._02_ausweisnr;
                    }
                    _sendData(send);

                    response = ReceiveLoop(ur);
                    // Trailing CRs and ® are removed, and records are then separated by ®, each
                    // with at least three '|' fields.
                    String trimmedResponse = Funktionen._trimEnd(Funktionen._trimEnd(response, "\r"), "\u00AE");

                    responseSplit = trimmedResponse.split("\u00AE");
                    int split_cnt = responseSplit.length;

                    String tmpStatus = "";
                    if (split_cnt > 0) {
                        for (int iCnt = 0; iCnt < split_cnt; iCnt++) {
                            String[] col = responseSplit[iCnt].split("\\|");
                            boolean rightLen = col.length > 2;
                            // A reply that is empty or starts with "|[0]" counts as having no
                            // current project.
                            if (trimmedResponse.startsWith("|[0]") || trimmedResponse.equals(""))
                                rightLen = false;
                            if (rightLen) {
                                if (iCnt > 0) tmpStatus += "; \n";
                                // Trailing © marks are removed and inner © marks are shown as " |
                                // ". For example, first field "A©B" and second field "P" give "A |
                                // B | P | ", followed by the third field with its surrounding
                                // brackets removed.
                                col[0] = Funktionen._trimEnd(col[0], "\u00A9");
                                col[0] = col[0].replaceAll("\u00A9", " | ");

                                tmpStatus += col[0] + " | " + col[1] + " | ";

                                col[2] = Funktionen._trimStart(col[2], "\\[");
                                col[2] = Funktionen._trimEnd(col[2], "\\]");
                                tmpStatus += col[2];

                            } else {
                                break loop;
                            }
                        } // Ende schleife
                        pStr = tmpStatus;
                    }
                }
            // The result goes to the mobile status view or to the project screen, depending on the
            // active view.
            if (Globals.activeView.equals("mobileze") || Globals.activeView.equals("mzeaktion")) {
                ur.updateStatus(pStr, "mzeupdatestatus");
            } else {
                ur.updateStatus(pStr, "pbupdatecurrentprj");
            }
            // Shows the message left by the last project list update instead of a new one.
            ur.updateStatus(Globals._prjUpdateMsg);

        } else if (befehl.equals("getcurrentkst")) {
            // KST-P	: liest die derzeit beste Kostenstelle
            // KST-W    : Arbeitsgang

            String pStr = "";

            ur.updateStatus(Globals.Status_bitte_warten);

            // Same request pattern as LASTPRJ. The answer's third and second fields become "field2
            // - field1", and an answer with fewer fields leaves pStr empty.
            if (globals.getSocket() != null && Globals.isConnected) {
                send = "KST-P";
                if (Globals.activeView.equals("mobileze") || Globals.activeView.equals("mzeaktion")) {
                    send += "$" + _get_Pers_Index();
                } else {
                    send += Globals.userData._02_ausweisnr;
                }
                _sendData(send);
                response = ReceiveLoop(ur);
                // Trailing CRs and '|' marks are trimmed first, so an empty last field does not
                // count towards the length test.
                responseSplit = Funktionen._trimEnd(Funktionen._trimEnd(response, "\r"), "\\|").split("\\|");

                if (responseSplit.length > 2) {
                    pStr = responseSplit[2] + " - " + responseSplit[1];
                }
            }

            if (globals.getSocket() != null && Globals.isConnected) {
                if (Globals.__FDatei == null) {
                    _getFDatei();
                }
                // The work-step part is only requested when bit 1024 of __FDatei[7] is clear and
                // the server is at least version 133's predecessor 103; its "field2 - field1" is
                // appended after '|'. Without an answer, '|' is still added when a cost centre was
                // found, so the result can look like "K - 12|" or "K - 12|W - 3".
                if (((Globals.__FDatei[7] & 1024) != 1024) && Globals.SERVERVERS_3 >= 103) {
                    send = "KST-W";
                    if (Globals.activeView.equals("mobileze") || Globals.activeView.equals("mzeaktion")) {
                        send += "$" + _get_Pers_Index();
                    } else {
                        send += Globals.userData._02_ausweisnr;
                    }
                    _sendData(send);
                    response = ReceiveLoop(ur);
                    responseSplit = Funktionen._trimEnd(Funktionen._trimEnd(response, "\r"), "\\|").split("\\|");

                    if (responseSplit.length > 2) {
                        pStr += "|" + responseSplit[2] + " - " + responseSplit[1];
                    } else {
                        pStr += pStr.equals("") ? "" : "|";
                    }
                }
            }
            if (Globals.activeView.equals("mobileze") || Globals.activeView.equals("mzeaktion")) {
                ur.updateStatus(pStr, "mzeupdatestatus");
            } else {
                ur.updateStatus(pStr, "wekoupdatecurrentkst");
            }
            ur.updateStatus(Globals._wekoUpdateMsg);

        } else if (befehl.equals("dgbuchung")) {
            // A service trip is booked as "DK" instead of "DG" only when _DG_KO is set and the
            // server is at least version 114.
            String DkOrDg_Buchung = "DG";
            boolean _DG_KO = Globals._DG_KO;
            if(_DG_KO && Globals.SERVERVERS_3 >= 114)  DkOrDg_Buchung ="DK";
            // The text typed into the short-code field goes into the info field of the booking.
            String ErrTxt = MainActivity.mainContext.kuerzelInput.getText().toString();
            _doBuchung(ur, DkOrDg_Buchung, ErrTxt);

        } else if (befehl.equals("kontenab")) {

            // The date and time inputs serve as defaults, and server time replaces them when
            // HOSTTIME succeeds.
            ur.updateStatus(Globals.Status_bitte_warten);
            String newDate = MainActivity.mainContext.datumInput.getText().toString();
            String newTime = MainActivity.mainContext.zeitInput.getText().toString();
            if (globals.getSocket() != null && Globals.isConnected) {
                try {
                    // Zeitabgleich mit Server
                    send = "HOSTTIME";
                    if (!_sendData(send)) {
                        response = _getData(false);
                        if (response.toLowerCase().contains("close"))
                            msg = Funktionen._getResourcString(R.string.err_verbindung_getrennt);
                        else
                            msg = Funktionen._getResourcString(R.string.err_verbindung_verloren);
                    } else {
                        response = _getData(false);
                        responseSplit = response.split(" ");

                        if (responseSplit.length > 3 && responseSplit[0].equals("HOSTTIME")) {
                            // ------------- Host-Datum ---------------
                            newDate = responseSplit[2];
                            // ------------- Host-Zeit ----------------
                            newTime = responseSplit[3];
                            resFound = true;
                        }
                    }

                } catch (Exception e) {
                    if (responseSplit.length > 3) {
                        msg = Funktionen._getResourcString(R.string.err_hosttime) + " " + responseSplit[2] + " " + responseSplit[3];
                    } else {
                        msg = Funktionen._getResourcString(R.string.err_hosttime);
                    }
                }
            }
            // Unlike gettimestamp, this fallback keeps the full "HH:mm:ss" time, because the local
            // string is split on its single space.
            if (!resFound) {
                Date time = new Date();
                String t = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).format(time);
                int Pos = t.indexOf(" ");
                if (!(Pos < 10) && t.length() >= 16) {
                    responseSplit = t.split(" ");
                    if (responseSplit.length > 1) {
                        newDate = responseSplit[0];
                        newTime = responseSplit[1];
                    }
                }
            }

            if (globals.getSocket() != null && Globals.isConnected) {
                String _trennZ = "\n";
                String termOrdNum = "";
                // Konto-Abfrage mit Kontonummer
                if (Globals.abfragen_KontoNr > 0) {
                    int tOrdNum = Globals.abfragen_KontoNr;
                    Globals.abfragen_KontoNr = 0;

                    send = 	"B " + Globals.userData._02_ausweisnr + " "+ newDate + " "+ newTime + " AB "+ tOrdNum;
                    _sendData(send);
                    response = _getData(false);
                    if (response.isEmpty()) {
                        msg += (msg.equals("") ? "" : _trennZ) + "Error.";
                    } else {
                        // NULs and outer spaces are trimmed, and the text after the first space is
                        // shown; for example, "X 123,45" displays "123,45". A reply without a
                        // space adds "Error." instead.
                        String trimmed = Funktionen._trimStart(Funktionen._trimEnd(Funktionen._trimEnd(response, "\0"), " "), " ");
                        int np = trimmed.indexOf(" ");
                        if (np != -1) {
                            termOrdNum = trimmed.substring(np + 1);
                            msg += (msg.equals("") ? "" : _trennZ) + termOrdNum;
                        } else {
                            msg += (msg.equals("") ? "" : _trennZ) + "Error.";
                        }
                    }

                }

                send = "ABFRAGEN";
                _sendData(send);
                response = _getData(false);

                // The ABFRAGEN reply must be longer than 10 characters and contain "ABFRAGEN" to
                // be handed to the buttons; otherwise the branch returns to the main view early
                // and clears the busy flag itself.
                if (response.length() > 10 && response.contains("ABFRAGEN")) {
                    ur.updateStatus(response, "updateabbtn");
                    ur.updateStatus(termOrdNum, "updateabout");
                    ur.updateStatus(msg);
                } else {
                    ur.updateStatus("Error.\n" + msg);
                    ur.updateStatus("", "return2main");
                    Globals.isSocketBusy = false;
                    MainActivity.mainContext._updateOptionsMenu();
                    return;
                }
            }
            // Offline but logged in: the back button is enabled and the online-required message is
            // shown before returning to the main view.
            if (!Globals.isConnected && Globals.isAngemeldet) {
                ur.updateStatus("", "updateabbbtn");
                ur.updateStatus(Funktionen._getResourcString(R.string.msg_onlinezwang) + " " + msg);
                ur.updateStatus("", "return2main");
            }
        } else if (befehl.equals("persdoorg")) {
            /*
            Anfrage: "PERSDOORGET,0,I=<PersIndex>"
            Antwort: | PERSDOOR|X1,X2,X3,X4,X5,X6,X7,X8,X9,X10, X11, X12, X13|
             */
            ur.updateStatus(Globals.Status_bitte_warten);

            // No socket check here: when offline the reply is empty, so the error path below runs.
            send = "PERSDOORGET,0,I=" + Globals.userData._06_persIndex;
            _sendData(send);
            response = _getData(false);

            // Only a reply longer than 10 characters containing "PERSDOOR" reaches the door
            // buttons; anything else returns early, clearing the busy flag itself.
            if (response.length() > 10 && response.contains("PERSDOOR")) {
                ur.updateStatus(response, "updatetobtn");
            } else {
                ur.updateStatus(Funktionen._getResourcString(R.string.err_tuer_get));
                ur.updateStatus("", "return2main");
                Globals.isSocketBusy = false;
                MainActivity.mainContext._updateOptionsMenu();
                return;
            }

            ur.updateStatus("");
            if (!Globals.isConnected)
                ur.updateStatus("", "return2main");

        } else if (befehl.equals("persdoors")) {
            /*
            Anfrage: "PERSDOORSET,X,I=<PersIndex>"
            Antwort: "PERSDOOR|OK" oder "PERSDOOR|ERR"
             */
            ur.updateStatus(Globals.Status_bitte_warten);

            // Opens the door selected by Globals.tuer_index for the current person index.
            send = "PERSDOORSET," + Globals.tuer_index + ",I=" + Globals.userData._06_persIndex;
            _sendData(send);
            response = _getData(false);

            // "PERSDOOR|ERR" and any unexpected reply both set error level 2, and the ERR case
            // also shows the door index.
            if (response.contains("PERSDOOR|OK")) {
                ur.updateStatus(Funktionen._getResourcString(R.string.info_tueroeffner_ok));
            } else if (response.contains("PERSDOOR|ERR")) {
                Globals._lastErrorLevel = 2;
                ur.updateStatus(Funktionen._getResourcString(R.string.info_tueroeffner_err) + " Index=" + Globals.tuer_index);
            } else {
                Globals._lastErrorLevel = 2;
                ur.updateStatus(Funktionen._getResourcString(R.string.err_tuer_set));
            }
            ur.updateStatus("", "return2main");

        } else if (befehl.equals("wachecheck")) {
            // The Wache buttons are disabled with "wachbbtn" and stay disabled, since this branch
            // ends by returning to the main view.
            ur.updateStatus(Globals.Status_bitte_warten);
            ur.updateStatus("", "wachbbtn");

            String newDate = MainActivity.mainContext.datumInput.getText().toString();
            String newTime = MainActivity.mainContext.zeitInput.getText().toString();
            if (globals.getSocket() != null && Globals.isConnected) {
                try {
                    send = "HOSTTIME";
                    if (!_sendData(send)) {
                        response = _getData(false);
                        if (response.toLowerCase().contains("close"))
                            msg = Funktionen._getResourcString(R.string.err_verbindung_getrennt);
                        else
                            msg = Funktionen._getResourcString(R.string.err_verbindung_verloren);
                    } else {
                        response = _getData(false);
                        responseSplit = response.split(" ");

                        if (responseSplit.length > 3 && responseSplit[0].equals("HOSTTIME")) {
                            // ------------- Host-Datum ---------------
                            newDate = responseSplit[2];
                            // ------------- Host-Zeit ---------------
                            newTime = responseSplit[3];
                            resFound = true;
                        }
                    }

                } catch (Exception e) {
                    if (responseSplit.length > 3) {
                        msg = Funktionen._getResourcString(R.string.err_hosttime) + " " + responseSplit[2] + " " + responseSplit[3];
                    } else {
                        msg = Funktionen._getResourcString(R.string.err_hosttime);
                    }
                }
            }
            if (!resFound) {
                Date time = new Date();
                String t = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).format(time);
                int Pos = t.indexOf(" ");
                if (!(Pos < 10) && t.length() >= 16) {
                    responseSplit = t.split(" ");
                    if (responseSplit.length > 1) {
                        newDate = responseSplit[0];
                        newTime = responseSplit[1];
                    }
                }
            }


            if (globals.getSocket() != null && Globals.isConnected) {
                //------------------ Führe Zeitbuchung durch -------------

                send = "ADDBUCH$" + Globals.userData._06_persIndex + "|" + newDate + "|" + newTime + "|2|" + (int) Globals.TERMNRTOBUCH_ONL + "|0|" + Globals.tagIdStr;
                // The fields are person index, date, time, a fixed 2, the online terminal number
                // as int, a fixed 0 and the tag id read for the booking.
                _sendData(send);
                String buchResponse = Funktionen._trimEnd(_getData(false), " ");

                // Success needs both a space and "O.K." in the space-trimmed reply; anything else
                // is shown verbatim.
                if (buchResponse.indexOf(" ") != -1 && buchResponse.contains("O.K.")) {
                    ur.updateStatus(Funktionen._getResourcString(R.string.msg_wache_erfolg, Globals.tagIdStr) + " " + msg);
                } else {
                    ur.updateStatus(buchResponse + " " + msg);
                }

            }

            // Offline bookings are only stored when disconnected, logged in and not online-only,
            // and only while the stored count is below offlinebuchungenMax.
            if (!Globals.isConnected && Globals.isAngemeldet && !Globals.userData._offline_gesperrt) {
                if (Globals.offlinebuchungenVorhanden < Globals.offlinebuchungenMax) {
                    try {
                        OutputStreamWriter outStreamWriter = new OutputStreamWriter(new FileOutputStream(Globals.OFFLINE_NAME, true));
                        BufferedWriter bufferedWriter = new BufferedWriter(outStreamWriter);

                        // Offlinebuchung: persIndex | typ | bemerkung | datum | zeit | ...
                        if (!Globals.getBuchungenMitEingabe()) {
                            // Without manual booking input, the stored time is always the device
                            // time as HH:mm, replacing the form or server values.
                            Date time = new Date();
                            String t = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).format(time);
                            int Pos = t.indexOf(" ");
                            if (!(Pos < 10) && t.length() >= 16) {
                                newDate = t.substring(0, Pos);
                                newTime = t.substring(Pos + 1, Pos + 6);
                            }
                        }

                        send = Globals.userData._06_persIndex + "|WACH|" + Globals.tagIdStr + "|" + newDate + "|" + newTime + "|0";
                        // verschlüsselt statt Klartext
                        bufferedWriter.write(Funktionen.Encrypt_and_Base64(send));
                        bufferedWriter.flush();
                        bufferedWriter.close();

                        // The counter only rises after the record was written; a write failure
                        // leaves it unchanged and shows the save error.
                        Globals.offlinebuchungenVorhanden++;
                        ur.updateStatus(Funktionen._getResourcString(R.string.status_Offline_wach_Buchung) + " OK. " + msg);
                    } catch (Exception e) {
                        ur.updateStatus(Funktionen._getResourcString(R.string.err_offlinebuchung_speichern) + " " + msg);
                    }
                } else {
                    // Max. Anzahl überschritten
                    ur.updateStatus(Funktionen._getResourcString(R.string.err_max_WACH_buchungen, Globals.offlinebuchungenMax) + " " + msg);
                }
            } else if (!Globals.isConnected && Globals.isAngemeldet && Globals.userData._offline_gesperrt) {
                ur.updateStatus(Funktionen._getResourcString(R.string.msg_onlinezwang) + " " + msg);
            }
            ur.updateStatus("", "return2main");

        } else if (befehl.equals("kommen")) {
            // Kommen and Gehen bookings carry the ¤ sign in place of an info text.
            String ErrTxt = "\u00a4";
            _doBuchung(ur, "KO", ErrTxt);
        } else if (befehl.equals("gehen")) {
            String ErrTxt = "\u00a4";
            _doBuchung(ur, "GE", ErrTxt);
        } else if (befehl.equals("kstwechsel")) {
            _do_weko(ur);
        } else if (befehl.equals("mzedobuch")) {
            _do_mze_Buchung(ur);
        } else if (befehl.equals("projektbeginn")) {
            ur.updateStatus(Globals.Status_bitte_warten);
            // The stored global date and time are the defaults; HOSTTIME or the local clock
            // replaces them below.
            String newDate = Globals.__Datum;// gespeichert globale
            String newTime = Globals.__Zeit;

            // The UI is asked for a new location, and the loop then waits in 100 ms steps while
            // the listener is set, up to waitForUpdate_max steps; for example, a maximum of 50
            // waits at most 5 seconds.
            ur.updateStatus("", "updatelocation");

            Globals.waitForUpdate = Globals.waitForUpdate_max;
            while (Globals.locationListenerSeted && (Globals.waitForUpdate > 0)) {
                Globals._sleep(100);
                Globals.waitForUpdate--;
            }

            if (globals.getSocket() != null && Globals.isConnected) {
                try {
                    // Zeitabgleich mit Server
                    send = "HOSTTIME";
                    if (!_sendData(send)) {
                        response = _getData(false);
                        if (response.toLowerCase().contains("close"))
                            msg = "\n" + Funktionen._getResourcString(R.string.err_verbindung_getrennt);
                        else
                            msg = "\n" + Funktionen._getResourcString(R.string.err_verbindung_verloren);
                    } else {
                        response = _getData(false);
                        responseSplit = response.split(" ");

                        if (responseSplit.length > 3 && responseSplit[0].equals("HOSTTIME")) {
                            // ------------- Host-Datum ---------------
                            newDate = responseSplit[2];
                            // ------------- Host-Zeit ---------------
                            newTime = responseSplit[3];
                            resFound = true;
                        }
                    }

                } catch (Exception e) {
                    if (responseSplit.length > 3) {
                        msg = "\n" + Funktionen._getResourcString(R.string.err_hosttime) + " " + responseSplit[2] + " " + responseSplit[3];
                    } else {
                        msg = "\n" + Funktionen._getResourcString(R.string.err_hosttime);
                    }
                }
            }
            if (!resFound) {
                Date time = new Date();
                String t = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).format(time);
                int Pos = t.indexOf(" ");
                if (!(Pos < 10) && t.length() >= 16) {
                    responseSplit = t.split(" ");
                    if (responseSplit.length > 1) {
                        newDate = responseSplit[0];
                        newTime = responseSplit[1];
                    }
                }
            }

            if (globals.getSocket() != null && Globals.isConnected) {
                //------------------ Führe Zeitbuchung durch (mit GPS) -------------
                send = "SETBUCH$" + Globals.userData._06_persIndex + "|\u00b1|" + newDate + "|" + newTime + "|PR_BE|" + Globals.projektnummer + "|" + (int) Globals.TERMNRTOBUCH_ONL + "|GPS|" + Globals.Latitude + "|" + Globals.Longitude;
                // SETBUCH$ fields: person index, ±, date, time, PR_BE, project number, online
                // terminal number, "GPS", latitude and longitude.
                _sendData(send);
                response = _getData(false);
                Globals._lastErrorLevel = 0;
                String buchMsg;
                // A reply with » but without "»O.K." turns the text after » into a note on a new
                // line and sets level 1, and a bare » gives an empty note. For example, "O.K.
                // »note" yields "\nnote". A reply with no » or with "»O.K." gives "OK.".
                if (response.contains("\u00bb") && !response.contains("\u00bbO.K.")) {
                    buchMsg = response.substring(response.indexOf("\u00bb"));
                    if (buchMsg.length() > 1) {
                        buchMsg = "\n" + buchMsg.substring(1);
                        Globals._lastErrorLevel = 1;
                    } else {
                        Globals._lastErrorLevel = 0;
                        buchMsg = "";
                    }
                } else {
                    Globals._lastErrorLevel = 0;
                    buchMsg = "OK.";
                }
                // On success the presence state becomes 4 and PERSSTATZE refreshes the status text
                // from the second '|' field, or clears it when there is none.
                if (response.contains("O.K.")) {
                    Globals.is_ZE_anwesend = 4;
                    send = "PERSSTATZE,I=" + Globals.userData._06_persIndex;
                    _sendData(send);
                    response = _getData(false);
                    String[] statusSplit = response.split("\\|");
                    if (statusSplit.length > 1) {
                        Globals.ZE_Status = statusSplit[1];
                    } else {
                        Globals.ZE_Status = "";
                    }
                    ur.updateStatus(Funktionen._getResourcString(R.string.status_PB_Buchung) + " (" + Globals.projektnummer + "): " + buchMsg + msg);
                } else {
                    Globals._lastErrorLevel = 2;
                    ur.updateStatus(response + " " + msg);
                }
            }

            // Same offline rules as the other bookings. The record layout
            // person|PR_BE|project|date|time|lat|lon|± is what offlinebuchsend later reads with
            // infos[7] as the postfix.
            if (!Globals.isConnected && Globals.isAngemeldet && !Globals.userData._offline_gesperrt) {
                if (Globals.offlinebuchungenVorhanden < Globals.offlinebuchungenMax) {
                    try {
                        OutputStreamWriter outStreamWriter = new OutputStreamWriter(new FileOutputStream(Globals.OFFLINE_NAME, true));
                        BufferedWriter bufferedWriter = new BufferedWriter(outStreamWriter);

                        if (!Globals.getBuchungenMitEingabe()) {
                            Date time = new Date();
                            String t = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).format(time);
                            int Pos = t.indexOf(" ");
                            if (!(Pos < 10) && t.length() >= 16) {
                                newDate = t.substring(0, Pos);
                                newTime = t.substring(Pos + 1, Pos + 6);
                            }
                        }

                        send = Globals.userData._06_persIndex + "|PR_BE|" + Globals.projektnummer + "|" + newDate + "|" + newTime + "|" + Globals.Latitude + "|" + Globals.Longitude + "|\u00b1";

                        // verschlüsselt statt Klartext
                        bufferedWriter.write(Funktionen.Encrypt_and_Base64(send));

                        bufferedWriter.flush();
                        bufferedWriter.close();

                        Globals.offlinebuchungenVorhanden++;
                        Globals.is_ZE_anwesend = 4;

                        ur.updateStatus(Funktionen._getResourcString(R.string.status_Offline_PB_Buchung) + " (" + Globals.projektnummer + ") OK. " + msg);

                    } catch (Exception e) {
                        ur.updateStatus(Funktionen._getResourcString(R.string.err_offlinebuchung_speichern) + " " + msg);
                    }
                } else {
                    // Max. Anzahl überschritten
                    ur.updateStatus(Funktionen._getResourcString(R.string.err_max_PB_buchungen, Globals.offlinebuchungenMax) + " " + msg);
                }
            } else if (!Globals.isConnected && Globals.isAngemeldet && Globals.userData._offline_gesperrt) {
                ur.updateStatus(Funktionen._getResourcString(R.string.msg_onlinezwang) + " " + msg);
            }

            // The reset runs on every path, so a later booking without a new selection does not
            // reuse this project number.
            Globals.projektnummer = "0";// temp Projektnummer zurücksetzen!
            ur.updateStatus("", "return2main");

        } else if (befehl.equals("projektunterbrechung")) {
            // Same sequence as projektbeginn, but the booking type is PR_UN with info 0 and a
            // success sets presence state 5.
            ur.updateStatus(Globals.Status_bitte_warten);
            String newDate = Globals.__Datum;// gespeichert globale
            String newTime = Globals.__Zeit;

            ur.updateStatus("", "updatelocation");

            Globals.waitForUpdate = Globals.waitForUpdate_max;
            while (Globals.locationListenerSeted && (Globals.waitForUpdate > 0)) {
                Globals._sleep(100);
                Globals.waitForUpdate--;
            }
          if(globals.getSocket() != null && Globals.isConnected) {
                try {
                // Zeitabgleich mit Server
                send = "HOSTTIME";
                if(!_sendData(send)) {
                    response = _getData(false);
                    if(response.toLowerCase().contains("close"))
                        msg = "\n" + Funktionen._getResourcString(R.string.err_verbindung_getrennt);
                    else
                        msg = "\n" + Funktionen._getResourcString(R.string.err_verbindung_verloren);
                } else {
                    response = _getData(false);
                    responseSplit = response.split(" ");

                    if (responseSplit.length > 3 && responseSplit[0].equals("HOSTTIME")) {
                        // ------------- Host-Datum ---------------
                        newDate = responseSplit[2];
                        // ------------- Host-Zeit ---------------
                        newTime = responseSplit[3];
                        resFound = true;
                    }
                }

                } catch(Exception e) {
                    if(responseSplit.length > 3) {
                        msg = "\n" + Funktionen._getResourcString(R.string.err_hosttime) + " " + responseSplit[2] + " " + responseSplit[3];
                    } else {
                        msg = "\n" + Funktionen._getResourcString(R.string.err_hosttime);
                    }
                }
            }
            if(!resFound) {
                Date time = new Date();
                String t = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).format(time);
                int Pos = t.indexOf(" ");
                if (!(Pos < 10) && t.length() >= 16) {
                    responseSplit = t.split(" ");
                    if (responseSplit.length > 1) {
                        newDate = responseSplit[0];
                        newTime = responseSplit[1];
                    }
                }
            }

            if (globals.getSocket() != null && Globals.isConnected) {
                //------------------ Führe Zeitbuchung durch (mit GPS) -------------
                send = "SETBUCH$" + Globals.userData._06_persIndex + "|\u00b1|" + newDate + "|" + newTime + "|PR_UN|0|" + (int) Globals.TERMNRTOBUCH_ONL + "|GPS|" + Globals.Latitude + "|" + Globals.Longitude;
                _sendData(send);
                // Trailing spaces are trimmed before the » note is parsed, so the note does not
                // end in padding.
                String buchResponse = Funktionen._trimEnd(_getData(false), " ");
                Globals._lastErrorLevel = 0;
                String buchMsg;
                if (buchResponse.contains("\u00bb") && !buchResponse.contains("\u00bbO.K.")) {
                    buchMsg = buchResponse.substring(buchResponse.indexOf("\u00bb"));
                    if (buchMsg.length() > 1) {
                        buchMsg = "\n" + buchMsg.substring(1);
                        Globals._lastErrorLevel = 1;
                    } else {
                        Globals._lastErrorLevel = 0;
                        buchMsg = "";
                    }
                } else {
                    Globals._lastErrorLevel = 0;
                    buchMsg = "OK.";
                }
                if (buchResponse.contains("O.K.")) {
                    Globals.is_ZE_anwesend = 5;
                    send = "PERSSTATZE,I=" + Globals.userData._06_persIndex;
                    _sendData(send);
                    response = _getData(false);
                    String[] statusSplit = response.split("\\|");
                    if (statusSplit.length > 1) {
                        Globals.ZE_Status = statusSplit[1];
                    } else {
                        Globals.ZE_Status = "";
                    }
                    ur.updateStatus(Funktionen._getResourcString(R.string.status_PU_Buchung) + ": " + buchMsg + msg);
                } else {
                    ur.updateStatus(buchResponse + " " + msg);
                }
            }

            if (!Globals.isConnected && Globals.isAngemeldet && !Globals.userData._offline_gesperrt) {
                if (Globals.offlinebuchungenVorhanden < Globals.offlinebuchungenMax) {
                    try {
                        OutputStreamWriter outStreamWriter = new OutputStreamWriter(new FileOutputStream(Globals.OFFLINE_NAME, true));
                        BufferedWriter bufferedWriter = new BufferedWriter(outStreamWriter);

                        if (!Globals.getBuchungenMitEingabe()) {
                            Date time = new Date();
                            String t = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).format(time);
                            int Pos = t.indexOf(" ");
                            if (!(Pos < 10) && t.length() >= 16) {
                                newDate = t.substring(0, Pos);
                                newTime = t.substring(Pos + 1, Pos + 6);
                            }
                        }

                        send = Globals.userData._06_persIndex + "|PR_UN|0|" + newDate + "|" + newTime + "|" + Globals.Latitude + "|" + Globals.Longitude + "|\u00b1";

                        // verschlüsselt statt Klartext
                        bufferedWriter.write(Funktionen.Encrypt_and_Base64(send));

                        bufferedWriter.flush();
                        bufferedWriter.close();

                        Globals.offlinebuchungenVorhanden++;
                        Globals.is_ZE_anwesend = 5;

                        ur.updateStatus(Funktionen._getResourcString(R.string.status_Offline_PU_Buchung) + " OK. " + msg);
                    } catch (Exception e) {
                        ur.updateStatus(Funktionen._getResourcString(R.string.err_offlinebuchung_speichern) + " " + msg);
                    }
                } else {
                    // Max. Anzahl überschritten
                    ur.updateStatus(Funktionen._getResourcString(R.string.err_max_PU_buchungen, Globals.offlinebuchungenMax) + " " + msg);
                }
            } else if (!Globals.isConnected && Globals.isAngemeldet && Globals.userData._offline_gesperrt) {
                ur.updateStatus(Funktionen._getResourcString(R.string.msg_onlinezwang) + " " + msg);
            }
            ur.updateStatus("", "return2main");

        } else if (befehl.equals("projektende")) {
            // Same sequence as projektbeginn, but the booking type is PR_EN with info 0 and a
            // success sets presence state 6.
            ur.updateStatus(Globals.Status_bitte_warten);
            String newDate = Globals.__Datum;// gespeichert globale
            String newTime = Globals.__Zeit;

            ur.updateStatus("", "updatelocation");

            Globals.waitForUpdate = Globals.waitForUpdate_max;
            while (Globals.locationListenerSeted && (Globals.waitForUpdate > 0)) {
                Globals._sleep(100);
                Globals.waitForUpdate--;
            }

          if (globals.getSocket() != null && Globals.isConnected) {
                try {
                // Zeitabgleich mit Server
                send = "HOSTTIME";
                if(!_sendData(send)) {
                    response = _getData(false);
                    if(response.toLowerCase().contains("close"))
                        msg = "\n" + Funktionen._getResourcString(R.string.err_verbindung_getrennt);
                    else
                        msg = "\n" + Funktionen._getResourcString(R.string.err_verbindung_verloren);
                } else {
                    response = _getData(false);
                    responseSplit = response.split(" ");

                    if (responseSplit.length > 3 && responseSplit[0].equals("HOSTTIME")) {
                        // ------------- Host-Datum ---------------
                        newDate = responseSplit[2];
                        // ------------- Host-Zeit ---------------
                        newTime = responseSplit[3];
                        resFound = true;
                    }
                }

                } catch(Exception e) {
                    if(responseSplit.length > 3) {
                        msg = "\n" + Funktionen._getResourcString(R.string.err_hosttime) + " " + responseSplit[2] + " " + responseSplit[3];
                    } else {
                        msg = "\n" + Funktionen._getResourcString(R.string.err_hosttime);
                    }
                }
            }
            if(!resFound) {
                Date time = new Date();
                String t = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).format(time);
                int Pos = t.indexOf(" ");
                if (!(Pos < 10) && t.length() >= 16) {
                    responseSplit = t.split(" ");
                    if (responseSplit.length > 1) {
                        newDate = responseSplit[0];
                        newTime = responseSplit[1];
                    }
                }
            }

            if (globals.getSocket() != null && Globals.isConnected) {
                //------------------ Führe Zeitbuchung durch (mit GPS) -------------
                send = "SETBUCH$" + Globals.userData._06_persIndex + "|\u00b1|" + newDate + "|" + newTime + "|PR_EN|0|" + (int) Globals.TERMNRTOBUCH_ONL + "|GPS|" + Globals.Latitude + "|" + Globals.Longitude;
                _sendData(send);
                String buchResponse = Funktionen._trimEnd(_getData(false), " ");
                Globals._lastErrorLevel = 0;
                String buchMsg;
                if (buchResponse.contains("\u00bb") && !buchResponse.contains("\u00bbO.K.")) {
                    buchMsg = buchResponse.substring(buchResponse.indexOf("\u00bb"));
                    if (buchMsg.length() > 1) {
                        buchMsg = "\n" + buchMsg.substring(1);
                        Globals._lastErrorLevel = 1;
                    } else {
                        Globals._lastErrorLevel = 0;
                        buchMsg = "";
                    }
                } else {
                    Globals._lastErrorLevel = 0;
                    buchMsg = "OK.";
                }
                if (buchResponse.contains("O.K.")) {
                    Globals.is_ZE_anwesend = 6;
                    send = "PERSSTATZE,I=" + Globals.userData._06_persIndex;
                    _sendData(send);
                    response = _getData(false);
                    String[] statusSplit = response.split("\\|");
                    if (statusSplit.length > 1) {
                        Globals.ZE_Status = statusSplit[1];
                    } else {
                        Globals.ZE_Status = "";
                    }
                    ur.updateStatus(Funktionen._getResourcString(R.string.status_PE_Buchung) + ": " + buchMsg + msg);
                } else {
                    ur.updateStatus(buchResponse + " " + msg);
                }
            }

            if (!Globals.isConnected && Globals.isAngemeldet && !Globals.userData._offline_gesperrt) {
                if (Globals.offlinebuchungenVorhanden < Globals.offlinebuchungenMax) {
                    try {
                        OutputStreamWriter outStreamWriter = new OutputStreamWriter(new FileOutputStream(Globals.OFFLINE_NAME, true));
                        BufferedWriter bufferedWriter = new BufferedWriter(outStreamWriter);

                        if (!Globals.getBuchungenMitEingabe()) {
                            Date time = new Date();
                            String t = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).format(time);
                            int Pos = t.indexOf(" ");
                            if (!(Pos < 10) && t.length() >= 16) {
                                newDate = t.substring(0, Pos);
                                newTime = t.substring(Pos + 1, Pos + 6);
                            }
                        }

                        send = Globals.userData._06_persIndex + "|PR_EN|0|" + newDate + "|" + newTime + "|" + Globals.Latitude + "|" + Globals.Longitude + "|\u00b1";

                        // verschlüsselt statt Klartext
                        bufferedWriter.write(Funktionen.Encrypt_and_Base64(send));

                        bufferedWriter.flush();
                        bufferedWriter.close();

                        Globals.offlinebuchungenVorhanden++;
                        Globals.is_ZE_anwesend = 6;

                        ur.updateStatus(Funktionen._getResourcString(R.string.status_Offline_PE_Buchung) + " OK. " + msg);
                    } catch (Exception e) {
                        ur.updateStatus(Funktionen._getResourcString(R.string.err_offlinebuchung_speichern) + " " + msg);
                    }
                } else {
                    // Max. Anzahl überschritten
                    ur.updateStatus(Funktionen._getResourcString(R.string.err_max_PE_buchungen, Globals.offlinebuchungenMax) + " " + msg);
                }
            } else if (!Globals.isConnected && Globals.isAngemeldet && Globals.userData._offline_gesperrt) {
                ur.updateStatus(Funktionen._getResourcString(R.string.msg_onlinezwang) + " " + msg);
            }
            ur.updateStatus("", "return2main");

        } else if (befehl.equals("offlinebuchsend")) {
            // newStatsCnt counts readable lines and is lowered for records that cannot be sent;
            // sentCnt counts confirmed sends; skippedDeleted counts bookings the server rejected
            // with "! ".
            String fileResult = "";
            int skippedDeleted = 0;
            int newStatsCnt = 0; // Anzahl gültiger Offlinebuchungen
            int sentCnt = 0;     // Anzahl gesendeter Offlinebuchungen
            Globals._lastErrorLevel = 0;

            ur.updateStatus(Funktionen._getResourcString(R.string.status_offlbuch_senden));

            try {
                // A missing or unreadable file jumps straight to the outer catch, which reports
                // the processing error with zero counts.
                InputStreamReader inStreamReader = new InputStreamReader(new FileInputStream(Globals.OFFLINE_NAME));
                BufferedReader bufferedReader = new BufferedReader(inStreamReader);
                send = "";

                // The encrypted and the decrypted lists grow in step, so index i of both refers to
                // the same line; remain collects encrypted lines that must be kept for a later
                // retry.
                List<String> encryptedBuchArr = new LinkedList<String>();
                List<String> buchArr = new LinkedList<String>();
                List<String> remain = new LinkedList<String>();

                try {
                    while (true) {
                        // am Dateiende liefert readLine null, das Lesen endet dann über den catch-Block
                        String line = bufferedReader.readLine();
                        // Blank lines are skipped without being counted.
                        if (line.equals("")) {
                            continue;
                        }
                        encryptedBuchArr.add(line);
                        try {
                            buchArr.add(Funktionen.Decrypt_and_Base64(line));
                        } catch (Exception e) {
                            buchArr.add(""); // nicht entschlüsselbar: wird unten als ungültig gezählt
                        }
                        newStatsCnt++;// nur für Anzeige
                        ur.updateStatus("0", "offbuchstats", "" + newStatsCnt);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bufferedReader.close();

                try {
                    // Arrays give indexed access to both lists in the send loop below.
                    Object[] sendList = buchArr.toArray();
                    Object[] erzeugte = encryptedBuchArr.toArray();

                    // Liste der gesendeten Buchungen
                    BufferedWriter gesendeteWriter;
                    try {
                        // The sent list is recreated empty for this run; if it cannot be opened,
                        // sending goes on without it and the error is added to the final message.
                        OutputStreamWriter outStreamWriter = new OutputStreamWriter(new FileOutputStream(Globals.OFFLINE_NAME + "g.txt", false));
                        gesendeteWriter = new BufferedWriter(outStreamWriter);
                        fileResult = "";
                    } catch (Exception e) {
                        fileResult = Funktionen._getResourcString(R.string.err_list_offlbuch_akt);
                        gesendeteWriter = null;
                    }

                    for (int iCnt = 0; iCnt < buchArr.size(); iCnt++) {
                        String bArr = sendList[iCnt].toString();
                        // Records without '|' or with six or fewer fields are not sent and are
                        // removed from the total; this includes lines that could not be decrypted
                        // and were stored as "".
                        if (bArr.contains("|")) {
                            String[] infos = bArr.split("\\|");
                            if (infos.length > 5) {
                                // Booking types with an info field need at least seven fields:
                                // person|type|info|date|time|lat|lon, with an optional eighth
                                // field as the postfix that defaults to "+". They go out with the
                                // offline terminal number.
                                if ((infos[1].equals("DG") || infos[1].equals("DK") || infos[1].equals("PR_BE")
                                        || infos[1].equals("PR_UN") || infos[1].equals("PR_EN") || infos[1].equals("WE_KO"))
                                        && infos.length > 6) {
                                    String postfix = infos.length > 7 ? infos[7] : "+";
                                    send = "SETBUCH$" + infos[0] + "|" + postfix + "|" + infos[3] + "|" + infos[4] + "|" + infos[1] + "|" + infos[2] + "|" + Globals.TERMNRTOBUCH_OFFL + "|GPS|" + infos[5] + "|" + infos[6];
                                } else if (infos[1].equals("WACH")) {
                                    send = "ADDBUCH$" + infos[0] + "|" + infos[3] + "|" + infos[4] + "|2|" + (int) Globals.TERMNRTOBUCH_OFFL + "|0|" + infos[2];
                                } else {
                                    // Other types such as KO and GE have no info field, so the
                                    // fields shift by one and ¤ is inserted. For example,
                                    // "7|KO|d|t|la|lo|±" uses "±" as postfix. The § prefix
                                    // replaces $ when oem bit 0 is set.
                                    String postfix = infos.length > 6 ? infos[6] : "+";
                                    String prefix = "SETBUCH$";
                                    if ((Globals.optionen.oem & 1) == 1) {
                                        prefix = "SETBUCH\u00a7";
                                    }
                                    send = prefix + infos[0] + "|" + postfix + "|" + infos[2] + "|" + infos[3] + "|" + infos[1] + "|\u00a4|" + (int) Globals.TERMNRTOBUCH_OFFL + "|GPS|" + infos[4] + "|" + infos[5];
                                }
                                _sendData(send);
                                response = _getData(false);
                                // Replies starting with "! " are counted as skipped and not kept;
                                // any other failure keeps the encrypted line for the next attempt,
                                // and both set level 2.
                                if (!response.contains("O.K.")) {
                                    if (!response.startsWith("! "))
                                        remain.add(erzeugte[iCnt].toString());// vom Server gelöschte nicht erneut speichern
                                    else
                                        skippedDeleted++;
                                    Globals._lastErrorLevel = 2;
                                } else {
                                    // Each confirmed booking is appended to the sent list at once
                                    // and flushed, so the list stays complete even if a later step
                                    // fails.
                                    if (gesendeteWriter != null) {
                                        try {
                                            gesendeteWriter.write(erzeugte[iCnt].toString() + "\n");
                                            gesendeteWriter.flush();
                                        } catch (Exception e) {
                                            fileResult = Funktionen._getResourcString(R.string.err_list_offlbuch_akt);
                                        }
                                    }
                                    sentCnt++;
                                }
                            } else {
                                newStatsCnt--;
                            }
                        } else {
                            newStatsCnt--;
                        }
                        // Progress is reported after every record, with the running total as the
                        // third value.
                        ur.updateStatus("" + sentCnt, "offbuchstats", "" + newStatsCnt);
                    }

                    if (gesendeteWriter != null) {
                        try {
                            gesendeteWriter.close();
                        } catch (Exception e) {
                            fileResult = Funktionen._getResourcString(R.string.err_list_offlbuch_akt);
                        }
                    }

                    boolean success;
                    try {
                        // The unsent lines go to a separate file first; the original file is only
                        // replaced after this write succeeded.
                        OutputStreamWriter remainWriter = new OutputStreamWriter(new FileOutputStream(Globals.OFFLINE_NAME + "ug.txt", false)); // Liste ungesendet
                        BufferedWriter bufferedWriter = new BufferedWriter(remainWriter);
                        Object[] remainList = remain.toArray();
                        for (int iCnt = 0; iCnt < remainList.length; iCnt++) {
                            bufferedWriter.write(remainList[iCnt].toString() + "\n");
                        }
                        bufferedWriter.flush();
                        bufferedWriter.close();
                        success = true;
                    } catch (Exception e) {
                        success = false;
                    }
                    // The message is set before the file swap and is overwritten below when the
                    // swap gives a different result.
                    if (success) {
                        msg = Funktionen._getResourcString(R.string.msg_offlbuch_gesendet, sentCnt, newStatsCnt);
                    } else {
                        msg = Funktionen._getResourcString(R.string.err_list_offlbuch_akt) + "\n" + Funktionen._getResourcString(R.string.msg_offlbuch_gesendet, sentCnt, newStatsCnt);
                    }

                    // Liste der ungesendeten Buchungen vorhanden:
                    if (success) {
                        // The original is removed in up to three ways, each tried only when the
                        // previous one left the file in place: File.delete, the canonical file,
                        // then Context.deleteFile by name. The unsent list is renamed only after a
                        // confirmed deletion, so a failed delete leaves the original untouched.
                        boolean renamed = false;
                        try {
                            File file = new File(Globals.OFFLINE_NAME);
                            boolean deleted = false;
                            file.delete();
                            if (!file.exists()) {
                                deleted = true;
                            } else {
                                file.getCanonicalFile().delete();
                                if (!file.exists()) {
                                    deleted = true;
                                } else {
                                    MainActivity.mainContext.deleteFile(file.getName());
                                    if (!file.exists()) {
                                        deleted = true;
                                    }
                                }
                            }

                            if (deleted) {
                                File from = new File(Globals.OFFLINE_NAME + "ug.txt");
                                File to = new File(Globals.OFFLINE_NAME);
                                // After a successful rename, the message also reports skipped
                                // bookings when the server rejected any.
                                if (from.renameTo(to)) {
                                    if (skippedDeleted > 0) {
                                        msg = Funktionen._getResourcString(R.string.msg_offlbuch_skipped, sentCnt, newStatsCnt, skippedDeleted);
                                    } else {// Alles gesendet:
                                        msg = Funktionen._getResourcString(R.string.msg_offlbuch_gesendet, sentCnt, newStatsCnt);
                                    }
                                    renamed = true;
                                } else {// Datei nicht umbenennbar
                                    if (skippedDeleted > 0) {
                                        msg = Funktionen._getResourcString(R.string.err_list_offlbuch_akt) + "\n" + Funktionen._getResourcString(R.string.msg_offlbuch_skipped, sentCnt, newStatsCnt, skippedDeleted);
                                    } else {
                                        msg = Funktionen._getResourcString(R.string.err_list_offlbuch_akt) + "\n" + Funktionen._getResourcString(R.string.msg_offlbuch_gesendet, sentCnt, newStatsCnt);
                                    }
                                }
                            }

                        } catch (Exception e) {
                            if (skippedDeleted > 0) {
                                msg = Funktionen._getResourcString(R.string.err_list_offlbuch_akt) + "\n" + Funktionen._getResourcString(R.string.msg_offlbuch_skipped, sentCnt, newStatsCnt, skippedDeleted);
                            } else {
                                msg = Funktionen._getResourcString(R.string.err_list_offlbuch_akt) + "\n" + Funktionen._getResourcString(R.string.msg_offlbuch_gesendet, sentCnt, newStatsCnt);
                            }
                        }

                        //-----> erzeugte Liste löschen
                        if (renamed) {
                            // The sent list is truncated only after the rename succeeded; opening
                            // it with append false and closing it leaves an empty file.
                            try {
                                OutputStreamWriter deleteWriter = new OutputStreamWriter(new FileOutputStream(Globals.OFFLINE_NAME + "g.txt", false));
                                BufferedWriter bufferedWriter = new BufferedWriter(deleteWriter);
                                bufferedWriter.flush();
                                bufferedWriter.close();
                            } catch (Exception e) {
                                fileResult = fileResult + "\n" + Funktionen._getResourcString(R.string.err_erzeugte_liste_loeschen);
                            }
                        }
                    }

                } catch (Exception e) {
                    if (skippedDeleted > 0) {
                        msg = Funktionen._getResourcString(R.string.err_offlbuch_senden) + "\n" + Funktionen._getResourcString(R.string.msg_offlbuch_skipped, sentCnt, newStatsCnt, skippedDeleted);
                    } else {
                        msg = Funktionen._getResourcString(R.string.err_offlbuch_senden) + "\n" + Funktionen._getResourcString(R.string.msg_offlbuch_gesendet, sentCnt, newStatsCnt);
                    }
                }
            } catch (Exception e) {// Datei nicht lesbar
                // The counters are reset, so the message reports no sent bookings together with
                // the line count reached so far.
                fileResult = "";
                skippedDeleted = 0;
                sentCnt = 0;
                if (skippedDeleted > 0) {
                    msg = Funktionen._getResourcString(R.string.err_offlbuch_verarbeiten) + "\n" + Funktionen._getResourcString(R.string.msg_offlbuch_skipped, sentCnt, newStatsCnt, skippedDeleted);
                } else {
                    msg = Funktionen._getResourcString(R.string.err_offlbuch_verarbeiten) + "\n" + Funktionen._getResourcString(R.string.msg_offlbuch_gesendet, sentCnt, newStatsCnt);
                }
            }

            // Offlinebuchungszahl runterzählen
            if (skippedDeleted + sentCnt >= newStatsCnt) {
                // The stored offline count is recomputed from this run: for example, 5 valid, 3
                // sent and 1 skipped leave 1, and any run that accounts for every record resets it
                // to 0.
                Globals.offlinebuchungenVorhanden = 0;
            } else {
                Globals.offlinebuchungenVorhanden = newStatsCnt - sentCnt - skippedDeleted;
            }

            // After resending, the presence status is refreshed from the server's second '|'
            // field, or cleared when there is none.
            send = "PERSSTATZE,I=" + Globals.userData._06_persIndex;
            _sendData(send);
            response = _getData(false);
            String[] statusSplit = response.split("\\|");
            if (statusSplit.length > 1) {
                Globals.ZE_Status = statusSplit[1];
            } else {
                Globals.ZE_Status = "";
            }
            // The navigation bar is released before the final status, and "offbuchok" reports
            // completion with 100 of 100.
            Globals.BLOCK_NAVBAR = false;
            ur.updateStatus("100", "offbuchok", "100");
            ur.updateStatus(msg + (!fileResult.equals("") ? "\n" + fileResult : ""));
        }

        Globals.isSocketBusy = false;
        MainActivity.mainContext._updateOptionsMenu();
    }

    /**
     * Loads the service-trip names with a single read, not ReceiveLoop, so the answer must fit in
     * one frame.
     */
    private void _getDienstgaenge(UpdateResult ur) {
        send = "DIENSTGANG";
        _sendData(send);
        response = _getData(false);
        // The first line is skipped, and the first '|' field of each other line becomes a name;
        // for example, "H\rA|x\rB|y" gives A and B. An empty reply gives one empty line and so an
        // empty list.
        responseSplit = Funktionen._trimEnd(response, "\r").split("\\r");
        int split_cnt = responseSplit.length;

        if (split_cnt > 0) {
            // erste Zeile überspringen
            Globals.dienstgaengeList = new String[split_cnt - 1];
            for (int iCnt = 1; iCnt < split_cnt; iCnt++) {
                String[] col = responseSplit[iCnt].split("\\|");
                Globals.dienstgaengeList[iCnt - 1] = col[0];
            }
        }else{
            Globals.dienstgaengeList = null;
        }
        // The UI thread stores the new list when it handles "savedienstgaenge".
        ur.updateStatus("", "savedienstgaenge");

    }

    /**
     * Books a cost-centre change and, when a project is selected, first a project start at the
     * same date and time. Location waiting, host time and the local fallback work as in the other
     * bookings.
     */
    private void _do_weko(UpdateResult ur) {
        ur.updateStatus(Globals.Status_bitte_warten);
        String newDate = Globals.__Datum;// gespeichert globale
        String newTime = Globals.__Zeit;
        String msg = "";
        boolean resFound = false;

        ur.updateStatus("", "updatelocation");

        Globals.waitForUpdate = Globals.waitForUpdate_max;
        while (Globals.locationListenerSeted && (Globals.waitForUpdate > 0)) {
            Globals._sleep(100);
            Globals.waitForUpdate--;
        }

      if (globals.getSocket() != null && Globals.isConnected) {
            try {
            // Zeitabgleich mit Server
            send = "HOSTTIME";
            if(!_sendData(send)) {
                response = _getData(false);
                if(response.toLowerCase().contains("close"))
                    msg = "\n" + Funktionen._getResourcString(R.string.err_verbindung_getrennt);
                else
                    msg = "\n" + Funktionen._getResourcString(R.string.err_verbindung_verloren);
            } else {
                response = _getData(false);
                responseSplit = response.split(" ");

                if (responseSplit.length > 3 && responseSplit[0].equals("HOSTTIME")) {
                    // ------------- Host-Datum ---------------
                    newDate = responseSplit[2];
                    // ------------- Host-Zeit ---------------
                    newTime = responseSplit[3];
                    resFound = true;
                }
            }

            } catch(Exception e) {
                if(responseSplit.length > 3) {
                    msg = "\n" + Funktionen._getResourcString(R.string.err_hosttime) + " " + responseSplit[2] + " " + responseSplit[3];
                } else {
                    msg = "\n" + Funktionen._getResourcString(R.string.err_hosttime);
                }
            }
        }
        if(!resFound) {
            Date time = new Date();
            String t = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).format(time);
            int Pos = t.indexOf(" ");
            if (!(Pos < 10) && t.length() >= 16) {
                responseSplit = t.split(" ");
                if (responseSplit.length > 1) {
                    newDate = responseSplit[0];
                    newTime = responseSplit[1];
                }
            }
        }

        if (globals.getSocket() != null && Globals.isConnected) {

            // ausgewähltes Projekt zuerst buchen
            if (!(Globals.projektnummer.equals("0"))) {
               // The project booking's reply is only read to clear it and is not checked; the 100
               // ms pause separates it from the cost-centre booking.
               send = "SETBUCH$" + Globals.userData._06_persIndex + "|\u00b1|" + newDate + "|" + newTime + "|PR_BE|" + Globals.projektnummer + "|" + (int) Globals.TERMNRTOBUCH_ONL + "|GPS|" + Globals.Latitude + "|" + Globals.Longitude;
                _sendData(send);
                response = _getData(false);
                Globals._sleep(100);
            }

            //------------------ Führe Zeitbuchung durch -------------
            send = "SETBUCH$" + Globals.userData._06_persIndex + "|\u00b1|" + newDate + "|" + newTime + "|WE_KO|" + Globals.kstnummer + "|" + (int) Globals.TERMNRTOBUCH_ONL + "|GPS|" + Globals.Latitude + "|" + Globals.Longitude;
            _sendData(send);
            response = _getData(false);
            Globals._lastErrorLevel = 0;
            String buchMsg;
            if (response.contains("\u00bb") && !response.contains("\u00bbO.K.")) {
                buchMsg = response.substring(response.indexOf("\u00bb"));
                if (buchMsg.length() > 1) {
                    buchMsg = "\n" + buchMsg.substring(1);
                    Globals._lastErrorLevel = 1;
                } else {
                    Globals._lastErrorLevel = 0;
                    buchMsg = "";
                }
            } else {
                Globals._lastErrorLevel = 0;
                buchMsg = "OK.";
            }
            // On success the presence state becomes 7; the status is refreshed from the server
            // only when a project was booked as well, and the message then names both bookings.
            if (response.contains("O.K.")) {
                Globals.is_ZE_anwesend = 7;
                if (Globals.projektnummer.equals("0")) {
                    ur.updateStatus(Funktionen._getResourcString(R.string.status_WEKO_Buchung) + " (" + Globals.kstnummer + "): " + buchMsg + msg);
                } else {

                    send = "PERSSTATZE,I=" + Globals.userData._06_persIndex;
                    _sendData(send);
                    response = _getData(false);
                    String[] statusSplit = response.split("\\|");
                    if (statusSplit.length > 1) {
                        Globals.ZE_Status = statusSplit[1];
                    } else {
                        Globals.ZE_Status = "";
                    }

                    ur.updateStatus(Funktionen._getResourcString(R.string.status_PB_Buchung) + " (" + Globals.projektnummer + ") OK. \n" + Funktionen._getResourcString(R.string.status_WEKO_Buchung) + " (" + Globals.kstnummer + "): " + buchMsg + msg);
                }
            } else {
                Globals._lastErrorLevel = 2;
                ur.updateStatus(response + " " + msg);
            }
        }


        if (!Globals.isConnected && Globals.isAngemeldet && !Globals.userData._offline_gesperrt) {
            // A project booking takes two offline slots, so the limit drops by one; for example,
            // with a maximum of 10 and 9 stored, a change with a project is refused and one
            // without is accepted.
            if (Globals.offlinebuchungenVorhanden < (   (Globals.projektnummer.equals("0"))?  Globals.offlinebuchungenMax :  (Globals.offlinebuchungenMax - 1))) {
                try {
                    OutputStreamWriter outStreamWriter = new OutputStreamWriter(new FileOutputStream(Globals.OFFLINE_NAME, true));
                    BufferedWriter bufferedWriter = new BufferedWriter(outStreamWriter);

                    if (!Globals.getBuchungenMitEingabe()) {
                        Date time = new Date();
                        String t = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).format(time);
                        int Pos = t.indexOf(" ");
                        if (!(Pos < 10) && t.length() >= 16) {
                            newDate = t.substring(0, Pos);
                            newTime = t.substring(Pos + 1, Pos + 6);
                        }
                    }
                    // Both records go into the same append stream, and the counter is raised once
                    // per written record.
                    if (!(Globals.projektnummer.equals("0"))) {
                       send = Globals.userData._06_persIndex + "|PR_BE|" + Globals.projektnummer + "|" + newDate + "|" + newTime + "|" + Globals.Latitude + "|" + Globals.Longitude + "|\u00b1";
                            bufferedWriter.write(Funktionen.Encrypt_and_Base64(send)); // verschlüsselt statt Klartext
                    }

                       send = Globals.userData._06_persIndex + "|WE_KO|" + Globals.kstnummer + "|" + newDate + "|" + newTime + "|" + Globals.Latitude + "|" + Globals.Longitude + "|\u00b1";
                        bufferedWriter.write(Funktionen.Encrypt_and_Base64(send)); // verschlüsselt statt Klartext
                        bufferedWriter.flush();

                    bufferedWriter.close();

                    Globals.offlinebuchungenVorhanden++;
                    Globals.is_ZE_anwesend = 7;
                    if (!(Globals.projektnummer.equals("0"))) {
                         Globals.offlinebuchungenVorhanden++;
                         ur.updateStatus(Funktionen._getResourcString(R.string.status_Offline_PB_Buchung) + " (" + Globals.projektnummer + ") OK. \n" + Funktionen._getResourcString(R.string.status_Offline_WEKO_Buchung) + " (" + Globals.kstnummer + ") OK. " + msg);
                    } else {
                        ur.updateStatus(Funktionen._getResourcString(R.string.status_Offline_WEKO_Buchung) + " (" + Globals.kstnummer + ") OK. " + msg);
                    }

                } catch (Exception e) {
                    ur.updateStatus(Funktionen._getResourcString(R.string.err_offlinebuchung_speichern) + " " + msg);
                }
            } else {
                // Max. Anzahl überschritten
                ur.updateStatus(Funktionen._getResourcString(R.string.err_max_WEKO_buchungen, Globals.offlinebuchungenMax) + " " + msg);
            }
        } else if (!Globals.isConnected && Globals.isAngemeldet && Globals.userData._offline_gesperrt) {
            ur.updateStatus(Funktionen._getResourcString(R.string.msg_onlinezwang) + " " + msg);
        }

        Globals.projektnummer = "0";// temp Projektnummer zurücksetzen!
        ur.updateStatus("", "return2main");
    }

    /**
     * Fetches system flags and caches them in Globals.__FDatei and in the app's private
     * preferences.
     */
    private void _getFDatei() {
        send = "SYSDATA";

        if(Globals.__FDatei == null){
            Globals.__FDatei = new int[10];
        }

        // Every slot is zeroed first, so a failed or short reply leaves all flags at 0;
        // getcurrentkst then treats bit 1024 of slot 7 as clear.
        for (int iCnt = 0; iCnt < Globals.__FDatei.length; iCnt++) {
            Globals.__FDatei[iCnt] = 0;
        }

        try {
            if (_sendData(send)) {
                response = _getData(false);
                response = Funktionen._trimEnd(response, "\0");
                response = Funktionen._trimEnd(response, "\\|");
                if (response.contains("SYSDATA")) {
                    responseSplit = response.split("\\|");
                    if (responseSplit.length >= 20) {
                        // Reply fields 11 to 20 fill the ten slots; the check above requires at
                        // least 20 fields, and the loop bound also guards shorter arrays.
                        for (int iCnt = 0; iCnt < 10 && iCnt + 11 < responseSplit.length; iCnt++) {
                            Globals.__FDatei[iCnt] = Funktionen._tryParseInt(responseSplit[iCnt + 11]);
                        }

                        // The count goes under "FDATEI_c", and each value is stored encrypted
                        // under "FDATEI_" plus its index.
                        SharedPreferences prefs = MainActivity.mainContext.getSharedPreferences("ACAppPrefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();

                        editor.putInt("FDATEI_c", Globals.__FDatei.length);
                        for (int iCnt = 0; iCnt < Globals.__FDatei.length; iCnt++) {
                            String value = Funktionen.Encrypt_and_Base64("" + Globals.__FDatei[iCnt]);
                            editor.putString("FDATEI_" + iCnt, value);
                        }

                        // writeToFile_cnt is only set to 1 when the preferences were committed.
                        if (editor.commit()) {
                            Globals.writeToFile_cnt = 1;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception clears only slot 0; the other slots keep whatever was parsed before
            // it.
            Globals.__FDatei[0] = 0;
        }

    }

    @Override
    protected String doInBackground(Object... params) {
        // The lock serialises this task's whole command with any other code that synchronises on
        // the same object, so two commands never interleave their requests and replies on the
        // shared socket.
        synchronized (Globals.SOCKET_LOCK) {
            doWork(new UpdateResult() {
                @Override
                public void updateStatus(String... result) {

                    // The cast passes the strings as the varargs array itself instead of a single
                    // element, so onProgressUpdate receives them as separate values.
                    publishProgress((Object[]) result);

                }
            });
        }
        // The task result is whatever the command left in response, for example "ONLINE" after a
        // successful connect.
        return response;
    }

    /**
     * Books Kommen, Gehen or a service trip for the logged-in user. It takes date and time from
     * the form or from the server, sends SETBUCH online, or stores an encrypted offline record
     * when offline and allowed.
     */
    private void _doBuchung(UpdateResult ur, String buchungstyp, String ErrTxt) {
        ur.updateStatus(Globals.Status_bitte_warten);
        String newDate = MainActivity.mainContext.datumInput.getText().toString();
        String newTime = MainActivity.mainContext.zeitInput.getText().toString();
        String msg = "";

        // Service trips, DG and DK, read their own date and time fields and their own server-time
        // radio button.
        boolean myDGorKO = buchungstyp.equals("DG") || buchungstyp.equals("DK");
        if (myDGorKO) {
            newDate = MainActivity.mainContext.dgDatumInput.getText().toString();
            newTime = MainActivity.mainContext.dgZeitInput.getText().toString();
        }

        ur.updateStatus("", "updatelocation");

        Globals.waitForUpdate = Globals.waitForUpdate_max;
        while (Globals.locationListenerSeted && (Globals.waitForUpdate > 0)) {
            Globals._sleep(100);
            Globals.waitForUpdate--;
        }

        // When location is mandatory, a latitude or longitude of exactly 0 cancels the booking and
        // re-enables OK and Cancel; unlike every other path it does not return to the main view.
        if (Globals.isConnected && Globals.userData._must_send_location && (Globals.Longitude == 0 || Globals.Latitude == 0)) {
           ur.updateStatus(Funktionen._getResourcString(R.string.msg_standortzwang));
            ur.updateStatus("", "activateokcncl");
            return;
        }
        // The server-time option decides below whether the entered time is booked or replaced by
        // server time.
        boolean serverzeitBenutzen = MainActivity.mainContext.KO_Serverzeit_RadioBtn.isChecked();
        if ( myDGorKO ) {
            serverzeitBenutzen = MainActivity.mainContext.DG_Serverzeit_RadioBtn.isChecked();
        }
        String term = "\u00b1";// keine Buchung mit eingegebener Zeit
        // With manual input enabled and server time not chosen, the entered time is booked with
        // "+" and no HOSTTIME exchange takes place.
        if (Globals.getBuchungenMitEingabe()  && !serverzeitBenutzen) {
            term = "+";
            msg = "";
        } else {
            boolean resFound = false;
            if (globals.getSocket() != null && Globals.isConnected) {
                try {
                    // Zeitabgleich mit Server
                    send = "HOSTTIME";
                    if(!_sendData(send)) {
                        response = _getData(false);
                        if(response.toLowerCase().contains("close"))
                            msg = "\n" + Funktionen._getResourcString(R.string.err_verbindung_getrennt);
                        else
                            msg = "\n" + Funktionen._getResourcString(R.string.err_verbindung_verloren);
                    } else {
                        response = _getData(false);
                        responseSplit = response.split(" ");

                        if (responseSplit.length > 3 && responseSplit[0].equals("HOSTTIME")) {
                            // ------------- Host-Datum ---------------
                            newDate = responseSplit[2];
                            // ------------- Host-Zeit ---------------
                            newTime = responseSplit[3];
                            resFound = true;
                        }
                    }

                } catch(Exception e) {
                    if(responseSplit.length > 3) {
                        msg = "\n" + Funktionen._getResourcString(R.string.err_hosttime) + " " + responseSplit[2] + " " + responseSplit[3];
                    } else {
                        msg = "\n" + Funktionen._getResourcString(R.string.err_hosttime);
                    }
                }
            }
            if(!resFound) {
                Date time = new Date();
                String t = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).format(time);
                int Pos = t.indexOf(" ");
                if (!(Pos < 10) && t.length() >= 16) {
                    responseSplit = t.split(" ");
                    if (responseSplit.length > 1) {
                        newDate = responseSplit[0];
                        newTime = responseSplit[1];
                    }
                }
            }
        }


        // The "B" marker replaces both ± and "+" whenever _persdata_ze_antrag is set and the
        // workflow right is N, J or P.
        if(Globals.userData._persdata_ze_antrag && (Globals.userData._05_WF_Recht.equals("N") ||  Globals.userData._05_WF_Recht.equals("J") || Globals.userData._05_WF_Recht.equals("P"))) {
            term = "B";
        }
        //------------------ Führe Zeitbuchung durch ----------------
        if (globals.getSocket() != null && Globals.isConnected) {
            // oem bit 0 selects the form: clear sends SETBUCH$ with the person index, set sends
            // SETBUCH§ with the card number.
            if ((Globals.optionen.oem & 1) == 0) {
                send = "SETBUCH$" + Globals.userData._06_persIndex + "|";
            } else if ((Globals.optionen.oem & 1) == 1) {
                send = "SETBUCH\u00a7" + Globals.userData._02_ausweisnr + "|";
            }
            send += term + "|";
            send += newDate + "|" + newTime + "|";
            send += buchungstyp + "|" + ErrTxt + "|";
            send += (int) Globals.TERMNRTOBUCH_ONL + "|GPS|" + Globals.Latitude + "|" + Globals.Longitude;
            _sendData(send);
            response = _getData(false);
            Globals._lastErrorLevel = 0;
            String buchMsg;
            // Unlike the project bookings, a reply without a » note gives an empty note here
            // instead of "OK.".
            if (response.contains("\u00bb") && !response.contains("\u00bbO.K.")) {
                buchMsg = response.substring(response.indexOf("\u00bb"));
                if (buchMsg.length() > 1) {
                    buchMsg = "\n" + buchMsg.substring(1);
                    Globals._lastErrorLevel = 1;
                } else {
                    Globals._lastErrorLevel = 0;
                    buchMsg = "";
                }
            } else {
                buchMsg = "";
            }
            if (response.contains("O.K.")) {
                 // The status refresh is skipped when oem bit 0 is set.
                 if ((Globals.optionen.oem & 1) == 0) {// für -Vereins- Version deaktiviert
                    send = "PERSSTATZE,I=" + Globals.userData._06_persIndex;
                    _sendData(send);
                    response = _getData(false);

                    String[] statusSplit = response.split("\\|");
                    if (statusSplit.length > 1) {
                        Globals.ZE_Status = statusSplit[1];
                    } else {
                        Globals.ZE_Status = "";
                    }
                }
                // Presence states: KO 1, GE 0, DG 2 and DK 3; a type outside these four shows no
                // success message.
                if (buchungstyp.equals("KO")) {
                    Globals.is_ZE_anwesend = 1;
                    ur.updateStatus(Funktionen._getResourcString(R.string.status_Kommenbuchung) + " OK. " + buchMsg + msg);
                } else if (buchungstyp.equals("GE")) {
                    Globals.is_ZE_anwesend = 0;
                    ur.updateStatus(Funktionen._getResourcString(R.string.status_Gehenbuchung) + " OK. " + buchMsg + msg);
                } else if (buchungstyp.equals("DG")) {
                    Globals.is_ZE_anwesend = 2;
                    ur.updateStatus(Funktionen._getResourcString(R.string.status_dienstgangbuchung) + " (" + ErrTxt + ") OK. " + buchMsg + msg);
                } else if (buchungstyp.equals("DK")) {
                    Globals.is_ZE_anwesend = 3;// nach DG jetzt wieder da
                    ur.updateStatus(Funktionen._getResourcString(R.string.status_dienstgangkommen_buchung) + " (" + ErrTxt + ") OK. " + buchMsg + msg);
                }
            } else {
                Globals._lastErrorLevel = 2;
                ur.updateStatus(response + " " + msg);
            }
        }

                // Offline storage is only allowed when disconnected, logged in and not
                // online-only, and only below offlinebuchungenMax.
                if (!Globals.isConnected && Globals.isAngemeldet && !Globals.userData._offline_gesperrt) {
                    if (Globals.offlinebuchungenVorhanden < Globals.offlinebuchungenMax) {
                        try {
                            OutputStreamWriter outStreamWriter = new OutputStreamWriter(new FileOutputStream(Globals.OFFLINE_NAME, true));
                            BufferedWriter bufferedWriter = new BufferedWriter(outStreamWriter);

                            // Offlinebuchung: persIndex | typ | bemerkung | datum | zeit | lat | lon | term
                            if (!Globals.getBuchungenMitEingabe() || serverzeitBenutzen) {
                                // Device time as HH:mm replaces the form values unless manual
                                // input is enabled and server time was not chosen.
                                Date time = new Date();
                                String t = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).format(time);
                                int Pos = t.indexOf(" ");
                                if (!(Pos < 10) && t.length() >= 16) {
                                    newDate = t.substring(0, Pos);
                                    newTime = t.substring(Pos + 1, Pos + 6);
                                }
                            }
                      if ((Globals.optionen.oem & 1) == 0) { // -Vereins- Version nutzt die Ausweisnummer
                                send = Globals.userData._06_persIndex + "|" + buchungstyp + "|";
                            } else if ((Globals.optionen.oem & 1) == 1) {
                                send = Globals.userData._02_ausweisnr + "|" + buchungstyp + "|";
                            } else {
                                send = "";
                            }

                        if(buchungstyp.equals("DG") || buchungstyp.equals("DK") || buchungstyp.equals("PR_BE") || buchungstyp.equals("PR_UN") || buchungstyp.equals("PR_EN"))
                            send += ErrTxt + "|";

                            // Only DG, DK and PR types carry the info field, so a Kommen record is
                            // person|KO|date|time|lat|lon|term with seven fields, which the
                            // else-branch of offlinebuchsend reads.
                            send += newDate + "|" + newTime + "|";

                        send += Globals.Latitude + "|" + Globals.Longitude + "|" + term;
                            bufferedWriter.write(Funktionen.Encrypt_and_Base64(send)); // verschlüsselt statt Klartext

                            bufferedWriter.flush();
                            bufferedWriter.close();

                            Globals.offlinebuchungenVorhanden++;

                            // Anzeige für Offlinebuchungen:
                         if (buchungstyp.equals("KO")) {
                               Globals.is_ZE_anwesend = 1;
                                ur.updateStatus(Funktionen._getResourcString(R.string.status_Offline_Kommenbuchung) + " OK. " + msg);
                            } else if (buchungstyp.equals("GE")) {
                                Globals.is_ZE_anwesend = 0;
                              ur.updateStatus(Funktionen._getResourcString(R.string.status_Offline_Gehenbuchung) + " OK. " + msg);
                            } else if (buchungstyp.equals("DG")) {
                                Globals.is_ZE_anwesend = 2;
                              ur.updateStatus(Funktionen._getResourcString(R.string.status_Offline_Dienstgangbuchung) + " (" + ErrTxt + ") OK. " + msg);
                            } else if (buchungstyp.equals("DK")) {
                                Globals.is_ZE_anwesend = 3;// nach DG jetzt wieder da
                             ur.updateStatus(Funktionen._getResourcString(R.string.status_offline_DG_KO) + " (" + ErrTxt + ") OK. " + msg);
                            }
                        } catch (Exception e) {
                            ur.updateStatus(Funktionen._getResourcString(R.string.err_offlinebuchung_speichern) + " " + msg);
                        }
                    } else {
                        // Max. Anzahl überschritten
                        if (buchungstyp.equals("KO")) {
                            // DK reuses the DG limit message.
                            ur.updateStatus(Funktionen._getResourcString(R.string.err_max_KO_buchungen, Globals.offlinebuchungenMax) + " " + msg);
                        } else if (buchungstyp.equals("GE")) {
                            ur.updateStatus(Funktionen._getResourcString(R.string.err_max_GE_buchungen, Globals.offlinebuchungenMax) + " " + msg);
                        } else if (buchungstyp.equals("DG")) {
                            ur.updateStatus(Funktionen._getResourcString(R.string.err_max_DG_buchungen, Globals.offlinebuchungenMax) + " " + msg);
                        }  else if (buchungstyp.equals("DK")) {
                            ur.updateStatus(Funktionen._getResourcString(R.string.err_max_DG_buchungen, Globals.offlinebuchungenMax) + " " + msg);
                        }  else if (buchungstyp.equals("PR_BE")) {
                            ur.updateStatus(Funktionen._getResourcString(R.string.err_max_PB_buchungen, Globals.offlinebuchungenMax) + " " + msg);
                        }  else if (buchungstyp.equals("PR_UN")) {
                            ur.updateStatus(Funktionen._getResourcString(R.string.err_max_PU_buchungen, Globals.offlinebuchungenMax) + " " + msg);
                        }  else if (buchungstyp.equals("PR_EN")) {
                            ur.updateStatus(Funktionen._getResourcString(R.string.err_max_PE_buchungen, Globals.offlinebuchungenMax) + " " + msg);
                        }
                    }
                } else if (!Globals.isConnected && Globals.isAngemeldet && Globals.userData._offline_gesperrt) {
                    ur.updateStatus(Funktionen._getResourcString(R.string.msg_onlinezwang) + " " + msg);
                }
            // Reached on every path except the location check above, so the UI always returns to
            // the main view after a booking.
            ur.updateStatus("", "return2main");


    }

    /**
     * Books for another person from the mobile view. Globals.mobileZE_send holds person, type and
     * info separated by '|', and the person field may carry a second line with a display name.
     */
    private void _do_mze_Buchung(UpdateResult ur) {
        String[] preparedData = Globals.mobileZE_send.split("\\|");
        String user = _get_Pers_Index();
        String person = "";
        String typ = "";
        String info = "";
        String msg = "";
        boolean resFound = false;

        if (preparedData.length > 0) {
            person = preparedData[0];
            // Line breaks in the person field become '|', so after a successful booking the second
            // line can be picked out as the name shown.
            if(person.contains("\n")) person = person.replace("\n", "|");
        }
        if (preparedData.length > 1) {
            typ = preparedData[1];
        }
        if (preparedData.length > 2) {
            info = preparedData[2];
        }

        String newDate = "";
        String newTime = "";

        ur.updateStatus(Globals.Status_bitte_warten);
        ur.updateStatus("", "updatelocation");

        Globals.waitForUpdate = Globals.waitForUpdate_max;
        while (Globals.locationListenerSeted && (Globals.waitForUpdate > 0)) {
            Globals._sleep(100);
            Globals.waitForUpdate--;
        }

      if (globals.getSocket() != null && Globals.isConnected) {
            try {
            // Zeitabgleich mit Server
            send = "HOSTTIME";
            if(!_sendData(send)) {
                response = _getData(false);
                if(response.toLowerCase().contains("close"))
                    msg = "\n" + Funktionen._getResourcString(R.string.err_verbindung_getrennt);
                else
                    msg = "\n" + Funktionen._getResourcString(R.string.err_verbindung_verloren);
            } else {
                response = _getData(false);
                responseSplit = response.split(" ");

                if (responseSplit.length > 3 && responseSplit[0].equals("HOSTTIME")) {
                    // ------------- Host-Datum ---------------
                    newDate = responseSplit[2];
                    // ------------- Host-Zeit ---------------
                    newTime = responseSplit[3];
                    resFound = true;
                }
            }

            } catch(Exception e) {
                if(responseSplit.length > 3) {
                    msg = "\n" + Funktionen._getResourcString(R.string.err_hosttime) + " " + responseSplit[2] + " " + responseSplit[3];
                } else {
                    msg = "\n" + Funktionen._getResourcString(R.string.err_hosttime);
                }
                // The time is cleared after a failed exchange; the local fallback below fills it
                // again because resFound stays false.
                newTime = "";
            }
        }
        if(!resFound) {
            Date time = new Date();
            String t = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).format(time);
            int Pos = t.indexOf(" ");
            if (!(Pos < 10) && t.length() >= 16) {
                responseSplit = t.split(" ");
                if (responseSplit.length > 1) {
                    newDate = responseSplit[0];
                    newTime = responseSplit[1];
                }
            }
        }

        //------------------ Führe Zeitbuchung durch -------------
        String buchMsg;

        if (globals.getSocket() != null && Globals.isConnected) {
            // Mobile bookings always use ± and the person index from _get_Pers_Index, never the
            // entered time.
            send = "SETBUCH$" + user + "|";
            send += "\u00b1|";
            send += newDate + "|" + newTime + "|";
            send += typ + "|" + info + "|";
            send += (int) Globals.TERMNRTOBUCH_ONL + "|GPS|" + Globals.Latitude + "|" + Globals.Longitude;

            _sendData(send);
            response = _getData(false);
            Globals._lastErrorLevel = 0;
            if (response.contains("\u00bb") && !response.contains("\u00bbO.K.")) {
                buchMsg = response.substring(response.indexOf("\u00bb"));
                if (buchMsg.length() > 1) {
                    buchMsg = "\n" + buchMsg.substring(1);
                    Globals._lastErrorLevel = 1;
                } else {
                    Globals._lastErrorLevel = 0;
                    buchMsg = "";
                }
            } else {
                buchMsg = "";
            }

            if (response.contains("O.K.")) {
                // The part after the first '|' of the person field, the original second line, is
                // shown as the person's name; a field without a break is shown whole.
                if(person.contains("|")) {
                    String temp[] = person.split("\\|");
                    if(temp.length > 1)
                        person = temp[1];
                }
                buchMsg = buchMsg + "\nPerson: " + person;

                if (typ.equals("KO")) {
                    ur.updateStatus(Funktionen._getResourcString(R.string.status_Kommenbuchung) + " OK. " + buchMsg + msg);
                } else if (typ.equals("GE")) {
                    ur.updateStatus(Funktionen._getResourcString(R.string.status_Gehenbuchung) + " OK. " + buchMsg + msg);
                } else if (typ.equals("DG")) {
                    ur.updateStatus(Funktionen._getResourcString(R.string.status_dienstgangbuchung) + " (" + info + ") OK. " + buchMsg + msg);
                }  else if (typ.equals("DK")) {
                    ur.updateStatus(Funktionen._getResourcString(R.string.status_dienstgangkommen_buchung) + " (" + info + ") OK. " + buchMsg + msg);
                } else if (typ.equals("PR_BE")) {
                    ur.updateStatus(Funktionen._getResourcString(R.string.status_PB_Buchung) + " (" + info + ") OK. " + buchMsg + msg);
                } else if (typ.equals("PR_UN")) {
                    ur.updateStatus(Funktionen._getResourcString(R.string.status_PU_Buchung) + " OK. " + buchMsg + msg);
                } else if (typ.equals("PR_EN")) {
                    ur.updateStatus(Funktionen._getResourcString(R.string.status_PE_Buchung) + " OK. " + buchMsg + msg);
                } else if (typ.equals("WE_KO")) {
                    ur.updateStatus(Funktionen._getResourcString(R.string.status_WEKO_Buchung) + " (" + info + ") OK. " + buchMsg + msg);
                }
            } else {
                Globals._lastErrorLevel = 2;
                ur.updateStatus(response + " " + msg);
            }
        } else {
            // Keeps the offline message below defined when there was no socket or connection.
            buchMsg = "";
        }
         if (!Globals.isConnected && Globals.isAngemeldet && !Globals.userData._offline_gesperrt) {
            if(person.contains("|")) {
                String temp[] = person.split("\\|");
                if(temp.length > 1)
                    person = temp[1];
            }
            String personMsg = buchMsg + "\nPerson: " + person;
            if (Globals.offlinebuchungenVorhanden < Globals.offlinebuchungenMax) {
                try {
                    OutputStreamWriter outStreamWriter = new OutputStreamWriter(new FileOutputStream(Globals.OFFLINE_NAME, true));
                    BufferedWriter bufferedWriter = new BufferedWriter(outStreamWriter);
                    // The offline record always uses device time as HH:mm, whatever the input
                    // setting.
                    Date time = new Date();
                    String t = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).format(time);
                    int Pos = t.indexOf(" ");
                    if (!(Pos < 10) && t.length() >= 16) {
                        newDate = t.substring(0, Pos);
                        newTime = t.substring(Pos + 1, Pos + 6);
                    }

                    send = user + "|" + typ + "|";
                    // Unlike _doBuchung, WE_KO is also among the types that carry an info field.
                    if(typ.equals("DG") || (typ.equals("DK") || (typ.equals("PR_BE") || (typ.equals("PR_UN") || (typ.equals("PR_EN") || typ.equals("WE_KO"))))))
                        send += info + "|";
                    send += newDate + "|" + newTime + "|";

                    send += Globals.Latitude + "|" + Globals.Longitude + "|\u00b1";
                    bufferedWriter.write(Funktionen.Encrypt_and_Base64(send)); // verschlüsselt statt Klartext

                    bufferedWriter.flush();
                    bufferedWriter.close();

                    Globals.offlinebuchungenVorhanden++;

                    if (typ.equals("KO")) {
                        ur.updateStatus(Funktionen._getResourcString(R.string.status_Offline_Kommenbuchung) + " OK. " + personMsg + msg);
                    } else if (typ.equals("GE")) {
                        ur.updateStatus(Funktionen._getResourcString(R.string.status_Offline_Gehenbuchung) + " OK. " + personMsg + msg);
                    } else if (typ.equals("DG")) {
                        ur.updateStatus(Funktionen._getResourcString(R.string.status_Offline_Dienstgangbuchung) + " (" + info + ") OK. " + personMsg + msg);
                    } else if (typ.equals("DK")) {
                        ur.updateStatus(Funktionen._getResourcString(R.string.status_offline_DG_KO) + " (" + info + ") OK. " + personMsg + msg);
                    } else if (typ.equals("PR_BE")) {
                        ur.updateStatus(Funktionen._getResourcString(R.string.status_Offline_PB_Buchung) + " (" + info + ") OK. " + personMsg + msg);
                    } else if (typ.equals("PR_UN")) {
                        ur.updateStatus(Funktionen._getResourcString(R.string.status_Offline_PU_Buchung) + " OK. " + personMsg + msg);
                    } else if (typ.equals("PR_EN")) {
                        ur.updateStatus(Funktionen._getResourcString(R.string.status_Offline_PE_Buchung) + " OK. " + personMsg + msg);
                    } else if (typ.equals("WE_KO")) {
                        ur.updateStatus(Funktionen._getResourcString(R.string.status_Offline_WEKO_Buchung) + " (" + info + ") OK. " + personMsg + msg);
                    }
                } catch (Exception e) {
                    ur.updateStatus(Funktionen._getResourcString(R.string.err_offlinebuchung_speichern) + " " + msg);
                }
            } else {
                // Max. Anzahl überschritten
                if(typ.equals("KO")) {
                    ur.updateStatus(Funktionen._getResourcString(R.string.err_max_KO_buchungen, Globals.offlinebuchungenMax) + " " + personMsg + msg);
                } else if(typ.equals("GE")) {
                    ur.updateStatus(Funktionen._getResourcString(R.string.err_max_GE_buchungen, Globals.offlinebuchungenMax) + " " + personMsg + msg);
                } else if(typ.equals("DG")) {
                    ur.updateStatus(Funktionen._getResourcString(R.string.err_max_DG_buchungen, Globals.offlinebuchungenMax) + " " + personMsg + msg);
                } else if(typ.equals("DK")) {
                    ur.updateStatus(Funktionen._getResourcString(R.string.err_max_DG_buchungen, Globals.offlinebuchungenMax) + " " + personMsg + msg);
                } else if(typ.equals("PR_BE")) {
                    ur.updateStatus(Funktionen._getResourcString(R.string.err_max_PB_buchungen, Globals.offlinebuchungenMax) + " " + personMsg + msg);
                } else if(typ.equals("PR_UN")) {
                    ur.updateStatus(Funktionen._getResourcString(R.string.err_max_PU_buchungen, Globals.offlinebuchungenMax) + " " + personMsg + msg);
                } else if(typ.equals("PR_EN")) {
                    ur.updateStatus(Funktionen._getResourcString(R.string.err_max_PE_buchungen, Globals.offlinebuchungenMax) + " " + personMsg + msg);
                } else if(typ.equals("WE_KO")) {
                    ur.updateStatus(Funktionen._getResourcString(R.string.err_max_WEKO_buchungen, Globals.offlinebuchungenMax) + " " + personMsg + msg);
                }
            }
        } else if (!Globals.isConnected && Globals.isAngemeldet && Globals.userData._offline_gesperrt) {
            ur.updateStatus(Funktionen._getResourcString(R.string.msg_onlinezwang) + " " + msg);
        }

        // Returns to the mobile view instead of the main view.
        ur.updateStatus("", "return2mze");
    }

    /**
     * Takes the first '|' field of mobileZE_send, keeps its first line and drops its first
     * character; for example, "P123\nName|KO|x" gives "123". A one-character field is returned
     * unchanged, and an empty one as "".
     */
    private String _get_Pers_Index() {
        String user = "";
        String[] preparedData = Globals.mobileZE_send.split("\\|");
        if(preparedData.length > 0) {
            user = preparedData[0];
        }
        if(user.contains("\n")) {
            String[] temp = user.split("\\n");
            user = temp[0];
        }
        if(user.length() > 1) {
            user = user.substring(1);
        }
        return user;
    }

    /**
     * Builds the work-step table project by project: the code after each project's last '[' is
     * requested with PRJMLDATA and every reply line becomes one entry. The table goes into a
     * temporary array and is copied to arbeitsgaengeList at the end.
     */
    private void _getArbeitsgaenge(UpdateResult ur) {
        if (Globals.projekteList != null) {
            int max_ = Globals.projekteList.length;
            Globals._temp_arbeitsgaengeList = new String[max_][];// anzahl 1. Dimension
            ur.updateStatus("0", "updateloadstat", "" + max_);
            for (int iCnt = 0; iCnt < max_; iCnt++) {
               // The code is the text between the last '[' and the following ']'; for example, "P
               // (0) . [A]" sends "PRJMLDATAA".
               String[] col = Globals.projekteList[iCnt].split("\\[");
                if (col.length > 0 && !Globals._cancel_updating) {
                    send = col[col.length-1].split("\\]")[0];
                    send = "PRJMLDATA" + send;
                   _sendData(send);
                    response = ReceiveLoop(ur);

                    responseSplit = Funktionen._trimEnd(response, "\r").split("\\r");
                    int split_cnt = responseSplit.length;
                    if (split_cnt > 0) {
                        Globals._temp_arbeitsgaengeList[iCnt] = new String[split_cnt];
                        for (int a = 0; a < split_cnt; a++) {
                            // Each line keeps the text before its first '[' and the bracket
                            // content of its last '[' and is numbered by its position; for
                            // example, "S1 [A1]" at position 0 gives "S1 [A1] (0) .".
                            responseSplit[a] = Funktionen._removeAll(responseSplit[a], "\0");
                            String[] ags = responseSplit[a].split("\\[");
                            if (ags.length > 0) {
                                Globals._temp_arbeitsgaengeList[iCnt][a] = ags[0] + " [" + ags[ags.length - 1].split("\\]")[0] + "]" + " (" + a + ") .";

                            } else {
                                Globals._temp_arbeitsgaengeList[iCnt][a] = null;
                            }
                            // Entries whose text starts with " []" have no step text or code and
                            // become null.
                            if (Globals._temp_arbeitsgaengeList[iCnt][a].startsWith(" []")) {
                                Globals._temp_arbeitsgaengeList[iCnt][a] = null;
                            }

                        }
                    }

                    // A lost connection stops the loop after the current project, and rows not yet
                    // fetched stay null.
                    if (!Globals.isConnected) {// Verbindung lief in Abbruch
                        ur.updateStatus(Funktionen._getResourcString(R.string.err_verbindung_verloren));
                        break;
                    }
                    ur.updateStatus("" + (iCnt + 1), "updateloadstat", "" + max_);
                }
            }
                    // The temporary table is copied even after a cancel or a lost connection, so
                    // incomplete rows reach arbeitsgaengeList as null.
                    Globals.arbeitsgaengeList = Globals._temp_arbeitsgaengeList.clone();
                    Globals._temp_arbeitsgaengeList = null;
        }
    }

    /**
     * Writes one request to the socket. It returns false only after an exception, once the socket
     * is closed; it also returns true when nothing was written because there is no connection or
     * the size is 0.
     */
    boolean _sendData(String dataSend) {
        try {
            if (globals.getSocket() != null && Globals.isConnected) {
                // Empty payloads leave sendReq unchanged, so ReceiveLoop still sees the last real
                // request.
                if (!dataSend.isEmpty()) sendReq = dataSend;

                // The flag is cleared during the nested VS8:DATA send so that call does not
                // re-enter this block, and it is skipped while projects are updating. The nested
                // exchange stores its reply in response before the caller's payload is written.
                if (Globals._check_connectionQuality && (!Globals._updating_prj)) {
                    Globals._check_connectionQuality = false;
                    Globals.SERVER_QUALITY = Funktionen.connectionQuality(MainActivity.mainContext);
                    if (Globals.SERVER_QUALITY_OLD != Globals.SERVER_QUALITY) {
                        Globals.SERVER_QUALITY_OLD = Globals.SERVER_QUALITY;
                        send = "VS8:DATA" + Globals.SERVER_QUALITY;
                        _sendData(send);
                        response = _getData(false);
                    }
                    Globals._check_connectionQuality = true;
                }

                // With size 0, after a handshake that never reported one, nothing is written at
                // all.
                if (Globals.MISC_SOCKSIZE != 0) {
                    int sendLen = dataSend.length();
                    // Payloads longer than 512 are padded with NULs to the next multiple of 512,
                    // capped at the socket size; for example, 700 becomes 1024, or 1023 when that
                    // is the size.
                    if (sendLen > 512) {// auf volle 512er-Blöcke auffüllen
                        int newBufferSize = ((sendLen / 512) + 1) * 512;
                        if (newBufferSize > Globals.MISC_SOCKSIZE) {
                            newBufferSize = Globals.MISC_SOCKSIZE;
                        }
                        String nullPad = Funktionen.addZeichen(newBufferSize - sendLen, (char) 0);
                        dataSend = dataSend + nullPad;
                    }

                    if (dataSend.length() != 0) {
                        sendLen = dataSend.length();
                        // Anything longer than the socket size is cut off at that size.
                        if (sendLen > Globals.MISC_SOCKSIZE) {
                            sendLen = Globals.MISC_SOCKSIZE;
                        }

                        // Leftover incoming bytes are drained with a 1 ms timeout before each
                        // request, so the next read starts with this request's reply; the normal
                        // timeout is restored afterwards.
                        if (Globals._check_connectionQuality) {
                            // Empfangspuffer leeren
                            int flush_timeout = 1;
                            globals.getSocket().setSoTimeout(flush_timeout);
                            while (FlushAll(Globals.MISC_SOCKSIZE) > 0) ;
                            globals.getSocket().setSoTimeout(Globals.SERVER_RESPONSE_TIMEOUT);
                        }

                        byte[] writeBuffer = new byte[sendLen];
                        // Each char keeps only its low 8 bits, so the Latin-1 markers ©, ¤, ±, §
                        // and » go out as single bytes.
                        for(int i=0; i < sendLen; ++i) writeBuffer[i] = (byte) dataSend.charAt(i);

                        globals.getBufferedWriter().write(writeBuffer);
                    }
                }
            }
        }catch (Exception e) {
            globals.socketTrennen();
            e.printStackTrace();
            return false;
        }
      return true;
    }


    /**
     * A size of 0 or less returns 0 without reading.
     */
    private int FlushAll(int size) {
        int res = 0;
        if (size > 0) res = spReceive(size);
        return res;
    }

    /**
     * Reads up to len chars through the BufferedReader and returns the length of the last read,
     * not the total. An exception on the first read returns 0, which ends the drain loop in
     * _sendData.
     */
    private int spReceive(int len) {
        int res = 0;
        char[] ucBuffer = new char[8192];
        int part;

        if (globals.getSocket() != null && Globals.isConnected) {
            part = 0;
            // A length of 0 is treated as 16.
            if (len == 0) len = 16;

            try {
                res = globals.getBufferedReader().read(ucBuffer, 0, len);
            } catch(Exception e) {
              return 0;
            }

            // A short first read starts a loop that reads again until len chars arrive in total or
            // a read returns 0 or less.
            if ((res > 0 ) && res < len) {
                do {
                    part += res;
                    if ((len - part) > 0) {
                        try {
                            res = globals.getBufferedReader().read(ucBuffer, 0, len);
                        } catch (Exception e) {
                            return -1;
                        }
                    }
                } while (part < len && res > 0);
            }
        }
        return res;
    }

    /**
     * Collects reply frames through _getData until an empty frame or one starting with STOP-SEND,
     * then joins the data frames into one string.
     */
    private String ReceiveLoop(UpdateResult ur) {
        List<String> temp_response = new ArrayList<>();
        int size = 0; // zählt bis STOP-SEND erkannt wird
        int max_ = 0;
        // Frames are decrypted only in a challenge-login session and only for requests whose
        // prefix is in this list.
        boolean noAnonCheck = (Globals._IsRandomID) && (sendReq.startsWith("READX") || sendReq.startsWith("GETX") || sendReq.startsWith("READMLXTAB") || sendReq.startsWith("GETMLXTAB") || sendReq.startsWith("PERSDATA") || sendReq.startsWith("PERSTAG"));
        String received;
        do {
            if(Globals._cancel_updating){
                Globals._sleep(1000);
                break;
            }

            received = _getData(noAnonCheck);

            // START-WAIT frames are not stored; during a project update their second '|' field is
            // reported as progress out of 100.
            if(!(received.contains("START-WAIT"))) {
                temp_response.add(received);
                size++;
                if(Globals.activeView.equals("weko")) {
                    if (received.startsWith("START-SEND")) {
                        int pos1 = received.indexOf(']');
                        // "START-SEND[" has 11 characters, so "START-SEND[25]" yields a total of
                        // 25 for the progress display, used only in the weko view.
                        max_ = Funktionen._tryParseInt(received.substring(11, pos1));
                    }
                    if (size < max_) ur.updateStatus("" + (size + 1), "updateloadstat", "" + max_);
                }
            } else if(Globals._updating_prj) {
                String part[] = received.split("\\|");
                if(part.length > 1) {
                    ur.updateStatus("" + part[1], "pbupdatestatpb", "100");
                }
            }
        } while (!received.isEmpty() && !received.startsWith("STOP-SEND"));

        // Control frames and empty frames are dropped, and NUL padding is trimmed from each data
        // frame. Every frame ends with a CR, so "A" and "B" give "A\rB\r", while a project update
        // gets a single CR at the very end.
        String result = "";
        for(String part: temp_response){
            if(!(part.contains("STOP-SEND") || part.equals("") || part.startsWith("START-SEND") || part.startsWith("START-MULI"))) {
                result += Funktionen._trimEnd(part, "\0");
                if(!Globals._updating_prj) result += "\r"; // prj braucht kein CR
            }
        }

        if(Globals._updating_prj) result += "\r";

       return result;
    }

    /**
     * Reads one frame of up to the socket size, or 1023 bytes when it is 0. Each byte is mapped to
     * a char in the range 0 to 255, and trailing NULs are trimmed. The result is also stored in
     * Globals.receivedData.
     */
    String _getData(boolean _Decrypt) {
        int recvSize;
        int tmpLen;
        int fail = 0;

        String dataS = "";

        try {
            if (globals.getSocket() != null && Globals.isConnected && (Thread.currentThread().isInterrupted() != true)) {
                int in = 0;
                // A frame is complete once recvSize bytes have arrived, so a shorter reply ends
                // the loop only through failed reads.
                recvSize = (Globals.MISC_SOCKSIZE != 0) ? Globals.MISC_SOCKSIZE : 1023;

                byte[] mybuffer = new byte[8192] ;
                do {
                    if (globals.getSocket() != null && Globals.isConnected) {
                        // Each read asks only for the bytes still missing from the frame, so the
                        // next frame is not consumed.
                        int d = recvSize - in;

                        if (d > 0) {
                            try {
                               tmpLen = globals.getBinReader().read(mybuffer, 0, d);
                               if (tmpLen < 0) throw new EOFException(); // Server hat die Verbindung geschlossen
                            } catch (Exception e) {
                                tmpLen = 0;
                                fail++;
                            }
                        } else {
                            tmpLen = 0;
                        }

                        // With decryption on, the whole buffer is decrypted before the first
                        // tmpLen bytes are copied.
                        if(tmpLen > 0){
                            if(_Decrypt) mybuffer = Funktionen.Decrypt(mybuffer);
                            char[] data = new char[tmpLen];
                            for(int i = 0 ; i < tmpLen; ++i) {
                                data[i] = (char) (mybuffer[i] & 255);
                            }
                            dataS += String.valueOf(data);
                            // Clearing the buffer keeps bytes from this chunk out of the next
                            // decryption pass; a successful read also resets the failure counter.
                            Arrays.fill(mybuffer, (byte) 0);
                            fail = 0;// Fehlerzähler zurücksetzen
                        }
                        in += tmpLen;
                    } else {
                        globals.socketTrennen();
                        break; // Socket ist weg, es kommt nichts mehr
                    }

                } while(!(( in >= recvSize) || (fail >= (Globals.TRY_CONNECTING ? Globals.maxErstReadversuche : Globals.maxReadversuche)) ));
                Globals.TRY_CONNECTING = false;
                // Reaching the normal failure limit closes the socket, so a later request sees no
                // connection.
                if(fail >= Globals.maxReadversuche) globals.socketTrennen();
                dataS  = Funktionen._trimEnd(dataS,"\0");
                Globals.receivedData = dataS;
                return dataS;
            } else {
                // No connection, or an interrupted thread, closes the socket and returns "".
                globals.socketTrennen();
            }
        } catch (Exception e) {
            Globals.receivedData = e.toString();
            globals.socketTrennen();
        }

        Globals.receivedData = dataS;
        return dataS;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // With two or more values, the second selects a MainActivity action; an unknown key shows
        // the first value with false, and a single value is shown with true.
        if (values.length > 1) {
            if (values[1].toString().equals("timestamp")) {
                MainActivity._updateZeiterfassung((String) values[0], (String) values[2]);
            } else if (values[1].toString().equals("updateverbindungsversuch")) {
                MainActivity._updateVerbindungsversuch((String) values[0]);
            } else if (values[1].toString().equals("readbuchwg")) {
                MainActivity._updateBuchWache((String) values[0]);
            } else if (values[1].toString().equals("readbuch")) {
                MainActivity._updateBuch((String) values[0]);

            } else if (values[1].toString().equals("offbuchstats")) {
                MainActivity._updateOffbuch((String) values[0], (String) values[2]);
            } else if (values[1].toString().equals("offbuchok")) {
                MainActivity._updateOffbuchOK();
            } else if (values[1].toString().equals("unlockbuchungsdialog")) {
                // Compared as text, so any value other than "true" locks the dialog.
                if (values[0].equals("true")) MainActivity._unlockBuchungsdialog(true);
                else MainActivity._unlockBuchungsdialog(false);
            } else if (values[1].toString().equals("activateWacheButtons")) {
                if (values[0].equals("true")) MainActivity._activateWacheButtons(true);
                else MainActivity._activateWacheButtons(false);
            } else if (values[1].toString().equals("return2main")) {
                MainActivity._aktivateContent("main");
            } else if (values[1].toString().equals("return2mze")) {
                MainActivity._aktivateContent("mobileze");
            } else if (values[1].toString().equals("updatelocation")) {
                MainActivity._updateLocation();
            } else if (values[1].toString().equals("savedienstgaenge")) {
                MainActivity.mainContext._saveDienstgaenge();
            } else if (values[1].toString().equals("saveksts")) {
                MainActivity.mainContext._saveKostenstellen();
            } else if (values[1].toString().equals("saveprojekte")) {
                MainActivity.mainContext._saveProjekte();
            } else if (values[1].toString().equals("savearbeitsgaenge")) {
                MainActivity.mainContext._saveArbeitsgaenge();
            } else if (values[1].toString().equals("pbupdatestatpb")) {
                MainActivity._updateLoadingStatus((String) values[0], (String) values[2], 0);
            } else if (values[1].toString().equals("updateloadstat")) {
                MainActivity._updateLoadingStatus((String) values[0], (String) values[2], 1);
            } else if (values[1].toString().equals("pbupdateok")) {
                MainActivity._updatePBUpdate();
            } else if (values[1].toString().equals("wekoupdateok")) {
                MainActivity._updateWEKOUpdate();
            } else if (values[1].toString().equals("pbupdatecurrentprj")) {
                MainActivity._updateAktuellesProjekt((String) values[0]);
            } else if (values[1].toString().equals("wekoupdatecurrentkst")) {
                MainActivity._updateAktuelleKostenstelle((String) values[0]);
            } else if (values[1].toString().equals("mzeupdatestatus")) {
                // The mobile action buttons are shown again before the status text is updated.
                MainActivity._show_mze_actions( Globals.mobileZE_aktion, false, false );
                MainActivity._updateMZEStatus((String) values[0]);
            } else if (values[1].toString().equals("updateabbtn")) {
                MainActivity._updateAbfrageButtons((String) values[0]);
            } else if (values[1].toString().equals("updateabbbtn")) {
                MainActivity._activateAbfrageBack(true);
            } else if (values[1].toString().equals("wachbbtn")) {
                MainActivity._activateWacheButtons(false);
            } else if (values[1].toString().equals("updateabout")) {
                MainActivity._updateAbfrageOutput((String) values[0]);
            } else if (values[1].toString().equals("updatetobtn")) {
                MainActivity._updateTueroeffnerButtons((String) values[0]);
            } else if (values[1].toString().equals("activateokcncl")) {
                MainActivity._activateOKCancel();
            } else if (values[1].toString().equals("activatemzeac")) {
                MainActivity._show_mze_actions( Globals.mobileZE_aktion, false, false );
            } else {
                MainActivity._updateStatus((String) values[0], false);
            }
        } else {
            // A single value is plain status text, as sent by updateStatus(msg).
            MainActivity._updateStatus((String) values[0], true);
        }
    }
}
