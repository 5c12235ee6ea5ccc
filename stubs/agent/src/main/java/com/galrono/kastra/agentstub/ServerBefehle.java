/*
 * Stand-in for the Kastra node agent: the node commands of the server pages. COMMAND_FACTS sends the
 * facts of this machine again (a Facts message before the answer); COMMAND_DRIFT_CHECK compares the
 * section files under <state-dir>/applied with the last applied NodeState and reports changed,
 * missing and unmanaged files as a DriftReport. Service status, SSH overview, AppArmor, Apache
 * modules and update settings are derived from the applied state, together with what this machine
 * shows (services by systemctl is-active or, without systemd, a running process;
 * /etc/ssh/sshd_config, /sys/module/apparmor, /usr/lib/apache2/modules, /etc/os-release,
 * /var/run/reboot-required); the pending updates are a real `apt-get -s upgrade` of this machine.
 * The node's web logs are the files under <state-dir>/logs/<hostname>/: access.log in nginx's
 * combined format (optionally followed by the request length) is what COMMAND_TRAFFIC_COLLECT
 * counts, and COMMAND_LOG_BELEGUNG / COMMAND_LOG_AUFRAEUMEN measure and clean up that folder after
 * the retention of the applied state. Counted traffic stays open until the panel acknowledges it:
 * the next collect names the charge it stored, and only then are those counts dropped. The read
 * position per log file is kept in <state-dir>/logs-gelesen.properties.
 */
package com.galrono.kastra.agentstub;

import static com.galrono.kastra.agentstub.Befehle.dateienUnter;
import static com.galrono.kastra.agentstub.Befehle.json;

import com.galrono.kastra.grpc.v1.AgentMessage;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.DriftItem;
import com.galrono.kastra.grpc.v1.DriftReport;
import com.galrono.kastra.grpc.v1.NodeState;
import com.galrono.kastra.grpc.v1.RunCommand;
import com.galrono.kastra.grpc.v1.Subscription;
import com.galrono.kastra.grpc.v1.VhostMode;
import com.galrono.kastra.grpc.v1.VirtualHost;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;
import com.google.protobuf.Timestamp;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Node-Befehle der Serverseiten des Panels. */
final class ServerBefehle {

    /** Eine Zeile im combined-Format, wahlweise mit der Anfragelänge am Ende. */
    private static final Pattern ZUGRIFF = Pattern.compile(
            "^(\\S+) \\S+ \\S+ \\[([^\\]]+)\\] \"[^\"]*\" \\d{3} (\\d+|-)(?: \"[^\"]*\" \"[^\"]*\")?(?: (\\d+))?.*$");
    private static final DateTimeFormatter LOGZEIT =
            DateTimeFormatter.ofPattern("dd/MMM/yyyy:HH:mm:ss Z", Locale.ENGLISH);

    /** Module, die Apache für jede Domain braucht; dazu kommen die des Soll-Zustands. */
    private static final List<String> KERNMODULE = List.of("mpm_event", "proxy", "proxy_fcgi", "setenvif",
            "rewrite", "headers", "remoteip", "alias", "dir", "mime", "authz_core");

    private final Zustand zustand;
    private final Consumer<AgentMessage> melden;

    /** Gelesene Bytes je Logdatei. */
    private final Map<Path, Long> gelesen = new HashMap<>();
    /** Noch nicht quittierte Zähler: "hostname|tag" → [bytesIn, bytesOut, requests]. */
    private final Map<String, long[]> offen = new TreeMap<>();
    /** Noch nicht quittierte Netz-Zähler: "hostname|tag|netz" → [anfragen, bytes]. */
    private final Map<String, long[]> offeneNetze = new TreeMap<>();
    /** Die Charge der letzten Antwort; das Panel nennt sie beim nächsten Abruf als Quittung. */
    private String charge = "";

