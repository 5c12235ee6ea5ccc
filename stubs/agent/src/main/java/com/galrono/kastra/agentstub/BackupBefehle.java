/*
 * Stand-in for the Kastra node agent: the backup commands (restic on a real node). A repository is
 * the folder <state-dir>/backup/<repository> (the repository argument made into a folder name); a
 * snapshot is a copy of the backed-up paths in <repository>/<id>/ plus <id>.json with its time,
 * paths and the size and SHA-256 of every file. Paths of this machine: a subscription's home_dir
 * is <state-dir>/webspace/<unix_user>/ (as for the virus scanner), every other absolute path p is
 * <state-dir>/fs/p (e.g. /var/vmail/a.example). The repository password is fixed on the first run;
 * another one is refused, as restic would. Run, snapshot list, browse, restore, database dump and
 * database restore, mailbox restore, check, restore test and the storage test compute their
 * answers from these folders and the arguments.
 */
package com.galrono.kastra.agentstub;

import static com.galrono.kastra.agentstub.Befehle.dateienUnter;
import static com.galrono.kastra.agentstub.Befehle.json;
import static com.galrono.kastra.agentstub.Befehle.jsonLesen;
import static com.galrono.kastra.agentstub.Befehle.pflicht;
import static com.galrono.kastra.agentstub.Befehle.sha256;
import static com.galrono.kastra.agentstub.Befehle.webspace;

import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.NodeState;
import com.galrono.kastra.grpc.v1.RunCommand;
import com.galrono.kastra.grpc.v1.Subscription;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/** Sicherungsbefehle des Stand-in-Agents. */
final class BackupBefehle {

    private final Zustand zustand;
    private final Path sicherungen;

    BackupBefehle(Zustand zustand) {
        this.zustand = zustand;
        this.sicherungen = zustand.stateDir().resolve("backup").toAbsolutePath();
    }

    void eintragen(Map<CommandType, Befehle.Handler> tabelle) {
        tabelle.put(CommandType.COMMAND_BACKUP_RUN, this::sichern);
        tabelle.put(CommandType.COMMAND_BACKUP_SNAPSHOTS, this::snapshots);
        tabelle.put(CommandType.COMMAND_BACKUP_BROWSE, this::durchsehen);
        tabelle.put(CommandType.COMMAND_BACKUP_RESTORE, this::wiederherstellen);
        tabelle.put(CommandType.COMMAND_BACKUP_DB_RESTORE, this::datenbankEinspielen);
        tabelle.put(CommandType.COMMAND_BACKUP_POSTFACH_RESTORE, this::postfachZurueck);
        tabelle.put(CommandType.COMMAND_BACKUP_CHECK, this::pruefen);
        tabelle.put(CommandType.COMMAND_BACKUP_RESTORE_TEST, this::probelauf);
        tabelle.put(CommandType.COMMAND_STORAGE_TEST, this::zielTesten);
        tabelle.put(CommandType.COMMAND_DB_DUMP, this::datenbankAbziehen);
    }

    // ─── Befehle ───────────────────────────────────────────────────────────────

