/*
 * Carries out a domain move as a background job, either on one node or from a source node to a
 * target node. It does this by sending agent commands through ApplyService and recording each
 * finished step as a marker in DomainMoveState. run chooses the same-node or node-change path, and
 * any failure goes to fehlschlag, which on the same node rolls back at once through zurueck.
 * zurueck reads the stored markers so that it undoes only the steps that actually happened, in
 * reverse order, and zuruecknehmenAsync runs it as a job of its own. freigeben later removes the
 * working directories and leftover source data, while progress, notes and warnings go to the job
 * through JobService.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.domain.DomainMove;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.WildflyKonfigFassung;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.job.JobService;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.WildflyInstanceRepository;
import com.galrono.kastra.repo.WildflyKonfigFassungRepository;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * Führt einen Domain-Umzug aus.
 */
@Component
public class DomainMoveExecutor {

    private static final Logger log = LoggerFactory.getLogger(DomainMoveExecutor.class);

    /** Arbeitsverzeichnis auf beiden Nodes. */
    static final String ARBEIT = "/var/lib/kastra/umzug/";
    private static final String VMAIL = "/var/vmail/";
    private static final String VMAIL_USER = "vmail";

    /**
     * Timeouts handed to apply.run: 6*60*60 = 21600 for long transfers and backups, 60*60 = 3600
     * for dumps, imports and the WildFly takeover, and 5*60 = 300 for quick control and
     * certificate commands.
     */
    private static final int LANG = 6 * 60 * 60;
    private static final int MITTEL = 60 * 60;
    private static final int KURZ = 5 * 60;

    private final DomainMoveState state;
    private final ApplyService apply;
    private final JobService jobs;
    private final BackupService backups;
    private final ServerRepository servers;
    private final WildflyKonfigFassungRepository fassungen;
    private final WildflyInstanceRepository wildfly;
    /**
     * One mapper serves both for parsing agent payloads in antwort and for serializing the WildFly
     * write request.
     */
    private final ObjectMapper json = new ObjectMapper();

    public DomainMoveExecutor(DomainMoveState state, ApplyService apply, JobService jobs, BackupService backups,
                              ServerRepository servers, WildflyKonfigFassungRepository fassungen,
                              WildflyInstanceRepository wildfly) {
        this.state = state;
        this.apply = apply;
        this.jobs = jobs;
        this.backups = backups;
        this.servers = servers;
        this.fassungen = fassungen;
        this.wildfly = wildfly;
    }

    /** Führt den Umzug als Job aus; bei einem Fehler übernimmt fehlschlag. */
    @Async
    public void run(long moveId) {
        // The move and its plan are read before any job exists, so a failure here can only log and
        // set the status to FAILED; no job is created or failed.
        DomainMove m;
        DomainMovePlan p;
        try {
            m = state.umzug(moveId);
            p = state.plan(m);
        } catch (RuntimeException e) {
            log.error("Domain-Umzug {} konnte nicht gelesen werden", moveId, e);
            state.status(moveId, "FAILED", String.valueOf(e.getMessage()));
            return;
        }

        // The job is attached to the target node and target subscription, and its parameters
        // record the move id and both host names.
        var job = jobs.create("DOMAIN_MOVE", p.zielId(), m.getTargetSubscriptionId(), p.startId(),
            Map.of("moveId", String.valueOf(moveId), "von", p.quelleHost(), "nach", p.zielHost()));
        state.setJob(moveId, job.getId());
        // The start text is built from the plan. For example, a node change with two domains, one
        // database and WildFly yields "... zieht um von n1 nach n2 (2 Domain(s), 1 Datenbank(en),
        // WildFly)".
        jobs.start(job.getId(), null,
            p.hostname() + (p.herausloesen() ? " wird herausgelöst und" : "") + " zieht um"
            + (p.nodeWechsel() ? " von " + p.quelleHost() + " nach " + p.zielHost() : "")
            + " (" + p.domains().size() + " Domain(s), " + p.datenbanken().size() + " Datenbank(en)"
            + (p.wildfly() != null ? ", WildFly" : "") + ")");

        // Any RuntimeException from either path, including KastraException, ends in fehlschlag.
        // SUCCEEDED, the audit entry and the success text are reached only when the whole path
        // returned normally.
        try {
            if (p.nodeWechsel()) {
                anderNode(m, job.getId());
            } else {
                gleicherNode(m, job.getId());
            }
            state.status(moveId, "SUCCEEDED", null);
            state.protokollieren(p, m.getCreatedBy(), "system", "DOMAIN_MOVE_DONE", "OK",
                "liegt jetzt in Subscription " + m.getTargetSubscriptionId() + " auf " + p.zielHost());
            jobs.succeed(job.getId(), (p.nodeWechsel()
                ? p.hostname() + " läuft jetzt auf " + p.zielHost()
                    + ". Die alten Daten auf " + p.quelleHost() + " sind weggeschlossen und bleiben liegen, bis die Quelle freigegeben wird."
                : p.hostname() + " liegt jetzt in der Ziel-Subscription.")
                + (p.herausloesen()
                    ? " Sie ist dort eine eigene Domain; ihre DNS-Einträge stehen weiter in der Zone der bisherigen Hauptdomain."
                    : ""), null);
        } catch (RuntimeException e) {
            fehlschlag(m, p, job.getId(), e);
        }
    }

    private void fehlschlag(DomainMove m, DomainMovePlan p, Long jobId, RuntimeException e) {
        long id = m.getId();
        // Only non-Kastra exceptions are logged with a stack trace; a KastraException counts as a
        // described failure whose message and detail go to the job.
        KastraException k = e instanceof KastraException ke ? ke : null;
        if (k == null) {
            log.error("Domain-Umzug {} fehlgeschlagen", id, e);
        }
        // The combined text is the message, plus the detail on a new line when one exists. It
        // becomes both the status text and the technical detail of the failed job.
        String text = (k == null ? String.valueOf(e.getMessage()) : k.getMessage())
            + (k != null && k.detail() != null ? "\n" + k.detail() : "");

        // On a node change no automatic rollback happens here: the domains stay locked and the
        // rollback has to be started separately through zuruecknehmenAsync.
        if (!p.nodeWechsel()) {
            // Auf demselben Node wird sofort zurückgenommen.
            jobs.append(jobId, "WARN", "Der Umzug wird zurückgenommen.");
            try {
                // zurueck sets the status to ROLLED_BACK itself, so the successful branch returns
                // without writing FAILED. If the rollback throws, the error is appended and
                // control falls through to the FAILED handling below.
                zurueck(id, jobId);
                jobs.fail(jobId, ErrorCode.DOMAIN_MOVE_FAILED,
                    "Der Domain-Umzug ist fehlgeschlagen und wurde zurückgenommen. Die Domains liegen wieder in ihrer bisherigen Subscription.",
                    k == null ? null : k.hint(), text);
                return;
            } catch (RuntimeException r) {
                jobs.append(jobId, "ERROR", "Zurücknehmen fehlgeschlagen: " + r.getMessage());
            }
        }

        // Reached after a node-change failure or a failed same-node rollback. A KastraException
        // keeps its own code and message; anything else is reported as DOMAIN_MOVE_FAILED.
        state.status(id, "FAILED", text);
        jobs.fail(jobId, k == null ? ErrorCode.DOMAIN_MOVE_FAILED : k.code(),
            k == null ? ErrorCode.DOMAIN_MOVE_FAILED.defaultMessage() : k.getMessage(),
            "Die Domains bleiben gesperrt. Unter Umzüge lässt sich der Umzug zurücknehmen; die Daten auf "
                + p.quelleHost() + " sind unverändert.",
            k == null ? String.valueOf(e.getMessage()) : k.detail());
    }

