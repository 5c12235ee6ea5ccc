/*
 * Stand-in for the Kastra node agent: the DNS commands. COMMAND_DNS_TXT_SETZEN (sent by the
 * panel's AcmeDnsService for an ACME-DNS update) sets the TXT values of one name in a zone that
 * this node serves, the way the real agent writes them straight into its DNS server before the
 * next rollout. The zone must be in the last applied NodeState and the name must lie in it; the
 * values live in memory (one rrset per name, replaced on every call) and the answer is the rrset
 * as now served, as JSON. Each set rrset is logged, so a run can see the value arrive.
 */
package com.galrono.kastra.agentstub;

import static com.galrono.kastra.agentstub.Befehle.json;
import static com.galrono.kastra.agentstub.Befehle.pflicht;

import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.DnsZone;
import com.galrono.kastra.grpc.v1.NodeState;
import com.galrono.kastra.grpc.v1.RunCommand;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** DNS-Befehle des Stand-in-Agents. */
final class DnsBefehle {

    private final Zustand zustand;

    /** Gesetzte TXT-Werte je "name" (kanonisch, mit Punkt), wie der DNS-Server des Nodes sie ausliefert. */
    private final Map<String, List<String>> txt = new ConcurrentHashMap<>();

    DnsBefehle(Zustand zustand) {
        this.zustand = zustand;
    }

    /** Trägt die Befehle dieser Datei in die Befehlstabelle ein. */
    void eintragen(Map<CommandType, Befehle.Handler> tabelle) {
        tabelle.put(CommandType.COMMAND_DNS_TXT_SETZEN, this::txtSetzen);
    }

    /** Setzt die TXT-Werte (Komma-Liste "werte") eines Namens in einer Zone dieses Nodes. */
    private ByteString txtSetzen(RunCommand c) throws Befehle.Fehler {
        String zone = kanonisch(pflicht(c, "zone"));
        String name = kanonisch(pflicht(c, "name"));
        int ttl;
        try {
            ttl = Integer.parseInt(pflicht(c, "ttl"));
        } catch (NumberFormatException e) {
            throw new Befehle.Fehler("VALIDATION_FAILED", "Die TTL \"" + c.getArgsMap().get("ttl") + "\" ist keine Zahl.");
        }
        NodeState s = zustand.aktuell();
        boolean gefuehrt = s != null && s.getDnsZonesList().stream()
                .map(DnsZone::getName).map(DnsBefehle::kanonisch).anyMatch(zone::equals);
        if (!gefuehrt) {
            throw new Befehle.Fehler("NOT_FOUND", "Die Zone " + zone + " wird auf diesem Node nicht geführt.");
        }
        if (!name.equals(zone) && !name.endsWith("." + zone)) {
            throw new Befehle.Fehler("VALIDATION_FAILED", "Der Name " + name + " liegt nicht in der Zone " + zone + ".");
        }
        List<String> werte = Arrays.stream(c.getArgsMap().getOrDefault("werte", "").split(","))
                .map(String::trim).filter(w -> !w.isEmpty()).distinct().toList();
        if (werte.isEmpty()) txt.remove(name);
        else txt.put(name, werte);
        AgentStub.log("TXT " + name + " (TTL " + ttl + ") = " + String.join(", ", werte));

        JsonObject o = new JsonObject();
        o.addProperty("zone", zone);
        o.addProperty("name", name);
        o.addProperty("ttl", ttl);
        JsonArray a = new JsonArray();
        werte.forEach(a::add);
        o.add("werte", a);
        return json(o);
    }

    private static String kanonisch(String n) {
        String v = n.trim().toLowerCase(Locale.ROOT);
        return v.endsWith(".") ? v : v + ".";
    }
}
