/*
 * Runs the control plane's timed background jobs: Git pulls, backups and malware scans each
 * minute, a monthly restore test, and nightly renewal of vhost, panel, mail and FTPS certificates.
 * It also refreshes certificate expiry hourly, reconciles node status and disk space, collects
 * traffic, checks and starts Kastra updates, rolls out nodes whose timed firewall entries ran out,
 * and prunes old data. Almost every job first asks
 * Leadership whether this instance leads, so the work runs on one instance only. Database reads
 * and writes that must be transactional are called through the proxied self bean. The node
 * commands between them run outside any transaction and carry only plain values in Erneuerung
 * records.
 */
package com.galrono.kastra.job;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.AgentRegistry;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.auslastung.AuslastungService;
import com.galrono.kastra.cluster.Leadership;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.AntivirusPolicy;
import com.galrono.kastra.domain.BackupPolicy;
import com.galrono.kastra.domain.Certificate;
import com.galrono.kastra.domain.GitRepository;
import com.galrono.kastra.domain.KastraUpdate;
import com.galrono.kastra.domain.MalwareScan;
import com.galrono.kastra.domain.RestoreTest;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.UpdateRollout;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.provisioning.AntivirusService;
import com.galrono.kastra.provisioning.BackupService;
import com.galrono.kastra.provisioning.GitService;
import com.galrono.kastra.provisioning.MailZertifikatAutomatik;
import com.galrono.kastra.provisioning.ProtokollAufraeumService;
import com.galrono.kastra.provisioning.TrafficService;
import com.galrono.kastra.provisioning.UpdateService;
import com.galrono.kastra.provisioning.Zertifikatsantwort;
import com.galrono.kastra.provisioning.Zertifikatsnamen;
import com.galrono.kastra.repo.AntivirusPolicyRepository;
import com.galrono.kastra.repo.BackupPolicyRepository;
import com.galrono.kastra.repo.CertificateRepository;
import com.galrono.kastra.repo.GitRepositoryRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.WebauthnChallengeRepository;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/** Hintergrundauftraege: Sicherungen, Suchlaeufe, Zertifikate, Serverstatus, Updates und Aufraeumen. */
@Component
public class Scheduler {

    private static final Logger log = LoggerFactory.getLogger(Scheduler.class);

    private final CertificateRepository certificates;
    private final ServerRepository servers;
    private final Zertifikatsnamen zertNamen;
    private final AgentRegistry registry;
    private final ApplyService apply;
    private final ObjectProvider<Scheduler> self;
    private final AuditService audit;
    private final WebauthnChallengeRepository challenges;
    private final BackupPolicyRepository backupPolicies;
    private final BackupService backups;
    private final AntivirusPolicyRepository antivirusPolicies;
    private final AntivirusService antivirus;
    private final AlertService alerts;
    private final Leadership leadership;
    private final TrafficService traffic;
    private final UpdateService updates;
    private final GitRepositoryRepository gitRepos;
    private final GitService git;
    private final KastraProperties props;
    private final AuslastungService auslastung;
    private final ProtokollAufraeumService protokollAufraeumen;
    private final ObjectProvider<MailZertifikatAutomatik> zertifikatAutomatik;
    /**
     * Parses the JSON certificate list returned by COMMAND_CERT_LIST in ablaufEintragen.
     */
    private final ObjectMapper json = new ObjectMapper();

    /** Tage vor dem Ablauf, ab denen ein Zertifikat erneuert wird. */
    private static final int RENEW_DAYS_BEFORE = 30;

    /**
     * Only stores the collaborators. The self provider is resolved lazily on getObject(), so the
     * bean can reach its own proxy without a circular constructor dependency.
     */
    public Scheduler(CertificateRepository certificates, ServerRepository servers,
                     Zertifikatsnamen zertNamen, AgentRegistry registry, ApplyService apply,
                     AuditService audit, WebauthnChallengeRepository challenges,
                     BackupPolicyRepository backupPolicies, BackupService backups,
                     AntivirusPolicyRepository antivirusPolicies, AntivirusService antivirus,
                     AlertService alerts, Leadership leadership,
                     TrafficService traffic, UpdateService updates,
                     GitRepositoryRepository gitRepos, GitService git, KastraProperties props, AuslastungService auslastung, ProtokollAufraeumService protokollAufraeumen, ObjectProvider<MailZertifikatAutomatik> zertifikatAutomatik, ObjectProvider<Scheduler> self) {
        this.zertifikatAutomatik = zertifikatAutomatik;
        this.certificates = certificates;
        this.servers = servers;
        this.zertNamen = zertNamen;
        this.registry = registry;
        this.apply = apply;
        this.audit = audit;
        this.challenges = challenges;
        this.backupPolicies = backupPolicies;
        this.alerts = alerts;
        this.leadership = leadership;
        this.antivirusPolicies = antivirusPolicies;
        this.antivirus = antivirus;
        this.backups = backups;
        this.traffic = traffic;
        this.updates = updates;
        this.gitRepos = gitRepos;
        this.git = git;
        this.props = props;
        this.auslastung = auslastung;
        this.protokollAufraeumen = protokollAufraeumen;
        this.self = self;
    }

    /**
     * Jede Minute: Repositories mit Zeitsteuerung holen, deren Zeitplan
     * jetzt an der Reihe ist.
     */
    @Scheduled(cron = "15 * * * * *")
    @Transactional
    public void runDueGitPulls() {
        // Non-leading instances return at once; the same guard opens the other timed jobs so each
        // tick's work happens once in the cluster.
        if (!leadership.istFuehrung()) return;
        ZonedDateTime now = ZonedDateTime.now();
        // The cron expression fires at second 15 of every minute, and CronMatcher compares each
        // repository's own schedule with the current time, so a matching schedule triggers at most
        // one pull per minute.
        for (GitRepository repo : gitRepos.findByPullModeAndEnabledTrue("cron")) {
            // A repository in pull mode "cron" without a stored schedule is never pulled by this
            // job.
            if (repo.getSchedule() == null
                    || !CronMatcher.matches(repo.getSchedule(), now)) continue;
            // The node comes from vhost, then subscription, then server; a subscription without a
            // server is treated like an unreachable node.
            Server server = repo.getVhost().getSubscription().getServer();
            if (server == null || !registry.isOnline(server.getId())) {
                log.warn("Repository {} uebersprungen: Node nicht erreichbar",
                        repo.getFullName());
                continue;
            }
            // Laeuft noch ein Holen, startet kein zweites obendrauf
            if ("LAEUFT".equals(repo.getLastStatus())) {
                log.info("Repository {} laeuft noch, Zeitplan uebersprungen",
                        repo.getFullName());
                continue;
            }
            // Failures are caught per repository, so one failing sync is only logged and the loop
            // continues with the next repository.
            try {
                git.sync(repo, "Repository " + repo.getFullName() + " holen (Zeitplan)");
            } catch (RuntimeException e) {
                log.error("Repository {} konnte nicht geholt werden", repo.getFullName(), e);
            }
        }
    }