    // ---------------------------------------------------------------- gleicher Node

    private void gleicherNode(DomainMove m, Long jobId) {
        // Same-node order: lock and roll out, export container volumes, hand over directories,
        // rewrite the assignment, import volumes, roll out, fix WildFly paths, then unlock. Each
        // finished directory handover is marked "dir:<id>" so that zurueck moves back exactly
        // those directories.
        long id = m.getId();
        // The plan is read by id instead of reusing the caller's copy, and it is read again after
        // umschreiben, so later steps work with the state as it stands at that point.
        DomainMovePlan p = state.plan(id);
        long node = p.quelleId();

        // 1. Sperren und ausrollen: ab hier antworten die Domains mit 503.
        schritt(id, jobId, "SPERREN", 10, "Die Domains antworten ab jetzt mit 503.");
        // The lock has to be rolled out before volumes are exported and directories moved;
        // otherwise the domains could still change data while it is being moved.
        apply.applyBlocking(node);

        // 2. Container anhalten und ihre Volumes exportieren.
        volumesExport(id, jobId, p, node);

        // 3. Übergeben.
        schritt(id, jobId, "VERZEICHNISSE", 30, "Die Verzeichnisse werden übergeben.");
        for (DomainMovePlan.DomainPlan d : p.verzeichnisse()) {
            DomainMovePlan.SubPaar paar = p.paar(d.alteSub());
            // The old folder moves to the new one on the same node. The parent folders from
            // elternBis up to the source home go along as leereEntfernen, so the agent can remove
            // them once they are empty.
            platzieren(id, jobId, node, d, d.alterOrdner(), paar, DomainMovePlan.elternBis(d.alterOrdner(), paar.quelleHome()));
            state.erledigt(id, "dir:" + d.id());
        }

        // 4. Die Zuordnung umschreiben.
        schritt(id, jobId, "UMSCHREIBEN", 55, "Die Zuordnung wird umgeschrieben.");
        // umschreiben returns readable notes about the reassignment, and each one becomes an INFO
        // line of the job.
        for (String n : state.umschreiben(id)) {
            jobs.append(jobId, "INFO", n);
        }

        // On the same node the volumes are imported straight from the working directory they were
        // exported to; volumesImport skips everything when no export was marked.
        volumesImport(id, jobId, state.plan(id), node,
            ARBEIT + id + "/volumes/");

        // 5. Ausrollen.
        schritt(id, jobId, "AUSROLLEN", 75, "Die Domains werden in der neuen Subscription eingerichtet.");
        // This rollout sets the domains up in the new subscription. They stay locked until
        // entsperren and the third rollout.
        apply.applyBlocking(node);

        // 6. WildFly-Pfade umschreiben, entsperren und das Arbeitsverzeichnis entfernen.
        wildflyPfade(id, jobId, state.plan(id), node);
        schritt(id, jobId, "ENTSPERREN", 90, "Die Domains werden entsperrt.");
        state.entsperren(id);
        apply.applyBlocking(node);

        // The working directory is removed only when a volume export created it, and a cleanup
        // failure only adds a warning.
        if (state.plan(id).erledigt("volumes-export")) {
            aufraeumen(jobId, node, List.of(ARBEIT + id));
        }
        // On the same node there is no separate source copy left behind, so the source is released
        // at once instead of waiting for freigeben.
        state.quelleFreigegeben(id);
    }

    // ----------------------------------------------------------------- anderer Node

