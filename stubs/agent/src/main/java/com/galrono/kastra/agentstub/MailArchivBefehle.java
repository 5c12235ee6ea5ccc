/*
 * Stand-in for the Kastra node agent: the mail-archive commands. An archive is the folder
 * <state-dir>/mailarchiv/<archivId>/; every *.eml file put there is an archived message. On each
 * command the stand-in takes new files into the archive's journal (journal.json in that folder):
 * one "eingang" row per message with its number, time (the file's modification time), SHA-256,
 * size, header index and chain value (SHA-256 over the previous row's chain value and this row).
 * Pull (ABHOLEN) answers the journal rows after a number, read (LESEN) the raw message with its
 * checksum compared to the journal, delete (LOESCHEN) removes the files and appends "geloescht"
 * rows, check (PRUEFEN) compares files and chain with the journal, dissolve (AUFLOESEN) removes
 * the folder.
 */
package com.galrono.kastra.agentstub;

import static com.galrono.kastra.agentstub.Befehle.json;
import static com.galrono.kastra.agentstub.Befehle.pflicht;
import static com.galrono.kastra.agentstub.Befehle.sha256;

import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.RunCommand;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Mail-Archiv-Befehle des Stand-in-Agents. */
final class MailArchivBefehle {

    private static final Pattern ADRESSE = Pattern.compile("[^\\s<>\"',;:]+@[^\\s<>\"',;:]+");
    private static final Pattern DATEINAME = Pattern.compile("(?i)\\bfilename\\*?=\\s*\"?([^\";\\r\\n]+)");

    private final Path wurzel;

    MailArchivBefehle(Zustand zustand) {
        this.wurzel = zustand.stateDir().resolve("mailarchiv").toAbsolutePath();
    }

    void eintragen(Map<CommandType, Befehle.Handler> tabelle) {
        tabelle.put(CommandType.COMMAND_MAIL_ARCHIV_ABHOLEN, this::abholen);
        tabelle.put(CommandType.COMMAND_MAIL_ARCHIV_LESEN, this::lesen);
        tabelle.put(CommandType.COMMAND_MAIL_ARCHIV_LOESCHEN, this::loeschen);
        tabelle.put(CommandType.COMMAND_MAIL_ARCHIV_PRUEFEN, this::pruefen);
        tabelle.put(CommandType.COMMAND_MAIL_ARCHIV_AUFLOESEN, this::aufloesen);
    }

    // ─── Befehle ───────────────────────────────────────────────────────────────

    /** Die Journalzeilen nach Nummer {@code ab}, höchstens {@code max}; weiter, wenn mehr warten. */
    private synchronized ByteString abholen(RunCommand c) throws Exception {
        Path ordner = archiv(c);
        JsonArray journal = aufnehmen(ordner);
        long ab = Long.parseLong(c.getArgsMap().getOrDefault("ab", "0"));
        int max = Integer.parseInt(c.getArgsMap().getOrDefault("max", "2000"));
        JsonArray eintraege = new JsonArray();
        boolean weiter = false;
        for (JsonElement e : journal) {
            if (e.getAsJsonObject().get("nr").getAsLong() <= ab) continue;
            if (eintraege.size() >= max) {
                weiter = true;
                break;
            }
            eintraege.add(e);
        }
        JsonObject o = new JsonObject();
        o.add("eintraege", eintraege);
        o.addProperty("weiter", weiter);
        return json(o);
    }

    /** Der Rohtext einer Mail, mit ihrer SHA-256 und ob sie noch der im Journal entspricht. */
    private synchronized ByteString lesen(RunCommand c) throws Exception {
        Path ordner = archiv(c);
        long nr = Long.parseLong(pflicht(c, "nr"));
        JsonObject zeile = eingang(aufnehmen(ordner), nr);
        Path datei = zeile == null ? null : ordner.resolve(zeile.get("datei").getAsString());
        if (datei == null || !Files.isRegularFile(datei)) {
            throw new Befehle.Fehler("NOT_FOUND", "Die Mail Nr. " + nr + " liegt nicht im Archiv.");
        }
        byte[] roh = Files.readAllBytes(datei);
        String summe = sha256(roh);
        JsonObject o = new JsonObject();
        o.addProperty("rohBase64", Base64.getEncoder().encodeToString(roh));
        o.addProperty("sha256", summe);
        o.addProperty("stimmt", summe.equals(zeile.get("sha256").getAsString()));
        return json(o);
    }

    /** Löscht die Mails der Aufträge (Nutzlast: [{nr, tag, sha256}]) und schreibt je eine Zeile. */
    private synchronized ByteString loeschen(RunCommand c) throws Exception {
        Path ordner = archiv(c);
        JsonArray journal = aufnehmen(ordner);
        String grund = c.getArgsMap().getOrDefault("grund", "");
        JsonArray geloescht = new JsonArray();
        for (JsonElement a : JsonParser.parseString(c.getPayload().toStringUtf8()).getAsJsonArray()) {
            long nr = a.getAsJsonObject().get("nr").getAsLong();
            JsonObject zeile = eingang(journal, nr);
            if (zeile == null || istGeloescht(journal, nr)) continue;
            Files.deleteIfExists(ordner.resolve(zeile.get("datei").getAsString()));
            JsonObject z = new JsonObject();
            z.addProperty("art", "geloescht");
            z.addProperty("eintrag", nr);
            z.addProperty("grund", grund);
            z.addProperty("zeit", Instant.now().toString());
            anhaengen(journal, z);
            geloescht.add(nr);
        }
        speichern(ordner, journal);
        JsonObject o = new JsonObject();
        o.add("geloescht", geloescht);
        return json(o);
    }