    // Subscriptions, deren Sicherung gerade laeuft; verhindert einen zweiten
    // Lauf, wenn eine Sicherung laenger dauert als ein Scheduler-Takt.
    private final Set<Long> laufendeSicherungen = ConcurrentHashMap.newKeySet();

    /** Minütliche Prüfung: Sicherungen, deren eingerichteter Takt erreicht ist. */
    @Scheduled(cron = "30 * * * * *")
    @Async("nodeCommandExecutor")
    public void runDueBackups() {
        // Runs on the nodeCommandExecutor pool because of @Async, so a long backup does not block
        // the scheduler thread, and two ticks can overlap; laufendeSicherungen guards against
        // that.
        if (!leadership.istFuehrung()) return;
        ZonedDateTime now = ZonedDateTime.now();
        for (BackupPolicy policy : backupPolicies.findEingeschalteteMitNode()) {
            // Fires at second 30 of each minute; a policy only runs when its schedule matches the
            // current minute.
            if (!CronMatcher.matches(policy.getSchedule(), now)) continue;
            if (!registry.isOnline(policy.getSubscription().getServer().getId())) {
                log.warn("Sicherung fuer {} uebersprungen: Node nicht erreichbar",
                        policy.getSubscription().getName());
                continue;
            }
            // Example: subscription 7 is still backing up from the previous minute; add(7) returns
            // false, so this tick skips it instead of starting a second run.
            long subId = policy.getSubscription().getId();
            if (!laufendeSicherungen.add(subId)) {
                log.warn("Sicherung fuer {} uebersprungen: ein Lauf arbeitet noch",
                        policy.getSubscription().getName());
                continue;
            }
            try {
                // A thrown RuntimeException raises a critical alarm whose key carries the
                // subscription id, so each subscription has its own BACKUP_FAILED alarm.
                backups.execute(policy);
            } catch (RuntimeException e) {
                log.error("Sicherung fuer {} fehlgeschlagen", policy.getSubscription().getName(), e);
                alerts.alarm("BACKUP_FAILED", "critical",
                        "BACKUP_FAILED:" + policy.getSubscription().getId(),
                        "Sicherung fehlgeschlagen (" + policy.getSubscription().getName() + ")",
                        e.getMessage());
            } finally {
                // Removing the id in finally frees the subscription for the next matching tick
                // whether the backup succeeded or threw.
                laufendeSicherungen.remove(subId);
            }
        }
    }

    /** Minütliche Prüfung: Suchläufe, deren eingerichteter Takt erreicht ist. */
    @Scheduled(cron = "45 * * * * *")
    @Async("nodeCommandExecutor")
    public void runDueScans() {
        // Scans run asynchronously at second 45; unlike backups, overlapping runs are detected by
        // AntivirusService, which reports them as AV_SCAN_RUNNING.
        if (!leadership.istFuehrung()) return;
        ZonedDateTime now = ZonedDateTime.now();
        for (AntivirusPolicy policy : antivirusPolicies.findEingeschalteteMitNode()) {
            Subscription sub = policy.getSubscription();
            if (!CronMatcher.matches(policy.getSchedule(), now)) continue;
            // A node with antivirus switched off is skipped silently, with no log line and no
            // alarm.
            if (!sub.getServer().isAvEnabled()) continue;
            if (!registry.isOnline(sub.getServer().getId())) {
                log.warn("Suchlauf fuer {} uebersprungen: Node nicht erreichbar", sub.getName());
                continue;
            }
            try {
                // A run that returns with status INCOMPLETE is not an exception and is reported as
                // a warning alarm carrying the scan's own error text.
                MalwareScan lauf = antivirus.execute(sub.getId(), policy.isQuarantine());
                if ("INCOMPLETE".equals(lauf.getStatus())) {
                    alerts.alarm("AV_SCAN_INCOMPLETE", "warning",
                            "AV_SCAN_INCOMPLETE:" + sub.getId(),
                            "Suchlauf nach Schadsoftware unvollständig (" + sub.getName() + ")",
                            lauf.getError());
                }
            } catch (RuntimeException e) {
                // Ein kollidierender Lauf ist kein Fehlschlag
                if (e instanceof KastraException k
                        && k.code() == ErrorCode.AV_SCAN_RUNNING) {
                    // The colliding run is only logged as a warning; continue moves on to the next
                    // policy without raising AV_SCAN_FAILED.
                    log.warn("Suchlauf fuer {} uebersprungen: ein Lauf arbeitet noch",
                            sub.getName());
                    continue;
                }
                // For a KastraException with a non-blank detail, the alarm text is the message, a
                // newline and the detail; otherwise it is the message alone.
                log.error("Suchlauf fuer {} fehlgeschlagen", sub.getName(), e);
                // Das Detail der Ausnahme kommt mit in den Alarm
                String ausgabe = e instanceof KastraException k
                        && k.detail() != null && !k.detail().isBlank()
                        ? e.getMessage() + "\n" + k.detail() : e.getMessage();
                alerts.alarm("AV_SCAN_FAILED", "warning",
                        "AV_SCAN_FAILED:" + sub.getId(),
                        "Suchlauf nach Schadsoftware fehlgeschlagen (" + sub.getName() + ")",
                        ausgabe);
            }
        }
    }

