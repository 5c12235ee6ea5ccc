/*
 * The database side of the agent connection. Enroll redeems a bootstrap token (looked up by its
 * SHA-256 hex, refused when unknown, used or expired), refuses a hostname that is already enrolled,
 * creates the Server row with the token's roles and the reported facts, and has the CA sign the
 * node's CSR. Hello checks that the certificate still belongs to an existing, not disabled node,
 * stores its facts and marks it ONLINE. Heartbeats store the last resource figures with one UPDATE
 * statement, so they never overwrite settings an admin saves at the same moment. A drift report
 * becomes one DriftEvent row per file, an audit entry listing the files and a DRIFT_DETECTED alarm;
 * an empty one ends that alarm.
 */
package com.galrono.kastra.agent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.BootstrapToken;
import com.galrono.kastra.domain.DriftEvent;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.DriftItem;
import com.galrono.kastra.grpc.v1.DriftReport;
import com.galrono.kastra.grpc.v1.EnrollRequest;
import com.galrono.kastra.grpc.v1.EnrollResponse;
import com.galrono.kastra.grpc.v1.Heartbeat;
import com.galrono.kastra.grpc.v1.Hello;
import com.galrono.kastra.grpc.v1.InstalledRuntime;
import com.galrono.kastra.grpc.v1.NodeFacts;
import com.galrono.kastra.grpc.v1.PhpDirektive;
import com.galrono.kastra.pki.CaService;
import com.galrono.kastra.provisioning.DnsService;
import com.galrono.kastra.repo.BootstrapTokenRepository;
import com.galrono.kastra.repo.DriftEventRepository;
import com.galrono.kastra.schwachstelle.SchwachstellenDaten;
import com.galrono.kastra.util.Hashing;

import jakarta.persistence.EntityManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Anmeldung, Hello, Facts und Heartbeats der Agents in der Datenbank.
 */
@Service
public class AgentMeldungen {

    private static final Logger log = LoggerFactory.getLogger(AgentMeldungen.class);

    private final BootstrapTokenRepository tokens;
    private final DriftEventRepository drifts;
    private final CaService ca;
    private final AlertService alerts;
    private final AuditService audit;
    private final EntityManager em;
    private final ObjectMapper json;
    private final SchwachstellenDaten schwachstellen;
    /** Lazy: DnsService needs ApplyService, which needs this class. */
    private final ObjectProvider<DnsService> dns;

    /** Ergebnis eines Hello: zugelassen oder mit Grund abgewiesen, und die Soll-Generation. */
    public record Zulassung(boolean zugelassen, String grund, long desiredGeneration) {
    }

    public AgentMeldungen(BootstrapTokenRepository tokens, DriftEventRepository drifts, CaService ca,
                          AlertService alerts, AuditService audit, EntityManager em, ObjectMapper json,
                          SchwachstellenDaten schwachstellen, ObjectProvider<DnsService> dns) {
        this.tokens = tokens;
        this.drifts = drifts;
        this.ca = ca;
        this.alerts = alerts;
        this.audit = audit;
        this.em = em;
        this.json = json;
        this.schwachstellen = schwachstellen;
        this.dns = dns;
    }