    ServerBefehle(Zustand zustand, Consumer<AgentMessage> melden) {
        this.zustand = zustand;
        this.melden = melden;
        // Die Leseposition überdauert einen Neustart, damit keine Zeile zweimal gezählt wird.
        Properties p = new Properties();
        try (var in = Files.newInputStream(positionen())) {
            p.load(in);
            p.forEach((k, v) -> gelesen.put(Path.of((String) k), Long.parseLong((String) v)));
        } catch (IOException | RuntimeException ignored) {
            // noch nichts gelesen
        }
    }

    private Path positionen() {
        return zustand.stateDir().resolve("logs-gelesen.properties");
    }

    private void positionenSichern() throws IOException {
        Properties p = new Properties();
        gelesen.forEach((f, ab) -> p.setProperty(f.toString(), String.valueOf(ab)));
        try (var out = Files.newOutputStream(positionen())) {
            p.store(out, "Leseposition je access.log");
        }
    }

    void eintragen(Map<CommandType, Befehle.Handler> tabelle) {
        tabelle.put(CommandType.COMMAND_FACTS, this::fakten);
        tabelle.put(CommandType.COMMAND_DRIFT_CHECK, this::drift);
        tabelle.put(CommandType.COMMAND_SSH_OVERVIEW, this::ssh);
        tabelle.put(CommandType.COMMAND_SERVICE_STATUS, this::dienste);
        tabelle.put(CommandType.COMMAND_UPDATES_STATUS, this::updates);
        tabelle.put(CommandType.COMMAND_APPARMOR_STATUS, this::apparmor);
        tabelle.put(CommandType.COMMAND_APACHE_MODULES, this::apacheModule);
        tabelle.put(CommandType.COMMAND_DISTRO_PRECHECK, this::distro);
        tabelle.put(CommandType.COMMAND_LOG_BELEGUNG, this::logBelegung);
        tabelle.put(CommandType.COMMAND_LOG_AUFRAEUMEN, this::logAufraeumen);
        tabelle.put(CommandType.COMMAND_TRAFFIC_COLLECT, this::traffic);
    }

    private NodeState state() {
        NodeState s = zustand.aktuell();
        return s == null ? NodeState.getDefaultInstance() : s;
    }

    // ─── Facts und Drift ───────────────────────────────────────────────────────

    /** Meldet die Facts neu; das Panel speichert sie, bevor die Antwort ankommt. */
    private ByteString fakten(RunCommand c) throws IOException {
        String hostname = Files.readString(zustand.stateDir().resolve("hostname")).trim();
        var f = Fakten.lesen(hostname, zustand.stateDir());
        melden.accept(AgentMessage.newBuilder().setFacts(f).build());
        JsonObject o = new JsonObject();
        o.addProperty("hostname", f.getHostname());
        o.addProperty("agentVersion", f.getAgentVersion());
        o.addProperty("ipv4", f.getIpv4Count());
        o.addProperty("ipv6", f.getIpv6Count());
        return json(o);
    }

    /** Vergleicht die abgelegten Dateien mit dem angewandten Zustand. */
    private ByteString drift(RunCommand c) throws Exception {
        Map<String, String> soll = Zustand.abschnitte(zustand.aktuell());
        List<DriftItem> items = zustand.abweichungen();
        // Also a clean check is reported: an empty report ends the panel's drift alarm.
        melden.accept(AgentMessage.newBuilder().setDrift(DriftReport.newBuilder()
                .setDetectedAt(Timestamp.newBuilder().setSeconds(Instant.now().getEpochSecond()))
                .addAllItems(items)).build());
        JsonObject o = new JsonObject();
        o.addProperty("generation", zustand.generation());
        o.addProperty("geprueft", soll.size());
        o.addProperty("abweichungen", items.size());
        JsonArray pfade = new JsonArray();
        items.forEach(i -> pfade.add(i.getPath() + (i.getMissing() ? " (fehlt)" : i.getUnmanaged() ? " (nicht verwaltet)" : " (geändert)")));
        o.add("dateien", pfade);
        return json(o);
    }

    // ─── Übersichten ───────────────────────────────────────────────────────────