    /** Prüft jede lebende Mail gegen ihre Prüfsumme und die Kette des Journals. */
    private synchronized ByteString pruefen(RunCommand c) throws Exception {
        Path ordner = archiv(c);
        JsonArray journal = aufnehmen(ordner);
        JsonArray befunde = new JsonArray();
        long nachrichten = 0;
        long geloescht = 0;
        long letzte = 0;
        String vorher = "";
        for (JsonElement e : journal) {
            JsonObject z = e.getAsJsonObject();
            long nr = z.get("nr").getAsLong();
            letzte = nr;
            String tag = z.get("zeit").getAsString().substring(0, 10);
            if (!z.get("vorher").getAsString().equals(vorher) || !kette(z).equals(z.get("kette").getAsString())) {
                befunde.add(befund(nr, tag, "Die Kette des Journals bricht an dieser Zeile."));
            }
            vorher = z.get("kette").getAsString();
            if ("geloescht".equals(z.get("art").getAsString())) geloescht++;
            if (!"eingang".equals(z.get("art").getAsString()) || istGeloescht(journal, nr)) continue;
            nachrichten++;
            Path datei = ordner.resolve(z.get("datei").getAsString());
            if (!Files.isRegularFile(datei)) {
                befunde.add(befund(nr, tag, "Die Mail fehlt im Archiv."));
            } else if (!sha256(Files.readAllBytes(datei)).equals(z.get("sha256").getAsString())) {
                befunde.add(befund(nr, tag, "Die Mail entspricht nicht mehr ihrer Prüfsumme."));
            }
        }
        JsonObject o = new JsonObject();
        o.add("befunde", befunde);
        o.add("abschluesse", new JsonArray());
        o.addProperty("letzteNr", letzte);
        o.addProperty("zeilen", journal.size());
        o.addProperty("nachrichten", nachrichten);
        o.addProperty("geloescht", geloescht);
        return json(o);
    }

