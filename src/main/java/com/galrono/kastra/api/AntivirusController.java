/*
 * REST endpoints under /api/v1/antivirus for three areas. Admins set and read the virus scanner
 * switches of a node and compare its quarantine with the stored findings. Callers read and save
 * the scan policy of a subscription and start a scan. Open findings can be listed, restored,
 * deleted, accepted or un-accepted. Subscription endpoints call subService.requireVisible before
 * doing anything else. The open list is filtered per finding with scope.maySee, while the by-id
 * finding actions hand the id straight to AntivirusService. All answers are built as
 * LinkedHashMaps through serverOf, scanOf and findingOf, so their keys keep a fixed order.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.AntivirusPolicy;
import com.galrono.kastra.domain.MalwareFinding;
import com.galrono.kastra.domain.MalwareScan;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.provisioning.AntivirusService;
import com.galrono.kastra.provisioning.ScanAusnahmen;
import com.galrono.kastra.provisioning.SubscriptionService;
import com.galrono.kastra.repo.MalwareFindingRepository;
import com.galrono.kastra.repo.MalwareScanRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Der Virenscan: Schalter je Node (nur Admins), Richtlinie und Scans je
 * Vertrag sowie die Funde.
 */
@RestController
@RequestMapping("/api/v1/antivirus")
public class AntivirusController {

    private final AntivirusService service;
    private final com.galrono.kastra.provisioning.QuarantaeneAbgleich abgleich;
    private final SubscriptionService subService;
    private final AccessScope scope;
    private final MalwareFindingRepository findings;
    private final MalwareScanRepository scans;
    private final ServerRepository servers;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;

    public AntivirusController(AntivirusService service,
                               com.galrono.kastra.provisioning.QuarantaeneAbgleich abgleich,
                               SubscriptionService subService, AccessScope scope,
                               MalwareFindingRepository findings, MalwareScanRepository scans,
                               ServerRepository servers, ApplyService apply, AuditService audit,
                               CurrentUser currentUser) {
        this.service = service;
        this.abgleich = abgleich;
        this.subService = subService;
        this.scope = scope;
        this.findings = findings;
        this.scans = scans;
        this.servers = servers;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
    }

    // ---- Einschalten ---------------------------------------------------

    public record NodeRequest(Boolean enabled, Boolean extraSignatures, Boolean mailScan) {
    }

    /**
     * Die drei Schalter eines Servers: der Virenscanner selbst, die
     * Zusatzsignaturen und der Mail-Scan. Ein Schalter ohne Wert bleibt,
     * wie er ist.
     */
    @org.springframework.security.access.prepost.PreAuthorize("hasRole('ADMIN')")
    @Transactional
    @PutMapping("/servers/{serverId}")
    public Map<String, Object> setServer(@PathVariable long serverId, @RequestBody NodeRequest body) {
        // An unknown serverId ends in a NOT_FOUND KastraException before anything is changed.
        Server server = servers.findById(serverId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
        // A null switch leaves the stored value alone. For example, a body of {"mailScan":true}
        // changes only the mail scan, and an empty body just saves and rolls out the unchanged
        // server.
        if (body.enabled() != null) server.setAvEnabled(body.enabled());
        if (body.extraSignatures() != null) server.setAvExtraSignatures(body.extraSignatures());
        if (body.mailScan() != null) server.setAvMailScan(body.mailScan());
        servers.save(server);
        // Aenderung protokollieren und den Node neu ausrollen.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "AV_SETTINGS",
                "server", String.valueOf(serverId), "OK",
                server.isAvEnabled() ? "Virenscanner an" : "Virenscanner aus");
        // The roll-out is started only after saving and after the audit entry. The answer shows
        // the saved server values, not what the node reports.
        apply.applyAsync(serverId, null, null, "Virenscanner geändert");
        return serverOf(server);
    }