    /** sshd-Einstellungen dieser Maschine und die SFTP-Zugänge des Zustands. */
    private ByteString ssh(RunCommand c) {
        JsonObject o = new JsonObject();
        Path conf = Path.of("/etc/ssh/sshd_config");
        JsonObject sshd = new JsonObject();
        sshd.addProperty("installiert", Files.exists(conf));
        Map<String, String> werte = new HashMap<>();
        if (Files.isReadable(conf)) {
            try {
                for (String z : Files.readAllLines(conf)) {
                    String[] t = z.strip().split("\\s+", 2);
                    if (t.length == 2 && !t[0].startsWith("#")) werte.putIfAbsent(t[0].toLowerCase(Locale.ROOT), t[1].strip());
                }
            } catch (IOException ignored) {
                // dann gelten die Vorgaben von OpenSSH
            }
        }
        sshd.addProperty("port", werte.getOrDefault("port", "22"));
        sshd.addProperty("permitRootLogin", werte.getOrDefault("permitrootlogin", "prohibit-password"));
        sshd.addProperty("passwordAuthentication", werte.getOrDefault("passwordauthentication", "yes"));
        o.add("sshd", sshd);
        JsonArray zugaenge = new JsonArray();
        for (Subscription s : state().getSubscriptionsList()) {
            s.getSftpUsersList().forEach(u -> {
                JsonObject z = new JsonObject();
                z.addProperty("subscription", s.getName());
                z.addProperty("benutzer", u.getUsername());
                z.addProperty("aktiv", u.getEnabled() && !s.getSuspended());
                z.addProperty("schluessel", u.getSshPublicKeysCount());
                z.addProperty("passwort", !u.getPasswordHash().isEmpty());
                zugaenge.add(z);
            });
        }
        o.add("sftp", zugaenge);
        return json(o);
    }

    /** Die Dienste, die der Zustand auf diesem Node verlangt. */
    private ByteString dienste(RunCommand c) {
        NodeState s = state();
        Map<String, String> dienste = new TreeMap<>();
        dienste.put("kastra-agent", "Agent");
        dienste.put("ssh", "Verwaltung");
        if (s.getRolesList().contains("web")) {
            dienste.put("nginx", "Rolle web");
            for (Subscription sub : s.getSubscriptionsList()) {
                for (VirtualHost v : sub.getVhostsList()) {
                    if (v.getMode() == VhostMode.VHOST_NGINX_APACHE) dienste.put("apache2", "Domain " + v.getHostname());
                    if (v.hasPhp() && !v.getPhp().getVersion().isEmpty()) {
                        dienste.put("php" + v.getPhp().getVersion() + "-fpm", "Domain " + v.getHostname());
                    }
                }
            }
        }
        if (s.getRolesList().contains("db")) dienste.put("mariadb", "Rolle db");
        if (s.getRolesList().contains("dns")) dienste.put("pdns", "Rolle dns");
        if (s.getMail().getEnabled()) {
            dienste.put("postfix", "Mail");
            dienste.put("dovecot", "Mail");
            dienste.put("rspamd", "Mail");
        }
        if (s.getFtp().getEnabled()) dienste.put("ftpd", "FTP");
        if (s.getFirewall().getEnabled()) dienste.put("nftables", "Firewall");
        if (s.getCrowdsec().getEnabled()) dienste.put("crowdsec", "CrowdSec");
        if (s.getAntivirus().getEnabled()) dienste.put("clamav-daemon", "Virenscanner");
        if (!s.getWireguard().getConfig().isBlank()) dienste.put("wg-quick@kastra-backup", "WireGuard-Tunnel");
        JsonArray liste = new JsonArray();
        dienste.forEach((name, grund) -> {
            // The agent is this program, which is answering; the others as this machine shows them.
            String zustand = name.equals("kastra-agent") ? "active" : dienstZustand(name);
            JsonObject d = new JsonObject();
            d.addProperty("name", name);
            d.addProperty("aktiv", zustand.equals("active"));
            d.addProperty("zustand", zustand);
            d.addProperty("grund", grund);
            liste.add(d);
        });
        JsonObject o = new JsonObject();
        o.add("dienste", liste);
        return json(o);
    }

