/*
 * Moves a mail domain's maildir from a source server to a target server by sending node commands
 * through ApplyService, and records each step both in MailMoveState and in a job. run reads the
 * move's key data and opens a job. It then runs vorlauf (check, snapshot on the source, restore
 * into a work directory on the target, hand over into /var/vmail) and umstellen; any
 * RuntimeException from these two goes to abbruch, which cleans up the target and fails the job.
 * After the switch, nachlauf wraps its node steps in warnend, so their failures become warnings on
 * a successful job. freigeben is a separate public entry point that removes the work directories
 * and repository snapshots and releases the source; node replies are JSON read by antwort.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.domain.MailMove;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.job.JobService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * Führt einen Mail-Umzug aus.
 *
 * <p>Die Postfächer wandern über Snapshots von der Quelle zum Ziel: auf der
 * Quelle wird gesichert, auf dem Ziel unter {@code /var/lib/kastra/umzug/m<id>}
 * wiederhergestellt und erst danach an ihren Platz gelegt. Danach wird die
 * Maildomain umgestellt, nachgetragen, was in der Umstellung noch auf der Quelle
 * ankam, und das alte Maildir auf der Quelle weggeschlossen.
 *
 * <p>Fällt ein Schritt vor dem Ende der Umstellung aus, wird auf dem Ziel
 * aufgeräumt: das Arbeitsverzeichnis und, falls es vor der Umstellung schon
 * abgelegt war, das Ziel-Maildir.
 */
@Component
public class MailMoveExecutor {

    private static final Logger log = LoggerFactory.getLogger(MailMoveExecutor.class);

    /**
     * The trailing slash lets VMAIL + domain form a full path, e.g. /var/vmail/example.org. The
     * handover reads from zurueck + maildir, so the restore is expected to reproduce that absolute
     * path below its target directory.
     */
    private static final String VMAIL = "/var/vmail/";
    private static final String VMAIL_USER = "vmail";
    private static final int LANG = 21600;   // 6 h: ein Abzug kann groß sein
    /**
     * A shorter limit for directory checks and repository discards; on the scale of LANG, where
     * 21600 is six hours, 3600 is one hour.
     */
    private static final int MITTEL = 3600;

    /**
     * Holds the move's record: phase, done markers, snapshot ids, switch state and end status.
     * abbruch and freigeben decide what to clean up from it.
     */
    private final MailMoveState state;
    private final ApplyService apply;
    private final JobService jobs;
    private final BackupService backups;
    private final DnsService dns;
    private final WebmailZertifikate webmailZertifikate;
    private final SelbsteinrichtungZertifikate selbsteinrichtungZertifikate;
    /**
     * Used only by antwort to parse node payloads.
     */
    private final ObjectMapper json = new ObjectMapper();

    public MailMoveExecutor(MailMoveState state, ApplyService apply, JobService jobs,
                            BackupService backups, DnsService dns,
                            WebmailZertifikate webmailZertifikate,
                            SelbsteinrichtungZertifikate selbsteinrichtungZertifikate) {
        this.state = state;
        this.apply = apply;
        this.jobs = jobs;
        this.backups = backups;
        this.dns = dns;
        this.webmailZertifikate = webmailZertifikate;
        this.selbsteinrichtungZertifikate = selbsteinrichtungZertifikate;
    }

    /** Arbeitsverzeichnis des Umzugs auf dem Node. */
    static String arbeit(long moveId) {
        // For example, move 42 gives /var/lib/kastra/umzug/m42. The same path is used on source
        // and target, and it is what the cleanup commands in abbruch and freigeben remove.
        return "/var/lib/kastra/umzug/m" + moveId;
    }

