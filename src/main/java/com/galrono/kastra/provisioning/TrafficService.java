/*
 * Pulls per-day traffic counters, and optionally per-network visitor counters, from each online
 * node and writes them to the database. collectAll walks the online nodes and calls collect for
 * each one. collect holds a per-node lock, sends the node's last stored charge with the command,
 * parses the JSON reply and routes it through the Spring proxy in self: a bare array goes to
 * eintragen, an object goes to eintragenCharge, which writes entries, networks and the new charge
 * in one transaction. laender reads the stored country rows back for reporting.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.AgentRegistry;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.TrafficDailyRepository;
import com.galrono.kastra.repo.VhostRepository;

import java.time.Instant;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Liest die Traffic-Zaehler der Online-Nodes ein. Der zuletzt gelesene Stand (Charge) wird
 * je Node gespeichert und beim naechsten Abruf als Quittung mitgegeben.
 */
@Service
public class TrafficService {

    private static final Logger log = LoggerFactory.getLogger(TrafficService.class);

    private final AgentRegistry registry;
    private final ObjectProvider<TrafficService> self; // Selbstaufruf mit wirksamer @Transactional
    private final ApplyService apply;
    private final VhostRepository vhosts;
    private final TrafficDailyRepository traffic;
    private final org.springframework.jdbc.core.JdbcTemplate jdbc;
    private final com.galrono.kastra.bericht.GeoOrtung geo;
    private final com.galrono.kastra.bericht.BerichtEinstellungen einstellungen;
    private final ObjectMapper json = new ObjectMapper();

    /** Eine Sperre je Node, damit zwei ueberlappende Abrufe nicht denselben Stand zweimal
     * quittieren. */
    private final Map<Long, java.util.concurrent.locks.ReentrantLock> sperren =
            new java.util.concurrent.ConcurrentHashMap<>();

    public TrafficService(AgentRegistry registry, ApplyService apply, VhostRepository vhosts,
                          TrafficDailyRepository traffic, ObjectProvider<TrafficService> self,
                          org.springframework.jdbc.core.JdbcTemplate jdbc,
                          com.galrono.kastra.bericht.GeoOrtung geo,
                          com.galrono.kastra.bericht.BerichtEinstellungen einstellungen) {
        this.jdbc = jdbc;
        this.geo = geo;
        this.einstellungen = einstellungen;
        this.registry = registry;
        this.self = self;
        this.apply = apply;
        this.vhosts = vhosts;
        this.traffic = traffic;
    }

    /** Liest alle Online-Nodes ein. Ein Fehler je Node stoppt nicht den Lauf ueber die
     * anderen. */
    public void collectAll() {
        // Each node is collected on its own; an exception from one node is logged at debug level
        // only, and the loop moves on to the next node.
        for (Long serverId : registry.onlineServerIds()) {
            try {
                collect(serverId);
            } catch (Exception e) {
                log.debug("Traffic von Node {} nicht abrufbar: {}", serverId, e.getMessage());
            }
        }
    }

    /** Liest einen Node ein: Traffic-Zaehler und, wenn der Besucherbericht an ist, die
     * Netz-Zaehler. Gesperrt wird ueber die Server-ID. */
    public int collect(long serverId) {
        // Locks are created on first use per server id and never removed from the map. The lock is
        // held across the remote call and the database write, so a second collect for the same
        // node waits until the first has stored its charge. Only then does it read the charge to
        // send.
        java.util.concurrent.locks.ReentrantLock sperre =
                sperren.computeIfAbsent(serverId, k -> new java.util.concurrent.locks.ReentrantLock());
        sperre.lock();
        try {
            java.util.Map<String, String> args = new java.util.HashMap<>();
            args.put("form", "2");
            // The charge is read through the proxy so the read-only transaction on quittung takes
            // effect. It is an empty string when the node has never reported one.
            args.put("quittung", self.getObject().quittung(serverId));
            // Netz-Zaehler nur bei aktivem Besucher-Bericht.
            if (einstellungen.besucherLand() && !geo.aus()) args.put("netze", "1");
            var antwort = apply.run(serverId, CommandType.COMMAND_TRAFFIC_COLLECT, args, 120);
            String payload = antwort.getPayload().toString(java.nio.charset.StandardCharsets.UTF_8);
            JsonNode knoten;
            try {
                // An empty payload is parsed as an empty array. It then goes to eintragen, which
                // stores nothing and returns 0.
                knoten = json.readTree(payload.isEmpty() ? "[]" : payload);
            } catch (Exception e) {
                // Unlesbare Antwort: nichts eintragen, die Quittung bleibt unveraendert.
                log.warn("Traffic-Antwort von Node {} war nicht lesbar", serverId);
                return 0;
            }
            // An array reply stores only the day rows. traffic_stand is not touched, so the next
            // call sends the same charge again.
            if (knoten.isArray()) return self.getObject().eintragen(serverId, knoten); // alte Agenten: nur Array
            return self.getObject().eintragenCharge(serverId, knoten);                 // neu: {eintraege, charge}
        } finally {
            sperre.unlock();
        }
    }

