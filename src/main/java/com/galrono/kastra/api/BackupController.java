/*
 * Exposes a REST API for backup policies per subscription, run history and run logs, snapshot
 * listing and browsing, file, mailbox and database restores, integrity checks, restore probes, and
 * one storage target per node. Most handlers run a visibility check through SubscriptionService or
 * BackupService.requirePolicyVisible, then hand the work to BackupService. The results are
 * reshaped into insertion-ordered maps by describe, describeRun, describeStorage and testOf.
 * Storage targets are handled directly: each write validates the request, saves the entity, writes
 * an audit entry and then calls ApplyService.applyAsync for the affected node. Updates merge blank
 * secrets with the stored ones, both when validating and when saving, so unchanged credentials
 * need not be sent again.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.BackupPolicy;
import com.galrono.kastra.domain.BackupRun;
import com.galrono.kastra.domain.RestoreTest;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.StorageTarget;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.provisioning.BackupService;
import com.galrono.kastra.provisioning.SubscriptionService;
import com.galrono.kastra.repo.BackupPolicyRepository;
import com.galrono.kastra.repo.BackupRunRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.StorageTargetRepository;
import com.galrono.kastra.security.CurrentUser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.data.domain.Limit;
import org.springframework.data.domain.PageRequest;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Admin-only handlers carry PreAuthorize one by one; the others have no role restriction at this
 * level.
 */
@RestController
@RequestMapping("/api/v1/backup")
public class BackupController {
    /**
     * All collaborators arrive through the constructor and stay final, and the controller keeps no
     * mutable state of its own between requests.
     */
    private final BackupService service;
    private final SubscriptionService subService;
    private final BackupPolicyRepository policies;
    private final BackupRunRepository runs;
    private final StorageTargetRepository storageTargets;
    private final ServerRepository servers;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;

    public BackupController(
            BackupService service, SubscriptionService subService,
            BackupPolicyRepository policies, BackupRunRepository runs,
            StorageTargetRepository storageTargets, ServerRepository servers,
            ApplyService apply, AuditService audit, CurrentUser currentUser) {
        this.service = service;
        this.subService = subService;
        this.policies = policies;
        this.runs = runs;
        this.storageTargets = storageTargets;
        this.servers = servers;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
    }

    // ------------------------------------------------------------------ policy

    /** Die Regel zum Auftrag oder ein "configured:false", wenn noch keine angelegt ist. */
    @org.springframework.transaction.annotation.Transactional(readOnly = true)
    @GetMapping("/subscriptions/{subscriptionId}")
    public Map<String, Object> policy(@PathVariable long subscriptionId) {
        // The visibility check comes before the lookup, so the policy is only read once that call
        // has returned.
        subService.requireVisible(subscriptionId);
        // An existing policy is described and given the backup scope from service.umfang. Without
        // a policy the caller gets the single entry configured=false, the counterpart of the
        // configured=true that describe always sets. That fallback map is immutable.
        return policies.findBySubscriptionId(subscriptionId)
                .map(p -> {
                    var m = describe(p);
                    m.put("umfang", service.umfang(p.getSubscription()));
                    return m;
                })
                .orElse(Map.of("configured", false));
    }

    /**
     * Every field is boxed, so a property missing from the JSON reaches upsertPolicy as null
     * rather than as a primitive default.
     */
    public record PolicyRequest(
        String schedule, Integer keepDaily, Integer keepWeekly, Integer keepMonthly,
        java.util.List<String> excludePatterns, Long storageTargetId, Boolean enabled,
        Boolean datenbankenSichern) {}

    @org.springframework.transaction.annotation.Transactional
    @PutMapping("/subscriptions/{subscriptionId}")
    public Map<String, Object> upsert(@PathVariable long subscriptionId,
                                      @org.springframework.web.bind.annotation.RequestBody PolicyRequest body) {
        // The policy returned by upsertPolicy is described without the umfang entry that the GET
        // handler adds.
        return describe(service.upsertPolicy(subscriptionId, body.schedule(), body.keepDaily(),
                body.keepWeekly(), body.keepMonthly(), body.excludePatterns(),
                body.storageTargetId(), body.enabled(), body.datenbankenSichern()));
    }

    /**
     * Sicherung sofort anstoßen, ohne auf den Zeitplan zu warten. {@code force} wird an den
     * Dienst weitergereicht.
     */
    @PostMapping("/subscriptions/{subscriptionId}/run")
    public Map<String, Object> runNow(@PathVariable long subscriptionId,
                                      @RequestParam(defaultValue = "false") boolean force) {
        // The run returned by the service is shown in the same shape as one entry of the run
        // history, minus serverName.
        return describeRun(service.runNow(subscriptionId, force));
    }

