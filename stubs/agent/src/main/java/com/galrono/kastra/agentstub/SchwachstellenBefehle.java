/*
 * Stand-in handlers for the vulnerability check: COMMAND_BESTAND reports the node's package
 * inventory in the panel's format (format 4: system facts from <state-dir>/os-release, else
 * /etc/os-release, one entry per package with its source package and the groups using it, here
 * none), and COMMAND_PAKETE_AKTUALISIEREN raises the named packages to their candidate version. The
 * package list is <state-dir>/pakete.txt when that file exists (lines "name fassung [quelle
 * [quellFassung [kandidat]]]", written by the run), otherwise the installed packages of this
 * machine's dpkg status (without candidates, so an update changes nothing there). The PHP versions
 * of the runtimes (laufzeiten.json) add their packages, matched against php.net; Node.js runtimes
 * and the lines of <state-dir>/fremd.txt ("oekosystem name fassung pfad [gruppe [enthaltenIn]]")
 * are software outside the package manager. <state-dir>/kernel.txt holds the running kernel release
 * (else this machine's); its package is linux-image-<release> when the list has it. With kernel.txt the
 * node counts as not in a container, so its kernel is checked even where the stand-in runs in one. The inventory's
 * key is a hash of all this; it goes into the facts too, and a watcher sends fresh facts when it
 * changes, as the real agent does after a package run.
 */
package com.galrono.kastra.agentstub;

import static com.galrono.kastra.agentstub.Befehle.json;

import com.galrono.kastra.grpc.v1.AgentMessage;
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
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Paketbestand und Paket-Updates des Stand-in-Agents. */
final class SchwachstellenBefehle {

    private final Zustand zustand;
    private final Consumer<AgentMessage> melden;
    private String gemeldet;

    SchwachstellenBefehle(Zustand zustand, Consumer<AgentMessage> melden) {
        this.zustand = zustand;
        this.melden = melden;
    }

