/*
 * Stand-in for the Kastra node agent: the runtime commands of the node's "Laufzeiten" page (PHP
 * versions with their extensions and package source, Node.js major versions, the Podman container
 * runtime). What is installed is kept in <state-dir>/laufzeiten.json; on first start it is seeded
 * from this machine (php8.x binaries in /usr/bin, the major of `node --version`). The same state
 * gives the runtimes of the NodeFacts (Fakten.lesen with the state directory), and after every
 * change the stand-in sends its facts again, so the panel's Server.facts list what the commands do.
 * Versions offered for installation: the distribution's own PHP (from /etc/os-release), all of
 * PHP_ZWEIGE once the package source is set up; Node.js majors from NODE_ZWEIGE.
 */
package com.galrono.kastra.agentstub;

import static com.galrono.kastra.agentstub.Befehle.json;
import static com.galrono.kastra.agentstub.Befehle.jsonLesen;
import static com.galrono.kastra.agentstub.Befehle.pflicht;

import com.galrono.kastra.grpc.v1.AgentMessage;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.InstalledRuntime;
import com.galrono.kastra.grpc.v1.RunCommand;
import com.galrono.kastra.grpc.v1.RuntimeType;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** Laufzeit-Befehle: PHP, Node.js und Podman, mit dem installierten Bestand im Zustandsverzeichnis. */
final class RuntimeBefehle {

    /** PHP-Zweige, die die zusätzliche Paketquelle anbietet. */
    private static final List<String> PHP_ZWEIGE = List.of("7.4", "8.0", "8.1", "8.2", "8.3", "8.4");
    /** Grundpakete jeder PHP-Fassung; Erweiterungen kommen als php<v>-<name> dazu. */
    private static final List<String> PHP_GRUNDPAKETE = List.of("cli", "fpm", "common", "opcache");
    private static final List<String> NODE_ZWEIGE = List.of("18", "20", "22", "24");
    private static final String PODMAN_FASSUNG = "4.3.1";

    private final Zustand zustand;
    private final Consumer<AgentMessage> melden;

    RuntimeBefehle(Zustand zustand, Consumer<AgentMessage> melden) {
        this.zustand = zustand;
        this.melden = melden;
    }

    void eintragen(Map<CommandType, Befehle.Handler> tabelle) {
        tabelle.put(CommandType.COMMAND_PHP_VERSIONS, this::phpVersionen);
        tabelle.put(CommandType.COMMAND_PHP_INSTALL, this::phpInstallieren);
        tabelle.put(CommandType.COMMAND_PHP_REMOVE, c -> entfernen(c, "php", "PHP "));
        tabelle.put(CommandType.COMMAND_PHP_EXT_INSTALL, c -> erweiterungen(c, true));
        tabelle.put(CommandType.COMMAND_PHP_EXT_REMOVE, c -> erweiterungen(c, false));
        tabelle.put(CommandType.COMMAND_PHP_SOURCE, this::paketquelle);
        tabelle.put(CommandType.COMMAND_NODE_VERSIONS, this::nodeVersionen);
        tabelle.put(CommandType.COMMAND_NODE_INSTALL, this::nodeInstallieren);
        tabelle.put(CommandType.COMMAND_NODE_REMOVE, c -> entfernen(c, "node", "Node.js "));
        tabelle.put(CommandType.COMMAND_PODMAN_STATUS, this::podmanStatus);
        tabelle.put(CommandType.COMMAND_PODMAN_INSTALL, this::podmanInstallieren);
        // The package update is also a command of the vulnerability pages; whoever registers it there keeps it.
        tabelle.putIfAbsent(CommandType.COMMAND_PAKETE_AKTUALISIEREN, this::paketeAktualisieren);
    }

    // ─── PHP ───────────────────────────────────────────────────────────────────

    private synchronized ByteString phpVersionen(RunCommand c) throws IOException {
        JsonObject b = bestand(zustand.stateDir());
        JsonObject php = b.getAsJsonObject("php");
        TreeSet<String> alle = new TreeSet<>(RuntimeBefehle::vergleichen);
        alle.addAll(angeboten(b));
        alle.addAll(php.keySet());
        JsonArray fassungen = new JsonArray();
        for (String v : alle) {
            JsonObject f = new JsonObject();
            f.addProperty("version", v);
            JsonObject p = php.getAsJsonObject(v);
            f.addProperty("installiert", p != null);
            if (p != null) {
                f.addProperty("fassung", v + "." + p.get("patch").getAsInt());
                f.add("erweiterungen", p.getAsJsonArray("erweiterungen"));
                JsonArray pakete = new JsonArray();
                phpPakete(v, p).forEach(pakete::add);
                f.add("pakete", pakete);
            }
            fassungen.add(f);
        }
        JsonObject o = new JsonObject();
        o.addProperty("paketquelle", b.get("paketquelle").getAsBoolean());
        o.add("fassungen", fassungen);
        return json(o);
    }

