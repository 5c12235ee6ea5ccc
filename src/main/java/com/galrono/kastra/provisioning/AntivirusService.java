/*
 * Runs malware scans for subscriptions, records their findings, and carries out decisions on those
 * findings: restore, delete, or confirm as harmless. Each public step that touches the database
 * runs in its own short transaction, called through the proxied `self`; calls to the node through
 * `apply.run` happen between those transactions, so a long node call never holds a transaction
 * open. A scan begins as a RUNNING row written by `scanVorbereiten`, and `scanAbschliessen` or
 * `scanAbbrechen` ends it. Confirmed findings with a checksum become exceptions, which are sent to
 * the node as JSON with every later scan.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.cluster.Leadership;
import com.galrono.kastra.domain.AntivirusPolicy;
import com.galrono.kastra.domain.MalwareFinding;
import com.galrono.kastra.domain.MalwareScan;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.AntivirusPolicyRepository;
import com.galrono.kastra.repo.MalwareFindingRepository;
import com.galrono.kastra.repo.MalwareScanRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Schadsoftware-Suchlaeufe: Plan je Subscription, Laeufe auf dem Node und die
 * Entscheidung ueber ihre Funde (Zuruecklegen, Loeschen, als unbedenklich
 * bestaetigen).
 *
 * <p>Je Subscription laeuft hoechstens ein Suchlauf zugleich.
 */
@Service
public class AntivirusService {

    /**
     * Used for the background scan task and for orphan cleanup, where errors are logged rather
     * than passed to a caller.
     */
    private static final Logger log = LoggerFactory.getLogger(AntivirusService.class);

    /** Frist eines Suchlaufs: sechs Stunden. Danach gilt ein noch laufender Lauf
     *  als verwaist. */
    static final int SCAN_TIMEOUT_SECONDS = 21600;

    /** Funde, die noch auf eine Entscheidung warten. */
    static final java.util.List<String> UNENTSCHIEDEN = java.util.List.of("FOUND", "QUARANTINED");

    /**
     * Stores the per-subscription plan: schedule, quarantine flag and enabled flag.
     */
    private final AntivirusPolicyRepository policies;
    /**
     * Findings table. Its rows with `accepted` set also serve as the scan exceptions.
     */
    private final MalwareFindingRepository findings;
    /**
     * Scan rows. A RUNNING row blocks any further scan of the same subscription.
     */
    private final MalwareScanRepository scans;
    private final SubscriptionRepository subscriptions;
    private final ServerRepository servers;
    /**
     * Sends commands to a node and waits for the reply payload, up to the timeout in seconds given
     * on each call.
     */
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;
    private final AccessScope scope;
    private final AlertService alerts;
    /**
     * Supplies this instance's id, stored on each scan, and the list of live instances used to
     * spot orphaned runs.
     */
    private final Leadership leadership;
    /**
     * Receives the set of server ids whose orphaned runs were aborted, so their quarantine can be
     * reconciled.
     */
    private final QuarantaeneAbgleich abgleich;
    /**
     * The `suchlaufExecutor` bean. A `RuntimeException` from `execute` is taken as a rejection in
     * `scanNow`.
     */
    private final java.util.concurrent.Executor executor;
    private final org.springframework.beans.factory.ObjectProvider<AntivirusService> self;

    /**
     * Receives every collaborator by constructor injection, and keeps no mutable state of its own.
     */
    public AntivirusService(AntivirusPolicyRepository policies,
                            MalwareFindingRepository findings,
                            MalwareScanRepository scans,
                            SubscriptionRepository subscriptions,
                            ServerRepository servers,
                            ApplyService apply,
                            AuditService audit,
                            CurrentUser currentUser,
                            AccessScope scope,
                            AlertService alerts,
                            Leadership leadership,
                            QuarantaeneAbgleich abgleich,
                            @org.springframework.beans.factory.annotation.Qualifier("suchlaufExecutor")
                                    java.util.concurrent.Executor executor,
                            org.springframework.beans.factory.ObjectProvider<AntivirusService> self) {
        this.policies = policies;
        this.leadership = leadership;
        this.abgleich = abgleich;
        this.executor = executor;
        this.self = self;
        this.findings = findings;
        this.scans = scans;
        this.subscriptions = subscriptions;
        this.servers = servers;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
        this.scope = scope;
        this.alerts = alerts;
    }

    /** Plan einer Subscription; <code>null</code>, solange sie keinen hat. */
    @Transactional(readOnly = true)
    public AntivirusPolicy policy(long subscriptionId) {
        // Read only: an unknown subscription also returns null rather than an error.
        return policies.findBySubscriptionId(subscriptionId).orElse(null);
    }

