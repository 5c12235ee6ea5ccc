/*
 * Stand-in for the Kastra node agent: the mail commands. The node's Postfix queue is kept in memory
 * and in <state-dir>/mail-queue.json (read at start, written on every change; a file put there
 * stands for mail that waits on the node). Queue actions hold, release, delete or flush entries; a
 * flush delivers entries whose recipients are mailboxes or aliases of the applied mail state, and
 * each delivery adds its size to the mailbox's usage (COMMAND_MAIL_BELEGUNG) and an event to the
 * statistics (COMMAND_MAIL_STATISTIK); a recipient it leaves in the queue adds a deferred event
 * (zurueckgestellt) with the entry's reason. Failed mailbox sign-ins listed in
 * <state-dir>/mail-anmeldungen.txt ("zeit weg benutzer adresse" a line) become such events on the
 * next statistics read, which removes the file and counts them per hour. The mail log is built
 * from the queue and these events. The Sieve check parses the script with a small Sieve reader.
 * Mail certificates are issued by ZertifikatBefehle. The reputation check looks at each address but asks no blocklist: the stand-in has
 * no outside DNS.
 */
package com.galrono.kastra.agentstub;

import static com.galrono.kastra.agentstub.Befehle.json;
import static com.galrono.kastra.agentstub.Befehle.pflicht;

import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.MailAlias;
import com.galrono.kastra.grpc.v1.MailDomain;
import com.galrono.kastra.grpc.v1.Mailbox;
import com.galrono.kastra.grpc.v1.NodeState;
import com.galrono.kastra.grpc.v1.RunCommand;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Mail-Befehle des Stand-in-Agents. */
final class MailBefehle {

    /** Ein Eintrag der Warteschlange. */
    private static final class Sendung {
        String id;
        long size;
        String arrivedAt;
        String sender;
        List<String> recipients = new ArrayList<>();
        String reason = "";
        boolean held;
    }

    /** Ein Ereignis für Statistik und Protokoll. */
    private record Ereignis(long nr, Instant zeit, String status, String kennung, String domain,
                            String adresse, String gegenstelle, long size, String text, String grund) {}

    /** Die Status, die die Mailstatistik des Panels liest. */
    private static final Set<String> STATUS = Set.of("zugestellt", "zurueckgestellt", "unzustellbar", "abgewiesen",
            "spam", "geloescht");

    private static final Set<String> ERWEITERUNGEN = Set.of("fileinto", "reject", "envelope", "encoded-character",
            "vacation", "imap4flags", "relational", "comparator-i;ascii-numeric", "body", "variables", "date",
            "copy", "regex", "subaddress", "mailbox", "include", "spamtest", "spamtestplus", "editheader");
    /**
     * Only command names are looked up here. A test name such as header or address comes after a
     * command, where the loop ignores it, so an unknown test passes this check, although RFC 5228
     * Sieve rejects it. A test from an extension, such as body, also passes without its require.
     */
    private static final Map<String, String> BEFEHLE = Map.ofEntries(
            Map.entry("require", ""), Map.entry("if", ""), Map.entry("elsif", ""), Map.entry("else", ""),
            Map.entry("keep", ""), Map.entry("discard", ""), Map.entry("stop", ""), Map.entry("redirect", ""),
            Map.entry("fileinto", "fileinto"), Map.entry("reject", "reject"), Map.entry("vacation", "vacation"),
            Map.entry("addflag", "imap4flags"), Map.entry("setflag", "imap4flags"),
            Map.entry("removeflag", "imap4flags"), Map.entry("set", "variables"),
            Map.entry("addheader", "editheader"), Map.entry("deleteheader", "editheader"),
            Map.entry("include", "include"), Map.entry("return", "include"), Map.entry("global", "include"));

