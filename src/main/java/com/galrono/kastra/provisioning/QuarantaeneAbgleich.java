/*
 * Reconciles what a node's agent reports as lying in its quarantine with the malware findings
 * stored for that node. A run starts in one of three ways: hourly from the leader, asynchronously
 * after an orphaned scan, or by hand through abgleichen. Each run asks the node for its inventory
 * through ApplyService, parses it with QuarantaeneBestand, and applies the resulting plan inside
 * one transaction in eintragen. Quarantined files that were never recorded are inserted and raise
 * one alert per subscription, rows whose quarantine entry vanished are flagged missing and
 * audited, and rows that reappear are cleared. Entries that cannot be assigned are reported, but
 * the same picture per node only once, remembered in memory.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.cluster.Leadership;
import com.galrono.kastra.domain.MalwareFinding;
import com.galrono.kastra.domain.MalwareScan;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.MalwareFindingRepository;
import com.galrono.kastra.repo.MalwareScanRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.security.CurrentUser;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The only mutable state is zuletztBerichtet, kept per instance and not persisted, so after a
 * restart an unchanged picture of odd entries is reported once more.
 */
@Service
public class QuarantaeneAbgleich {

    private static final Logger log = LoggerFactory.getLogger(QuarantaeneAbgleich.class);

    // So lange wird auf die Antwort des Nodes gewartet.
    static final int WARTEN_SEKUNDEN = 60;

    /** Höchstens so viele Unstimmigkeiten werden einzeln genannt. */
    static final int GENANNT = 20;

    private final MalwareFindingRepository findings;
    private final MalwareScanRepository scans;
    private final SubscriptionRepository subscriptions;
    private final ServerRepository servers;
    private final ApplyService apply;
    private final AuditService audit;
    private final AlertService alerts;
    private final CurrentUser currentUser;
    private final Leadership leadership;
    private final ObjectProvider<QuarantaeneAbgleich> self;

    /** Zuletzt gemeldetes Bild je Node, damit dasselbe nicht bei jedem Lauf erneut gemeldet wird. */
    private final Map<Long, String> zuletztBerichtet = new ConcurrentHashMap<>();

    public QuarantaeneAbgleich(MalwareFindingRepository findings, MalwareScanRepository scans,
            SubscriptionRepository subscriptions, ServerRepository servers, ApplyService apply,
            AuditService audit, AlertService alerts, CurrentUser currentUser, Leadership leadership,
            ObjectProvider<QuarantaeneAbgleich> self) {
        this.findings = findings;
        this.scans = scans;
        this.subscriptions = subscriptions;
        this.servers = servers;
        this.apply = apply;
        this.audit = audit;
        this.alerts = alerts;
        this.currentUser = currentUser;
        this.leadership = leadership;
        this.self = self;
    }

    /**
     * eintraege is the number of readable entries the node listed and weitere the number it left
     * unread; the other counts come from eintragen.
     */
    public record Ergebnis(long serverId, String hostname, int eintraege, int nachgetragen, int zurueckgestellt,
                           int fehlend, int neuFehlend, int wiederDa, int weitere,
                           List<QuarantaeneBestand.Unstimmig> unstimmig) {
    }

    /**
     * Number of findings inserted for one subscription in one run; each instance becomes one
     * alert.
     */
    public record Neu(long subscriptionId, String name, int zahl) {
    }

    /**
     * fehlend counts every row currently considered missing, including rows flagged in earlier
     * runs, while neuFehlend counts only rows flagged in this run.
     */
    public record Eingetragen(int nachgetragen, int zurueckgestellt, int fehlend, int neuFehlend, int wiederDa,
                              List<Neu> jeSubscription) {
    }

    /** Jeder Node für sich, damit ein ausgefallener die anderen nicht aufhält. */
    @Scheduled(fixedDelay = 3_600_000, initialDelay = 300_000)
    public void regelmaessig() {
        // Nur die Führung gleicht ab.
        if (!leadership.istFuehrung()) {
            return;
        }
        // Ids are collected first, so a failing read of the node list ends the whole run, while
        // failures of single nodes are caught per node in leise.
        List<Long> ids = new ArrayList<>();
        try {
            servers.findAll().forEach(s -> ids.add(s.getId()));
        } catch (RuntimeException e) {
            log.warn("Quarantaene nicht abgeglichen, die Nodes sind nicht lesbar: {}", e.getMessage());
            return;
        }
        // Nodes are handled one after another on the scheduler thread, and each may block until
        // its answer arrives or WARTEN_SEKUNDEN pass.
        ids.forEach(this::leise);
    }