    /** Plan speichern oder anlegen. Nicht angegebene Felder bleiben, wie sie sind. */
    @Transactional
    public AntivirusPolicy savePolicy(long subscriptionId,
                                      String schedule, Boolean quarantine, Boolean enabled) {
        // The subscription must exist even when only flags change, because a new plan is attached
        // to it.
        Subscription sub = subscriptions.findById(subscriptionId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Die Subscription existiert nicht."));
        // A new plan exists only in memory until `save` below, so a validation error leaves no row
        // behind.
        AntivirusPolicy policy = policies.findBySubscriptionId(subscriptionId)
                .orElseGet(() -> {
                    AntivirusPolicy p = new AntivirusPolicy();
                    p.setSubscription(sub);
                    return p;
                });
        // A null or blank schedule leaves the existing one in place; it is not cleared.
        if (schedule != null && !schedule.isBlank()) {
            if (!com.galrono.kastra.job.CronMatcher.isValid(schedule)) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "Der Zeitplan ist kein gültiger Crontab-Ausdruck. Es wurde nichts geändert.")
                        .field("schedule", "z. B. \"0 3 * * 0\" für sonntags um 3 Uhr");
            }
            // Stored trimmed, so " 0 3 * * 0 " is saved as "0 3 * * 0".
            policy.setSchedule(schedule.trim());
        }
        if (quarantine != null) policy.setQuarantine(quarantine);
        if (enabled != null) policy.setEnabled(enabled);
        // The audit text is built from the saved plan, so it shows merged values, e.g. "Zeitplan 0
        // 3 * * 0, Quarantäne".
        policy = policies.save(policy);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "AV_POLICY", "subscription", String.valueOf(subscriptionId), "OK",
                "Zeitplan " + policy.getSchedule()
                        + (policy.isQuarantine() ? ", Quarantäne" : ", nur melden"));
        return policy;
    }

    /**
     * Von Hand: startet den Lauf im Hintergrund und kehrt zurueck, bevor er endet.
     * Nimmt der Executor ihn nicht an, wird er abgewiesen.
     */
    public MalwareScan scanNow(long subscriptionId) {
        // With no plan yet, `quarantine` defaults to true. Only a saved plan with quarantine off
        // gives a report-only scan.
        AntivirusPolicy policy = self.getObject().policy(subscriptionId);
        boolean quarantine = policy == null || policy.isQuarantine();
        // Verwaiste Laeufe zuerst abschliessen: sonst sperrt ein haengender Lauf
        // den neuen.
        verwaisteAbschliessen();
        // Commits the RUNNING row before the task is queued. A second `scanNow` for the same
        // subscription fails here with `AV_SCAN_RUNNING`.
        ScanStart s = self.getObject().scanVorbereiten(subscriptionId);
        try {
            // The task is not transactional itself. Failures are already recorded on the scan row
            // by `laufen`, so here they are only logged.
            executor.execute(() -> {
                try {
                    laufen(s, quarantine);
                } catch (RuntimeException e) {
                    log.warn("Suchlauf {} fuer {} fehlgeschlagen: {}", s.scanId(), s.name(), e.getMessage());
                }
            });
        } catch (RuntimeException e) {
            // Nicht angenommen: die Zeile wuerde ewig RUNNING stehen; mit ihr
            // liesse sich weiter keiner starten.
            self.getObject().scanVerwerfen(s.scanId());
            // The RUNNING row has been deleted by now, so a later call can start again.
            throw KastraException.of(ErrorCode.AV_SCAN_BUSY)
                    .hint("Von Hand laufen höchstens 2 Suchläufe zugleich, damit Rollouts und andere Aufgaben nicht dahinter warten. Sobald einer endet, lässt sich dieser starten.")
                    .detail(e.getMessage());
        }
        // Audited only after the task was accepted. A rejected start leaves only the error.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "AV_SCAN_START", "subscription", String.valueOf(subscriptionId), "OK",
                "Suchlauf von Hand gestartet");
        // Read again in a fresh transaction. The status may still be RUNNING, or already final if
        // the task finished very quickly.
        return self.getObject().lauf(s.scanId());
    }

    /** Streift eine Lauf-Zeile wieder weg, die nicht angenommen wurde. */
    @org.springframework.transaction.annotation.Transactional
    public void scanVerwerfen(long scanId) {
        // Used only for a row that no task will ever finish, so no findings refer to it yet.
        scans.deleteById(scanId);
    }

    /** Ein Lauf nach seiner Id, fertig oder nicht. */

    @org.springframework.transaction.annotation.Transactional(readOnly = true)
    public MalwareScan lauf(long scanId) {
        // Throws `NOT_FOUND` rather than returning null, e.g. when `scanVerwerfen` or other
        // cleanup removed the row.
        return scans.findById(scanId).orElseThrow(() -> KastraException
                .of(ErrorCode.NOT_FOUND, "Der Suchlauf ist verschwunden."));
    }

    /** Was ein Lauf am Node braucht. */
    public record ScanStart(long scanId, long serverId, String name, String homeDir,
                            String ausnahmen) {}

    /** Ein Lauf auf diesem Thread, bis er endet. */
    public MalwareScan execute(long subscriptionId, boolean quarantine) {
        // Unlike `scanNow`, this skips orphan cleanup and the start audit, and blocks the caller
        // until the node answers or the six-hour timeout ends.
        return laufen(self.getObject().scanVorbereiten(subscriptionId), quarantine);
    }

    /**
     * Every path ends the scan row: success and both failure kinds call `scanAbschliessen` before
     * returning or rethrowing.
     */
    private MalwareScan laufen(ScanStart s, boolean quarantine) {
        try {
            // The exceptions JSON travels as the command's binary body; subscription name, home
            // directory and quarantine flag travel as string parameters.
            String payload = apply.run(s.serverId(),
                            com.galrono.kastra.grpc.v1.CommandType.COMMAND_AV_SCAN,
                            java.util.Map.of("subscription", s.name(), "path", s.homeDir(),
                                    "quarantine", String.valueOf(quarantine)),
                            com.google.protobuf.ByteString.copyFromUtf8(s.ausnahmen()),
                            SCAN_TIMEOUT_SECONDS)
                    .getPayload().toString(java.nio.charset.StandardCharsets.UTF_8);
            // The payload is parsed inside `scanAbschliessen`, so an unreadable reply still closes
            // the row, as FAILED.
            return self.getObject().scanAbschliessen(s.scanId(), payload, null, quarantine);
        } catch (KastraException e) {
            // Message and detail are joined with a newline, so both appear in the stored error,
            // and the original exception is rethrown unchanged.
            self.getObject().scanAbschliessen(s.scanId(), null, e.getMessage()
                    + (e.detail() == null ? "" : "\n" + e.detail()), quarantine);
            throw e;
        } catch (Exception e) {
            // Any other exception is recorded with its message and wrapped as `AV_SCAN_FAILED`,
            // keeping the message as detail.
            self.getObject().scanAbschliessen(s.scanId(), null, e.getMessage(), quarantine);
            throw KastraException.of(ErrorCode.AV_SCAN_FAILED).detail(e.getMessage());
        }
    }

    /**
     * Traegt den Lauf als laufend ein und sammelt in eigener Transaktion, was er am
     * Node braucht: die lange Fahrt zum Node haelt so keine Transaktion offen.
     */
    @Transactional
    public ScanStart scanVorbereiten(long subscriptionId) {
        // Throws before anything is written, so a missing subscription or node leaves no scan row.
        Subscription sub = subscriptions.findById(subscriptionId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Die Subscription existiert nicht."));
        Server server = sub.getServer();
        if (server == null) {
            throw KastraException.of(ErrorCode.NOT_FOUND,
                            "Die Subscription liegt auf keinem Node. Es wurde nicht gescannt.")
                    .hint("Weise die Subscription zuerst einem Node zu.");
        }
        // A fast pre-check. Two concurrent calls can both pass it, which the insert below handles.
        if (scans.existsBySubscriptionIdAndStatus(subscriptionId, "RUNNING")) throw laeuftBereits();
        MalwareScan scan = new MalwareScan();
        scan.setSubscription(sub);
        scan.setServer(server);
        // Die Instanz, damit die Aufsicht verwaiste Laeufe erkennt.
        scan.setInstanceId(leadership.instanceId());
        try {
            // Flush statt save: der unique-index wird genau dann ausgewertet.
            scan = scans.saveAndFlush(scan);
        } catch (org.springframework.dao.DataIntegrityViolationException e) {
            // Zwei Aufrufe haben die Vorpruefung gemeinsam bestanden. Den zweiten
            // weist hier der Index ab.
            if (String.valueOf(e.getMostSpecificCause().getMessage())
                    .contains("malware_scan_ein_lauf")) throw laeuftBereits();
            throw e;
        }
        // Built from all accepted findings, newest first, so the node receives the exception list
        // as it stands at scan start.
        String ausnahmen = ScanAusnahmen.json(
                ScanAusnahmen.von(
                        findings.findBySubscriptionIdAndAcceptedTrueOrderByResolvedAtDescIdDesc(subscriptionId)));
        return new ScanStart(scan.getId(), server.getId(), sub.getName(), sub.getHomeDir(), ausnahmen);
    }

    /**
     * Shared by the pre-check and the unique-index path, so both races give the same error and
     * hint.
     */
    private static KastraException laeuftBereits() {
        return KastraException.of(ErrorCode.AV_SCAN_RUNNING)
                .hint("Der laufende Suchlauf steht im Bereich Virenscanner der Subscription. Sein Ergebnis erscheint dort, sobald er endet.");
    }

    /** Ein laufender Lauf, so wie die Aufsicht ihn braucht. */
    public record Laufend(long scanId, Long subscriptionId, Long serverId,
                          Instant begonnen, String instanz) {}

    /** Alle Laeufe, die noch als laufend gelten. */
    @org.springframework.transaction.annotation.Transactional(readOnly = true)
    public java.util.List<Laufend> laufende() {
        // Maps to plain values inside the transaction. A missing subscription or server becomes a
        // null id, not an error.
        return scans.findByStatus("RUNNING").stream()
                .map(s -> new Laufend(s.getId(),
                        s.getSubscription() == null ? null : s.getSubscription().getId(),
                        s.getServer() == null ? null : s.getServer().getId(),
                        s.getStartedAt(), s.getInstanceId()))
                .toList();
    }

    /**
     * Beendet Laeufe, die keiner mehr zieht: ohne lebende Instanz oder ueber der
     * Frist eines Suchlaufs.
     *
     * @return wie viele Laeufe abgeschlossen wurden
     */
    public int verwaisteAbschliessen() {
        // Runs outside any transaction. Each abort below commits on its own, so one failure does
        // not roll back the others.
        java.util.List<Laufend> offen = self.getObject().laufende();
        if (offen.isEmpty()) return 0;
        java.util.Set<String> lebende = new java.util.HashSet<>();
        // This instance counts as live even if the leadership list leaves it out, so its own runs
        // are judged only by the timeout.
        lebende.add(leadership.instanceId());
        leadership.lebende().forEach(i -> lebende.add(i.getId()));
        Instant jetzt = Instant.now();
        int zahl = 0;
        java.util.Set<Long> nodes = new java.util.HashSet<>();
        for (Laufend l : offen) {
            // `grund` returns null for a run that should be kept. Any non-null text is the reason
            // stored and audited.
            String grund = com.galrono.kastra.provisioning.SuchlaufAufsicht.grund(
                    l.begonnen(), l.instanz(), lebende, jetzt,
                    java.time.Duration.ofSeconds(SCAN_TIMEOUT_SECONDS));
            if (grund == null) continue;
            try {
                // Counted only when the abort changed a row. A run that finished in the meantime
                // adds neither to the count nor to the node set.
                if (self.getObject().scanAbbrechen(l.scanId(), l.subscriptionId(), grund)) {
                    zahl++;
                    // Collected as a set, so three aborted runs on one server trigger a single
                    // reconciliation for it.
                    if (l.serverId() != null) nodes.add(l.serverId());
                }
            } catch (RuntimeException e) {
                // Ein Fehler haelt die uebrigen Laeufe nicht auf.
                log.warn("Suchlauf {} nicht abschliessbar: {}", l.scanId(), e.getMessage());
            }
        }
        // Auf den betroffenen Nodes die Quarantaene abgleichen.
        if (!nodes.isEmpty()) {
            try {
                // Errors here are logged and not thrown, so `scanNow` still goes on to start its
                // scan.
                abgleich.nachVerwaistemLauf(nodes);
            } catch (RuntimeException e) {
                log.warn("Abgleich der Quarantaene nicht angestossen: {}", e.getMessage());
            }
        }
        // Counts runs aborted by this call only, e.g. 2 of 5 RUNNING rows that had a reason.
        return zahl;
    }

    /**
     * Bricht einen verwaisten Lauf ab; <code>false</code>, wenn dabei nichts
     * geaendert wurde.
     */
    @org.springframework.transaction.annotation.Transactional
    public boolean scanAbbrechen(long scanId, Long subscriptionId, String grund) {
        // A zero update count means no row changed, so nothing is audited and the caller does not
        // count it.
        if (scans.abbrechen(scanId, grund, Instant.now()) == 0) return false;
        // Recorded as user "system" with no user id, because no person triggered the abort.
        audit.record(null, "system", "AV_SCAN", "subscription",
                String.valueOf(subscriptionId), "FAILED", grund);
        return true;
    }

    /**
     * Schliesst einen Lauf ab und traegt seine Funde ein. Ein Fehler wird nicht
     * verschluckt, sondern als misslungener Suchlauf verbucht.
     */
    @Transactional
    public MalwareScan scanAbschliessen(long scanId, String payload, String fehler,
                                        boolean quarantine) {
        // Reloads the row in this transaction; the `ScanStart` from preparation holds only ids and
        // strings.
        MalwareScan scan = scans.findById(scanId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Der Suchlauf ist verschwunden."));
        Subscription sub = scan.getSubscription();
        Server server = scan.getServer();
        int gefunden = 0;
        ScanAuswertung lauf = null;
        // An error passed in by the caller skips parsing; the payload is then ignored.
        if (fehler == null) {
            try {
                lauf = ScanAuswertung.lesen(payload);
            } catch (IllegalArgumentException e) {
                // Unlesbare Antwort: als Fehler samt Antwort festhalten.
                fehler = "Antwort des Nodes nicht lesbar: " + e.getMessage() + "\n" + payload;
            }
        }
        // From here on the run counts as readable, even if its own status is INCOMPLETE.
        if (lauf != null) {
            if (server != null) findings.quarantaeneSperren(server.getId());
            // Nur ein vollstaendiger Lauf loest die bisherigen Funde ab: was ein
            // unvollstaendiger nicht meldet, hat er vielleicht nicht gesehen.
            if (!lauf.unvollstaendig())
                findings.abloesen(sub.getId(), Instant.now(), "Suchlauf");
            for (ScanAuswertung.Fund f : lauf.funde()) {
                // A quarantine id already stored for this server is not inserted again, but it
                // still counts toward `gefunden` and the alarm.
                if (server != null && f.quarantaeneId() != null && !f.quarantaeneId().isBlank()
                        && findings.existsByServerIdAndQuarantineId(server.getId(), f.quarantaeneId())) {
                    gefunden++; // schon eingetragen
                    continue;
                }
                MalwareFinding fund = new MalwareFinding();
                fund.setSubscription(sub);
                fund.setServer(server);
                fund.setPath(f.pfad());
                fund.setVirus(f.virus());
                fund.setSha256(f.sha256());
                fund.setQuarantineId(f.quarantaeneId());
                // The node's status is taken as it is, so report-only scans and quarantine scans
                // store different states.
                fund.setStatus(f.status());
                fund.setDetectedAt(Instant.now());
                findings.save(fund);
                gefunden++;
            }
            // The count includes duplicates skipped above, e.g. 3 reported with 1 already stored
            // gives findings = 3 and 2 new rows.
            scan.setFindings(gefunden);
            scan.setStatus(lauf.status());
            // A negative file count from the node is stored as null, e.g. -1 becomes null.
            scan.setFiles(lauf.dateien() < 0 ? null : lauf.dateien());
            // The number of unchecked files is kept only for an incomplete run and is null
            // otherwise.
            scan.setUnchecked(lauf.unvollstaendig() ? lauf.nichtGeprueft() : null);
            scan.setSkipped(lauf.verschont());
            scan.setError(lauf.hinweis());
        } else {
            // Both a caller-supplied error and an unreadable reply end here, with the row marked
            // FAILED.
            scan.setStatus("FAILED");
            scan.setError(fehler);
        }
        scan.setFinishedAt(Instant.now());
        // Audit outcome follows `fehler`: a reply that could not be read is audited as FAILED,
        // with the raw payload in its text.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "AV_SCAN", "subscription", String.valueOf(sub.getId()),
                fehler == null ? "OK" : "FAILED", fehler != null ? fehler : lauf.kurz());
        // Runs before the finding alarm, so a failed scan never clears the failure alarm.
        entwarnen(sub, scan.getStatus());
        if (fehler == null && gefunden > 0) {
            // The key is per subscription, so repeated scans update one alarm rather than adding
            // new ones.
            alerts.alarm("MALWARE_FOUND", "warning", "MALWARE_FOUND:" + sub.getId(),
                    gefunden + " Fund(e) in " + sub.getName(),
                    "Der Suchlauf hat " + gefunden + " Datei(en) erkannt. "
                            + (quarantine ? "Sie liegen in Quarantäne und warten auf eine Entscheidung."
                                          : "Sie wurden nur gemeldet und liegen unverändert an ihrem Platz.")
                            + ("INCOMPLETE".equals(scan.getStatus())
                                    ? " Der Lauf hat nicht jede Datei geprüft." : ""));
        } else if (fehler == null) {
            // Ohne Funde: entwarnen, sobald keiner mehr auf eine Entscheidung wartet.
            entwarnenWennEntschieden(sub);
        }
        // Saved last, so row, findings, audit and alarm changes commit together when the
        // transaction ends.
        return scans.save(scan);
    }

    /** Hebt den Fundalarm auf, sobald kein Fund mehr auf eine Entscheidung wartet. */
    private void entwarnenWennEntschieden(Subscription sub) {
        // Counts FOUND and QUARANTINED findings. Only zero clears the alarm, so one pending
        // finding keeps it raised.
        if (sub != null && findings.countBySubscriptionIdAndStatusIn(sub.getId(), UNENTSCHIEDEN) <= 0)
            alerts.entwarnung("MALWARE_FOUND", "MALWARE_FOUND:" + sub.getId(),
                    "Kein Fund wartet mehr auf eine Entscheidung (" + sub.getName() + ")");
    }

    /** Ein nicht gescheiterter Lauf hebt den Fehleralarm auf, ein gelungener auch
     *  den Alarm fuer unvollstaendige Laeufe. */
    private void entwarnen(Subscription sub, String status) {
        // An INCOMPLETE run clears the failure alarm but not the incomplete alarm; only SUCCEEDED
        // clears both.
        if ("FAILED".equals(status)) return;
        alerts.entwarnung("AV_SCAN_FAILED", "AV_SCAN_FAILED:" + sub.getId(),
                "Suchlauf nach Schadsoftware läuft wieder (" + sub.getName() + ")");
        if ("SUCCEEDED".equals(status))
            alerts.entwarnung("AV_SCAN_INCOMPLETE", "AV_SCAN_INCOMPLETE:" + sub.getId(),
                    "Suchlauf nach Schadsoftware wieder vollständig (" + sub.getName() + ")");
    }

    /** Worauf ein Entscheid den Agent anzusetzen hat. */
    record Fundziel(long serverId, String quarantineId) {}

    /**
     * Legt ein Fundstueck aus der Quarantaene zurueck an seinen Platz und bestaetigt
     * es damit als unbedenklich.
     */
    public MalwareFinding restore(long findingId) {
        // Checks scope, state and exception room in a short read-only transaction before the node
        // is asked to do anything.
        Fundziel ziel = self.getObject().fundziel(findingId, true);
        // The node call runs outside any transaction with a 120-second timeout. If it throws, the
        // finding stays QUARANTINED.
        String payload = apply.run(ziel.serverId(),
                        com.galrono.kastra.grpc.v1.CommandType.COMMAND_QUARANTINE_RESTORE,
                        java.util.Map.of("id", ziel.quarantineId()), 120)
                .getPayload().toString(java.nio.charset.StandardCharsets.UTF_8);
        log.info("Fundstueck {} zurueckgelegt: {}", ziel.quarantineId(), payload);
        // Written in a new transaction after the node succeeded. RESTORED also makes the finding
        // an exception, if it has a checksum.
        return self.getObject().fundAbschliessen(findingId, "RESTORED", "AV_RESTORE");
    }

    /** Loescht das Fundstueck in der Quarantaene des Nodes. */
    public MalwareFinding delete(long findingId) {
        // `false`: a deleted file sets no exception, so the limit of 2000 is not checked.
        Fundziel ziel = self.getObject().fundziel(findingId, false);
        apply.run(ziel.serverId(),
                com.galrono.kastra.grpc.v1.CommandType.COMMAND_QUARANTINE_DELETE,
                java.util.Map.of("id", ziel.quarantineId()), 120);
        // The reply payload is not read; success of `apply.run` alone leads to DELETED.
        return self.getObject().fundAbschliessen(findingId, "DELETED", "AV_DELETE");
    }

    /**
     * Prueft Berechtigung und Ziel, fuer eine Ausnahme auch deren Platz, bevor der
     * Node etwas tut.
     */
    @Transactional(readOnly = true)
    public Fundziel fundziel(long findingId, boolean alsAusnahme) {
        // Enforces access scope, presence of a quarantine id, QUARANTINED status and an existing
        // server, in that order.
        MalwareFinding fund = fundMitQuarantaene(findingId);
        if (alsAusnahme) platzFuerAusnahme(fund);
        return new Fundziel(fund.getServer().getId(), fund.getQuarantineId());
    }

    /** Schreibt den ausgefuehrten Entscheid fest. */
    @Transactional
    public MalwareFinding fundAbschliessen(long findingId, String status, String aktion) {
        // Reloaded here because `fundziel`'s transaction has already ended and the finding may
        // have changed since.
        MalwareFinding fund = findings.findById(findingId).orElseThrow(() -> KastraException
                .of(ErrorCode.NOT_FOUND, "Das Fundstück gibt es nicht mehr."));
        Instant jetzt = Instant.now();
        String wer = currentUser.usernameOrSystem();
        fund.setStatus(status);
        fund.setResolvedAt(jetzt);
        fund.setResolvedBy(wer);
        // Cleared on every decision, so a decided finding no longer shows as missing.
        fund.setMissingSince(null);
        String vermerk = fund.getPath();
        if ("RESTORED".equals(status)) {
            // Also closes other FOUND findings with the same path, and adds their count to the
            // audit text.
            vermerk += ": " + alsUnbedenklich(fund, jetzt, wer).vermerk();
        }
        audit.record(currentUser.userIdOrNull(), wer, aktion,
                "finding", String.valueOf(findingId), "OK", vermerk);
        fund = findings.save(fund);
        // Run after saving, so the count of pending findings no longer includes this one.
        entwarnenWennEntschieden(fund.getSubscription());
        return fund;
    }

    /**
     * Ergebnis einer Bestaetigung: der Fund und wie viele gleichlautende Meldungen
     * mit ihm geschlossen wurden.
     */
    public record Bestaetigung(MalwareFinding fund, int geschlossen) {

        /**
         * E.g. accepted, with 2 others closed: "als unbedenklich bestätigt (X), 2 weitere
         * Meldung(en) geschlossen"; without a checksum, the "ohne Ausnahme" wording is used.
         */
        String vermerk() {
            return (fund.isAccepted()
                    ? "als unbedenklich bestätigt (" + fund.getVirus() + ")"
                    : "ohne Ausnahme, weil die Prüfsumme fehlt (" + fund.getVirus() + ")")
                    + (geschlossen > 0 ? ", " + geschlossen + " weitere Meldung(en) geschlossen" : "");
        }
    }

    /**
     * Bestaetigt einen Fund als unbedenklich, der nur gemeldet wurde, und setzt
     * dafuer eine Ausnahme.
     */
    @Transactional
    public Bestaetigung accept(long findingId) {
        // Only report-only findings qualify: QUARANTINED and already-decided findings are refused
        // with different hints, and nothing is changed.
        MalwareFinding fund = findings.findById(findingId).orElseThrow(() -> KastraException
                .of(ErrorCode.NOT_FOUND, "Dieser Fund ist nicht eingetragen."));
        scope.require(fund.getSubscription());
        if ("QUARANTINED".equals(fund.getStatus())) {
            throw KastraException.of(ErrorCode.AV_FINDING_STATE,
                            "Dieser Fund liegt in Quarantäne und nicht an seinem Platz. Es wurde nichts geändert.")
                    .hint("Zurücklegen auf der Seite Virenscanner legt die Datei an ihren Platz und bestätigt sie damit als unbedenklich.");
        }
        if (!"FOUND".equals(fund.getStatus())) {
            throw KastraException.of(ErrorCode.AV_FINDING_STATE,
                            "Dieser Fund wurde bereits bearbeitet (" + fund.getStatus() + "). Es wurde nichts geändert.")
                    .hint("Lade die Seite neu: sie zeigt den Stand von vorhin.");
        }
        // Erst pruefen, ob die Ausnahme noch Platz hat: sonst bleibt der Fund offen.
        platzFuerAusnahme(fund);
        Instant jetzt = Instant.now();
        String wer = currentUser.usernameOrSystem();
        fund.setStatus("ACCEPTED");
        fund.setResolvedAt(jetzt);
        fund.setResolvedBy(wer);
        // Sets `accepted` only if there is a checksum, and closes other FOUND findings with the
        // same path as ACCEPTED without making them exceptions.
        Bestaetigung b = alsUnbedenklich(fund, jetzt, wer);
        audit.record(currentUser.userIdOrNull(), wer, "AV_ACCEPT", "finding",
                String.valueOf(findingId), "OK", fund.getPath() + ": " + b.vermerk());
        MalwareFinding gespeichert = findings.save(fund);
        entwarnenWennEntschieden(gespeichert.getSubscription());
        // Returns the saved entity together with the closed count computed before the save.
        return new Bestaetigung(gespeichert, b.geschlossen());
    }

    /**
     * Hebt die Ausnahme eines Funds auf, samt den gleichlautenden Ausnahmen
     * derselben Subscription.
     */
    @Transactional
    public MalwareFinding revoke(long findingId) {
        // Any accepted finding can be revoked, whatever its status, e.g. RESTORED or ACCEPTED.
        MalwareFinding fund = findings.findById(findingId).orElseThrow(() -> KastraException
                .of(ErrorCode.NOT_FOUND, "Dieser Fund ist nicht eingetragen."));
        scope.require(fund.getSubscription());
        if (!fund.isAccepted()) {
            throw KastraException.of(ErrorCode.AV_FINDING_STATE,
                    "Für diesen Fund gilt keine Ausnahme. Es wurde nichts geändert.")
                    .hint("Vermutlich wurde sie inzwischen aufgehoben. Lade die Seite neu.");
        }
        // Alle gleichlautenden Ausnahmen fallen mit.
        com.galrono.kastra.domain.Subscription sub = fund.getSubscription();
        if (sub != null) {
            // Compares every accepted finding of the subscription using `ScanAusnahmen.gleich` and
            // clears those equal to this one, so the node stops receiving that exception on the
            // next scan.
            for (MalwareFinding f : findings.findBySubscriptionIdAndAcceptedTrueOrderByResolvedAtDescIdDesc(sub.getId())) {
                if (!f.getId().equals(fund.getId())
                        && ScanAusnahmen.gleich(f, fund)) {
                    f.setAccepted(false);
                    findings.save(f);
                }
            }
        }
        // Only the flag is cleared; status and resolution fields stay, so the finding remains
        // decided.
        fund.setAccepted(false);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "AV_ACCEPT_REVOKE", "finding", String.valueOf(findingId), "OK",
                fund.getPath() + ": Ausnahme aufgehoben (" + fund.getVirus() + ")");
        return findings.save(fund);
    }

    /** Die gueltigen Ausnahmen einer Subscription. */
    @Transactional(readOnly = true)
    public java.util.List<MalwareFinding> ausnahmen(long subscriptionId) {
        // Filtered by `ScanAusnahmen.gueltige`, so the list can be shorter than the accepted rows.
        return ScanAusnahmen
                .gueltige(findings.findBySubscriptionIdAndAcceptedTrueOrderByResolvedAtDescIdDesc(subscriptionId));
    }

    /** Schliesst alle offenen Funde mit demselben Pfad: sie sind dasselbe Stueck Zweifel. */
    private Bestaetigung alsUnbedenklich(MalwareFinding fund, Instant jetzt, String wer) {
        // Shared by `accept` and the RESTORED path of `fundAbschliessen`; the caller saves `fund`,
        // and this method saves only the other findings.
        com.galrono.kastra.domain.Subscription sub = fund.getSubscription();
        // Ohne Pruefsumme keine Ausnahme.
        fund.setAccepted(sub != null && fund.getSha256() != null && !fund.getSha256().isBlank());
        int geschlossen = 0;
        if (sub != null) {
            // Only FOUND findings with the exact same path are closed; QUARANTINED ones on that
            // path stay open.
            for (MalwareFinding f : findings
                    .findBySubscriptionIdAndPathAndStatus(sub.getId(), fund.getPath(), "FOUND")) {
                // Skips the finding being decided, which may itself still be FOUND when called
                // from `accept`.
                if (f.getId().equals(fund.getId())) continue;
                f.setStatus("ACCEPTED");
                f.setResolvedAt(jetzt);
                f.setResolvedBy(wer);
                findings.save(f);
                geschlossen++;
            }
        }
        return new Bestaetigung(fund, geschlossen);
    }

    /**
     * Prueft vor dem Eingriff, ob die Subscription noch Platz fuer eine weitere
     * Ausnahme hat: hoechstens 2000 je Subscription.
     */
    private void platzFuerAusnahme(MalwareFinding fund) {
        com.galrono.kastra.domain.Subscription sub = fund.getSubscription();
        // Without a subscription or checksum no exception will be set, so no room is needed.
        if (sub == null || fund.getSha256() == null || fund.getSha256().isBlank()) return;
        java.util.List<MalwareFinding> gueltig = ScanAusnahmen
                .gueltige(findings.findBySubscriptionIdAndAcceptedTrueOrderByResolvedAtDescIdDesc(sub.getId()));
        // At 2000 valid exceptions the call still passes if this finding is already covered by
        // one, since it adds no new entry; a new one at 2000 is refused.
        if (gueltig.size() >= ScanAusnahmen.GRENZE
                && !ScanAusnahmen.enthaelt(gueltig, fund))
            throw KastraException.of(ErrorCode.AV_ACCEPT_LIMIT)
                    .hint("Je Subscription gelten höchstens 2000 bestätigte Dateien: die Liste geht mit jedem Suchlauf an den Node. Hebe im Bereich Virenscanner der Subscription Ausnahmen auf, die nicht mehr gebraucht werden.");
    }

    /** Ein Fundstueck, das in Quarantaene liegt und auf einen Entscheid wartet. */
    private MalwareFinding fundMitQuarantaene(long findingId) {
        // Shared by restore and delete. It rejects report-only findings before it checks their
        // status.
        MalwareFinding fund = findings.findById(findingId).orElseThrow(() -> KastraException
                .of(ErrorCode.NOT_FOUND, "Dieser Fund ist nicht eingetragen."));
        scope.require(fund.getSubscription());
        // Checked before status, so a report-only finding gets the "nur gemeldet" message even if
        // it has already been decided.
        if (fund.getQuarantineId() == null || fund.getQuarantineId().isBlank()) {
            // Nur gemeldet: die Datei liegt unveraendert an ihrem Platz.
            throw KastraException.of(ErrorCode.AV_RESTORE_FAILED,
                            "Dieser Fund wurde nur gemeldet und liegt nicht in Quarantäne.")
                    .hint("Die Datei steht unverändert an ihrem Platz.");
        }
        if (!"QUARANTINED".equals(fund.getStatus())) {
            throw KastraException.of(ErrorCode.AV_RESTORE_FAILED,
                    "Dieser Fund wurde bereits bearbeitet (" + fund.getStatus() + ").");
        }
        // A finding whose server is gone cannot be acted on, because `Fundziel` needs the server
        // id.
        if (fund.getServer() == null) throw KastraException.of(ErrorCode.NOT_FOUND,
                "Der Node existiert nicht mehr.");
        return fund;
    }

    /** Fragt den Node nach dem Stand seines Virenscanners. */
    public String nodeStatus(long serverId) {
        // Erst pruefen, dass es den Node gibt, bevor er angefragt wird.
        self.getObject().nodeMussEsGeben(serverId);
        // The node is queried outside any transaction with a 180-second timeout; the raw payload
        // is returned as UTF-8 text.
        return apply.run(serverId,
                        com.galrono.kastra.grpc.v1.CommandType.COMMAND_AV_STATUS,
                        java.util.Map.of(), 180)
                .getPayload().toString(java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Public and transactional only so that `nodeStatus` can call it through the proxy; it throws
     * `NOT_FOUND` and otherwise returns nothing.
     */
    @Transactional(readOnly = true)
    public void nodeMussEsGeben(long serverId) {
        servers.findById(serverId).orElseThrow(() -> KastraException
                .of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
    }

    /** Alle Funde in Quarantaene, neueste zuerst. */
    @Transactional(readOnly = true)
    public java.util.List<MalwareFinding> open() {
        // Lists only QUARANTINED findings of all subscriptions. Report-only findings still FOUND
        // are not included.
        return findings.findByStatusOrderByDetectedAtDesc("QUARANTINED");
    }
}