    private void anderNode(DomainMove m, Long jobId) {
        // Node-change path. Each side effect on the target and each removal on the source is
        // recorded as a marker (db:, platziert:, maildir:, wildfly-ziel, weggeschlossen:,
        // wildfly-gestoppt, wiederhergestellt) so that zurueck can undo it. Everything from the
        // source cleanup onwards runs inside warnend, so failures there no longer fail the move.
        long id = m.getId();
        DomainMovePlan p = state.plan(id);
        long quelle = p.quelleId();
        long ziel = p.zielId();
        String arbeit = ARBEIT + id;
        // The restore writes the snapshot's absolute paths below this folder, so a source path
        // /x/y appears on the target as arbeit + "/wiederhergestellt/x/y".
        String zurueck = arbeit + "/wiederhergestellt"; // Ziel der Wiederherstellung

        // 1. Sperren, damit sich die Daten auf der Quelle nicht mehr ändern.
        schritt(id, jobId, "SPERREN", 5, "Die Domains antworten ab jetzt mit 503.");
        apply.applyBlocking(quelle);

        // Datenbanken abziehen und ihre Grants festhalten.
        Map<Long, List<String>> grants = new LinkedHashMap<>();
        // Grants are taken per database id from the "statements" array of the
        // COMMAND_DB_USER_EXPORT payload. They are kept only in this local map until the import
        // step of the same run.
        if (!p.datenbanken().isEmpty()) {
            schritt(id, jobId, "ABZUG", 10,
                p.datenbanken().size() + " Datenbank(en) werden abgezogen.");
            for (DomainMovePlan.DbPlan db : p.datenbanken()) {
                // The dump lands in arbeit/db/<name>.sql on the source, which is inside the
                // working directory that the backup includes.
                apply.run(quelle, CommandType.COMMAND_DB_DUMP,
                    Map.of("database", db.name(), "path", arbeit + "/db/" + db.name() + ".sql"), MITTEL);
                String payload = apply.run(quelle, CommandType.COMMAND_DB_USER_EXPORT,
                    Map.of("database", db.name()), 120).getPayload().toString(StandardCharsets.UTF_8);
                grants.put(db.id(), liste(payload, "statements"));
            }
        }

        // Volumes are exported after the lock and before the backup, so they reach the snapshot
        // through the working directory added below.
        volumesExport(id, jobId, p, quelle);
        if (p.wildfly() != null) {
            schritt(id, jobId, "WILDFLY_STOP", 15,
                "WildFly wird auf " + p.quelleHost() + " angehalten.");
            // WildFly is stopped before the backup so its installation is saved while at rest; the
            // marker lets zurueck start it again on the source.
            apply.run(quelle, CommandType.COMMAND_WILDFLY_CONTROL, Map.of("aktion", "stop"), KURZ);
            state.erledigt(id, "wildfly-gestoppt");
        }

        // 2. Sichern, nur was übergeben wird.
        schritt(id, jobId, "SICHERUNG", 20, "Die Daten werden gesichert.");
        List<String> pfade = new ArrayList<>();
        for (DomainMovePlan.DomainPlan d : p.verzeichnisse()) {
            pfade.add(d.alterOrdner());
        }
        for (DomainMovePlan.MailPlan mp : maildirs(p)) {
            pfade.add(VMAIL + mp.name());
        }
        // The working directory carries the database dumps and exported volumes into the snapshot.
        pfade.add(arbeit); // Dumps und Volumes

        // Log- und Temp-Verzeichnisse von WildFly bleiben draußen.
        List<String> ausschluss = new ArrayList<>();
        if (p.wildfly() != null) {
            String wf = "/opt/wildfly-" + p.wildfly().version();
            pfade.add(wf); // die WildFly-Installation
            ausschluss.add(wf + "/standalone/log");
            ausschluss.add(wf + "/standalone/tmp");
        }

        Map<String, String> repo = repo(m);
        Map<String, String> sichern = new LinkedHashMap<>(repo);
        // Paths are joined with commas and exclusions with newlines, for example a path value of
        // "/srv/a,/var/vmail/x,/var/lib/kastra/umzug/42".
        sichern.put("path", String.join(",", pfade));
        sichern.put("excludes", String.join("\n", ausschluss));
        String payload = apply.run(quelle, CommandType.COMMAND_BACKUP_RUN, sichern, LANG)
            .getPayload().toString(StandardCharsets.UTF_8);
        String snapshot = text(payload, "snapshotId");
        // Without a snapshot id nothing can be restored on the target, so the move fails here with
        // the raw payload as detail.
        if (snapshot == null || snapshot.isBlank()) {
            throw KastraException.of(ErrorCode.DOMAIN_MOVE_FAILED,
                "Die Sicherung hat keine Snapshot-Kennung geliefert.").detail(payload);
        }
        // The snapshot id is saved on the move so that freigeben can later discard the repository
        // together with this snapshot.
        state.setSnapshot(id, snapshot);
        jobs.append(jobId, "INFO", "Snapshot " + snapshot + " angelegt.");
        schritt(id, jobId, "WIEDERHERSTELLUNG", 40,
            "Die Daten werden auf " + p.zielHost() + " wiederhergestellt.");

        Map<String, String> holen = new LinkedHashMap<>(repo);
        holen.put("snapshotId", snapshot);
        // An empty include restores the whole snapshot.
        holen.put("include", ""); // alles, wie die Sicherung es enthält
        holen.put("target", zurueck);
        apply.run(ziel, CommandType.COMMAND_BACKUP_RESTORE, holen, LANG);
        state.erledigt(id, "wiederhergestellt");

        // 3. Platzieren; jeder Schritt wird vermerkt, damit die Rücknahme weiß, was zu tun ist.
        schritt(id, jobId, "PLATZIEREN", 55, "Die Verzeichnisse werden übergeben.");
        for (DomainMovePlan.DomainPlan d : p.verzeichnisse()) {
            // The source path is the restored copy of the old folder, for example arbeit +
            // "/wiederhergestellt" + "/srv/a". No leereEntfernen list is passed, since the
            // restored tree is only a working copy.
            platzieren(id, jobId, ziel, d, zurueck + d.alterOrdner(),
                p.paar(d.alteSub()), List.of());
            state.erledigt(id, "platziert:" + d.id());
        }
        for (DomainMovePlan.MailPlan mp : maildirs(p)) {
            // Each mail folder moves from its restored copy to the same /var/vmail/ path on the
            // target under the vmail user, and is marked maildir:<id> for zurueck.
            notizen(jobId, apply.run(ziel, CommandType.COMMAND_DOMAIN_UEBERGEBEN,
                Map.of("von", zurueck + VMAIL + mp.name(), "nach", VMAIL + mp.name(),
                    "unixUser", VMAIL_USER, "wennVorhanden", "true"), LANG));
            state.erledigt(id, "maildir:" + mp.id());
        }
        if (!p.datenbanken().isEmpty()) {
            schritt(id, jobId, "DATENBANKEN", 65,
                p.datenbanken().size() + " Datenbank(en) werden eingespielt.");
            for (DomainMovePlan.DbPlan db : p.datenbanken()) {
                // The db:<id> marker is set right after the create and before the import, so a
                // failed import still makes zurueck drop the half-filled database on the target.
                apply.run(ziel, CommandType.COMMAND_DB_CREATE,
                    Map.of("name", db.name(), "charset", db.charset(), "collation", db.collation()), 60);
                state.erledigt(id, "db:" + db.id());
                apply.run(ziel, CommandType.COMMAND_DB_IMPORT,
                    Map.of("database", db.name(), "path", zurueck + arbeit + "/db/" + db.name() + ".sql"), MITTEL);
                List<String> g = grants.getOrDefault(db.id(), List.of());
                // Grants are replayed as one newline-joined block, and a database whose export
                // returned no statements gets no user restore.
                if (!g.isEmpty()) {
                    apply.run(ziel, CommandType.COMMAND_DB_USER_RESTORE,
                        Map.of("database", db.name(), "statements", String.join("\n", g)), 120);
                }
                jobs.append(jobId, "INFO", db.name() + " eingespielt.");
            }
        }

        volumesImport(id, jobId, p, ziel,
            zurueck + arbeit + "/volumes/");

        // 4. WildFly übernehmen und einrichten.
        if (p.wildfly() != null) {
            schritt(id, jobId, "WILDFLY", 72,
                "WildFly " + p.wildfly().version() + " wird auf " + p.zielHost() + " eingerichtet.");
            // The installation is first taken over from the restore folder and marked
            // wildfly-ziel, then installed with the source's ports and heap; a null heap is sent
            // as an empty string.
            notizen(jobId, apply.run(ziel, CommandType.COMMAND_WILDFLY_UEBERNEHMEN,
                Map.of("von", zurueck, "version", p.wildfly().version()), MITTEL));
            state.erledigt(id, "wildfly-ziel");
            // Mit den Ports und dem Heap der Quelle installieren.
            DomainMoveLage.WildflyInfo wf = p.wildfly();
            apply.run(ziel, CommandType.COMMAND_WILDFLY_INSTALL, Map.of(
                "version", wf.version(),
                "httpPort", String.valueOf(wf.httpPort()),
                "httpsPort", String.valueOf(wf.httpsPort()),
                "managementPort", String.valueOf(wf.managementPort()),
                "heap", wf.heap() == null ? "" : wf.heap()), 1800);
        }

        // 5. Die Zuordnung auf das Ziel umschreiben.
        schritt(id, jobId, "UMSCHREIBEN", 78,
            "Die Zuordnung wird auf " + p.zielHost() + " umgestellt.");
        // Only after this reassignment does the rollout on the target include the domains.
        for (String n : state.umschreiben(id)) {
            jobs.append(jobId, "INFO", n);
        }

        // 6. Ausrollen, jetzt gehören die Domains dem Ziel.
        schritt(id, jobId, "AUSROLLEN", 82,
            "Die Domains werden auf " + p.zielHost() + " eingerichtet.");
        apply.applyBlocking(ziel);

        if (p.wildfly() != null) {
            // standalone.xml paths are rewritten here only when the source had WildFly, and the
            // method gets a freshly read plan so it sees the rewritten paths.
            wildflyPfade(id, jobId, state.plan(id), ziel);
        }

        // 7. Auf der Quelle aufräumen: Konfiguration ausrollen, alte Kopien wegschließen,
        //    Datenbankbenutzer entfernen.
        schritt(id, jobId, "QUELLE", 88, "Auf " + p.quelleHost() + " wird aufgeräumt.");
        // From here on, each step is wrapped in warnend. The data already runs on the target, so a
        // failure only adds a warning to the job.
        warnend(jobId, "Die Konfiguration auf " + p.quelleHost() + " ließ sich nicht aufräumen", () ->
            apply.applyBlocking(quelle)); // ohne die Domains
        for (DomainMovePlan.DomainPlan d : p.verzeichnisse()) {
            warnend(jobId, "Die alte Kopie von " + d.hostname() + " ließ sich nicht wegschließen", () -> {
                // The old folder is moved into arbeit/quelle/<hostname> instead of being deleted,
                // with an empty unixUser. When the weggeschlossen marker is set, zurueck moves it
                // back from there.
                Map<String, String> args = new LinkedHashMap<>(Map.of(
                    "von", d.alterOrdner(), "nach", arbeit + "/quelle/" + d.hostname(), "unixUser", ""));
                leereEntfernen(args, DomainMovePlan.elternBis(
                    d.alterOrdner(), p.paar(d.alteSub()).quelleHome()));
                notizen(jobId, apply.run(quelle, CommandType.COMMAND_DOMAIN_UEBERGEBEN, args, LANG));
                state.erledigt(id, "weggeschlossen:" + d.id());
            });
        }
        // The users of the moved databases are dropped on the source, each with its own warning,
        // so one failure does not skip the rest.
        for (DomainMovePlan.DbPlan db : p.datenbanken()) {
            if (!db.benutzer().isEmpty()) {
                state.erledigt(id, "benutzer-entfernt:" + db.id());
            }
            for (DomainMovePlan.Benutzer b : db.benutzer()) {
                warnend(jobId, "Der Datenbankbenutzer " + b.username() + " auf " + p.quelleHost()
                    + " ließ sich nicht entfernen", () ->
                    apply.run(quelle, CommandType.COMMAND_DB_USER_DROP,
                        Map.of("username", b.username(), "hosts", String.join(",", b.hosts())), 60));
            }
        }

        // 8. Entsperren.
        schritt(id, jobId, "ENTSPERREN", 92, "Die Domains werden entsperrt.");
        // Unlocking comes after the source cleanup, so the domains answer again only once the
        // target holds them.
        state.entsperren(id);

        warnend(jobId, "Der Rollout nach dem Entsperren ist fehlgeschlagen", () -> apply.applyBlocking(ziel));

        // 9. DNS umstellen und die betroffenen Zonen-Server ausrollen.
        schritt(id, jobId, "DNS", 95, "DNS und Zertifikate werden umgestellt.");
        warnend(jobId, "Das DNS ließ sich nicht umstellen", () -> {
            // Each zone server is rolled out only once, even if several record changes belong to
            // it; changes without a zone server are only logged.
            List<Long> gerollt = new ArrayList<>();
            for (MoveState.RecordChange c : state.dnsUmschreiben(id)) {
                jobs.append(jobId, "INFO", c.zoneName() + ": " + c.description());
                if (c.zoneServerId() != null && !gerollt.contains(c.zoneServerId())) {
                    gerollt.add(c.zoneServerId());
                    apply.applyBlocking(c.zoneServerId());
                }
            }
        });

        // Zertifikate auf dem Ziel ausstellen; ein Fehlschlag bleibt eine Warnung.
        for (MoveExecutor.CertTask t : state.zertifikate(id)) {
            // Each certificate is issued separately on the target with staging false and an empty
            // email. A failure leaves a warning and the loop goes on with the next host.
            warnend(jobId, "Das Zertifikat für " + t.hostname() + " konnte noch nicht ausgestellt werden."
                + " Bis dahin antwortet der Node mit einem selbst ausgestellten Zertifikat; nach der DNS-Umstellung erneut versuchen", () -> {
                apply.run(ziel, CommandType.COMMAND_CERT_ISSUE, Map.of(
                    "hostname", t.hostname(), "sans", String.join(",", t.sans()),
                    "email", "", "staging", "false"), KURZ);
                jobs.append(jobId, "INFO", "Zertifikat für " + t.hostname() + " ausgestellt.");
            });
        }

        // A final rollout on the target, which also only warns on failure.
        warnend(jobId, "Der letzte Rollout ist fehlgeschlagen", () -> apply.applyBlocking(ziel));
    }