    /**
     * Gleicht nach einem verwaisten Suchlauf die Quarantäne der genannten Nodes ab.
     */
    @Async("nodeCommandExecutor")
    public void nachVerwaistemLauf(Collection<Long> serverIds) {
        // Runs on the nodeCommandExecutor pool so the caller does not wait for node answers;
        // unlike regelmaessig, it makes no leadership check.
        serverIds.forEach(this::leise);
    }

    /**
     * Skips nodes that are not connected and turns every failure into a log line, so one node
     * cannot stop the loop over the others; an agent too old for the command is logged only at
     * debug level.
     */
    private void leise(long serverId) {
        if (!apply.verbunden(serverId)) {
            return;
        }
        try {
            abgleichen(serverId, false);
        } catch (KastraException e) {
            if (zuAlt(e)) {
                log.debug("Node {} kennt den Abgleich der Quarantaene noch nicht", serverId);
                return;
            }
            log.warn("Quarantaene von Node {} nicht abgeglichen: {} {}",
                    serverId, e.getMessage(), e.detail() == null ? "" : e.detail());
        } catch (RuntimeException e) {
            log.warn("Quarantaene von Node {} nicht abgeglichen: {}", serverId, e.toString());
        }
    }

    /**
     * Ein älterer Agent lehnt das Kommando als nicht unterstützt ab; erkannt wird das
     * am Wortlaut der Meldung oder, nach der Übersetzung in abgleichen, des Details.
     */
    static boolean zuAlt(KastraException e) {
        // A rejection worded differently is not recognised here; leise then logs it as a warning
        // and abgleichen passes it on unchanged.
        return e.getMessage() != null && e.getMessage().contains("nicht unterstützt")
                || e.detail() != null && e.detail().contains("nicht unterstützt");
    }

    /** Gleicht die Quarantäne eines Nodes mit der Datenbank ab. */
    public Ergebnis abgleichen(long serverId, boolean vonHand) {
        // Resolved in its own read-only transaction; an unknown id fails with NOT_FOUND before any
        // command is sent to the node.
        String hostname = self.getObject().hostname(serverId);
        // Zeitpunkt der Frage, genommen bevor der Node antwortet.
        Instant gefragt = Instant.now();

        String payload;
        try {
            // Blocks for the node's answer, and the returned payload bytes are decoded as UTF-8.
            payload = apply.run(serverId, CommandType.COMMAND_QUARANTINE_BESTAND, Map.of(), WARTEN_SEKUNDEN)
                    .getPayload().toString(StandardCharsets.UTF_8);
        } catch (KastraException e) {
            // Only the old-agent rejection is translated into AV_QUARANTINE_UNREADABLE with an
            // update hint; any other failure propagates as it is.
            if (!zuAlt(e)) {
                throw e;
            }
            throw KastraException.of(ErrorCode.AV_QUARANTINE_UNREADABLE)
                    .hint("Der Agent auf " + hostname + " ist älter als diese Control Plane und kennt "
                            + "den Abgleich noch nicht. Nach dem Update des Nodes lässt sich seine "
                            + "Quarantäne abgleichen.")
                    .detail(e.getMessage());
        }

        QuarantaeneBestand bestand;
        try {
            // Invalid JSON or a non-object answer is rethrown with the raw payload in the detail,
            // so the unreadable answer can be inspected.
            bestand = QuarantaeneBestand.lesen(payload);
        } catch (IllegalArgumentException e) {
            throw KastraException.of(ErrorCode.AV_QUARANTINE_UNREADABLE)
                    .hint("Die Antwort von " + hostname + " ließ sich nicht auswerten. Passen Agent "
                            + "und Control Plane zusammen?")
                    .detail("Antwort des Nodes nicht lesbar: " + e.getMessage() + "\n" + payload);
        }

        // Manual runs are audited under the current user, while scheduled and asynchronous runs
        // are audited as system with no user id.
        Long userId = vonHand ? currentUser.userIdOrNull() : null;
        String wer = vonHand ? currentUser.usernameOrSystem() : "system";
        // Called through the proxy so all inserts and flags run in one transaction; alerts and the
        // report below come only after eintragen has returned.
        Eingetragen e = self.getObject().eintragen(serverId, bestand, gefragt, userId, wer);

        for (Neu neu : e.jeSubscription()) {
            // One alert per subscription that received inserted findings, with the subscription id
            // in its key; findings without a subscription raise none.
            alerts.alarm("MALWARE_FOUND", "warning", "MALWARE_FOUND:" + neu.subscriptionId(),
                    neu.zahl() + " Fund(e) in " + neu.name(),
                    "Der Abgleich mit der Quarantäne von " + hostname + " hat " + neu.zahl()
                            + " Fundstück(e) nachgetragen, die in keiner Liste standen: ein Suchlauf hat "
                            + "sie verschoben, und sein Ergebnis ist nicht angekommen. Sie liegen in "
                            + "Quarantäne und warten auf eine Entscheidung.");
        }

        // Runs after every readable answer, even one that led to no changes.
        unstimmigesBerichten(serverId, hostname, bestand);

        return new Ergebnis(serverId, hostname, bestand.eintraege().size(), e.nachgetragen(),
                e.zurueckgestellt(), e.fehlend(), e.neuFehlend(), e.wiederDa(), bestand.weitere(),
                bestand.unstimmig());
    }