    /**
     * Called through Spring's proxy, this runs on an async executor and the caller returns at
     * once, so results are reported only through state and the job.
     */
    @Async
    public void run(long moveId) {
        MailMoveState.Eckdaten e;
        try {
            e = state.eckdaten(moveId);
        } catch (RuntimeException ex) {
            // No job exists yet at this point, so the failure is recorded on the move alone.
            // String.valueOf turns a null message into the text "null".
            log.error("Mail-Umzug {} konnte nicht gelesen werden", moveId, ex);
            state.ende(moveId, "FAILED", String.valueOf(ex.getMessage()));
            return;
        }
        Long jobId = jobs.create("MAIL_MOVE", e.zielId(), e.subscriptionId(), e.vhostId(),
                Map.of("moveId", String.valueOf(moveId), "von", e.quelleHost(), "nach", e.zielHost())).getId();
        // The job id is stored on the move before the job starts, so the move record points at its
        // job from the first progress step on.
        state.setJob(moveId, jobId);
        jobs.start(jobId, null, "Die Post von " + e.domain() + " zieht von " + e.quelleHost() + " nach " + e.zielHost() + ".");

        // ── Vorlauf: abziehen, wiederherstellen, umstellen ──
        boolean abgegeben;
        try {
            // If vorlauf returns early because the source has no maildir, umstellen still runs. A
            // failed target rollout that umstellen rethrows also ends in abbruch.
            vorlauf(e, jobId);
            abgegeben = umstellen(e, jobId);
        } catch (RuntimeException ex) {
            abbruch(e, jobId, ex);
            return;
        }

        // ── Nachlauf: nachtragen, Quelle schließen ──
        // Fehler im Nachlauf lassen den Umzug nicht scheitern; sie landen als
        // Warnungen in der Erfolgsmeldung.
        List<String> warnungen = new ArrayList<>();
        // The result of umstellen tells nachlauf whether the source has given up the domain, which
        // decides whether the old maildir is locked away.
        nachlauf(e, jobId, warnungen, abgegeben);
        state.ende(moveId, "SUCCEEDED", null);
        state.protokollieren(moveId, e.createdBy(), "system", "MAIL_MOVE_DONE", "OK",
                "liegt jetzt auf " + e.zielHost());
        jobs.succeed(jobId, "Die Post von " + e.domain() + " läuft jetzt über " + e.zielHost()
                + ". Das alte Maildir liegt weggeschlossen auf " + e.quelleHost() + ", und "
                + e.quelleHost() + " reicht Post an die Domain weiter, bis die Quelle freigegeben wird.",
                null, warnungen);
    }

    private void vorlauf(MailMoveState.Eckdaten e, Long jobId) {
        long id = e.moveId();
        String maildir = VMAIL + e.domain();
        String arbeit = arbeit(id);

        // Progress climbs through 5, 15, 40, 55 here, 65 in umstellen and 72 to 96 in nachlauf.
        schritt(id, jobId, "PRUEFEN", 5, "Quelle und Ziel werden geprüft.");

        // Auf dem Ziel wird nichts überschrieben; liegt auf der Quelle kein
        // Maildir, gibt es nichts zu übertragen.
        if (vorhanden(e.zielId(), maildir)) {
            // This is thrown before any snapshot or handover. No 'maildir-ziel' marker exists yet,
            // so abbruch removes only the work directory and never the directory already on the
            // target.
            throw KastraException.of(ErrorCode.MAIL_MOVE_FAILED,
                            "Auf " + e.zielHost() + " liegt schon ein Verzeichnis " + maildir
                                    + ". Überschrieben wird nichts; die Post läuft weiter über " + e.quelleHost() + ".")
                    .hint("Stammt es von einem früheren Umzug, gehört es auf " + e.zielHost()
                            + " geprüft und weggeräumt.");
        }
        if (!vorhanden(e.quelleId(), maildir)) {
            jobs.append(jobId, "INFO", "Auf " + e.quelleHost() + " gibt es noch kein " + maildir + "; zu übertragen ist nichts.");
            // Without a first snapshot, repositoryVerwerfen later makes a single call with a blank
            // snapshot id.
            state.erledigt(id, "kein-maildir");
            return;   // die Quelle bleibt, was sie ist
        }

        // ── Abzug: erstes Abbild auf der Quelle ──
        schritt(id, jobId, "ABZUG", 15, "Die Postfächer werden auf " + e.quelleHost() + " abgezogen.");
        // false marks this as the first snapshot; sichern stores its id on the move for
        // repositoryVerwerfen.
        String snapshot = sichern(e, maildir, false);
        jobs.append(jobId, "INFO", "Snapshot " + snapshot + " angelegt.");

        // ── Ins Ziel: auspacken unter /var/lib, erst danach an den Platz ──
        schritt(id, jobId, "WIEDERHERSTELLUNG", 40, "Die Postfächer werden auf " + e.zielHost() + " wiederhergestellt.");
        // For move 42 this is /var/lib/kastra/umzug/m42/wiederhergestellt. It sits inside the work
        // directory, so cleanup of the work directory also removes it.
        String zurueck = arbeit + "/wiederhergestellt";
        wiederherstellen(e, snapshot, zurueck);
        state.erledigt(id, "wiederhergestellt");

        // ── Übergeben: an den Platz legen, Eigentümer vmail ──
        schritt(id, jobId, "UEBERGEBEN", 55, "Die Postfächer werden auf " + e.zielHost() + " abgelegt.");
        // The restored tree is moved into /var/vmail/<domain> with owner vmail under the six-hour
        // limit. Any notes the command returns are copied into the job log.
        notizen(jobId, apply.run(e.zielId(), CommandType.COMMAND_DOMAIN_UEBERGEBEN,
                Map.of("von", zurueck + maildir, "nach", maildir, "unixUser", VMAIL_USER, "wennVorhanden", "true"),
                LANG));
        // abbruch checks this marker. Once it is set and no switch has happened, a failure also
        // deletes the target maildir.
        state.erledigt(id, "maildir-ziel");
    }

