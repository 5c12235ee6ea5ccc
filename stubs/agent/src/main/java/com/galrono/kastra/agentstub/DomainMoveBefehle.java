/*
 * Stand-in for the Kastra node agent: the database commands of a domain move between two nodes.
 * Databases of the stand-in are files <state-dir>/datenbanken/<name>.sql (as in BackupBefehle);
 * their users' grants come from the applied NodeState on export and are kept in
 * <state-dir>/datenbanken/<name>.grants after a restore. Node paths as in Befehle.knotenPfad.
 * Directories, snapshots and cleanup of a domain move are handled by MailMoveBefehle and
 * BackupBefehle.
 */
package com.galrono.kastra.agentstub;

import static com.galrono.kastra.agentstub.Befehle.json;
import static com.galrono.kastra.agentstub.Befehle.pflicht;

import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.Database;
import com.galrono.kastra.grpc.v1.DatabaseUser;
import com.galrono.kastra.grpc.v1.NodeState;
import com.galrono.kastra.grpc.v1.RunCommand;
import com.galrono.kastra.grpc.v1.Subscription;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/** Datenbank-Befehle des Domain-Umzugs im Stand-in-Agent. */
final class DomainMoveBefehle {

    private final Zustand zustand;

    DomainMoveBefehle(Zustand zustand) {
        this.zustand = zustand;
    }

    void eintragen(Map<CommandType, Befehle.Handler> tabelle) {
        tabelle.put(CommandType.COMMAND_DB_USER_EXPORT, this::grantsExport);
        tabelle.put(CommandType.COMMAND_DB_CREATE, this::anlegen);
        tabelle.put(CommandType.COMMAND_DB_IMPORT, this::einspielen);
        tabelle.put(CommandType.COMMAND_DB_USER_RESTORE, this::grantsEinspielen);
        tabelle.put(CommandType.COMMAND_DB_USER_DROP, this::benutzerEntfernen);
        tabelle.put(CommandType.COMMAND_DB_DROP, this::entfernen);
    }

    /** Die GRANT-Anweisungen der Benutzer der Datenbank, aus dem angewandten Zustand. */
    private ByteString grantsExport(RunCommand c) throws Exception {
        String name = pflicht(c, "database");
        JsonArray statements = new JsonArray();
        NodeState s = zustand.aktuell();
        if (s != null) {
            for (Subscription sub : s.getSubscriptionsList()) {
                for (Database db : sub.getDatabasesList()) {
                    if (!db.getName().equals(name)) continue;
                    for (DatabaseUser u : db.getUsersList()) {
                        List<String> hosts = u.getAllowedHostsList().isEmpty() ? List.of("localhost") : u.getAllowedHostsList();
                        List<String> grants = u.getGrantsList().isEmpty() ? List.of("ALL PRIVILEGES") : u.getGrantsList();
                        for (String h : hosts) {
                            for (String g : grants) {
                                statements.add("GRANT " + g + " ON `" + name + "`.* TO '" + u.getUsername() + "'@'" + h + "';");
                            }
                        }
                    }
                }
            }
        }
        JsonObject o = new JsonObject();
        o.add("statements", statements);
        return json(o);
    }

    /** Legt eine leere Datenbank an; eine vorhandene wird nicht überschrieben. */
    private synchronized ByteString anlegen(RunCommand c) throws Exception {
        String name = pflicht(c, "name");
        Path datei = datenbank(name, ".sql");
        if (Files.exists(datei)) {
            throw new Befehle.Fehler("CONFLICT", "Die Datenbank " + name + " gibt es auf diesem Node schon.");
        }
        Files.createDirectories(datei.getParent());
        Files.writeString(datei, "CREATE DATABASE `" + name + "` CHARACTER SET "
                + c.getArgsMap().getOrDefault("charset", "") + " COLLATE " + c.getArgsMap().getOrDefault("collation", "") + ";\n");
        AgentStub.log("Datenbank angelegt: " + name);
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        return json(o);
    }

    /** Spielt den Dump unter {@code path} in die Datenbank ein. */
    private synchronized ByteString einspielen(RunCommand c) throws Exception {
        String name = pflicht(c, "database");
        Path dump = Befehle.knotenPfad(zustand, pflicht(c, "path"));
        Path datei = datenbank(name, ".sql");
        if (!Files.exists(datei)) {
            throw new Befehle.Fehler("NOT_FOUND", "Die Datenbank " + name + " gibt es auf diesem Node nicht.");
        }
        if (!Files.exists(dump)) {
            throw new Befehle.Fehler("NOT_FOUND", "Den Dump " + pflicht(c, "path") + " gibt es auf diesem Node nicht.");
        }
        Files.writeString(datei, Files.readString(datei) + Files.readString(dump));
        JsonObject o = new JsonObject();
        o.addProperty("bytes", Files.size(dump));
        return json(o);
    }

    /** Legt die Benutzer-Anweisungen der Datenbank ab. */
    private synchronized ByteString grantsEinspielen(RunCommand c) throws Exception {
        String name = pflicht(c, "database");
        String statements = pflicht(c, "statements");
        Files.createDirectories(datenbank(name, ".grants").getParent());
        Files.writeString(datenbank(name, ".grants"), statements + "\n");
        JsonObject o = new JsonObject();
        o.addProperty("statements", statements.split("\n").length);
        return json(o);
    }

    /** Entfernt einen Benutzer aus den abgelegten Anweisungen aller Datenbanken. */
    private synchronized ByteString benutzerEntfernen(RunCommand c) throws Exception {
        String user = pflicht(c, "username");
        int entfernt = 0;
        Path ordner = zustand.stateDir().resolve("datenbanken");
        if (Files.isDirectory(ordner)) {
            try (var l = Files.list(ordner)) {
                for (Path g : l.filter(p -> p.toString().endsWith(".grants")).toList()) {
                    List<String> zeilen = Files.readAllLines(g);
                    List<String> bleiben = zeilen.stream().filter(z -> !z.contains("TO '" + user + "'@")).toList();
                    entfernt += zeilen.size() - bleiben.size();
                    Files.write(g, bleiben);
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("username", user);
        o.addProperty("entfernt", entfernt);
        return json(o);
    }

    /** Entfernt die Datenbank; eine fehlende ist kein Fehler. */
    private synchronized ByteString entfernen(RunCommand c) throws Exception {
        String name = pflicht(c, "name");
        boolean da = Files.deleteIfExists(datenbank(name, ".sql"));
        Files.deleteIfExists(datenbank(name, ".grants"));
        AgentStub.log("Datenbank entfernt: " + name + (da ? "" : " (gab es nicht)"));
        JsonObject o = new JsonObject();
        o.addProperty("entfernt", da);
        return json(o);
    }

    private Path datenbank(String name, String endung) {
        return zustand.stateDir().resolve("datenbanken").toAbsolutePath().resolve(name + endung);
    }
}