    /** Kopiert die Pfade in einen neuen Snapshot und meldet, was neu oder geändert ist. */
    private synchronized ByteString sichern(RunCommand c) throws Exception {
        Path repo = repository(c);
        List<PathMatcher> ausschluesse = new ArrayList<>();
        for (String m : c.getArgsMap().getOrDefault("excludes", "").split(",")) {
            if (!m.isBlank()) ausschluesse.add(FileSystems.getDefault().getPathMatcher("glob:" + m.trim()));
        }
        JsonObject vorher = neuester(repo);
        String id = sha256((repo + Instant.now().toString() + System.nanoTime()).getBytes(StandardCharsets.UTF_8));
        Path ziel = repo.resolve(id);
        JsonObject dateien = new JsonObject();
        JsonArray pfade = new JsonArray();
        long neu = 0, geaendert = 0, bytes = 0;
        StringBuilder protokoll = new StringBuilder();
        for (String pfad : pflicht(c, "path").split(",")) {
            if (pfad.isBlank()) continue;
            pfad = pfad.trim();
            pfade.add(pfad);
            Path quelle = hier(pfad);
            if (!Files.exists(quelle)) {
                protokoll.append("Pfad ").append(pfad).append(" fehlt auf dem Node, übersprungen\n");
                continue;
            }
            for (Path datei : dateienUnter(quelle)) {
                String rel = quelle.relativize(datei).toString().replace('\\', '/');
                if (ausschluesse.stream().anyMatch(m -> m.matches(Path.of(rel)) || m.matches(datei.getFileName()))) {
                    continue;
                }
                String original = rel.isEmpty() ? pfad : pfad + "/" + rel;
                Path kopie = ziel.resolve(original.substring(1));
                kopieren(datei, kopie);
                JsonObject angaben = new JsonObject();
                long groesse = Files.size(kopie);
                String sha = sha256(Files.readAllBytes(kopie));
                angaben.addProperty("size", groesse);
                angaben.addProperty("sha256", sha);
                dateien.add(original, angaben);
                JsonElement alt = vorher == null ? null : vorher.getAsJsonObject("files").get(original);
                if (alt == null) {
                    neu++;
                    bytes += groesse;
                } else if (!alt.getAsJsonObject().get("sha256").getAsString().equals(sha)) {
                    geaendert++;
                    bytes += groesse;
                }
            }
        }
        Files.createDirectories(ziel);
        JsonObject meta = new JsonObject();
        meta.addProperty("id", id);
        meta.addProperty("short_id", id.substring(0, 8));
        meta.addProperty("time", Instant.now().toString());
        // The absolute path of the state directory goes into hostname here, whereas restic records
        // the name of the host that made the snapshot.
        meta.addProperty("hostname", zustand.stateDir().toAbsolutePath().toString());
        meta.add("paths", pfade);
        JsonArray tags = new JsonArray();
        if (c.getArgsMap().containsKey("tag")) tags.add(c.getArgsMap().get("tag"));
        meta.add("tags", tags);
        meta.add("files", dateien);
        Files.writeString(repo.resolve(id + ".json"), meta + "\n");
        protokoll.append("snapshot ").append(id, 0, 8).append(" saved: ").append(dateien.size())
                .append(" Datei(en), ").append(neu).append(" neu, ").append(geaendert).append(" geändert, ")
                .append(bytes).append(" Bytes hinzugefügt\n");
        AgentStub.log("Sicherung " + repo.getFileName() + ": Snapshot " + id.substring(0, 8));
        JsonObject o = new JsonObject();
        o.addProperty("snapshotId", id.substring(0, 8));
        o.addProperty("filesNew", neu);
        o.addProperty("filesChanged", geaendert);
        o.addProperty("bytesAdded", bytes);
        o.addProperty("protokoll", protokoll.toString());
        return json(o);
    }

    /** Die Snapshots des Repositorys, ältester zuerst, wie {@code restic snapshots --json}. */
    private synchronized ByteString snapshots(RunCommand c) throws Exception {
        JsonArray liste = new JsonArray();
        for (JsonObject m : alle(repository(c))) {
            JsonObject s = m.deepCopy();
            s.remove("files");
            liste.add(s);
        }
        return json(liste);
    }

    /** Was in einem Snapshot unter einem Pfad liegt (ohne Pfad: die gesicherten Wurzeln). */
    private synchronized ByteString durchsehen(RunCommand c) throws Exception {
        JsonObject m = snapshot(repository(c), pflicht(c, "snapshotId"));
        String pfad = c.getArgsMap().getOrDefault("path", "").trim();
        while (pfad.length() > 1 && pfad.endsWith("/")) pfad = pfad.substring(0, pfad.length() - 1);
        Map<String, JsonObject> eintraege = new TreeMap<>();
        if (pfad.isEmpty()) {
            for (JsonElement p : m.getAsJsonArray("paths")) eintraege.put(p.getAsString(), eintrag(p.getAsString(), "dir", 0));
        } else {
            String praefix = pfad.equals("/") ? "/" : pfad + "/";
            for (Map.Entry<String, JsonElement> f : m.getAsJsonObject("files").entrySet()) {
                if (!f.getKey().startsWith(praefix)) continue;
                String rest = f.getKey().substring(praefix.length());
                int schnitt = rest.indexOf('/');
                if (schnitt < 0) {
                    eintraege.put(f.getKey(), eintrag(f.getKey(), "file",
                            f.getValue().getAsJsonObject().get("size").getAsLong()));
                } else {
                    String dir = praefix + rest.substring(0, schnitt);
                    eintraege.putIfAbsent(dir, eintrag(dir, "dir", 0));
                }
            }
            if (eintraege.isEmpty() && !m.getAsJsonObject("files").has(pfad)) {
                throw new Befehle.Fehler("NOT_FOUND", "Den Pfad " + pfad + " gibt es im Snapshot nicht.");
            }
        }
        JsonArray liste = new JsonArray();
        eintraege.values().forEach(liste::add);
        return json(liste);
    }