    @org.springframework.security.access.prepost.PreAuthorize("hasRole('ADMIN')")
    @GetMapping("/servers/{serverId}")
    public Map<String, Object> server(@PathVariable long serverId) {
        Server server = servers.findById(serverId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
        // A new map is built so the node block can be added after the stored switches.
        Map<String, Object> m = new LinkedHashMap<>(serverOf(server));
        // Der Zustand des Nodes; scheitert die Abfrage, steht unter "node"
        // die Fehlerbeschreibung statt eines Fehlers der ganzen Anfrage.
        try {
            // A blank status payload is read as an empty JSON object. Invalid JSON, or JSON that
            // is not an object, throws and is reported through the catch below.
            String payload = service.nodeStatus(serverId);
            m.put("node", new ObjectMapper().readValue(payload.isBlank() ? "{}" : payload, Map.class));
        } catch (Exception e) {
            // Every exception, including parse errors, is caught. This way the stored switches are
            // still returned with a 200, and the failure is described only under "node".
            m.put("node", nodeFehler(e));
        }
        return m;
    }

    /**
     * Gleicht die Quarantaene des Nodes mit den gespeicherten Funden ab und
     * meldet das Ergebnis samt unstimmiger Eintraege.
     */
    @org.springframework.security.access.prepost.PreAuthorize("hasRole('ADMIN')")
    @PostMapping("/servers/{serverId}/reconcile")
    public Map<String, Object> reconcile(@PathVariable long serverId) {
        // The result record's fields are renamed to English keys. Each unstimmig entry becomes a
        // small map with file, id and reason, in that order.
        var e = abgleich.abgleichen(serverId, true);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("serverId", e.serverId());
        m.put("hostname", e.hostname());
        m.put("entries", e.eintraege());
        m.put("added", e.nachgetragen());
        m.put("deferred", e.zurueckgestellt());
        m.put("missing", e.fehlend());
        m.put("newlyMissing", e.neuFehlend());
        m.put("returned", e.wiederDa());
        m.put("more", e.weitere());
        m.put("odd", e.unstimmig().stream().map(u -> {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("file", u.datei());
            o.put("id", u.id());
            o.put("reason", u.grund());
            return o;
        }).toList());
        return m;
    }

    /**
     * Holds only the three switches as stored in the database, plus id and hostname. The node's
     * live state is added separately by server.
     */
    private static Map<String, Object> serverOf(Server server) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("serverId", server.getId());
        m.put("hostname", server.getHostname());
        m.put("enabled", server.isAvEnabled());
        m.put("extraSignatures", server.isAvExtraSignatures());
        m.put("mailScan", server.isAvMailScan());
        return m;
    }

    // ---- Vertrag -----------------------------------------------------

    public record PolicyRequest(String schedule, Boolean quarantine, Boolean enabled) {
    }

    @org.springframework.transaction.annotation.Transactional(readOnly = true)
    @GetMapping("/subscriptions/{subscriptionId}")
    public Map<String, Object> policy(@PathVariable long subscriptionId) {
        // Visibility is checked before any policy, scan or finding is read.
        subService.requireVisible(subscriptionId);
        AntivirusPolicy policy = service.policy(subscriptionId);

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("configured", policy != null);
        // Without a stored policy the defaults are: configured false, this fixed schedule,
        // quarantine true and enabled false. So an unconfigured subscription shows quarantine on
        // but scanning off.
        m.put("schedule", policy == null ? "0 3 * * 0" : policy.getSchedule());
        m.put("quarantine", policy == null || policy.isQuarantine());
        m.put("enabled", policy != null && policy.isEnabled());
        // The repositories return full lists ordered newest first. The cut to the newest 10 scans
        // and, below, the newest 50 findings is made in memory.
        m.put("scans", scans.findBySubscriptionIdOrderByStartedAtDesc(subscriptionId).stream()
                .limit(10).map(AntivirusController::scanOf).toList());
        m.put("findings", findings.findBySubscriptionIdOrderByDetectedAtDesc(subscriptionId).stream()
                .limit(50).map(AntivirusController::findingOf).toList());
        // Die Ausnahmen im eigenen Block.
        m.put("exceptions", service.ausnahmen(subscriptionId).stream()
                .map(AntivirusController::findingOf).toList());
        // Die Obergrenze der Ausnahmen geht fuer die Anzeige mit.
        m.put("exceptionLimit", ScanAusnahmen.GRENZE);
        return m;
    }

    @Transactional
    @PutMapping("/subscriptions/{subscriptionId}")
    public Map<String, Object> savePolicy(@PathVariable long subscriptionId, @RequestBody PolicyRequest body) {
        subService.requireVisible(subscriptionId);
        service.savePolicy(subscriptionId, body.schedule(), body.quarantine(), body.enabled());
        // The answer is read back through policy, so it shows the stored values and defaults after
        // saving. A call on this does not pass through the Spring proxy, so the read runs inside
        // this method's write transaction rather than a read-only one. Null fields in the body are
        // passed on unchanged to savePolicy.
        return policy(subscriptionId);
    }