    /** Werden Besucher-Laender gezaehlt? Nur mit eingeschaltetem Besucher-Bericht und aktiver
     * Geo-Ortung. */
    public boolean besucherLandAn() {
        return einstellungen.besucherLand() && !geo.aus();
    }

    /** Die zuletzt gespeicherte Charge des Nodes, leer wenn keine vorliegt. */
    @Transactional(readOnly = true)
    public String quittung(long serverId) {
        java.util.List<String> c = jdbc.queryForList(
                "SELECT charge FROM traffic_stand WHERE server_id = ?", String.class, serverId);
        // No row and a NULL charge column both give the empty string.
        return c.isEmpty() || c.get(0) == null ? "" : c.get(0);
    }

    /** Neuer Agent: {eintraege, netze, charge}. Eintraege, Netze und Charge werden in einer
     * Transaktion geschrieben. */
    @Transactional
    public int eintragenCharge(long serverId, JsonNode knoten) {
        // eintragen is called directly here, not through the proxy, so it joins this transaction.
        // A missing eintraege field yields a missing node, which iterates as empty and gives 0.
        int bekannt = eintragen(serverId, knoten.path("eintraege"));
        // A missing netze field is not an array, so besucherEintragen returns without writing.
        besucherEintragen(serverId, knoten.path("netze"));
        String charge = knoten.path("charge").asText("");
        // The upsert keeps exactly one row per server. A missing charge is stored as the empty
        // string, and a charge longer than 64 characters is cut to its first 64.
        jdbc.update("INSERT INTO traffic_stand (server_id, charge, gelesen_am) VALUES (?, ?, ?)"
                + " ON CONFLICT (server_id) DO UPDATE SET charge = EXCLUDED.charge, gelesen_am = EXCLUDED.gelesen_am",
                serverId, charge.length() > 64 ? charge.substring(0, 64) : charge, java.sql.Timestamp.from(Instant.now()));
        return bekannt;
    }

    /** Traegt die Netz-Zaehler nach Land summiert ein; ohne {@code netze} wird nichts
     * angefasst. */
    void besucherEintragen(long serverId, JsonNode netze) {
        // Null, non-array or empty input returns before any repository or geo lookup is made.
        if (netze == null || !netze.isArray() || netze.isEmpty()) return;
        java.util.Map<String, Long> vhostIds = new java.util.HashMap<>();
        for (Vhost v : vhosts.findByServerId(serverId)) vhostIds.put(v.getHostname(), v.getId());

        // Alle Adressen sammeln, damit jede nur einmal aufgeloest wird.
        java.util.Set<String> adressen = new java.util.HashSet<>();
        // Addresses go into a set, so each distinct address is passed to geo.laender once, even if
        // many entries share it. Entries without netz contribute the empty address.
        for (JsonNode e : netze) adressen.add(netzAdresse(e.path("netz").asText("")));
        java.util.Map<String, String> laender = geo.laender(adressen);

        Map<String, long[]> summen = new java.util.HashMap<>();
        for (JsonNode e : netze) {
            Long vhostId = vhostIds.get(e.path("hostname").asText());
            if (vhostId == null) continue; // unbekannter Hostname
            LocalDate tag;
            try { tag = LocalDate.parse(e.path("day").asText()); }
            catch (RuntimeException x) { continue; }
            // Negative counters are clamped to 0. An entry that ends up with both values at zero
            // is skipped.
            long anfragen = Math.max(0, e.path("anfragen").asLong(0));
            long bytes = Math.max(0, e.path("bytes").asLong(0));
            if (anfragen == 0 && bytes == 0) continue;
            // "" = nicht aufgeloest.
            String land = laender.getOrDefault(netzAdresse(e.path("netz").asText("")), "");
            // Entries with the same vhost, day and country are summed into one row before the
            // write. Two entries for vhost 7 on the same day in the same country, with 3 and 5
            // requests, become a single row with 8 requests.
            long[] sum = summen.computeIfAbsent(vhostId + "|" + tag + "|" + land, k -> new long[2]);
            sum[0] += anfragen; sum[1] += bytes;
        }
        List<Object[]> werte = new java.util.ArrayList<>(summen.size());
        for (var e : summen.entrySet()) {
            // The limit -1 keeps a trailing empty field. A key "7|<day>|" for an unresolved
            // country splits into three parts, the last being "".
            String[] k = e.getKey().split("\\|", -1);
            werte.add(new Object[]{Long.parseLong(k[0]), java.sql.Date.valueOf(LocalDate.parse(k[1])),
                    k[2], e.getValue()[0], e.getValue()[1]});
        }
        // Bestehende Zeilen werden aufsummiert.
        jdbc.batchUpdate("INSERT INTO besucher_land (vhost_id, tag, land, anfragen, bytes) VALUES (?, ?, ?, ?, ?)"
                + " ON CONFLICT (vhost_id, tag, land) DO UPDATE SET anfragen = besucher_land.anfragen + EXCLUDED.anfragen,"
                + " bytes = besucher_land.bytes + EXCLUDED.bytes", werte);
    }