    /** Löst einen Bootstrap-Token ein, legt den Server an und unterschreibt den CSR. */
    @Transactional
    public EnrollResponse enroll(EnrollRequest req) {
        String roh = req.getBootstrapToken().trim();
        BootstrapToken t = roh.isEmpty() ? null : tokens.findByTokenHash(Hashing.sha256Hex(roh)).orElse(null);
        if (t == null) {
            throw KastraException.of(ErrorCode.AGENT_ENROLL_FAILED, "Der Bootstrap-Token ist unbekannt.")
                    .hint("Erzeuge im Panel unter Nodes einen neuen Token.");
        }
        if (t.getUsedAt() != null) {
            throw KastraException.of(ErrorCode.AGENT_ENROLL_FAILED, "Der Bootstrap-Token wurde schon eingelöst.")
                    .hint("Jeder Token gilt für eine Anmeldung. Erzeuge im Panel einen neuen.");
        }
        if (t.getExpiresAt() == null || t.getExpiresAt().isBefore(Instant.now())) {
            throw KastraException.of(ErrorCode.AGENT_ENROLL_FAILED, "Der Bootstrap-Token ist abgelaufen.")
                    .hint("Erzeuge im Panel einen neuen Token.");
        }
        // The name the admin gave the token wins over what the node calls itself.
        String hostname = erstesNichtLeeres(t.getHostname(), req.getHostname(), req.getFacts().getHostname());
        if (hostname == null) {
            throw KastraException.of(ErrorCode.AGENT_ENROLL_FAILED, "Der Agent hat keinen Hostnamen genannt.")
                    .hint("Gib beim Anmelden --hostname an.");
        }
        Long gleich = em.createQuery("select count(s) from Server s where lower(s.hostname) = lower(:h)", Long.class)
                .setParameter("h", hostname).getSingleResult();
        if (gleich > 0) {
            throw KastraException.of(ErrorCode.NODE_ALREADY_ENROLLED,
                    "Unter dem Hostnamen " + hostname + " ist bereits ein Node angemeldet.")
                    .hint("Einen Node neu anmelden: erst stilllegen und löschen, dann mit neuem Token anmelden.");
        }
        Server s = new Server();
        s.setHostname(hostname);
        s.setRoles(new LinkedHashSet<>(List.of(t.getRoles() == null ? new String[0] : t.getRoles())));
        s.setEnrolledAt(Instant.now());
        // A node enrolled with the dns role gets its NS names at once, as with the roles endpoint.
        dns.getObject().ensureNsNames(s);
        fakten(s, req.getFacts());
        em.persist(s);
        em.flush();
        String certPem = ca.signAgentCsr(req.getCsrPem(), s.getId());
        s.setCertFingerprint(CaService.fingerprint(certPem));
        t.setUsedAt(Instant.now());
        log.info("Node {} ({}) angemeldet, Rollen {}", s.getId(), hostname, s.getRoles());
        return EnrollResponse.newBuilder()
                .setServerId(s.getId())
                .setCertificatePem(certPem)
                .setCaPem(ca.caPem())
                .build();
    }

    /**
     * Prüft die Anmeldung eines verbundenen Agents: der Node muss existieren, nicht stillgelegt
     * sein und dasselbe Zertifikat vorzeigen, das bei der Anmeldung ausgestellt wurde. Dann werden
     * Facts, angewandte Generation, Status ONLINE und lastSeen gespeichert.
     */
    @Transactional
    public Zulassung hello(long serverId, String fingerprint, Hello h) {
        Server s = em.find(Server.class, serverId);
        if (s == null) {
            return new Zulassung(false, "Diesen Node gibt es im Panel nicht mehr.", 0);
        }
        if (s.getCertFingerprint() != null && !s.getCertFingerprint().equalsIgnoreCase(fingerprint)) {
            return new Zulassung(false, "Das Zertifikat gehört nicht zur aktuellen Anmeldung dieses Nodes.", 0);
        }
        if ("DISABLED".equals(s.getStatus())) {
            return new Zulassung(false, "Dieser Node ist stillgelegt.", s.getDesiredGeneration());
        }
        if (h.hasFacts()) fakten(s, h.getFacts());
        if (!h.getAgentVersion().isEmpty()) s.setAgentVersion(h.getAgentVersion());
        s.setAppliedGeneration(h.getAppliedGeneration());
        s.setStatus("ONLINE");
        s.setLastSeen(Instant.now());
        return new Zulassung(true, null, s.getDesiredGeneration());
    }

    /** Neu gemeldete Facts des Nodes. */
    @Transactional
    public void fakten(long serverId, NodeFacts f) {
        Server s = em.find(Server.class, serverId);
        if (s != null) fakten(s, f);
    }