    // ---- Scan -----------------------------------------------------------

    /** Sofort scannen. */
    @PostMapping("/subscriptions/{subscriptionId}/scan")
    public Map<String, Object> scan(@PathVariable long subscriptionId) {
        subService.requireVisible(subscriptionId);
        // The answer has the same shape as the scan entries in policy.
        return scanOf(service.scanNow(subscriptionId));
    }

    // ---- Funde --------------------------------------------------------

    /** Alle offenen Funde, die der Aufrufer sehen darf. */
    @org.springframework.transaction.annotation.Transactional(readOnly = true)
    @GetMapping("/findings")
    public java.util.List<Map<String, Object>> open() {
        // All open findings are fetched first and then filtered in memory to the subscriptions
        // this caller may see.
        return service.open().stream()
                .filter(f -> scope.maySee(f.getSubscription()))
                .map(AntivirusController::findingOf).toList();
    }

    @Transactional
    @PostMapping("/findings/{id}/restore")
    public Map<String, Object> restore(@PathVariable long id) {
        // The finding is returned as the service hands it back after the restore.
        return findingOf(service.restore(id));
    }

    @Transactional
    @DeleteMapping("/findings/{id}")
    public Map<String, Object> delete(@PathVariable long id) {
        return findingOf(service.delete(id));
    }

    /**
     * Den Fund bestaetigen. Die Antwort sagt zusaetzlich, ob er damit
     * geschlossen ist.
     */
    @Transactional
    @PostMapping("/findings/{id}/accept")
    public Map<String, Object> accept(@PathVariable long id) {
        // The answer has the finding's usual keys, followed by "closed" taken from the
        // confirmation.
        AntivirusService.Bestaetigung b = service.accept(id);
        Map<String, Object> m = new LinkedHashMap<>(findingOf(b.fund()));
        m.put("closed", b.geschlossen());
        return m;
    }

    @Transactional
    @DeleteMapping("/findings/{id}/accept")
    public Map<String, Object> revoke(@PathVariable long id) {
        // Reuses the accept path with DELETE and returns the finding after the acceptance is
        // withdrawn.
        return findingOf(service.revoke(id));
    }

    // ---- Gestalt -------------------------------------------------------

    private static Map<String, Object> findingOf(MalwareFinding f) {
        // A finding without a subscription or server gives null for those keys. The subscription
        // is given by name, the server by id.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", f.getId());
        m.put("path", f.getPath());
        m.put("virus", f.getVirus());
        m.put("sha256", f.getSha256());
        m.put("status", f.getStatus());
        m.put("accepted", f.isAccepted());
        m.put("quarantineId", f.getQuarantineId());
        m.put("missingSince", f.getMissingSince());
        m.put("detectedAt", f.getDetectedAt());
        m.put("resolvedAt", f.getResolvedAt());
        m.put("resolvedBy", f.getResolvedBy());
        m.put("subscription", f.getSubscription() == null ? null : f.getSubscription().getName());
        m.put("serverId", f.getServer() == null ? null : f.getServer().getId());
        return m;
    }

    private static Map<String, Object> scanOf(MalwareScan s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s.getId());
        m.put("startedAt", s.getStartedAt());
        m.put("finishedAt", s.getFinishedAt());
        m.put("status", s.getStatus());
        m.put("findings", s.getFindings());
        m.put("files", s.getFiles());
        m.put("unchecked", s.getUnchecked());
        m.put("skipped", s.getSkipped());
        m.put("error", s.getError());
        return m;
    }

    /**
     * Ein Fehler der Node-Abfrage als Daten: die Meldung, dazu Code und
     * Hinweis, sofern vorhanden.
     */
    static Map<String, Object> nodeFehler(Exception e) {
        // A null exception message is replaced by toString, so a message-less exception still
        // names its class. Code and hint are added only for a KastraException, and the hint only
        // when it is not blank.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("fehler", e.getMessage() == null ? e.toString() : e.getMessage());
        if (e instanceof KastraException k) {
            if (k.code() != null) m.put("code", k.code().name());
            if (k.hint() != null && !k.hint().isBlank()) m.put("hinweis", k.hint());
        }
        return m;
    }
}