    /** Spielt einen Snapshot (oder nur {@code include}) an den Originalort ({@code /}) oder unter ein Ziel zurück. */
    private synchronized ByteString wiederherstellen(RunCommand c) throws Exception {
        Path repo = repository(c);
        JsonObject m = snapshot(repo, pflicht(c, "snapshotId"));
        String include = c.getArgsMap().getOrDefault("include", "").trim();
        String ziel = pflicht(c, "target");
        int dateien = 0;
        long bytes = 0;
        for (String original : m.getAsJsonObject("files").keySet()) {
            if (!include.isEmpty() && !original.equals(include) && !original.startsWith(include + "/")) continue;
            Path nach = ziel.equals("/") ? hier(original) : hier(ziel).resolve(original.substring(1));
            kopieren(kopie(repo, m, original), nach);
            dateien++;
            bytes += Files.size(nach);
        }
        if (dateien == 0) {
            throw new Befehle.Fehler("RESTORE_FAILED", "Im Snapshot liegt nichts unter " + include + ".");
        }
        AgentStub.log("Wiederherstellung " + m.get("short_id").getAsString() + " nach " + ziel + ": " + dateien + " Datei(en)");
        JsonObject o = new JsonObject();
        o.addProperty("dateien", dateien);
        o.addProperty("bytes", bytes);
        return json(o);
    }

    /** Schreibt den Dump einer Datenbank (die Datenbanken des Stand-ins sind nur ihr Name) nach {@code path}. */
    private synchronized ByteString datenbankAbziehen(RunCommand c) throws Exception {
        String name = pflicht(c, "database");
        Path datei = hier(pflicht(c, "path"));
        Files.createDirectories(datei.getParent());
        Files.writeString(datei, "-- Dump der Datenbank " + name + " vom " + Instant.now() + "\nCREATE DATABASE IF NOT EXISTS `" + name + "`;\n");
        JsonObject o = new JsonObject();
        o.addProperty("bytes", Files.size(datei));
        return json(o);
    }

    /** Holt den Dump aus dem Snapshot und "spielt ihn ein": er wird zum Dump der Datenbank auf dem Node. */
    private synchronized ByteString datenbankEinspielen(RunCommand c) throws Exception {
        Path repo = repository(c);
        JsonObject m = snapshot(repo, pflicht(c, "snapshotId"));
        String dump = pflicht(c, "dumpPfad");
        if (!m.getAsJsonObject("files").has(dump)) {
            throw new Befehle.Fehler("DB_RESTORE_FAILED", "Im Snapshot " + m.get("short_id").getAsString()
                    + " liegt kein Dump der Datenbank " + pflicht(c, "database") + " (" + dump + ").");
        }
        Path nach = zustand.stateDir().resolve("datenbanken").toAbsolutePath().resolve(pflicht(c, "database") + ".sql");
        kopieren(kopie(repo, m, dump), nach);
        JsonObject o = new JsonObject();
        o.addProperty("bytes", Files.size(nach));
        return json(o);
    }

    /** Legt die Nachrichten eines Postfachs aus dem Snapshot in einen neuen Ordner {@code .ziel} des Postfachs. */
    private synchronized ByteString postfachZurueck(RunCommand c) throws Exception {
        Path repo = repository(c);
        JsonObject m = snapshot(repo, pflicht(c, "snapshotId"));
        String postfach = "/var/vmail/" + pflicht(c, "domain") + "/" + pflicht(c, "localPart");
        String ordner = c.getArgsMap().getOrDefault("ordner", "").trim();
        String quelle = ordner.isEmpty() ? postfach : postfach + "/." + ordner;
        Path ziel = hier(postfach).resolve("." + pflicht(c, "ziel"));
        int nachrichten = 0;
        for (String original : m.getAsJsonObject("files").keySet()) {
            if (!original.startsWith(quelle + "/")) continue;
            String rest = original.substring(quelle.length() + 1);
            // Nur die Nachrichten dieses Ordners (cur/new), nicht die Unterordner.
            if (!rest.startsWith("cur/") && !rest.startsWith("new/")) continue;
            kopieren(kopie(repo, m, original), ziel.resolve(rest));
            nachrichten++;
        }
        JsonObject o = new JsonObject();
        o.addProperty("nachrichten", nachrichten);
        return json(o);
    }

