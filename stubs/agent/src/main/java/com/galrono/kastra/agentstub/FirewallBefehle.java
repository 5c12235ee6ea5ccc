/*
 * Stand-in for the Kastra node agent: the firewall and CrowdSec commands. COMMAND_NFT_APPLY answers
 * with the nftables ruleset the agent would have loaded, rendered as nft text from the Firewall
 * section of the last applied NodeState (roles, address sets, manual rules, management access) plus
 * the bouncer's table of banned addresses. The CrowdSec commands work on decisions and alerts kept
 * in memory: a ban adds a decision and an alert with one event, an unban removes the decisions of
 * the address, and lists drop decisions whose time has run out. CrowdSec counts as installed when
 * the applied state switches it on; otherwise its commands fail with CROWDSEC_UNAVAILABLE.
 */
package com.galrono.kastra.agentstub;

import static com.galrono.kastra.agentstub.Befehle.json;
import static com.galrono.kastra.agentstub.Befehle.pflicht;
import static com.galrono.kastra.agentstub.Befehle.text;

import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.Firewall;
import com.galrono.kastra.grpc.v1.FirewallRule;
import com.galrono.kastra.grpc.v1.NodeState;
import com.galrono.kastra.grpc.v1.RunCommand;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;

import java.math.BigInteger;
import java.net.InetAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Firewall- und CrowdSec-Befehle des Stand-in-Agents. */
final class FirewallBefehle {

    /** Dauer wie bei cscli: Zahl und Einheit s, m, h oder d. */
    private static final Pattern DAUER = Pattern.compile("^(\\d{1,5})([smhd])$");

    /** Eine Sperre (CrowdSec-Decision). */
    private record Entscheidung(long id, String value, String scope, String scenario, String dauer,
                                Instant bis, long vorfallId) {}

    /** Ein Vorfall (CrowdSec-Alert) mit seinen Ereignissen. */
    private record Vorfall(long id, String value, String scope, String scenario, String dauer,
                           Instant erstellt, JsonArray ereignisse) {}

    private final Zustand zustand;
    private final List<Entscheidung> entscheidungen = new ArrayList<>();
    private final List<Vorfall> vorfaelle = new ArrayList<>();
    private long naechsteId = 1;

    FirewallBefehle(Zustand zustand) {
        this.zustand = zustand;
    }

    void eintragen(Map<CommandType, Befehle.Handler> tabelle) {
        tabelle.put(CommandType.COMMAND_NFT_APPLY, this::regelwerk);
        tabelle.put(CommandType.COMMAND_CROWDSEC_STATUS, this::status);
        tabelle.put(CommandType.COMMAND_CROWDSEC_DECISIONS, this::entscheidungen);
        tabelle.put(CommandType.COMMAND_CROWDSEC_BAN, this::sperren);
        tabelle.put(CommandType.COMMAND_CROWDSEC_UNBAN, this::entsperren);
        tabelle.put(CommandType.COMMAND_CROWDSEC_ALERTS, this::vorfaelle);
        tabelle.put(CommandType.COMMAND_CROWDSEC_ALERT_DETAIL, this::vorfall);
    }

    // ─── Firewall ──────────────────────────────────────────────────────────────

    /** Das geladene Regelwerk als nft-Text, aus dem angewandten Zustand und den CrowdSec-Sperren. */
    private synchronized ByteString regelwerk(RunCommand c) {
        NodeState s = zustand.aktuell();
        StringBuilder out = new StringBuilder();
        if (s == null || !s.hasFirewall() || !s.getFirewall().getEnabled()) {
            out.append("# Die Firewall von Kastra ist auf diesem Node nicht eingeschaltet.\n");
        } else {
            kastraTabelle(out, s);
        }
        if (crowdsecAn()) {
            aufraeumen();
            List<String> gesperrt = entscheidungen.stream().map(Entscheidung::value).distinct().toList();
            out.append("table inet crowdsec {\n");
            menge(out, "crowdsec-blacklists", "ipv4_addr", gesperrt, a -> !a.contains(":"));
            menge(out, "crowdsec6-blacklists", "ipv6_addr", gesperrt, a -> a.contains(":"));
            out.append("\tchain crowdsec-chain {\n")
                    .append("\t\ttype filter hook input priority filter - 10; policy accept;\n")
                    .append("\t\tip saddr @crowdsec-blacklists drop\n")
                    .append("\t\tip6 saddr @crowdsec6-blacklists drop\n")
                    .append("\t}\n}\n");
        }
        return text(out.toString());
    }

