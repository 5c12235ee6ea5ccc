/*
 * Stand-in for the Kastra node agent: the virus scanner commands. The stand-in keeps the files of
 * a subscription in <state-dir>/webspace/<unix_user>/ (unix_user of the subscription in the last
 * applied NodeState); that folder stands for the subscription's home_dir, so the paths it reports
 * are home_dir + the path inside the folder. COMMAND_AV_SCAN walks the folder and reports every
 * file holding the EICAR test string (the signature a real ClamAV reports for it), except those
 * the panel sent as exceptions (path, checksum and virus); with quarantine on it moves the file to
 * <state-dir>/quarantaene/<id> with its details in <id>.json. The quarantine commands list, restore
 * and delete those entries; COMMAND_AV_STATUS answers with the switches of the applied state and
 * the quarantine size. Without the scanner switched on in the applied state, a scan fails with
 * AV_NOT_INSTALLED, as a node without ClamAV would.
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
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

/** Virenscanner- und Quarantäne-Befehle des Stand-in-Agents. */
final class AntivirusBefehle {

    /** Die EICAR-Testzeichenkette und der Name, unter dem ClamAV sie meldet. */
    static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    static final String EICAR_NAME = "Win.Test.EICAR_HDB-1";

    private final Zustand zustand;
    private final Path quarantaene;

    AntivirusBefehle(Zustand zustand) {
        this.zustand = zustand;
        this.quarantaene = zustand.stateDir().resolve("quarantaene").toAbsolutePath();
    }

    void eintragen(Map<CommandType, Befehle.Handler> tabelle) {
        tabelle.put(CommandType.COMMAND_AV_STATUS, this::status);
        tabelle.put(CommandType.COMMAND_AV_SCAN, this::scan);
        tabelle.put(CommandType.COMMAND_QUARANTINE_BESTAND, this::bestand);
        tabelle.put(CommandType.COMMAND_QUARANTINE_RESTORE, this::zuruecklegen);
        tabelle.put(CommandType.COMMAND_QUARANTINE_DELETE, this::loeschen);
    }

    /** Die Schalter des angewandten Zustands und wie viel in Quarantäne liegt. */
    private synchronized ByteString status(RunCommand c) throws IOException {
        NodeState s = zustand.aktuell();
        JsonObject o = new JsonObject();
        o.addProperty("installed", s != null && s.getAntivirus().getEnabled());
        o.addProperty("extraSignatures", s != null && s.getAntivirus().getExtraSignatures());
        o.addProperty("mailScan", s != null && s.getAntivirus().getMailScan());
        o.addProperty("quarantined", anzahl());
        return json(o);
    }

