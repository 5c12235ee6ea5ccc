/*
 * Stand-in for the Kastra node agent: the commands of a mail move between two nodes. Node paths
 * live under <state-dir>/fs (e.g. /var/vmail/a.example is <state-dir>/fs/var/vmail/a.example; a path
 * inside a subscription home in its webspace folder, Befehle.knotenPfad), as
 * in BackupBefehle, whose snapshots carry the maildir from the source to the target; for two
 * stand-ins to share the transfer repository, their <state-dir>/backup folders point at one folder
 * (the shared backup storage). Directory check, handover (move a tree into place), catch-up (copy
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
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

    /** Welche der Verzeichnisse es gibt, wie groß sie sind und welche Dateien zum Muster passen. */
    private synchronized ByteString pruefen(RunCommand c) throws Exception {
        String muster = c.getArgsMap().getOrDefault("muster", "").trim();
        int max = Integer.parseInt(c.getArgsMap().getOrDefault("maxTreffer", "0").trim());
        JsonArray vorhanden = new JsonArray();
        JsonArray treffer = new JsonArray();
        long groesse = 0;
        int anzahl = 0;
        boolean abgeschnitten = false;
        for (String v : pflicht(c, "verzeichnisse").split(",")) {
            if (v.isBlank()) continue;
            Path p = hier(v.trim());
            if (!Files.isDirectory(p)) continue;
            vorhanden.add(v.trim());
            for (Path d : dateienUnter(p)) {
                groesse += Files.size(d);
                anzahl++;
                if (!muster.isEmpty() && d.getFileName().toString().contains(muster)) {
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
        return json(o);
    }

    /** Legt {@code von} als {@code nach} ab (Verschieben); mit {@code wennVorhanden} ist ein fehlendes {@code von} kein Fehler. */
    private synchronized ByteString uebergeben(RunCommand c) throws Exception {
        String von = pflicht(c, "von");
        String nach = pflicht(c, "nach");
        String nutzer = c.getArgsMap().getOrDefault("unixUser", "").trim();
        JsonArray notizen = new JsonArray();
        Path quelle = hier(von);
        Path ziel = hier(nach);
        if (!Files.exists(quelle)) {
            if (!"true".equals(c.getArgsMap().get("wennVorhanden"))) {
                throw new Befehle.Fehler("NOT_FOUND", von + " gibt es auf diesem Node nicht.");
            }
            notizen.add(von + " gibt es nicht; übergeben wurde nichts.");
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
        JsonObject o = new JsonObject();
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