    /**
     * Stellt die Maildomain auf das Ziel um. Scheitert der Rollout auf dem Ziel,
     * geht die Zuordnung zurück an die Quelle, bevor der Fehler hinausgeht.
     * Scheitert erst der Rollout auf der Quelle, bleibt die Umstellung bestehen
     * und es wird nur gewarnt.
     *
     * @return {@code true}, wenn auch die Quelle die Domain abgegeben hat.
     */
    private boolean umstellen(MailMoveState.Eckdaten e, Long jobId) {
        long id = e.moveId();
        schritt(id, jobId, "UMSTELLEN", 65, "Die Maildomain wird auf " + e.zielHost() + " eingerichtet.");
        // The move's assignment is switched in state before the target rollout, so the rollout
        // runs against the new assignment.
        state.umstellen(id);
        try {
            apply.applyBlocking(e.zielId());
        } catch (RuntimeException ex) {
            jobs.append(jobId, "WARN", e.zielHost() + " konnte die Maildomain nicht einrichten; die Zuordnung geht zurück an " + e.quelleHost() + ".");
            // The assignment goes back to the source and the target is rolled out again. A failure
            // of that second rollout is only written as a WARN (warnungen is null), so the
            // original exception is the one abbruch reports.
            state.zurueckstellen(id);
            warnend(jobId, null, "Der Rollout auf " + e.zielHost() + " nach dem Zurückstellen ist fehlgeschlagen",
                    () -> apply.applyBlocking(e.zielId()));
            throw ex;
        }
        try {
            // Erst mit ihrem Rollout gibt die Quelle die Domain ab; bis dahin
            // stellt sie Post an die Domain noch selbst zu.
            apply.applyBlocking(e.quelleId());
        } catch (RuntimeException ex) {
            jobs.append(jobId, "WARN", "Der Rollout auf " + e.quelleHost()
                    + " ist fehlgeschlagen; bis zum nächsten stellt er Post an " + e.domain()
                    + " noch selbst zu: " + ex.getMessage());
            // false makes nachlauf skip locking away the old maildir and add a warning instead;
            // the move still succeeds.
            return false;
        }
        jobs.append(jobId, "INFO", e.domain() + " liegt jetzt auf " + e.zielHost()
                + "; " + e.quelleHost() + " reicht Post an die Domain weiter.");
        return true;
    }

