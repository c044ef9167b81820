/*
 * The constructor loads persons, errands, projects, cost centres, doors and accounts from the data
 * file, rejecting any unknown entry with an IOException. It then binds a loopback server socket
 * and starts a daemon acceptor thread, which gives each connection its own daemon session thread.
 * A session sends the greeting with a random LOGID and accepts only the encrypted reply carrying
 * LOGID XOR 0x2991c. After that, each read is turned by answer into one or more packets, each
 * NUL-padded to 1023 bytes. Bookings and door openings go into synchronized lists that all
 * sessions share, while password changes and resets overwrite fields of the loaded Person objects.
 */
package zeitserver;

import de.meldenia.acticonapp.Funktionen;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the time-recording server (the real one can't be had here). It listens on
 * 127.0.0.1 and speaks the app's text protocol as Client.java, LoginActivity, pwdChange and
 * PwdrActivity send and parse it: every answer is one packet padded with NUL to the socket size
 * announced in the greeting, lists are framed START-SEND … STOP-SEND. Persons, errands, projects,
 * cost centres, doors and time accounts come from a data file (stubs/zeitserver.txt); bookings,
 * door openings and changed passwords are kept in memory. It never grants the app licence:
 * READCFG 132 is always 0.
 *
 * Start alone: {@code java zeitserver.ZeitServer <port> [data file]}.
 */
public class ZeitServer implements Closeable {

    static final int SOCKSIZE = 1023;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    private static final Set<String> TYPES = new HashSet<>(Arrays.asList("KO", "GE", "DG", "DK", "PR_BE", "PR_UN", "PR_EN", "WE_KO"));

    /** One person of the data file. */
    public static class Person {
        long card;
        int index;
        String login, password, vt, mandant, wf, group, rights, tour, message;
        Set<Integer> doors = new HashSet<>();
    }

    /** One booking as the server keeps it; type WACH is a guard round with the tag in info. */
    public static class Buchung {
        public final int persIndex;
        public final LocalDateTime when;
        public final String type, info, term;

        Buchung(int persIndex, LocalDateTime when, String type, String info, String term) {
            this.persIndex = persIndex;
            this.when = when;
            this.type = type;
            this.info = info;
            this.term = term;
        }
    }

    private String version = "1.0.0";
    private final Map<String, String> cfg = new HashMap<>();
    private String[] sysdata = new String[10];
    private final List<Person> persons = new ArrayList<>();
    private final Map<String, String> dienstgaenge = new LinkedHashMap<>();
    private final Map<String, String[]> projekte = new LinkedHashMap<>();   // number -> name, steps "d=name,..."
    private final Map<String, String> kostenstellen = new LinkedHashMap<>();
    private final Map<Integer, String> tueren = new LinkedHashMap<>();
    private final List<String[]> konten = new ArrayList<>();
    private final List<Buchung> buchungen = Collections.synchronizedList(new ArrayList<>());
    private final List<String> tuerOeffnungen = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();
    private final ServerSocket serverSocket;

    private ZeitServer(int port, Path data) throws IOException {
        Arrays.fill(sysdata, "0");
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "version": version = f[1]; break;
                case "cfg":
                    for (int i = 1; i < f.length; i++) cfg.put(f[i].split("=")[0], f[i].split("=")[1]);
                    break;
                case "sysdata": sysdata = Arrays.copyOfRange(f, 1, 11); break;
                case "person":
                    Person p = new Person();
                    p.card = Long.parseLong(f[1]);
                    p.index = Integer.parseInt(f[2]);
                    p.login = f[3];
                    p.password = f[4];
                    p.vt = f[5];
                    p.mandant = f[6];
                    p.wf = f[7];
                    p.group = f[8];
                    p.rights = f[9];
                    for (String d : f[10].split(",")) if (!d.isEmpty()) p.doors.add(Integer.parseInt(d));
                    p.tour = f[11];
                    p.message = f[12];
                    persons.add(p);
                    break;
                case "dienstgang": dienstgaenge.put(f[1], f[2]); break;
                case "projekt": projekte.put(f[1], new String[]{f[2], f[3]}); break;
                case "kst": kostenstellen.put(f[1], f[2]); break;
                case "tuer": tueren.put(Integer.parseInt(f[1]), f[2]); break;
                case "konto": konten.add(Arrays.copyOfRange(f, 1, 5)); break;
                default: throw new IOException("unknown entry: " + line);
            }
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "zeitserver");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static ZeitServer start(int port, Path data) throws IOException {
        return new ZeitServer(port, data);
    }

    public static void main(String[] args) throws Exception {
        ZeitServer server = start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/zeitserver.txt"));
        System.out.println("Zeitserver on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The bookings received so far, oldest first. */
    public List<Buchung> getBuchungen() {
        synchronized (buchungen) {
            return new ArrayList<>(buchungen);
        }
    }

    /** The doors opened so far, as "persIndex:door". */
    public List<String> getTuerOeffnungen() {
        synchronized (tuerOeffnungen) {
            return new ArrayList<>(tuerOeffnungen);
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                Thread t = new Thread(() -> session(s), "zeitserver-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // ---------------------------------------------------------------- connection

    private void session(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            int logid = random.nextInt(900000) + 100000;
            send(out, "#" + SOCKSIZE + "|LOGID=" + logid);
            String check = read(in);
            byte[] raw = check.getBytes(StandardCharsets.ISO_8859_1);
            String plain = new String(Funktionen.Decrypt(raw), StandardCharsets.ISO_8859_1);
            if (!plain.equals("LOGID=" + (logid ^ 0x2991c))) {
                send(out, "LOGID ERR");
                return;
            }
            send(out, "LOGID OK");
            for (String request; (request = read(in)) != null; ) {
                for (String packet : answer(request)) send(out, packet);
            }
        } catch (IOException ignored) {
            // the app closed the connection
        }
    }

    /** One request: what one write of the app brings, NUL padding removed; null at the end. */
    private static String read(InputStream in) throws IOException {
        byte[] buf = new byte[8192];
        int n = in.read(buf);
        if (n < 0) return null;
        String s = new String(buf, 0, n, StandardCharsets.ISO_8859_1);
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == 0) end--;
        return s.substring(0, end);
    }

    private static void send(OutputStream out, String packet) throws IOException {
        byte[] data = Arrays.copyOf(packet.getBytes(StandardCharsets.ISO_8859_1), SOCKSIZE);
        out.write(data);
        out.flush();
    }

    private static List<String> one(String packet) {
        return Collections.singletonList(packet);
    }

    /** A list answer as ReceiveLoop reads it: START-SEND[n], one packet a line, STOP-SEND. */
    private static List<String> framed(List<String> lines) {
        List<String> packets = new ArrayList<>();
        packets.add("START-SEND[" + lines.size() + "]");
        packets.addAll(lines);
        packets.add("STOP-SEND");
        return packets;
    }

    // ---------------------------------------------------------------- requests

    List<String> answer(String r) {
        if (r.startsWith("VERSIONSINFO")) return one("VERSIONSINFO|" + version + "|");
        if (r.startsWith("VS8:")) return one("VS8|OK");
        if (r.startsWith("READCFG:")) return one(readcfg(r.substring(8)));
        if (r.equals("HOSTTIME")) {
            LocalDateTime now = LocalDateTime.now();
            return one("HOSTTIME " + now.getDayOfWeek().getValue() + " " + now.format(DATE) + " " + now.format(TIME));
        }
        if (r.equals("SYSDATA")) return one("SYSDATA|1|2|3|4|5|6|7|8|9|10|" + String.join("|", sysdata) + "|");
        if (r.startsWith("SETBUCH$") || r.startsWith("SETBUCH\u00a7")) return one(setbuch(r.substring(8), r.charAt(7) == '\u00a7'));
        if (r.startsWith("ADDBUCH$")) return one(addbuch(r.substring(8)));
        if (r.startsWith("PERSSTATZE,I=")) return one("PERSSTATZE|" + status(Integer.parseInt(r.substring(13).trim())) + "|");
        if (r.startsWith("READBUCHKG\u00a9")) return framed(readbuch(r.substring(11), false));
        if (r.startsWith("READBUCHWR\u00a9")) return framed(readbuch(r.substring(11), true));
        if (r.equals("DIENSTGANG")) {
            StringBuilder b = new StringBuilder("DIENSTGANG");
            dienstgaenge.forEach((code, name) -> b.append('\r').append(code).append(',').append(name).append('|'));
            return one(b.toString());
        }
        if (r.equals("KST-d") || r.equals("KST-D")) {
            List<String> lines = new ArrayList<>();
            kostenstellen.forEach((nr, name) -> lines.add(name + "|" + nr));
            return framed(lines);
        }
        if (r.startsWith("PRJTAB")) return prjtab();
        if (r.startsWith("LASTPRJ")) return framed(Collections.singletonList(lastprj(person(r.substring(7)))));
        if (r.startsWith("KST-P")) return framed(Collections.singletonList(kstP(person(r.substring(5)))));
        if (r.startsWith("KST-W")) return framed(Collections.singletonList(kstW(person(r.substring(5)))));
        if (r.equals("ABFRAGEN")) {
            StringBuilder b = new StringBuilder("ABFRAGEN");
            for (String[] k : konten) b.append(';').append(k[1]);
            return one(b.toString());
        }
        if (r.startsWith("B ")) return one(konto(r));
        if (r.startsWith("PERSDOORGET,")) return one(doorGet(r));
        if (r.startsWith("PERSDOORSET,")) return one(doorSet(r));
        if (r.startsWith("PASSCHANGE\r")) return one(passchange(decrypt(r.substring(11))));
        if (r.startsWith("PASSRESET\r")) return one(passreset(decrypt(r.substring(10))));
        if (r.startsWith("ANMELDEN\r")) return one(anmelden(decrypt(r.substring(9))));
        return one("ERR unknown request");
    }

    private static String decrypt(String s) {
        return new String(Funktionen.Decrypt(s.getBytes(StandardCharsets.ISO_8859_1)), StandardCharsets.ISO_8859_1);
    }

    private String readcfg(String keys) {
        StringBuilder b = new StringBuilder();
        for (String key : keys.split(",")) {
            // 132 is the app licence, which this stand-in never grants
            String value = key.equals("132") ? "0" : cfg.getOrDefault(key, "0");
            b.append(key).append('=').append(value).append('|');
        }
        return b.toString();
    }

    private Person byIndex(int index) {
        for (Person p : persons) if (p.index == index) return p;
        return null;
    }

    /** "$<index>" (mobile capture) or "<card>". */
    private Person person(String ref) {
        try {
            if (ref.startsWith("$")) return byIndex(Integer.parseInt(ref.substring(1).trim()));
            long card = Long.parseLong(ref.trim());
            for (Person p : persons) if (p.card == card) return p;
        } catch (NumberFormatException ignored) {
        }
        return null;
    }

    private static LocalDateTime when(String date, String time) {
        try {
            LocalTime t = LocalTime.parse(time.length() > 5 ? time.substring(0, 5) : time, TIME);
            return LocalDate.parse(date, DATE).atTime(t);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private boolean isProjectCode(String code) {
        if (code.length() < 2) return false;
        String[] p = projekte.get(code.substring(0, code.length() - 1));
        return p != null && stepName(p, code.charAt(code.length() - 1)) != null;
    }

    private static String stepName(String[] projekt, char step) {
        for (String s : projekt[1].split(",")) if (s.charAt(0) == step) return s.substring(2);
        return null;
    }

    /** persIndex|term|date|time|type|info|termnr|GPS|lat|lon ("§": the card number first). */
    private String setbuch(String data, boolean byCard) {
        String[] f = data.split("\\|", -1);
        if (f.length < 6) return "SETBUCH|\u00bbFehlerhafte Buchung";
        Person p = byCard ? person(f[0]) : person("$" + f[0]);
        if (p == null) return "SETBUCH|\u00bbPerson unbekannt";
        String type = f[4], info = f[5];
        if (!TYPES.contains(type)) return "SETBUCH|\u00bbBuchungsart unbekannt";
        if ((type.equals("DG") || type.equals("DK")) && !dienstgaenge.containsKey(info)) return "SETBUCH|\u00bbDienstgang unbekannt";
        if (type.equals("PR_BE") && !isProjectCode(info)) return "SETBUCH|\u00bbProjekt unbekannt";
        if (type.equals("WE_KO") && !kostenstellen.containsKey(info)) return "SETBUCH|\u00bbKostenstelle unbekannt";
        if (p.rights.charAt(0) != 't') return "SETBUCH|\u00bbKeine Zeiterfassung";
        LocalDateTime when = when(f[2], f[3]);
        if (when == null) return "SETBUCH|\u00bbDatum oder Zeit falsch";
        synchronized (buchungen) {
            for (Buchung b : buchungen) {
                if (b.persIndex == p.index && b.when.equals(when) && b.type.equals(type)) return "! Buchung bereits vorhanden";
            }
            buchungen.add(new Buchung(p.index, when, type, info, f[1]));
        }
        return "SETBUCH|\u00bbO.K.";
    }

    /** persIndex|date|time|2|termnr|0|tag: a guard round. */
    private String addbuch(String data) {
        String[] f = data.split("\\|", -1);
        Person p = f.length > 6 ? person("$" + f[0]) : null;
        LocalDateTime when = f.length > 6 ? when(f[1], f[2]) : null;
        if (p == null || when == null || f[6].isEmpty() || p.rights.charAt(2) != 't') return "ADDBUCH ERR Wachbuchung abgelehnt";
        buchungen.add(new Buchung(p.index, when, "WACH", f[6], ""));
        return "ADDBUCH O.K.";
    }

    private List<Buchung> of(int persIndex) {
        List<Buchung> list = new ArrayList<>();
        for (Buchung b : getBuchungen()) if (b.persIndex == persIndex) list.add(b);
        list.sort(Comparator.comparing(b -> b.when));
        return list;
    }

    private Buchung last(int persIndex, Set<String> types) {
        Buchung last = null;
        for (Buchung b : of(persIndex)) if (types.contains(b.type)) last = b;
        return last;
    }

    private String status(int persIndex) {
        Buchung b = last(persIndex, new HashSet<>(Arrays.asList("KO", "GE", "DG", "DK")));
        if (b == null) return "Abwesend";
        String since = " seit " + b.when.format(TIME);
        switch (b.type) {
            case "GE": return "Abwesend" + since;
            case "DG": return "Im Dienstgang" + since;
            default: return "Anwesend" + since;
        }
    }

    /** persIndex|from|to: the bookings (or guard rounds) of those days, one line each. */
    private List<String> readbuch(String data, boolean wache) {
        String[] f = data.split("\\|");
        LocalDate from = LocalDate.parse(f[1], DATE), to = LocalDate.parse(f[2], DATE);
        List<String> lines = new ArrayList<>();
        for (Buchung b : of(Integer.parseInt(f[0]))) {
            LocalDate d = b.when.toLocalDate();
            if (d.isBefore(from) || d.isAfter(to) || b.type.equals("WACH") != wache) continue;
            String date = d.format(DATE), time = b.when.format(TIME);
            lines.add(wache ? date + " " + time + " Tag " + b.info
                    : date + "|" + b.persIndex + "|" + time + "||" + b.type + (b.type.startsWith("PR_") ? " PZ|" : b.type.equals("WE_KO") ? " KST|" : " ZE|") + b.term + "|" + b.info);
        }
        return lines;
    }

    private List<String> prjtab() {
        List<String> packets = new ArrayList<>();
        packets.add("START-SEND[" + projekte.size() + "]");
        int done = 0;
        for (Map.Entry<String, String[]> p : projekte.entrySet()) {
            packets.add("START-WAIT|" + (100 * done++ / projekte.size()));
            StringBuilder b = new StringBuilder();
            for (String step : p.getValue()[1].split(",")) {
                b.append(p.getKey()).append(step.charAt(0)).append('|').append(p.getValue()[0]).append('|').append(step.substring(2)).append('\r');
            }
            packets.add(b.toString());
        }
        packets.add("STOP-SEND");
        return packets;
    }

    /** The running project: the last project booking, when it is a start. */
    private Buchung currentProject(Person p) {
        Buchung b = p == null ? null : last(p.index, new HashSet<>(Arrays.asList("PR_BE", "PR_UN", "PR_EN")));
        return b != null && b.type.equals("PR_BE") ? b : null;
    }

    private String lastprj(Person p) {
        Buchung b = currentProject(p);
        if (b == null) return "|[0]\u00ae";
        String[] prj = projekte.get(b.info.substring(0, b.info.length() - 1));
        return b.info.substring(0, b.info.length() - 1) + " " + prj[0] + "\u00a9" + stepName(prj, b.info.charAt(b.info.length() - 1))
                + "|seit " + b.when.format(DATE) + " " + b.when.format(TIME) + "|[" + b.info + "]\u00ae";
    }

    private String kstP(Person p) {
        Buchung b = p == null ? null : last(p.index, Collections.singleton("WE_KO"));
        return b == null ? "KST-P|0|" : "KST-P|" + b.info + "|" + kostenstellen.get(b.info) + "|";
    }

    private String kstW(Person p) {
        Buchung b = currentProject(p);
        if (b == null) return "KST-W|0|";
        String[] prj = projekte.get(b.info.substring(0, b.info.length() - 1));
        return "KST-W|" + b.info + "|" + stepName(prj, b.info.charAt(b.info.length() - 1)) + "|";
    }

    /** "B <card> <date> <time> AB <n>": account n of that person on that day, until that time. */
    private String konto(String r) {
        String[] f = r.split(" ");
        Person p = f.length > 5 ? person(f[1]) : null;
        LocalDateTime until = f.length > 5 ? when(f[2], f[3]) : null;
        int nr = f.length > 5 ? Integer.parseInt(f[5].trim()) : 0;
        if (p == null || until == null || nr < 1 || nr > konten.size()) return "AB ERR";
        String[] k = konten.get(nr - 1);
        Set<String> start = new HashSet<>(Arrays.asList(k[2].split(","))), end = new HashSet<>(Arrays.asList(k[3].split(",")));
        long minutes = 0;
        LocalDateTime open = null;
        for (Buchung b : of(p.index)) {
            if (!b.when.toLocalDate().equals(until.toLocalDate()) || b.when.isAfter(until)) continue;
            if (start.contains(b.type) && open == null) {
                open = b.when;
            } else if (end.contains(b.type) && open != null) {
                minutes += Duration.between(open, b.when).toMinutes();
                open = null;
            }
        }
        if (open != null) minutes += Duration.between(open, until).toMinutes();
        return String.format("AB %s: %d:%02d Std.", k[1], minutes / 60, minutes % 60);
    }

    private String doorGet(String r) {
        Person p = person("$" + r.substring(r.indexOf("I=") + 2));
        if (p == null) return "PERSDOOR|ERR";
        StringBuilder b = new StringBuilder("| PERSDOOR");
        tueren.forEach((idx, name) -> {
            if (p.doors.contains(idx)) b.append('|').append(idx).append('=').append(name);
        });
        return b.append('|').toString();
    }

    private String doorSet(String r) {
        String[] f = r.split(",");
        Person p = person("$" + r.substring(r.indexOf("I=") + 2));
        int door = Integer.parseInt(f[1]);
        if (p == null || !p.doors.contains(door) || !tueren.containsKey(door)) return "PERSDOOR|ERR";
        tuerOeffnungen.add(p.index + ":" + door);
        return "PERSDOOR|OK";
    }

    private Person byLogin(String login) {
        for (Person p : persons) if (p.login.equals(login.split(",")[0])) return p;
        return null;
    }

    /** "user,old;new". */
    private String passchange(String data) {
        int comma = data.indexOf(','), semi = data.indexOf(';', comma + 1);
        Person p = comma < 0 || semi < 0 ? null : byLogin(data.substring(0, comma));
        if (p == null || !p.password.equals(data.substring(comma + 1, semi)) || p.rights.charAt(5) != 't') return "PASSCHANGE\rERR";
        p.password = data.substring(semi + 1);
        return "PASSCHANGE\rO.K.";
    }

    /** A new random password for the person; how it reaches the person is the real server's business. */
    private String passreset(String user) {
        Person p = byLogin(user);
        if (p == null) return "PASSRESET\rERR";
        p.password = Long.toString(Math.abs(random.nextLong()), 36);
        return "PASSRESET\rO.K.";
    }

    /** "user;password". */
    private String anmelden(String data) {
        int semi = data.lastIndexOf(';');
        Person p = semi < 0 ? null : byLogin(data.substring(0, semi));
        if (p == null || !p.password.equals(data.substring(semi + 1))) return "ANMELDEN|ERR";
        return String.join("|", "ANMELDEN", "O.K.", Long.toString(p.card), p.vt, p.mandant, p.wf, Integer.toString(p.index),
                "0", "", p.group, p.rights, p.tour, p.message);
    }
}