    /**
     * Monatlich wird eine zufällig gewählte Subscription mit eingerichteter
     * Sicherung probeweise wiederhergestellt. Nur Subscriptions auf
     * erreichbaren Nodes kommen in die Auswahl.
     */
    @Scheduled(cron = "0 40 4 1 * *")
    @Async("nodeCommandExecutor")
    public void monthlyRestoreTest() {
        // Cron "0 40 4 1 * *" fires at 04:40:00 on the first day of every month.
        if (!leadership.istFuehrung()) return;
        // The list is copied into an ArrayList because removeIf needs a mutable list, and the
        // result of testbarePolicies is left untouched.
        List<BackupPolicy> kandidaten = new ArrayList<>(backups.testbarePolicies());
        kandidaten.removeIf(p -> !registry.isOnline(p.getSubscription().getServer().getId()));
        if (kandidaten.isEmpty()) {
            log.info("Kein Probelauf der Wiederherstellung: keine erreichbare Subscription mit eingerichteter Sicherung");
            return;
        }
        // Each remaining candidate has the same chance; with three candidates, nextInt(3) yields
        // 0, 1 or 2.
        BackupPolicy gewaehlt = kandidaten.get(new Random().nextInt(kandidaten.size()));
        long subId = gewaehlt.getSubscription().getId();
        try {
            // The restore test is attributed to the actor "system".
            RestoreTest ergebnis =
                    backups.restoreTest(subId, "system");
            // Any status other than SUCCEEDED raises the alarm, including a null status, because
            // equals is called on the literal.
            if (!"SUCCEEDED".equals(ergebnis.getStatus())) {
                alerts.alarm("RESTORE_TEST_FAILED", "critical",
                        "RESTORE_TEST_FAILED:" + subId,
                        "Probelauf der Wiederherstellung fehlgeschlagen ("
                                + gewaehlt.getSubscription().getName() + ")",
                        ergebnis.getError());
            }
        } catch (RuntimeException e) {
            // An exception raises the same RESTORE_TEST_FAILED alarm as a failed result, with the
            // exception message as detail instead of the test's error.
            log.error("Probelauf der Wiederherstellung fuer Subscription {} fehlgeschlagen", subId, e);
            alerts.alarm("RESTORE_TEST_FAILED", "critical",
                    "RESTORE_TEST_FAILED:" + subId,
                    "Probelauf der Wiederherstellung fehlgeschlagen ("
                            + gewaehlt.getSubscription().getName() + ")",
                    e.getMessage());
        }
    }

    /**
     * Plain snapshot of one renewal job, built inside a read-only transaction and used afterwards
     * without database access. For node-wide certificates (panel, mail, ftp) subscriptionId and
     * vhostId are 0; sans is a comma-separated list of the additional names.
     */
    private record Erneuerung(long certId, long serverId, long subscriptionId,
                              long vhostId, String hostname, String sans,
                              boolean staging) {}

    /**
     * Nächtlich Let's-Encrypt-Zertifikate der Vhosts erneuern, die innerhalb
     * von {@link #RENEW_DAYS_BEFORE} Tagen ablaufen, und danach die
     * Konfiguration des Nodes neu anwenden.
     */
    @Scheduled(cron = "0 17 3 * * *")
    @Async("nodeCommandExecutor")
    public void renewCertificates() {
        // Runs at 03:17 on the async pool; the panel, mail, FTP and cleanup jobs follow later the
        // same night.
        if (!leadership.istFuehrung()) return;
        // The due list is read in its own read-only transaction, so no transaction stays open
        // while the node commands below run.
        List<Erneuerung> due = self.getObject().faelligeZertifikate();
        if (due.isEmpty()) return;
        log.info("{} Zertifikat(e) laufen innerhalb von {} Tagen ab", due.size(), RENEW_DAYS_BEFORE);
        for (Erneuerung e : due) {
            try {
                // Throws AGENT_OFFLINE when the node is not connected, which lands in the catch
                // block and is recorded and alarmed like any other failure.
                nodeVerbunden(e);
                // The fourth argument of apply.run is passed to it as 180, and the node's reply
                // payload is decoded as UTF-8 and handed on as a string.
                String payload = apply.run(e.serverId(),
                        CommandType.COMMAND_CERT_RENEW,
                        Map.of("hostname", e.hostname(), "sans", e.sans(),
                                "staging", String.valueOf(e.staging())),
                        180
                ).getPayload().toString(StandardCharsets.UTF_8);
                // Success is recorded in its own transaction before the configuration is applied
                // again. If applyAsync then throws, the catch block records the attempt a second
                // time, now with the error text.
                self.getObject().erneuerungEintragen(e, null, payload);
                apply.applyAsync(e.serverId(), e.subscriptionId(), e.vhostId(), "Zertifikat erneuert");
            } catch (RuntimeException ex) {
                // fehlertext provides the stored lastError and the alarm detail, and the alarm key
                // uses the hostname, so each vhost has its own CERT_RENEW_FAILED alarm.
                self.getObject().erneuerungEintragen(e, fehlertext(ex), null);
                log.error("Erneuerung fuer {} fehlgeschlagen", e.hostname(), ex);
                alerts.alarm("CERT_RENEW_FAILED", "warning",
                        "CERT_RENEW_FAILED:" + e.hostname(),
                        "Zertifikat für " + e.hostname() + " nicht erneuert",
                        fehlertext(ex));
            }
        }
    }

    /** Erneuerungsauftrag zu einer Zertifikatszeile, oder null ohne zugeordneten Node. */
    private Erneuerung erneuerungAusZeile(Certificate cert) {
        // Callers pass only rows with a vhost; the vhost's subscription decides which node
        // performs the renewal.
        Vhost vhost = cert.getVhost();
        Server server = vhost.getSubscription().getServer();
        if (server == null) {
            log.warn("Zertifikat fuer {} kann nicht erneuert werden: kein Node zugeordnet",
                    vhost.getHostname());
            return null;
        }
        // Zertifikatsnamen chooses the additional names for the vhost, so the SAN list follows the
        // vhost's current names, not the names stored on the certificate.
        Zertifikatsnamen.Auswahl auswahl = zertNamen.fuer(vhost);
        return new Erneuerung(cert.getId(), server.getId(),
                vhost.getSubscription().getId(), vhost.getId(),
                vhost.getHostname(), auswahl.sansAlsText(), cert.isUseStaging());
    }

