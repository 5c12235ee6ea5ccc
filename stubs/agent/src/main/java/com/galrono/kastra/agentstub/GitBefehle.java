/*
 * Stand-in handler for COMMAND_GIT_SYNC: runs this machine's git to clone the repository at args
 * url/branch into args target, or, when a clone is already there, to fetch and move it to the
 * branch's newest commit. The node path target lies under <state-dir>/webspace/<unix_user>/ when it
 * is inside a subscription's home of the applied state, else under <state-dir>/fs/. The payload
 * names the branch and the commit now checked out.
 */
package com.galrono.kastra.agentstub;

import static com.galrono.kastra.agentstub.Befehle.json;
import static com.galrono.kastra.agentstub.Befehle.pflicht;
import static com.galrono.kastra.agentstub.Befehle.webspace;

import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.NodeState;
import com.galrono.kastra.grpc.v1.RunCommand;
import com.galrono.kastra.grpc.v1.Subscription;
import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Git-Befehle des Stand-in-Agents. */
final class GitBefehle {

    private final Zustand zustand;

    GitBefehle(Zustand zustand) {
        this.zustand = zustand;
    }

    void eintragen(Map<CommandType, Befehle.Handler> tabelle) {
        tabelle.put(CommandType.COMMAND_GIT_SYNC, this::sync);
    }

    private ByteString sync(RunCommand c) throws Exception {
        String url = pflicht(c, "url");
        String branch = pflicht(c, "branch");
        Path ziel = hier(pflicht(c, "target"));
        if (Files.isDirectory(ziel.resolve(".git"))) {
            git(ziel, "GIT_SYNC_FAILED", "fetch", "--quiet", url, branch);
            // Only a fast-forward is taken over; local changes would be a conflict.
            git(ziel, "GIT_PULL_CONFLICT", "merge", "--ff-only", "--quiet", "FETCH_HEAD");
        } else {
            Files.createDirectories(ziel.getParent());
            git(ziel.getParent(), "GIT_SYNC_FAILED", "clone", "--quiet", "--branch", branch, url, ziel.toString());
        }
        JsonObject o = new JsonObject();
        o.addProperty("branch", branch);
        o.addProperty("commit", git(ziel, "GIT_SYNC_FAILED", "rev-parse", "HEAD").trim());
        return json(o);
    }

    private static String git(Path ordner, String fehlercode, String... args) throws Exception {
        List<String> befehl = new ArrayList<>(List.of("git", "-C", ordner.toString()));
        befehl.addAll(List.of(args));
        Process p = new ProcessBuilder(befehl).redirectErrorStream(true).start();
        String aus = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(120, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw new Befehle.Fehler(fehlercode, "git " + args[0] + " ist gescheitert: " + aus.strip());
        }
        return aus;
    }

    /** Wo ein Pfad des Nodes auf dieser Maschine liegt (siehe Kopf der Datei). */
    private Path hier(String pfad) {
        NodeState s = zustand.aktuell();
        if (s != null) {
            for (Subscription sub : s.getSubscriptionsList()) {
                String home = sub.getHomeDir();
                if (home.isBlank() || !(pfad.equals(home) || pfad.startsWith(home + "/"))) continue;
                String rest = pfad.substring(home.length()).replaceFirst("^/+", "");
                return rest.isEmpty() ? webspace(zustand, sub) : webspace(zustand, sub).resolve(rest);
            }
        }
        return zustand.stateDir().resolve("fs").toAbsolutePath().resolve(pfad.replaceFirst("^/+", ""));
    }
}