    private final Zustand zustand;
    private final Path ablage;
    private final Gson gson = new Gson();
    private final List<Sendung> schlange = new ArrayList<>();
    private final List<Ereignis> ereignisse = new ArrayList<>();
    private final Map<String, Long> belegung = new HashMap<>();
    /** Ab der Startzeit gezählt, damit nach einem Neustart keine Nummer unter der letzten Quittung liegt. */
    private long naechstesEreignis = System.currentTimeMillis();

    MailBefehle(Zustand zustand) {
        this.zustand = zustand;
        this.ablage = zustand.stateDir().resolve("mail-queue.json");
        try {
            if (Files.exists(ablage)) {
                for (JsonElement e : JsonParser.parseString(Files.readString(ablage)).getAsJsonArray()) {
                    schlange.add(gson.fromJson(e, Sendung.class));
                }
            }
        } catch (Exception e) {
            AgentStub.log("mail-queue.json nicht lesbar: " + e.getMessage());
        }
    }

    void eintragen(Map<CommandType, Befehle.Handler> tabelle) {
        tabelle.put(CommandType.COMMAND_MAIL_QUEUE, this::warteschlange);
        tabelle.put(CommandType.COMMAND_MAIL_QUEUE_ACTION, this::aktion);
        tabelle.put(CommandType.COMMAND_MAIL_LOG, this::protokoll);
        tabelle.put(CommandType.COMMAND_MAIL_REPUTATION, this::ruf);
        tabelle.put(CommandType.COMMAND_MAIL_BELEGUNG, this::belegung);
        tabelle.put(CommandType.COMMAND_MAIL_STATISTIK, this::statistik);
        tabelle.put(CommandType.COMMAND_MAIL_SIEVE_PRUEFEN, this::sievePruefen);
    }

    // ─── Warteschlange ─────────────────────────────────────────────────────────

    private synchronized ByteString warteschlange(RunCommand c) {
        JsonArray a = new JsonArray();
        for (Sendung s : schlange) a.add(gson.toJsonTree(s));
        return json(a);
    }

    private synchronized ByteString aktion(RunCommand c) throws Befehle.Fehler, IOException {
        String action = pflicht(c, "action");
        boolean alle = "true".equals(c.getArgsMap().get("alle"));
        List<String> ids = new ArrayList<>();
        for (String s : c.getArgsMap().getOrDefault("ids", "").split(",")) if (!s.isBlank()) ids.add(s.trim());
        // flush ohne Auswahl wirkt auf alles.
        if (ids.isEmpty() && "flush".equals(action)) alle = true;
        JsonArray erledigt = new JsonArray();
        JsonArray uebersprungen = new JsonArray();
        List<String> ziel = alle ? schlange.stream().map(s -> s.id).toList() : ids;
        for (String id : ziel) {
            Sendung s = schlange.stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
            boolean ok = s != null && switch (action) {
                case "hold", "release" -> s.held != "hold".equals(action);
                case "delete" -> schlange.remove(s);
                case "flush" -> !s.held && zustellen(s);
                default -> throw new Befehle.Fehler("VALIDATION_FAILED", "Die Aktion " + action + " kennt postsuper nicht.");
            };
            if (ok && !"delete".equals(action) && !"flush".equals(action)) s.held = "hold".equals(action);
            (ok ? erledigt : uebersprungen).add(id);
            if (ok) ereignis(action, s, "postsuper: " + id + ": " + action);
        }
        speichern();
        JsonObject o = new JsonObject();
        o.add("erledigt", erledigt);
        o.add("uebersprungen", uebersprungen);
        return json(o);
    }