    // Die transaktionalen Schritte werden über self.getObject() aufgerufen,
    // damit @Transactional am Proxy greift.
    @Transactional(readOnly = true)
    public List<Erneuerung> faelligeZertifikate() {
        // Example: with RENEW_DAYS_BEFORE at 30, a certificate expiring in 29 days, or one already
        // expired, lies before the cutoff and is due; one expiring in 31 days is not.
        Instant cutoff = Instant.now()
                .plus(Duration.ofDays(RENEW_DAYS_BEFORE));
        List<Erneuerung> out = new ArrayList<>();
        for (Certificate cert : certificates.findByNotAfterBefore(cutoff)) {
            // Only Let's Encrypt certificates are renewed here, and rows without a vhost are
            // skipped because erneuerungAusZeile reads the vhost without a null check.
            if (!"letsencrypt".equals(cert.getSource())) continue;
            if (cert.getVhost() == null) continue;
            Erneuerung auftrag = erneuerungAusZeile(cert);
            if (auftrag != null) out.add(auftrag);
        }
        return out;
    }

    /** Vermerkt das Ergebnis eines Erneuerungsversuchs am Zertifikat und im Audit. */
    @Transactional
    public void erneuerungEintragen(Erneuerung e, String fehler, String payload) {
        // A certificate deleted since the due list was read is skipped, but the audit entry below
        // is still written.
        certificates.findById(e.certId()).ifPresent(cert -> {
            cert.setLastAttempt(Instant.now());
            cert.setLastError(fehler);
            Zertifikatsantwort.uebernehmen(cert, payload);
            certificates.save(cert);
        });
        // The audit entry names the vhost; its detail is the hostname on success and the error
        // text on failure.
        audit.record(null, "scheduler", "CERT_RENEW", "vhost", String.valueOf(e.vhostId()),
                (fehler == null) ? "OK" : "FAILED",
                (fehler == null) ? e.hostname() : fehler);
    }

    /** Erneuert das Zertifikat des Panels, sobald es innerhalb von 30 Tagen abläuft. */
    @Scheduled(cron = "0 23 3 * * *")
    public void renewPanelCertificate() {
        // Not @Async: the panel renewal runs on the scheduling thread at 03:23.
        if (!leadership.istFuehrung()) return;
        // Returns null when no panel certificate is due, so the job ends without a node command,
        // an audit entry or an alarm.
        Erneuerung auftrag = self.getObject().faelligesPanelZertifikat();
        if (auftrag == null) return;
        String hostname = auftrag.hostname();
        try {
            // The panel certificate is requested through COMMAND_PANEL_CERT_ISSUE with an empty
            // email and the hostname from the WebAuthn relying-party id. Unlike vhost and mail
            // renewals, no applyAsync follows.
            nodeVerbunden(auftrag);
            String payload = apply.run(auftrag.serverId(),
                    CommandType.COMMAND_PANEL_CERT_ISSUE,
                    Map.of("hostname", hostname, "sans", auftrag.sans(),
                            "email", "", "staging", String.valueOf(auftrag.staging())),
                    180
            ).getPayload().toString(StandardCharsets.UTF_8);
            self.getObject().panelErneuerungEintragen(auftrag, null, payload);
        } catch (RuntimeException e) {
            self.getObject().panelErneuerungEintragen(auftrag, fehlertext(e), null);
            log.error("Erneuerung des Panel-Zertifikats fuer {} fehlgeschlagen", hostname, e);
            alerts.alarm("PANEL_CERT_RENEW_FAILED", "warning",
                    "PANEL_CERT_RENEW_FAILED:" + hostname,
                    "Zertifikat des Panels " + hostname + " nicht erneuert",
                    fehlertext(e));
        }
    }

    /**
     * Erneuert fällige Zertifikate der Mailserver je Node und stößt danach
     * die Automatik für Mail-Zertifikate an.
     */
    @Scheduled(cron = "0 29 3 * * *")
    @Async("nodeCommandExecutor")
    public void renewMailCertificates() {
        // Runs at 03:29 on the async pool, after the vhost and panel renewals.
        if (!leadership.istFuehrung()) return;
        // Ein einzelner Fehlschlag bricht die Schleife nicht ab
        for (Erneuerung auftrag : self.getObject().faelligeMailZertifikate()) {
            try {
                // Each node-wide mail certificate is handled on its own; a failure records
                // lastError, writes a FAILED audit entry and raises a per-hostname alarm.
                nodeVerbunden(auftrag);
                String payload = apply.run(auftrag.serverId(),
                        CommandType.COMMAND_MAIL_CERT_ISSUE,
                        Map.of("hostname", auftrag.hostname(), "sans", auftrag.sans(),
                                "email", "", "staging", String.valueOf(auftrag.staging())),
                        180
                ).getPayload().toString(StandardCharsets.UTF_8);
                self.getObject().mailErneuerungEintragen(auftrag, null, payload);
                // subscriptionId and vhostId are passed as null, so the configuration is applied
                // again for the node as a whole.
                apply.applyAsync(auftrag.serverId(), null, null, "Zertifikat des Mailservers erneuert");
            } catch (RuntimeException e) {
                self.getObject().mailErneuerungEintragen(auftrag, fehlertext(e), null);
                log.error("Erneuerung des Mail-Zertifikats fuer {} fehlgeschlagen", auftrag.hostname(), e);
                alerts.alarm("MAIL_CERT_RENEW_FAILED", "warning",
                        "MAIL_CERT_RENEW_FAILED:" + auftrag.hostname(),
                        "Zertifikat des Mailservers " + auftrag.hostname() + " nicht erneuert",
                        fehlertext(e));
            }
        }
        // Runs after the loop whatever the loop's outcome, including when no mail certificate was
        // due.
        zertifikatAutomatik.getObject().nachts();
    }