    /** Prüft, dass jeder Snapshot vollständig ist; mit {@code daten} auch die Prüfsummen. */
    private synchronized ByteString pruefen(RunCommand c) throws Exception {
        Path repo = repository(c);
        boolean daten = "true".equals(c.getArgsMap().get("daten"));
        List<String> fehler = new ArrayList<>();
        List<JsonObject> alle = alle(repo);
        for (JsonObject m : alle) {
            for (Map.Entry<String, JsonElement> f : m.getAsJsonObject("files").entrySet()) {
                Path datei = kopie(repo, m, f.getKey());
                if (!Files.isRegularFile(datei)) {
                    fehler.add(m.get("short_id").getAsString() + ": " + f.getKey() + " fehlt");
                } else if (daten && !sha256(Files.readAllBytes(datei)).equals(f.getValue().getAsJsonObject().get("sha256").getAsString())) {
                    fehler.add(m.get("short_id").getAsString() + ": " + f.getKey() + " ist beschädigt");
                }
            }
        }
        if (!fehler.isEmpty()) {
            throw new Befehle.Fehler("BACKUP_FAILED", "Die Prüfung des Repositorys hat Fehler gefunden:\n"
                    + String.join("\n", fehler));
        }
        JsonObject o = new JsonObject();
        o.addProperty("ausgabe", "using repository " + repo.getFileName() + "\n" + alle.size() + " snapshot(s) checked"
                + (daten ? ", data read and verified" : ", structure only") + "\nno errors were found\n");
        return json(o);
    }