    /**
     * Installing only records the branch in laufzeiten.json with patch 0 and merges the named
     * extensions into its list; no package manager runs, so nothing is actually installed on this
     * machine.
     */
    private synchronized ByteString phpInstallieren(RunCommand c) throws Exception {
        String v = pflicht(c, "version");
        JsonObject b = bestand(zustand.stateDir());
        JsonObject php = b.getAsJsonObject("php");
        if (!php.has(v)) {
            if (!angeboten(b).contains(v)) {
                throw new Befehle.Fehler("RUNTIME_INSTALL_FAILED", "PHP " + v + " bietet keine Paketquelle dieses Nodes an."
                        + " Zuerst die Paketquelle für weitere PHP-Fassungen einrichten.");
            }
            JsonObject p = new JsonObject();
            p.addProperty("patch", 0);
            p.add("erweiterungen", new JsonArray());
            php.add(v, p);
        }
        JsonArray ext = php.getAsJsonObject(v).getAsJsonArray("erweiterungen");
        for (String e : namen(c.getArgsMap().getOrDefault("erweiterungen", ""))) {
            if (!ext.contains(new com.google.gson.JsonPrimitive(e))) ext.add(e);
        }
        speichern(b);
        JsonObject o = new JsonObject();
        o.addProperty("version", v);
        o.add("erweiterungen", ext);
        return json(o);
    }

    /** Entfernt eine Fassung aus dem Bestand der Laufzeit art ("php" oder "node"). */
    private synchronized ByteString entfernen(RunCommand c, String art, String name) throws Exception {
        // Removing only deletes the version's entry from laufzeiten.json; binaries such as
        // /usr/bin/php8.2 stay on the machine, and a later bestand still reads the saved file
        // instead of rescanning /usr/bin.
        String v = pflicht(c, "version");
        JsonObject b = bestand(zustand.stateDir());
        if (b.getAsJsonObject(art).remove(v) == null) {
            throw new Befehle.Fehler("RUNTIME_NOT_INSTALLED", name + v + " ist auf diesem Node nicht installiert.");
        }
        speichern(b);
        JsonObject o = new JsonObject();
        o.addProperty("version", v);
        o.addProperty("entfernt", true);
        return json(o);
    }

    private synchronized ByteString erweiterungen(RunCommand c, boolean einspielen) throws Exception {
        String v = pflicht(c, "version");
        List<String> namen = namen(pflicht(c, "erweiterungen"));
        JsonObject b = bestand(zustand.stateDir());
        JsonObject p = b.getAsJsonObject("php").getAsJsonObject(v);
        if (p == null) {
            throw new Befehle.Fehler("RUNTIME_NOT_INSTALLED", "PHP " + v + " ist auf diesem Node nicht installiert.");
        }
        TreeSet<String> ext = new TreeSet<>();
        p.getAsJsonArray("erweiterungen").forEach(e -> ext.add(e.getAsString()));
        List<String> geaendert = new ArrayList<>();
        for (String n : namen) {
            if (einspielen ? ext.add(n) : ext.remove(n)) geaendert.add(n);
        }
        JsonArray neu = new JsonArray();
        ext.forEach(neu::add);
        p.add("erweiterungen", neu);
        speichern(b);
        JsonObject o = new JsonObject();
        o.addProperty("version", v);
        o.add(einspielen ? "eingespielt" : "entfernt", new Gson().toJsonTree(geaendert));
        o.add("erweiterungen", neu);
        return json(o);
    }

    /**
     * Setting up the package source only flips the paketquelle flag; no repository is added, and
     * the command's arguments are not read.
     */
    private synchronized ByteString paketquelle(RunCommand c) throws IOException {
        JsonObject b = bestand(zustand.stateDir());
        b.addProperty("paketquelle", true);
        speichern(b);
        JsonObject o = new JsonObject();
        o.addProperty("paketquelle", true);
        o.add("angeboten", new Gson().toJsonTree(angeboten(b)));
        return json(o);
    }

