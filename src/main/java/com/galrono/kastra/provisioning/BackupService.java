/*
 * Runs backups, restores, repository checks and restore tests for subscriptions by turning
 * database state into argument maps for commands sent to an agent on a node. Most public
 * operations follow one pattern. A transactional preparation method, always reached through the
 * self proxy, checks access and builds an Auftrag value. The agent call then runs with no open
 * transaction. Where a result is kept, a second transactional method writes it into a BackupRun,
 * RestoreTest or StorageTarget row found by the value's zeileId. Repository location and
 * credentials always come from a StorageTarget through repositoryBase and repoArgs.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.BackupPolicy;
import com.galrono.kastra.domain.BackupRun;
import com.galrono.kastra.domain.DbInstance;
import com.galrono.kastra.domain.MailArchiv;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.Mailbox;
import com.galrono.kastra.domain.RestoreTest;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.StorageTarget;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.BackupPolicyRepository;
import com.galrono.kastra.repo.BackupRunRepository;
import com.galrono.kastra.repo.DbInstanceRepository;
import com.galrono.kastra.repo.MailArchivRepository;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.repo.MailboxRepository;
import com.galrono.kastra.repo.RestoreTestRepository;
import com.galrono.kastra.repo.StorageTargetRepository;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.util.Hashing;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sicherungen, Wiederherstellungen und Rückspieltests der Subscriptions.
 *
 * <p>Die Aufrufe an den Agenten laufen außerhalb einer Transaktion: vorbereitet und abgeschlossen
 * wird jeweils über den eigenen Proxy ({@code self}) in eigenen Transaktionen.
 */
@Service
public class BackupService {

    private static final Logger log = LoggerFactory.getLogger(BackupService.class);

    /** Unterverzeichnis im Heimatverzeichnis, in das die Datenbank-Dumps gelegt werden. */
    private static final String DUMP_DIR = ".kastra-sicherung";

    private final BackupPolicyRepository policies;
    private final ObjectProvider<BackupService> self;
    private final BackupRunRepository runs;
    private final RestoreTestRepository restoreTests;
    private final StorageTargetRepository storageTargets;
    private final SubscriptionRepository subscriptions;
    private final DbInstanceRepository datenbanken;
    private final MailDomainRepository mailDomains;
    private final MailboxRepository mailboxes;
    private final MailArchivRepository mailArchive;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;
    private final AccessScope scope;
    private final AlertService alerts;
    /**
     * Reads the JSON answers that the agent returns as payload bytes; the default mapper
     * configuration is used.
     */
    private final ObjectMapper json = new ObjectMapper();

    public BackupService(BackupPolicyRepository policies, BackupRunRepository runs,
            RestoreTestRepository restoreTests, StorageTargetRepository storageTargets,
            SubscriptionRepository subscriptions, DbInstanceRepository datenbanken,
            MailDomainRepository mailDomains, MailboxRepository mailboxes,
            MailArchivRepository mailArchive, ApplyService apply, AuditService audit,
            CurrentUser currentUser, AccessScope scope, AlertService alerts, ObjectProvider<BackupService> self) {
        this.policies = policies;
        this.alerts = alerts;
        this.self = self;
        this.runs = runs;
        this.restoreTests = restoreTests;
        this.storageTargets = storageTargets;
        this.subscriptions = subscriptions;
        this.datenbanken = datenbanken;
        this.mailDomains = mailDomains;
        this.mailboxes = mailboxes;
        this.mailArchive = mailArchive;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
        this.scope = scope;
    }

    // ---------------------------------------------------------------- Policy

    /** Legt die Sicherungsregel an oder ändert sie. {@code null}-Felder bleiben unverändert. */
    @Transactional
    public BackupPolicy upsertPolicy(long subscriptionId, String schedule,
            Integer keepDaily, Integer keepWeekly, Integer keepMonthly,
            List<String> excludes, Long storageTargetId, Boolean enabled, Boolean datenbankenSichern) {
        // An unknown subscription id fails with NOT_FOUND before the scope check and before any
        // policy is read or created.
        Subscription sub = subscriptions.findById(subscriptionId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Die Subscription existiert nicht."));
        scope.require(sub);

        // A new policy receives only its subscription and a random 32-character repository
        // password here. This method never sets the password again, so later changes to the
        // schedule or the target leave existing snapshots readable with the same password.
        BackupPolicy policy = policies.findBySubscriptionId(subscriptionId).orElseGet(() -> {
            BackupPolicy fresh = new BackupPolicy();
            fresh.setSubscription(sub);
            // Das Repository-Kennwort entsteht einmal pro Subscription, zufällig erzeugt.
            fresh.setRepositoryPassword(Hashing.randomToken(32));
            return fresh;
        });

        // A null or blank schedule keeps the stored value. A given schedule is stored trimmed, so
        // " 0 3 * * * " becomes "0 3 * * *".
        if (schedule != null && !schedule.isBlank()) {
            policy.setSchedule(schedule.trim());
        }
        if (keepDaily != null) {
            policy.setKeepDaily(keepDaily);
        }
        if (keepWeekly != null) {
            policy.setKeepWeekly(keepWeekly);
        }
        if (keepMonthly != null) {
            policy.setKeepMonthly(keepMonthly);
        }
        // An empty list is not null, so it replaces the patterns with an empty array and clears
        // every exclude. Only null leaves the patterns unchanged.
        if (excludes != null) {
            policy.setExcludePatterns(excludes.toArray(String[]::new));
        }
        if (storageTargetId != null) {
            StorageTarget ziel = storageTargets.findById(storageTargetId).orElseThrow(
                    () -> KastraException.of(ErrorCode.NOT_FOUND, "Das Sicherungsziel existiert nicht."));
            // Ein Ziel gehört zu genau einem Node; es muss der Node der Subscription sein.
            Server node = sub.getServer();
            // Refused when the subscription has no node, when the target has no node, or when the
            // two ids differ. For example, a subscription on node 3 with a target on node 5 throws
            // here, before save is reached.
            if (node == null || ziel.getServer() == null
                    || !ziel.getServer().getId().equals(node.getId())) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "Das Sicherungsziel gehört zu einem anderen Node. Es wurde nichts geändert.")
                        .hint("Wähle ein Ziel, das auf dem Node dieser Subscription liegt.");
            }
            policy.setStorageTarget(ziel);
        }
        if (enabled != null) {
            policy.setEnabled(enabled);
        }
        if (datenbankenSichern != null) {
            policy.setDatenbankenSichern(datenbankenSichern);
        }