    void eintragen(Map<CommandType, Befehle.Handler> tabelle) {
        tabelle.put(CommandType.COMMAND_BESTAND, this::bestand);
        // Das Paket-Update ist auch ein Befehl der Laufzeiten (PHP); deren Handler läuft mit.
        Befehle.Handler vorher = tabelle.get(CommandType.COMMAND_PAKETE_AKTUALISIEREN);
        tabelle.put(CommandType.COMMAND_PAKETE_AKTUALISIEREN, c -> {
            if (vorher != null) vorher.ausfuehren(c);
            return aktualisieren(c);
        });
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "paketstand");
            t.setDaemon(true);
            return t;
        }).scheduleWithFixedDelay(this::beobachten, 10, 10, TimeUnit.SECONDS);
    }

    /** Meldet neue Facts, sobald sich die Kennung des Paket-Stands ändert (der erste Blick merkt sie nur). */
    private void beobachten() {
        String k = kennung(zustand.stateDir());
        if (gemeldet != null && !gemeldet.equals(k)) {
            try {
                String hostname = Files.readString(zustand.stateDir().resolve("hostname")).trim();
                melden.accept(AgentMessage.newBuilder().setFacts(Fakten.lesen(hostname, zustand.stateDir())).build());
                AgentStub.log("Paket-Stand geändert, Facts mit Kennung " + k + " gemeldet");
            } catch (IOException e) {
                AgentStub.log("Facts nicht gemeldet: " + e.getMessage());
            }
        }
        gemeldet = k;
    }

    /** Die Kennung des Paket-Stands für die Facts; leer, wenn er nicht lesbar ist. */
    static String kennung(Path stateDir) {
        try {
            return kennung(inventar(stateDir));
        } catch (Exception e) {
            return "";
        }
    }

    /** Ein Hash über den ganzen Bestand: ändert sich ein Paket, ändert sich die Kennung. */
    private static String kennung(JsonObject inventar) throws Exception {
        return Befehle.sha256(inventar.toString().getBytes(StandardCharsets.UTF_8)).substring(0, 16);
    }

    /** Ein Paket: name, fassung, quelle, quellFassung, kandidat. */
    private record Paket(String name, String fassung, String quelle, String quellFassung, String kandidat) {
    }

    private Path liste() {
        return zustand.stateDir().resolve("pakete.txt");
    }

    private static synchronized List<Paket> pakete(Path liste) throws IOException {
        List<Paket> out = new ArrayList<>();
        if (Files.exists(liste)) {
            for (String z : Files.readAllLines(liste)) {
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

    private ByteString bestand(RunCommand c) throws Exception {
        JsonObject b = inventar(zustand.stateDir());
        b.addProperty("kennung", kennung(b));
        return json(b);
    }

    /** Der Bestand ohne Kennung. */
    private static JsonObject inventar(Path stateDir) throws IOException {
        Map<String, String> os = new HashMap<>();
        Path osRelease = stateDir.resolve("os-release");
        for (String z : Files.readAllLines(Files.exists(osRelease) ? osRelease : Path.of("/etc/os-release"))) {
            int i = z.indexOf('=');
            if (i > 0) os.put(z.substring(0, i), z.substring(i + 1).replace("\"", ""));
        }
        String id = os.getOrDefault("ID", "");
        JsonObject system = new JsonObject();
        system.addProperty("id", id);
        system.addProperty("versionId", os.getOrDefault("VERSION_ID", ""));
        system.addProperty("codename", os.getOrDefault("VERSION_CODENAME", ""));
        Path kernel = stateDir.resolve("kernel.txt");
        String laufend = Files.exists(kernel) ? Files.readString(kernel).strip() : System.getProperty("os.version");
        system.addProperty("kernelLaufend", laufend);
        List<Paket> liste = pakete(stateDir.resolve("pakete.txt"));
        boolean kernelDa = liste.stream().anyMatch(p -> p.name().equals("linux-image-" + laufend));
        system.addProperty("kernelPaket", kernelDa ? "linux-image-" + laufend : "");
        // Ein Stand-in mit kernel.txt spielt einen Node mit eigenem Kernel, auch wenn er selbst in einem Container läuft.
        system.addProperty("container", !Files.exists(kernel)
                && (Files.exists(Path.of("/.dockerenv")) || Files.exists(Path.of("/run/.containerenv"))));
        system.addProperty("neustartNoetig", false);
        JsonArray pakete = new JsonArray();
        String herkunft = "Debian".equalsIgnoreCase(id) || "debian".equals(id) ? "Debian" : id;
        // Die PHP-Pakete der Laufzeiten werden gegen php.net geprüft; die Aktualisierung hebt ihre Patch-Fassung.
        JsonObject laufzeiten = RuntimeBefehle.bestand(stateDir);
        JsonObject php = laufzeiten.getAsJsonObject("php");
        for (String v : php.keySet()) {
            int patch = php.getAsJsonObject(v).get("patch").getAsInt();
            for (String name : RuntimeBefehle.phpPakete(v, php.getAsJsonObject(v))) {
                pakete.add(paket(new Paket(name, v + "." + patch + "-1", "php" + v, v + "." + patch + "-1",
                        v + "." + (patch + 1) + "-1"), laufzeiten.get("paketquelle").getAsBoolean() ? "PHP-Paketquelle"
                        : herkunft, os.getOrDefault("VERSION_CODENAME", ""), "php", "php"));
            }
        }
        String abgleich = "debian".equals(id) || "ubuntu".equals(id) ? id : "keiner";
        for (Paket p : liste) {
            pakete.add(paket(p, herkunft, os.getOrDefault("VERSION_CODENAME", ""), abgleich,
                    p.name().startsWith("linux-image") ? "kernel" : "system"));
        }
        JsonArray fremd = new JsonArray();
        JsonObject node = laufzeiten.getAsJsonObject("node");
        for (String major : node.keySet()) {
            fremd.add(fremd("nodejs", "node", node.get(major).getAsString(), "/opt/kastra/node/" + major + "/bin/node",
                    "nodejs", ""));
        }
        Path fremdListe = stateDir.resolve("fremd.txt");
        for (String z : Files.exists(fremdListe) ? Files.readAllLines(fremdListe) : List.<String>of()) {
            String[] t = z.trim().split("\\s+");
            if (t.length < 4 || t[0].startsWith("#")) continue;
            fremd.add(fremd(t[0], t[1], t[2], t[3], t.length > 4 ? t[4] : "system", t.length > 5 ? t[5] : ""));
        }
        JsonObject b = new JsonObject();
        b.addProperty("format", 4);
        b.add("system", system);
        b.add("quellen", new JsonArray());
        b.add("gruppen", new JsonArray());
        b.add("laufzeit", new JsonObject());
        b.add("luecken", new JsonArray());
        b.add("fehler", new JsonArray());
        b.add("pakete", pakete);
        b.add("fremd", fremd);
        return b;
    }

    private static JsonObject paket(Paket p, String herkunft, String archiv, String abgleich, String gruppe) {
        JsonObject o = new JsonObject();
        o.addProperty("name", p.name());
        o.addProperty("arch", "amd64");
        o.addProperty("fassung", p.fassung());
        o.addProperty("quelle", p.quelle());
        o.addProperty("quellFassung", p.quellFassung());
        o.addProperty("herkunft", herkunft);
        o.addProperty("archiv", archiv);
        o.addProperty("herkunftGeschaetzt", false);
        o.addProperty("abgleich", abgleich);
        o.addProperty("kandidat", p.kandidat());
        o.addProperty("gruppe", gruppe);
        o.add("genutzt", new JsonArray());
        return o;
    }

    /** Software außerhalb der Paketverwaltung; enthaltenIn nennt, wer sie mitbringt. */
    private static JsonObject fremd(String oekosystem, String name, String fassung, String pfad, String gruppe,
                                    String enthaltenIn) {
        JsonObject o = new JsonObject();
        o.addProperty("oekosystem", oekosystem);
        o.addProperty("name", name);
        o.addProperty("fassung", fassung);
        o.addProperty("pfad", pfad);
        o.addProperty("gruppe", gruppe);
        o.addProperty("enthaltenIn", enthaltenIn);
        return o;
    }

    private synchronized ByteString aktualisieren(RunCommand c) throws Exception {
        Set<String> namen = Set.of(c.getArgsOrDefault("pakete", "").trim().split("\\s+"));
        JsonArray aktualisiert = new JsonArray();
        if (Files.exists(liste())) {
            StringBuilder neu = new StringBuilder();
            for (Paket p : pakete(liste())) {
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