    /** Die letzten Sicherungen zu einem Auftrag, höchstens 100. */
    @org.springframework.transaction.annotation.Transactional(readOnly = true)
    @GetMapping("/subscriptions/{subscriptionId}/runs")
    public List<Map<String, Object>> history(@PathVariable long subscriptionId) {
        // requirePolicyVisible checks access and also yields the policy whose id selects the runs.
        var policy = service.requirePolicyVisible(subscriptionId);
        // Hostnamen je Maschine nur einmal nachschlagen, nicht je Lauf.
        var namen = new java.util.HashMap<Long, String>();
        // Runs come newest first by id and are capped at 100 by Limit.of. The map above lives for
        // this one request only.
        return runs.findByPolicyIdOrderByIdDesc(policy.getId(), Limit.of(100)).stream().map(r -> {
            var m = describeRun(r);
            // Example: 100 runs spread over 2 servers cost 2 server lookups. If a server no longer
            // exists, the mapping function returns null, which computeIfAbsent does not store.
            // That id is then looked up again for each of its runs, and serverName stays null.
            m.put("serverName", r.getServerId() == null ? null
                    : namen.computeIfAbsent(r.getServerId(),
                            id -> servers.findById(id).map(Server::getHostname).orElse(null)));
            return m;
        }).toList();
    }

    /** Das Protokoll eines Laufs, nachgereicht (die Laufliste meldet nur, ob es eins gibt). */
    @org.springframework.transaction.annotation.Transactional(readOnly = true)
    @GetMapping("/runs/{runId}/protokoll")
    public Map<String, Object> protokoll(@PathVariable long runId) {
        // The run must exist before access is checked, so an unknown id yields NOT_FOUND. Access
        // is then derived from the subscription behind the run's policy.
        BackupRun run = runs.findById(runId).orElseThrow(
                () -> KastraException.of(ErrorCode.NOT_FOUND, "Diesen Sicherungslauf gibt es nicht."));
        // subscriptionOf throws NOT_FOUND when the policy is gone, so the log of a run whose
        // policy was deleted cannot be read through this handler.
        service.requirePolicyVisible(subscriptionOf(run));
        // Only id, status and the full log text are returned. describeRun merely reports whether a
        // log exists, which keeps the list responses small.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", run.getId());
        m.put("status", run.getStatus());
        m.put("protokoll", run.getProtokoll());
        return m;
    }

    /**
     * Die Sicherungsläufe über alle Aufträge auf dieser Maschine, je Lauf mit dem Auftrag dazu.
     * {@code limit} wird auf 1 bis 500 begrenzt.
     */
    @org.springframework.security.access.prepost.PreAuthorize("hasRole('ADMIN')")
    @org.springframework.transaction.annotation.Transactional(readOnly = true)
    @GetMapping("/runs")
    public List<Map<String, Object>> runsOfServer(
            @RequestParam long serverId,
            @RequestParam(defaultValue = "100") int limit) {
        // limit is clamped before paging: 0 or a negative value becomes 1, and 1000 becomes 500.
        // Only the first page is read. Each row is an array: its first element is cast to the run,
        // and its second and third are passed through as the subscription id and name.
        return runs.findByServer(serverId, PageRequest.of(0, Math.clamp(limit, 1, 500))).stream()
                .map(zeile -> {
                    var m = describeRun((BackupRun) zeile[0]);
                    m.put("subscriptionId", zeile[1]);
                    m.put("subscriptionName", zeile[2]);
                    return m;
                }).toList();
    }

    /** Der Auftrag, der hinter einem Lauf steckt; ohne Regel ist das Protokoll niemandem zu sehen. */
    private long subscriptionOf(BackupRun run) {
        // Resolves the subscription id from the run through its policy. A missing policy becomes
        // NOT_FOUND with its own message, distinct from a missing run.
        return policies.findById(run.getPolicyId())
                .map(p -> p.getSubscription().getId())
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Zu diesem Sicherungslauf gibt es keine Regel mehr."));
    }