    @Transactional(readOnly = true)
    public List<Erneuerung> faelligeMailZertifikate() {
        // Mail certificates are selected by scope, not by vhost; see faelligeJeNode.
        return faelligeJeNode("mail");
    }

    @Transactional(readOnly = true)
    public List<Erneuerung> faelligeFtpZertifikate() {
        // FTPS certificates use the same scope-based selection, with scope "ftp".
        return faelligeJeNode("ftp");
    }

    /**
     * Fällige Let's-Encrypt-Zertifikate eines Scopes; der erste SAN ist der
     * Hostname, die übrigen gehen als weitere Namen mit.
     */
    private List<Erneuerung> faelligeJeNode(String scope) {
        // Same 30-day cutoff as for vhost certificates, but applied in memory to every row of the
        // scope rather than in the query.
        Instant cutoff = Instant.now().plus(Duration.ofDays(RENEW_DAYS_BEFORE));
        List<Erneuerung> out = new ArrayList<>();
        for (Certificate cert : certificates.findByScope(scope)) {
            // Rows that are not from Let's Encrypt, have no expiry or have an empty SAN array are
            // skipped; the empty check protects the index 0 access below.
            if (!"letsencrypt".equals(cert.getSource()) || cert.getNotAfter() == null || cert.getSans().length == 0) continue;
            if (cert.getNotAfter().isAfter(cutoff)) continue;
            Server server = cert.getServer();
            // Example: stored sans {"h1", "h2", "h3"} yield hostname "h1" and the sans text
            // "h2,h3"; a single-entry array yields an empty sans text.
            String hostname = cert.getSans()[0];
            // These certificates belong to a server directly, not through a subscription; without
            // one the row is logged and skipped.
            if (server == null) {
                log.warn("Zertifikat ({}) fuer {} kann nicht erneuert werden: kein Node zugeordnet", scope, hostname);
                continue;
            }
            List<String> sans = new ArrayList<>();
            for (int i = 1; i < cert.getSans().length; i++) sans.add(cert.getSans()[i]);
            out.add(new Erneuerung(cert.getId(), server.getId(), 0L, 0L, hostname,
                    String.join(",", sans), cert.isUseStaging()));
        }
        return out;
    }

    @Transactional
    public void mailErneuerungEintragen(Erneuerung auftrag, String fehler, String payload) {
        // Same pattern as erneuerungEintragen, but the expiry is taken over through
        // laufzeitNachtragen, and the audit entry targets the server instead of a vhost.
        certificates.findById(auftrag.certId()).ifPresent(cert -> {
            cert.setLastAttempt(Instant.now());
            cert.setLastError(fehler);
            laufzeitNachtragen(cert, auftrag, payload);
            certificates.save(cert);
        });
        audit.record(null, "scheduler", "MAIL_CERT_ISSUE", "server",
                String.valueOf(auftrag.serverId()),
                (fehler == null) ? "OK" : "FAILED",
                (fehler == null) ? auftrag.hostname() : fehler);
    }

    /** Erneuert fällige FTPS-Zertifikate je Node. */
    @Scheduled(cron = "0 35 3 * * *")
    @Async("nodeCommandExecutor")
    public void renewFtpCertificates() {
        // Runs at 03:35 on the async pool. It mirrors the mail job but does not trigger the mail
        // certificate automation afterwards.
        if (!leadership.istFuehrung()) return;
        for (Erneuerung auftrag : self.getObject().faelligeFtpZertifikate()) {
            try {
                nodeVerbunden(auftrag);
                String payload = apply.run(auftrag.serverId(),
                        CommandType.COMMAND_FTP_CERT_ISSUE,
                        Map.of("hostname", auftrag.hostname(), "sans", auftrag.sans(),
                                "email", "", "staging", String.valueOf(auftrag.staging())),
                        180
                ).getPayload().toString(StandardCharsets.UTF_8);
                self.getObject().ftpErneuerungEintragen(auftrag, null, payload);
                // After recording the new certificate, the node's configuration is applied again
                // for the whole node, as for mail.
                apply.applyAsync(auftrag.serverId(), null, null, "Zertifikat für FTPS erneuert");
            } catch (RuntimeException e) {
                self.getObject().ftpErneuerungEintragen(auftrag, fehlertext(e), null);
                log.error("Erneuerung des FTP-Zertifikats fuer {} fehlgeschlagen", auftrag.hostname(), e);
                alerts.alarm("FTP_CERT_RENEW_FAILED", "warning",
                        "FTP_CERT_RENEW_FAILED:" + auftrag.hostname(),
                        "Zertifikat für FTPS unter " + auftrag.hostname() + " nicht erneuert",
                        fehlertext(e));
            }
        }
    }

    @Transactional
    public void ftpErneuerungEintragen(Erneuerung auftrag, String fehler, String payload) {
        // Records the attempt time, error and any expiry from the node's reply on the certificate,
        // then writes an FTP_CERT_ISSUE audit entry against the server.
        certificates.findById(auftrag.certId()).ifPresent(cert -> {
            cert.setLastAttempt(Instant.now());
            cert.setLastError(fehler);
            laufzeitNachtragen(cert, auftrag, payload);
            certificates.save(cert);
        });
        audit.record(null, "scheduler", "FTP_CERT_ISSUE", "server",
                String.valueOf(auftrag.serverId()),
                (fehler == null) ? "OK" : "FAILED",
                (fehler == null) ? auftrag.hostname() : fehler);
    }

    /**
     * Package-private and static, so it can be called without a Scheduler instance; it builds both
     * the stored lastError and the alarm detail.
     */
    static String fehlertext(RuntimeException e) {
        // String.valueOf turns a missing message into the text "null" instead of throwing.
        String meldung = String.valueOf(e.getMessage());
        // Das Detail wird nur angehängt, wenn die Meldung es nicht schon enthält
        if (e instanceof KastraException k
                && k.detail() != null && !k.detail().isBlank()
                && !meldung.contains(k.detail().strip())) {
            // Example: message "issue failed" with detail " rate limit\n" gives "issue
            // failed\nrate limit"; if the message already contains "rate limit", the message is
            // returned unchanged.
            return meldung + "\n" + k.detail().strip();
        }
        return meldung;
    }