    /** Hebt je PHP-Fassung, deren Pakete genannt sind, die Patch-Fassung um eins. */
    private synchronized ByteString paketeAktualisieren(RunCommand c) throws Exception {
        // The update does not install anything. It raises the recorded patch of each installed PHP
        // branch that has a named package starting with php<v>-. For example, "php8.2-fpm" turns
        // 8.2 with patch 0 into 8.2.1.
        List<String> pakete = List.of(pflicht(c, "pakete").split("\\s+"));
        JsonObject b = bestand(zustand.stateDir());
        JsonObject php = b.getAsJsonObject("php");
        JsonArray aktualisiert = new JsonArray();
        for (String v : php.keySet()) {
            if (pakete.stream().anyMatch(n -> n.startsWith("php" + v + "-"))) {
                JsonObject p = php.getAsJsonObject(v);
                p.addProperty("patch", p.get("patch").getAsInt() + 1);
                aktualisiert.add("PHP " + v + "." + p.get("patch").getAsInt());
            }
        }
        speichern(b);
        JsonObject o = new JsonObject();
        o.addProperty("pakete", pakete.size());
        o.add("aktualisiert", aktualisiert);
        return json(o);
    }

    // ─── Node.js ───────────────────────────────────────────────────────────────

    private synchronized ByteString nodeVersionen(RunCommand c) throws IOException {
        JsonObject node = bestand(zustand.stateDir()).getAsJsonObject("node");
        TreeSet<String> alle = new TreeSet<>(RuntimeBefehle::vergleichen);
        alle.addAll(NODE_ZWEIGE);
        alle.addAll(node.keySet());
        JsonArray fassungen = new JsonArray();
        for (String v : alle) {
            JsonObject f = new JsonObject();
            f.addProperty("version", v);
            f.addProperty("installiert", node.has(v));
            if (node.has(v)) f.addProperty("fassung", node.get(v).getAsString());
            fassungen.add(f);
        }
        JsonObject o = new JsonObject();
        o.add("fassungen", fassungen);
        return json(o);
    }

    /** Spielt eine Major-Fassung ein oder neu ein (dann mit der nächsten Patch-Fassung). */
    private synchronized ByteString nodeInstallieren(RunCommand c) throws Exception {
        // The version reported here is invented, not looked up. A first install gives
        // "<major>.0.0", and each reinstall raises the last number by one, for example 20.0.0 then
        // 20.0.1. No Node.js package is fetched.
        String v = pflicht(c, "version");
        JsonObject b = bestand(zustand.stateDir());
        JsonObject node = b.getAsJsonObject("node");
        if (!node.has(v) && !NODE_ZWEIGE.contains(v)) {
            throw new Befehle.Fehler("RUNTIME_INSTALL_FAILED", "Node.js " + v + " bietet die Paketquelle nicht an.");
        }
        String alt = node.has(v) ? node.get(v).getAsString() : "";
        String fassung = alt.isEmpty() ? v + ".0.0" : alt.replaceAll("\\d+$", "") + (Integer.parseInt(alt.replaceAll("^.*\\.", "")) + 1);
        node.addProperty(v, fassung);
        speichern(b);
        JsonObject o = new JsonObject();
        o.addProperty("version", v);
        o.addProperty("fassung", fassung);
        return json(o);
    }

    // ─── Podman ────────────────────────────────────────────────────────────────

    private synchronized ByteString podmanStatus(RunCommand c) throws IOException {
        JsonObject b = bestand(zustand.stateDir());
        JsonObject o = new JsonObject();
        boolean da = b.has("podman");
        o.addProperty("installiert", da);
        o.addProperty("version", da ? b.get("podman").getAsString() : null);
        // Containers run for the applied vhosts whose runtime is docker.
        long laufend = zustand.aktuell() == null ? 0 : zustand.aktuell().getSubscriptionsList().stream()
                .flatMap(s -> s.getVhostsList().stream())
                .filter(v -> v.getRuntime() == RuntimeType.RUNTIME_DOCKER).count();
        // The container count comes from the applied vhosts with runtime docker, not from querying
        // podman. It is reported as 0 while podman is not recorded.
        o.addProperty("container", da ? laufend : 0);
        return json(o);
    }

    /**
     * Installing podman only stores the fixed PODMAN_FASSUNG in laufzeiten.json; no package is
     * installed.
     */
    private synchronized ByteString podmanInstallieren(RunCommand c) throws IOException {
        JsonObject b = bestand(zustand.stateDir());
        b.addProperty("podman", PODMAN_FASSUNG);
        speichern(b);
        JsonObject o = new JsonObject();
        o.addProperty("installiert", true);
        o.addProperty("version", PODMAN_FASSUNG);
        return json(o);
    }

    // ─── Bestand ───────────────────────────────────────────────────────────────