    /**
     * Zugang zum Repository (Adresse und Kennwort), um die Sicherungen direkt mit restic
     * abzufragen.
     *
     * <p>Nur für Admins. Der Abruf landet im Auditprotokoll.
     */
    @org.springframework.security.access.prepost.PreAuthorize("hasRole('ADMIN')")
    @org.springframework.transaction.annotation.Transactional(readOnly = true)
    @GetMapping("/subscriptions/{subscriptionId}/repository")
    public Map<String, Object> repositoryZugang(@PathVariable long subscriptionId) {
        // The policy lookup doubles as the access check. The audit entry is written once the
        // policy is found, before the address and password are read.
        var policy = service.requirePolicyVisible(subscriptionId);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "BACKUP_REPO_ZUGANG",
                "subscription", String.valueOf(subscriptionId), "OK", "Repository-Kennwort abgerufen");
        var m = new LinkedHashMap<String, Object>();
        m.put("adresse", service.repositoryAdresse(policy));
        // Unlike describeStorage, this map carries a repository password in plain form. The role
        // check and the audit entry above are the only measures this handler applies to it.
        m.put("kennwort", policy.getRepositoryPassword());
        return m;
    }

    @GetMapping("/subscriptions/{subscriptionId}/snapshots")
    public String snapshots(@PathVariable long subscriptionId,
                            @RequestParam(required = false) Long serverId) {
        // Only the subscription's visibility is checked here. serverId is optional and passed on
        // as null when absent, and the service's string is returned unchanged.
        subService.requireVisible(subscriptionId);
        return service.snapshots(subscriptionId, serverId);
    }

    /** Die Postfächer dieses Auftrags. */
    @GetMapping("/subscriptions/{subscriptionId}/postfaecher")
    public java.util.List<Map<String, Object>> postfaecher(@PathVariable long subscriptionId) {
        // The service's list of maps is returned as it is; this handler only adds the visibility
        // check in front.
        subService.requireVisible(subscriptionId);
        return service.postfaecher(subscriptionId);
    }

    /** Ein Postfach aus einer Sicherung zurückholen. */
    public record PostfachRestoreRequest(String snapshotId, Long mailboxId, String ordner, String ziel) {}

    @PostMapping("/subscriptions/{subscriptionId}/postfach-restore")
    public Map<String, Object> postfachWiederherstellen(@PathVariable long subscriptionId,
                                                        @RequestBody PostfachRestoreRequest body) {
        subService.requireVisible(subscriptionId);
        // Only mailboxId is required here. snapshotId, ordner and ziel may be null or blank and
        // reach the service unchanged.
        if (body.mailboxId() == null) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Es wurde kein Postfach gewählt. Es wurde nichts zurückgeholt.");
        }
        return service.postfachWiederherstellen(
                subscriptionId, body.snapshotId(), body.mailboxId(), body.ordner(), body.ziel());
    }

    @GetMapping("/subscriptions/{subscriptionId}/snapshots/{snapshotId}")
    public String browse(@PathVariable long subscriptionId,
                         @PathVariable String snapshotId,
                         @RequestParam(required = false) String path) {
        // path is optional and reaches the service as null when omitted. The service's string is
        // returned as the response body without change.
        return service.browse(subscriptionId, snapshotId, path);
    }

    /**
     * toOriginal is boxed so that a missing property arrives as null; restore turns that null into
     * false.
     */
    public record RestoreRequest(String snapshotId, String include, String target,
                                 Boolean toOriginal) {}

    @PostMapping("/subscriptions/{subscriptionId}/restore")
    public Map<String, Object> restore(@PathVariable long subscriptionId,
                                       @org.springframework.web.bind.annotation.RequestBody RestoreRequest body) {
        // A null or whitespace-only snapshot id is rejected before the service is called. include
        // and target are not checked here.
        if (body.snapshotId() == null || body.snapshotId().isBlank()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Es wurde kein Snapshot gewählt. Es wurde nichts wiederhergestellt.");
        }
        // Boolean.TRUE.equals maps both null and false to false, so only an explicit true is
        // passed on as true.
        return service.restore(subscriptionId, body.snapshotId(), body.include(), body.target(),
                Boolean.TRUE.equals(body.toOriginal()));
    }

    /** Eine Datenbank aus einer Sicherung wieder einspielen. */
    public record DbRestoreRequest(String snapshotId, String database) {}

    @PostMapping("/subscriptions/{subscriptionId}/db-restore")
    public Map<String, Object> datenbankEinspielen(@PathVariable long subscriptionId,
                                                   @org.springframework.web.bind.annotation.RequestBody DbRestoreRequest body) {
        // Both values must be non-blank. A request that names only the database, or only the
        // snapshot, fails as a whole with VALIDATION_FAILED.
        if (body.snapshotId() == null || body.snapshotId().isBlank()
                || body.database() == null || body.database().isBlank()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Es wurde keine Sicherung oder keine Datenbank gewählt. Es wurde nichts eingespielt.");
        }
        return service.datenbankEinspielen(subscriptionId, body.snapshotId(), body.database());
    }

    // ----------------------------------------------------------------- prüfung

    /**
     * Prüft die Sicherungen dieses Auftrags. {@code daten} wird an die Prüfung weitergereicht.
     */
    @PostMapping("/subscriptions/{subscriptionId}/pruefung")
    public Map<String, Object> pruefen(@PathVariable long subscriptionId,
                                       @RequestParam(defaultValue = "false") boolean daten) {
        // daten defaults to false when the parameter is absent, and the service's result map is
        // returned as it is.
        return service.pruefen(subscriptionId, daten);
    }

    // ------------------------------------------------------------ storage targets

    /**
     * Sicherungsziele. Mit {@code serverId} nur die Ziele dieses Nodes, ohne Parameter alle.
     */
    @org.springframework.security.access.prepost.PreAuthorize("hasRole('ADMIN')")
    @org.springframework.transaction.annotation.Transactional(readOnly = true)
    @GetMapping("/storage")
    public List<Map<String, Object>> storage(@RequestParam(required = false) Long serverId) {
        // A null serverId lists every target; otherwise only that node's targets are listed. That
        // is normally at most one entry, because createStorage refuses a second target per node.
        List<StorageTarget> all = serverId == null
                ? storageTargets.findAll()
                : storageTargets.findByServerId(serverId);
        return all.stream().map(BackupController::describeStorage).toList();
    }

    /** Anlage- und Änderungsdaten eines Sicherungsziels. */
    public record StorageRequest(
            long serverId, String name, String type, String host, String sharePath,
            String username, String password, String extraOptions,
            Boolean ueberTunnel,
            String ablagePfad,
            String s3Bucket, String s3Endpoint, String s3AccessKey, String s3SecretKey,
            String sshPrivateKey, String sshKnownHost) {}

    /** Legt das Sicherungsziel eines Nodes an und richtet es dort ein. */
    @org.springframework.security.access.prepost.PreAuthorize("hasRole('ADMIN')")
    @org.springframework.transaction.annotation.Transactional
    @PostMapping("/storage")
    public Map<String, Object> createStorage(@org.springframework.web.bind.annotation.RequestBody StorageRequest body) {
        // The checks run in a fixed order: the node exists, the type is known, the node has no
        // target yet, the field rules pass, and the tunnel is present. Each failure throws before
        // anything is saved, so a rejected request leaves no row and triggers no apply.
        Server server = servers.findById(body.serverId()).orElseThrow(
                () -> KastraException.of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
        // The allowed types match the cases in validateStorage and fremdeFelderRaeumen. A type
        // accepted here but missing there would pass with no required fields and no clearing.
        if (!List.of("cifs", "nfs4", "sftp", "s3", "local").contains(body.type())) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Unbekannter Speichertyp \"" + body.type() + "\". Es wurde nichts angelegt.")
                    .hint("Möglich sind cifs, nfs4, sftp, s3 und local.");
        }
        // Genau ein Sicherungsziel je Node.
        List<StorageTarget> vorhanden = storageTargets.findByServerId(server.getId());
        // A non-empty list aborts the request, and the message names the first stored target.
        if (!vorhanden.isEmpty()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Der Node " + server.getHostname() + " hat bereits das Sicherungsziel "
                            + vorhanden.get(0).getName() + ". Es wurde nichts angelegt.")
                    .hint("Ein Node hat genau ein Sicherungsziel. Lösche das vorhandene, " +
                            "wenn du ein anderes einrichten willst.");
        }
        // The request is validated as sent, since on creation there are no stored secrets to fall
        // back on.
        validateStorage(body);
        // vorgang "angelegt" completes the sentence of the tunnel error message.
        tunnelPruefen(server, body.ueberTunnel(), "angelegt");
        StorageTarget t = new StorageTarget();
        t.setServer(server);
        t.setName(body.name());
        t.setType(body.type());
        t.setHost(body.host());
        t.setSharePath(body.sharePath());
        t.setUsername(body.username());
        t.setPassword(body.password());
        t.setExtraOptions(body.extraOptions());
        // A missing ueberTunnel is stored as false.
        t.setUeberTunnel(Boolean.TRUE.equals(body.ueberTunnel()));
        t.setAblagePfad(body.ablagePfad());
        t.setS3Bucket(body.s3Bucket());
        t.setS3Endpoint(body.s3Endpoint());
        t.setS3AccessKey(body.s3AccessKey());
        t.setS3SecretKey(body.s3SecretKey());
        t.setSshPrivateKey(body.sshPrivateKey());
        t.setSshKnownHost(body.sshKnownHost());
        // From here on the saved instance is used, so the audit entry and the response carry the
        // stored state, including its id.
        t = storageTargets.save(t);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "STORAGE_CREATE", "server", String.valueOf(server.getId()), "OK",
                t.getType() + " " + t.getName());
        // Node im Hintergrund einrichten.
        apply.applyAsync(server.getId(), null, null, "Sicherungsziel " + t.getName() + " eingerichtet");
        return describeStorage(t);
    }

    /**
     * Ein bestehendes Ziel ändern und den Node danach neu einrichten.
     */
    @org.springframework.security.access.prepost.PreAuthorize("hasRole('ADMIN')")
    @org.springframework.transaction.annotation.Transactional
    @PutMapping("/storage/{id}")
    public Map<String, Object> updateStorage(@PathVariable long id,
                                             @org.springframework.web.bind.annotation.RequestBody StorageRequest body) {
        // The node is not taken from the request: body.serverId is never read in this handler, so
        // an update keeps the target on its stored node.
        StorageTarget t = storageTargets.findById(id).orElseThrow(
                () -> KastraException.of(ErrorCode.NOT_FOUND, "Das Sicherungsziel existiert nicht."));
        // Same type check as on creation; only the message verb differs.
        if (!List.of("cifs", "nfs4", "sftp", "s3", "local").contains(body.type())) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Unbekannter Speichertyp \"" + body.type() + "\". Es wurde nichts geändert.")
                    .hint("Möglich sind cifs, nfs4, sftp, s3 und local.");
        }
        // Geprüft wird der Stand, der am Ende in der Datenbank stehen wird: leere Geheimnisse
        // aus der Anfrage sind dabei durch die gespeicherten ersetzt.
        StorageRequest wirksam = zusammengefuehrt(t, body);
        // Example: for an sftp target with a stored key, a request with a blank sshPrivateKey
        // validates with the stored key and passes requireField. Validating the raw body would
        // reject it.
        validateStorage(wirksam);
        // The tunnel check uses the target's stored node together with the ueberTunnel value from
        // the request.
        tunnelPruefen(t.getServer(), body.ueberTunnel(), "geändert");
        // Type and name are captured before the setters run. The type decides whether foreign
        // fields are cleared, and the name feeds the audit text.
        String vorherType = t.getType();
        String vorherName = t.getName();
        t.setName(body.name());
        t.setType(body.type());
        t.setHost(body.host());
        t.setSharePath(body.sharePath());
        t.setUsername(body.username());
        t.setExtraOptions(body.extraOptions());
        t.setAblagePfad(body.ablagePfad());
        t.setS3Bucket(body.s3Bucket());
        t.setS3Endpoint(body.s3Endpoint());
        // sshKnownHost is not treated as a secret, so a blank value here overwrites the stored
        // one. Validation saw the same blank value, so an sftp target fails before reaching this
        // point.
        t.setSshKnownHost(body.sshKnownHost());
        // Ein leeres Geheimnis heißt "unverändert" und nicht "löschen", sonst löschte eine
        // alleinige Änderung des Ablagepfads die Zugangsdaten mit.
        uebernehmeGeheimnis(body.password(), t::setPassword);
        uebernehmeGeheimnis(body.s3AccessKey(), t::setS3AccessKey);
        uebernehmeGeheimnis(body.s3SecretKey(), t::setS3SecretKey);
        uebernehmeGeheimnis(body.sshPrivateKey(), t::setSshPrivateKey);
        t.setUeberTunnel(Boolean.TRUE.equals(body.ueberTunnel()));
        // Änderte sich der Typ, die Felder leeren, die zum neuen Typ nicht gehören.
        if (!Objects.equals(vorherType, t.getType())) {
            // Clearing runs after all setters, so it also overrides foreign fields that the
            // request itself sent. Example: switching from s3 to cifs drops the bucket, endpoint
            // and both keys even if the body repeated them.
            fremdeFelderRaeumen(t);
        }
        // Der bisherige Prüfstand galt für den alten Ort; bis zum nächsten Zieltest gilt das
        // Ziel als ungetestet.
        t.setStatus("UNTESTED");
        t.setLastError(null);
        t.setLastTest(null);
        t = storageTargets.save(t);
        // Audit detail: an unchanged name gives "s3 archiv", and a rename from "alt" to "neu" with
        // type s3 gives "alt -> s3 neu". The server id is passed as a real null when the target
        // has no node.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "STORAGE_UPDATE", "server",
                t.getServer() == null ? null : String.valueOf(t.getServer().getId()), "OK",
                vorherName.equals(t.getName()) ? t.getType() + " " + t.getName()
                        : vorherName + " -> " + t.getType() + " " + t.getName());
        // A target without a node is saved, but no apply is started.
        if (t.getServer() != null) {
            apply.applyAsync(t.getServer().getId(), null, null,
                    "Sicherungsziel " + t.getName() + " geändert");
        }
        return describeStorage(t);
    }

    /** Die Sicht des Ziels, die nach einer Änderung entstünde, für die Prüfung. */
    private static StorageRequest zusammengefuehrt(StorageTarget t, StorageRequest body) {
        // Builds the effective state for validation only; it is never saved. The node id becomes 0
        // when the target has none. Only the four secrets fall back to stored values; every other
        // field comes from the body.
        return new StorageRequest(
                t.getServer() == null ? 0L : t.getServer().getId(),
                body.name(), body.type(),
                body.host(), body.sharePath(), body.username(),
                oder(body.password(), t.getPassword()),
                body.extraOptions(),
                body.ueberTunnel(),
                body.ablagePfad(),
                body.s3Bucket(), body.s3Endpoint(),
                oder(body.s3AccessKey(), t.getS3AccessKey()),
                oder(body.s3SecretKey(), t.getS3SecretKey()),
                oder(body.sshPrivateKey(), t.getSshPrivateKey()),
                body.sshKnownHost());
    }

    /** Ein Ziel über den Tunnel setzt voraus, dass der Node einen WireGuard-Tunnel hat. */
    private static void tunnelPruefen(Server server, Boolean ueberTunnel, String vorgang) {
        // Nothing is checked unless the tunnel box is ticked, and a null server also skips the
        // check. A config that is null or only whitespace counts as having no tunnel.
        if (!Boolean.TRUE.equals(ueberTunnel) || server == null) return;
        String config = server.getWireguardConfig();
        if (config == null || config.isBlank()) {
            // vorgang completes the sentence, for example "wurde nicht geändert.". The field entry
            // points the client at the ueberTunnel checkbox.
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Der Node " + server.getHostname() + " hat keinen WireGuard-Tunnel. Das Sicherungsziel wurde nicht "
                            + vorgang + ".")
                    .hint("Trage den Tunnel zuerst im Bereich WireGuard des Nodes ein oder nimm den Haken bei „Über den WireGuard-Tunnel“ heraus.")
                    .field("ueberTunnel", "Der Node hat keinen WireGuard-Tunnel.");
        }
    }

    /** Hinterlegte Zugangsdaten büßt man nicht dafür ein, dass man nur den Namen neu tippt. */
    private static String oder(String neu, String alt) {
        // Example: neu "  " with alt "k1" gives "k1", and neu "k2" gives "k2". A stored null stays
        // null when neu is blank.
        return (neu == null || neu.isBlank()) ? alt : neu;
    }

    /**
     * Applies the same blank rule as oder, but to the entity. With a null or blank value the
     * setter is not called, so the stored secret survives.
     */
    private static void uebernehmeGeheimnis(String wert, java.util.function.Consumer<String> setzen) {
        if (wert != null && !wert.isBlank()) setzen.accept(wert);
    }

    /**
     * Räumt nach einem Typwechsel die Felder aus, die zum neuen Typ nicht gehören.
     */
    private static void fremdeFelderRaeumen(StorageTarget t) {
        // Only fields belonging to other types are cleared. host, sharePath, extraOptions and
        // ablagePfad are never touched here, and any other type falls into the empty default.
        switch (t.getType()) {
            case "cifs" -> {
                sftpRaeumen(t);
                s3Raeumen(t);
            }
            // nfs4 und local brauchen weder Benutzer noch Kennwort.
            case "nfs4", "local" -> {
                sftpRaeumen(t);
                s3Raeumen(t);
                t.setUsername(null);
                t.setPassword(null);
            }
            case "sftp" -> {
                s3Raeumen(t);
                // Ein Kennwort ist hier unbrauchbar: restic ruft nur den ssh-Client auf und kann
                // keins eingeben.
                t.setPassword(null);
            }
            // s3 keeps its bucket, endpoint and keys; the SSH data and the login fields go.
            case "s3" -> {
                sftpRaeumen(t);
                t.setUsername(null);
                t.setPassword(null);
            }
            default -> { }
        }
    }

    /**
     * The known-host entry is cleared together with the key, since both only serve sftp.
     */
    private static void sftpRaeumen(StorageTarget t) {
        t.setSshPrivateKey(null);
        t.setSshKnownHost(null);
    }

    private static void s3Raeumen(StorageTarget t) {
        t.setS3Bucket(null);
        t.setS3Endpoint(null);
        t.setS3AccessKey(null);
        t.setS3SecretKey(null);
    }

    /**
     * Die Pflichtfelder des gewählten Typs prüfen und Zeilenumbrüche sowie Ablagepfade außerhalb
     * von {@code /backup} zurückweisen.
     */
    private static void validateStorage(StorageRequest body) {
        // Line breaks are rejected in these four fields for every type. username and the secrets
        // are not checked for breaks.
        ohneUmbruch("host", "Der Server", body.host());
        ohneUmbruch("sharePath", "Die Freigabe", body.sharePath());
        ohneUmbruch("extraOptions", "Die Zusatzoptionen", body.extraOptions());
        ohneUmbruch("ablagePfad", "Der Ablagepfad", body.ablagePfad());
        // The storage path rule applies to every type and runs before the type-specific required
        // fields.
        ablagePfadPruefen(body.ablagePfad());
        // Both callers have already restricted the type, so every allowed type hits a named case
        // and the default branch is not reached by them.
        switch (body.type()) {
            case "cifs", "nfs4" -> {
                requireField(body.host(), "host", "Der Name oder die Adresse des Servers fehlt.");
                requireField(body.sharePath(), "sharePath", "Die Freigabe bzw. der Export fehlt.");
            }
            // local only needs the directory; host is not required.
            case "local" -> requireField(body.sharePath(), "sharePath", "Das Verzeichnis fehlt.");
            case "sftp" -> {
                requireField(body.host(), "host", "Der Zielserver fehlt.");
                requireField(body.username(), "username", "Der Benutzer am Zielserver fehlt.");
                requireField(body.sharePath(), "sharePath", "Das Verzeichnis auf dem Zielserver fehlt.");
                requireField(body.sshPrivateKey(), "sshPrivateKey",
                        "Ein privater SSH-Schlüssel fehlt. restic ruft den ssh-Client auf und kann kein Passwort eingeben.");
                requireField(body.sshKnownHost(), "sshKnownHost",
                        "Der Wirtsschlüssel des Zielservers fehlt. Ohne ihn müsste die Prüfung des Servers abgeschaltet werden.");
            }
            case "s3" -> {
                requireField(body.s3Endpoint(), "s3Endpoint", "Der Endpunkt fehlt, z. B. https://s3.eu-central-1.amazonaws.com.");
                requireField(body.s3Bucket(), "s3Bucket", "Der Name des Eimers fehlt.");
                requireField(body.s3AccessKey(), "s3AccessKey", "Der Zugriffsschlüssel fehlt.");
                requireField(body.s3SecretKey(), "s3SecretKey", "Der geheime Schlüssel fehlt.");
            }
            default -> { }
        }
    }

    /**
     * Der Ablagepfad ist relativ und muss unter {@code /backup} liegen.
     */
    private static void ablagePfadPruefen(String wert) {
        // A blank value means no sub path and is accepted. The checks work on the trimmed value.
        // Example: "/web" fails the leading-slash test, and "a/../b" splits into a, .., b and
        // fails. "a/..b" and "./x" pass, because no segment equals ".." exactly.
        if (wert == null || wert.isBlank()) return;
        String v = wert.trim();
        if (v.startsWith("/")) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Der Ablagepfad ist relativ zum Einhängepunkt /backup. Es wurde nichts angelegt.")
                    .hint("Lass den führenden Schrägstrich weg, z. B. \"webserver-01\" statt \"/webserver-01\".");
        }
        for (String teil : v.split("/")) {
            if (teil.equals("..")) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "Der Ablagepfad darf nicht aus /backup herausführen. Es wurde nichts angelegt.")
                        .hint("Ein \"..\" im Pfad zeigt auf das Dateisystem des Nodes statt auf den Sicherungsspeicher.");
            }
        }
    }

    private static void ohneUmbruch(String feld, String was, String wert) {
        // Both LF and CR are rejected. Example: "nas\nuser=x" fails. null passes, because whether
        // a field is required is checked elsewhere.
        if (wert != null && (wert.indexOf('\n') >= 0 || wert.indexOf('\r') >= 0)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    was + " darf keinen Zeilenumbruch enthalten. Es wurde nichts gespeichert.")
                    .hint("Der Wert steht in einer einzigen Zeile der Mount-Unit; ein Umbruch wäre dort eine weitere Einstellung.")
                    .field(feld, "Eine Zeile, ohne Umbruch");
        }
    }

    private static void requireField(String value, String field, String message) {
        // A whitespace-only value counts as missing. The field entry lets the client mark the
        // input as required.
        if (value == null || value.isBlank()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    message + " Es wurde nichts angelegt.")
                    .field(field, "Pflichtfeld");
        }
    }

    /**
     * Prüft, ob sich das Sicherungsziel erreichen lässt.
     */
    @org.springframework.security.access.prepost.PreAuthorize("hasRole('ADMIN')")
    @PostMapping(value = "/storage/{id}/test", produces = "application/json")
    public String testStorage(@PathVariable long id) {
        // The service's string is returned unchanged as the JSON body, as declared by produces.
        return service.testStorage(id);
    }

    @org.springframework.security.access.prepost.PreAuthorize("hasRole('ADMIN')")
    @org.springframework.transaction.annotation.Transactional
    @DeleteMapping("/storage/{id}")
    public Map<String, Object> deleteStorage(@PathVariable long id) {
        StorageTarget t = storageTargets.findById(id).orElseThrow(
                () -> KastraException.of(ErrorCode.NOT_FOUND, "Das Sicherungsziel existiert nicht."));
        // The node id and name are read before the delete, because both are still needed for the
        // audit entry and the apply. A target without a node is audited with the text "null",
        // which is what String.valueOf yields for a null Long, and starts no apply.
        Long serverId = t.getServer() == null ? null : t.getServer().getId();
        String name = t.getName();
        storageTargets.deleteById(id);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "STORAGE_DELETE", "server", String.valueOf(serverId), "OK", name);
        // Den Node ohne das entfernte Ziel neu einrichten.
        if (serverId != null) {
            apply.applyAsync(serverId, null, null, "Sicherungsziel " + name + " entfernt");
        }
        return Map.of("status", "deleted", "id", id);
    }

    // ------------------------------------------------------------------ views

    private Map<String, Object> describe(BackupPolicy p) {
        // configured is always true here, the counterpart of the false-only map from policy().
        // Nullable relations are read null-safe, so a policy without a storage target yields a
        // null id and name.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("configured", true);
        m.put("id", p.getId());
        m.put("subscriptionId", p.getSubscription() == null ? null : p.getSubscription().getId());
        m.put("schedule", p.getSchedule());
        m.put("keepDaily", p.getKeepDaily());
        m.put("keepWeekly", p.getKeepWeekly());
        m.put("keepMonthly", p.getKeepMonthly());
        m.put("excludePatterns", p.getExcludePatterns());
        m.put("enabled", p.isEnabled());
        m.put("storageTargetId", p.getStorageTarget() == null ? null : p.getStorageTarget().getId());
        m.put("storageTargetName", p.getStorageTarget() == null ? null : p.getStorageTarget().getName());
        m.put("datenbankenSichern", p.isDatenbankenSichern());
        return m;
    }

    /**
     * Static and read-only. runNow, the history and the per-server list all share this shape and
     * add their own extra entries on top.
     */
    private static Map<String, Object> describeRun(BackupRun r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", r.getId());
        m.put("serverId", r.getServerId());
        m.put("startedAt", r.getStartedAt());
        m.put("finishedAt", r.getFinishedAt());
        m.put("status", r.getStatus());
        m.put("snapshotId", r.getSnapshotId());
        m.put("bytesAdded", r.getBytesAdded());
        m.put("filesNew", r.getFilesNew());
        m.put("filesChanged", r.getFilesChanged());
        m.put("error", r.getError());
        // Nur anhaken, ob es da ist; die Ausgabe selbst wird nur auf Anforderung geholt.
        m.put("hatProtokoll", r.getProtokoll() != null && !r.getProtokoll().isBlank());
        // Fortschritt des Laufs.
        m.put("dateienFertig", r.getDateienFertig());
        m.put("dateienGesamt", r.getDateienGesamt());
        m.put("bytesFertig", r.getBytesFertig());
        m.put("bytesGesamt", r.getBytesGesamt());
        m.put("fortschrittAm", r.getFortschrittAm());
        m.put("aktuelleDatei", r.getAktuelleDatei());
        return m;
    }

    /** Die Geheimnisse kommen nie wieder aus der API, sie lassen sich nur ändern. */
    private static Map<String, Object> describeStorage(StorageTarget t) {
        // password, s3AccessKey, s3SecretKey and sshPrivateKey are left out, and the key is only
        // reported as present or absent through hasSshKey. sshKnownHost and extraOptions are not
        // returned either.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", t.getId());
        m.put("name", t.getName());
        m.put("type", t.getType());
        m.put("host", t.getHost());
        m.put("sharePath", t.getSharePath());
        m.put("ablagePfad", t.getAblagePfad());
        m.put("username", t.getUsername());
        m.put("status", t.getStatus());
        m.put("lastTest", t.getLastTest());
        m.put("lastError", t.getLastError());
        m.put("serverId", t.getServer() == null ? null : t.getServer().getId());
        m.put("serverHostname", t.getServer() == null ? null : t.getServer().getHostname());
        // Ob der Datenpfad über den WireGuard-Tunnel des Nodes gehen soll.
        m.put("ueberTunnel", t.isUeberTunnel());
        // Beschreibende Felder dürfen mit zurück, Geheimnisse nicht.
        m.put("s3Bucket", t.getS3Bucket());
        m.put("s3Endpoint", t.getS3Endpoint());
        // repository is derived from the target by BackupService.repositoryBase rather than stored
        // on it.
        m.put("repository", BackupService.repositoryBase(t));
        m.put("hasSshKey", t.getSshPrivateKey() != null && !t.getSshPrivateKey().isBlank());
        return m;
    }

    // -------------------------------------------------------- restore probes

    /** Startet einen Probe-Restore für den Auftrag. */
    @PostMapping("/subscriptions/{subscriptionId}/restore-test")
    public Map<String, Object> restoreTest(@PathVariable long subscriptionId) {
        // The visibility check runs first, and the current user name is passed as the trigger. A
        // FAILED result is flagged offen at once, without asking offeneProbelaeufe.
        subService.requireVisible(subscriptionId);
        RestoreTest ergebnis = service.restoreTest(subscriptionId, currentUser.usernameOrSystem());
        return testOf(ergebnis, "FAILED".equals(ergebnis.getStatus()));
    }

    /** Alle Probe-Restores, offene Befunde markiert. */
    @org.springframework.security.access.prepost.PreAuthorize("hasRole('ADMIN')")
    @org.springframework.transaction.annotation.Transactional(readOnly = true)
    @GetMapping("/restore-tests")
    public List<Map<String, Object>> restoreTests() {
        // offeneProbelaeufe is computed once for the whole list and then asked about each test id,
        // so every entry's offen flag comes from one shared result.
        var liste = service.restoreTests();
        var offen = service.offeneProbelaeufe(liste);
        return liste.stream().map(t -> testOf(t, offen.contains(t.getId()))).toList();
    }

    /**
     * Shared view for a single probe and for the list. The subscription name and id are null when
     * the test has no subscription.
     */
    private static Map<String, Object> testOf(RestoreTest t, boolean offen) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", t.getId());
        m.put("subscription", t.getSubscription() == null ? null : t.getSubscription().getName());
        m.put("subscriptionId", t.getSubscription() == null ? null : t.getSubscription().getId());
        m.put("snapshotId", t.getSnapshotId());
        m.put("startedAt", t.getStartedAt());
        m.put("finishedAt", t.getFinishedAt());
        m.put("status", t.getStatus());
        m.put("offen", offen);
        m.put("files", t.getFiles());
        m.put("bytes", t.getBytes());
        m.put("expectedFiles", t.getExpectedFiles());
        m.put("expectedBytes", t.getExpectedBytes());
        m.put("durationSeconds", t.getDurationSeconds());
        m.put("triggeredBy", t.getTriggeredBy());
        m.put("error", t.getError());
        return m;
    }
}