    /** Das Subnetz auf die reine Adresse gebracht. */
    static String netzAdresse(String netz) {
        String t = netz == null ? "" : netz.trim();
        int schraeg = t.indexOf('/');
        // Everything from the first slash on is dropped, and the input is trimmed first. "x/24"
        // gives "x", and null gives "".
        return schraeg < 0 ? t : t.substring(0, schraeg);
    }

    /** Die Laender-Sicht eines Abos im gewaehlten Zeitraum, nach Anfragen absteigend sortiert.
     * Bei mehr als elf Laendern: die ersten zehn plus eine Sammelzeile fuer den Rest. */
    @Transactional(readOnly = true)
    public List<Map<String, Object>> laender(long subscriptionId, java.time.LocalDate von, java.time.LocalDate bis) {
        // Rows are ordered by request sum descending, then by country code. This gives the order
        // the head and rest split below relies on.
        List<Map<String, Object>> alle = jdbc.query("""
            SELECT b.land, SUM(b.anfragen), SUM(b.bytes) FROM besucher_land b
            JOIN vhost v ON v.id = b.vhost_id
            WHERE v.subscription_id = ? AND b.tag BETWEEN ? AND ?
            GROUP BY b.land ORDER BY 2 DESC, 1""",
            (rs, i) -> {
                Map<String, Object> z = new java.util.LinkedHashMap<>();
                // The country value is trimmed before it is returned.
                z.put("land", rs.getString(1).trim());
                z.put("anfragen", rs.getLong(2));
                z.put("bytes", rs.getLong(3));
                z.put("rest", false);
                return z;
            }, subscriptionId, java.sql.Date.valueOf(von), java.sql.Date.valueOf(bis));
        // Up to eleven countries are returned as they are, since a rest row for a single country
        // would save nothing. With 15 countries, the first 10 are kept and one rest row sums the
        // other 5, with laender set to 5.
        if (alle.size() <= 11) return alle;
        List<Map<String, Object>> kopf = new java.util.ArrayList<>(alle.subList(0, 10));
        long anfragen = 0, bytes = 0;
        for (Map<String, Object> z : alle.subList(10, alle.size())) {
            anfragen += (Long) z.get("anfragen");
            bytes += (Long) z.get("bytes");
        }
        Map<String, Object> rest = new java.util.LinkedHashMap<>();
        rest.put("land", "");
        rest.put("anfragen", anfragen);
        rest.put("bytes", bytes);
        rest.put("rest", true);
        rest.put("laender", alle.size() - 10);
        kopf.add(rest);
        return kopf;
    }

    /** Traegt die abgerufenen Tageszeilen ein und gibt die Zahl der uebernommenen Zeilen
     * zurueck. */
    @Transactional
    public int eintragen(long serverId, JsonNode knoten) {
        Map<String, Vhost> byHostname = new HashMap<>();
        for (Vhost v : vhosts.findByServerId(serverId)) byHostname.put(v.getHostname(), v);
        int applied = 0;
        // Iterating over a non-array node, such as a missing node, yields no entries, so nothing
        // is written.
        for (JsonNode entry : knoten) {
            Vhost vhost = byHostname.get(entry.path("hostname").asText());
            if (vhost == null) continue; // unbekannter Hostname
            LocalDate day;
            try {
                day = LocalDate.parse(entry.path("day").asText());
            } catch (RuntimeException bad) {
                continue; // kaputte Tageszeile wird uebersprungen
            }
            long in = entry.path("bytesIn").asLong(0);
            long out = entry.path("bytesOut").asLong(0);
            long requests = entry.path("requests").asLong(0);
            // Rows where all three counters are zero are skipped and are not counted in the return
            // value. The count includes only rows handed to add.
            if (in == 0 && out == 0 && requests == 0) continue;
            add(vhost, day, in, out, requests);
            applied++;
        }
        return applied;
    }

    private void add(Vhost vhost, LocalDate day, long in, long out, long requests) {
        traffic.nachtragen(vhost.getId(), day, in, out, requests);
    }
}