    /** Übernimmt die Laufzeit aus der Antwort des Nodes. */
    private void laufzeitNachtragen(Certificate cert, Erneuerung auftrag, String payload) {
        // A null payload means the attempt failed, so only lastAttempt and lastError change on the
        // row.
        if (payload == null) return;
        // When Zertifikatsantwort.zustand returns false, the stored expiry is not moved forward
        // and the row is picked up again the next night.
        if (!Zertifikatsantwort.zustand(cert, payload)) {
            log.warn("Erneuerung fuer {} ohne Ablaufdatum in der Antwort des Nodes;"
                            + " die Zeile bleibt faellig", auftrag.hostname());
        }
    }

    /** Bricht mit AGENT_OFFLINE ab, wenn der Node des Auftrags nicht verbunden ist. */
    private void nodeVerbunden(Erneuerung auftrag) {
        // The check comes before apply.run, so an offline node gives the readable AGENT_OFFLINE
        // message and hint, which are stored as lastError and sent in the alarm.
        if (!apply.verbunden(auftrag.serverId())) {
            throw KastraException.of(ErrorCode.AGENT_OFFLINE,
                    "Der Node war beim nächtlichen Lauf nicht verbunden. Das Zertifikat für "
                            + auftrag.hostname() + " wurde nicht erneuert, das bisherige gilt weiter;"
                            + " der nächste Versuch folgt in der kommenden Nacht.")
                    .hint("Prüfe, ob kastra-agent auf dem Node läuft: systemctl status kastra-agent");
        }
    }

    /** Der fällige Erneuerungsauftrag für das Panel-Zertifikat, oder null. */
    @Transactional(readOnly = true)
    public Erneuerung faelligesPanelZertifikat() {
        // Only the first certificate with scope "panel" is considered; further panel rows are
        // never renewed by this job.
        Certificate cert = certificates.findByScope("panel").stream()
                .findFirst().orElse(null);
        if (cert == null || !"letsencrypt".equals(cert.getSource()) || cert.getNotAfter() == null) {
            return null;
        }
        // Same window as elsewhere: the certificate is due once its expiry lies no later than 30
        // days from now.
        if (cert.getNotAfter().isAfter(Instant.now().plus(Duration.ofDays(RENEW_DAYS_BEFORE)))) {
            return null;
        }
        Server server = cert.getServer();
        // The hostname comes from the WebAuthn relying-party id in the properties, not from the
        // certificate's stored names.
        String hostname = props.getWebauthn().getRpId();
        if (server == null) {
            log.warn("Zertifikat des Panels {} kann nicht erneuert werden: kein Node zugeordnet", hostname);
            return null;
        }
        // Der Hostname des Panels geht nicht unter die weiteren Namen
        List<String> sans = new ArrayList<>();
        // Example: with rpId "p" and stored sans {"p", "q"}, the command receives hostname "p" and
        // sans "q".
        for (String name : cert.getSans()) {
            if (!name.equals(hostname)) sans.add(name);
        }
        return new Erneuerung(cert.getId(), server.getId(), 0L, 0L,
                hostname, String.join(",", sans), cert.isUseStaging());
    }

    @Transactional
    public void panelErneuerungEintragen(Erneuerung auftrag, String fehler, String payload) {
        // Records the attempt time and error on the panel certificate, takes over any expiry from
        // the node's reply, then writes a PANEL_CERT_ISSUE audit entry against the server.
        certificates.findById(auftrag.certId()).ifPresent(cert -> {
            cert.setLastAttempt(Instant.now());
            cert.setLastError(fehler);
            laufzeitNachtragen(cert, auftrag, payload);
            certificates.save(cert);
        });
        audit.record(null, "scheduler", "PANEL_CERT_ISSUE", "server",
                String.valueOf(auftrag.serverId()), (fehler == null) ? "OK" : "FAILED",
                (fehler == null) ? auftrag.hostname() : fehler);
    }

    /** Stündlich die Ablaufdaten der Zertifikate aller verbundenen Nodes abfragen. */
    @Scheduled(cron = "0 7 * * * *")
    public void refreshCertificateExpiry() {
        // Hourly at minute 7 on the scheduling thread; only nodes that the registry reports as
        // online are asked.
        if (!leadership.istFuehrung()) return;
        for (Long serverId : registry.onlineServerIds()) {
            try {
                // The last argument of apply.run is 30 here, against 180 for the renewals.
                String json = apply.run(serverId, CommandType.COMMAND_CERT_LIST,
                                Map.of(), 30)
                        .getPayload().toString(StandardCharsets.UTF_8);
                // The JSON is written in a separate transaction per server. Any exception,
                // including a JSON parse error thrown out of ablaufEintragen, is only logged at
                // debug level, and the loop moves on to the next server.
                self.getObject().ablaufEintragen(serverId, json);
            } catch (Exception e) {
                log.debug("Zertifikatsliste von Server {} nicht lesbar: {}",
                        serverId, e.getMessage());
            }
        }
    }

    @Transactional
    public void ablaufEintragen(long serverId, String json)
            throws JsonProcessingException {
        // Iterating the parsed node visits its elements; entries without hostname are skipped
        // because path(...).asText() returns an empty string for a missing field.
        JsonNode node = this.json.readTree(json);
        Map<String, Instant> ablauf = new LinkedHashMap<>();
        for (JsonNode entry : node) {
            String hostname = entry.path("hostname").asText();
            if (hostname.isBlank()) continue;
            try {
                // A missing or malformed notAfter makes Instant.parse throw
                // DateTimeParseException, so only that host is skipped. If a hostname appears
                // twice, the later entry wins.
                ablauf.put(hostname,
                        Instant.parse(entry.path("notAfter").asText()));
            } catch (DateTimeParseException e) {
                log.debug("Ablaufdatum zu {} nicht lesbar: {}", hostname, e.getMessage());
            }
        }
        if (ablauf.isEmpty()) return;
        // Nur Zertifikate bekannter Vhosts auf diesem Node werden eingetragen
        List<Certificate> gefunden = certificates.findByVhostHostnames(ablauf.keySet());
        List<Certificate> geaendert = new ArrayList<>();
        for (Certificate c : gefunden) {
            Server server = c.getVhost().getSubscription().getServer();
            // A hostname can exist on several nodes; only rows whose subscription is served by the
            // reporting server are taken.
            if (server == null || server.getId() != serverId) continue;
            Instant notAfter = ablauf.get(c.getVhost().getHostname());
            // Only changed expiry dates are collected, and saveAll runs once, only when something
            // changed.
            if (notAfter != null && !notAfter.equals(c.getNotAfter())) {
                c.setNotAfter(notAfter);
                geaendert.add(c);
            }
        }
        if (!geaendert.isEmpty()) certificates.saveAll(geaendert);
    }