    /**
     * Ein neuer Zustellversuch: an eigene Postfächer und Weiterleitungen zugestellt, sonst bleibt sie
     * und der Versuch wird als zurückgestellt gemeldet.
     */
    private boolean zustellen(Sendung s) {
        List<String> offen = new ArrayList<>();
        for (String r : s.recipients) {
            String postfach = postfachFuer(r.toLowerCase(Locale.ROOT), 0);
            if (postfach == null) {
                offen.add(r);
                s.reason = "Recipient address rejected: User unknown in virtual mailbox table";
                ereignisse.add(new Ereignis(naechstesEreignis++, Instant.now(), "zurueckgestellt", s.id, domain(r), r,
                        s.sender, s.size, "postfix/lmtp: " + s.id + ": to=<" + r + ">, status=deferred (" + s.reason + ")",
                        s.reason));
                continue;
            }
            belegung.merge(postfach, s.size, Long::sum);
            ereignisse.add(new Ereignis(naechstesEreignis++, Instant.now(), "zugestellt", s.id, domain(r), r,
                    s.sender, s.size, "postfix/lmtp: " + s.id + ": to=<" + r + ">, status=sent (delivered to " + postfach + ")",
                    ""));
        }
        s.recipients = offen;
        if (offen.isEmpty()) {
            schlange.remove(s);
            return true;
        }
        return false;
    }

    /** Das Postfach, in das eine Adresse zugestellt wird (über Aliase und Catch-All), oder null. */
    private String postfachFuer(String adresse, int tiefe) {
        NodeState st = zustand.aktuell();
        if (st == null || tiefe > 5) return null;
        for (MailDomain d : st.getMail().getDomainsList()) {
            if (!d.getActive() || !d.getName().equalsIgnoreCase(domain(adresse))) continue;
            String local = adresse.substring(0, adresse.indexOf('@'));
            for (Mailbox m : d.getMailboxesList()) {
                if (m.getActive() && m.getLocalPart().equalsIgnoreCase(local)) return local + "@" + d.getName();
            }
            for (MailAlias a : d.getAliasesList()) {
                if (a.getActive() && a.getSource().equalsIgnoreCase(local)) {
                    for (String z : a.getDestination().split("[,\\s]+")) {
                        String p = postfachFuer(z.trim().toLowerCase(Locale.ROOT), tiefe + 1);
                        if (p != null) return p;
                    }
                }
            }
            if (!d.getCatchAllTarget().isBlank()) return postfachFuer(d.getCatchAllTarget(), tiefe + 1);
        }
        return null;
    }

    // ─── Protokoll, Belegung, Statistik ────────────────────────────────────────

    private synchronized ByteString protokoll(RunCommand c) throws Befehle.Fehler {
        String domain = pflicht(c, "domain").toLowerCase(Locale.ROOT);
        int zeilen = Integer.parseInt(c.getArgsMap().getOrDefault("lines", "300"));
        String filter = c.getArgsMap().getOrDefault("filter", "").toLowerCase(Locale.ROOT);
        List<JsonObject> out = new ArrayList<>();
        for (Ereignis e : ereignisse) {
            if (e.text().toLowerCase(Locale.ROOT).contains(domain) || domain.equals(e.domain())) {
                out.add(zeile("SEVERITY_INFO", e.zeit() + " " + e.text()));
            }
        }
        for (Sendung s : schlange) {
            String alles = (s.sender + " " + String.join(" ", s.recipients)).toLowerCase(Locale.ROOT);
            if (!alles.contains("@" + domain)) continue;
            out.add(zeile("SEVERITY_INFO", s.arrivedAt + " postfix/qmgr: " + s.id + ": from=<" + s.sender
                    + ">, size=" + s.size + ", nrcpt=" + s.recipients.size() + " (queue active)"));
            out.add(zeile(s.held ? "SEVERITY_INFO" : "SEVERITY_WARNING", s.arrivedAt + " postfix/smtp: " + s.id
                    + ": to=<" + String.join(">,<", s.recipients) + ">, status=" + (s.held ? "hold" : "deferred")
                    + " (" + s.reason + ")"));
        }
        JsonArray a = new JsonArray();
        out.stream().filter(z -> filter.isEmpty() || z.get("text").getAsString().toLowerCase(Locale.ROOT).contains(filter))
                .skip(Math.max(0, out.size() - zeilen)).forEach(a::add);
        return json(a);
    }

