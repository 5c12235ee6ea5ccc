/*
 * Stand-in for the Kastra node agent: the commands of a mail move between two nodes. Node paths
 * live under <state-dir>/fs (e.g. /var/vmail/a.example is <state-dir>/fs/var/vmail/a.example; a path
 * inside a subscription home in its webspace folder, Befehle.knotenPfad), as
 * in BackupBefehle, whose snapshots carry the maildir from the source to the target; for two
 * stand-ins to share the transfer repository, their <state-dir>/backup folders point at one folder
 * (the shared backup storage). Directory check (contents and a text search), handover (move a tree
 * into place or merge it into an existing folder), catch-up (copy
 * what is new), cleanup of work paths and discarding the move's repository act on these folders.
 */
package com.galrono.kastra.agentstub;

import static com.galrono.kastra.agentstub.Befehle.dateienUnter;
import static com.galrono.kastra.agentstub.Befehle.json;
import static com.galrono.kastra.agentstub.Befehle.pflicht;

import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.RunCommand;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** Befehle des Mail-Umzugs im Stand-in-Agent. */
final class MailMoveBefehle {

    private final Zustand zustand;

    MailMoveBefehle(Zustand zustand) {
        this.zustand = zustand;
    }

    void eintragen(Map<CommandType, Befehle.Handler> tabelle) {
        tabelle.put(CommandType.COMMAND_DOMAIN_UMZUG_PRUEFEN, this::pruefen);
        tabelle.put(CommandType.COMMAND_DOMAIN_UEBERGEBEN, this::uebergeben);
        tabelle.put(CommandType.COMMAND_MAILDIR_NACHTRAGEN, this::nachtragen);
        tabelle.put(CommandType.COMMAND_MOVE_CLEANUP, this::aufraeumen);
        tabelle.put(CommandType.COMMAND_UMZUG_REPOSITORY_VERWERFEN, this::repositoryVerwerfen);
    }