    /** Entfernt das Archiv mit allen Dateien. */
    private synchronized ByteString aufloesen(RunCommand c) throws Exception {
        Path ordner = archiv(c);
        if (Files.exists(ordner)) {
            try (Stream<Path> w = Files.walk(ordner)) {
                for (Path p : w.sorted((a, b) -> b.compareTo(a)).toList()) Files.delete(p);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("aufgeloest", true);
        return json(o);
    }

    // ─── Journal ───────────────────────────────────────────────────────────────

    private Path archiv(RunCommand c) throws Befehle.Fehler {
        String id = pflicht(c, "archivId");
        if (!id.matches("\\d+")) throw new Befehle.Fehler("VALIDATION_FAILED", "archivId ist keine Nummer: " + id);
        return wurzel.resolve(id);
    }

    /** Liest das Journal und nimmt jede noch nicht erfasste .eml-Datei (nach Namen) als Eingang auf. */
    private JsonArray aufnehmen(Path ordner) throws Exception {
        Path datei = ordner.resolve("journal.json");
        JsonArray journal = Files.exists(datei)
                ? JsonParser.parseString(Files.readString(datei)).getAsJsonArray() : new JsonArray();
        if (!Files.isDirectory(ordner)) return journal;
        Set<String> erfasst = new HashSet<>();
        for (JsonElement e : journal) {
            if (e.getAsJsonObject().has("datei")) erfasst.add(e.getAsJsonObject().get("datei").getAsString());
        }
        List<Path> neu;
        try (Stream<Path> s = Files.list(ordner)) {
            neu = s.filter(p -> p.getFileName().toString().endsWith(".eml"))
                    .filter(p -> !erfasst.contains(p.getFileName().toString())).sorted().toList();
        }
        for (Path p : neu) {
            byte[] roh = Files.readAllBytes(p);
            JsonObject z = new JsonObject();
            z.addProperty("art", "eingang");
            z.addProperty("zeit", Files.getLastModifiedTime(p).toInstant().toString());
            z.addProperty("sha256", sha256(roh));
            z.addProperty("groesse", roh.length);
            z.addProperty("datei", p.getFileName().toString());
            z.add("index", index(roh));
            anhaengen(journal, z);
        }
        if (!neu.isEmpty()) speichern(ordner, journal);
        return journal;
    }

    /** Hängt eine Zeile an: nächste Nummer, Kettenwert der Vorzeile, eigener Kettenwert. */
    private static void anhaengen(JsonArray journal, JsonObject z) throws Exception {
        JsonObject letzte = journal.isEmpty() ? null : journal.get(journal.size() - 1).getAsJsonObject();
        z.addProperty("nr", letzte == null ? 1 : letzte.get("nr").getAsLong() + 1);
        z.addProperty("vorher", letzte == null ? "" : letzte.get("kette").getAsString());
        z.addProperty("kette", kette(z));
        journal.add(z);
    }

    private static String kette(JsonObject z) throws Exception {
        String eigen = z.has("sha256") ? z.get("sha256").getAsString() : String.valueOf(z.get("eintrag"));
        return sha256((z.get("vorher").getAsString() + "|" + z.get("nr").getAsLong() + "|"
                + z.get("art").getAsString() + "|" + eigen).getBytes(StandardCharsets.UTF_8));
    }

    private static void speichern(Path ordner, JsonArray journal) throws IOException {
        Files.createDirectories(ordner);
        Files.writeString(ordner.resolve("journal.json"), journal.toString());
    }

    private static JsonObject eingang(JsonArray journal, long nr) {
        for (JsonElement e : journal) {
            JsonObject z = e.getAsJsonObject();
            if (z.get("nr").getAsLong() == nr && "eingang".equals(z.get("art").getAsString())) return z;
        }
        return null;
    }

    private static boolean istGeloescht(JsonArray journal, long nr) {
        for (JsonElement e : journal) {
            JsonObject z = e.getAsJsonObject();
            if ("geloescht".equals(z.get("art").getAsString()) && z.get("eintrag").getAsLong() == nr) return true;
        }
        return false;
    }

    private static JsonObject befund(long nr, String tag, String grund) {
        JsonObject b = new JsonObject();
        b.addProperty("nr", nr);
        b.addProperty("tag", tag);
        b.addProperty("grund", grund);
        return b;
    }

    // ─── Kopfzeilen ────────────────────────────────────────────────────────────

    /** Der Index einer Mail aus ihren Kopfzeilen: Absender, Empfänger, Kopf und Anhangnamen. */
    private static JsonObject index(byte[] roh) throws Exception {
        String text = new String(roh, StandardCharsets.ISO_8859_1);
        Map<String, String> kopf = kopfzeilen(text);
        String absender = erste(kopf.getOrDefault("return-path", kopf.getOrDefault("from", "")));
        JsonArray empfaenger = new JsonArray();
        for (String feld : List.of("to", "cc", "bcc")) {
            Matcher m = ADRESSE.matcher(kopf.getOrDefault(feld, ""));
            while (m.find()) empfaenger.add(m.group().toLowerCase());
        }
        JsonArray urspruenglich = new JsonArray();
        Matcher m = ADRESSE.matcher(kopf.getOrDefault("x-original-to", ""));
        while (m.find()) urspruenglich.add(m.group().toLowerCase());

        JsonObject k = new JsonObject();
        k.addProperty("von", kopf.get("from"));
        k.addProperty("an", kopf.get("to"));
        k.addProperty("cc", kopf.get("cc"));
        k.addProperty("betreff", kopf.get("subject"));
        k.addProperty("messageId", kopf.get("message-id"));
        try {
            k.addProperty("datum", ZonedDateTime.parse(kopf.getOrDefault("date", "").replaceAll("\\s*\\(.*\\)$", ""),
                    DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toString());
        } catch (Exception e) {
            // Ohne lesbares Datum bleibt es weg, wie beim Agent.
        }
        JsonArray anhaenge = new JsonArray();
        Matcher d = DATEINAME.matcher(text);
        while (d.find()) anhaenge.add(d.group(1).trim());
        k.add("anhaenge", anhaenge);

        JsonObject idx = new JsonObject();
        idx.addProperty("kennung", sha256(roh).substring(0, 16).toUpperCase());
        idx.addProperty("umschlag", "kopfzeilen");
        idx.addProperty("spam", kopf.getOrDefault("x-spam-flag", "").trim().equalsIgnoreCase("yes"));
        idx.addProperty("absender", absender);
        idx.add("empfaenger", empfaenger);
        idx.add("urspruenglich", urspruenglich);
        idx.add("kopf", k);
        return idx;
    }

    /** Die Kopfzeilen bis zur ersten Leerzeile, Folgezeilen angefügt, Namen klein. */
    private static Map<String, String> kopfzeilen(String text) {
        Map<String, String> kopf = new LinkedHashMap<>();
        String name = null;
        for (String zeile : text.split("\r?\n", -1)) {
            if (zeile.isEmpty()) break;
            if ((zeile.startsWith(" ") || zeile.startsWith("\t")) && name != null) {
                kopf.merge(name, " " + zeile.trim(), String::concat);
            } else if (zeile.contains(":")) {
                name = zeile.substring(0, zeile.indexOf(':')).trim().toLowerCase();
                kopf.putIfAbsent(name, zeile.substring(zeile.indexOf(':') + 1).trim());
            }
        }
        return kopf;
    }

    private static String erste(String feld) {
        Matcher m = ADRESSE.matcher(feld);
        return m.find() ? m.group().toLowerCase() : "";
    }
}