    /** Speichert die Werte eines Heartbeats und lastSeen. */
    @Transactional
    public void heartbeat(long serverId, Heartbeat hb) {
        em.createQuery("""
                        update Server s set s.lastSeen = :jetzt, s.load1 = :load1,
                          s.memoryTotalBytes = :memTotal, s.memoryAvailableBytes = :memFrei,
                          s.diskTotalBytes = :diskTotal, s.diskFreeBytes = :diskFrei,
                          s.swapTotalBytes = :swapTotal
                        where s.id = :id""")
                .setParameter("jetzt", Instant.now())
                .setParameter("load1", hb.getLoad1())
                .setParameter("memTotal", hb.getMemoryTotalBytes())
                .setParameter("memFrei", hb.getMemoryAvailableBytes())
                .setParameter("diskTotal", hb.getDiskTotalBytes())
                .setParameter("diskFrei", hb.getDiskFreeBytes())
                .setParameter("swapTotal", hb.getSwapTotalBytes())
                .setParameter("id", serverId)
                .executeUpdate();
        // oom_kills is optional: an agent that does not count them leaves the stored value alone.
        if (hb.hasOomKills()) {
            em.createQuery("update Server s set s.oomKills = :oom where s.id = :id")
                    .setParameter("oom", hb.getOomKills())
                    .setParameter("id", serverId)
                    .executeUpdate();
        }
        // Each heartbeat is one sample of the node's hourly load row (read by AuslastungService).
        double ram = hb.getMemoryTotalBytes() > 0
                ? 1.0 - (double) hb.getMemoryAvailableBytes() / hb.getMemoryTotalBytes() : 0;
        double platte = hb.getDiskTotalBytes() > 0
                ? 1.0 - (double) hb.getDiskFreeBytes() / hb.getDiskTotalBytes() : 0;
        long swap = Math.max(0, hb.getSwapTotalBytes() - hb.getSwapFreeBytes());
        em.createNativeQuery("""
                        insert into node_auslastung (server_id, stunde, proben, cpu_proben, cpu_summe, cpu_max,
                          last_summe, last_max, ram_summe, ram_max, iowait_summe, steal_summe, platte_max,
                          platte_gesamt_bytes, swap_max_bytes)
                        select :id, date_trunc('hour', now()), 1, 1, :cpu, :cpu, x.last, x.last, :ram, :ram,
                          :iowait, :steal, :platte, :platteGesamt, :swap
                        from (select :load1 / greatest(coalesce(cpu_cores, 1), 1) as last from server where id = :id) x
                        on conflict (server_id, stunde) do update set
                          proben = node_auslastung.proben + 1, cpu_proben = node_auslastung.cpu_proben + 1,
                          cpu_summe = node_auslastung.cpu_summe + excluded.cpu_summe,
                          cpu_max = greatest(node_auslastung.cpu_max, excluded.cpu_max),
                          last_summe = node_auslastung.last_summe + excluded.last_summe,
                          last_max = greatest(node_auslastung.last_max, excluded.last_max),
                          ram_summe = node_auslastung.ram_summe + excluded.ram_summe,
                          ram_max = greatest(node_auslastung.ram_max, excluded.ram_max),
                          iowait_summe = node_auslastung.iowait_summe + excluded.iowait_summe,
                          steal_summe = node_auslastung.steal_summe + excluded.steal_summe,
                          platte_max = greatest(node_auslastung.platte_max, excluded.platte_max),
                          platte_gesamt_bytes = excluded.platte_gesamt_bytes,
                          swap_max_bytes = greatest(node_auslastung.swap_max_bytes, excluded.swap_max_bytes)""")
                .setParameter("id", serverId)
                .setParameter("cpu", hb.getCpuBusyRatio())
                .setParameter("load1", hb.getLoad1())
                .setParameter("ram", ram)
                .setParameter("iowait", hb.getCpuIowaitRatio())
                .setParameter("steal", hb.getCpuStealRatio())
                .setParameter("platte", platte)
                .setParameter("platteGesamt", hb.getDiskTotalBytes())
                .setParameter("swap", swap)
                .executeUpdate();
    }

