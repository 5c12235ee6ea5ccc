/*
 * Stand-in handlers for the node-wide certificate commands: COMMAND_CERT_RENEW (a vhost's
 * certificate), COMMAND_CERT_ISSUE, COMMAND_MAIL_CERT_ISSUE, COMMAND_PANEL_CERT_ISSUE and
 * COMMAND_FTP_CERT_ISSUE issue a 90-day certificate for args hostname plus sans, kept in memory by
 * hostname; COMMAND_CERT_LIST lists every certificate
 * issued so far as [{hostname, notAfter}], which the panel's expiry refresh reads.
 */
package com.galrono.kastra.agentstub;

import static com.galrono.kastra.agentstub.Befehle.json;
import static com.galrono.kastra.agentstub.Befehle.pflicht;

import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.RunCommand;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/** Zertifikatsbefehle des Stand-in-Agents. */
final class ZertifikatBefehle {

    /** Ausgestellte Zertifikate je Hostname. */
    private final Map<String, JsonObject> ausgestellt = new ConcurrentSkipListMap<>();
    private final SecureRandom zufall = new SecureRandom();

    void eintragen(Map<CommandType, Befehle.Handler> tabelle) {
        tabelle.put(CommandType.COMMAND_CERT_RENEW, this::ausstellen);
        tabelle.put(CommandType.COMMAND_PANEL_CERT_ISSUE, this::ausstellen);
        tabelle.put(CommandType.COMMAND_FTP_CERT_ISSUE, this::ausstellen);
        tabelle.put(CommandType.COMMAND_CERT_ISSUE, this::ausstellen);
        tabelle.put(CommandType.COMMAND_MAIL_CERT_ISSUE, this::ausstellen);
        tabelle.put(CommandType.COMMAND_CERT_LIST, this::liste);
    }

    private ByteString ausstellen(RunCommand c) throws Befehle.Fehler {
        String hostname = pflicht(c, "hostname").toLowerCase(Locale.ROOT);
        JsonArray namen = new JsonArray();
        namen.add(hostname);
        for (String s : c.getArgsMap().getOrDefault("sans", "").split(",")) {
            if (!s.isBlank()) namen.add(s.trim());
        }
        for (var n : namen) {
            if (!n.getAsString().matches("^(\\*\\.)?([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}$")) {
                throw new Befehle.Fehler("CERT_NAME_MISMATCH", n.getAsString() + " ist kein Name, für den ausgestellt wird.");
            }
        }
        Instant jetzt = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        boolean staging = "true".equals(c.getArgsMap().get("staging"));
        JsonObject o = new JsonObject();
        o.addProperty("hostname", hostname);
        o.add("sans", namen);
        o.addProperty("notBefore", jetzt.toString());
        o.addProperty("notAfter", jetzt.plus(Duration.ofDays(90)).toString());
        o.addProperty("issuer", staging ? "(STAGING) Kastra Stand-in ACME" : "Kastra Stand-in ACME");
        o.addProperty("serial", new BigInteger(64, zufall).toString(16));
        ausgestellt.put(hostname, o);
        return json(o);
    }

    private ByteString liste(RunCommand c) {
        JsonArray a = new JsonArray();
        for (JsonObject z : ausgestellt.values()) {
            JsonObject e = new JsonObject();
            e.addProperty("hostname", z.get("hostname").getAsString());
            e.addProperty("notAfter", z.get("notAfter").getAsString());
            a.add(e);
        }
        return json(a);
    }
}