    /**
     * Zustand eines Dienstes auf dieser Maschine: mit systemd {@code systemctl is-active}, sonst
     * "active", wenn ein Prozess läuft, dessen Name mit dem des Dienstes beginnt (nginx, sshd, ...).
     */
    private static String dienstZustand(String name) {
        try {
            if (Files.isDirectory(Path.of("/run/systemd/system"))) {
                Process p = new ProcessBuilder("systemctl", "is-active", name).redirectErrorStream(true).start();
                String aus = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
                p.waitFor(10, TimeUnit.SECONDS);
                return aus.isEmpty() ? "unknown" : aus;
            }
            String stamm = name.replaceAll("@.*", "");
            return ProcessHandle.allProcesses().anyMatch(h -> {
                try {
                    return Files.readString(Path.of("/proc", h.pid() + "", "comm")).trim().startsWith(stamm);
                } catch (IOException e) {
                    return false;
                }
            }) ? "active" : "inactive";
        } catch (IOException | InterruptedException e) {
            return "unknown";
        }
    }

    /** AppArmor: Einstellung des Zustands, Kernel-Unterstützung dieser Maschine, ein Profil je Subscription. */
    private ByteString apparmor(RunCommand c) {
        NodeState s = state();
        String modus = s.getApparmor().getMode().isEmpty() ? "complain" : s.getApparmor().getMode();
        JsonObject o = new JsonObject();
        o.addProperty("kernel", lesen(Path.of("/sys/module/apparmor/parameters/enabled")).trim().equals("Y"));
        o.addProperty("aktiv", s.getApparmor().getEnabled());
        o.addProperty("modus", modus);
        JsonArray profile = new JsonArray();
        if (s.getApparmor().getEnabled()) {
            for (Subscription sub : s.getSubscriptionsList()) {
                JsonObject p = new JsonObject();
                p.addProperty("name", "kastra-" + sub.getUnixUser());
                p.addProperty("modus", modus);
                profile.add(p);
            }
        }
        o.add("profile", profile);
        return json(o);
    }