    /** Durchsucht den Ordner der Subscription nach der EICAR-Testzeichenkette. */
    private synchronized ByteString scan(RunCommand c) throws Exception {
        String name = pflicht(c, "subscription");
        String home = pflicht(c, "path");
        boolean inQuarantaene = !"false".equals(c.getArgsMap().get("quarantine"));
        NodeState s = zustand.aktuell();
        if (s == null || !s.getAntivirus().getEnabled()) {
            throw new Befehle.Fehler("AV_NOT_INSTALLED",
                    "Der Virenscanner ist auf diesem Node nicht eingeschaltet. Es wurde nicht gescannt.");
        }
        Subscription sub = s.getSubscriptionsList().stream().filter(x -> x.getName().equals(name))
                .findFirst().orElseThrow(() -> new Befehle.Fehler("NOT_FOUND",
                        "Die Subscription " + name + " ist auf diesem Node nicht eingerichtet."));
        Path ordner = webspace(zustand, sub);
        List<String[]> ausnahmen = ausnahmen(c.getPayload());
        byte[] eicar = EICAR.getBytes(StandardCharsets.US_ASCII);

        JsonArray funde = new JsonArray();
        int dateien = 0, nichtGeprueft = 0, verschont = 0;
        for (Path datei : dateienUnter(ordner)) {
            dateien++;
            byte[] inhalt;
            try {
                inhalt = Files.readAllBytes(datei);
            } catch (IOException e) {
                nichtGeprueft++;
                continue;
            }
            if (!enthaelt(inhalt, eicar)) continue;
            String pfad = (home.endsWith("/") ? home : home + "/")
                    + ordner.relativize(datei).toString().replace('\\', '/');
            String sha256 = sha256(inhalt);
            if (ausnahmen.stream().anyMatch(a -> a[0].equals(pfad) && a[1].equalsIgnoreCase(sha256)
                    && a[2].equals(EICAR_NAME))) {
                verschont++;
                continue;
            }
            JsonObject f = new JsonObject();
            f.addProperty("pfad", pfad);
            f.addProperty("virus", EICAR_NAME);
            f.addProperty("sha256", sha256);
            if (inQuarantaene) {
                String id = UUID.randomUUID().toString();
                Files.createDirectories(quarantaene);
                JsonObject meta = new JsonObject();
                meta.addProperty("id", id);
                meta.addProperty("subscription", name);
                meta.addProperty("pfad", pfad);
                meta.addProperty("virus", EICAR_NAME);
                meta.addProperty("sha256", sha256);
                meta.addProperty("erkannt", Instant.now().toString());
                meta.addProperty("datei", datei.toString());
                Files.move(datei, quarantaene.resolve(id));
                Files.writeString(quarantaene.resolve(id + ".json"), meta + "\n");
                f.addProperty("id", id);
            }
            funde.add(f);
            AgentStub.log("Virenscan " + name + ": " + pfad + (inQuarantaene ? " in Quarantäne" : " gemeldet"));
        }
        JsonObject o = new JsonObject();
        o.add("funde", funde);
        o.addProperty("dateien", dateien);
        o.addProperty("verschont", verschont);
        if (nichtGeprueft > 0) {
            o.addProperty("unvollstaendig", true);
            o.addProperty("nichtGeprueft", nichtGeprueft);
            o.addProperty("grund", nichtGeprueft + " Datei(en) ließen sich nicht lesen.");
        }
        return json(o);
    }

    /** Was in der Quarantäne liegt; Dateien ohne Angaben und Angaben ohne Datei als unstimmig. */
    private synchronized ByteString bestand(RunCommand c) throws IOException {
        JsonArray eintraege = new JsonArray();
        JsonArray unstimmig = new JsonArray();
        if (Files.isDirectory(quarantaene)) {
            try (Stream<Path> l = Files.list(quarantaene)) {
                for (Path p : l.sorted().toList()) {
                    String dateiname = p.getFileName().toString();
                    if (dateiname.endsWith(".json")) {
                        String id = dateiname.substring(0, dateiname.length() - 5);
                        JsonObject meta;
                        try {
                            meta = jsonLesen(p);
                        } catch (RuntimeException e) {
                            unstimmig.add(unstimmig(p.toString(), id, "Die Angaben zu diesem Eintrag sind nicht lesbar."));
                            continue;
                        }
                        if (!Files.exists(quarantaene.resolve(id))) {
                            unstimmig.add(unstimmig(p.toString(), id, "Zu diesen Angaben liegt keine Datei in der Quarantäne."));
                            continue;
                        }
                        JsonObject e = new JsonObject();
                        for (String k : List.of("id", "subscription", "pfad", "virus", "sha256", "erkannt")) {
                            if (meta.has(k)) e.add(k, meta.get(k));
                        }
                        eintraege.add(e);
                    } else if (!Files.exists(quarantaene.resolve(dateiname + ".json"))) {
                        unstimmig.add(unstimmig(p.toString(), dateiname, "Zu dieser Datei fehlen die Angaben."));
                    }
                }
            }
        }
        JsonObject o = new JsonObject();
        o.add("eintraege", eintraege);
        o.add("unstimmig", unstimmig);
        o.addProperty("weitere", 0);
        return json(o);
    }