    /** Bis hierhin abgelaufene befristete Firewall-Einträge sind schon ausgerollt. */
    private Instant sperrenBis = Instant.now();

    /** Alle 15 s: Nodes, bei denen ein befristeter Firewall-Eintrag abgelaufen ist, neu ausrollen. */
    @Scheduled(fixedDelay = 15_000)
    public void abgelaufeneSperrenAusrollen() {
        if (!leadership.istFuehrung()) return;
        Instant bis = Instant.now();
        // The build leaves expired entries out, so a rollout takes them off the node.
        for (Long id : servers.mitAbgelaufenemFirewallEintrag(sperrenBis, bis)) {
            apply.applyAsync(id, null, null, "Befristeter Firewall-Eintrag abgelaufen");
        }
        sperrenBis = bis;
    }

    /** Gleicht persistiertes Status mit tatsächlicher Verbindung ab, eine Minute nach dem Start. */
    @Scheduled(fixedDelay = 60_000, initialDelay = 60_000)
    @Transactional
    public void reconcileServerStatus() {
        // Runs 60 seconds after start, then 60 seconds after each previous run ends; it reads
        // every server, including disabled ones.
        for (var server : servers.findAll()) {
            // A disabled node has any NODE_OFFLINE alarm cleared on every pass and skips the
            // status update and the disk check.
            if ("DISABLED".equals(server.getStatus())) {
                // Stillgelegte Nodes lösen keinen Alarm aus
                alerts.entwarnung("NODE_OFFLINE", "NODE_OFFLINE:" + server.getId(),
                        "Node " + server.getHostname() + " ist stillgelegt");
                continue;
            }
            boolean online = apply.verbunden(server.getId());
            // Ein Node im Zustand PENDING wird ohne Verbindung nicht auf OFFLINE gesetzt
            String expected = online ? "ONLINE" : "PENDING".equals(server.getStatus()) ? "PENDING" : "OFFLINE";
            String vorher = server.getStatus();
            // The row is saved only when the status actually changes.
            if (!expected.equals(vorher)) {
                server.setStatus(expected);
                servers.save(server);
            }
            // Solange der Alarm offen ist, folgt kein zweiter
            String schluessel = "NODE_OFFLINE:" + server.getId();
            // Connected nodes clear the alarm on every pass. A disconnected node raises it only
            // when its status is OFFLINE, so a PENDING node never alarms.
            if (online) {
                alerts.entwarnung("NODE_OFFLINE", schluessel,
                        "Node " + server.getHostname() + " ist wieder erreichbar");
            } else if ("OFFLINE".equals(expected) && !alerts.istOffen(schluessel)) {
                alerts.alarm("NODE_OFFLINE", "critical", schluessel,
                        "Node " + server.getHostname() + " meldet sich nicht mehr",
                        "Der Node war zuletzt als " + vorher + " bekannt."
                                + " Rollouts für diesen Node bleiben liegen, bis er sich wieder meldet.");
            }
            // The disk check follows for every node that is not disabled; pruefePlatz itself
            // returns at once for disconnected nodes.
            pruefePlatz(server, online);
        }
    }

    /**
     * Alarm, wenn auf einem verbundenen Node weniger als 10 % des
     * Dateisystems frei sind; Entwarnung, sobald wieder genug Platz ist.
     */
    private void pruefePlatz(Server server, boolean online) {
        // Returns without action for a disconnected node, missing disk figures or a total of zero
        // or less; the last case also keeps the division below from dividing by zero.
        Long frei = server.getDiskFreeBytes();
        Long gesamt = server.getDiskTotalBytes();
        String schluessel = "DISK_FULL:" + server.getId();
        if (!online || frei == null || gesamt == null || gesamt <= 0) {
            return;
        }
        // Example: 8 GB free of 100 GB gives 0.08, below the 10 % limit, so an alarm is raised
        // unless one is already open.
        double anteil = (double) frei / gesamt;
        // At 10 % free or more, the alarm is cleared; the message shows the current free share.
        if (anteil >= 0.10) {
            alerts.entwarnung("DISK_FULL", schluessel,
                    "Auf " + server.getHostname() + " ist wieder Platz"
                            + " (" + prozent(anteil) + " frei)");
            return;
        }
        // While the DISK_FULL alarm for this server is open, no second alarm is raised.
        if (alerts.istOffen(schluessel)) {
            return;
        }
        alerts.alarm("DISK_FULL", "critical", schluessel,
                "Auf " + server.getHostname() + " sind nur noch " + prozent(anteil) + " frei",
                "Frei: " + megabyte(frei) + " von " + megabyte(gesamt) + " unter /var/www."
                        + System.lineSeparator()
                        + "Ein volles Dateisystem verhindert Uploads, Protokolle"
                        + " und Sicherungsläufe.");
    }

    private static String prozent(double anteil) {
        // Rounds to one decimal place: 0.0734 becomes round(73.4) = 73, then 7.3, giving "7.3 %".
        return Math.round(anteil * 1000) / 10.0 + " %";
    }

    private static String megabyte(long bytes) {
        // Integer division truncates: 5368709120 bytes give 5120 MB, and anything under 1 MiB
        // gives 0 MB.
        return (bytes / 1024 / 1024) + " MB";
    }