    /** Die installierten Laufzeiten für die NodeFacts. */
    static synchronized List<InstalledRuntime> installiert(Path stateDir) {
        List<InstalledRuntime> out = new ArrayList<>();
        JsonObject b;
        try {
            b = bestand(stateDir);
        } catch (IOException e) {
            return out;
        }
        for (String v : b.getAsJsonObject("php").keySet()) {
            // The binary paths are built from fixed patterns and are not checked to exist.
            out.add(InstalledRuntime.newBuilder().setType(RuntimeType.RUNTIME_PHP)
                    .setVersion(v + "." + b.getAsJsonObject("php").getAsJsonObject(v).get("patch").getAsInt())
                    .setBinaryPath("/usr/bin/php" + v).build());
        }
        for (String v : b.getAsJsonObject("node").keySet()) {
            out.add(InstalledRuntime.newBuilder().setType(RuntimeType.RUNTIME_NODE)
                    .setVersion(b.getAsJsonObject("node").get(v).getAsString())
                    .setBinaryPath("/opt/kastra/node/" + v + "/bin/node").build());
        }
        if (b.has("podman")) {
            out.add(InstalledRuntime.newBuilder().setType(RuntimeType.RUNTIME_DOCKER)
                    .setVersion(b.get("podman").getAsString()).setBinaryPath("/usr/bin/podman").build());
        }
        return out;
    }

    /** Liest laufzeiten.json oder legt den Bestand aus dieser Maschine an. */
    static JsonObject bestand(Path stateDir) throws IOException {
        Path datei = stateDir.resolve("laufzeiten.json");
        if (Files.exists(datei)) {
            return jsonLesen(datei);
        }
        JsonObject b = new JsonObject();
        b.addProperty("paketquelle", false);
        JsonObject php = new JsonObject();
        try (Stream<Path> bin = Files.list(Path.of("/usr/bin"))) {
            bin.map(p -> p.getFileName().toString()).filter(n -> n.matches("php\\d+\\.\\d+")).forEach(n -> {
                JsonObject p = new JsonObject();
                p.addProperty("patch", 0);
                p.add("erweiterungen", new JsonArray());
                php.add(n.substring(3), p);
            });
        }
        b.add("php", php);
        JsonObject node = new JsonObject();
        String nv = nodeVersion();
        if (nv != null) node.addProperty(nv.substring(0, nv.indexOf('.')), nv);
        b.add("node", node);
        return b;
    }

    private void speichern(JsonObject b) throws IOException {
        Files.writeString(zustand.stateDir().resolve("laufzeiten.json"), b + "\n");
        // Report the new runtimes at once, as the real agent does after an install.
        String hostname = Files.readString(zustand.stateDir().resolve("hostname")).trim();
        melden.accept(AgentMessage.newBuilder().setFacts(Fakten.lesen(hostname, zustand.stateDir())).build());
    }

    /** Die Fassung von `node --version` dieser Maschine ohne "v", oder null. */
    private static String nodeVersion() {
        try {
            Process p = new ProcessBuilder("node", "--version").redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!p.waitFor(10, TimeUnit.SECONDS) || p.exitValue() != 0 || !out.matches("v\\d+\\.\\d+\\.\\d+")) return null;
            return out.substring(1);
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    /** Die PHP-Zweige, die sich einspielen lassen: der der Distribution, mit Paketquelle alle. */
    private static List<String> angeboten(JsonObject b) {
        if (b.get("paketquelle").getAsBoolean()) return PHP_ZWEIGE;
        return List.of(distributionsPhp());
    }

    private static String distributionsPhp() {
        String id = "", version = "";
        try {
            for (String z : Files.readAllLines(Path.of("/etc/os-release"))) {
                if (z.startsWith("ID=")) id = z.substring(3).replace("\"", "");
                if (z.startsWith("VERSION_ID=")) version = z.substring(11).replace("\"", "");
            }
        } catch (IOException ignored) {
            // fall back to Debian 12
        }
        return switch (id + " " + version) {
            case "debian 11" -> "7.4";
            case "debian 13", "ubuntu 25.04" -> "8.4";
            case "ubuntu 24.04" -> "8.3";
            case "ubuntu 22.04" -> "8.1";
            default -> "8.2";
        };
    }

    static List<String> phpPakete(String v, JsonObject p) {
        List<String> pakete = new ArrayList<>();
        PHP_GRUNDPAKETE.forEach(n -> pakete.add("php" + v + "-" + n));
        p.getAsJsonArray("erweiterungen").forEach(e -> pakete.add("php" + v + "-" + e.getAsString()));
        return pakete;
    }

    private static List<String> namen(String liste) {
        return Stream.of(liste.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    private static int vergleichen(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }
}