    /** Legt ein Fundstück an seinen Platz im Ordner der Subscription zurück. */
    private synchronized ByteString zuruecklegen(RunCommand c) throws Exception {
        String id = pflicht(c, "id");
        JsonObject meta = meta(id, "AV_RESTORE_FAILED");
        Path ziel = Path.of(meta.get("datei").getAsString());
        if (Files.exists(ziel)) {
            throw new Befehle.Fehler("AV_RESTORE_FAILED", "An " + meta.get("pfad").getAsString()
                    + " liegt inzwischen eine andere Datei. Das Fundstück bleibt in Quarantäne.");
        }
        Files.createDirectories(ziel.getParent());
        Files.move(quarantaene.resolve(id), ziel);
        Files.delete(quarantaene.resolve(id + ".json"));
        AgentStub.log("Quarantäne: " + id + " zurückgelegt nach " + meta.get("pfad").getAsString());
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("pfad", meta.get("pfad").getAsString());
        return json(o);
    }

    /** Löscht ein Fundstück samt seinen Angaben aus der Quarantäne. */
    private synchronized ByteString loeschen(RunCommand c) throws Exception {
        String id = pflicht(c, "id");
        JsonObject meta = meta(id, "NOT_FOUND");
        Files.deleteIfExists(quarantaene.resolve(id));
        Files.delete(quarantaene.resolve(id + ".json"));
        AgentStub.log("Quarantäne: " + id + " gelöscht (" + meta.get("pfad").getAsString() + ")");
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("pfad", meta.get("pfad").getAsString());
        o.addProperty("geloescht", true);
        return json(o);
    }

    // ─── Hilfen ────────────────────────────────────────────────────────────────

    /** Wie viele Einträge (Angaben-Dateien) in der Quarantäne liegen. */
    private long anzahl() throws IOException {
        if (!Files.isDirectory(quarantaene)) return 0;
        try (Stream<Path> s = Files.list(quarantaene)) {
            return s.filter(p -> p.getFileName().toString().endsWith(".json")).count();
        }
    }

    private JsonObject meta(String id, String code) throws Befehle.Fehler {
        // The id names a file in the quarantine folder: nothing that could leave it.
        Path datei = quarantaene.resolve(id + ".json");
        if (id.contains("/") || id.contains("..") || !Files.exists(datei)) {
            throw new Befehle.Fehler(code, "Die Kennung " + id + " liegt nicht in der Quarantäne dieses Nodes.");
        }
        try {
            return jsonLesen(datei);
        } catch (IOException | RuntimeException e) {
            throw new Befehle.Fehler("AV_QUARANTINE_UNREADABLE", "Die Angaben zu " + id + " sind nicht lesbar: " + e.getMessage());
        }
    }

    /** Die Ausnahmen aus dem Rumpf des Befehls: {"ausnahmen":[{pfad, sha256, virus}]}. */
    private static List<String[]> ausnahmen(ByteString rumpf) throws Befehle.Fehler {
        List<String[]> l = new ArrayList<>();
        if (rumpf.isEmpty()) return l;
        try {
            for (JsonElement e : JsonParser.parseString(rumpf.toStringUtf8()).getAsJsonObject().getAsJsonArray("ausnahmen")) {
                JsonObject a = e.getAsJsonObject();
                l.add(new String[]{a.get("pfad").getAsString(), a.get("sha256").getAsString(), a.get("virus").getAsString()});
            }
        } catch (RuntimeException e) {
            throw new Befehle.Fehler("VALIDATION_FAILED", "Die Ausnahmen des Suchlaufs sind nicht lesbar: " + e.getMessage());
        }
        return l;
    }

    private static boolean enthaelt(byte[] inhalt, byte[] muster) {
        outer:
        for (int i = 0; i + muster.length <= inhalt.length; i++) {
            for (int j = 0; j < muster.length; j++) {
                if (inhalt[i + j] != muster[j]) continue outer;
            }
            return true;
        }
        return false;
    }

    private static JsonObject unstimmig(String datei, String id, String grund) {
        JsonObject u = new JsonObject();
        u.addProperty("datei", datei);
        u.addProperty("id", id);
        u.addProperty("grund", grund);
        return u;
    }
}