    private synchronized ByteString belegung(RunCommand c) {
        JsonObject o = new JsonObject();
        NodeState st = zustand.aktuell();
        if (st != null) {
            for (MailDomain d : st.getMail().getDomainsList()) {
                for (Mailbox m : d.getMailboxesList()) {
                    String a = (m.getLocalPart() + "@" + d.getName()).toLowerCase(Locale.ROOT);
                    o.addProperty(a, belegung.getOrDefault(a, 0L));
                }
            }
        }
        return json(o);
    }

    /** Ereignisse seit der Quittung, die Warteschlange je Domain und die Charge zum Quittieren. */
    private synchronized ByteString statistik(RunCommand c) {
        long quittung;
        try {
            quittung = Long.parseLong(c.getArgsMap().getOrDefault("quittung", "0"));
        } catch (NumberFormatException e) {
            quittung = 0;
        }
        // Quittierte Ereignisse braucht das Panel nicht mehr.
        final long q = quittung;
        anmeldungenLesen();
        ereignisse.removeIf(e -> e.nr() <= q && Duration.between(e.zeit(), Instant.now()).toDays() > 1);
        JsonArray ev = new JsonArray();
        Map<String, JsonObject> zaehler = new LinkedHashMap<>();
        long charge = quittung;
        Map<String, JsonObject> anmeldungen = new LinkedHashMap<>();
        for (Ereignis e : ereignisse) {
            if (e.nr() > quittung && "anmeldung".equals(e.status())) {
                charge = Math.max(charge, e.nr());
                anmeldung(anmeldungen, e);
                continue;
            }
            if (e.nr() <= quittung || !STATUS.contains(e.status())) continue;
            charge = Math.max(charge, e.nr());
            JsonObject o = new JsonObject();
            o.addProperty("zeit", e.zeit().toString());
            o.addProperty("status", e.status());
            o.addProperty("kennung", e.kennung());
            o.addProperty("domain", e.domain());
            o.addProperty("richtung", "eingang");
            o.addProperty("adresse", e.adresse());
            o.addProperty("gegenstelle", e.gegenstelle());
            o.addProperty("dsn", "zugestellt".equals(e.status()) ? "2.0.0" : "4.1.1");
            o.addProperty("grund", e.grund());
            ev.add(o);
            String stunde = e.zeit().truncatedTo(ChronoUnit.HOURS).toString();
            JsonObject z = zaehler.computeIfAbsent(stunde + e.adresse(), k -> {
                JsonObject n = new JsonObject();
                n.addProperty("stunde", stunde);
                n.addProperty("domain", e.domain());
                n.addProperty("richtung", "eingang");
                n.addProperty("adresse", e.adresse());
                return n;
            });
            z.addProperty(e.status(), (z.has(e.status()) ? z.get(e.status()).getAsInt() : 0) + 1);
        }
        JsonObject o = new JsonObject();
        o.addProperty("charge", String.valueOf(charge));
        o.addProperty("quelle", "stand-in");
        JsonArray za = new JsonArray();
        zaehler.values().forEach(za::add);
        o.add("zaehler", za);
        o.add("bewertungen", new JsonArray());
        o.add("ereignisse", ev);
        JsonArray an = new JsonArray();
        anmeldungen.values().forEach(an::add);
        o.add("anmeldungen", an);
        o.add("warteschlange", warteschlangeStand());
        return json(o);
    }