    /** Stündliche Verkehrserhebung aller Nodes. */
    @Scheduled(cron = "0 23 * * * *")
    public void collectTraffic() {
        if (!leadership.istFuehrung()) return;
        // Hourly at minute 23; the collection of all nodes is left to TrafficService.
        traffic.collectAll();
    }

    /** Täglich früh nach einer neuen Kastra-Fassung sehen. */
    @Scheduled(cron = "0 41 4 * * *")
    public void pruefeKastraUpdate() {
        if (!leadership.istFuehrung()) return;
        // A failed version check is carried in checkError on the returned object, not thrown, and
        // is only logged.
        KastraUpdate k = updates.pruefe();
        if (k.getCheckError() != null) {
            log.warn("Versionsauskunft nicht erreichbar: {}", k.getCheckError());
        } else {
            log.debug("Verfuegbare Kastra-Fassung: {}", k.getAvailableVersion());
        }
    }

    /**
     * Startet ein verfügbares Update automatisch im eingerichteten
     * Wartungsfenster, sofern kein Rollout läuft und eine nötige
     * Bestätigung vorliegt.
     */
    @Scheduled(cron = "45 * * * * *")
    public void starteKastraUpdateImFenster() {
        // Checked every minute at second 45. Because the window lasts an hour, the laufender()
        // check keeps a second rollout from starting while one runs.
        if (!leadership.istFuehrung()) return;
        KastraUpdate k = updates.einstellungen();
        // Nothing starts unless automatic updates are enabled and a version is available.
        if (!k.isAutoEnabled() || k.getAvailableVersion() == null) return;
        if (updates.laufender().isPresent()) return;
        ZonedDateTime jetzt = ZonedDateTime.now();
        if (!imFenster(k.getWindowDays(), k.getWindowStart(), jetzt)) return;
        if (!updates.rueckstaendig(k.getAvailableVersion())) return; // keine Fassung neuer
        // When confirmation is required but missing, the pending confirmation is reported and the
        // job returns; it tries again on the next tick.
        if (updates.brauchtBestaetigung(k)
                && !updates.istBestaetigt(k, k.getAvailableVersion())) {
            updates.meldeAusstehendeBestaetigung(k); // signalisieren, nicht automatisch starten
            return;
        }
        try {
            // The rollout is started as "system" and then carried out by fuehreAus. Exceptions
            // from either step are only logged as warnings and do not propagate.
            UpdateRollout r = updates.starte(k.getAvailableVersion(), "system");
            log.info("Rollout auf {} im Fenster gestartet", k.getAvailableVersion());
            updates.fuehreAus(r.getId());
        } catch (RuntimeException e) {
            log.warn("Rollout im Fenster nicht gestartet: {}", e.getMessage());
        }
    }

    /** Liegt die aktuelle Uhrzeit im Wartungsfenster (Tage + Startzeit, eine Stunde)? */
    private static boolean imFenster(String[] tage, String start, ZonedDateTime jetzt) {
        // Without a start time the window begins at 03:00. A value without minutes, such as "22",
        // means 22:00.
        String[] teile = (start == null ? "03:00" : start.trim()).split(":");
        int stunde; int minute;
        try {
            stunde = Integer.parseInt(teile[0]);
            minute = teile.length > 1 ? Integer.parseInt(teile[1]) : 0;
        } catch (NumberFormatException e) {
            // An unparsable start time means the current time is never treated as inside the
            // window.
            return false;
        }
        int ab = stunde * 60 + minute;
        int nun = jetzt.getHour() * 60 + jetzt.getMinute();
        // Example: start "22:30" gives ab = 1350; at 22:45 nun = 1365, 15 minutes after the start,
        // so the window holds. A start of "23:30" also holds at 00:15, 45 minutes after the start.
        int seit = Math.floorMod(nun - ab, 24 * 60);
        if (seit >= 60) return false;
        // Ohne Wochentage gilt jeder Tag; massgeblich ist der Tag, an dem das Fenster begann
        if (tage != null && tage.length > 0) {
            // The day name is the short English form in lower case, for example "mon". A
            // configured "monday" matches because it starts with "mon"; "mo" does not.
            String heute = jetzt.minusMinutes(seit).getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toLowerCase();
            boolean passt = false;
            for (String t : tage) {
                if (t != null && t.trim().toLowerCase().startsWith(heute)) {
                    passt = true; break;
                }
            }
            if (!passt) return false;
        }
        return true;
    }

    /** Täglich Auslastungswerte außerhalb der Aufbewahrung entfernen. */
    @Scheduled(cron = "0 51 3 * * *")
    public void auslastungAufraeumen() {
        if (!leadership.istFuehrung()) return;
        // Daily at 03:51; aufraeumen returns the number of removed values, and nothing is logged
        // when it is zero.
        int weg = auslastung.aufraeumen();
        if (weg > 0) log.debug("{} Auslastungswerte ausserhalb der Aufbewahrung entfernt", weg);
    }

    /** Täglich Protokollzeilen außerhalb der Aufbewahrung entfernen. */
    @Scheduled(cron = "0 55 3 * * *")
    public void protokolleAufraeumen() {
        // Daily at 03:55, after the load-value cleanup; the cleanup result maps each table to the
        // number of rows removed.
        if (!leadership.istFuehrung()) return;
        // Je Tabelle protokollieren, wie viele Zeilen entfernt wurden
        protokollAufraeumen.aufraeumen().entfernt().forEach((tabelle, anzahl) ->
                log.info("{}: {} Zeile(n) ausserhalb der Aufbewahrung entfernt", tabelle, anzahl));
    }

    /** Entfernt abgelaufene WebAuthn-Anforderungen. */
    @Scheduled(fixedDelay = 900_000, initialDelay = 300_000)
    @Transactional
    public void cleanupChallenges() {
        // Runs five minutes after start, then 15 minutes after each previous run ends, inside a
        // transaction.
        if (!leadership.istFuehrung()) return;
        // Anforderungen whose expiry lies before now are deleted in one repository call, which
        // returns how many were removed.
        int removed = challenges.deleteExpired(Instant.now());
        if (removed > 0) {
            log.debug("{} abgelaufene WebAuthn-Anforderungen entfernt", removed);
        }
    }
}