    // ------------------------------------------------------------------ zurücknehmen

    /**
     * Nimmt einen fehlgeschlagenen oder auf Wunsch einen erfolgreichen Umzug
     * zurück.
     */
    @Async
    public void zuruecknehmenAsync(long moveId) {
        // Unlike run, a failure while reading the move here propagates out of the async method,
        // and no job is created.
        DomainMove m = state.umzug(moveId);
        DomainMovePlan p = state.plan(m);
        // The rollback job belongs to the source node and source subscription, the mirror image of
        // the move job.
        var job = jobs.create("DOMAIN_MOVE_ROLLBACK", p.quelleId(), m.getSourceSubscriptionId(),
            p.startId(), Map.of("moveId", String.valueOf(moveId)));
        jobs.start(job.getId(), null, "Der Umzug von " + p.hostname() + " wird zurückgenommen.");
        try {
            // On failure the move's status stays as zurueck left it when it threw; only the job is
            // marked DOMAIN_MOVE_ROLLBACK_FAILED, with message and detail.
            zurueck(moveId, job.getId());
            state.protokollieren(p, null, "system", "DOMAIN_MOVE_ROLLBACK", "OK",
                "liegt wieder in Subscription " + m.getSourceSubscriptionId());
            jobs.succeed(job.getId(), p.hostname() + " liegt wieder in der bisherigen Subscription"
                + (p.nodeWechsel() ? " auf " + p.quelleHost() : "") + ".", null);
        } catch (RuntimeException e) {
            KastraException k = e instanceof KastraException ke ? ke : null;
            jobs.fail(job.getId(), ErrorCode.DOMAIN_MOVE_ROLLBACK_FAILED,
                ErrorCode.DOMAIN_MOVE_ROLLBACK_FAILED.defaultMessage(), null,
                (k == null ? String.valueOf(e.getMessage()) : k.getMessage())
                    + (k != null && k.detail() != null ? "\n" + k.detail() : ""));
        }
    }