    private void nachlauf(MailMoveState.Eckdaten e, Long jobId, List<String> warnungen, boolean abgegeben) {
        long id = e.moveId();
        String maildir = VMAIL + e.domain();
        String arbeit = arbeit(id);

        // DNS auf den neuen Mailhost. Kann fehlschlagen, ohne dass der Umzug als
        // Ganzes platzt; dann bleibt eine Warnung.
        schritt(id, jobId, "DNS", 72, "Die DNS-Einträge werden auf " + e.zielMailname() + " umgestellt.");
        // Each line returned by the DNS service is logged as INFO. An exception becomes an entry
        // in warnungen.
        warnend(jobId, warnungen, "Das DNS ließ sich nicht umstellen", () -> {
            for (String n : dns.mailEintraegeFuer(e.mailDomainId())) jobs.append(jobId, "INFO", n);
        });

        // Nachtrag: was während der Umstellung noch auf der Quelle ankam.
        schritt(id, jobId, "NACHTRAG", 80, "Was in der Umstellung noch auf " + e.quelleHost() + " ankam, wird nachgetragen.");
        warnend(jobId, warnungen, "Die Post aus der Umstellung ließ sich nicht nachtragen. Sie liegt weiter im alten Maildir auf " + e.quelleHost(), () -> {
            // If the source has no maildir at this point, there is nothing to catch up and no
            // second snapshot is taken.
            if (!vorhanden(e.quelleId(), maildir)) {
                jobs.append(jobId, "INFO", "Auf " + e.quelleHost() + " ist kein " + maildir + " entstanden; nachzutragen ist nichts.");
                return;
            }
            // Zweites Abbild von der Quelle, nur das Neue darin übernehmen.
            String snapshot = sichern(e, maildir, true);
            String zurueck = arbeit + "/nachtrag";
            wiederherstellen(e, snapshot, zurueck);
            CommandResult r = apply.run(e.zielId(), CommandType.COMMAND_MAILDIR_NACHTRAGEN,
                    Map.of("von", zurueck + maildir, "nach", maildir), LANG);
            // A payload of {"nachgetragen":3,"vorhanden":120} logs "3 Nachricht(en) nachgetragen,
            // 120 lagen schon auf …". Missing fields count as 0.
            JsonNode n = antwort(r.getPayload().toString(StandardCharsets.UTF_8));
            jobs.append(jobId, "INFO", n.path("nachgetragen").asInt(0) + " Nachricht(en) nachgetragen, "
                    + n.path("vorhanden").asInt(0) + " lagen schon auf " + e.zielHost() + ".");
            notizen(jobId, r);
            state.erledigt(id, "nachgetragen");
            // The catch-up work directory is removed last, so the 'nachgetragen' marker is already
            // set if this cleanup fails.
            apply.run(e.zielId(), CommandType.COMMAND_MOVE_CLEANUP, Map.of("paths", zurueck), 900);
        });

        // Quelle: das alte Maildir wird nur weggeschlossen, nicht gelöscht.
        schritt(id, jobId, "WEGSCHLIESSEN", 90, "Das alte Maildir auf " + e.quelleHost() + " wird weggeschlossen.");
        if (!abgegeben) {
            // Only a warning is added here; no command is sent to the source.
            warnungen.add(e.quelleHost() + " hat die Domain noch nicht abgegeben. Das alte Maildir bleibt an seinem Platz und wird bei der Freigabe nicht weggeräumt; was dort noch ankommt, ist nicht nachgetragen. Prüfe den Rollout auf " + e.quelleHost() + ".");
        } else {
            warnend(jobId, warnungen, "Das alte Maildir auf " + e.quelleHost() + " ließ sich nicht wegschließen", () -> {
                // The handover command is reused on the source with an empty unixUser. It moves
                // the old maildir into <work directory>/quelle/<domain>, which the source cleanup
                // in freigeben later removes.
                notizen(jobId, apply.run(e.quelleId(), CommandType.COMMAND_DOMAIN_UEBERGEBEN,
                        Map.of("von", maildir, "nach", arbeit + "/quelle/" + e.domain(), "unixUser", "", "wennVorhanden", "true"),
                        LANG));
                state.erledigt(id, "weggeschlossen");
            });
        }

        // Zertifikate für webmail/autoconfig auf dem neuen Mailhost – im Hintergrund.
        schritt(id, jobId, "ZERTIFIKATE", 96, "Die Zertifikate für webmail und autoconfig werden auf " + e.zielHost() + " angefordert.");
        // These certificate requests are not wrapped in warnend; they run after all warnings have
        // been collected.
        webmailZertifikate.imHintergrund(e.mailDomainId(), "Umzug der Maildomain");
        selbsteinrichtungZertifikate.imHintergrund(e.mailDomainId(), "Umzug der Maildomain");
    }