    /**
     * Welche der Verzeichnisse es gibt, was darin liegt (Namen der obersten Einträge), wie groß sie
     * sind und welche Dateien das Muster in ihrem Inhalt nennen ({@code anzahl} zählt nur diese).
     */
    private synchronized ByteString pruefen(RunCommand c) throws Exception {
        // Latin-1 keeps every byte, so the UTF-8 text is found in files of any encoding.
        String muster = new String(c.getArgsMap().getOrDefault("muster", "").trim().getBytes(StandardCharsets.UTF_8),
                StandardCharsets.ISO_8859_1);
        int max = Integer.parseInt(c.getArgsMap().getOrDefault("maxTreffer", "0").trim());
        JsonArray vorhanden = new JsonArray();
        JsonArray treffer = new JsonArray();
        JsonObject inhalt = new JsonObject();
        long groesse = 0;
        int anzahl = 0;
        boolean abgeschnitten = false;
        for (String v : pflicht(c, "verzeichnisse").split(",")) {
            if (v.isBlank()) continue;
            Path p = hier(v.trim());
            if (!Files.isDirectory(p)) continue;
            vorhanden.add(v.trim());
            JsonArray namen = new JsonArray();
            try (Stream<Path> l = Files.list(p)) {
                l.map(x -> x.getFileName().toString()).sorted().forEach(namen::add);
            }
            inhalt.add(v.trim(), namen);
            for (Path d : dateienUnter(p)) {
                groesse += Files.size(d);
                if (!muster.isEmpty() && Files.readString(d, StandardCharsets.ISO_8859_1).contains(muster)) {
                    anzahl++;
                    if (treffer.size() < max) treffer.add(v.trim() + "/" + p.relativize(d));
                    else abgeschnitten = true;
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("groesse", groesse);
        o.addProperty("anzahl", anzahl);
        o.add("treffer", treffer);
        o.addProperty("abgeschnitten", abgeschnitten);
        o.add("vorhanden", vorhanden);
        o.add("inhalt", inhalt);
        return json(o);
    }

    /**
     * Legt {@code von} als {@code nach} ab (Verschieben); mit {@code wennVorhanden} ist ein fehlendes
     * {@code von} kein Fehler. Mit {@code zusammenfuehren} kommen die Einträge von {@code von} in ein
     * vorhandenes {@code nach} (ohne zu überschreiben); mit {@code eintraege} (durch "/" getrennt)
     * wandern nur diese Einträge.
     */
    private synchronized ByteString uebergeben(RunCommand c) throws Exception {
        String von = pflicht(c, "von");
        String nach = pflicht(c, "nach");
        String nutzer = c.getArgsMap().getOrDefault("unixUser", "").trim();
        String nur = c.getArgsMap().getOrDefault("eintraege", "");
        JsonArray notizen = new JsonArray();
        JsonObject o = new JsonObject();
        Path quelle = hier(von);
        Path ziel = hier(nach);
        if (!Files.exists(quelle)) {
            if (!"true".equals(c.getArgsMap().get("wennVorhanden"))) {
                throw new Befehle.Fehler("NOT_FOUND", von + " gibt es auf diesem Node nicht.");
            }
            notizen.add(von + " gibt es nicht; übergeben wurde nichts.");
        } else if (!nur.isEmpty() || Files.isDirectory(ziel) && "true".equals(c.getArgsMap().get("zusammenfuehren"))) {
            List<String> namen;
            try (Stream<Path> l = Files.list(quelle)) {
                namen = nur.isEmpty() ? l.map(x -> x.getFileName().toString()).sorted().toList() : List.of(nur.split("/"));
            }
            for (String n : namen) {
                if (Files.exists(ziel.resolve(n))) {
                    throw new Befehle.Fehler("CONFLICT", nach + "/" + n + " gibt es schon; überschrieben wird nichts.");
                }
            }
            Files.createDirectories(ziel);
            JsonArray eintraege = new JsonArray();
            for (String n : namen) {
                Files.move(quelle.resolve(n), ziel.resolve(n));
                eintraege.add(n);
            }
            if (nur.isEmpty()) Files.delete(quelle);
            o.addProperty("zusammengefuehrt", true);
            o.add("eintraege", eintraege);
            notizen.add(namen.size() + " Eintrag/Einträge von " + von + " nach " + nach + " zusammengeführt.");
            AgentStub.log("Zusammengeführt: " + von + " -> " + nach + " " + namen);
        } else {
            if (Files.exists(ziel)) {
                throw new Befehle.Fehler("CONFLICT", nach + " gibt es schon; überschrieben wird nichts.");
            }
            Files.createDirectories(ziel.getParent());
            Files.move(quelle, ziel, StandardCopyOption.ATOMIC_MOVE);
            int dateien = dateienUnter(ziel).size();
            notizen.add(dateien + " Datei(en) von " + von + " nach " + nach
                    + (nutzer.isEmpty() ? "" : ", Eigentümer " + nutzer) + ".");
            AgentStub.log("Übergeben: " + von + " -> " + nach + " (" + dateien + " Datei(en))");
        }
        o.add("notes", notizen);
        return json(o);
    }

    /** Kopiert aus {@code von} nur, was in {@code nach} noch fehlt. */
    private synchronized ByteString nachtragen(RunCommand c) throws Exception {
        Path quelle = hier(pflicht(c, "von"));
        Path ziel = hier(pflicht(c, "nach"));
        int nachgetragen = 0;
        int vorhanden = 0;
        for (Path d : dateienUnter(quelle)) {
            Path nach = ziel.resolve(quelle.relativize(d).toString());
            if (Files.exists(nach)) {
                vorhanden++;
            } else {
                Files.createDirectories(nach.getParent());
                Files.copy(d, nach);
                nachgetragen++;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("nachgetragen", nachgetragen);
        o.addProperty("vorhanden", vorhanden);
        o.add("notes", new JsonArray());
        return json(o);
    }

    /** Entfernt die Pfade (kommagetrennt); fehlende zählen nicht als Fehler. */
    private synchronized ByteString aufraeumen(RunCommand c) throws Exception {
        JsonArray entfernt = new JsonArray();
        for (String p : pflicht(c, "paths").split(",")) {
            if (p.isBlank()) continue;
            if (loeschen(hier(p.trim()))) entfernt.add(p.trim());
        }
        AgentStub.log("Aufgeräumt: " + entfernt);
        JsonObject o = new JsonObject();
        o.add("entfernt", entfernt);
        return json(o);
    }

    /**
     * Verwirft das Übertragungs-Repository: ein eingehängtes ganz, sonst den Snapshot
     * {@code snapshotId} (und das Repository, wenn danach keiner mehr darin liegt).
     */
    private synchronized ByteString repositoryVerwerfen(RunCommand c) throws Exception {
        String repository = pflicht(c, "repository");
        String typ = c.getArgsMap().getOrDefault("storageType", "");
        String snapshot = c.getArgsMap().getOrDefault("snapshotId", "").trim();
        // Same folder as BackupBefehle.repository: <state-dir>/backup/<repository as a folder name>.
        Path repo = zustand.stateDir().resolve("backup").toAbsolutePath()
                .resolve(repository.replaceAll("[^A-Za-z0-9._-]", "_"));
        JsonArray verworfen = new JsonArray();
        if (!"sftp".equals(typ) && !"s3".equals(typ) || snapshot.isEmpty()) {
            if (loeschen(repo)) verworfen.add(repository);
        } else if (Files.isDirectory(repo)) {
            try (Stream<Path> l = Files.list(repo)) {
                for (Path p : l.filter(x -> x.getFileName().toString().startsWith(snapshot)).toList()) {
                    loeschen(p);
                    verworfen.add(p.getFileName().toString());
                }
            }
            try (Stream<Path> l = Files.list(repo)) {
                if (l.allMatch(x -> x.getFileName().toString().equals("config.json"))) loeschen(repo);
            }
        }
        AgentStub.log("Repository " + repository + " verworfen: " + verworfen);
        JsonObject o = new JsonObject();
        o.add("verworfen", verworfen);
        return json(o);
    }

    private static boolean loeschen(Path p) throws IOException {
        if (!Files.exists(p)) return false;
        try (Stream<Path> w = Files.walk(p)) {
            for (Path x : w.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(x);
        }
        return true;
    }

    /** Wo ein absoluter Pfad des Nodes hier liegt. */
    private Path hier(String pfad) {
        return Befehle.knotenPfad(zustand, pfad);
    }
}
