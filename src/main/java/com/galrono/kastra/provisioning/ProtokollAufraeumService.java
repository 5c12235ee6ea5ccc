/*
 * Deletes old rows from the log and event tables in PostgreSQL. aufraeumen works out a cut-off
 * time per node from that node's log and job days, a fleet-wide one from the widest job retention,
 * and global ones for the report and audit retention. For each table and scope, raeume calls
 * einStapel repeatedly, which deletes at most STAPEL rows in its own transaction. The counts and
 * the causes of any aborts are gathered in one Lauf.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.SettingRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Löscht Protokolle und Ereignisse, die älter als die eingestellte
 * Aufbewahrung sind. Die Aufbewahrungstage sind Node- bzw. globale
 * Schalter: 0 heisst aus.
 */
@Service
public class ProtokollAufraeumService {

    private static final Logger log = LoggerFactory.getLogger(ProtokollAufraeumService.class);

    /** Löschen in Stapeln -- nie eine Tabelle in einem Rutsch. */
    private static final int STAPEL = 10_000;

    /**
     * Höchst-Stapelzahl je Tabelle und Geltungsbereich pro Lauf. Der Rest
     * folgt im nächsten Lauf.
     */
    private static final int MAX_STAPEL = 200;

    /** Einstellungsschlüssel der Aufbewahrungstage für audit_log. */
    public static final String AUDIT_SCHLUESSEL = "audit.keepDays";

    private final EntityManager em;
    private final KastraProperties props;
    private final ServerRepository servers;
    private final SettingRepository settings;
    /**
     * This is the service's own Spring proxy. einStapel must be called through it, because a plain
     * call on this would bypass the proxy and run without its REQUIRES_NEW transaction.
     */
    private final ObjectProvider<ProtokollAufraeumService> self;

    public ProtokollAufraeumService(EntityManager em, ServerRepository servers,
            SettingRepository settings, ObjectProvider<ProtokollAufraeumService> self,
            KastraProperties props) {
        this.props = props;
        this.em = em;
        this.servers = servers;
        this.settings = settings;
        this.self = self;
    }

    /**
     * Ergebnis je Tabelle: `entfernt` zählt die gelöschten Zeilen,
     * `abgebrochen` nennt die Ursache, wenn das Löschen abbrach.
     */
    public record Lauf(Map<String, Integer> entfernt, Map<String, String> abgebrochen) {
    }

    /**
     * Raeumt alle Tabellen mit Aufbewahrung auf; je Node gelten dessen
     * Tage-Werte.
     */
    public Lauf aufraeumen() {
        // LinkedHashMaps keep the tables in the order they were first cleaned.
        Lauf lauf = new Lauf(new LinkedHashMap<>(), new LinkedHashMap<>());
        List<Server> alle = servers.findAll();
        for (Server s : alle) {
            long id = s.getId();
            // Each node's days apply only to that node's rows, which are filtered by server_id. A
            // value of 0 or less leaves that node's logs alone.
            Instant logGrenze = grenze(s.getLogKeepDays());
            if (logGrenze != null) {
                // Rows are picked by ctid through a subquery with LIMIT because a PostgreSQL
                // DELETE has no LIMIT of its own. Each statement removes at most STAPEL rows.
                raeume(lauf, "firewall_ban_log", "DELETE FROM firewall_ban_log WHERE ctid IN ("
                        + "SELECT ctid FROM firewall_ban_log WHERE server_id = ?1 AND banned_at < ?2 LIMIT " + STAPEL + ")",
                        id, logGrenze, false);
                raeume(lauf, "drift_event", "DELETE FROM drift_event WHERE ctid IN ("
                        + "SELECT ctid FROM drift_event WHERE server_id = ?1 AND detected_at < ?2 LIMIT " + STAPEL + ")",
                        id, logGrenze, false);
                // Malware: nur befundlose Scans; Scans mit Befund bleiben.
                raeume(lauf, "malware_scan", "DELETE FROM malware_scan WHERE ctid IN ("
                        + "SELECT ctid FROM malware_scan WHERE server_id = ?1 AND started_at < ?2"
                        + " AND findings = 0 LIMIT " + STAPEL + ")", id, logGrenze, false);
            }
            Instant jobGrenze = grenze(s.getJobKeepDays());
            if (jobGrenze != null) {
                // job_log zuerst, vor den zugehörigen Jobs.
                raeume(lauf, "job_log", "DELETE FROM job_log WHERE ctid IN ("
                        + "SELECT l.ctid FROM job_log l JOIN job j ON j.id = l.job_id"
                        + " WHERE j.server_id = ?1 AND j.created_at < ?2 LIMIT " + STAPEL + ")",
                        id, jobGrenze, false);
                raeume(lauf, "job", "DELETE FROM job WHERE ctid IN ("
                        + "SELECT ctid FROM job WHERE server_id = ?1 AND created_at < ?2 LIMIT " + STAPEL + ")",
                        id, jobGrenze, false);
                // restore_test follows the job days too, measured from started_at.
                raeume(lauf, "restore_test", "DELETE FROM restore_test WHERE ctid IN ("
                        + "SELECT ctid FROM restore_test WHERE server_id = ?1 AND started_at < ?2 LIMIT " + STAPEL + ")",
                        id, jobGrenze, false);
            }
        }
        // alert_event und backup_run werden nicht je Node geräumt: hier greift
        // die WEITESTE Job-Aufbewahrung der Flotte.
        Instant weiteste = grenze(alle.stream().mapToInt(Server::getJobKeepDays)
                .filter(t -> t > 0).max().orElse(0));
        // Example: nodes with 30, 90 and 0 days give 90, because 0 (off) is filtered out. If every
        // node has 0, orElse(0) yields null and both tables stay untouched.
        if (weiteste != null) {
            raeume(lauf, "alert_event", "DELETE FROM alert_event WHERE ctid IN ("
                    + "SELECT ctid FROM alert_event WHERE created_at < ?1 LIMIT " + STAPEL + ")",
                    null, weiteste, false);
            raeume(lauf, "backup_run", "DELETE FROM backup_run WHERE ctid IN ("
                    + "SELECT ctid FROM backup_run WHERE started_at < ?1 LIMIT " + STAPEL + ")",
                    null, weiteste, false);
        }

        // sicherheit_ereignis nach der Aufbewahrung der Berichte.
        Instant histGrenze = grenze(props.getBerichte().getAufbewahrungTage());
        // This is one global value from the properties and does not vary per node.
        if (histGrenze != null) {
            raeume(lauf, "sicherheit_ereignis", "DELETE FROM sicherheit_ereignis WHERE ctid IN ("
                    + "SELECT ctid FROM sicherheit_ereignis WHERE stunde < ?1 LIMIT " + STAPEL + ")",
                    null, histGrenze, false);
        }

        // audit_log zuletzt und nur mit gesetztem Freigabe-Schalter (siehe einStapel).
        Instant auditGrenze = grenze(auditKeepDays());
        // The true flag makes einStapel set the session switch before every audit_log batch.
        if (auditGrenze != null) {
            raeume(lauf, "audit_log", "DELETE FROM audit_log WHERE ctid IN ("
                    + "SELECT ctid FROM audit_log WHERE ts < ?1 LIMIT " + STAPEL + ")",
                    null, auditGrenze, true);
        }
        return lauf;
    }