    /** Spielt den neuesten Snapshot in ein Probeverzeichnis und vergleicht mit seinen Angaben. */
    private synchronized ByteString probelauf(RunCommand c) throws Exception {
        Path repo = repository(c);
        JsonObject m = snapshot(repo, c.getArgsMap().getOrDefault("snapshotId", "latest"));
        Instant start = Instant.now();
        Path probe = Files.createTempDirectory(zustand.stateDir().toAbsolutePath(), "probe-");
        long dateien = 0, bytes = 0, erwarteteBytes = 0;
        boolean gleich = true;
        try {
            for (Map.Entry<String, JsonElement> f : m.getAsJsonObject("files").entrySet()) {
                erwarteteBytes += f.getValue().getAsJsonObject().get("size").getAsLong();
                Path quelle = kopie(repo, m, f.getKey());
                if (!Files.isRegularFile(quelle)) continue;
                Path nach = probe.resolve(f.getKey().substring(1));
                Files.createDirectories(nach.getParent());
                Files.copy(quelle, nach);
                dateien++;
                bytes += Files.size(nach);
                gleich &= sha256(Files.readAllBytes(nach)).equals(f.getValue().getAsJsonObject().get("sha256").getAsString());
            }
        } finally {
            try (Stream<Path> w = Files.walk(probe)) {
                for (Path p : w.sorted(java.util.Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
            }
        }
        long erwarteteDateien = m.getAsJsonObject("files").size();
        JsonObject o = new JsonObject();
        o.addProperty("snapshotId", m.get("short_id").getAsString());
        o.addProperty("dateien", dateien);
        o.addProperty("bytes", bytes);
        o.addProperty("erwarteteDateien", erwarteteDateien);
        o.addProperty("erwarteteBytes", erwarteteBytes);
        o.addProperty("sekunden", Duration.between(start, Instant.now()).toMillis() / 1000.0);
        o.addProperty("vollstaendig", gleich && dateien == erwarteteDateien && bytes == erwarteteBytes);
        return json(o);
    }

    /** Prüft die Angaben des Ziels und dass seine Ablage hier beschreibbar ist. */
    private synchronized ByteString zielTesten(RunCommand c) throws Exception {
        String typ = pflicht(c, "type");
        Map<String, String> a = c.getArgsMap();
        String fehlt = switch (typ) {
            case "cifs", "nfs4" -> a.getOrDefault("host", "").isBlank() ? "host" : a.getOrDefault("sharePath", "").isBlank() ? "sharePath" : null;
            case "local" -> a.getOrDefault("sharePath", "").isBlank() ? "sharePath" : null;
            case "sftp" -> a.getOrDefault("host", "").isBlank() ? "host" : a.getOrDefault("sshPrivateKey", "").isBlank() ? "sshPrivateKey" : null;
            case "s3" -> a.getOrDefault("s3AccessKey", "").isBlank() ? "s3AccessKey" : a.getOrDefault("repository", "").isBlank() ? "repository" : null;
            default -> throw new Befehle.Fehler("VALIDATION_FAILED", "Unbekannter Speichertyp " + typ + ".");
        };
        if (fehlt != null) {
            throw new Befehle.Fehler("VALIDATION_FAILED", "Das Sicherungsziel lässt sich nicht erreichen: " + fehlt + " fehlt.");
        }
        String repository = a.getOrDefault("repository", "").isBlank() ? "/backup" : a.get("repository");
        Path ablage = sicherungen.resolve(ordnerName(repository));
        Files.createDirectories(ablage);
        Path probe = Files.createTempFile(ablage, "schreibtest-", ".tmp");
        Files.delete(probe);
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        o.addProperty("type", typ);
        o.addProperty("repository", repository);
        o.addProperty("ablage", ablage.toString());
        o.addProperty("beschreibbar", true);
        return json(o);
    }

    // ─── Hilfen ────────────────────────────────────────────────────────────────

    /** Der Ordner des Repositorys; legt ihn beim ersten Mal mit dem Kennwort an, danach muss es passen. */
    private Path repository(RunCommand c) throws Exception {
        Map<String, String> a = c.getArgsMap();
        String repository = a.getOrDefault("repository", "");
        if (repository.isBlank()) {
            if (a.getOrDefault("storageType", "").isBlank()) {
                throw new Befehle.Fehler("BACKUP_FAILED",
                        "Auf diesem Node ist kein Sicherungsziel eingerichtet; es gibt kein Repository.");
            }
            repository = "/backup/sub-" + a.getOrDefault("subscriptionId", "0");
        }
        Path repo = sicherungen.resolve(ordnerName(repository));
        Path config = repo.resolve("config.json");
        String kennwort = sha256(pflicht(c, "repositoryPassword").getBytes(StandardCharsets.UTF_8));
        if (Files.exists(config)) {
            JsonObject k = jsonLesen(config);
            if (!k.get("kennwort").getAsString().equals(kennwort)) {
                throw new Befehle.Fehler("BACKUP_FAILED", "Fatal: wrong password or no key found (" + repository + ")");
            }
        } else if (c.getType() == CommandType.COMMAND_BACKUP_RUN) {
            Files.createDirectories(repo);
            JsonObject k = new JsonObject();
            k.addProperty("repository", repository);
            k.addProperty("kennwort", kennwort);
            Files.writeString(config, k + "\n");
        } else {
            throw new Befehle.Fehler("NOT_FOUND", "Das Repository " + repository + " gibt es noch nicht; es wurde noch nie gesichert.");
        }
        return repo;
    }

    private static String ordnerName(String repository) {
        return repository.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** Alle Snapshots, ältester zuerst. */
    private static List<JsonObject> alle(Path repo) throws IOException {
        List<JsonObject> liste = new ArrayList<>();
        try (Stream<Path> l = Files.list(repo)) {
            for (Path p : l.filter(x -> x.getFileName().toString().endsWith(".json")
                    && !x.getFileName().toString().equals("config.json")).toList()) {
                liste.add(jsonLesen(p));
            }
        }
        liste.sort(java.util.Comparator.comparing(m -> m.get("time").getAsString()));
        return liste;
    }

    private static JsonObject neuester(Path repo) throws IOException {
        List<JsonObject> l = alle(repo);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /** Ein Snapshot nach Kennung (auch deren Anfang, wie bei restic) oder {@code latest}. */
    private static JsonObject snapshot(Path repo, String kennung) throws Exception {
        if ("latest".equals(kennung)) {
            JsonObject m = neuester(repo);
            if (m == null) throw new Befehle.Fehler("NOT_FOUND", "Im Repository liegt noch kein Snapshot.");
            return m;
        }
        for (JsonObject m : alle(repo)) {
            // A prefix that fits several snapshots returns the oldest of them here, because alle
            // sorts by time. restic instead refuses an ambiguous prefix with an error.
            if (m.get("id").getAsString().startsWith(kennung)) return m;
        }
        throw new Befehle.Fehler("NOT_FOUND", "Den Snapshot " + kennung + " gibt es in diesem Repository nicht.");
    }

    /** Wo ein Pfad des Nodes auf dieser Maschine liegt (siehe Kopf der Datei). */
    private Path hier(String pfad) {
        return Befehle.knotenPfad(zustand, pfad);
    }

    private static JsonObject eintrag(String pfad, String typ, long groesse) {
        JsonObject e = new JsonObject();
        e.addProperty("name", pfad.substring(pfad.lastIndexOf('/') + 1));
        e.addProperty("type", typ);
        e.addProperty("path", pfad);
        e.addProperty("size", groesse);
        return e;
    }

    /** Kopiert eine Datei samt fehlender Ordner, eine vorhandene wird ersetzt. */
    private static void kopieren(Path von, Path nach) throws IOException {
        Files.createDirectories(nach.getParent());
        Files.copy(von, nach, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Die Kopie einer gesicherten Datei im Snapshot m. */
    private static Path kopie(Path repo, JsonObject m, String original) {
        return repo.resolve(m.get("id").getAsString()).resolve(original.substring(1));
    }
}