    @Transactional(readOnly = true)
    public String hostname(long serverId) {
        return servers.findById(serverId).map(Server::getHostname)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
    }

    /** Trägt den Abgleich in einer Transaktion ein; die Quarantäne des Nodes ist dabei gesperrt. */
    @Transactional
    public Eingetragen eintragen(long serverId, QuarantaeneBestand bestand, Instant gefragt,
            Long userId, String wer) {
        // An unknown node fails with NOT_FOUND before anything is locked or written.
        Server server = servers.findById(serverId).orElseThrow(()
                -> KastraException.of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
        // Taken before any read below, so the rows, the running scans and the plan are gathered
        // while the quarantine lock described for this method is held.
        findings.quarantaeneSperren(serverId);

        // Keyed by name because node entries name their subscription only by name; if two
        // subscriptions share a name, the one read last wins.
        Map<String, Subscription> jeName = new HashMap<>();
        for (Subscription s : subscriptions.findByServerId(serverId)) {
            jeName.put(s.getName(), s);
        }
        // Subscriptions mit laufendem Suchlauf auf diesem Node; ihre Fundstücke
        // werden zurückgestellt.
        Set<String> laufend = new HashSet<>();
        // All running scans are read and filtered here to this node; a scan without a server or a
        // subscription is ignored.
        for (MalwareScan s : scans.findByStatus("RUNNING")) {
            if (s.getServer() != null && s.getServer().getId().equals(serverId)
                    && s.getSubscription() != null) {
                laufend.add(s.getSubscription().getName());
            }
        }

        Map<Long, MalwareFinding> jeId = new HashMap<>();
        List<QuarantaeneBestand.Zeile> zeilen = new ArrayList<>();
        // Only findings with a quarantine id take part; they fill both the id lookup used for
        // audit texts and the rows the plan compares against.
        for (MalwareFinding f : findings.findByServerIdAndQuarantineIdIsNotNull(serverId)) {
            jeId.put(f.getId(), f);
            zeilen.add(new QuarantaeneBestand.Zeile(f.getId(), f.getQuarantineId(), f.getStatus(),
                    f.getDetectedAt(), f.getMissingSince() != null));
        }

        // gefragt, taken before the node answered, lets the plan spare findings detected after the
        // question was sent.
        QuarantaeneBestand.Plan plan = bestand.planen(zeilen, laufend, gefragt);
        Instant jetzt = Instant.now();

        Map<Long, Neu> jeSubscription = new LinkedHashMap<>();
        for (QuarantaeneBestand.Eintrag e : plan.nachtragen()) {
            // May return null; the finding is then stored without a subscription and appears in no
            // alert.
            Subscription sub = zuordnen(jeName, e);

            MalwareFinding fund = new MalwareFinding();
            fund.setSubscription(sub);
            fund.setServer(server);
            fund.setPath(e.pfad());
            // A missing virus name is stored as the literal "unbekannt".
            fund.setVirus(e.virus() == null ? "unbekannt" : e.virus());
            fund.setSha256(e.sha256());
            fund.setQuarantineId(e.id());
            fund.setStatus("QUARANTINED");
            // Wann es gefunden wurde, nicht wann es heute nachgetragen wurde.
            fund.setDetectedAt(e.erkannt() == null ? jetzt : e.erkannt());
            // Saved one at a time so the generated id is available for the audit entry.
            fund = findings.save(fund);

            audit.record(userId, wer, "AV_RECONCILE", "finding", String.valueOf(fund.getId()), "OK",
                    e.pfad() + ": aus der Quarantäne von " + server.getHostname() + " nachgetragen ("
                            + fund.getVirus() + ")" + (sub == null ? ", keiner Subscription zugeordnet" : ""));
            if (sub != null) {
                // Counts per subscription id, and LinkedHashMap keeps first-seen order for the
                // alerts; three inserted entries of subscription 7 end as Neu(7, name, 3).
                jeSubscription.merge(sub.getId(), new Neu(sub.getId(), sub.getName(), 1),
                        (a, b) -> new Neu(a.subscriptionId(), a.name(), a.zahl() + 1));
            }
        }

        // Neu Fehlendes wird markiert und protokolliert; die Zeile selbst bleibt stehen.
        int neuFehlend = 0;
        for (Long id : plan.fehlt()) {
            // A result of 0 means no row was updated, so that id is neither counted as newly
            // missing nor audited.
            if (findings.fehltSeit(id, jetzt) == 0) {
                continue;
            }
            neuFehlend++;
            // Never null, because plan.fehlt holds only ids of rows built from jeId above.
            MalwareFinding f = jeId.get(id);
            audit.record(userId, wer, "AV_QUARANTINE_MISSING", "finding", String.valueOf(id), "FAILED",
                    f.getPath() + ": liegt nicht mehr in der Quarantäne von " + server.getHostname()
                            + " (Kennung " + f.getQuarantineId() + "). Die Zeile bleibt in Quarantäne "
                            + "stehen; geändert oder gelöscht wurde nichts.");
        }

        int wiederDa = 0;
        for (Long id : plan.wiederDa()) {
            // Adds the number of rows each call updated, so ids that changed no row do not count.
            wiederDa += findings.wiederDa(id);
        }

        // plan.fehlend counts both new and previously flagged missing rows, so ids from plan.fehlt
        // that updated no row are subtracted; with fehlend 5 and fehlt 3, of which 2 updated, the
        // result is 5 − (3 − 2) = 4.
        return new Eingetragen(plan.nachtragen().size(), plan.zurueckgestellt().size(),
                plan.fehlend() - (plan.fehlt().size() - neuFehlend), neuFehlend, wiederDa,
                List.copyOf(jeSubscription.values()));
    }

    /**
     * Ordnet nur zu, wenn der Pfad unter dem Home der genannten Subscription liegt.
     */
    private static Subscription zuordnen(Map<String, Subscription> jeName, QuarantaeneBestand.Eintrag e) {
        Subscription sub = jeName.get(e.subscription());
        // An unknown name, or a subscription without a home directory, leaves the finding
        // unassigned.
        if (sub == null || sub.getHomeDir() == null || sub.getHomeDir().isBlank()) {
            return null;
        }
        // The trailing slash keeps a home of /home/ab from matching a path such as /home/abc/x.
        String wurzel = sub.getHomeDir().endsWith("/") ? sub.getHomeDir() : sub.getHomeDir() + "/";
        // Paths containing /../ are refused even under the home, because they could point outside
        // it.
        if (!e.pfad().startsWith(wurzel) || e.pfad().contains("/../")) {
            log.warn("Fundstueck {} nennt die Subscription {}, liegt aber nicht in {}: {}",
                    e.id(), e.subscription(), sub.getHomeDir(), e.pfad());
            return null;
        }
        return sub;
    }

    /**
     * Meldet Unstimmigkeiten in Log und Protokoll, dasselbe Bild aber nur einmal.
     */
    private void unstimmigesBerichten(long serverId, String hostname, QuarantaeneBestand bestand) {
        String bild = bild(bestand);
        // The new picture is stored before the comparison, so an empty picture clears the memory
        // and a later return of an earlier picture is reported again.
        String vorher = zuletztBerichtet.put(serverId, bild);
        if (bild.isEmpty() || bild.equals(vorher)) {
            return;
        }
        log.warn("Quarantaene von {} passt nicht zusammen:\n{}", hostname, bild);
        audit.record(null, "system", "AV_QUARANTINE_ODD", "server", String.valueOf(serverId), "FAILED",
                "In der Quarantäne von " + hostname + " liegt etwas, das sich nicht zuordnen lässt. Es wurde "
                        + "nicht nachgetragen und nicht angefasst.\n" + bild);
    }

    /**
     * Lists at most GENANNT entries followed by one summary line; with 25 odd entries, 20 are
     * listed and the 21st pass appends "... und 5 weitere".
     */
    static String bild(QuarantaeneBestand bestand) {
        StringBuilder s = new StringBuilder();
        int zahl = 0;
        for (QuarantaeneBestand.Unstimmig u : bestand.unstimmig()) {
            if (zahl++ == GENANNT) {
                s.append("... und ").append(bestand.unstimmig().size() - GENANNT).append(" weitere\n");
                break;
            }
            s.append(u.datei()).append(": ").append(u.grund()).append('\n');
        }
        // Entries the node did not read make the missing check uncertain, so this is stated even
        // when no odd entry exists.
        if (bestand.weitere() > 0) {
            s.append("Der Node hat ").append(bestand.weitere()).append(" Einträge nicht mehr gelesen; "
                    + "ob dazu Fundstücke fehlen, ist deshalb nicht bekannt.\n");
        }
        // Drops the final newline; the result is empty when there is nothing to report, which
        // unstimmigesBerichten treats as no report.
        return s.toString().stripTrailing();
    }
}