    /** Abweichungen verwalteter Dateien: Zeilen, Audit-Eintrag und Alarm. */
    @Transactional
    public void drift(long serverId, DriftReport r) {
        if (r.getItemsCount() == 0) {
            // A clean check ends an open drift alarm.
            Server s = em.find(Server.class, serverId);
            alerts.entwarnung("DRIFT_DETECTED", "DRIFT_DETECTED:" + serverId,
                    "Node " + (s == null ? serverId : s.getHostname()) + ": keine Abweichungen mehr");
            return;
        }
        Instant wann = r.hasDetectedAt() ? Instant.ofEpochSecond(r.getDetectedAt().getSeconds()) : Instant.now();
        List<String> pfade = new ArrayList<>();
        for (DriftItem i : r.getItemsList()) {
            DriftEvent d = new DriftEvent();
            d.setServerId(serverId);
            d.setDetectedAt(wann);
            d.setPath(i.getPath());
            d.setMissing(i.getMissing());
            d.setUnmanaged(i.getUnmanaged());
            d.setCorrected(r.getCorrected());
            d.setDiff(i.getDiff().isEmpty() ? null : i.getDiff());
            drifts.save(d);
            pfade.add(i.getPath());
        }
        Server s = em.find(Server.class, serverId);
        String host = s == null ? String.valueOf(serverId) : s.getHostname();
        audit.record(null, "system", "DRIFT_DETECTED", "server", String.valueOf(serverId), "OK",
                (r.getCorrected() ? "zurückgesetzt: " : "") + String.join(", ", pfade));
        alerts.alarm("DRIFT_DETECTED", "warning", "DRIFT_DETECTED:" + serverId,
                "Node " + host + ": " + pfade.size() + " verwaltete Datei(en) verändert",
                String.join("\n", pfade));
    }

    /** Setzt die angewandte Generation nach einem erfolgreichen Rollout (nie rückwärts). */
    @Transactional
    public void angewandt(long serverId, long generation) {
        em.createQuery("update Server s set s.appliedGeneration = :g where s.id = :id and s.appliedGeneration < :g")
                .setParameter("g", generation)
                .setParameter("id", serverId)
                .executeUpdate();
    }

    private void fakten(Server s, NodeFacts f) {
        if (!f.getAgentVersion().isEmpty()) s.setAgentVersion(f.getAgentVersion());
        s.setOsId(leerAlsNull(f.getOsId()));
        s.setOsVersion(leerAlsNull(f.getOsVersion()));
        s.setKernel(leerAlsNull(f.getKernel()));
        s.setArchitecture(leerAlsNull(f.getArchitecture()));
        s.setCpuCores(f.getCpuCores() > 0 ? f.getCpuCores() : null);
        s.setMemoryTotalBytes(f.getMemoryTotalBytes() > 0 ? f.getMemoryTotalBytes() : null);
        s.setIpv4(f.getIpv4List().toArray(String[]::new));
        s.setIpv6(f.getIpv6List().toArray(String[]::new));
        s.setWwwFilesystem(leerAlsNull(f.getWwwFilesystem()));
        s.setContainerSubnets(f.getContainerSubnetsList().toArray(String[]::new));
        s.setMariadbSocket(leerAlsNull(f.getMariadbSocket()));
        s.setFacts(faktenJson(f));
        // Eine neue Kennung des Paket-Stands macht den Bestand fällig (SchwachstellenDaten.faellig).
        if (s.getId() != null) schwachstellen.kennungGemeldet(s.getId(), f.getBestandKennung());
    }

    /** Was keine eigene Spalte hat, als JSON in Server.facts (runtimes liest der Domain-Umzug). */
    private String faktenJson(NodeFacts f) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("hostname", f.getHostname());
        List<Map<String, Object>> laufzeiten = new ArrayList<>();
        for (InstalledRuntime r : f.getRuntimesList()) {
            Map<String, Object> rm = new LinkedHashMap<>();
            rm.put("type", r.getType().name());
            rm.put("version", r.getVersion());
            rm.put("binaryPath", r.getBinaryPath());
            List<Map<String, Object>> direktiven = new ArrayList<>();
            for (PhpDirektive d : r.getDirektivenList()) {
                direktiven.add(Map.of("name", d.getName(), "access", d.getAccess()));
            }
            rm.put("direktiven", direktiven);
            laufzeiten.add(rm);
        }
        m.put("runtimes", laufzeiten);
        m.put("installedServices", List.copyOf(f.getInstalledServicesList()));
        m.put("bestandKennung", f.getBestandKennung());
        try {
            return json.writeValueAsString(m);
        } catch (JsonProcessingException e) {
            return "{}";
        }
    }

    private static String erstesNichtLeeres(String... werte) {
        for (String w : werte) {
            if (w != null && !w.isBlank()) return w.trim();
        }
        return null;
    }

    private static String leerAlsNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }
}