        // The save and the audit entry come only after every check has passed. The audit text
        // shows the resulting schedule, which may be the unchanged old one.
        policy = policies.save(policy);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "BACKUP_POLICY",
                "subscription", String.valueOf(subscriptionId), "OK",
                "Zeitplan " + policy.getSchedule());
        return policy;
    }

    /** Startet eine Sicherung sofort. Blockiert, bis der Lauf fertig ist. */
    public BackupRun runNow(long subscriptionId) {
        return runNow(subscriptionId, false);
    }

    /** Wie {@link #runNow(long)}, mit dem {@code force}-Schalter für den Agenten. */
    public BackupRun runNow(long subscriptionId, boolean force) {
        // The policy is loaded through the proxy in its own read-only transaction, together with
        // the scope check. execute then runs outside any transaction and blocks until the agent
        // answers.
        return execute(self.getObject().policyFuerLauf(subscriptionId), force);
    }

    /** Prüft die Rechte an der Subscription und lädt ihre Sicherungsregel für einen manuellen Lauf. */
    @Transactional(readOnly = true)
    public BackupPolicy policyFuerLauf(long subscriptionId) {
        // A missing subscription is handed to scope.require as null instead of raising NOT_FOUND
        // here.
        Subscription sub = subscriptions.findById(subscriptionId).orElse(null);
        scope.require(sub);
        return policies.findBySubscriptionId(subscriptionId).orElseThrow(() ->
                KastraException.of(ErrorCode.NOT_FOUND, "Für diese Subscription ist keine Sicherung eingerichtet.")
                        .hint("Lege zuerst einen Zeitplan an."));
    }

    /** Alles, was ein Lauf über sich selbst wissen muss – als Wert, ohne einen Zugriff auf die DB. */
    record Auftrag(long serverId, long subscriptionId, long zeileId,
                   Map<String, String> args, List<String> datenbanken) {
        /**
         * This shorthand is for jobs that dump no databases; only laufVorbereiten passes a list of
         * names. The meaning of zeileId depends on the caller: a BackupRun id for backups, a
         * RestoreTest id for restore tests, a StorageTarget id for storage tests, and 0 where no
         * row is written.
         */
        Auftrag(long serverId, long subscriptionId, long zeileId, Map<String, String> args) {
            this(serverId, subscriptionId, zeileId, args, List.of());
        }
    }

    /** Führt eine Sicherung aus – manuell ({@link #runNow}) oder durch den Scheduler. */
    public BackupRun execute(BackupPolicy policy) {
        // Only policy.getId() is read from the argument, because laufVorbereiten and the runs on
        // other nodes reload the policy in their own transactions.
        return execute(policy, false);
    }

    /** Führt eine Sicherung aus; {@code force} wird an den Agenten durchgereicht. */
    public BackupRun execute(BackupPolicy policy, boolean force) {
        // One command id ties the BackupRun row to the agent call, so fortschritt can find the row
        // by this id while the agent is still running.
        String commandId = UUID.randomUUID().toString();
        // Keine Connection während des Laufs: vorbereiten liest, der Lauf dauert,
        // abschließen schreibt – die Session liegt nie über einem Agentenaufruf.
        Auftrag auftrag = self.getObject().laufVorbereiten(policy.getId(), commandId, force);
        BackupRun ergebnis;
        // A failing database dump is handled by the catch blocks below. In that case the home
        // backup command is never sent and the run row is marked as failed.
        try {
            // Datenbank-Dumps vor dem Lauf ziehen, damit sie mitgesichert werden
            datenbankenAbziehen(auftrag);
            // The same command id as in the run row is passed to the agent. The answer payload is
            // decoded as UTF-8 and is expected to be JSON for laufAbschliessen.
            String payload = apply.run(auftrag.serverId(), CommandType.COMMAND_BACKUP_RUN, auftrag.args(),
                    ByteString.EMPTY, 3600, commandId).getPayload().toString(StandardCharsets.UTF_8);
            // Success is recorded before the other nodes run, so the home run keeps SUCCEEDED even
            // if a later node fails.
            ergebnis = self.getObject().laufAbschliessen(auftrag, payload, null);
        } catch (KastraException e) {
            // A known error stores its message plus detail on the run. After the other nodes have
            // had their turn, the original exception is rethrown unchanged; their own errors
            // remain only in their run rows.
            self.getObject().laufAbschliessen(auftrag, null, e.getMessage() + (e.detail() == null ? "" : "\n" + e.detail()));
            // Die anderen Nodes sind von der Heim-Sicherung nicht abhängig
            postfaecherAufAnderenNodes(policy.getId(), force);
            throw e;
        } catch (Exception e) {
            // Any other exception is stored with its message only and then wrapped as
            // BACKUP_FAILED, with the original as cause and its message as detail.
            self.getObject().laufAbschliessen(auftrag, null, e.getMessage());
            postfaecherAufAnderenNodes(policy.getId(), force);
            throw KastraException.of(ErrorCode.BACKUP_FAILED, "Der Sicherungslauf ist fehlgeschlagen.")
                    .detail(e.getMessage()).cause(e);
        }
        // Example: the home run succeeds and node b fails. The method throws even though ergebnis
        // is already saved as SUCCEEDED, and the detail lists one line per failed node, such as
        // "b: <message>".
        List<String> fehler = postfaecherAufAnderenNodes(policy.getId(), force);
        if (!fehler.isEmpty()) {
            throw KastraException.of(ErrorCode.BACKUP_FAILED,
                    "Das Heimatverzeichnis ist gesichert, Postfächer auf einem anderen Node aber nicht.")
                    .hint("Sieh im Lauf des betroffenen Nodes nach; das Detail nennt ihn.")
                    .detail(String.join("\n", fehler));
        }
        return ergebnis;
    }

    /** Ein Lauf der Postfachsicherung auf einem anderen Node; der Node-Name dient den Fehlertexten. */
    record PostfachLauf(Auftrag auftrag, String commandId, String nodeName) {}

    /**
     * Sichert die {@code full}-Postfächer und Mail-Archive, die auf anderen Nodes als dem
     * Heimatverzeichnis liegen – je betroffenem Node mit Sicherungsziel ein Lauf. Ein Fehler auf
     * einem Node verhindert die Läufe der anderen nicht.
     *
     * @return Fehlertexte, je Node eine Zeile
     */
    private List<String> postfaecherAufAnderenNodes(long policyId, boolean force) {
        List<String> fehler = new ArrayList<>();
        List<PostfachLauf> laeufe;
        try {
            // All node runs are prepared in one transaction. If that fails, no node runs, and its
            // single message is returned as the only error line, without a node name.
            laeufe = self.getObject().postfachLaeufeVorbereiten(policyId, force);
        } catch (RuntimeException e) {
            log.error("Postfachsicherung fuer Regel {} nicht vorzubereiten", policyId, e);
            fehler.add(e.getMessage());
            return fehler;
        }
        // Nodes are processed one after another. Every exception is caught per node, so one node's
        // error never stops the loop, and each run row is closed either as success or as failure.
        for (PostfachLauf lauf : laeufe) {
            try {
                String payload = apply.run(lauf.auftrag.serverId(), CommandType.COMMAND_BACKUP_RUN,
                        lauf.auftrag.args(), ByteString.EMPTY, 3600, lauf.commandId).getPayload()
                        .toString(StandardCharsets.UTF_8);
                // The returned row is not used here; a failure is reported only through the list
                // of texts.
                self.getObject().laufAbschliessen(lauf.auftrag, payload, null);
            } catch (KastraException e) {
                String text = e.getMessage() + (e.detail() == null ? "" : "\n" + e.detail());
                self.getObject().laufAbschliessen(lauf.auftrag, null, text);
                fehler.add(lauf.nodeName + ": " + text);
            } catch (Exception e) {
                self.getObject().laufAbschliessen(lauf.auftrag, null, e.getMessage());
                fehler.add(lauf.nodeName + ": " + e.getMessage());
            }
        }
        return fehler;
    }

    /** Legt für jeden Node mit Postfächern außer dem eigenen, der ein Sicherungsziel hat, einen Lauf an. */
    @Transactional
    public List<PostfachLauf> postfachLaeufeVorbereiten(long policyId, boolean force) {
        // The policy is reloaded by id because the caller holds only the id and no session.
        BackupPolicy policy = policies.findById(policyId).orElseThrow(() ->
                KastraException.of(ErrorCode.NOT_FOUND, "Für diese Subscription ist keine Sicherung eingerichtet."));
        Subscription sub = policy.getSubscription();
        // This is null when the subscription has no node. No key then equals it, so every node
        // with mail paths gets its own run.
        Long eigenerNode = sub.getServer() == null ? null : sub.getServer().getId();

        List<PostfachLauf> laeufe = new ArrayList<>();
        for (Map.Entry<Long, MailPfade> eintrag : mailPfadeJeNode(sub).entrySet()) {
            // The subscription's own node is skipped because laufVorbereiten already adds its mail
            // paths to the home run.
            if (eintrag.getKey().equals(eigenerNode)) continue;
            // Only the first storage target of a node is used. A node without a target is skipped
            // without an error here; umfang reports its paths as not backed up.
            StorageTarget ziel = storageTargets.findByServerId(eintrag.getKey()).stream().findFirst().orElse(null);
            if (ziel == null) continue;
            Server node = eintrag.getValue().node();
            String commandId = UUID.randomUUID().toString();
            // The row is saved now, in this transaction, so it has an id before the agent call and
            // laufAbschliessen can find it by zeileId.
            BackupRun run = new BackupRun();
            run.setPolicyId(policy.getId());
            run.setServerId(node.getId());
            run.setStartedAt(Instant.now());
            run.setCommandId(UUID.fromString(commandId));
            run = runs.save(run);
            Map<String, String> args = new LinkedHashMap<>();
            args.put("subscriptionId", String.valueOf(sub.getId()));
            args.put("repositoryPassword", policy.getRepositoryPassword());
            // All paths of this node are joined by commas. For example, one mailbox directory and
            // archive 7 give "/var/vmail/a.example,/var/lib/kastra/mailarchiv/7".
            args.put("path", String.join(",", eintrag.getValue().pfade()));
            args.put("excludes", "");                  // die Regel der Subscription gilt auf dem Heim-Node
            args.put("keepDaily", String.valueOf(policy.getKeepDaily()));
            args.put("keepWeekly", String.valueOf(policy.getKeepWeekly()));
            args.put("keepMonthly", String.valueOf(policy.getKeepMonthly()));
            args.put("dumpDir", "");                   // Datenbanken werden am Heim-Node gesichert
            args.put("force", String.valueOf(force));
            // The repository keys come from this node's target, but the repository name still ends
            // in sub-<subscription id> and the password is the policy's. Each node therefore holds
            // a repository for the same subscription on its own target.
            args.putAll(repoArgs(policy, ziel));
            // The hostname is used only as the prefix of this node's error lines in
            // postfaecherAufAnderenNodes.
            laeufe.add(new PostfachLauf(new Auftrag(node.getId(), sub.getId(), run.getId(), args), commandId, node.getHostname()));
        }
        return laeufe;
    }

    /** Die Maildomains der Subscription im {@code full}-Modus, nach Name sortiert. */
    private List<MailDomain> gesicherteMaildomains(Subscription sub) {
        // The mode must equal "full" exactly. Sorting by name fixes the order of mail paths per
        // node and of the rows in umfang and postfaecher.
        return mailDomains.findBySubscriptionId(sub.getId()).stream()
                .filter(d -> "full".equals(d.getMode()))
                .sorted(Comparator.comparing(MailDomain::getName))
                .toList();
    }

    /** Was ein Node der Postfachsicherung beisteuert: er selbst und seine Postfachpfade. */
    record MailPfade(Server node, List<String> pfade) {}

    /**
     * Sichert ein Mail-Archiv in ein eigenes Repository auf dem Ziel des Archiv-Nodes, mit
     * eigenem Kennwort und fester Aufbewahrung.
     *
     * @return {@code false}, wenn auf dem Node kein Ziel eingerichtet ist
     */
    public boolean archivSichern(long archivId) {
        // Unlike execute, no run row is written and the agent's answer is not read. An exception
        // from apply.run reaches the caller as it is thrown.
        Auftrag auftrag = self.getObject().archivSicherungVorbereiten(archivId);
        if (auftrag == null) return false;
        apply.run(auftrag.serverId(), CommandType.COMMAND_BACKUP_RUN,
                auftrag.args(), ByteString.EMPTY, 3600, UUID.randomUUID().toString());
        return true;
    }

    /** Vorbereitung eines Archiv-Laufs. Ohne Ziel auf dem Node {@code null}. */
    @Transactional
    public Auftrag archivSicherungVorbereiten(long archivId) {
        MailArchiv archiv = mailArchive.findById(archivId).orElseThrow(() ->
                KastraException.of(ErrorCode.NOT_FOUND, "Dieses Mail-Archiv gibt es nicht."));
        StorageTarget ziel = storageTargets.findByServerId(archiv.getServer().getId())
                .stream().findFirst().orElse(null);
        if (ziel == null) return null;
        // The archive's own password is created only on its first backup and then saved, so later
        // runs open the same repository.
        if (archiv.getSicherungKennwort() == null || archiv.getSicherungKennwort().isBlank()) {
            archiv.setSicherungKennwort(Hashing.randomToken(32));
            mailArchive.save(archiv);
        }

        // Das Archiv bekommt ein eigenes Repository, benannt nach dem Tag.
        String tag = "mailarchiv-" + archiv.getId();
        Map<String, String> args = new LinkedHashMap<>();
        // A subscriptionId of "0" and a zeileId of 0 mark a job that is tied to no subscription
        // and writes no row.
        args.put("subscriptionId", "0");
        args.put("tag", tag);
        args.put("repositoryPassword", archiv.getSicherungKennwort());
        args.put("path", archivPfad(archiv));
        args.put("excludes", "");
        // Retention is fixed at 7 daily, 4 weekly and 12 monthly snapshots and does not take any
        // policy's values.
        args.put("keepDaily", "7");
        args.put("keepWeekly", "4");
        args.put("keepMonthly", "12");
        args.put("dumpDir", "");
        args.put("force", "false");
        args.put("storageType", nz(ziel.getType()));
        String basis = repositoryBase(ziel);
        // Example: base "/backup/kunden" and archive 5 give "/backup/kunden/mailarchiv-5"; a blank
        // base gives "/backup/mailarchiv-5".
        args.put("repository", (basis.isBlank() ? "/backup" : basis) + "/" + tag);
        // Credential keys are sent only for S3 targets; the other types carry their access data in
        // argsOf, which this job does not use.
        if ("s3".equals(ziel.getType())) {
            args.put("s3AccessKey", nz(ziel.getS3AccessKey()));
            args.put("s3SecretKey", nz(ziel.getS3SecretKey()));
        }
        return new Auftrag(archiv.getServer().getId(), 0L, 0L, args);
    }

    /** Die zu sichernden Postfach- und Archivpfade der Subscription, nach Node gruppiert. */
    private Map<Long, MailPfade> mailPfadeJeNode(Subscription sub) {
        // Example: a.example on node 1, b.example on node 2, and archive 7 on node 2 give {1:
        // [/var/vmail/a.example], 2: [/var/vmail/b.example, /var/lib/kastra/mailarchiv/7]}.
        Map<Long, MailPfade> out = new LinkedHashMap<>();
        for (MailDomain d : gesicherteMaildomains(sub)) {
            if (d.getServer() != null) {
                // The first domain seen on a node creates that node's entry. Node order in the
                // LinkedHashMap therefore follows the sorted domain names, and full-mode domains
                // without a node are left out.
                out.computeIfAbsent(d.getServer().getId(), k -> new MailPfade(d.getServer(), new ArrayList<>()))
                        .pfade().add(postfachPfad(d));
            }
        }
        // Archives are collected for every domain of the subscription, not only for full-mode
        // ones. An archive whose node already has mailbox paths is added to that node's list.
        for (MailDomain d : mailDomains.findBySubscriptionId(sub.getId())) {
            mailArchive.findByMailDomainId(d.getId()).ifPresent(a ->
                    out.computeIfAbsent(a.getServer().getId(), k -> new MailPfade(a.getServer(), new ArrayList<>()))
                            .pfade().add(archivPfad(a)));
        }
        return out;
    }

    /**
     * The archive directory is named after the archive id, so archive 7 gives
     * /var/lib/kastra/mailarchiv/7. The same string is used for backups and for umfang.
     */
    static String archivPfad(MailArchiv a) {
        return "/var/lib/kastra/mailarchiv/" + a.getId();
    }

    /**
     * The mailbox directory is named after the domain, so a.example gives /var/vmail/a.example.
     */
    static String postfachPfad(MailDomain d) {
        return "/var/vmail/" + d.getName();
    }

    /** Was eine Sicherung der Subscription umfasst und ob es jeweils gesichert wird. */
    @Transactional(readOnly = true)
    public List<Map<String, Object>> umfang(Subscription sub) {
        // Every entry is a map with art, pfad, serverId, serverName and gesichert; grund is added
        // only when gesichert is false.
        List<Map<String, Object>> liste = new ArrayList<>();
        Long eigenerNode = sub.getServer() == null ? null : sub.getServer().getId();

        Map<String, Object> heim = new LinkedHashMap<>();
        heim.put("art", "heimatverzeichnis");
        heim.put("pfad", sub.getHomeDir());
        heim.put("serverId", eigenerNode);
        heim.put("serverName", sub.getServer() == null ? null : sub.getServer().getHostname());
        // The home directory is always reported as backed up, without looking at any storage
        // target.
        heim.put("gesichert", true);
        liste.add(heim);

        for (MailDomain d : gesicherteMaildomains(sub)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("art", "postfaecher");
            m.put("domain", d.getName());
            m.put("pfad", postfachPfad(d));
            m.put("serverId", d.getServer() == null ? null : d.getServer().getId());
            m.put("serverName", d.getServer() == null ? null : d.getServer().getHostname());
            // There are three cases. No node gives false. Another node without a target gives
            // false. The own node, or another node with a target, gives true.
            if (d.getServer() == null) {
                m.put("gesichert", false);
                m.put("grund", "Die Maildomain ist keinem Node zugeordnet.");
            } else if (!d.getServer().getId().equals(eigenerNode)
                    && storageTargets.findByServerId(d.getServer().getId()).isEmpty()) {
                m.put("gesichert", false);
                m.put("grund", "Die Postfächer liegen auf " + d.getServer().getHostname()
                        + " und werden nicht gesichert: dort ist kein Sicherungsziel eingerichtet.");
            } else {
                m.put("gesichert", true);
            }
            liste.add(m);
        }

        // Archives are listed for every domain and follow the same rule as mailboxes. The
        // archive's node is read without a null check, so every archive is expected to have a
        // node.
        for (MailDomain d : mailDomains.findBySubscriptionId(sub.getId())) {
            mailArchive.findByMailDomainId(d.getId()).ifPresent(a -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("art", "mailarchiv");
                m.put("domain", d.getName());
                m.put("pfad", archivPfad(a));
                m.put("serverId", a.getServer().getId());
                m.put("serverName", a.getServer().getHostname());
                boolean gesichert = a.getServer().getId().equals(eigenerNode)
                        || !storageTargets.findByServerId(a.getServer().getId()).isEmpty();
                m.put("gesichert", gesichert);
                if (!gesichert) {
                    m.put("grund", "Das Mail-Archiv liegt auf " + a.getServer().getHostname()
                            + " und wird nicht gesichert: dort ist kein Sicherungsziel eingerichtet.");
                }
                liste.add(m);
            });
        }
        return liste;
    }

    /** Zieht die Dumps der Datenbanken des Auftrags ins Dump-Verzeichnis, falls eines gesetzt ist. */
    private void datenbankenAbziehen(Auftrag auftrag) {
        // An empty dumpDir means that there are no databases. laufVorbereiten leaves it empty
        // exactly when its name list is empty, and the runs on other nodes always pass it empty.
        String verzeichnis = auftrag.args().get("dumpDir");
        if (verzeichnis == null || verzeichnis.isBlank()) return;
        // Dumps run one by one, and the first failure throws, so later databases are not dumped
        // and the backup is not started. Example: dumpDir /home/a/.kastra-sicherung and database
        // shop write /home/a/.kastra-sicherung/shop.sql, the path that einspielenVorbereiten reads
        // back.
        for (String name : auftrag.datenbanken()) {
            apply.run(auftrag.serverId(), CommandType.COMMAND_DB_DUMP,
                    Map.of("database", name, "path", verzeichnis + "/" + name + ".sql"), 3600);
        }
    }

    /** Legt die Laufzeile an und stellt den Auftrag für die Sicherung am Node der Subscription zusammen. */
    @Transactional
    public Auftrag laufVorbereiten(long policyId, String commandId, boolean force) {
        BackupPolicy policy = policies.findById(policyId).orElseThrow(() ->
                KastraException.of(ErrorCode.NOT_FOUND, "Für diese Subscription ist keine Sicherung eingerichtet."));
        Subscription sub = policy.getSubscription();

        // Ohne Node gibt es nichts zu sichern
        Server server = requireServer(sub);

        // The row is saved before the agent call, so its id can go into the Auftrag. startedAt is
        // the time of preparation, not the moment the agent starts.
        BackupRun run = new BackupRun();
        run.setPolicyId(policy.getId());
        run.setServerId(server.getId());
        run.setStartedAt(Instant.now());
        run.setCommandId(UUID.fromString(commandId));
        run = runs.save(run);

        // Database names are listed only when the policy flag is set, and they are taken as
        // stored.
        List<String> dbNamen = policy.isDatenbankenSichern()
                ? datenbanken.findBySubscriptionId(sub.getId()).stream().map(DbInstance::getName).toList()
                : List.of();
        // Example: home /home/a with at least one database gives /home/a/.kastra-sicherung;
        // without databases the value is empty, and datenbankenAbziehen then skips the dumps.
        String dumpDir = dbNamen.isEmpty() ? "" : sub.getHomeDir() + "/" + DUMP_DIR;
        // Heimatverzeichnis und die Postfächer auf DIESEM Node; die anderen Nodes holt
        // {@link #postfachLaeufeVorbereiten}.
        List<String> pfade = new ArrayList<>();
        pfade.add(sub.getHomeDir());
        // Only the mail paths of the subscription's own node are added here. Example: /home/a plus
        // /var/vmail/a.example gives path "/home/a,/var/vmail/a.example".
        MailPfade mail = mailPfadeJeNode(sub).get(server.getId());
        if (mail != null) pfade.addAll(mail.pfade());
        // Map.of accepts at most ten pairs and rejects null values, so the password and the
        // exclude patterns must be set. Copying into a LinkedHashMap makes the later put calls
        // possible; the order of these first seven keys is still not fixed.
        Map<String, String> args = new LinkedHashMap<>(Map.of(
                "subscriptionId", String.valueOf(sub.getId()),
                "repositoryPassword", policy.getRepositoryPassword(),
                "path", String.join(",", pfade),
                "excludes", String.join(",", policy.getExcludePatterns()),
                "keepDaily", String.valueOf(policy.getKeepDaily()),
                "keepWeekly", String.valueOf(policy.getKeepWeekly()),
                "keepMonthly", String.valueOf(policy.getKeepMonthly())));
        args.put("dumpDir", dumpDir);   // "" = keine Datenbanken
        args.put("force", String.valueOf(force));

        // withRepo adds the storage keys of the policy's target, which is the explicit one or else
        // the first on the node, and the database names travel along for datenbankenAbziehen.
        return new Auftrag(server.getId(), sub.getId(), run.getId(), withRepo(policy, args), dbNamen);
    }

    /** Nimmt einen Fortschrittsbericht eines laufenden Sicherungslaufs in eigener Transaktion auf. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void fortschritt(String commandId, long dateien, long dateienGesamt,
                            long bytes, long bytesGesamt, String aktuell) {
        // This runs in a fresh transaction separate from any caller's. A command id that is not a
        // valid UUID is ignored without an error, and so is an id with no matching row.
        UUID kennung;
        try {
            kennung = UUID.fromString(commandId);
        } catch (IllegalArgumentException e) {
            return;
        }
        runs.findByCommandId(kennung).ifPresent(run -> {
            // Nur laufende Sicherungen nehmen Fortschritt an
            if (!"RUNNING".equals(run.getStatus())) return;
            run.setDateienFertig(dateien);
            // A total of zero or less is stored as null, meaning unknown; for example, 120 files
            // with a total of 0 keep the count and clear the total.
            run.setDateienGesamt(dateienGesamt > 0 ? dateienGesamt : null);
            run.setBytesFertig(bytes);
            run.setBytesGesamt(bytesGesamt > 0 ? bytesGesamt : null);
            // The current file is first made relative to the home directory and then cut to its
            // last 500 characters.
            run.setAktuelleDatei(kuerzen(amHeimatverzeichnis(run, aktuell)));
            run.setFortschrittAm(Instant.now());
            runs.save(run);
        });
    }

    /** Gibt den Pfad relativ zum Heimatverzeichnis der Subscription wieder, wenn er darunter liegt. */
    private String amHeimatverzeichnis(BackupRun run, String pfad) {
        // Null or blank input is returned unchanged. Each call costs one policy lookup, because
        // the row holds only the policy id.
        if (pfad == null || pfad.isBlank()) return pfad;
        String heim = policies.findById(run.getPolicyId())
                .map(BackupPolicy::getSubscription).map(Subscription::getHomeDir).orElse(null);
        if (heim == null || heim.isBlank() || !pfad.startsWith(heim)) return pfad;
        // Example: home /home/a and path /home/a/www/index.php give www/index.php; a path outside
        // the home directory is returned as given.
        String rest = pfad.substring(heim.length());
        return rest.startsWith("/") ? rest.substring(1) : rest;
    }

    private static String kuerzen(String pfad) {
        // Blank input gives null, so the stored current file is cleared. A 620-character path
        // keeps its last 500 characters, which is where the file name sits.
        if (pfad == null || pfad.isBlank()) return null;
        // Behält die letzten 500 Zeichen
        return pfad.length() <= 500 ? pfad : pfad.substring(pfad.length() - 500);
    }

    /** Schreibt das Ergebnis einer Sicherung, die am Node schon gelaufen ist. */
    @Transactional
    public BackupRun laufAbschliessen(Auftrag auftrag, String payload, String fehler) {
        // The row is reloaded by zeileId in this transaction. The Auftrag holds only ids and
        // strings, so no session spans the agent call.
        BackupRun run = runs.findById(auftrag.zeileId())
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Der Sicherungslauf ist verschwunden."));
        if (fehler == null) {
            try {
                // A missing numeric field reads as 0 and a missing snapshotId as null; a missing
                // or blank protokoll is stored as null.
                JsonNode node = json.readTree(payload);
                run.setSnapshotId(node.path("snapshotId").asText(null));
                run.setFilesNew(node.path("filesNew").asLong());
                run.setFilesChanged(node.path("filesChanged").asLong());
                run.setBytesAdded(node.path("bytesAdded").asLong());
                run.setProtokoll(leerAlsNull(node.path("protokoll").asText(null)));
                run.setStatus("SUCCEEDED");
            } catch (Exception e) {
                run.setStatus("FAILED");
                // Der Payload wird vollständig angehängt
                run.setError("Antwort des Nodes nicht lesbar: " + e.getMessage() + "\n" + payload);
            }
        } else {
            // A given error fills both error and protokoll, so the log view shows it as well.
            run.setStatus("FAILED");
            run.setError(fehler);
            run.setProtokoll(fehler);
        }
        // The finish time is set on every path, whether the result is success, an unreadable
        // answer or a reported error.
        run.setFinishedAt(Instant.now());
        // The actor is whatever currentUser yields, with usernameOrSystem for the name. The text
        // is the snapshot id on success and the stored error otherwise.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "BACKUP_RUN", "subscription",
                String.valueOf(auftrag.subscriptionId()), "SUCCEEDED".equals(run.getStatus()) ? "OK" : "FAILED",
                "SUCCEEDED".equals(run.getStatus()) ? "Snapshot " + run.getSnapshotId() : run.getError());
        return runs.save(run);
    }

    /** Alle Snapshots der Sicherung als JSON, wie der Agent sie liefert. */
    public String snapshots(long subscriptionId) {
        return snapshots(subscriptionId, null);
    }

    /**
     * Wie {@link #snapshots(long)}, aber gegen die Ablage des angegebenen Nodes;
     * {@code null} meint die der Subscription.
     */
    public String snapshots(long subscriptionId, Long serverId) {
        // Preparation checks access and chooses the node. The agent's answer is returned as an
        // unparsed JSON string.
        Auftrag auftrag = self.getObject().snapshotsVorbereiten(subscriptionId, serverId);
        return apply.run(auftrag.serverId(),
                CommandType.COMMAND_BACKUP_SNAPSHOTS, auftrag.args(), 120)
                .getPayload().toString(StandardCharsets.UTF_8);
    }

    /** {@link #snapshotsVorbereiten(long, Long)} gegen die Ablage der Subscription selbst. */
    @Transactional(readOnly = true)
    public Auftrag snapshotsVorbereiten(long subscriptionId) {
        return snapshotsVorbereiten(subscriptionId, null);
    }

    /** Stellt den Auftrag für die Snapshot-Liste gegen die Ablage von {@link #ablageAuf} zusammen. */
    @Transactional(readOnly = true)
    public Auftrag snapshotsVorbereiten(long subscriptionId, Long serverId) {
        BackupPolicy policy = requirePolicyVisible(subscriptionId);
        Ablage ablage = ablageAuf(policy, serverId);
        Map<String, String> args = new LinkedHashMap<>(Map.of(
                "subscriptionId", String.valueOf(subscriptionId),
                "repositoryPassword", policy.getRepositoryPassword()));
        // The keys come from the target of the chosen node, so on another node the same sub-<id>
        // repository is opened on that node's storage with the policy's password.
        args.putAll(repoArgs(policy, ablage.ziel()));
        return new Auftrag(ablage.serverId(), subscriptionId, 0L, args);
    }

    /** Der Node, auf dem eine Ablage liegt, und sein Sicherungsziel. */
    record Ablage(long serverId, StorageTarget ziel) {}

    /**
     * Wo liegt die Ablage, die {@code serverId} meint?
     *
     * <p>Ohne {@code serverId} oder mit dem eigenen Node das Ziel der Subscription. Ein anderer
     * Node nur, wenn dort gesicherte Postfächer der Subscription liegen und ein Sicherungsziel
     * eingerichtet ist; sonst {@code NOT_FOUND}.
     */
    private Ablage ablageAuf(BackupPolicy policy, Long serverId) {
        Subscription sub = policy.getSubscription();
        // This throws NO_SERVER_ASSIGNED whenever the subscription has no node, even if serverId
        // names another node.
        Server eigener = requireServer(sub);
        if (serverId == null || serverId.equals(eigener.getId())) {
            // The own node uses zielFuer, which may return null; repoArgs then adds no storage
            // keys.
            return new Ablage(eigener.getId(), zielFuer(policy));
        }
        // Another node qualifies only if a full-mode domain of the subscription lives there; an
        // archive alone does not count. Example: subscription on node 1 with domains on nodes 1
        // and 4: serverId 4 passes and serverId 9 throws NOT_FOUND.
        boolean erlaubt = gesicherteMaildomains(sub).stream()
                .anyMatch(d -> d.getServer() != null && d.getServer().getId().equals(serverId));
        if (!erlaubt) {
            throw KastraException.of(ErrorCode.NOT_FOUND,
                    "Auf diesem Node liegt keine Sicherung dieser Subscription.");
        }
        // Only the first target of that node is used, the same one that postfachLaeufeVorbereiten
        // backs up to.
        StorageTarget ziel = storageTargets.findByServerId(serverId).stream().findFirst().orElseThrow(() ->
                KastraException.of(ErrorCode.NOT_FOUND,
                        "Auf diesem Node ist kein Sicherungsziel eingerichtet; dort liegt keine Sicherung.")
                        .hint("Richte am Node ein Sicherungsziel ein; der nächste Lauf sichert die Postfächer dann dort."));
        return new Ablage(serverId, ziel);
    }

    /** Die Postfächer der gesicherten Maildomains der Subscription. */
    @Transactional(readOnly = true)
    public List<Map<String, Object>> postfaecher(long subscriptionId) {
        // Each row holds the mailbox id, the address localPart@domain and the domain's node. Rows
        // follow the domain names and, within a domain, the local-part order of the repository
        // query.
        BackupPolicy policy = requirePolicyVisible(subscriptionId);
        List<Map<String, Object>> liste = new ArrayList<>();
        for (MailDomain d : gesicherteMaildomains(policy.getSubscription())) {
            for (Mailbox box : mailboxes.findByMailDomainIdOrderByLocalPart(d.getId())) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", box.getId());
                m.put("adresse", box.getLocalPart() + "@" + d.getName());
                m.put("serverId", d.getServer() == null ? null : d.getServer().getId());
                m.put("serverName", d.getServer() == null ? null : d.getServer().getHostname());
                liste.add(m);
            }
        }
        return liste;
    }

    /** Holt ein Postfach aus einem Snapshot in einen neuen Ordner des Postfachs zurück. */
    public Map<String, Object> postfachWiederherstellen(long subscriptionId, String snapshotId,
                                                        long mailboxId, String ordner, String ziel) {
        // Checking and argument assembly run in a read-only transaction. The address below is
        // rebuilt from the prepared arguments, so it uses the stored local part and domain name.
        Auftrag auftrag = self.getObject().postfachWiederherstellenVorbereiten(
                subscriptionId, snapshotId, mailboxId, ordner, ziel);
        String adresse = auftrag.args().get("localPart") + "@" + auftrag.args().get("domain");
        try {
            JsonNode antwort = json.readTree(apply.run(auftrag.serverId(),
                    CommandType.COMMAND_BACKUP_POSTFACH_RESTORE, auftrag.args(), 3600)
                    .getPayload().toString(StandardCharsets.UTF_8));
            audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "BACKUP_POSTFACH_RESTORE",
                    "mailbox", String.valueOf(mailboxId), "OK",
                    "Postfach " + adresse + " aus Snapshot " + snapshotId + " in Ordner „" + ziel + "“ zurückgeholt");
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("adresse", adresse);
            m.put("ziel", ziel);
            // The count is -1 when the answer has no nachrichten field.
            m.put("nachrichten", antwort.path("nachrichten").asInt(-1));
            return m;
        } catch (KastraException e) {
            // An agent error is audited as FAILED and then rethrown unchanged.
            audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "BACKUP_POSTFACH_RESTORE",
                    "mailbox", String.valueOf(mailboxId), "FAILED",
                    "Postfach " + adresse + " aus Snapshot " + snapshotId + ": " + e.getMessage());
            throw e;
        } catch (JsonProcessingException e) {
            // An unreadable answer becomes RESTORE_FAILED after the agent call has already
            // finished.
            throw KastraException.of(ErrorCode.RESTORE_FAILED, "Die Antwort des Nodes war nicht lesbar.")
                    .detail(e.getMessage());
        }
    }

    /** Erlaubte Form einer Snapshot-Kennung. */
    private static final Pattern SNAPSHOT_ID = Pattern.compile("^[0-9a-f]{8,64}$");

    public static final String UMZUG_PRAEFIX = "domain-umzug-";

    private static final String MOUNT_POINT = "/backup";

    /**
     * Stellt den Auftrag zum Zurückholen eines Postfachs zusammen: das Postfach muss zur
     * Subscription gehören, seine Domain im {@code full}-Modus auf einem Node liegen, die
     * Snapshot-Kennung und der Name des Zielordners gültig sein.
     */
    @Transactional(readOnly = true)
    public Auftrag postfachWiederherstellenVorbereiten(long subscriptionId, String snapshotId,
                                                       long mailboxId, String ordner, String ziel) {
        BackupPolicy policy = requirePolicyVisible(subscriptionId);
        Subscription sub = policy.getSubscription();

        // Das Postfach muss zu dieser Subscription gehören
        Mailbox box = mailboxes.findById(mailboxId)
                .filter(b -> b.getMailDomain() != null && b.getMailDomain().getSubscription() != null
                        && b.getMailDomain().getSubscription().getId().equals(sub.getId()))
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Dieses Postfach gehört nicht zu dieser Subscription. Es wurde nichts zurückgeholt."));

        // After the ownership filter the mailbox has a domain, so domain is not null here.
        MailDomain domain = box.getMailDomain();
        if (!"full".equals(domain.getMode()) || domain.getServer() == null) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Diese Maildomain hat keine Postfächer auf einem Node. Es wurde nichts zurückgeholt.");
        }
        // The id must be 8 to 64 lowercase hex digits. "3fa2c91b" passes, while "latest",
        // "ABCD1234" and a seven-digit id are refused.
        if (snapshotId == null || !SNAPSHOT_ID.matcher(snapshotId).matches()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Die Kennung der Sicherung ist ungültig. Es wurde nichts zurückgeholt.");
        }
        // Ausgeschlossen sind Punkt, Schrägstrich, Backslash, Stern, Prozent, Anführungszeichen
        // und Steuerzeichen; höchstens 120 Zeichen.
        String name = ziel == null ? "" : ziel.trim();
        // Example: "Alt 2" passes; "Inbox.alt", "a/b", an empty or whitespace-only name, or a name
        // of 121 characters is refused. The trimmed name is what goes to the agent.
        if (name.isEmpty() || name.length() > 120
                || name.matches(".*[./\\\\*%\"\\p{Cntrl}].*")) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Der Name des neuen Ordners ist ungültig. Es wurde nichts zurückgeholt.")
                    .hint("Punkt, Schrägstrich, Stern, Prozent und Anführungszeichen trennen oder suchen Ordner; ohne sie geht es.");
        }

        // Ablage = der Node der Maildomain
        Ablage ablage = ablageAuf(policy, domain.getServer().getId());

        // ordner is sent trimmed, with null as an empty string. Only ziel is subject to the
        // character rule above.
        Map<String, String> args = new LinkedHashMap<>();
        args.put("subscriptionId", String.valueOf(subscriptionId));
        args.put("repositoryPassword", policy.getRepositoryPassword());
        args.put("snapshotId", snapshotId);
        args.put("domain", domain.getName());
        args.put("localPart", box.getLocalPart());
        args.put("ordner", ordner == null ? "" : ordner.trim());
        args.put("ziel", name);
        // The storage keys of the domain's node override nothing here, because none of the keys
        // above share their names.
        args.putAll(repoArgs(policy, ablage.ziel()));
        return new Auftrag(ablage.serverId(), subscriptionId, 0L, args);
    }

    /** Listet einen Pfad im Snapshot auf. */
    public String browse(long subscriptionId, String snapshotId, String path) {
        Auftrag auftrag = self.getObject().browseVorbereiten(subscriptionId, snapshotId, path);
        return apply.run(auftrag.serverId(),
                CommandType.COMMAND_BACKUP_BROWSE, auftrag.args(), 300)
                .getPayload().toString(StandardCharsets.UTF_8);
    }

    /** Stellt den Auftrag für die Durchsicht eines Snapshots zusammen. */
    @Transactional(readOnly = true)
    public Auftrag browseVorbereiten(long subscriptionId, String snapshotId, String path) {
        BackupPolicy policy = requirePolicyVisible(subscriptionId);
        Server server = requireServer(policy.getSubscription());
        // This always uses the subscription's own node and that node's target. Map.of rejects a
        // null snapshotId, while a null path is sent as an empty string.
        return new Auftrag(server.getId(), subscriptionId, 0L, withRepo(policy, Map.of(
                "subscriptionId", String.valueOf(subscriptionId),
                "repositoryPassword", policy.getRepositoryPassword(),
                "snapshotId", snapshotId,
                "path", path == null ? "" : path)));
    }

    /**
     * Akzeptiert nur Ziele unterhalb des Heimatverzeichnisses der Subscription.
     *
     * <p>Die Prüfung geschieht auf der normalisierten Form, damit kein {@code ../} aus dem
     * Heimatverzeichnis herausführt.
     */
    private static String pruefeZiel(String target, String homeDir) {
        // Example with home /home/a: " /home/a/x/../r " normalises to /home/a/r and passes,
        // /home/a/../b becomes /home/b and is refused, and /home/ab fails because the prefix check
        // adds a slash. The normalised form is what is returned.
        String ziel = Paths.get(target.trim()).normalize().toString();
        if (!ziel.equals(homeDir) && !ziel.startsWith(homeDir + "/")) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Das Ziel \"" + target + "\" liegt außerhalb des Verzeichnisses dieser Subscription. "
                                    + "Es wurde nichts wiederhergestellt.")
                    .hint("Wähle ein Ziel unterhalb von " + homeDir + ", oder stelle an den Originalort zurück.");
        }
        return ziel;
    }

    /** Spielt einen Datenbank-Dump aus einem Snapshot zurück in die Datenbank. */
    public Map<String, Object> datenbankEinspielen(long subscriptionId, String snapshotId, String database) {
        // Checks and arguments are prepared first in a read-only transaction; the restore itself
        // runs without one.
        Auftrag auftrag = self.getObject().einspielenVorbereiten(subscriptionId, snapshotId, database);
        String payload;
        try {
            payload = apply.run(auftrag.serverId(),
                    CommandType.COMMAND_BACKUP_DB_RESTORE, auftrag.args(), 3600)
                    .getPayload().toString(StandardCharsets.UTF_8);
        } catch (KastraException e) {
            // An agent error is audited as FAILED with the database and snapshot named, then
            // rethrown unchanged.
            audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "BACKUP_DB_RESTORE",
                    "subscription", String.valueOf(subscriptionId), "FAILED",
                    database + " aus " + snapshotId + ": " + e.getMessage());
            throw e;
        }
        // The success entry is written before the answer is read, so an unreadable answer still
        // leaves an OK entry.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "BACKUP_DB_RESTORE",
                "subscription", String.valueOf(subscriptionId), "OK",
                "Datenbank " + database + " aus Snapshot " + snapshotId + " eingespielt");

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("database", database);
        m.put("snapshotId", snapshotId);
        try {
            // A missing field gives 0, and an unreadable payload also gives 0, so this step never
            // fails a restore that has already finished.
            m.put("bytes", json.readTree(payload).path("bytes").asLong());
        } catch (Exception ignoriert) {
            m.put("bytes", 0);
        }
        return m;
    }

    /** Stellt den Auftrag zum Einspielen eines Dumps zusammen; nur Datenbanken der Subscription. */
    @Transactional(readOnly = true)
    public Auftrag einspielenVorbereiten(long subscriptionId, String snapshotId, String database) {
        BackupPolicy policy = requirePolicyVisible(subscriptionId);
        Subscription sub = policy.getSubscription();
        Server server = requireServer(sub);
        // A null or blank snapshot id is refused; its format is not checked any further here.
        if (snapshotId == null || snapshotId.isBlank()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Es wurde keine Sicherung angegeben. Die Datenbank ist unverändert.");
        }

        // Nur Datenbanken, die zu dieser Subscription gehören
        boolean gehoertDazu = datenbanken.findBySubscriptionId(sub.getId()).stream()
                .anyMatch(d -> d.getName().equals(database));
        // The name must match one of the subscription's databases exactly and case-sensitively. A
        // null name matches none and is refused with NOT_FOUND.
        if (!gehoertDazu) {
            throw KastraException.of(ErrorCode.NOT_FOUND,
                            "Die Datenbank \"" + database + "\" gehört nicht zu dieser Subscription. "
                                    + "Es wurde nichts eingespielt.")
                    .hint("Wähle eine Datenbank aus der Liste dieser Subscription.");
        }

        // dumpPfad uses the same layout that datenbankenAbziehen writes: home, dump directory,
        // then <name>.sql.
        Map<String, String> args = new LinkedHashMap<>(Map.of(
                "subscriptionId", String.valueOf(subscriptionId),
                "repositoryPassword", policy.getRepositoryPassword(),
                "snapshotId", snapshotId,
                "database", database,
                "dumpPfad", sub.getHomeDir() + "/" + DUMP_DIR + "/" + database + ".sql"));
        return new Auftrag(server.getId(), subscriptionId, 0L, withRepo(policy, args));
    }

    /**
     * Prüft das Repository der Sicherung, ohne etwas zurückzuschreiben.
     * Mit {@code daten} werden zusätzlich die gespeicherten Daten geprüft.
     */
    public Map<String, Object> pruefen(long subscriptionId, boolean daten) {
        // With daten the agent call is given 43_200 instead of 7_200 as its limit value.
        Auftrag auftrag = self.getObject().pruefungVorbereiten(subscriptionId, daten);
        String status = "OK";
        String ausgabe;
        try {
            String payload = apply.run(auftrag.serverId(),
                    CommandType.COMMAND_BACKUP_CHECK, auftrag.args(), daten ? 43_200 : 7_200)
                    .getPayload().toString(StandardCharsets.UTF_8);
            // Only the ausgabe field is kept; if it is missing, the output is an empty string.
            ausgabe = json.readTree(payload).path("ausgabe").asText("");
        } catch (KastraException e) {
            // A known error is audited as FAILED and rethrown, so the result map below is never
            // built.
            status = "FAILED";
            audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "BACKUP_CHECK",
                    "subscription", String.valueOf(subscriptionId), status,
                    (daten ? "Prüfung mit Daten" : "Prüfung") + ": " + e.getMessage());
            throw e;
        } catch (JsonProcessingException ignoriert) {
            // An unreadable answer only empties the output; the status stays OK and the result
            // still reports ok as true. Other exceptions reach the caller.
            ausgabe = "";
        }
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "BACKUP_CHECK",
                "subscription", String.valueOf(subscriptionId), status,
                daten ? "Prüfung mit Daten bestanden" : "Prüfung bestanden");

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ok", true);
        m.put("daten", daten);
        m.put("ausgabe", ausgabe);
        return m;
    }

    /** Vorgaben des Prüflaufs: Repository und Node, gegen den er geht. */
    @Transactional(readOnly = true)
    public Auftrag pruefungVorbereiten(long subscriptionId, boolean daten) {
        BackupPolicy policy = requirePolicyVisible(subscriptionId);
        Server server = requireServer(policy.getSubscription());
        Map<String, String> args = new LinkedHashMap<>(Map.of(
                "subscriptionId", String.valueOf(policy.getSubscription().getId()),
                "repositoryPassword", policy.getRepositoryPassword(),
                "daten", String.valueOf(daten)));
        return new Auftrag(server.getId(), policy.getSubscription().getId(), 0L, withRepo(policy, args));
    }

    /**
     * Stellt einen Snapshot wieder her – an den Originalort nur mit {@code toOriginal},
     * sonst in ein Verzeichnis unterhalb des Heimatverzeichnisses.
     */
    public Map<String, Object> restore(long subscriptionId, String snapshotId,
                                       String include, String target, boolean toOriginal) {
        // The destination is read back from the prepared arguments, so the audit entry and the
        // result show the checked or generated path rather than the raw input.
        Auftrag auftrag = self.getObject().restoreVorbereiten(subscriptionId, snapshotId, include,
                target, toOriginal);
        apply.run(auftrag.serverId(), CommandType.COMMAND_BACKUP_RESTORE, auftrag.args(), 3600);
        String destination = auftrag.args().get("target");
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "BACKUP_RESTORE",
                "subscription", String.valueOf(subscriptionId), "OK",
                "Snapshot " + snapshotId + " nach " + destination);

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("snapshotId", snapshotId);
        m.put("target", destination);
        m.put("toOriginal", toOriginal);
        return m;
    }

    /** Stellt den Auftrag für eine Wiederherstellung zusammen. */
    @Transactional(readOnly = true)
    public Auftrag restoreVorbereiten(long subscriptionId, String snapshotId,
                                      String include, String target, boolean toOriginal) {
        BackupPolicy policy = requirePolicyVisible(subscriptionId);
        Subscription sub = policy.getSubscription();
        Server server = requireServer(sub);

        // Originalort = "/"; ohne Ziel ein neues Verzeichnis restore-<Sekunden> im Heimatverzeichnis
        String destination = toOriginal ? "/"
                : (target == null || target.isBlank() ? sub.getHomeDir() + "/restore-" + Instant.now().getEpochSecond()
                : pruefeZiel(target, sub.getHomeDir()));
        // toOriginal gives "/" whatever the target is. With no target and home /home/a at epoch
        // second 1234, the result is /home/a/restore-1234; a given target must pass pruefeZiel.
        // Map.of rejects a null snapshotId, and a null include becomes an empty string.
        return new Auftrag(server.getId(), subscriptionId, 0L, withRepo(policy, Map.of(
                "subscriptionId", String.valueOf(subscriptionId),
                "repositoryPassword", policy.getRepositoryPassword(),
                "snapshotId", snapshotId,
                "include", include == null ? "" : include,
                "target", destination)));
    }

    /** Prüft den Zugang zum Sicherungsziel vom Node aus und schreibt Status und Fehlertext ins Ziel zurück. */
    public String testStorage(long storageTargetId) {
        // Preparation fails before any agent call when the target is missing or has no node.
        Auftrag auftrag = self.getObject().testVorbereiten(storageTargetId);
        apply.applyBlocking(auftrag.serverId());
        try {
            String payload = apply.run(auftrag.serverId(),
                    CommandType.COMMAND_STORAGE_TEST, auftrag.args(), 180).getPayload().toString(StandardCharsets.UTF_8);
            // Success is recorded with a null error, which sets the status to OK and clears the
            // last error.
            self.getObject().testEintragen(storageTargetId, null);
            return payload;
        } catch (KastraException e) {
            // Only known agent errors are recorded as ERROR, with message plus detail, before
            // being rethrown.
            self.getObject().testEintragen(storageTargetId, e.getMessage() + (e.detail() == null ? "" : "\n" + e.detail()));
            throw e;
        }
    }

    /** Stellt den Auftrag für den Test eines Sicherungsziels zusammen. */
    @Transactional(readOnly = true)
    public Auftrag testVorbereiten(long storageTargetId) {
        StorageTarget target = storageTargets.findById(storageTargetId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Das Sicherungsziel existiert nicht."));
        if (target.getServer() == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED);
        }
        // zeileId holds the storage target id here, and subscriptionId is 0 because a target
        // belongs to a node, not to a subscription.
        return new Auftrag(target.getServer().getId(), 0L, storageTargetId, argsOf(target));
    }

    /** Trägt Status und Fehler des Tests ins Ziel ein; ist es verschwunden, geschieht nichts. */
    @Transactional
    public void testEintragen(long storageTargetId, String fehler) {
        // Status OK or ERROR follows only from whether fehler is null; the test time is set in
        // both cases.
        storageTargets.findById(storageTargetId).ifPresent(target -> {
            target.setStatus(fehler == null ? "OK" : "ERROR");
            target.setLastTest(Instant.now());
            target.setLastError(fehler);
            storageTargets.save(target);
        });
    }

    /**
     * Sends every connection field of the target to the agent, with null values turned into empty
     * strings; only type is passed as it is.
     */
    private Map<String, String> argsOf(StorageTarget t) {
        Map<String, String> args = new LinkedHashMap<>();
        args.put("type", t.getType());
        args.put("host", nz(t.getHost()));
        args.put("sharePath", nz(t.getSharePath()));
        args.put("username", nz(t.getUsername()));
        args.put("password", nz(t.getPassword()));
        args.put("extraOptions", nz(t.getExtraOptions()));
        // WireGuard-Konfiguration nur, wenn das Ziel über den Tunnel erreicht wird und einem Node gehört
        args.put("wireguardConfig", t.isUeberTunnel() && t.getServer() != null
                ? nz(t.getServer().getWireguardConfig()) : "");
        // ablagePfad is sent without leading or trailing slashes, so "/kunden/a/" becomes
        // "kunden/a". repository is the base from repositoryBase, without any sub- suffix.
        args.put("ablagePfad", strip(nz(t.getAblagePfad())));
        args.put("repository", repositoryBase(t));
        args.put("s3AccessKey", nz(t.getS3AccessKey()));
        args.put("s3SecretKey", nz(t.getS3SecretKey()));
        args.put("sshPrivateKey", nz(t.getSshPrivateKey()));
        args.put("sshKnownHost", nz(t.getSshKnownHost()));
        return args;
    }

    /** Repository-Vorgaben aus dem Ziel der Policy; ohne Ziel leer. */
    private Map<String, String> repoArgs(BackupPolicy policy) {
        // Uses the policy's explicit target or the first target on the subscription's node; if
        // there is neither, the map is empty.
        return repoArgs(policy, zielFuer(policy));
    }

    private Map<String, String> repoArgs(BackupPolicy policy, StorageTarget t) {
        Map<String, String> args = new LinkedHashMap<>();
        // Without a target the map is empty, so the agent receives no storage keys at all.
        if (t == null) return args;
        args.put("storageType", nz(t.getType()));
        String base = repositoryBase(t);
        // Example: base /backup/kunden and subscription 42 give /backup/kunden/sub-42. A blank
        // base adds no repository key.
        if (!base.isBlank()) args.put("repository", base + "/sub-" + policy.getSubscription().getId());
        if ("s3".equals(t.getType())) {
            args.put("s3AccessKey", nz(t.getS3AccessKey()));
            args.put("s3SecretKey", nz(t.getS3SecretKey()));
        }
        return args;
    }

    /** Die Repository-Adresse der Subscription, ohne Zugangsdaten; ohne Basis unter {@code /backup}. */
    public String repositoryAdresse(BackupPolicy policy) {
        // Unlike repoArgs, a blank base falls back to /backup, giving for example /backup/sub-42.
        // No credentials are included, and a missing policy or subscription gives an empty string.
        if (policy == null || policy.getSubscription() == null) return "";
        String basis = repositoryBase(zielFuer(policy));
        if (basis.isBlank()) basis = "/backup";
        return basis + "/sub-" + policy.getSubscription().getId();
    }

    /** Das Ziel der Policy, sonst das erste Ziel am Node der Subscription. */
    private StorageTarget zielFuer(BackupPolicy policy) {
        // An explicit target wins. Otherwise the first target on the subscription's node is used,
        // or null when there is none or no node.
        if (policy == null) return null;
        if (policy.getStorageTarget() != null) return policy.getStorageTarget();
        Subscription sub = policy.getSubscription();
        if (sub != null && sub.getServer() != null) {
            return storageTargets.findByServerId(sub.getServer().getId()).stream().findFirst().orElse(null);
        }
        return null;
    }

    /** Das erste Sicherungsziel des Nodes, falls es eines gibt. */
    @Transactional(readOnly = true)
    public Optional<StorageTarget> speicherVon(long serverId) {
        // The first target in the repository's list order; a node may hold several targets.
        return storageTargets.findByServerId(serverId).stream().findFirst();
    }

    /**
     * Repository-Vorgaben für ein benanntes Repository auf dem Sicherungsziel des Nodes.
     *
     * @throws KastraException wenn auf dem Node kein Sicherungsziel eingerichtet ist
     */
    @Transactional(readOnly = true)
    public Map<String, String> uebertragungsRepository(long serverId, String name) {
        Map<String, String> args = new LinkedHashMap<>();
        StorageTarget t = speicherVon(serverId).orElseThrow(() -> KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "Auf dem Quell-Node ist kein Sicherungsspeicher eingerichtet. Es wurde nichts verschoben."));
        args.put("storageType", nz(t.getType()));
        String base = repositoryBase(t);
        // The name is appended as given, without a sub- prefix. Base /backup/kunden and name x
        // give /backup/kunden/x, and a blank base gives /backup/x.
        args.put("repository", (base.isBlank() ? "/backup" : base) + "/" + name);
        if ("s3".equals(t.getType())) {
            args.put("s3AccessKey", nz(t.getS3AccessKey()));
            args.put("s3SecretKey", nz(t.getS3SecretKey()));
        }
        return args;
    }

    /**
     * Die Repository-Basis eines Ziels: {@code sftp:} für SFTP, {@code s3:} für S3, ein Pfad unter
     * {@code /backup} für gemountete Ziele; leer, wenn sie sich nicht bestimmen lässt.
     */
    public static String repositoryBase(StorageTarget t) {
        if (t == null || t.getType() == null) return "";
        return switch (t.getType()) {
            // Example: user u, host h and sharePath "/data/" give "sftp:u@h:/data"; null fields
            // become empty strings.
            case "sftp" -> "sftp:" + nz(t.getUsername()) + "@" + nz(t.getHost()) + ":" + stripTrailing(nz(t.getSharePath()));
            case "cifs", "nfs4", "local" -> {
                // Example: ablagePfad "/kunden/" gives /backup/kunden. A blank one gives an empty
                // base, so callers either fall back to /backup or leave the repository out.
                String subpath = strip(nz(t.getAblagePfad()));
                yield subpath.isBlank() ? "" : "/backup/" + subpath;   // gemountet unter /backup
            }
            case "s3" -> {
                // Example: endpoint "ep:9000/", bucket "/b/" and sharePath "p" give
                // s3:ep:9000/b/p; a blank sharePath leaves the base as it is.
                String base = "s3:" + stripTrailing(nz(t.getS3Endpoint())) + "/" + strip(nz(t.getS3Bucket()));
                String prefix = strip(nz(t.getSharePath()));
                yield prefix.isBlank() ? base : base + "/" + prefix;
            }
            // Any other type, or a type not written in these exact lowercase forms, gives an empty
            // base.
            default -> "";
        };
    }

    private static String stripTrailing(String value) {
        // Trims whitespace, then removes every trailing slash: " /a/b// " becomes "/a/b", and "/"
        // becomes empty.
        String v = value.trim();
        while (v.endsWith("/")) v = v.substring(0, v.length() - 1);
        return v;
    }

    private static String strip(String value) {
        // Also removes leading slashes, so "//a/b/" becomes "a/b".
        String v = stripTrailing(value);
        while (v.startsWith("/")) v = v.substring(1);
        return v;
    }

    // ---------------------------------------------------------------- Restore-Test

    /**
     * Spielt den neuesten Snapshot probehalber zurück und trägt das Ergebnis ein. Fehler werden
     * als fehlgeschlagener Test eingetragen, nicht geworfen.
     */
    public RestoreTest restoreTest(long subscriptionId, String triggeredBy) {
        // The test row is written before the agent call, and every error, known or not, ends as a
        // FAILED test that is returned normally.
        Auftrag auftrag = self.getObject().rueckspieltestVorbereiten(subscriptionId, triggeredBy);
        try {
            String payload = apply.run(auftrag.serverId(),
                    CommandType.COMMAND_BACKUP_RESTORE_TEST, auftrag.args(), 7_200)
                    .getPayload().toString(StandardCharsets.UTF_8);
            RestoreTest ergebnis = self.getObject().rueckspieltestEintragen(auftrag, triggeredBy, payload, null);
            // Only this path reaches entwarnen. A recorded failure raises nothing in this method.
            entwarnen(ergebnis);
            return ergebnis;
        } catch (KastraException e) {
            return self.getObject().rueckspieltestEintragen(auftrag, triggeredBy, null,
                    e.getMessage() + (e.detail() == null ? "" : "\n" + e.detail()));
        } catch (Exception e) {
            return self.getObject().rueckspieltestEintragen(auftrag, triggeredBy, null, e.getMessage());
        }
    }

    /** Vorgaben des Prüflaufs und eine neue Prüfzeile, in die das Ergebnis danach geschrieben wird. */
    @Transactional
    public Auftrag rueckspieltestVorbereiten(long subscriptionId, String triggeredBy) {
        // A missing policy gives NOT_FOUND and a subscription without a node gives
        // NO_SERVER_ASSIGNED, both before any row is written.
        BackupPolicy policy = ladePolicyOhnePruefung(subscriptionId);
        Subscription sub = policy.getSubscription();
        Server server = requireServer(sub);

        RestoreTest test = new RestoreTest();
        test.setSubscription(sub);
        test.setServer(server);
        test.setTriggeredBy(triggeredBy);
        // The saved row's id becomes zeileId, so rueckspieltestEintragen can find it after the
        // agent call.
        test = restoreTests.save(test);

        // Erwarteter Platzbedarf: der größte Zuwachs der letzten zehn Läufe
        long erwartet = runs.findByPolicyIdOrderByIdDesc(policy.getId()).stream()
                .limit(10)
                .filter(r -> r.getBytesAdded() != null)
                .mapToLong(BackupRun::getBytesAdded)
                .max().orElse(0L);
        // Example: the last ten runs, newest first, with bytesAdded 100, null and 300 give
        // needBytes 300; no runs give 0.
        return new Auftrag(server.getId(), sub.getId(), test.getId(), withRepo(policy, Map.of(
                "subscriptionId", String.valueOf(sub.getId()),
                "repositoryPassword", policy.getRepositoryPassword(),
                "snapshotId", "latest",
                "needBytes", String.valueOf(erwartet))));
    }

    /** Schreibt das Ergebnis des Prüflaufs in seine Prüfzeile. */
    @Transactional
    public RestoreTest rueckspieltestEintragen(Auftrag auftrag, String triggeredBy, String payload,
                                               String fehler) {
        // The row is reloaded by zeileId in this transaction, and a missing row throws NOT_FOUND.
        RestoreTest test = restoreTests.findById(auftrag.zeileId())
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Der Rückspieltest ist verschwunden."));
        if (fehler == null) {
            try {
                JsonNode node = json.readTree(payload);
                test.setSnapshotId(node.path("snapshotId").asText(null));
                test.setFiles(node.path("dateien").asLong());
                test.setBytes(node.path("bytes").asLong());
                test.setExpectedFiles(node.path("erwarteteDateien").asLong());
                test.setExpectedBytes(node.path("erwarteteBytes").asLong());
                test.setDurationSeconds(node.path("sekunden").asDouble());
                // The status follows the agent's vollstaendig flag. A readable answer with
                // vollstaendig false or missing is FAILED without any error text.
                test.setStatus(node.path("vollstaendig").asBoolean() ? "SUCCEEDED" : "FAILED");
            } catch (Exception e) {
                test.setStatus("FAILED");
                // On an unreadable answer the raw payload is appended after the parser message.
                test.setError("Antwort des Nodes nicht lesbar: " + e.getMessage() + "\n" + payload);
            }
        } else {
            test.setStatus("FAILED");
            test.setError(fehler);
        }
        test.setFinishedAt(Instant.now());
        // triggeredBy is recorded as the actor name rather than the current user's name. The
        // success text reads like "812 Datei(en) aus Snapshot <id>".
        audit.record(currentUser.userIdOrNull(), triggeredBy, "RESTORE_TEST",
                "subscription", String.valueOf(auftrag.subscriptionId()),
                "SUCCEEDED".equals(test.getStatus()) ? "OK" : "FAILED",
                "SUCCEEDED".equals(test.getStatus())
                        ? test.getFiles() + " Datei(en) aus Snapshot " + test.getSnapshotId() : test.getError());
        RestoreTest gespeichert = restoreTests.save(test);
        // Subscription laden, solange die Session offen ist; entwarnen liest danach ihren Namen
        if (gespeichert.getSubscription() != null) gespeichert.getSubscription().getName();
        return gespeichert;
    }

    /** Hebt nach einem erfolgreichen Probelauf den Alarm der Subscription auf; Fehler dabei werden nur protokolliert. */
    private void entwarnen(RestoreTest ergebnis) {
        // Only a successful test with a subscription clears the alert, whose key is built from the
        // subscription id, for example RESTORE_TEST_FAILED:42.
        if (!"SUCCEEDED".equals(ergebnis.getStatus()) || ergebnis.getSubscription() == null) return;
        Subscription sub = ergebnis.getSubscription();
        try {
            alerts.entwarnung("RESTORE_TEST_FAILED", "RESTORE_TEST_FAILED:" + sub.getId(),
                    "Probelauf der Wiederherstellung wieder erfolgreich (" + sub.getName() + ")");
        } catch (RuntimeException e) {
            // An alert error is only logged, so the caller still receives the successful test.
            log.warn("Entwarnung zum Probelauf der Subscription {} nicht geschrieben", sub.getId(), e);
        }
    }

    /** Die Ids der offenen Probeläufe, deren Subscription noch eine Sicherungsregel hat. */
    @Transactional(readOnly = true)
    public Set<Long> offeneProbelaeufe(List<RestoreTest> juengsteZuerst) {
        Set<Long> offen = new HashSet<>();
        // Keeps the ids of the tests returned by ProbelaufStand.offene whose subscription still
        // has a policy, with one policy lookup per test.
        for (RestoreTest t : ProbelaufStand.offene(juengsteZuerst)) {
            if (policies.findBySubscriptionId(t.getSubscription().getId()).isPresent()) {
                offen.add(t.getId());
            }
        }
        return offen;
    }

    /** Eingeschaltete Sicherungsregeln von Subscriptions mit Node. */
    @Transactional(readOnly = true)
    public List<BackupPolicy> testbarePolicies() {
        return policies.findEingeschalteteMitNode();
    }

    /** Die letzten 20 Rückspieltests, jüngster zuerst. */
    @Transactional(readOnly = true)
    public List<RestoreTest> restoreTests() {
        return restoreTests.findTop20ByOrderByStartedAtDesc();
    }

    private Map<String, String> withRepo(BackupPolicy policy, Map<String, String> args) {
        // Copies the input so that an immutable Map.of can be passed, then adds the target's keys
        // last; on a shared key the target value wins.
        Map<String, String> all = new LinkedHashMap<>(args);
        all.putAll(repoArgs(policy));
        return all;
    }

    /** Die Subscription muss sichtbar sein und eine Sicherungsregel haben. */
    @Transactional(readOnly = true)
    public BackupPolicy requirePolicyVisible(long subscriptionId) {
        // The scope check runs before the policy lookup.
        Subscription sub = subscriptions.findById(subscriptionId).orElse(null);
        scope.require(sub);
        return ladePolicyOhnePruefung(subscriptionId);
    }

    /** Lädt die Sicherungsregel der Subscription ohne Rechteprüfung. */
    @Transactional(readOnly = true)
    BackupPolicy ladePolicyOhnePruefung(long subscriptionId) {
        // Package-private and called directly from methods that already hold a transaction. A
        // missing policy gives NOT_FOUND with a hint to create a schedule first.
        return policies.findBySubscriptionId(subscriptionId).orElseThrow(() ->
                KastraException.of(ErrorCode.NOT_FOUND, "Für diese Subscription ist keine Sicherung eingerichtet.")
                        .hint("Lege zuerst einen Zeitplan an."));
    }

    /**
     * Every operation that talks to the subscription's node goes through here, and a subscription
     * without a node fails with NO_SERVER_ASSIGNED.
     */
    private Server requireServer(Subscription sub) {
        Server server = sub.getServer();
        if (server == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED);
        }
        return server;
    }

    /**
     * Turns null into an empty string so the argument maps sent to the agent hold no null values.
     */
    private static String nz(String s) { return s == null ? "" : s; }

    private static String leerAlsNull(String s) {
        // Null or blank becomes null, so an empty protokoll is not stored as an empty string.
        return s == null || s.isBlank() ? null : s;
    }
}
