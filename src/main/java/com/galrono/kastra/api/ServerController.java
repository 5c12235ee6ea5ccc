/*
 * REST endpoints under /api/v1/servers manage the nodes, and the class-level PreAuthorize limits
 * every one of them to the ADMIN role. Enrollment hands out a one-time token whose hash is stored,
 * and the agent redeems it later. Most write endpoints follow one order: load the Server,
 * validate, change the entity, save, write an audit record, then call apply.applyAsync so the node
 * picks up the new desired state. Read endpoints that ask the agent call apply.run. Those calls
 * sit outside any transaction this class opens, and the database part goes through the self proxy.
 * When the agent fails, many of them still return the stored settings and put a nodeFehler map
 * where the node's answer would be.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.agent.AgentRegistry;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.auslastung.AuslastungService;
import com.galrono.kastra.auslastung.Befund;
import com.galrono.kastra.domain.BootstrapToken;
import com.galrono.kastra.domain.Job;
import com.galrono.kastra.domain.PhpSettings;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.StorageTarget;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.pki.CaService;
import com.galrono.kastra.provisioning.DnsService;
import com.galrono.kastra.repo.BootstrapTokenRepository;
import com.galrono.kastra.repo.DbInstanceRepository;
import com.galrono.kastra.repo.DnsZoneRepository;
import com.galrono.kastra.repo.MailArchivRepository;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.repo.PhpSettingsRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.StorageTargetRepository;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.util.Hashing;
import com.galrono.kastra.util.IpAdressen;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

// Verwaltung der Nodes. Neue Nodes erhalten einen Bootstrap-Token, mit dem sich der Agent anmeldet.
@RestController
@RequestMapping("/api/v1/servers")
@PreAuthorize("hasRole('ADMIN')")
public class ServerController {

    /** Die erlaubten Node-Rollen; unbekannte lehnt die API ab. */
    private static final Set<String> ROLES = Set.of("web", "db", "dns", "mail", "backup");

    // a-z0-9, Punkte, Bindestriche, mind. zwei Labels samt TLD – fängt Tippfehler wie "ns1 .example.com"
    private static final Pattern NS_NAME = Pattern.compile("^([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}\\.?$");

    /**
     * Checked after lowercasing and stripping a leading "mod_": 1 to 40 characters from a–z,
     * digits and underscore. "proxy_http" passes, but "proxy-http" or "ssl.so" fails.
     */
    private static final Pattern APACHE_MODUL = Pattern.compile("^[a-z0-9_]{1,40}$");

    private final ServerRepository servers;
    /**
     * Only used to read the current CA certificate, whose fingerprint goes out with every
     * enrollment token.
     */
    private final CaService ca;
    private final ObjectProvider<ServerController> self;
    private final BootstrapTokenRepository tokens;
    /**
     * Holds the live agent connections: describe asks it whether a node is online, and stilllegen
     * has it drop a connection after commit.
     */
    private final AgentRegistry registry;
    /**
     * Talks to the node's agent: run blocks for a CommandResult, applyAsync starts a rollout and
     * returns a Job, and dryRun returns what an apply would change.
     */
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;
    private final VhostRepository vhosts;
    private final PhpSettingsRepository phpSettings;
    private final SubscriptionRepository subscriptions;
    private final DnsZoneRepository zones;
    private final DbInstanceRepository databases;
    private final MailDomainRepository mailDomains;
    private final StorageTargetRepository storageTargets;
    private final MailArchivRepository mailArchive;
    private final DnsService dns;
    private final AuslastungService auslastung;
    private static final int TROCKENLAUF_SEKUNDEN = 300;

    /**
     * Constructor injection; every dependency is kept in a final field and none is checked for
     * null here.
     */
    public ServerController(ServerRepository servers, BootstrapTokenRepository tokens,
                            AgentRegistry registry, ApplyService apply, AuditService audit,
                            CurrentUser currentUser, VhostRepository vhosts,
                            PhpSettingsRepository phpSettings,
                            SubscriptionRepository subscriptions, DnsZoneRepository zones,
                            DbInstanceRepository databases, MailDomainRepository mailDomains,
                            StorageTargetRepository storageTargets, MailArchivRepository mailArchive,
                            DnsService dns, ObjectProvider<ServerController> self, CaService ca,
                            AuslastungService auslastung) {
        this.servers = servers; this.ca = ca; this.self = self; this.tokens = tokens; this.registry = registry; this.apply = apply;
        this.audit = audit; this.currentUser = currentUser;
        this.vhosts = vhosts; this.phpSettings = phpSettings;
        this.subscriptions = subscriptions; this.zones = zones; this.databases = databases;
        this.mailDomains = mailDomains; this.storageTargets = storageTargets;
        this.mailArchive = mailArchive; this.dns = dns; this.auslastung = auslastung;
    }

    @GetMapping
    public List<Map<String, Object>> list() {
        // Describes every stored node, disabled ones included; describe asks the registry for each
        // node separately.
        return servers.findAll().stream().map(this::describe).toList();
    }

    @GetMapping("/{id}")
    public Map<String, Object> get(@PathVariable long id) {
        // An unknown id ends in NOT_FOUND from require, before describe runs.
        return describe(require(id));
    }

    /** Auslastung eines Nodes über die letzten {@code tage} Tage (0 = eingestellter Zeitraum). */
    @GetMapping("/{id}/auslastung")
    public Befund.Node auslastung(@PathVariable long id, @RequestParam(defaultValue = "0") int tage) {
        require(id);
        return auslastung.node(id, tage);
    }

    /**
     * Every field is optional: hostname is stored as sent, no roles means only "web", and no
     * validMinutes means 60.
     */
    public record TokenRequest(String hostname, List<String> roles, Integer validMinutes) {
    }

    // Erzeugt einen Bootstrap-Token; gespeichert wird nur dessen Hash.
    @PostMapping("/enroll-token")
    public Map<String, Object> createToken(@RequestBody TokenRequest body) {
        // All roles are checked before anything is created, so a single unknown role means no
        // token row and no audit entry.
        List<String> roles = body.roles() == null || body.roles().isEmpty()
                ? List.of("web") : body.roles();
        for (String r : roles) {
            if (!ROLES.contains(r)) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "Unbekannte Node-Rolle \"" + r + "\". Es wurde kein Token erzeugt.");
            }
        }
        // The raw value exists only in this response; the database keeps its SHA-256 hex, so a
        // lost token cannot be recovered and has to be replaced by a new one.
        String raw = "kbt_" + Hashing.randomToken(24);
        BootstrapToken t = new BootstrapToken();
        t.setTokenHash(Hashing.sha256Hex(raw));
        t.setHostname(body.hostname());
        t.setRoles(roles.toArray(String[]::new));
        // The lifetime counts from this moment, e.g. validMinutes 30 gives now plus 30 minutes,
        // and null gives now plus 60.
        t.setExpiresAt(Instant.now().plus(body.validMinutes() == null ? 60 : body.validMinutes(), ChronoUnit.MINUTES));
        tokens.save(t);
        // The audit target is the requested hostname, and the detail lists the roles after
        // defaulting, e.g. "Rollen web".
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "NODE_ENROLL_TOKEN", "server", body.hostname(), "OK",
                "Rollen " + String.join(",", roles));
        // The fingerprint goes into the response and into the --ca-fingerprint argument of the
        // ready-made agent command line in "hint".
        String fingerabdruck = CaService.fingerprint(ca.current().getCaCertPem());
        return Map.of(
                "token", raw,
                "expiresAt", t.getExpiresAt(),
                "roles", roles,
                "caFingerprint", fingerabdruck,
                "hint", "Auf dem Node ausführen: kastra-agent enroll "
                        + "--token " + raw + " "
                        + "--server <control-plane>:8445 "
                        + "--ca-fingerprint " + fingerabdruck);
    }

    /**
     * A null field leaves that setting as stored; only a non-null value is applied.
     */
    public record LabelRequest(String label, Boolean ftpEnabled, List<String> nsNames, Boolean http2Enabled) {
    }

    // Setzt Bezeichnung, FTP, HTTP/2 und Nameserver-Namen des Nodes.
    @Transactional
    @PutMapping("/{id}")
    public Map<String, Object> update(@PathVariable long id, @RequestBody LabelRequest body) {
        Server s = require(id);
        // The label is trimmed, and a label that is empty after trimming is stored as null, which
        // clears it.
        if (body.label() != null) {
            String label = body.label().trim();
            s.setLabel(label.isEmpty() ? null : label);
        }
        // Both change flags are computed before the setters run; compared afterwards, stored and
        // requested values would always be equal and no apply would start.
        boolean ftpGeaendert = body.ftpEnabled() != null
                && body.ftpEnabled() != s.isFtpEnabled();
        if (body.ftpEnabled() != null) {
            s.setFtpEnabled(body.ftpEnabled());
        }
        boolean http2Geaendert = body.http2Enabled() != null
                && body.http2Enabled() != s.isHttp2Enabled();
        if (body.http2Enabled() != null) {
            s.setHttp2Enabled(body.http2Enabled());
        }
        boolean nsGeaendert = false;
        // A null list keeps the stored names, while an empty list or one with only blank entries
        // stores an empty array.
        if (body.nsNames() != null) {
            List<String> namen = new ArrayList<>();
            for (String roh : body.nsNames()) {
                // Blank entries are dropped silently instead of failing validation.
                if (roh == null || roh.isBlank()) {
                    continue;
                }
                // Lowercased before matching because NS_NAME only accepts lowercase letters. A
                // mixed-case name is accepted and stored in lowercase.
                String name = roh.trim().toLowerCase();
                if (!NS_NAME.matcher(name).matches()) {
                    // The first invalid name throws; because the exception leaves the
                    // transactional method, Spring rolls back the label and flag changes already
                    // set on the entity.
                    throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "\"" + roh.trim() + "\" ist kein gültiger Nameserver-Name."
                                    + " Es wurde nichts geändert.")
                            .hint("Erwartet wird ein vollständiger Name wie ns1.example.com.");
                }
                // The duplicate check runs on the result of trimDot, so names that differ only in
                // case, surrounding spaces or what trimDot removes end up as one entry. The order
                // of first appearance is kept.
                name = com.galrono.kastra.provisioning.DnsService.trimDot(name);
                if (!namen.contains(name)) {
                    namen.add(name);
                }
            }
            String[] neu = namen.toArray(String[]::new);
            // A stored null counts as an empty array. Arrays.equals compares by position, so
            // sending the same names in another order also counts as a change and triggers a zone
            // sync.
            nsGeaendert = !Arrays.equals(neu,
                    s.getNsNames() == null ? new String[0] : s.getNsNames());
            s.setNsNames(neu);
        }
        // Saved before the side effects, so the zone sync and the applies below run against the
        // new values in this transaction.
        servers.save(s);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "NODE_UPDATE", "server", String.valueOf(id), "OK",
                "Bezeichnung " + (s.getLabel() == null ? "" : s.getLabel())
                        + ", FTP " + (s.isFtpEnabled() ? "an" : "aus")
                        + ", HTTP/2 " + (s.isHttp2Enabled() ? "an" : "aus")
                        + ", Nameserver " + (s.getNsNames() == null || s.getNsNames().length == 0
                                ? "-" : String.join(" ", s.getNsNames())));
        // The zone sync only runs when the set of names really changed; an identical list causes
        // no DNS work.
        if (nsGeaendert) {
            nsNamenNachziehen("Nameserver-Namen von " + s.getHostname() + " geändert");
        }
        if (ftpGeaendert) {
            // FTP and HTTP/2 each start their own applyAsync, so changing both in one request
            // starts two rollouts with separate reasons.
            apply.applyAsync(s.getId(), null, null, "FTP-Dienst "
                    + (s.isFtpEnabled() ? "eingeschaltet" : "ausgeschaltet"));
        }
        if (http2Geaendert) {
            apply.applyAsync(s.getId(), null, null,
                    "HTTP/2 " + (s.isHttp2Enabled() ? "eingeschaltet" : "abgeschaltet"));
        }
        // The description is built from the entity after all changes, including the normalized
        // nsNames.
        return describe(s);
    }

    // Legt einen Node still; seine Verbindung wird nach dem Commit getrennt.
    @Transactional
    @PostMapping("/{id}/stilllegen")
    public Map<String, Object> stilllegen(@PathVariable long id) {
        Server s = require(id);
        // "DISABLED" is the same literal that delete requires and that describe shows in
        // preference to the online state.
        s.setStatus("DISABLED");
        servers.save(s);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "NODE_DISABLE", "server", String.valueOf(id),
                "OK", s.getHostname());
        // The disconnect waits for the commit, so if the transaction rolls back the agent stays
        // connected and the status stays as before. registerSynchronization needs the active
        // transaction that @Transactional provides.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCommit() {
                registry.trennen(id, "Dieser Node ist stillgelegt.");
            }
        });
        return describe(s);
    }

    // Nimmt einen stillgelegten Node wieder auf. Er gilt erst einmal als offline,
    // bis sein Agent sich meldet.
    @Transactional
    @PostMapping("/{id}/wiederaufnehmen")
    public Map<String, Object> wiederaufnehmen(@PathVariable long id) {
        Server s = require(id);
        // Always set to OFFLINE, whatever the status was before. describe still shows ONLINE while
        // the registry reports a connection.
        s.setStatus("OFFLINE");
        servers.save(s);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "NODE_ENABLE", "server", String.valueOf(id),
                "OK", s.getHostname());
        return describe(s);
    }

    /**
     * Löscht einen Node aus der Datenbank. Nur ein stillgelegter Node lässt sich
     * löschen, und auch dann nur, wenn nichts mehr auf ihn zeigt.
     *
     * Das Zertifikat des Agents bleibt gültig, bis es von selbst ausläuft.
     */
    @Transactional
    @DeleteMapping("/{id}")
    public Map<String, Object> delete(@PathVariable long id) {
        Server s = require(id);
        // Any status other than "DISABLED", including null, refuses the deletion.
        if (!"DISABLED".equals(s.getStatus())) {
            throw KastraException.of(ErrorCode.NODE_NOT_DISABLED,
                    "Der Node " + s.getHostname() + " ist nicht stillgelegt. Er wurde nicht entfernt.")
                    .hint("Lege ihn zuerst still; danach fällt auf, was noch auf ihm läuft.");
        }
        // Every kind of dependent data is counted before throwing, so a single error lists
        // everything that still points at the node instead of one kind per attempt.
        List<String> haengt = new ArrayList<>();
        // E.g. two subscriptions and one zone give the detail "2 Subscription(s), 1 DNS-Zone(n)";
        // kinds with a count of 0 are left out.
        int n = subscriptions.findByServerId(id).size();
        if (n > 0) haengt.add(n + " Subscription(s)");
        n = zones.findByServerId(id).size();
        if (n > 0) haengt.add(n + " DNS-Zone(n)");
        n = databases.findByServerId(id).size();
        if (n > 0) haengt.add(n + " Datenbank(en)");
        n = mailDomains.findByServerId(id).size();
        if (n > 0) haengt.add(n + " Maildomain(s)");
        n = storageTargets.findByServerId(id).size();
        if (n > 0) haengt.add(n + " Sicherungsziel(e)");
        n = mailArchive.findByServerId(id).size();
        if (n > 0) haengt.add(n + " Mail-Archiv(e)");
        if (!haengt.isEmpty()) {
            throw KastraException.of(ErrorCode.NODE_IN_USE,
                    "Auf " + s.getHostname() + " zeigen noch Daten. Der Node wurde nicht entfernt.")
                    .hint("Ziehe die Subscriptions zuerst um und lösche Zonen, Datenbanken und"
                            + " Ziele, die nicht bleiben sollen.")
                    .detail(String.join(", ", haengt));
        }
        // The hostname is read before the delete so the audit entry and the response can still
        // name the node.
        String hostname = s.getHostname();
        servers.delete(s);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "NODE_DELETE", "server", String.valueOf(id),
                "OK", hostname);
        return Map.of("status", "deleted", "id", id, "hostname", hostname,
                "hint", "Das Zertifikat des Agents bleibt bis zu seinem Ablauf gültig."
                        + " Nimm den Rechner vom Netz oder halte den Agent an.");
    }

    /**
     * Liste der noch nicht eingelösten und nicht abgelaufenen Enrollment-Tokens.
     */
    @Transactional(readOnly = true)
    @GetMapping("/enroll-tokens")
    public List<Map<String, Object>> openTokens() {
        // The clock is read once, so every token is compared against the same instant; a token
        // expiring exactly now is already left out.
        Instant jetzt = Instant.now();
        // Redeemed tokens (usedAt set) and expired ones are hidden. The response never includes
        // the hash, so a listed token cannot be used from here.
        return tokens.findAll().stream()
                .filter(t -> t.getUsedAt() == null && t.getExpiresAt().isAfter(jetzt))
                .map(t -> {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", t.getId());
                    m.put("hostname", t.getHostname());
                    m.put("roles", t.getRoles());
                    m.put("expiresAt", t.getExpiresAt());
                    return m;
                })
                .toList();
    }

    /**
     * Löscht einen Token, der sich nicht mehr einlösen lassen soll.
     */
    @Transactional
    @DeleteMapping("/enroll-tokens/{tokenId}")
    public Map<String, Object> revokeToken(@PathVariable long tokenId) {
        // An unknown token id gives NOT_FOUND and changes nothing.
        var t = tokens.findById(tokenId).orElseThrow(() -> KastraException
                .of(ErrorCode.NOT_FOUND, "Dieses Token gibt es nicht."));
        // Deleting the row is enough to revoke: only the stored hash could have matched the raw
        // token.
        tokens.delete(t);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "NODE_ENROLL_TOKEN_REVOKE", "server", t.getHostname(), "OK", "");
        return Map.of("status", "deleted", "id", tokenId);
    }

    public record RolesRequest(List<String> roles) {
    }

    @PutMapping("/{id}/roles")
    public Map<String, Object> setRoles(@PathVariable long id, @RequestBody RolesRequest body) {
        Server s = require(id);
        // The whole list is checked before the server is touched, so an unknown role leaves the
        // stored roles unchanged.
        for (String r : body.roles()) {
            if (!ROLES.contains(r)) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "Unbekannte Node-Rolle \"" + r + "\". Es wurde nichts geändert.");
            }
        }
        // Taken before the roles are replaced, so it is possible to see whether the dns role was
        // added or removed.
        boolean warDns = s.getRoles().contains("dns");
        // Clears and refills the server's own roles collection rather than setting a new one.
        s.getRoles().clear();
        s.getRoles().addAll(body.roles());
        // Called after the new roles are in place and before the save, so whatever ensureNsNames
        // sets on the server is saved together with the roles.
        dns.ensureNsNames(s);
        servers.save(s);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "NODE_ROLES", "server", String.valueOf(id),
                "OK", String.join(",", body.roles()));
        // Kommt die DNS-Rolle hinzu oder fällt sie weg, werden die NS-Einträge der Zonen nachgezogen.
        boolean istDns = s.getRoles().contains("dns");
        // Zones are only resynced when the dns role moves in either direction; changing other
        // roles leaves DNS alone.
        if (warDns != istDns) {
            nsNamenNachziehen("Node " + s.getHostname()
                    + (istDns ? " ist jetzt Nameserver" : " ist kein Nameserver mehr"));
        }
        return describe(s);
    }

    /** Setzt die Nameserver aller Zonen auf den aktuellen Bestand und protokolliert, wie viele Zonen betroffen waren. */
    private void nsNamenNachziehen(String reason) {
        // syncApexNs returns how many zones it changed. An audit entry with the nameserver list is
        // written only when that number is positive, so a sync with no effect leaves no trace.
        int zonen = dns.syncApexNs(reason);
        if (zonen > 0) {
            audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                    "DNS_NS_SYNC", "dns_zone", "-", "OK",
                    zonen + " Zonen auf " + String.join(", ", dns.nameservers()) + " gesetzt");
        }
    }

    @PostMapping("/{id}/apply")
    public Map<String, Object> applyNow(@PathVariable long id) {
        // No require call here: the id goes straight to applyAsync, and the response holds only
        // the job's id and status.
        Job job = apply.applyAsync(id, null, null, "Manueller Rollout");
        // applyAsync makes no job for a decommissioned node.
        if (job == null) throw KastraException.of(ErrorCode.NODE_DISABLED);
        return Map.of("jobId", job.getId(), "status", job.getStatus());
    }

    // Lässt den Agent seine Facts neu melden und liefert danach den Node.
    @PostMapping("/{id}/facts")
    public Map<String, Object> refreshFacts(@PathVariable long id) {
        // Blocks until the facts command returns. The node is then read again instead of reusing
        // an earlier copy, so describe sees what was stored during the run.
        apply.run(id, CommandType.COMMAND_FACTS, Map.of(), 60);
        Server s = servers.findById(id).orElseThrow(() -> KastraException
                .of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
        return describe(s);
    }

    // Abgleich des Ist-Zustands auf dem Node; das Ergebnis wird protokolliert.
    @PostMapping("/{id}/drift-check")
    public Map<String, Object> driftCheck(@PathVariable long id) {
        // require runs first, so an unknown id fails with NOT_FOUND before any agent is contacted.
        require(id);
        // The payload is decoded as UTF-8 and stored in the audit detail in full, then returned as
        // "result".
        String antwort = apply.run(id, CommandType.COMMAND_DRIFT_CHECK, Map.of(), 120)
                .getPayload().toString(java.nio.charset.StandardCharsets.UTF_8);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "NODE_DRIFT_CHECK", "server", String.valueOf(id), "OK", antwort);
        return Map.of("status", "checked", "result", antwort);
    }

    // Trockenlauf: zeigt, was ein Apply auf dem Node ändern würde.
    @PostMapping("/{id}/dry-run")
    public Map<String, Object> dryRun(@PathVariable long id) {
        // The three paths come straight from the apply section of the agent's CommandResult; a
        // LinkedHashMap keeps the keys in this order in the JSON.
        require(id);
        com.galrono.kastra.grpc.v1.CommandResult result = apply.dryRun(id);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("changed", result.getApply().getChanged());
        m.put("diff", result.getApply().getDiff());
        m.put("writtenPaths", result.getApply().getWrittenPathsList());
        m.put("removedPaths", result.getApply().getRemovedPathsList());
        return m;
    }

    // SSH-Übersicht, direkt vom Node beantwortet.
    @GetMapping("/{id}/ssh-overview")
    public String sshOverview(@PathVariable long id) {
        // Same pattern as services: check the node exists, ask the agent, return its payload as
        // plain UTF-8 text without parsing it.
        require(id);
        return apply.run(id, CommandType.COMMAND_SSH_OVERVIEW, Map.of(), 30)
                .getPayload().toString(java.nio.charset.StandardCharsets.UTF_8);
    }

    // Fragt den Status der Dienste sofort beim Node ab.
    @GetMapping("/{id}/services")
    public String services(@PathVariable long id) {
        // The service status is not stored; every call asks the node again.
        require(id);
        return apply.run(id, CommandType.COMMAND_SERVICE_STATUS, Map.of(), 30)
                .getPayload().toString(java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Shared lookup: it turns a missing id into NOT_FOUND with the same message that the methods
     * doing their own findById use.
     */
    private Server require(long id) {
        return servers.findById(id).orElseThrow(() -> KastraException
                .of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
    }

    /**
     * Prüft nur, ob es einen solchen Node gibt, in einer eigenen lesenden Transaktion.
     */
    @Transactional(readOnly = true)
    public void pruefeNode(long id) {
        // Public and transactional only so it can be called through self; callers use it to fail
        // with NOT_FOUND before a long agent call that runs outside any transaction.
        require(id);
    }

    /**
     * Die Apache-Module, die auf diesem Node laufen sollen, so wie die
     * Control Plane sie gespeichert hat.
     */
    @Transactional(readOnly = true)
    public String[] apacheModuleSoll(long id) {
        // Returns the stored array as is. It may be null, since only setApacheModules is shown
        // writing it.
        return require(id).getApacheModules();
    }

    /**
     * Builds the view shared by list, get and most write endpoints; the LinkedHashMap keeps the
     * field order stable in the JSON.
     */
    private Map<String, Object> describe(Server s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s.getId());
        m.put("hostname", s.getHostname());
        m.put("label", s.getLabel());
        // Stored DISABLED always wins; otherwise a live connection shows ONLINE, and without one
        // the stored status is shown. E.g. stored OFFLINE plus a connected agent gives ONLINE.
        m.put("status", "DISABLED".equals(s.getStatus()) ? "DISABLED"
                : registry.isOnline(s.getId()) ? "ONLINE" : s.getStatus());
        // Reported separately from status, so a disabled node whose agent is still connected shows
        // status DISABLED with connected true.
        m.put("connected", registry.isOnline(s.getId()));
        m.put("roles", s.getRoles());
        m.put("agentVersion", s.getAgentVersion());
        // osId and osVersion are joined with a space; without an osId the whole field is null,
        // even if a version is stored.
        m.put("os", s.getOsId() == null ? null : s.getOsId() + " " + s.getOsVersion());
        m.put("kernel", s.getKernel());
        m.put("architecture", s.getArchitecture());
        m.put("cpuCores", s.getCpuCores());
        m.put("memoryTotalBytes", s.getMemoryTotalBytes());
        m.put("swapTotalBytes", s.getSwapTotalBytes());
        m.put("wwwFilesystem", s.getWwwFilesystem());
        m.put("containerSubnets", s.getContainerSubnets());
        m.put("mariadbSocket", s.getMariadbSocket());
        m.put("appliedGeneration", s.getAppliedGeneration());
        m.put("desiredGeneration", s.getDesiredGeneration());
        // inSync is the comparison of the applied and desired generations as returned by the
        // getters.
        m.put("inSync", s.getAppliedGeneration() == s.getDesiredGeneration());
        m.put("lastSeen", s.getLastSeen());
        m.put("enrolledAt", s.getEnrolledAt());
        m.put("certFingerprint", s.getCertFingerprint());
        m.put("ftpEnabled", s.isFtpEnabled());
        m.put("http2Enabled", s.isHttp2Enabled());
        m.put("nsNames", s.getNsNames());
        m.put("dnsIpv4", s.getDnsIpv4());
        m.put("dnsIpv6", s.getDnsIpv6());
        m.put("facts", s.getFacts());
        return m;
    }

    // ─── Sicherheitsupdates ────────────────────────────────────────────────────

    public record UpdatesRequest(Boolean enabled, Boolean rebootAuto, List<String> days,
                                 String start, Integer windowMinutes) {
    }

    /** Schreibt die Updates-Einstellung. null lässt ein Feld unberührt. */
    @Transactional
    @PutMapping("/{id}/updates")
    public Map<String, Object> setUpdates(@PathVariable long id, @RequestBody UpdatesRequest body) {
        // Loaded inline instead of through require, with the same NOT_FOUND message.
        Server server = servers.findById(id).orElseThrow(() -> KastraException
                .of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
        // Each field is applied only when present, so a body with only "start" changes just the
        // reboot time.
        if (body.enabled() != null) {
            server.setUpdatesEnabled(body.enabled());
        }
        if (body.rebootAuto() != null) {
            server.setRebootAuto(body.rebootAuto());
        }
        // Each day is checked case-insensitively against the seven short names and stored
        // lowercased, e.g. ["Mon","SAT"] becomes ["mon","sat"]. An empty list stores no days.
        if (body.days() != null) {
            List<String> erlaubt = List.of("mon", "tue", "wed", "thu", "fri", "sat", "sun");
            for (String tag : body.days()) {
                // A rejected day throws after enabled and rebootAuto may already be set on the
                // entity; the rollback of this transaction discards them, which is what the
                // message promises.
                if (!erlaubt.contains(tag.toLowerCase(java.util.Locale.ROOT))) {
                    throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Unbekannter Wochentag \"" + tag + "\". Es wurde nichts geändert.")
                            .hint("Möglich sind mon, tue, wed, thu, fri, sat und sun.");
                }
            }
            server.setRebootDays(body.days().stream()
                    .map(t -> t.toLowerCase(java.util.Locale.ROOT)).toArray(String[]::new));
        }
        if (body.start() != null) {
            // Needs exactly two-digit hours 00–23 and minutes 00–59: "03:30" passes, while "3:30"
            // and "24:00" fail.
            if (!body.start().matches("([01]\\d|2[0-3]):[0-5]\\d")) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "Die Uhrzeit muss als HH:MM angegeben werden. Es wurde nichts geändert.")
                        .field("start", "z. B. 03:30");
            }
            server.setRebootStart(body.start());
        }
        // Zero or negative values are ignored without an error and the stored window stays.
        if (body.windowMinutes() != null && body.windowMinutes() > 0) {
            server.setRebootWindowMinutes(body.windowMinutes());
        }
        servers.save(server);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "UPDATES_SETTINGS", "server", String.valueOf(id), "OK",
                (server.isUpdatesEnabled() ? "Updates an" : "Updates aus")
                        + (server.isRebootAuto()
                                ? ", Neustart " + server.getRebootStart() : ", kein Neustart"));
        // The apply starts on every call, even when the body changed nothing.
        apply.applyAsync(id, null, null, "Sicherheitsupdates geändert");
        return updatesOf(server);
    }

    /** Die gespeicherte Einstellung und der Zustand, den der Node meldet. */
    @GetMapping("/{id}/updates")
    public Map<String, Object> updates(@PathVariable long id) {
        Server server = servers.findById(id).orElseThrow(() -> KastraException
                .of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
        // Copied into a LinkedHashMap so the node's answer can be added after the stored settings.
        Map<String, Object> m = new LinkedHashMap<>(updatesOf(server));
        try {
            // The "trockenlauf" value "nein" asks the agent for plain status here, while
            // updatesAusstehend sends "nur".
            String payload = apply.run(id, CommandType.COMMAND_UPDATES_STATUS,
                            Map.of("trockenlauf", "nein"), 180)
                    .getPayload().toString(java.nio.charset.StandardCharsets.UTF_8);
            // A blank payload becomes an empty map instead of a parse error.
            m.put("node", new com.fasterxml.jackson.databind.ObjectMapper()
                    .readValue(payload.isBlank() ? "{}" : payload, Map.class));
        } catch (Exception e) {
            // Any failure, from the agent call or from the JSON parsing, ends up as the node
            // entry, so the stored settings are still returned.
            m.put("node", nodeFehler(e));
        }
        return m;
    }

    /**
     * Listet die Pakete, die ein Update gerade holen würde, per Trockenlauf auf dem Node.
     */
    @GetMapping("/{id}/updates/ausstehend")
    public Map<String, Object> updatesAusstehend(@PathVariable long id) {
        // Checks the node through the proxy in a short read-only transaction, so no transaction is
        // held while waiting on the dry run.
        self.getObject().pruefeNode(id);
        // Unlike the status query, a failure of this call is not caught and reaches the client as
        // is.
        String payload = apply.run(id, CommandType.COMMAND_UPDATES_STATUS,
                        Map.of("trockenlauf", "nur"), TROCKENLAUF_SEKUNDEN)
                .getPayload().toString(java.nio.charset.StandardCharsets.UTF_8);
        java.util.Map<?, ?> antwort;
        try {
            // Unreadable JSON becomes UPDATES_TROCKENLAUF_FEHLGESCHLAGEN with the raw payload as
            // detail.
            antwort = new com.fasterxml.jackson.databind.ObjectMapper()
                    .readValue(payload.isBlank() ? "{}" : payload, java.util.Map.class);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw KastraException.of(ErrorCode.UPDATES_TROCKENLAUF_FEHLGESCHLAGEN)
                    .hint("Die Antwort des Nodes war nicht lesbar. Agent und Control Plane"
                            + " sollten auf demselben Stand sein.")
                    .detail(payload);
        }
        // Without a list under "ausstehend" the answer counts as failed; the detail prefers the
        // agent's "ausgabe" text and falls back to the whole payload. A blank payload ends here
        // too, because it parses to an empty map.
        if (!(antwort.get("ausstehend") instanceof List<?> liste)) {
            throw KastraException.of(ErrorCode.UPDATES_TROCKENLAUF_FEHLGESCHLAGEN)
                    .hint("Der Agent dieses Nodes sagt nicht, ob sein Trockenlauf fertig wurde –"
                            + " er ist vermutlich älter als die Control Plane. Den Node unter"
                            + " „Einstellungen › Aktualisierung“ auf denselben Stand bringen.")
                    .detail(antwort.get("ausgabe") instanceof String ausgabe ? ausgabe : payload);
        }
        // Only the list is passed on; any other keys in the agent's answer are dropped.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ausstehend", liste);
        return m;
    }

    /**
     * Snapshot of the stored update settings, shared by the GET and PUT so both return the same
     * shape.
     */
    private static Map<String, Object> updatesOf(Server server) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("enabled", server.isUpdatesEnabled());
        m.put("rebootAuto", server.isRebootAuto());
        m.put("days", server.getRebootDays());
        m.put("start", server.getRebootStart());
        m.put("windowMinutes", server.getRebootWindowMinutes());
        return m;
    }

    // ─── Logging / Protokolle ──────────────────────────────────────────────────

    public record ProtokolleRequest(Boolean enabled, Integer keepDays, Boolean compress,
                                    Integer maxMb, Integer journalKeepDays,
                                    Integer wildflyKeepDays, Integer jobKeepDays) {
    }

    /** Schreibt die Aufbewahrung der Protokolle. null lässt ein Feld unberührt. */
    @Transactional
    @PutMapping("/{id}/protokolle")
    public Map<String, Object> setProtokolle(@PathVariable long id,
                                             @RequestBody ProtokolleRequest body) {
        // Same pattern as setUpdates: only non-null fields change, and every failed check rolls
        // back the whole request.
        Server server = servers.findById(id).orElseThrow(() -> KastraException
                .of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
        if (body.enabled() != null) {
            server.setLogRotateEnabled(body.enabled());
        }
        if (body.keepDays() != null) {
            // The main retention goes through frist with zero not allowed, so it must be 1 to 3650
            // days; the journal, WildFly and job retentions below also accept 0.
            server.setLogKeepDays(frist(body.keepDays(), false, "keepDays"));
        }
        if (body.compress() != null) {
            server.setLogCompress(body.compress());
        }
        if (body.maxMb() != null) {
            // Accepts 0 or 1 to 1048576, e.g. 2000000 or -1 throw LOG_MAX_UNGUELTIG.
            if (body.maxMb() < 0 || (body.maxMb() > 0 && body.maxMb() < 1)
                    || body.maxMb() > 1_048_576) {
                throw KastraException.of(ErrorCode.LOG_MAX_UNGUELTIG)
                        .field("maxMb", "0 schaltet sie ab, sonst 1 bis 1048576 MB");
            }
            server.setLogMaxMb(body.maxMb());
        }
        if (body.journalKeepDays() != null) {
            server.setJournalKeepDays(frist(body.journalKeepDays(), true, "journalKeepDays"));
        }
        if (body.wildflyKeepDays() != null) {
            server.setWildflyKeepDays(frist(body.wildflyKeepDays(), true, "wildflyKeepDays"));
        }
        if (body.jobKeepDays() != null) {
            server.setJobKeepDays(frist(body.jobKeepDays(), true, "jobKeepDays"));
        }
        servers.save(server);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "LOG_RETENTION_SETTINGS", "server", String.valueOf(id), "OK",
                (server.isLogRotateEnabled()
                        ? "Rotation an, " + server.getLogKeepDays() + " Tage" : "Rotation aus")
                        + ", Journal " + server.getJournalKeepDays()
                        + ", WildFly " + server.getWildflyKeepDays()
                        + ", Aufgaben " + server.getJobKeepDays());
        // The apply starts even when the body was empty and nothing changed.
        apply.applyAsync(id, null, null, "Aufbewahrung der Protokolle geändert");
        return protokolleOf(server);
    }

    /** Die gespeicherte Aufbewahrung und wie voll die Protokolle auf dem Node sind. */
    @GetMapping("/{id}/protokolle")
    public Map<String, Object> protokolle(@PathVariable long id) {
        Server server = servers.findById(id).orElseThrow(() -> KastraException
                .of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
        // Stored retention first, then the node's report under "belegung", or a nodeFehler map if
        // the agent call or the parsing fails.
        Map<String, Object> m = new LinkedHashMap<>(protokolleOf(server));
        try {
            // A blank payload becomes an empty map rather than an error.
            String payload = apply.run(id, CommandType.COMMAND_LOG_BELEGUNG, Map.of(), 60)
                    .getPayload().toString(java.nio.charset.StandardCharsets.UTF_8);
            m.put("belegung", new com.fasterxml.jackson.databind.ObjectMapper()
                    .readValue(payload.isBlank() ? "{}" : payload, Map.class));
        } catch (Exception e) {
            m.put("belegung", nodeFehler(e));
        }
        return m;
    }

    /**
     * Räumt die Protokolle auf dem Node sofort auf.
     *
     * Wartet auf die Antwort, damit Anzahl der Dateien und Bytes zurückkommen.
     */
    @PostMapping("/{id}/protokolle/aufraeumen")
    public Map<String, Object> protokolleAufraeumen(@PathVariable long id) {
        // Checks the node first in a read-only transaction through the proxy; the cleanup call
        // then runs outside any transaction.
        self.getObject().pruefeNode(id);
        String payload;
        try {
            // Only a failure of the agent call is audited as FAILED; the exception's toString goes
            // into the audit and its message into the detail of the error returned.
            payload = apply.run(id, CommandType.COMMAND_LOG_AUFRAEUMEN, Map.of(), 300)
                    .getPayload().toString(java.nio.charset.StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                    "LOG_CLEANUP", "server", String.valueOf(id), "FAILED",
                    e.toString());
            throw KastraException.of(ErrorCode.LOG_AUFRAEUMEN_FEHLGESCHLAGEN)
                    .detail(e.getMessage());
        }
        final Map<String, Object> antwort;
        try {
            // A payload that is not JSON throws INTERNAL_ERROR with the payload as detail, and no
            // audit entry is written for it.
            antwort = new com.fasterxml.jackson.databind.ObjectMapper()
                    .readValue(payload.isBlank() ? "{}" : payload, java.util.Map.class);
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.INTERNAL_ERROR,
                    "Die Antwort des Nodes war nicht lesbar.").detail(payload);
        }
        // Missing "dateien" or "bytes" keys show as 0 in the audit text, e.g. "0 Datei(en), 0
        // Byte".
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "LOG_CLEANUP", "server", String.valueOf(id), "OK",
                antwort.getOrDefault("dateien", 0) + " Datei(en),"
                        + " " + antwort.getOrDefault("bytes", 0) + " Byte");
        // The agent's parsed answer is returned unchanged.
        return antwort;
    }

    /**
     * Snapshot of the stored retention settings, used by both the GET and the PUT.
     */
    private static Map<String, Object> protokolleOf(Server server) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("enabled", server.isLogRotateEnabled());
        m.put("keepDays", server.getLogKeepDays());
        m.put("compress", server.isLogCompress());
        m.put("maxMb", server.getLogMaxMb());
        m.put("journalKeepDays", server.getJournalKeepDays());
        m.put("wildflyKeepDays", server.getWildflyKeepDays());
        m.put("jobKeepDays", server.getJobKeepDays());
        return m;
    }

    /** 1–3650 Tage; nur einzelne Fristen lassen sich mit 0 abschalten. */
    private static int frist(int tage, boolean nullErlaubt, String feld) {
        // Examples: 0 with nullErlaubt true returns 0, 0 with false throws, and 3651 or -1 always
        // throw. The field hint names the allowed range for the field.
        if (tage < 0 || tage > 3650 || (tage == 0 && !nullErlaubt)) {
            throw KastraException.of(ErrorCode.LOG_AUFBEWAHRUNG_UNGUELTIG)
                    .field(feld, nullErlaubt ? "0 schaltet sie ab, sonst 1 bis 3650 Tage" : "1 bis 3650 Tage");
        }
        return tage;
    }

    // ─── AppArmor ──────────────────────────────────────────────────────────────

    public record ApparmorRequest(Boolean enabled, String mode) {
    }

    /** Schreibt die AppArmor-Einstellung. null lässt das Feld unberührt. */
    @Transactional
    @PutMapping("/{id}/apparmor")
    public Map<String, Object> setApparmor(@PathVariable long id, @RequestBody ApparmorRequest body) {
        // enabled and mode are independent; switching AppArmor off keeps the stored mode.
        Server server = servers.findById(id).orElseThrow(() -> KastraException
                .of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
        if (body.enabled() != null) {
            server.setApparmorEnabled(body.enabled());
        }
        if (body.mode() != null) {
            // Lowercased and trimmed before the check, so " Enforce " is stored as "enforce"; any
            // other value throws and the transaction rolls back.
            String modus = body.mode().toLowerCase(java.util.Locale.ROOT).trim();
            if (!modus.equals("complain") && !modus.equals("enforce")) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "Der Modus muss \"complain\" oder \"enforce\" sein. Es wurde nichts geändert.")
                        .hint("complain protokolliert nur, enforce verweigert.");
            }
            server.setApparmorMode(modus);
        }
        servers.save(server);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "APPARMOR_SETTINGS", "server", String.valueOf(id), "OK",
                server.isApparmorEnabled() ? "AppArmor an, Modus " + server.getApparmorMode() : "AppArmor aus");
        // The apply starts even when neither field was sent.
        apply.applyAsync(id, null, null, "AppArmor geändert");
        return apparmorOf(server);
    }

    /**
     * Die gespeicherte Einstellung und der Zustand, den der Agent des Nodes meldet.
     */
    @GetMapping("/{id}/apparmor")
    public Map<String, Object> apparmor(@PathVariable long id) {
        // Same shape as the update and log views: stored settings, then the agent's status or a
        // nodeFehler map.
        Server server = servers.findById(id).orElseThrow(() -> KastraException
                .of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
        Map<String, Object> m = new LinkedHashMap<>(apparmorOf(server));
        try {
            String payload = apply.run(id, CommandType.COMMAND_APPARMOR_STATUS, Map.of(), 120)
                    .getPayload().toString(java.nio.charset.StandardCharsets.UTF_8);
            m.put("node", new com.fasterxml.jackson.databind.ObjectMapper()
                    .readValue(payload.isBlank() ? "{}" : payload, Map.class));
        } catch (Exception e) {
            m.put("node", nodeFehler(e));
        }
        return m;
    }

    // ─── WireGuard-Tunnel ──────────────────────────────────────────────────────

    public record WireguardRequest(String config) {
    }

    /** Wie ist der Tunnel angelegt? Die Konfiguration selbst bleibt in der Datenbank. */
    @Transactional(readOnly = true)
    @GetMapping("/{id}/wireguard")
    public Map<String, Object> wireguard(@PathVariable long id) {
        // Read-only: only the summary from wireguardOf leaves the server, never the stored
        // configuration.
        Server server = servers.findById(id).orElseThrow(() -> KastraException
                .of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
        return wireguardOf(server);
    }

    /** Speichert die Konfiguration des Tunnels und stößt einen Apply an. */
    @Transactional
    @PutMapping("/{id}/wireguard")
    public Map<String, Object> setWireguard(@PathVariable long id, @RequestBody WireguardRequest body) {
        Server server = servers.findById(id).orElseThrow(() -> KastraException
                .of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
        // A missing body, a missing config and whitespace-only text all end in the same error;
        // removal has its own DELETE.
        String config = body != null && body.config() != null ? body.config().strip() : "";
        if (config.isEmpty()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Es wurde keine WireGuard-Konfiguration übergeben. Es wurde nichts geändert.")
                    .hint("Zum Abbauen des Tunnels gibt es „Tunnel entfernen“.")
                    .field("config", "Pflichtfeld");
        }
        // The structure check runs before anything is set on the entity.
        wireguardPruefen(config);
        // Worked out before the overwrite, so the first configuration is audited as
        // WIREGUARD_CREATE and later ones as WIREGUARD_UPDATE.
        boolean neu = server.getWireguardConfig() == null || server.getWireguardConfig().isBlank();
        // Unix-Zeilenenden und ein abschließender Zeilenumbruch.
        server.setWireguardConfig(config.replace("\r\n", "\n") + "\n");
        // The stored text is the stripped input with CRLF turned into LF plus exactly one final
        // newline; a lone CR is left as it is.
        servers.save(server);
        // The summary is built once and used for both the audit target ("?" without a peer
        // endpoint) and the response.
        Map<String, Object> m = wireguardOf(server);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                neu ? "WIREGUARD_CREATE" : "WIREGUARD_UPDATE", "server",
                String.valueOf(id), "OK",
                "Tunnel zu " + String.valueOf(m.get("gegenstelle") == null ? "?" : m.get("gegenstelle")));
        apply.applyAsync(id, null, null, neu ? "WireGuard-Tunnel eingerichtet" : "WireGuard-Tunnel geändert");
        return m;
    }

    /** Baut den Tunnel ab, solange kein Sicherungsziel über ihn läuft. */
    @Transactional
    @DeleteMapping("/{id}/wireguard")
    public Map<String, Object> deleteWireguard(@PathVariable long id) {
        Server server = servers.findById(id).orElseThrow(() -> KastraException
                .of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
        // Only targets of this node flagged isUeberTunnel block the removal; the first one found
        // is named in the error.
        Optional<StorageTarget> ziel = storageTargets.findByServerId(id).stream()
                .filter(StorageTarget::isUeberTunnel).findFirst();
        if (ziel.isPresent()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Das Sicherungsziel " + ziel.get().getName()
                                    + " läuft über diesen Tunnel. Der Tunnel bleibt bestehen.")
                    .hint("Nimm am Sicherungsziel den Haken bei „Über den WireGuard-Tunnel“ heraus"
                            + " oder entferne das Ziel, dann lässt sich der Tunnel abbauen.");
        }
        // Setting null removes the stored configuration; wireguardOf then reports it as not set.
        server.setWireguardConfig(null);
        servers.save(server);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "WIREGUARD_DELETE", "server", String.valueOf(id), "OK",
                "Tunnel entfernt");
        apply.applyAsync(id, null, null, "WireGuard-Tunnel entfernt");
        return wireguardOf(server);
    }

    /**
     * Prüft, ob [Interface] mit PrivateKey und [Peer] mit PublicKey vorhanden sind.
     */
    private static void wireguardPruefen(String config) {
        // Parsing is shared with wireguardOf, so section and key names are compared in lowercase
        // and "privatekey" matches any casing.
        Map<String, String> felder = wireguardFelder(config);
        String fehlt = null;
        // The checks run in a fixed order and only the first thing missing is reported, e.g. a
        // file with no [Peer] at all says the section is missing, not its PublicKey.
        if (!felder.containsKey("[interface]")) fehlt = "der Abschnitt [Interface]";
        else if (!felder.containsKey("interface.privatekey")) fehlt = "PrivateKey unter [Interface]";
        else if (!felder.containsKey("[peer]")) fehlt = "ein Abschnitt [Peer]";
        else if (!felder.containsKey("peer.publickey")) fehlt = "PublicKey unter [Peer]";
        if (fehlt != null) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "In der WireGuard-Konfiguration fehlt " + fehlt + ". Es wurde nichts geändert.")
                    .hint("Eingetragen wird die vollständige Datei, so wie wg-quick sie unter"
                            + " /etc/wireguard/ liest.")
                    .field("config", "Unvollständig: " + fehlt);
        }
    }

    /**
     * Werte je Feld mit kleingeschriebenen Namen: `interface.privatekey`, `peer.endpoint`
     * und für jeden Abschnitt ein Eintrag wie `[interface]`. Kommentare nach `#` fallen weg;
     * bei doppelten Schlüsseln gilt der erste.
     */
    private static Map<String, String> wireguardFelder(String config) {
        // Insertion order is kept, but callers only look up single keys.
        Map<String, String> felder = new LinkedHashMap<>();
        // Keys before the first section header get an empty prefix, e.g. "x = 1" at the top
        // becomes ".x".
        String abschnitt = "";
        // \R splits on any kind of line break, so CRLF input parses the same as LF.
        for (String roh : config.split("\\R")) {
            String zeile = roh;
            // Everything from the first '#' on is dropped, also when the '#' stands inside a
            // value.
            int kommentar = zeile.indexOf('#');
            if (kommentar >= 0) zeile = zeile.substring(0, kommentar);
            zeile = zeile.strip();
            if (zeile.isEmpty()) continue;
            // A section header only switches the prefix for the following keys. With several
            // [Peer] sections, putIfAbsent keeps the values of the first one.
            if (zeile.startsWith("[") && zeile.endsWith("]")) {
                abschnitt = zeile.substring(1, zeile.length() - 1).strip().toLowerCase(Locale.ROOT);
                felder.putIfAbsent("[" + abschnitt + "]", "");
                continue;
            }
            // The split is at the first '=', so the '=' padding at the end of a key stays in the
            // value: "PublicKey = abc=" under [Peer] gives "peer.publickey" → "abc=".
            int gleich = zeile.indexOf('=');
            // A line without '=' or starting with '=' is skipped without an error.
            if (gleich > 0) {
                String schluessel = zeile.substring(0, gleich).strip().toLowerCase(Locale.ROOT);
                felder.putIfAbsent(abschnitt + "." + schluessel, zeile.substring(gleich + 1).strip());
            }
        }
        return felder;
    }

    /** Was die Oberfläche anzeigt: die Konfiguration selbst geht nicht hinaus, samt Schlüsseln. */
    private Map<String, Object> wireguardOf(Server server) {
        Map<String, Object> m = new LinkedHashMap<>();
        String config = server.getWireguardConfig();
        // A blank stored value counts as no tunnel, and then every field below is null.
        boolean da = config != null && !config.isBlank();
        m.put("hinterlegt", da);
        m.put("schnittstelle", "kastra-backup");
        // Only address, endpoint, allowed IPs and keepalive are copied out; the keys in the
        // configuration are never put into the map.
        Map<String, String> felder = da ? wireguardFelder(config) : Map.of();
        m.put("adresse", felder.get("interface.address"));
        m.put("gegenstelle", felder.get("peer.endpoint"));
        m.put("erlaubteNetze", felder.get("peer.allowedips"));
        m.put("keepalive", felder.get("peer.persistentkeepalive"));
        // Names the first storage target of this node that runs over the tunnel; it is the same
        // check that makes deleteWireguard refuse.
        m.put("sicherungsziel", storageTargets.findByServerId(server.getId()).stream()
                .filter(StorageTarget::isUeberTunnel)
                .map(StorageTarget::getName).findFirst().orElse(null));
        return m;
    }

    // ─── Apache-Module ─────────────────────────────────────────────────────────

    public record ApacheModulesRequest(List<String> modules) {
    }

    /** Soll-Modulliste und dazu, was der Node meldet. */
    @GetMapping("/{id}/apache-module")
    public Map<String, Object> apacheModules(@PathVariable long id) {
        Map<String, Object> m = new LinkedHashMap<>();
        // The stored list is read in its own read-only transaction through the proxy, and the
        // agent is asked afterwards, outside it.
        m.put("modules", self.getObject().apacheModuleSoll(id));
        try {
            // Any failure of the call or the parsing becomes a nodeFehler map under "node", and
            // "modules" is still returned.
            String payload = apply.run(id, CommandType.COMMAND_APACHE_MODULES, Map.of(), 60)
                    .getPayload().toString(java.nio.charset.StandardCharsets.UTF_8);
            m.put("node", new com.fasterxml.jackson.databind.ObjectMapper()
                    .readValue(payload.isBlank() ? "{}" : payload, Map.class));
        } catch (Exception e) {
            // Antwortet der Node nicht, bleibt die Übersicht erhalten; statt einer leeren
            // Angabe steht dort der Fehler.
            m.put("node", nodeFehler(e));
        }
        return m;
    }

    // Setzt die Liste der zusätzlich zum Kern geladenen Apache-Module des Nodes neu.
    @Transactional
    @PutMapping("/{id}/apache-module")
    public Map<String, Object> setApacheModules(@PathVariable long id,
                                                @RequestBody ApacheModulesRequest body) {
        // Like the other setters, a rejected name throws, and the rollback leaves the stored list
        // unchanged.
        Server server = require(id);
        List<String> namen = new ArrayList<>();
        // A null list counts as empty, so it clears the additional modules.
        for (String roh : body.modules() == null ? List.<String>of() : body.modules()) {
            if (roh == null || roh.isBlank()) {
                continue;
            }
            // Lowercased and then stripped of "mod_", e.g. " Mod_Rewrite " becomes "rewrite"; a
            // bare "mod_" leaves an empty name that APACHE_MODUL rejects.
            String name = roh.trim().toLowerCase(java.util.Locale.ROOT);
            if (name.startsWith("mod_")) {
                name = name.substring(4);
            }
            if (!APACHE_MODUL.matcher(name).matches()) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "\"" + roh.trim() + "\" ist kein gültiger Modulname."
                                        + " Es wurde nichts geändert.")
                        .hint("Erwartet wird der Name ohne \"mod_\", z. B. rewrite.");
            }
            // Duplicates after normalizing are dropped and the first order is kept, so "rewrite"
            // and "mod_rewrite" are stored once.
            if (!namen.contains(name)) {
                namen.add(name);
            }
        }
        server.setApacheModules(namen.toArray(String[]::new));
        servers.save(server);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "APACHE_MODULES", "server", String.valueOf(id),
                "OK", namen.isEmpty() ? "keine zusätzlichen Module" : String.join(", ", namen));
        // The apply starts even when the new list equals the old one.
        apply.applyAsync(id, null, null, "Apache-Module geändert");
        // Map.of does not accept a null value, but the array just set is never null here.
        return Map.of("modules", server.getApacheModules());
    }

    // ─── DNS-Listen-Adressen ───────────────────────────────────────────────────

    public record DnsListenRequest(List<String> adressen) {
    }

    /**
     * Auf welchen Adressen der Nameserver lauschen soll – und welche der Node meldet.
     */
    @Transactional(readOnly = true)
    @GetMapping("/{id}/dns-listen")
    public Map<String, Object> dnsListen(@PathVariable long id) {
        // Shows the chosen addresses and the ones the node reported; an empty choice is what
        // setDnsListen audits as "automatisch".
        Server server = require(id);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("adressen", server.getDnsListen());
        m.put("verfuegbar", verfuegbareAdressen(server));
        return m;
    }

    /**
     * Only addresses in verfuegbareAdressen are accepted, so the choice can only be as current as
     * what the node last reported.
     */
    @Transactional
    @PutMapping("/{id}/dns-listen")
    public Map<String, Object> setDnsListen(@PathVariable long id, @RequestBody DnsListenRequest body) {
        Server server = require(id);
        // Nur Adressen, die der Node gemeldet hat, gehen durch.
        List<String> verfuegbar = verfuegbareAdressen(server);
        // Both sides are compared in lowercase, so an IPv6 address typed in capitals still
        // matches.
        List<String> gewaehlt = new ArrayList<>();
        for (String roh : body.adressen() == null ? List.<String>of() : body.adressen()) {
            if (roh == null || roh.isBlank()) continue;
            String adresse = roh.trim().toLowerCase(Locale.ROOT);
            // The first address not reported throws DNS_LISTEN_UNBEKANNT; the hint lists the
            // choices, or explains that none have been reported yet.
            if (!verfuegbar.contains(adresse)) {
                throw KastraException.of(ErrorCode.DNS_LISTEN_UNBEKANNT,
                                "Die Adresse \"" + adresse + "\" meldet dieser Node nicht.")
                        .hint(verfuegbar.isEmpty()
                                ? "Der Node hat noch keine Adressen gemeldet. Sobald der Agent"
                                        + " verbunden ist, stehen sie zur Wahl."
                                : "Zur Wahl stehen: " + String.join(", ", verfuegbar) + ".")
                        .detail("gemeldet: " + String.join(", ", verfuegbar));
            }
            // Duplicates are dropped and the order of first appearance is kept.
            if (!gewaehlt.contains(adresse)) gewaehlt.add(adresse);
        }
        // An empty or null list stores an empty array.
        server.setDnsListen(gewaehlt.toArray(String[]::new));
        servers.save(server);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "DNS_LISTEN", "server", String.valueOf(id), "OK",
                gewaehlt.isEmpty() ? "automatisch" : String.join(", ", gewaehlt));
        // Every successful PUT starts an apply, even when the selection did not change.
        apply.applyAsync(id, null, null, "Adressen des Nameservers geändert");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("adressen", server.getDnsListen());
        m.put("verfuegbar", verfuegbar);
        return m;
    }

    /** GET nennt die veröffentlichte Adresse, PUT nimmt beide Familien auf einmal. */
    public record DnsAdresseRequest(String ipv4, String ipv6) {
    }

    /**
     * Returns the manual entries (null for automatic), the address that takes effect per family,
     * and the addresses the node reported.
     */
    @Transactional(readOnly = true)
    @GetMapping("/{id}/dns-adresse")
    public Map<String, Object> dnsAdresse(@PathVariable long id) {
        // For each family, "wirkung" is the first entry IpAdressen.veroeffentlicht returns for the
        // manual entry and the reported list, or "" when it returns none.
        Server server = require(id);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ipv4", server.getDnsIpv4());
        m.put("ipv6", server.getDnsIpv6());
        // Die Adresse, die tatsächlich veröffentlicht wird, aus Handeintrag und gemeldeten Adressen.
        m.put("wirkung", Map.of(
                "ipv4", ersteOderLeer(IpAdressen.veroeffentlicht(server.getDnsIpv4(), server.getIpv4())),
                "ipv6", ersteOderLeer(IpAdressen.veroeffentlicht(server.getDnsIpv6(), server.getIpv6()))));
        m.put("verfuegbar", verfuegbareAdressen(server));
        return m;
    }

    /**
     * Setzt – oder löscht – die von Hand eingetragene Adresse und zieht bei einer
     * Änderung die Zonen nach.
     */
    @Transactional
    @PutMapping("/{id}/dns-adresse")
    public Map<String, Object> setDnsAdresse(@PathVariable long id, @RequestBody DnsAdresseRequest body) {
        Server server = require(id);
        // Both families are checked before anything is set, so one invalid value leaves both
        // stored values as they were.
        String v4 = geprueft(body.ipv4(), false);
        String v6 = geprueft(body.ipv6(), true);
        // Change detection uses the normalized values, so sending the stored address again in
        // other casing does not count as a change.
        boolean geaendert = !java.util.Objects.equals(v4, server.getDnsIpv4())
                || !java.util.Objects.equals(v6, server.getDnsIpv6());
        server.setDnsIpv4(v4);
        server.setDnsIpv6(v6);
        servers.save(server);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "DNS_ADRESSE", "server", String.valueOf(id), "OK",
                "IPv4 " + (v4 == null ? "automatisch" : v4)
                        + ", IPv6 " + (v6 == null ? "automatisch" : v6));
        if (geaendert) {
            // Zones are resynced only on a real change, and the count is audited only when it is
            // positive.
            int zonen = dns.syncWebAdressen(
                    "Veröffentlichte Adresse von Node " + server.getHostname() + " geändert");
            if (zonen > 0) {
                audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                        "DNS_WEB_SYNC", "dns_zone", "-", "OK",
                        zonen + " Zonen auf die Adressen von " + server.getHostname() + " gesetzt");
            }
        }
        // A direct this-call, so it runs inside this method's transaction and returns the values
        // just saved.
        return dnsAdresse(id);
    }

    /** Leer heißt automatisch; sonst muss die Adresse zur geforderten Familie passen (erkannt am Doppelpunkt). */
    private static String geprueft(String roh, boolean v6) {
        // Null or blank returns null, which the rest of the code treats as "automatic".
        if (roh == null || roh.isBlank()) {
            return null;
        }
        String a = roh.trim().toLowerCase(Locale.ROOT);
        // The family is decided only by whether a colon is present; a value in the wrong field
        // fails even if it is a valid address of the other family.
        boolean istV6 = a.contains(":");
        // The value must match the requested family and pass both IpAdressen.gueltig and
        // IpAdressen.brauchbar; the error quotes the trimmed input and the detail the raw one.
        if (istV6 != v6 || !IpAdressen.gueltig(a) || !IpAdressen.brauchbar(a)) {
            throw KastraException.of(ErrorCode.DNS_ADRESSE_UNGUELTIG,
                            "\"" + roh.trim() + "\" ist keine gültige "
                                    + (v6 ? "IPv6" : "IPv4") + "-Adresse.")
                    .hint(v6 ? "Erwartet wird eine Adresse wie 2001:db8:20:28b::100."
                              + " Leer lassen heißt: Kastra wählt selbst."
                             : "Erwartet wird eine Adresse wie 203.0.113.123."
                              + " Leer lassen heißt: Kastra wählt selbst.")
                    .detail("eingegeben: " + roh);
        }
        return a;
    }

    /**
     * Returns "" for an empty list, so the "wirkung" map never holds a null, which Map.of would
     * not accept.
     */
    private static String ersteOderLeer(List<String> adressen) {
        return adressen.isEmpty() ? "" : adressen.get(0);
    }

    /**
     * Die brauchbaren IPv4- und danach IPv6-Adressen des Nodes, kleingeschrieben und ohne Doppelte.
     */
    private static List<String> verfuegbareAdressen(Server server) {
        // IPv4 addresses come first and IPv6 after them, as returned by IpAdressen.brauchbar for
        // each list.
        List<String> out = new ArrayList<>(
                com.galrono.kastra.util.IpAdressen.brauchbar(server.getIpv4()));
        out.addAll(com.galrono.kastra.util.IpAdressen.brauchbar(server.getIpv6()));
        // Lowercased, then distinct, which keeps the first occurrence, so the order stays IPv4
        // then IPv6.
        return out.stream().map(a -> a.toLowerCase(Locale.ROOT)).distinct().toList();
    }

    /**
     * Stored AppArmor settings only; the node's status is added by the GET.
     */
    private static Map<String, Object> apparmorOf(Server server) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("enabled", server.isApparmorEnabled());
        m.put("mode", server.getApparmorMode());
        return m;
    }

    // ─── Distributions-Upgrade ─────────────────────────────────────────────────

    /**
     * Die Vorprüfung des Nodes für ein Distributions-Upgrade und welche PHP-Fassungen
     * die Domains auf ihm nutzen.
     */
    @GetMapping("/{id}/distro-upgrade")
    public Map<String, Object> distroUpgrade(@PathVariable long id) {
        // distroKopf returns a mutable LinkedHashMap; that matters because "node" and "php" are
        // added to it here.
        var m = self.getObject().distroKopf(id);
        try {
            String payload = apply.run(id, CommandType.COMMAND_DISTRO_PRECHECK, Map.of(), 120)
                    .getPayload().toString(java.nio.charset.StandardCharsets.UTF_8);
            // A failed precheck call or unreadable JSON becomes a nodeFehler map, so hostname and
            // PHP distribution are still returned.
            m.put("node", new com.fasterxml.jackson.databind.ObjectMapper()
                    .readValue(payload.isBlank() ? "{}" : payload, Map.class));
        } catch (Exception e) {
            // Antwortet der Node nicht, steht statt seiner Angaben der Fehler da.
            m.put("node", nodeFehler(e));
        }
        // Goes through the proxy so the vhost query runs in a read-only transaction of its own,
        // separate from distroKopf's.
        m.put("php", self.getObject().phpVerteilungOeffentlich(id));
        return m;
    }

    /** Kopfdaten des Nodes, ohne den Agenten zu fragen. */
    @Transactional(readOnly = true)
    public Map<String, Object> distroKopf(long id) {
        // Loaded without asking the agent, so this part is answered even when the node is offline.
        Server server = servers.findById(id).orElseThrow(() -> KastraException
                .of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("serverId", server.getId());
        m.put("hostname", server.getHostname());
        return m;
    }

    /**
     * Public only so the proxy can wrap the private phpVerteilung in a read-only transaction.
     */
    @Transactional(readOnly = true)
    public List<Map<String, Object>> phpVerteilungOeffentlich(long serverId) {
        return phpVerteilung(serverId);
    }

    private List<Map<String, Object>> phpVerteilung(long serverId) {
        // The TreeMap sorts versions as strings: "(Standard)" comes before digits, and "8.10"
        // sorts before "8.2".
        Map<String, Long> je = new java.util.TreeMap<>();
        // Each row holds a version and a count; null and blank versions are merged under
        // "(Standard)", e.g. rows (null,3), ("",2), ("8.2",5) give "(Standard)"=5 and "8.2"=5.
        for (Object[] zeile : vhosts.phpVerteilungJeNode(serverId)) {
            String version = zeile[0] == null ? "" : String.valueOf(zeile[0]);
            // The count is read through Number, so any numeric type the query returns works.
            long anzahl = ((Number) zeile[1]).longValue();
            je.merge(version.isBlank() ? "(Standard)" : version, anzahl, Long::sum);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        // Turns each map entry into a {version, domains} object, keeping the sorted order.
        je.forEach((version, anzahl) -> {
            Map<String, Object> e = new java.util.LinkedHashMap<>();
            e.put("version", version);
            e.put("domains", anzahl);
            out.add(e);
        });
        return out;
    }

    // ─── PHP-Fassung eines Nodes umstellen ─────────────────────────────────────

    public record PhpMigrateRequest(String from, String to) {
    }

    /**
     * Stellt die PHP-Fassung der PHP-Domains des Nodes auf `to` um; ist `from` gesetzt,
     * nur die Domains mit dieser Fassung.
     */
    @Transactional
    @PutMapping("/{id}/php-migrate")
    public Map<String, Object> phpMigrate(@PathVariable long id,
                                          @RequestBody PhpMigrateRequest body) {
        // Only "to" is format-checked; "from" is compared as given, without trimming.
        Server server = servers.findById(id).orElseThrow(() -> KastraException
                .of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
        // Needs digits, a dot and digits, e.g. "8.3"; "8" or "8.3.1" fails before any vhost is
        // read.
        if (body.to() == null || !body.to().matches("\\d+\\.\\d+")) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Die Zielfassung muss als \"8.3\" angegeben werden. Es wurde nichts geändert.")
                    .field("to", "z. B. 8.3");
        }
        int umgestellt = 0;
        List<String> betroffen = new ArrayList<>();
        List<PhpSettings> geaendert = new ArrayList<>();
        // Example with from "8.1" and to "8.3": domains on 8.1 move to 8.3, while those on 8.2 are
        // skipped by the filter and those already on 8.3 are skipped as unchanged.
        for (var v : vhosts.findByServerId(server.getId())) {
            // Nur Vhosts mit PHP-Laufzeit.
            if (!"php".equalsIgnoreCase(v.getRuntime())) continue;
            // Vhosts with PHP runtime but no settings row are skipped, not created.
            var settings = phpSettings.findById(v.getId()).orElse(null);
            if (settings == null) continue;
            if (body.from() != null && !body.from().isBlank()
                    && !body.from().equals(settings.getVersion())) {
                continue;
            }
            // Domains already on the target are neither saved nor counted, so running the same
            // request twice changes nothing the second time.
            if (body.to().equals(settings.getVersion())) continue;
            settings.setVersion(body.to());
            geaendert.add(settings);
            betroffen.add(v.getHostname());
            umgestellt++;
        }
        // In einem Stapel statt je Domain sichern.
        phpSettings.saveAll(geaendert);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "PHP_MIGRATE", "server", String.valueOf(id), "OK",
                umgestellt + " Domain(s) auf PHP " + body.to());
        // The apply only starts when at least one domain changed; the audit entry is written
        // either way, then with a count of 0.
        if (umgestellt > 0) {
            apply.applyAsync(id, null, null, "PHP-Fassung umgestellt");
        }
        // Reports the count and the hostnames of the domains that were switched.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("changed", umgestellt);
        m.put("domains", betroffen);
        m.put("to", body.to());
        return m;
    }

    /**
     * Beschreibt einen Fehler bei der Abfrage des Nodes: Meldung und, bei einer
     * KastraException, Fehlercode und Hinweis.
     */
    static Map<String, Object> nodeFehler(Exception e) {
        // Shared by every endpoint that shows a node failure in place of the agent's answer, so
        // the response keeps the same shape.
        Map<String, Object> m = new LinkedHashMap<>();
        // Falls back to toString when the exception has no message, so "fehler" is never null.
        m.put("fehler", e.getMessage() == null ? e.toString() : e.getMessage());
        // Code and hint are added only for KastraException, and the hint only when it is not
        // blank.
        if (e instanceof com.galrono.kastra.error.KastraException k) {
            if (k.code() != null) {
                m.put("code", k.code().name());
            }
            if (k.hint() != null && !k.hint().isBlank()) {
                m.put("hinweis", k.hint());
            }
        }
        return m;
    }
}