    private static void kastraTabelle(StringBuilder out, NodeState s) {
        Firewall f = s.getFirewall();
        out.append("table inet kastra {\n");
        menge(out, "admin4", "ipv4_addr", f.getAdminSourcesList(), a -> !a.contains(":"));
        menge(out, "admin6", "ipv6_addr", f.getAdminSourcesList(), a -> a.contains(":"));
        menge(out, "allow4", "ipv4_addr", f.getAllowSourcesList(), a -> !a.contains(":"));
        menge(out, "allow6", "ipv6_addr", f.getAllowSourcesList(), a -> a.contains(":"));
        menge(out, "blocked4", "ipv4_addr", f.getBlockedSourcesList(), a -> !a.contains(":"));
        menge(out, "blocked6", "ipv6_addr", f.getBlockedSourcesList(), a -> a.contains(":"));
        out.append("\tchain input {\n")
                .append("\t\ttype filter hook input priority filter; policy drop;\n")
                .append("\t\tct state established,related accept\n")
                .append("\t\tct state invalid drop\n")
                .append("\t\tiif \"lo\" accept\n")
                .append("\t\tip saddr @allow4 accept\n")
                .append("\t\tip6 saddr @allow6 accept\n")
                .append("\t\tip saddr @blocked4 drop\n")
                .append("\t\tip6 saddr @blocked6 drop\n")
                .append("\t\tmeta l4proto { icmp, ipv6-icmp } accept\n");
        List<String> rollen = s.getRolesList();
        if (rollen.contains("web")) out.append("\t\ttcp dport { 80, 443 } accept comment \"web\"\n");
        if (rollen.contains("mail")) {
            out.append("\t\ttcp dport { 25, 465, 587, 143, 993, 110, 995 } accept comment \"mail\"\n");
        }
        if (rollen.contains("dns")) {
            out.append("\t\ttcp dport 53 accept comment \"dns\"\n\t\tudp dport 53 accept comment \"dns\"\n");
        }
        for (FirewallRule r : f.getRulesList()) {
            String ziel = r.getProtocol() + " dport " + r.getPort() + " accept"
                    + (r.getComment().isEmpty() ? "" : " comment \"" + r.getComment().replace("\"", "'") + "\"");
            if (r.getSourcesCount() == 0) {
                out.append("\t\t").append(ziel).append('\n');
            } else {
                quellen(out, r.getSourcesList(), ziel);
            }
        }
        if (f.getRestrictManagement()) {
            out.append("\t\tip saddr @admin4 tcp dport { 22, 8443 } accept\n")
                    .append("\t\tip6 saddr @admin6 tcp dport { 22, 8443 } accept\n");
        } else {
            out.append("\t\ttcp dport { 22, 8443 } ct state new meter verwaltung { ip saddr limit rate 10/minute } accept\n")
                    .append("\t\ttcp dport { 22, 8443 } ct state new meter verwaltung6 { ip6 saddr limit rate 10/minute } accept\n");
        }
        out.append("\t}\n}\n");
    }

    /** Eine Regel mit Quelladressen, je Adressfamilie eine Zeile. */
    private static void quellen(StringBuilder out, List<String> quellen, String ziel) {
        List<String> v4 = quellen.stream().filter(a -> !a.contains(":")).toList();
        List<String> v6 = quellen.stream().filter(a -> a.contains(":")).toList();
        if (!v4.isEmpty()) out.append("\t\tip saddr { ").append(String.join(", ", v4)).append(" } ").append(ziel).append('\n');
        if (!v6.isEmpty()) out.append("\t\tip6 saddr { ").append(String.join(", ", v6)).append(" } ").append(ziel).append('\n');
    }

    private static void menge(StringBuilder out, String name, String typ, List<String> adressen, Predicate<String> familie) {
        List<String> elemente = adressen.stream().filter(familie).toList();
        out.append("\tset ").append(name).append(" {\n\t\ttype ").append(typ).append("\n\t\tflags interval\n");
        if (!elemente.isEmpty()) out.append("\t\telements = { ").append(String.join(", ", elemente)).append(" }\n");
        out.append("\t}\n");
    }

