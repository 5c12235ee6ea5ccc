/*
 * Stand-in handlers for the vulnerability check: COMMAND_BESTAND reports the node's package
 * inventory in the panel's format (format 4: system facts from /etc/os-release, one entry per
 * package with its source package and the groups using it, here none), and
 * COMMAND_PAKETE_AKTUALISIEREN raises the named packages to their candidate version. The package
 * list is <state-dir>/pakete.txt when that file exists (lines "name fassung [quelle
 * [quellFassung [kandidat]]]", written by the run), otherwise the installed packages of this
 * machine's dpkg status (without candidates, so an update changes nothing there).
 */
package com.galrono.kastra.agentstub;

import static com.galrono.kastra.agentstub.Befehle.json;

import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.RunCommand;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Paketbestand und Paket-Updates des Stand-in-Agents. */
final class SchwachstellenBefehle {

    private final Zustand zustand;

    SchwachstellenBefehle(Zustand zustand) {
        this.zustand = zustand;
    }

    void eintragen(Map<CommandType, Befehle.Handler> tabelle) {
        tabelle.put(CommandType.COMMAND_BESTAND, this::bestand);
        // Das Paket-Update ist auch ein Befehl der Laufzeiten (PHP); deren Handler läuft mit.
        Befehle.Handler vorher = tabelle.get(CommandType.COMMAND_PAKETE_AKTUALISIEREN);
        tabelle.put(CommandType.COMMAND_PAKETE_AKTUALISIEREN, c -> {
            if (vorher != null) vorher.ausfuehren(c);
            return aktualisieren(c);
        });
    }

    /** Ein Paket: name, fassung, quelle, quellFassung, kandidat. */
    private record Paket(String name, String fassung, String quelle, String quellFassung, String kandidat) {
    }

    private Path liste() {
        return zustand.stateDir().resolve("pakete.txt");
    }

    private synchronized List<Paket> pakete() throws IOException {
        List<Paket> out = new ArrayList<>();
        if (Files.exists(liste())) {
            for (String z : Files.readAllLines(liste())) {
                String[] t = z.trim().split("\\s+");
                if (t.length < 2 || t[0].startsWith("#")) continue;
                out.add(new Paket(t[0], t[1], t.length > 2 ? t[2] : t[0], t.length > 3 ? t[3] : t[1],
                        t.length > 4 ? t[4] : ""));
            }
            return out;
        }
        Map<String, String> f = new HashMap<>();
        for (String z : (Files.readString(Path.of("/var/lib/dpkg/status")) + "\n\n").split("\n")) {
            if (z.isEmpty()) {
                if (f.getOrDefault("Status", "").endsWith(" installed") && f.containsKey("Package")) {
                    String quelle = f.getOrDefault("Source", f.get("Package"));
                    String qf = f.get("Version");
                    int k = quelle.indexOf(" (");
                    if (k > 0) {
                        qf = quelle.substring(k + 2, quelle.length() - 1);
                        quelle = quelle.substring(0, k);
                    }
                    out.add(new Paket(f.get("Package"), f.get("Version"), quelle, qf, ""));
                }
                f.clear();
            } else if (!z.startsWith(" ") && z.contains(": ")) {
                f.put(z.substring(0, z.indexOf(": ")), z.substring(z.indexOf(": ") + 2));
            }
        }
        return out;
    }

    private ByteString bestand(RunCommand c) throws IOException {
        Map<String, String> os = new HashMap<>();
        for (String z : Files.readAllLines(Path.of("/etc/os-release"))) {
            int i = z.indexOf('=');
            if (i > 0) os.put(z.substring(0, i), z.substring(i + 1).replace("\"", ""));
        }
        String id = os.getOrDefault("ID", "");
        JsonObject system = new JsonObject();
        system.addProperty("id", id);
        system.addProperty("versionId", os.getOrDefault("VERSION_ID", ""));
        system.addProperty("codename", os.getOrDefault("VERSION_CODENAME", ""));
        system.addProperty("kernelLaufend", System.getProperty("os.version"));
        system.addProperty("kernelPaket", "");
        system.addProperty("container", Files.exists(Path.of("/.dockerenv")) || Files.exists(Path.of("/run/.containerenv")));
        system.addProperty("neustartNoetig", false);
        JsonArray pakete = new JsonArray();
        StringBuilder kennung = new StringBuilder();
        for (Paket p : pakete()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", p.name());
            o.addProperty("arch", "amd64");
            o.addProperty("fassung", p.fassung());
            o.addProperty("quelle", p.quelle());
            o.addProperty("quellFassung", p.quellFassung());
            o.addProperty("herkunft", "Debian".equalsIgnoreCase(id) || "debian".equals(id) ? "Debian" : id);
            o.addProperty("archiv", os.getOrDefault("VERSION_CODENAME", ""));
            o.addProperty("herkunftGeschaetzt", false);
            o.addProperty("abgleich", id);
            o.addProperty("kandidat", p.kandidat());
            o.addProperty("gruppe", p.name().startsWith("linux-image") ? "kernel" : "system");
            o.add("genutzt", new JsonArray());
            pakete.add(o);
            kennung.append(p.name()).append('=').append(p.fassung()).append(';');
        }
        JsonObject b = new JsonObject();
        b.addProperty("format", 4);
        b.addProperty("kennung", Integer.toHexString(kennung.toString().hashCode()));
        b.add("system", system);
        b.add("quellen", new JsonArray());
        b.add("gruppen", new JsonArray());
        b.add("laufzeit", new JsonObject());
        b.add("luecken", new JsonArray());
        b.add("fehler", new JsonArray());
        b.add("pakete", pakete);
        b.add("fremd", new JsonArray());
        return json(b);
    }

    private synchronized ByteString aktualisieren(RunCommand c) throws Exception {
        Set<String> namen = Set.of(c.getArgsOrDefault("pakete", "").trim().split("\\s+"));
        JsonArray aktualisiert = new JsonArray();
        if (Files.exists(liste())) {
            StringBuilder neu = new StringBuilder();
            for (Paket p : pakete()) {
                Paket q = p;
                if (namen.contains(p.name()) && !p.kandidat().isEmpty() && !p.kandidat().equals(p.fassung())) {
                    q = new Paket(p.name(), p.kandidat(), p.quelle(), p.kandidat(), p.kandidat());
                    aktualisiert.add(p.name() + " " + p.kandidat());
                }
                neu.append(String.join(" ", q.name(), q.fassung(), q.quelle(), q.quellFassung(), q.kandidat()).strip())
                        .append('\n');
            }
            Files.writeString(liste(), neu.toString(), StandardCharsets.UTF_8);
        }
        JsonObject o = new JsonObject();
        o.add("aktualisiert", aktualisiert);
        return json(o);
    }
}