    /**
     * Holt jede bereits vollzogene Phase zurück, in umgekehrter Reihenfolge, und
     * setzt den Status auf ROLLED_BACK. Den Job schließt der Aufrufer.
     */
    void zurueck(long id, Long jobId) {
        // Every undo step runs only if its marker is present in the plan, so after a partial move
        // only what happened is reverted. Apart from the warnend parts, a failing agent command
        // aborts the rollback before ROLLED_BACK is set.
        DomainMovePlan p = state.plan(id);
        long quelle = p.quelleId();
        long ziel = p.zielId();
        String arbeit = ARBEIT + id;

        // Zuerst die Zuordnung zurückschreiben.
        for (String n : state.zurueckschreiben(id)) {
            jobs.append(jobId, "INFO", n);
        }

        // On the same node, each folder moved by gleicherNode goes back from its new folder to the
        // old one with the source user and home. Parents of the new folder up to the target home
        // are removed if they are empty.
        if (!p.nodeWechsel()) {
            // verzeichnisseRueckwaerts makes the directories go back in the reverse of the order
            // in which they were placed.
            for (DomainMovePlan.DomainPlan d : p.verzeichnisseRueckwaerts()) {
                if (p.erledigt("dir:" + d.id())) {
                    DomainMovePlan.SubPaar paar = p.paar(d.alteSub());
                    zuruecklegen(jobId, quelle, p, d, d.neuerOrdner(), d.alterOrdner(),
                        paar.quelleUser(), paar.quelleHome(), DomainMovePlan.elternBis(d.neuerOrdner(), paar.zielHome()));
                }
            }
        } else {
            for (DomainMovePlan.DomainPlan d : p.verzeichnisseRueckwaerts()) {
                DomainMovePlan.SubPaar paar = p.paar(d.alteSub());
                // Die weggeschlossene Kopie auf der Quelle zurücklegen, die platzierte
                // auf dem Ziel verwerfen.
                if (p.erledigt("weggeschlossen:" + d.id())) {
                    // The locked-away copy moves back to its old folder below the source home,
                    // undoing step 7 of anderNode.
                    Map<String, String> args = new LinkedHashMap<>(Map.of(
                        "von", arbeit + "/quelle/" + d.hostname(),
                        "nach", d.alterOrdner(),
                        "unixUser", "",
                        "wurzel", paar.quelleHome()));
                    notizen(jobId, apply.run(quelle, CommandType.COMMAND_DOMAIN_UEBERGEBEN, args, LANG));
                }
                if (p.erledigt("platziert:" + d.id())) {
                    // The placed copy on the target is not deleted but moved into
                    // arbeit/verworfen/<hostname>, with no user and no wurzel, since zuruecklegen
                    // leaves an empty wurzel out of the args.
                    zuruecklegen(jobId, ziel, p, d, d.neuerOrdner(), arbeit + "/verworfen/" + d.hostname(),
                        "", "", DomainMovePlan.elternBis(d.neuerOrdner(), paar.zielHome()));
                }
            }
            for (DomainMovePlan.MailPlan mp : maildirs(p)) {
                if (p.erledigt("maildir:" + mp.id())) {
                    // Maildirs on the target are likewise moved aside into
                    // arbeit/verworfen/vmail/<name>.
                    notizen(jobId, apply.run(ziel, CommandType.COMMAND_DOMAIN_UEBERGEBEN, Map.of(
                        "von", VMAIL + mp.name(), "nach", arbeit + "/verworfen/vmail/" + mp.name(),
                        "unixUser", "", "wennVorhanden", "true"), LANG));
                }
            }
            for (DomainMovePlan.DbPlan db : p.datenbanken()) {
                if (p.erledigt("db:" + db.id())) {
                    // Dropping the database itself is not wrapped, so a failure here aborts the
                    // rollback. Its users are dropped afterwards, each failure giving only a
                    // warning.
                    if (p.erledigt("benutzer-entfernt:" + db.id())) {
                        // The users dropped on the source are restored there from the grants the
                        // target still holds.
                        warnend(jobId, "Die Datenbankbenutzer von " + db.name() + " ließen sich auf "
                            + p.quelleHost() + " nicht wiederherstellen", () -> {
                            List<String> g = liste(apply.run(ziel, CommandType.COMMAND_DB_USER_EXPORT,
                                Map.of("database", db.name()), 120).getPayload().toString(StandardCharsets.UTF_8), "statements");
                            if (!g.isEmpty()) {
                                apply.run(quelle, CommandType.COMMAND_DB_USER_RESTORE,
                                    Map.of("database", db.name(), "statements", String.join("\n", g)), 120);
                            }
                        });
                    }
                    apply.run(ziel, CommandType.COMMAND_DB_DROP, Map.of("name", db.name()), 120);
                    for (DomainMovePlan.Benutzer b : db.benutzer()) {
                        warnend(jobId, "Der Datenbankbenutzer " + b.username() + " auf " + p.zielHost()
                            + " ließ sich nicht entfernen", () ->
                            apply.run(ziel, CommandType.COMMAND_DB_USER_DROP,
                                Map.of("username", b.username(), "hosts", String.join(",", b.hosts())), 60));
                    }
                }
            }
            if (p.erledigt("wildfly-ziel")) {
                // The target WildFly is removed only if it was taken over, and the source WildFly
                // is started again only if it had been stopped.
                apply.run(ziel, CommandType.COMMAND_WILDFLY_REMOVE, Map.of("fassungen", "true"), 1800);
            }
            if (p.erledigt("wildfly-gestoppt")) {
                apply.run(quelle, CommandType.COMMAND_WILDFLY_CONTROL, Map.of("aktion", "start"), KURZ);
            }
        }

        state.entsperren(id);
        // Unlocking and the source rollout happen on both paths. On a node change the target is
        // rolled out as well, but a failure there only warns.
        apply.applyBlocking(quelle);
        if (p.nodeWechsel()) {
            warnend(jobId, "Der Rollout auf " + p.zielHost() + " ist fehlgeschlagen", () -> apply.applyBlocking(ziel));
            // Auf der Quelle fehlende Zertifikate neu ausstellen.
            zertifikateNachholen(id, jobId, p);
        }
        // Die Volumes des Ziels bleiben liegen, mehr als ein Hinweis geht nicht.
        if (p.erledigt("volumes-import")) {
            // Imported container volumes are not removed by the rollback; the job only gets a
            // warning.
            jobs.append(jobId, "WARN", "Die eingespielten Container-Volumes bleiben in der Ziel-Subscription liegen;"
                + " die der Quelle sind unverändert.");
        }
        // ROLLED_BACK is set last, so it is written only when every step not wrapped in warnend
        // has succeeded.
        state.status(id, "ROLLED_BACK", null);
    }