    /** Nimmt die Zeilen aus mail-anmeldungen.txt als Ereignisse auf und entfernt die Datei. */
    private void anmeldungenLesen() {
        Path datei = zustand.stateDir().resolve("mail-anmeldungen.txt");
        try {
            if (!Files.exists(datei)) return;
            for (String zeile : Files.readAllLines(datei)) {
                String[] f = zeile.trim().split("\\s+");
                if (f.length < 4 || f[0].startsWith("#")) continue;
                try {
                    ereignisse.add(new Ereignis(naechstesEreignis++, Instant.parse(f[0]), "anmeldung", f[1], domain(f[2]),
                            f[2], f[3], 0, f[1] + "-login: auth failed, user=<" + f[2] + ">, rip=" + f[3], ""));
                } catch (java.time.format.DateTimeParseException e) {
                    AgentStub.log("mail-anmeldungen.txt: Zeit nicht lesbar: " + f[0]);
                }
            }
            Files.delete(datei);
        } catch (IOException e) {
            AgentStub.log("mail-anmeldungen.txt nicht lesbar: " + e.getMessage());
        }
    }

    /** Zählt einen Anmeldeversuch je Stunde, Weg, Benutzer und Adresse. */
    private static void anmeldung(Map<String, JsonObject> anmeldungen, Ereignis e) {
        String stunde = e.zeit().truncatedTo(ChronoUnit.HOURS).toString();
        JsonObject a = anmeldungen.computeIfAbsent(stunde + " " + e.kennung() + " " + e.adresse() + " " + e.gegenstelle(), k -> {
            JsonObject n = new JsonObject();
            n.addProperty("stunde", stunde);
            n.addProperty("weg", e.kennung());
            n.addProperty("adresse", e.gegenstelle());
            n.addProperty("benutzer", e.adresse());
            n.addProperty("anzahl", 0);
            n.addProperty("zeile", e.text());
            return n;
        });
        a.addProperty("anzahl", a.get("anzahl").getAsLong() + 1);
    }

    private JsonObject warteschlangeStand() {
        JsonObject gesamt = teil();
        JsonObject domains = new JsonObject();
        for (Sendung s : schlange) {
            zaehlen(gesamt, s);
            // Eine Sendung zählt beim Absender (Versand) und bei jedem Empfänger (Eingang).
            List<String> beteiligt = new ArrayList<>(s.recipients);
            beteiligt.add(s.sender);
            for (String r : beteiligt) {
                String d = domain(r);
                if (d.isEmpty()) continue;
                if (!domains.has(d)) domains.add(d, teil());
                zaehlen(domains.getAsJsonObject(d), s);
            }
        }
        JsonObject w = new JsonObject();
        w.add("gesamt", gesamt);
        w.add("domains", domains);
        return w;
    }

    private static JsonObject teil() {
        JsonObject t = new JsonObject();
        for (String k : List.of("aktiv", "zurueckgestellt", "angehalten", "aeltesteSekunden", "postfachVoll")) t.addProperty(k, 0);
        t.add("kennungen", new JsonArray());
        return t;
    }

    private static void zaehlen(JsonObject t, Sendung s) {
        if (t.getAsJsonArray("kennungen").contains(new com.google.gson.JsonPrimitive(s.id))) return;
        t.getAsJsonArray("kennungen").add(s.id);
        String k = s.held ? "angehalten" : "zurueckgestellt";
        t.addProperty(k, t.get(k).getAsInt() + 1);
        long alter = 0;
        try {
            alter = Duration.between(Instant.parse(s.arrivedAt), Instant.now()).toSeconds();
        } catch (Exception ignored) {
        }
        t.addProperty("aeltesteSekunden", Math.max(t.get("aeltesteSekunden").getAsLong(), alter));
    }

    // ─── Ruf, Sieve, Zertifikate ───────────────────────────────────────────────