    /** Geladene Apache-Module: die nötigen und die des Zustands; verfügbar ist, was hier installiert ist. */
    private ByteString apacheModule(RunCommand c) throws IOException {
        Set<String> aktiv = new TreeSet<>(KERNMODULE);
        aktiv.addAll(state().getApacheModulesList());
        JsonObject o = new JsonObject();
        o.add("aktiv", liste(aktiv));
        o.add("zusaetzlich", liste(state().getApacheModulesList()));
        Path dir = Path.of("/usr/lib/apache2/modules");
        Set<String> verfuegbar = new TreeSet<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> d = Files.list(dir)) {
                d.map(p -> p.getFileName().toString()).filter(n -> n.startsWith("mod_") && n.endsWith(".so"))
                        .forEach(n -> verfuegbar.add(n.substring(4, n.length() - 3)));
            }
        }
        o.addProperty("apacheInstalliert", Files.isDirectory(dir));
        o.add("verfuegbar", liste(verfuegbar));
        return json(o);
    }

    // ─── Updates und Distribution ──────────────────────────────────────────────

    /** trockenlauf=nur: die ausstehenden Pakete per apt-get -s; sonst Einstellung und Zustand. */
    private ByteString updates(RunCommand c) throws Exception {
        JsonObject o = new JsonObject();
        if ("nur".equals(c.getArgsMap().get("trockenlauf"))) {
            Process p;
            try {
                p = new ProcessBuilder("apt-get", "-s", "-q", "upgrade").redirectErrorStream(true).start();
            } catch (IOException e) {
                o.addProperty("ausgabe", "apt-get ist auf diesem Node nicht aufrufbar: " + e.getMessage());
                return json(o);
            }
            p.getOutputStream().close();
            String ausgabe = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!p.waitFor(120, TimeUnit.SECONDS) || p.exitValue() != 0) {
                p.destroyForcibly();
                o.addProperty("ausgabe", ausgabe);
                return json(o);
            }
            // "Inst paket [alt] (neu quelle [arch])"
            Matcher m = Pattern.compile("(?m)^Inst (\\S+)(?: \\[([^\\]]+)\\])? \\((\\S+)").matcher(ausgabe);
            JsonArray ausstehend = new JsonArray();
            while (m.find()) {
                JsonObject paket = new JsonObject();
                paket.addProperty("paket", m.group(1));
                paket.addProperty("von", m.group(2));
                paket.addProperty("nach", m.group(3));
                ausstehend.add(paket);
            }
            o.add("ausstehend", ausstehend);
            return json(o);
        }
        var u = state().getUpdates();
        o.addProperty("aktiv", u.getEnabled());
        o.addProperty("automatischerNeustart", u.getAutoReboot());
        o.add("tage", liste(u.getDaysList()));
        o.addProperty("start", u.getStart());
        o.addProperty("minuten", u.getMinutes());
        o.addProperty("neustartNoetig", Files.exists(Path.of("/var/run/reboot-required")));
        Path historie = Path.of("/var/log/apt/history.log");
        o.add("letzterLauf", Files.exists(historie)
                ? new com.google.gson.JsonPrimitive(Files.getLastModifiedTime(historie).toInstant().toString()) : JsonNull.INSTANCE);
        return json(o);
    }

    /** Vorprüfung eines Distributions-Upgrades dieser Maschine. */
    private ByteString distro(RunCommand c) throws IOException {
        Map<String, String> os = new HashMap<>();
        for (String z : lesen(Path.of("/etc/os-release")).split("\n")) {
            int i = z.indexOf('=');
            if (i > 0) os.put(z.substring(0, i), z.substring(i + 1).replaceAll("^\"|\"$", ""));
        }
        String id = os.getOrDefault("ID", "");
        String version = os.getOrDefault("VERSION_ID", "");
        String ziel = switch (id + " " + version) {
            case "debian 11" -> "debian 12 (bookworm)";
            case "debian 12" -> "debian 13 (trixie)";
            case "ubuntu 22.04" -> "ubuntu 24.04 (noble)";
            default -> null;
        };
        long frei = Files.getFileStore(Path.of("/")).getUsableSpace();
        JsonArray pruefungen = new JsonArray();
        boolean bereit = pruefung(pruefungen, "Nachfolger bekannt", ziel != null, ziel == null ? "keiner" : ziel);
        bereit &= pruefung(pruefungen, "Freier Platz auf /", frei >= 5L << 30, (frei >> 20) + " MB");
        bereit &= pruefung(pruefungen, "Soll-Zustand angewandt", zustand.aktuell() != null,
                "Generation " + zustand.generation());
        Set<String> php = new TreeSet<>();
        state().getSubscriptionsList().forEach(s -> s.getVhostsList().forEach(v -> {
            if (v.hasPhp() && !v.getPhp().getVersion().isEmpty()) php.add(v.getPhp().getVersion());
        }));
        JsonObject o = new JsonObject();
        o.addProperty("system", (id + " " + version + (os.containsKey("VERSION_CODENAME")
                ? " (" + os.get("VERSION_CODENAME") + ")" : "")).trim());
        o.addProperty("ziel", ziel);
        o.addProperty("bereit", bereit);
        o.add("pruefungen", pruefungen);
        o.add("phpFassungen", liste(php));
        return json(o);
    }

    private static boolean pruefung(JsonArray liste, String name, boolean ok, String wert) {
        JsonObject p = new JsonObject();
        p.addProperty("name", name);
        p.addProperty("ok", ok);
        p.addProperty("wert", wert);
        liste.add(p);
        return ok;
    }

    // ─── Protokolle ────────────────────────────────────────────────────────────

    private Path logs() {
        return zustand.stateDir().resolve("logs").toAbsolutePath();
    }

    private List<Path> logdateien() throws IOException {
        return dateienUnter(logs());
    }

    /** Dateien und Bytes der Logs je Domain, dazu die Aufbewahrung des Zustands. */
    private synchronized ByteString logBelegung(RunCommand c) throws IOException {
        var p = state().getProtokolle();
        Map<String, long[]> je = new TreeMap<>();
        long dateien = 0;
        long bytes = 0;
        for (Path f : logdateien()) {
            long groesse = Files.size(f);
            long[] s = je.computeIfAbsent(logs().relativize(f).getName(0).toString(), k -> new long[2]);
            s[0]++;
            s[1] += groesse;
            dateien++;
            bytes += groesse;
        }
        JsonObject o = new JsonObject();
        o.addProperty("verzeichnis", logs().toString());
        o.addProperty("dateien", dateien);
        o.addProperty("bytes", bytes);
        o.addProperty("rotation", p.getEnabled());
        o.addProperty("aufbewahrungTage", p.getKeepDays());
        o.addProperty("grenzeMb", p.getMaxMb());
        JsonArray domains = new JsonArray();
        je.forEach((name, s) -> {
            JsonObject d = new JsonObject();
            d.addProperty("name", name);
            d.addProperty("dateien", s[0]);
            d.addProperty("bytes", s[1]);
            domains.add(d);
        });
        o.add("domains", domains);
        return json(o);
    }

    /**
     * Löscht Logs, die älter als die Aufbewahrung sind, und danach die ältesten abgelegten (nicht
     * access.log), bis die Grenze eingehalten ist.
     */
    private synchronized ByteString logAufraeumen(RunCommand c) throws IOException {
        var p = state().getProtokolle();
        long dateien = 0;
        long bytes = 0;
        List<Path> alle = new ArrayList<>(logdateien());
        if (p.getKeepDays() > 0) {
            Instant grenze = Instant.now().minusSeconds(p.getKeepDays() * 86_400L);
            for (Path f : List.copyOf(alle)) {
                if (Files.getLastModifiedTime(f).toInstant().isBefore(grenze)) {
                    bytes += Files.size(f);
                    dateien++;
                    loeschen(f);
                    alle.remove(f);
                }
            }
        }
        if (p.getMaxMb() > 0) {
            long summe = 0;
            for (Path f : alle) summe += Files.size(f);
            List<Path> abgelegt = new ArrayList<>(alle.stream()
                    .filter(f -> !f.getFileName().toString().equals("access.log")).toList());
            abgelegt.sort((a, b) -> {
                try {
                    return Files.getLastModifiedTime(a).compareTo(Files.getLastModifiedTime(b));
                } catch (IOException e) {
                    return 0;
                }
            });
            for (Path f : abgelegt) {
                if (summe <= (long) p.getMaxMb() << 20) break;
                long groesse = Files.size(f);
                loeschen(f);
                summe -= groesse;
                bytes += groesse;
                dateien++;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("dateien", dateien);
        o.addProperty("bytes", bytes);
        return json(o);
    }

    private void loeschen(Path f) throws IOException {
        Files.deleteIfExists(f);
        gelesen.remove(f);
    }

    // ─── Traffic ───────────────────────────────────────────────────────────────

    /**
     * Zählt die neuen Zeilen der access.log-Dateien. form=2 antwortet {eintraege, netze, charge};
     * die offenen Zähler fallen erst weg, wenn die Quittung die letzte Charge nennt.
     */
    private synchronized ByteString traffic(RunCommand c) throws IOException {
        if (!charge.isEmpty() && charge.equals(c.getArgsMap().getOrDefault("quittung", ""))) {
            offen.clear();
            offeneNetze.clear();
        }
        for (Path f : logdateien()) {
            if (f.getFileName().toString().equals("access.log")) einlesen(f, logs().relativize(f).getName(0).toString());
        }
        positionenSichern();
        JsonArray eintraege = new JsonArray();
        offen.forEach((k, z) -> {
            String[] t = k.split("\\|");
            JsonObject e = new JsonObject();
            e.addProperty("hostname", t[0]);
            e.addProperty("day", t[1]);
            e.addProperty("bytesIn", z[0]);
            e.addProperty("bytesOut", z[1]);
            e.addProperty("requests", z[2]);
            eintraege.add(e);
        });
        if (!"2".equals(c.getArgsMap().get("form"))) {
            // Alte Form: nur die Zeilen, ohne Quittung.
            offen.clear();
            offeneNetze.clear();
            return json(eintraege);
        }
        JsonObject o = new JsonObject();
        o.add("eintraege", eintraege);
        if ("1".equals(c.getArgsMap().get("netze"))) {
            JsonArray netze = new JsonArray();
            offeneNetze.forEach((k, z) -> {
                String[] t = k.split("\\|");
                JsonObject e = new JsonObject();
                e.addProperty("hostname", t[0]);
                e.addProperty("day", t[1]);
                e.addProperty("netz", t[2]);
                e.addProperty("anfragen", z[0]);
                e.addProperty("bytes", z[1]);
                netze.add(e);
            });
            o.add("netze", netze);
        }
        charge = UUID.randomUUID().toString();
        o.addProperty("charge", charge);
        return json(o);
    }

    /** Liest die neuen Zeilen einer access.log; ist die Datei kürzer geworden, von vorn. */
    private void einlesen(Path f, String hostname) throws IOException {
        long ab = gelesen.getOrDefault(f, 0L);
        long laenge = Files.size(f);
        if (laenge < ab) ab = 0;
        if (laenge == ab) return;
        byte[] neu;
        try (RandomAccessFile r = new RandomAccessFile(f.toFile(), "r")) {
            r.seek(ab);
            neu = new byte[(int) (laenge - ab)];
            r.readFully(neu);
        }
        String text = new String(neu, StandardCharsets.UTF_8);
        // Nur ganze Zeilen; der Rest folgt beim nächsten Abruf.
        int ende = text.lastIndexOf('\n');
        if (ende < 0) return;
        gelesen.put(f, ab + text.substring(0, ende + 1).getBytes(StandardCharsets.UTF_8).length);
        for (String zeile : text.substring(0, ende).split("\n")) {
            Matcher m = ZUGRIFF.matcher(zeile.strip());
            if (!m.matches()) continue;
            LocalDate tag;
            try {
                tag = OffsetDateTime.parse(m.group(2), LOGZEIT).withOffsetSameInstant(ZoneOffset.UTC).toLocalDate();
            } catch (RuntimeException e) {
                continue;
            }
            long aus = m.group(3).equals("-") ? 0 : Long.parseLong(m.group(3));
            long ein = m.group(4) == null ? 0 : Long.parseLong(m.group(4));
            long[] z = offen.computeIfAbsent(hostname + "|" + tag, k -> new long[3]);
            z[0] += ein;
            z[1] += aus;
            z[2]++;
            long[] n = offeneNetze.computeIfAbsent(hostname + "|" + tag + "|" + netz(m.group(1)), k -> new long[2]);
            n[0]++;
            n[1] += aus;
        }
    }

    /** Das /24- bzw. /48-Netz einer Adresse (nur Adressliterale, keine Namensauflösung). */
    private static String netz(String adresse) {
        if (!adresse.matches("[0-9a-fA-F:.]+")) return adresse;
        try {
            byte[] b = InetAddress.getByName(adresse).getAddress();
            int behalten = b.length == 4 ? 3 : 6;
            for (int i = behalten; i < b.length; i++) b[i] = 0;
            return InetAddress.getByAddress(b).getHostAddress() + (b.length == 4 ? "/24" : "/48");
        } catch (IOException e) {
            return adresse;
        }
    }

    // ─── Hilfen ────────────────────────────────────────────────────────────────

    private static String lesen(Path p) {
        try {
            return Files.readString(p);
        } catch (IOException e) {
            return "";
        }
    }

    private static JsonArray liste(Iterable<String> werte) {
        JsonArray a = new JsonArray();
        werte.forEach(a::add);
        return a;
    }
}