    /** Bricht ab und räumt so weit auf, wie es ohne Schaden möglich ist. */
    private void abbruch(MailMoveState.Eckdaten e, Long jobId, RuntimeException ex) {
        long id = e.moveId();
        // Only a KastraException carries code, hint and detail. Other exceptions fall back to
        // MAIL_MOVE_FAILED and their raw message.
        KastraException k = ex instanceof KastraException ke ? ke : null;
        if (k == null) {
            // Nur ein unbekannter Fehler landet im Log.
            log.error("Mail-Umzug {} fehlgeschlagen", id, ex);
        }

        // Auf dem Ziel werden das Arbeitsverzeichnis und, falls es vor der
        // Umstellung schon abgelegt war, das Maildir weggeräumt.
        MailMove m = state.umzug(id);
        // The work directory is always removed. The target maildir is added only if the handover
        // finished and the move was never switched, because after a switch it holds live mail.
        List<String> pfade = new ArrayList<>(List.of(arbeit(id)));
        if (m.istErledigt("maildir-ziel") && m.getUmgestelltAt() == null) {
            pfade.add(VMAIL + e.domain());
        }
        // Nur nach geglücktem Aufräumen und ohne Umstellung wird die Quelle gleich
        // freigegeben; sonst holt die Freigabe des Umzugs das Aufräumen nach.
        boolean aufgeraeumt = true;
        try {
            // Paths are joined with commas, e.g.
            // "/var/lib/kastra/umzug/m42,/var/vmail/example.org". The repository is discarded only
            // after the cleanup returns, and a failure in either step keeps the source from being
            // released.
            apply.run(e.zielId(), CommandType.COMMAND_MOVE_CLEANUP, Map.of("paths", String.join(",", pfade)), 900);
            repositoryVerwerfen(m, e);
        } catch (RuntimeException c) {
            aufgeraeumt = false;
            jobs.append(jobId, "WARN", "Nach dem Abbruch ließ sich nicht alles aufräumen; die Freigabe des Umzugs holt das nach: " + c.getMessage());
        }
        if (aufgeraeumt && m.getUmgestelltAt() == null) {
            // Without this release, freigeben must be run later to repeat the cleanup.
            state.quelleFreigegeben(id);
        }

        // For a KastraException with detail, the stored text is the message, a newline, then the
        // detail.
        String text = (k == null ? String.valueOf(ex.getMessage()) : k.getMessage())
                + (k == null || k.detail() == null ? "" : "\n" + k.detail());
        state.ende(id, "FAILED", text);
        state.protokollieren(id, e.createdBy(), "system", "MAIL_MOVE_DONE", "FAILED",
                "Umzug nach " + e.zielHost() + " fehlgeschlagen");
        // An unknown error gets a default hint saying that mail still flows through the source and
        // the move can be restarted.
        jobs.fail(jobId,
                k == null ? ErrorCode.MAIL_MOVE_FAILED : k.code(),
                k == null ? ErrorCode.MAIL_MOVE_FAILED.defaultMessage() : k.getMessage(),
                k == null || k.hint() == null
                        ? "Die Post läuft weiter über " + e.quelleHost() + ". Der Umzug lässt sich neu starten, sobald die Ursache behoben ist."
                        : k.hint(),
                k == null ? String.valueOf(ex.getMessage()) : k.detail());
    }