    private ByteString ruf(RunCommand c) throws Befehle.Fehler {
        String hostname = pflicht(c, "hostname");
        JsonArray adressen = new JsonArray();
        for (String a : pflicht(c, "addresses").split(",")) {
            JsonObject o = new JsonObject();
            o.addProperty("adresse", a.trim());
            boolean oeffentlich;
            try {
                // Nur Literale: getByName fragt sonst DNS.
                if (!a.trim().matches("[0-9a-fA-F:.]+")) throw new IllegalArgumentException();
                InetAddress ia = InetAddress.getByName(a.trim());
                oeffentlich = !(ia.isLoopbackAddress() || ia.isSiteLocalAddress() || ia.isLinkLocalAddress()
                        || ia.isAnyLocalAddress() || a.trim().toLowerCase(Locale.ROOT).startsWith("fd"));
            } catch (IllegalArgumentException | java.net.UnknownHostException e) {
                throw new Befehle.Fehler("VALIDATION_FAILED", a.trim() + " ist keine IP-Adresse.");
            }
            o.addProperty("oeffentlich", oeffentlich);
            o.addProperty("geprueft", false);
            o.addProperty("hinweis", oeffentlich ? "Sperrlisten nicht abgefragt: der Stand-in hat kein DNS nach außen"
                    : "Private Adresse: steht auf keiner öffentlichen Sperrliste");
            o.add("listen", new JsonArray());
            adressen.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("hostname", hostname);
        o.addProperty("geprueftAm", Instant.now().toString());
        o.add("adressen", adressen);
        return json(o);
    }

    /** Liest das Skript wie Sieve (RFC 5228): Befehle, Argumente, Blöcke und require. */
    private ByteString sievePruefen(RunCommand c) throws Befehle.Fehler {
        String script = c.getArgsMap().getOrDefault("script", "");
        List<String[]> tokens = sieveTokens(script);
        Set<String> verlangt = new java.util.HashSet<>();
        if ("true".equals(c.getArgsMap().get("abwesenheit"))) verlangt.add("vacation");
        int tiefe = 0;
        boolean befehlErwartet = true;
        for (int i = 0; i < tokens.size(); i++) {
            String art = tokens.get(i)[0];
            String wert = tokens.get(i)[1];
            String zeile = tokens.get(i)[2];
            if (befehlErwartet) {
                if ("}".equals(art)) {
                    if (--tiefe < 0) throw sieveFehler(zeile, "} ohne passendes {");
                    continue;
                }
                if (!"id".equals(art)) throw sieveFehler(zeile, "Befehl erwartet, gefunden: " + wert);
                String name = wert.toLowerCase(Locale.ROOT);
                if (!BEFEHLE.containsKey(name)) throw sieveFehler(zeile, "unbekannter Befehl " + wert);
                String ext = BEFEHLE.get(name);
                if (!ext.isEmpty() && !verlangt.contains(ext)) {
                    throw sieveFehler(zeile, wert + " braucht require \"" + ext + "\"");
                }
                // A require is accepted anywhere, even after other commands, while RFC 5228 Sieve
                // allows require only before all other commands.
                if ("require".equals(name)) {
                    for (int j = i + 1; j < tokens.size() && !";".equals(tokens.get(j)[0]); j++) {
                        if (!"str".equals(tokens.get(j)[0])) continue;
                        if (!ERWEITERUNGEN.contains(tokens.get(j)[1])) {
                            throw sieveFehler(tokens.get(j)[2], "unbekannte Erweiterung \"" + tokens.get(j)[1] + "\"");
                        }
                        verlangt.add(tokens.get(j)[1]);
                    }
                }
                befehlErwartet = false;
                continue;
            }
            switch (art) {
                case ";" -> befehlErwartet = true;
                case "{" -> {
                    tiefe++;
                    befehlErwartet = true;
                }
                case "}" -> throw sieveFehler(zeile, "; fehlt vor }");
                default -> { }
            }
        }
        if (!befehlErwartet) throw sieveFehler(tokens.get(tokens.size() - 1)[2], "; fehlt am Ende");
        if (tiefe != 0) throw sieveFehler(String.valueOf(script.lines().count()), "} fehlt");
        JsonObject o = new JsonObject();
        o.addProperty("gueltig", true);
        o.addProperty("befehle", tokens.stream().filter(t -> "id".equals(t[0])).count());
        return json(o);
    }

    /** Zerlegt in [art, wert, zeile]: id, str, num, tag und die Zeichen ; { } [ ] ( ) ,. */
    private static List<String[]> sieveTokens(String s) throws Befehle.Fehler {
        List<String[]> out = new ArrayList<>();
        int zeile = 1;
        int i = 0;
        while (i < s.length()) {
            char ch = s.charAt(i);
            if (ch == '\n') { zeile++; i++; continue; }
            if (Character.isWhitespace(ch)) { i++; continue; }
            if (ch == '#') { while (i < s.length() && s.charAt(i) != '\n') i++; continue; }
            if (s.startsWith("/*", i)) {
                int ende = s.indexOf("*/", i + 2);
                if (ende < 0) throw sieveFehler(String.valueOf(zeile), "Kommentar ohne */");
                zeile += (int) s.substring(i, ende).chars().filter(x -> x == '\n').count();
                i = ende + 2;
                continue;
            }
            if (ch == '"') {
                StringBuilder b = new StringBuilder();
                int start = zeile;
                i++;
                while (i < s.length() && s.charAt(i) != '"') {
                    if (s.charAt(i) == '\\' && i + 1 < s.length()) i++;
                    if (s.charAt(i) == '\n') zeile++;
                    b.append(s.charAt(i++));
                }
                if (i >= s.length()) throw sieveFehler(String.valueOf(start), "Zeichenkette ohne schließendes \"");
                i++;
                out.add(new String[] {"str", b.toString(), String.valueOf(start)});
                continue;
            }
            // The multi-line text: string keeps dot-stuffed lines as they stand, while RFC 5228
            // removes the leading dot from a line that starts with two dots.
            if (s.startsWith("text:", i)) {
                int ende = s.indexOf("\n.\n", i);
                if (ende < 0) ende = s.indexOf("\n.\r\n", i);
                if (ende < 0) throw sieveFehler(String.valueOf(zeile), "text: ohne abschließenden Punkt");
                out.add(new String[] {"str", s.substring(s.indexOf('\n', i) + 1, ende), String.valueOf(zeile)});
                zeile += (int) s.substring(i, ende + 2).chars().filter(x -> x == '\n').count();
                i = ende + 3;
                continue;
            }
            if ("{};[](),".indexOf(ch) >= 0) {
                out.add(new String[] {String.valueOf(ch), String.valueOf(ch), String.valueOf(zeile)});
                i++;
                continue;
            }
            int start = i;
            if (ch == ':') i++;
            while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_'
                    || s.charAt(i) == '-' || s.charAt(i) == '.')) i++;
            if (i == start || (ch == ':' && i == start + 1)) {
                throw sieveFehler(String.valueOf(zeile), "unerwartetes Zeichen " + ch);
            }
            String w = s.substring(start, i);
            out.add(new String[] {ch == ':' ? "tag" : Character.isDigit(ch) ? "num" : "id", w, String.valueOf(zeile)});
        }
        return out;
    }

    private static Befehle.Fehler sieveFehler(String zeile, String text) {
        return new Befehle.Fehler("MAIL_SIEVE_UNGUELTIG", "Zeile " + zeile + ": " + text);
    }

    // ─── Hilfen ────────────────────────────────────────────────────────────────

    private void ereignis(String action, Sendung s, String text) {
        String d = s.recipients.isEmpty() ? domain(s.sender) : domain(s.recipients.get(0));
        ereignisse.add(new Ereignis(naechstesEreignis++, Instant.now(), action, s.id, d,
                s.recipients.isEmpty() ? "" : s.recipients.get(0), s.sender, s.size, text, ""));
    }

    private void speichern() throws IOException {
        Files.writeString(ablage, gson.toJson(schlange));
    }

    private static String domain(String adresse) {
        int at = adresse == null ? -1 : adresse.lastIndexOf('@');
        return at < 0 ? "" : adresse.substring(at + 1).toLowerCase(Locale.ROOT);
    }

    private static JsonObject zeile(String severity, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("severity", severity);
        o.addProperty("text", text);
        return o;
    }
}