    /** Aufbewahrung von audit_log in Tagen (globaler Schalter); 0 = aus. */
    public int auditKeepDays() {
        // A missing setting and a non-numeric value both yield 0, so audit_log is cleaned only
        // when a positive number is stored.
        return settings.findById(AUDIT_SCHLUESSEL)
                .map(s -> {
                    try {
                        return Integer.parseInt(s.getValue().trim());
                    } catch (NumberFormatException e) {
                        return 0;
                    }
                })
                .orElse(0);
    }

    /**
     * Arbeitet einen Geltungsbereich stapelweise ab, bis ein Stapel nicht
     * mehr voll ist oder der Deckel MAX_STAPEL erreicht ist. Ein Fehler
     * bricht die Tabelle ab und wird im Ergebnis vermerkt.
     */
    private void raeume(Lauf lauf, String tabelle, String sql, Long serverId,
            Instant grenze, boolean audit) {
        int gesamt = 0;
        // Example: 25,000 old rows give batches of 10,000, 10,000 and 5,000. The third batch is
        // not full, so the loop ends with a total of 25,000. At most 200 × 10,000 = 2,000,000 rows
        // are removed per table and scope in one run.
        for (int i = 0; i < MAX_STAPEL; i++) {
            int weg;
            try {
                // Jeder Stapel in einer eigenen Transaktion (REQUIRES_NEW) über den Proxy.
                weg = self.getObject().einStapel(sql, serverId, grenze, audit);
            } catch (RuntimeException e) {
                // Bereits gelöschte Stapel sind festgeschrieben.
                log.warn("Aufraeumen abgebrochen: {}", e.toString());
                // putIfAbsent keeps the first cause per table, because the same table is cleaned
                // once for each node.
                lauf.abgebrochen().putIfAbsent(tabelle, ursache(e));
                break;
            }
            gesamt += weg;
            // A batch of exactly STAPEL rows leads to one more call, which may return 0.
            if (weg < STAPEL) {
                break;            // nichts mehr zu löschen
            }
            // This is logged only when the last allowed batch was still full, so old rows may
            // remain.
            if (i == MAX_STAPEL - 1) {
                log.info("Aufraeumen: Deckel von {} Stapeln erreicht, der Rest folgt in der naechsten Nacht", MAX_STAPEL);
            }
        }
        if (gesamt > 0) {
            // merge adds the counts of all nodes under one table name.
            lauf.entfernt().merge(tabelle, gesamt, Integer::sum);
        }
    }

    /**
     * Die Meldung der innersten Ursache, ersatzweise deren toString().
     */
    private static String ursache(Throwable e) {
        Throwable t = e;
        // The self-reference check stops at an exception that names itself as its cause. A missing
        // message falls back to toString, so the entry is never null.
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        return t.getMessage() == null ? t.toString() : t.getMessage();
    }

    /**
     * Ein Stapel, eine Transaktion. Für audit_log wird zuvor der
     * Freigabe-Schalter gesetzt (SET LOCAL gilt bis zum Ende dieser
     * Transaktion).
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public int einStapel(String sql, Long serverId, Instant grenze, boolean audit) {
        if (audit) {
            // SET LOCAL lasts only until this transaction ends, and REQUIRES_NEW ends it with the
            // batch, so the switch does not carry over to later statements.
            em.createNativeQuery("SET LOCAL kastra.audit_delete = 'on'").executeUpdate();
        }
        Query q = em.createNativeQuery(sql);
        // Binding must match the SQL. Per-node statements take ?1 = server id and ?2 = cut-off
        // time, and fleet-wide ones take only ?1 = cut-off time.
        if (serverId != null) {
            q.setParameter(1, serverId).setParameter(2, grenze);
        } else {
            q.setParameter(1, grenze);
        }
        return q.executeUpdate();
    }

    /** Grenzzeit aus Tagen; bei 0 oder weniger null (keine Löschung). */
    private static Instant grenze(int tage) {
        // Example: 30 days gives the instant 30 × 24 hours before now, and only rows strictly
        // older than it are deleted.
        return tage <= 0 ? null : Instant.now().minus(tage, ChronoUnit.DAYS);
    }
}