    // ─── CrowdSec ──────────────────────────────────────────────────────────────

    /** Ob CrowdSec laeuft (so, wie der angewandte Zustand es verlangt) und welche Sammlungen geladen sind. */
    private synchronized ByteString status(RunCommand c) {
        boolean an = crowdsecAn();
        JsonObject o = new JsonObject();
        o.addProperty("available", an);
        o.addProperty("bouncer", an);
        JsonArray sammlungen = new JsonArray();
        if (an) {
            sammlungen.add("crowdsecurity/linux");
            sammlungen.add("crowdsecurity/sshd");
            List<String> rollen = zustand.aktuell().getRolesList();
            if (rollen.contains("web")) sammlungen.add("crowdsecurity/nginx");
            if (rollen.contains("mail")) {
                sammlungen.add("crowdsecurity/postfix");
                sammlungen.add("crowdsecurity/dovecot");
            }
        }
        o.add("collections", sammlungen);
        return json(o);
    }

    private synchronized ByteString entscheidungen(RunCommand c) throws Befehle.Fehler {
        crowdsecPflicht();
        aufraeumen();
        JsonArray a = new JsonArray();
        Instant jetzt = Instant.now();
        for (Entscheidung e : entscheidungen) {
            JsonObject o = new JsonObject();
            o.addProperty("id", e.id());
            o.addProperty("value", e.value());
            o.addProperty("scope", e.scope());
            o.addProperty("type", "ban");
            o.addProperty("scenario", e.scenario());
            o.addProperty("origin", "cscli");
            o.addProperty("duration", dauer(Duration.between(jetzt, e.bis())));
            o.addProperty("until", e.bis().toString());
            a.add(o);
        }
        return json(a);
    }

    /** Sperrt eine Adresse; eine bestehende Sperre derselben Adresse wird ersetzt. */
    private synchronized ByteString sperren(RunCommand c) throws Befehle.Fehler {
        crowdsecPflicht();
        String adresse = pflicht(c, "address");
        String dauer = pflicht(c, "duration");
        String grund = c.getArgsMap().getOrDefault("reason", "").trim();
        // Only one number with one unit matches here, so a combined value such as "1h30m" fails
        // with VALIDATION_FAILED, whereas cscli accepts such Go-style durations.
        Matcher m = DAUER.matcher(dauer);
        if (!m.matches()) {
            throw new Befehle.Fehler("VALIDATION_FAILED", "Die Dauer \"" + dauer + "\" ist nicht lesbar.");
        }
        for (String w : zustand.aktuell().getCrowdsec().getWhitelistList()) {
            if (deckt(w, adresse)) {
                throw new Befehle.Fehler("CONFLICT", "Die Adresse " + adresse + " steht auf der Whitelist ("
                        + w + ") und wird nicht gesperrt.");
            }
        }
        long zahl = Long.parseLong(m.group(1));
        Duration laenge = switch (m.group(2)) {
            case "s" -> Duration.ofSeconds(zahl);
            case "m" -> Duration.ofMinutes(zahl);
            case "h" -> Duration.ofHours(zahl);
            default -> Duration.ofDays(zahl);
        };
        String scope = adresse.contains("/") ? "Range" : "Ip";
        String szenario = grund.isEmpty() ? "manual 'ban' from 'cscli'" : grund;
        Instant jetzt = Instant.now();

        JsonObject ereignis = new JsonObject();
        ereignis.addProperty("zeit", jetzt.toString());
        JsonObject weitere = new JsonObject();
        weitere.addProperty("quelle", "cscli");
        weitere.addProperty("dauer", dauer);
        weitere.addProperty("grund", szenario);
        ereignis.add("weitere", weitere);
        JsonArray ereignisse = new JsonArray();
        ereignisse.add(ereignis);
        Vorfall v = new Vorfall(naechsteId++, adresse, scope, szenario, dauer, jetzt, ereignisse);
        vorfaelle.add(v);

        entscheidungen.removeIf(e -> e.value().equals(adresse));
        Entscheidung e = new Entscheidung(naechsteId++, adresse, scope, szenario, dauer, jetzt.plus(laenge), v.id());
        entscheidungen.add(e);

        JsonObject o = new JsonObject();
        o.addProperty("id", e.id());
        o.addProperty("alertId", v.id());
        o.addProperty("value", adresse);
        o.addProperty("until", e.bis().toString());
        return json(o);
    }