    /**
     * Stellt auf der Quelle die Zertifikate neu aus, die dort fehlen oder nur
     * selbst signiert sind.
     */
    private void zertifikateNachholen(long id, Long jobId, DomainMovePlan p) {
        // The certificates expected for the move are compared with the list reported by the
        // source, and only the missing or self-signed ones are issued again.
        List<MoveExecutor.CertTask> erwartet = state.zertifikate(id);
        if (erwartet.isEmpty()) {
            return;
        }
        long quelle = p.quelleId();
        // Geprüft wird auf der Quelle.
        List<MoveExecutor.CertTask> fehlend = new ArrayList<>();
        // If the list cannot be fetched or read, warnend absorbs the error and fehlend stays
        // empty, so nothing is reissued.
        warnend(jobId, "Die Zertifikate auf " + p.quelleHost() + " ließen sich nicht prüfen", () ->
            fehlend.addAll(nachzuholen(erwartet,
                antwort(apply.run(quelle, CommandType.COMMAND_CERT_LIST, Map.of(), 30)
                    .getPayload().toString(StandardCharsets.UTF_8)))));

        // This collects the hostnames that were issued successfully; a rollout on the source
        // follows only if at least one was issued.
        List<String> ausgestellt = new ArrayList<>();
        for (MoveExecutor.CertTask t : fehlend) {
            warnend(jobId, "Das Zertifikat für " + t.hostname() + " liegt auf " + p.quelleHost()
                + " nicht mehr und konnte nicht neu ausgestellt werden."
                + " Bis dahin antwortet die Domain mit einem selbst ausgestellten Zertifikat; im Bereich Zertifikat der Domain erneut ausstellen", () -> {
                apply.run(quelle, CommandType.COMMAND_CERT_ISSUE, Map.of(
                    "hostname", t.hostname(), "sans", String.join(",", t.sans()),
                    "email", "", "staging", "false"), KURZ);
                ausgestellt.add(t.hostname());
                jobs.append(jobId, "INFO", "Zertifikat für " + t.hostname() + " auf " + p.quelleHost() + " neu ausgestellt.");
            });
        }
        if (!ausgestellt.isEmpty()) {
            warnend(jobId, "Der Rollout nach dem Ausstellen ist fehlgeschlagen", () -> apply.applyBlocking(quelle));
        }
    }

    /**
     * Welche der erwarteten Zertifikate in der gemeldeten Liste fehlen oder nur
     * selbst signiert sind. Ohne lesbare Liste ist nichts nachzuholen.
     */
    static List<MoveExecutor.CertTask> nachzuholen(List<MoveExecutor.CertTask> erwartet, JsonNode liste) {
        // A missing or non-array reply yields an empty list, so an unusable answer from the node
        // leads to no reissue.
        if (liste == null || !liste.isArray()) {
            return List.of(); // keine Antwort zu haben, ist kein Befund
        }
        Map<String, JsonNode> gemeldet = new LinkedHashMap<>();
        for (JsonNode e : liste) {
            // Hostnames are compared in lower case with Locale.ROOT, and a later entry with the
            // same hostname replaces an earlier one. For example, expected "Shop.example.org"
            // matches reported "shop.example.org" and is returned only if that entry has
            // selbstsigniert true or no entry exists.
            gemeldet.put(e.path("hostname").asText().toLowerCase(Locale.ROOT), e);
        }
        List<MoveExecutor.CertTask> out = new ArrayList<>();
        for (MoveExecutor.CertTask t : erwartet) {
            JsonNode e = gemeldet.get(t.hostname().toLowerCase(Locale.ROOT));
            if (e == null || e.path("selbstsigniert").asBoolean(false)) {
                out.add(t);
            }
        }
        return out;
    }

    // ----------------------------------------------------------------- Platzieren

    private void platzieren(long id, Long jobId, long node, DomainMovePlan.DomainPlan d, String von,
                            DomainMovePlan.SubPaar paar, List<String> leer) {
        // Moves one domain folder into its new folder for the target user below the target home,
        // with merging enabled; the optional leer list is sent as leereEntfernen.
        Map<String, String> args = new LinkedHashMap<>();
        args.put("von", von);
        args.put("nach", d.neuerOrdner());
        args.put("unixUser", paar.zielUser());
        args.put("wurzel", paar.zielHome());
        args.put("zusammenfuehren", "true");
        leereEntfernen(args, leer);
        CommandResult r = apply.run(node, CommandType.COMMAND_DOMAIN_UEBERGEBEN, args, LANG);
        notizen(jobId, r);
        String payload = r.getPayload().toString(StandardCharsets.UTF_8);
        // Bei einer Zusammenführung die mitgebrachten Einträge vermerken, damit die
        // Rücknahme nur diese zurücklegt.
        if ("true".equals(text(payload, "zusammengefuehrt"))) {
            // When the agent reports a merge, the names in "eintraege" are stored through
            // zusammengefuehrtVermerk, so zuruecklegen later moves back only those entries instead
            // of the whole folder.
            state.erledigt(id, DomainMovePlan.zusammengefuehrtVermerk(d.id(), liste(payload, "eintraege")));
        }
    }

    /**
     * Legt zurück, was die Domain mitgebracht hatte. Wurde zusammengeführt, nur
     * die dabei vermerkten Einträge.
     */
    private void zuruecklegen(Long jobId, long node, DomainMovePlan p, DomainMovePlan.DomainPlan d,
                              String von, String nach, String unixUser, String wurzel, List<String> leer) {
        // The recorded eintraege decide the scope. Null means no merge was recorded and the whole
        // folder goes back; an empty list means nothing was brought along and no command is sent.
        // Otherwise the names are joined with "/", so ["index.php", "img"] becomes
        // "index.php/img".
        Map<String, String> args = new LinkedHashMap<>();
        args.put("von", von);
        args.put("nach", nach);
        args.put("unixUser", unixUser);
        // An empty wurzel is left out entirely, as in the node-change rollback, where the
        // discarded copy has no home.
        if (!wurzel.isEmpty()) {
            args.put("wurzel", wurzel);
        }
        List<String> eintraege = p.zusammengefuehrt(d.id());
        if (eintraege != null) {
            if (eintraege.isEmpty()) {
                jobs.append(jobId, "INFO", d.hostname() + " hatte nichts in " + von + " mitgebracht;"
                    + " es gibt nichts zurückzulegen.");
                return;
            }
            args.put("eintraege", String.join("/", eintraege));
        }
        leereEntfernen(args, leer);
        notizen(jobId, apply.run(node, CommandType.COMMAND_DOMAIN_UEBERGEBEN, args, LANG));
    }

    /**
     * Gibt die Ordner mit, die der Agent entfernen soll, falls sie danach leer sind.
     */
    private static void leereEntfernen(Map<String, String> args, List<String> ordner) {
        // Nothing is added for an empty list, so the agent then receives no leereEntfernen key;
        // otherwise the folders are comma-joined.
        if (!ordner.isEmpty()) {
            args.put("leereEntfernen", String.join(",", ordner));
        }
    }

    // -------------------------------------------------------------------- Freigeben