    /**
     * Gibt die Quelle frei: räumt die Arbeitsverzeichnisse auf Quelle und Ziel
     * weg, verwirft das Repository des Umzugs und entfernt nach einer Umstellung
     * den SPF-Eintrag der alten Postbox.
     */
    public void freigeben(long id) {
        MailMove m = state.umzug(id);
        MailMoveState.Eckdaten e = state.eckdaten(id);
        String arbeit = arbeit(id);
        try {
            // The same work path is cleaned first on the source and then on the target, each with
            // a 900 limit.
            apply.run(e.quelleId(), CommandType.COMMAND_MOVE_CLEANUP, Map.of("paths", arbeit), 900);
            apply.run(e.zielId(), CommandType.COMMAND_MOVE_CLEANUP, Map.of("paths", arbeit), 900);
            // Erst nach dem Aufräumen wird das Repository verworfen.
            repositoryVerwerfen(m, e);
        } catch (KastraException ex) {
            // Only a KastraException is rewrapped. The move is not marked released on this path,
            // so freigeben can be called again.
            throw KastraException.of(ErrorCode.MAIL_MOVE_CLEANUP_FAILED)
                    .hint("Was schon weg ist, bleibt weg; die Freigabe lässt sich wiederholen.")
                    .detail(ex.getMessage() + (ex.detail() == null ? "" : "\n" + ex.detail()));
        }
        // The source rollout is queued through applyAsync, so freigeben returns without waiting
        // for it.
        state.quelleFreigegeben(id);
        // Rollout auf der Quelle im Hintergrund, damit sie die Domain nicht mehr bedient.
        apply.applyAsync(e.quelleId(), null, null, "Mail-Umzug von " + e.domain() + " freigegeben");
        // Der "a:"-Eintrag der alten Postbox wird erst nach der Freigabe überflüssig.
        if (m.getUmgestelltAt() != null && !e.quelleMailname().isEmpty() && !e.quelleMailname().equals(e.zielMailname())) {
            // This runs only after a switch and when the two mail hostnames are non-empty and
            // different. For example, a source mail hostname of mail1.example.net removes the SPF
            // word "a:mail1.example.net" from the domain.
            dns.spfWortEntfernen(e.domain(), "a:" + e.quelleMailname());
        }
        // The log entry has no user, unlike the run entries, which use createdBy.
        state.protokollieren(id, null, "system", "MAIL_MOVE_CLEANUP", "OK",
                "Quelle auf " + e.quelleHost() + " freigegeben");
    }

    /**
     * Verwirft, was dieser Umzug im Repository angelegt hat. Der Befehl geht an
     * die Quelle, je Snapshot einer; bei einem eingehängten Repository genügt einer.
     */
    private void repositoryVerwerfen(MailMove m, MailMoveState.Eckdaten e) {
        // A move with no repository has nothing to discard.
        if (m.getRepository() == null) return;
        Map<String, String> repo = repo(m, e);
        // Any storage type other than sftp or s3, including a missing one, counts as mounted.
        boolean eingehaengt = !"sftp".equals(repo.get("storageType")) && !"s3".equals(repo.get("storageType"));
        List<String> snapshots = new ArrayList<>();
        // Collects the first and catch-up snapshot ids and skips null and blank ones.
        for (String s : new String[] { m.getSnapshotId(), m.getNachtragSnapshotId() }) {
            if (s != null && !s.isBlank()) snapshots.add(s);
        }
        // Ohne Snapshot oder bei einem eingehängten Repository: genau ein Aufruf.
        if (snapshots.isEmpty() || eingehaengt) snapshots = List.of(snapshots.isEmpty() ? "" : snapshots.get(0));
        for (String s : snapshots) {
            // Each call gets a fresh copy of the repository arguments, so the snapshotId of one
            // call does not carry into the next.
            Map<String, String> args = new LinkedHashMap<>(repo);
            args.put("snapshotId", s);
            apply.run(e.quelleId(), CommandType.COMMAND_UMZUG_REPOSITORY_VERWERFEN, args, MITTEL);
        }
    }

    /** Fragt einen Node, ob ein Verzeichnis vorhanden ist. */
    private boolean vorhanden(long serverId, String verzeichnis) {
        // Only the returned "vorhanden" array is read, with an empty pattern and a maximum of 0
        // hits.
        String payload = apply.run(serverId, CommandType.COMMAND_DOMAIN_UMZUG_PRUEFEN,
                        Map.of("verzeichnisse", verzeichnis, "muster", "", "maxTreffer", "0"), MITTEL)
                .getPayload().toString(StandardCharsets.UTF_8);
        for (JsonNode n : antwort(payload).path("vorhanden")) {
            // The match must be exact against the requested path. A missing array yields false.
            if (verzeichnis.equals(n.asText())) return true;
        }
        return false;
    }