    private synchronized ByteString entsperren(RunCommand c) throws Befehle.Fehler {
        crowdsecPflicht();
        String adresse = pflicht(c, "address");
        int vorher = entscheidungen.size();
        entscheidungen.removeIf(e -> e.value().equals(adresse));
        JsonObject o = new JsonObject();
        o.addProperty("deleted", vorher - entscheidungen.size());
        return json(o);
    }

    /** Vorfaelle seit "since" (z. B. 168h), neueste zuerst, hoechstens "limit". */
    private synchronized ByteString vorfaelle(RunCommand c) throws Befehle.Fehler {
        crowdsecPflicht();
        aufraeumen();
        String since = c.getArgsMap().getOrDefault("since", "168h");
        Matcher m = DAUER.matcher(since);
        if (!m.matches()) {
            throw new Befehle.Fehler("VALIDATION_FAILED", "Der Zeitraum \"" + since + "\" ist nicht lesbar.");
        }
        long zahl = Long.parseLong(m.group(1));
        long sekunden = switch (m.group(2)) {
            case "s" -> zahl;
            case "m" -> zahl * 60;
            case "h" -> zahl * 3600;
            default -> zahl * 86400;
        };
        Instant ab = Instant.now().minusSeconds(sekunden);
        int limit = Integer.parseInt(c.getArgsMap().getOrDefault("limit", "50"));
        JsonArray a = new JsonArray();
        for (Vorfall v : vorfaelle.reversed()) {
            if (a.size() >= limit) break;
            if (v.erstellt().isBefore(ab)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", v.id());
            o.addProperty("value", v.value());
            o.addProperty("scope", v.scope());
            o.addProperty("scenario", v.scenario());
            o.addProperty("events", v.ereignisse().size());
            o.addProperty("createdAt", v.erstellt().toString());
            o.addProperty("duration", v.dauer());
            o.addProperty("aktiv", entscheidungen.stream().anyMatch(e -> e.vorfallId() == v.id()));
            a.add(o);
        }
        return json(a);
    }

    private synchronized ByteString vorfall(RunCommand c) throws Befehle.Fehler {
        crowdsecPflicht();
        String id = pflicht(c, "id");
        for (Vorfall v : vorfaelle) {
            if (String.valueOf(v.id()).equals(id)) {
                return json(v.ereignisse());
            }
        }
        throw new Befehle.Fehler("NOT_FOUND", "Einen Vorfall " + id + " gibt es auf diesem Node nicht.");
    }

    // ─── Hilfen ────────────────────────────────────────────────────────────────

    private boolean crowdsecAn() {
        NodeState s = zustand.aktuell();
        return s != null && s.hasCrowdsec() && s.getCrowdsec().getEnabled();
    }

    private void crowdsecPflicht() throws Befehle.Fehler {
        if (!crowdsecAn()) {
            throw new Befehle.Fehler("CROWDSEC_UNAVAILABLE", "CrowdSec ist auf diesem Node nicht eingeschaltet.");
        }
    }

    /** Abgelaufene Sperren fallen weg, wie bei CrowdSec. */
    private void aufraeumen() {
        Instant jetzt = Instant.now();
        entscheidungen.removeIf(e -> !e.bis().isAfter(jetzt));
    }

    /** Restdauer im Format von cscli, z. B. 3h59m12s. */
    private static String dauer(Duration d) {
        long s = Math.max(0, d.getSeconds());
        return (s >= 3600 ? s / 3600 + "h" : "") + (s >= 60 ? (s % 3600) / 60 + "m" : "") + s % 60 + "s";
    }

    /** Ob Netz oder Adresse {@code netz} die Adresse {@code adresse} umfasst. */
    private static boolean deckt(String netz, String adresse) {
        try {
            String[] teile = netz.split("/", 2);
            byte[] n = InetAddress.getByName(teile[0]).getAddress();
            byte[] a = InetAddress.getByName(adresse.split("/", 2)[0]).getAddress();
            if (n.length != a.length) return false;
            int bits = teile.length == 2 ? Integer.parseInt(teile[1]) : n.length * 8;
            int rest = n.length * 8 - bits;
            return new BigInteger(1, n).shiftRight(rest).equals(new BigInteger(1, a).shiftRight(rest));
        } catch (Exception e) {
            return false;
        }
    }
}