    /**
     * Gibt die Quelle frei und räumt die Arbeitsverzeichnisse auf beiden Nodes auf.
     */
    public void freigeben(long id) {
        // Runs synchronously in the caller's thread. Whether extra source data is removed depends
        // on the move status being exactly SUCCEEDED.
        DomainMove m = state.umzug(id);
        DomainMovePlan p = state.plan(m);
        String arbeit = ARBEIT + id;
        boolean erfolg = "SUCCEEDED".equals(m.getStatus());

        // The working directory is always removed on the source. Old maildirs are removed only
        // after success, because anderNode never moves them on the source, so without success they
        // are still the original data.
        List<String> pfadeQuelle = new ArrayList<>(List.of(arbeit));
        // Nach einem Erfolg auch die alten Maildirs auf der Quelle.
        if (erfolg) {
            for (DomainMovePlan.MailPlan mp : maildirs(p)) {
                pfadeQuelle.add(VMAIL + mp.name());
            }
        }
        try {
            apply.run(p.quelleId(), CommandType.COMMAND_MOVE_CLEANUP,
                Map.of("paths", String.join(",", pfadeQuelle)), 900);
            // On a node change the target's working directory is removed as well; the source
            // databases and WildFly are dropped only after success.
            if (p.nodeWechsel()) {
                apply.run(p.zielId(), CommandType.COMMAND_MOVE_CLEANUP, Map.of("paths", arbeit), 900);
                // Nach einem Erfolg auch Datenbanken und WildFly auf der Quelle entfernen.
                if (erfolg) {
                    for (DomainMovePlan.DbPlan db : p.datenbanken()) {
                        apply.run(p.quelleId(), CommandType.COMMAND_DB_DROP, Map.of("name", db.name()), 120);
                    }
                    if (p.wildfly() != null) {
                        apply.run(p.quelleId(), CommandType.COMMAND_WILDFLY_REMOVE, Map.of("fassungen", "true"), 1800);
                    }
                }
                // The transfer repository and its snapshot are discarded only when the move has a
                // repository; a missing snapshot id is sent as an empty string.
                if (m.getRepository() != null) {
                    Map<String, String> args = new LinkedHashMap<>(repo(m));
                    // Das Umzugs-Repository samt Snapshot verwerfen.
                    args.put("snapshotId", m.getSnapshotId() == null ? "" : m.getSnapshotId());
                    apply.run(p.quelleId(), CommandType.COMMAND_UMZUG_REPOSITORY_VERWERFEN, args, MITTEL);
                }
            }
        } catch (KastraException e) {
            // Only a KastraException is rewrapped as DOMAIN_MOVE_CLEANUP_FAILED, carrying the
            // original message and detail. Commands that already ran are not undone, and
            // quelleFreigegeben is not reached, so the release can be repeated.
            throw KastraException.of(ErrorCode.DOMAIN_MOVE_CLEANUP_FAILED)
                .hint("Was schon weg ist, bleibt weg; die Freigabe lässt sich wiederholen.")
                .detail(e.getMessage() + (e.detail() == null ? "" : "\n" + e.detail()));
        }
        state.quelleFreigegeben(id);
        state.protokollieren(p, null, "system", "DOMAIN_MOVE_CLEANUP", "OK",
            "Quelle auf " + p.quelleHost() + " freigegeben");
    }

    // ------------------------------------------------------------------ Container

    /** Hält die Container je Subscription an und exportiert ihre Volumes. */
    private void volumesExport(long id, Long jobId, DomainMovePlan p, long node) {
        // Containers are grouped by old subscription, and each group is exported in one command.
        // For example, domains 7 and 9 in subscription 3 give units
        // "kastra-podman-sub3-7.service,kastra-podman-sub3-9.service" and the target folder
        // arbeit/volumes/3.
        Map<Long, List<DomainMovePlan.DomainPlan>> jeSub = containerJeSub(p);
        if (jeSub.isEmpty()) {
            return;
        }
        schritt(id, jobId, "VOLUMES", 15, "Die Container werden angehalten, ihre Volumes exportiert.");
        for (Map.Entry<Long, List<DomainMovePlan.DomainPlan>> e : jeSub.entrySet()) {
            List<String> dirs = new ArrayList<>();
            List<String> units = new ArrayList<>();
            for (DomainMovePlan.DomainPlan d : e.getValue()) {
                dirs.add(d.alterOrdner());
                units.add("kastra-podman-sub" + e.getKey() + "-" + d.id() + ".service");
            }
            String payload = apply.run(node, CommandType.COMMAND_CONTAINER_VOLUMES_EXPORT, Map.of(
                // Als Eigentümer der Container.
                "unixUser", p.paar(e.getKey()).quelleUser(),
                "verzeichnisse", String.join(",", dirs),
                "units", String.join(",", units),
                "ziel", ARBEIT + id + "/volumes/" + e.getKey()), LANG)
                .getPayload().toString(StandardCharsets.UTF_8);
            jobs.append(jobId, "INFO", "Volumes von " + p.paar(e.getKey()).quelleUser() + ": " + payload);
        }
        // The marker is set only after all groups have been exported; volumesImport and the
        // same-node cleanup depend on it.
        state.erledigt(id, "volumes-export");
    }

    /**
     * Mirrors the export: for each subscription with containers, the folder wurzel + sub is
     * imported for that subscription's target user. For example, wurzel arbeit + "/volumes/" and
     * sub 3 give arbeit/volumes/3.
     */
    private void volumesImport(long id, Long jobId, DomainMovePlan p, long node, String wurzel) {
        // The marker is read from a fresh plan because the caller's plan, as in anderNode, was
        // read before the export.
        if (!state.plan(id).erledigt("volumes-export")) {
            return; // kein Export
        }
        for (Long sub : containerJeSub(p).keySet()) {
            String payload = apply.run(node, CommandType.COMMAND_CONTAINER_VOLUMES_IMPORT, Map.of(
                "unixUser", p.paar(sub).zielUser(), // Eigentümer auf dem Ziel
                // Je Subscription ein eigenes Verzeichnis.
                "quelle", wurzel + sub), LANG)
                .getPayload().toString(StandardCharsets.UTF_8);
            jobs.append(jobId, "INFO", "Volumes für " + p.paar(sub).zielUser() + ": " + payload);
        }
        state.erledigt(id, "volumes-import");
    }

    /**
     * The LinkedHashMap keeps the domains in plan order, and domains without containers are left
     * out; an empty map means there is nothing to export.
     */
    private static Map<Long, List<DomainMovePlan.DomainPlan>> containerJeSub(DomainMovePlan p) {
        Map<Long, List<DomainMovePlan.DomainPlan>> out = new LinkedHashMap<>();
        for (DomainMovePlan.DomainPlan d : p.domains()) {
            if (d.container()) {
                out.computeIfAbsent(d.alteSub(), k -> new ArrayList<>()).add(d);
            }
        }
        return out;
    }

    // --------------------------------------------------------------------- WildFly