    /** Legt ein Abbild auf der Quelle an und merkt es sich. */
    private String sichern(MailMoveState.Eckdaten e, String maildir, boolean nachtrag) {
        // The move is read fresh so the repository data is current.
        MailMove m = state.umzug(e.moveId());
        Map<String, String> args = new LinkedHashMap<>(repo(m, e));
        args.put("path", maildir);
        args.put("excludes", "");
        String payload = apply.run(e.quelleId(), CommandType.COMMAND_BACKUP_RUN, args, LANG)
                .getPayload().toString(StandardCharsets.UTF_8);
        // A missing or blank snapshotId fails the step with the raw payload as detail.
        String snapshot = antwort(payload).path("snapshotId").asText("");
        if (snapshot.isBlank()) {
            throw KastraException.of(ErrorCode.MAIL_MOVE_FAILED, "Die Sicherung hat keine Snapshot-Kennung geliefert.")
                    .detail(payload);
        }
        // The nachtrag flag decides whether the id is stored as the first or the catch-up
        // snapshot.
        state.snapshot(e.moveId(), snapshot, nachtrag);
        return snapshot;
    }

    /** Packt ein Abbild auf dem Ziel aus. */
    private void wiederherstellen(MailMoveState.Eckdaten e, String snapshot, String ziel) {
        // The restore runs on the target but uses the repository data of the source server from
        // repo.
        MailMove m = state.umzug(e.moveId());
        Map<String, String> args = new LinkedHashMap<>(repo(m, e));
        args.put("snapshotId", snapshot);
        args.put("include", "");
        args.put("target", ziel);
        apply.run(e.zielId(), CommandType.COMMAND_BACKUP_RESTORE, args, LANG);
    }

    private Map<String, String> repo(MailMove m, MailMoveState.Eckdaten e) {
        // The transfer repository is looked up by the move's source server and repository. The
        // subscription id (0 when absent) and the repository password are then added.
        Map<String, String> args = new LinkedHashMap<>(
                backups.uebertragungsRepository(m.getSourceServerId().longValue(), m.getRepository()));
        args.put("subscriptionId", e.subscriptionId() == null ? "0" : String.valueOf(e.subscriptionId()));
        args.put("repositoryPassword", m.getRepositoryPassword());
        return args;
    }

    private void schritt(long id, Long jobId, String phase, int prozent, String text) {
        // The phase is written to the move before the job shows the matching progress text.
        state.phase(id, phase);
        jobs.progress(jobId, prozent, text);
    }

    /** Legt Mitteilungen eines Befehls ins Protokoll. */
    private void notizen(Long jobId, CommandResult r) {
        // Each entry of the "notes" array is logged as INFO; a missing array logs nothing.
        for (JsonNode n : antwort(r.getPayload().toString(StandardCharsets.UTF_8)).path("notes")) {
            jobs.append(jobId, "INFO", n.asText());
        }
    }

    /**
     * Führt einen Schritt aus, der den Umzug nicht scheitern lassen darf.
     *
     * <p>Ist {@code warnungen} angegeben, landet ein Fehler dort; sonst wird er als
     * Warnung ins Protokoll des Jobs geschrieben.
     */
    private void warnend(Long jobId, List<String> warnungen, String was, Runnable r) {
        try {
            r.run();
        } catch (RuntimeException ex) {
            // For a KastraException with detail, e.g. "Failed: timeout (exit 1)", the detail is
            // appended in parentheses.
            String detail = ex instanceof KastraException k && k.detail() != null
                    ? " (" + k.detail() + ")" : "";
            String text = was + ": " + ex.getMessage() + detail;
            // With a list the text goes into the final success message; without one it goes
            // straight into the job log as WARN.
            if (warnungen != null) warnungen.add(text);
            else jobs.append(jobId, "WARN", text);
        }
    }

    private JsonNode antwort(String payload) {
        try {
            // A null or blank payload is read as {}, so path lookups fall back to their defaults.
            // Unreadable JSON becomes INTERNAL_ERROR with the raw payload as detail.
            return json.readTree(payload == null || payload.isBlank() ? "{}" : payload);
        } catch (Exception ex) {
            throw KastraException.of(ErrorCode.INTERNAL_ERROR, "Der Node hat mit etwas geantwortet, das nicht zu lesen war.")
                    .detail(payload);
        }
    }
}