    /**
     * Schreibt die umgezogenen Pfade in der standalone.xml um und startet WildFly
     * neu.
     *
     * <p>Fehler werden nur als Warnung gemeldet.
     */
    private void wildflyPfade(long id, Long jobId, DomainMovePlan p, long node) {
        // Auch wenn auf dem Node schon ein WildFly läuft.
        boolean wildflyHier = p.wildfly() != null
            || wildfly.findByServerId(node).isPresent();
        // Also runs when the plan has no WildFly but the node already has a WildFly instance on
        // record.
        if (!wildflyHier) {
            return;
        }
        warnend(jobId, "Die Pfade in der standalone.xml ließen sich nicht umschreiben", () -> {
            JsonNode gelesen = antwort(apply.run(node, CommandType.COMMAND_WILDFLY_CONFIG_READ,
                Map.of(), KURZ).getPayload().toString(StandardCharsets.UTF_8));
            // A missing "inhalt" reads as empty, which is treated like no change.
            String alt = gelesen.path("inhalt").asText("");
            String neu = UmzugPfade.umschreiben(alt, p.pfade());
            if (alt.isEmpty() || neu.equals(alt)) {
                return; // nichts zu ändern: keine Fassung, kein Neustart
            }
            // Mit der gelesenen Prüfsumme schreiben, ohne zu erzwingen.
            Map<String, Object> auftrag = new LinkedHashMap<>();
            auftrag.put("inhalt", neu);
            auftrag.put("erwartet", gelesen.path("pruefsumme").asText(""));
            auftrag.put("erzwingen", false);
            JsonNode erg;
            try {
                // The request goes out as a JSON byte payload rather than as string args. A
                // serialization failure becomes INTERNAL_ERROR, which warnend turns into a warning
                // like any other failure here.
                erg = antwort(apply.run(node, CommandType.COMMAND_WILDFLY_CONFIG_WRITE,
                    Map.of(), ByteString.copyFrom(json.writeValueAsBytes(auftrag)), KURZ)
                    .getPayload().toString(StandardCharsets.UTF_8));
            } catch (JsonProcessingException e) {
                throw KastraException.of(ErrorCode.INTERNAL_ERROR, e.getMessage());
            }
            // Die geschriebene Fassung festhalten.
            fassungFesthalten(node, neu, erg.path("pruefsumme").asText(""), id);
            // Neu starten, damit die neuen Pfade gelten.
            apply.run(node, CommandType.COMMAND_WILDFLY_CONTROL, Map.of("aktion", "restart"), KURZ);
            jobs.append(jobId, "INFO", "Pfade in der standalone.xml umgeschrieben, WildFly neu gestartet.");
        });
    }

    private void fassungFesthalten(long serverId, String inhalt, String pruefsumme, long id) {
        // A version is recorded only when the write returned a checksum and the server row exists;
        // otherwise it is skipped without any job entry.
        if (pruefsumme.isBlank()) {
            return;
        }
        Server server = servers.findById(serverId).orElse(null);
        if (server == null) {
            return;
        }
        WildflyKonfigFassung f = new WildflyKonfigFassung();
        f.setServer(server);
        f.setErstelltAm(Instant.now());
        f.setInhalt(inhalt);
        f.setPruefsumme(pruefsumme);
        // The size counts UTF-8 bytes, so "ä" counts as 2.
        f.setGroesse(inhalt.getBytes(StandardCharsets.UTF_8).length);
        f.setHerkunft(WildflyKonfigFassung.Herkunft.PANEL);
        f.setBenutzer("system");
        f.setAnmerkung("Domain-Umzug " + id + ": Pfade umgeschrieben");
        fassungen.save(f);
    }

    // --------------------------------------------------------------------- Helfer

    /**
     * Zugangsdaten des Umzugs-Repositorys auf der Quelle.
     */
    private Map<String, String> repo(DomainMove m) {
        // Starts from BackupService's transfer repository args for the source server and
        // repository, then adds the subscription id and password. Callers copy this map for both
        // the backup and the restore.
        Map<String, String> args = new LinkedHashMap<>(
            backups.uebertragungsRepository(m.getSourceServerId(), m.getRepository()));
        args.put("subscriptionId", String.valueOf(m.getSourceSubscriptionId()));
        args.put("repositoryPassword", m.getRepositoryPassword());
        return args;
    }

    private static List<DomainMovePlan.MailPlan> maildirs(DomainMovePlan p) {
        // Maildirs move only on a node change, and only those whose old server is the source.
        // Long.equals returns false for a null alterServer, so such entries are left out.
        if (!p.nodeWechsel()) {
            return List.of();
        }
        return p.mail().stream().filter(mp -> Long.valueOf(p.quelleId()).equals(mp.alterServer())).toList();
    }

    private void schritt(long id, Long jobId, String phase, int prozent, String text) {
        // Records the phase on the move and reports percent and text to the job; along each path
        // the percentages never decrease.
        state.phase(id, phase);
        jobs.progress(jobId, prozent, text);
    }

    private void notizen(Long jobId, CommandResult r) {
        // Each string in the payload's "notes" array becomes an INFO line; a payload without notes
        // adds nothing.
        for (String n : liste(r.getPayload().toString(StandardCharsets.UTF_8), "notes")) {
            jobs.append(jobId, "INFO", n);
        }
    }

    private void aufraeumen(Long jobId, long node, List<String> pfade) {
        // A cleanup failure only produces a warning, so a leftover working directory does not fail
        // the move.
        warnend(jobId, "Das Arbeitsverzeichnis ließ sich nicht entfernen", () ->
            apply.run(node, CommandType.COMMAND_MOVE_CLEANUP, Map.of("paths", String.join(",", pfade)), 900));
    }

    private void warnend(Long jobId, String was, Runnable r) {
        // Only RuntimeException is caught. Its message, plus a KastraException's detail in
        // parentheses, is appended as WARN, and the caller continues.
        try {
            r.run();
        } catch (RuntimeException e) {
            String detail = e instanceof KastraException k && k.detail() != null ? " (" + k.detail() + ")" : "";
            jobs.append(jobId, "WARN", was + ": " + e.getMessage() + detail);
        }
    }

    private JsonNode antwort(String payload) {
        try {
            // A null or blank payload reads as an empty object, so path lookups return missing
            // nodes instead of failing. Unreadable text becomes INTERNAL_ERROR carrying the raw
            // payload.
            return json.readTree(payload == null || payload.isBlank() ? "{}" : payload);
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.INTERNAL_ERROR,
                "Der Node hat mit etwas geantwortet, das nicht zu lesen war.").detail(payload);
        }
    }

    private String text(String payload, String feld) {
        // Returns null only when the field is absent. Any present value, even a boolean, comes
        // back as text, so true becomes the "true" that platzieren compares against.
        JsonNode n = antwort(payload).path(feld);
        return n.isMissingNode() ? null : n.asText();
    }

    private List<String> liste(String payload, String feld) {
        // An absent field yields an empty list, because iterating a missing node visits nothing;
        // each element is taken as text.
        List<String> out = new ArrayList<>();
        antwort(payload).path(feld).forEach(n -> out.add(n.asText()));
        return out;
    }
}
