/*
 * Hourly mail counters in the table mail_statistik, one row per node, mail domain, own address,
 * direction and hour, with the eight counters in the order of MailStatistikService.ZAEHLER. There
 * is no entity: the rows are only added up and summed, so this repository works with plain SQL
 * through JdbcTemplate and joins the surrounding JPA transaction. Rows without a known domain
 * carry a null domain id and an empty address; the unique index treats that null as 0, so they
 * are added up too. Result rows are Object[] in the column order each method names.
 */
package com.galrono.kastra.repo;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/** Die Stundenzaehler der Mailstatistik. */
@Repository
public class MailStatistikRepository {

    /** Die acht Summen in der Reihenfolge von MailStatistikService.ZAEHLER. */
    private static final String SUMMEN = "sum(zugestellt), sum(zurueckgestellt), sum(unzustellbar),"
            + " sum(abgewiesen), sum(spam), sum(vorlaeufig_abgewiesen), sum(spam_gemeldet),"
            + " sum(kein_spam_gemeldet)";

    /** Abschnitt einer Stunde: 0 heute, 1 innerhalb 7 Tagen, 2 innerhalb 30 Tagen. */
    private static final String ABSCHNITT = "CASE WHEN stunde >= ? THEN 0 WHEN stunde >= ? THEN 1 ELSE 2 END";

    private final JdbcTemplate jdbc;

    public MailStatistikRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Zaehlt die Zahlen einer Stunde zu der Zeile von Node, Domain, Adresse und Richtung hinzu. */
    public void addieren(long serverId, Long mailDomainId, String adresse, String richtung, Instant stunde,
                         int zugestellt, int zurueckgestellt, int unzustellbar, int abgewiesen, int spam,
                         int vorlaeufigAbgewiesen, int spamGemeldet, int keinSpamGemeldet) {
        jdbc.update("INSERT INTO mail_statistik (server_id, mail_domain_id, adresse, richtung, stunde,"
                        + " zugestellt, zurueckgestellt, unzustellbar, abgewiesen, spam, vorlaeufig_abgewiesen,"
                        + " spam_gemeldet, kein_spam_gemeldet) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                        + " ON CONFLICT (server_id, (coalesce(mail_domain_id, 0)), adresse, richtung, stunde)"
                        + " DO UPDATE SET zugestellt = mail_statistik.zugestellt + EXCLUDED.zugestellt,"
                        + " zurueckgestellt = mail_statistik.zurueckgestellt + EXCLUDED.zurueckgestellt,"
                        + " unzustellbar = mail_statistik.unzustellbar + EXCLUDED.unzustellbar,"
                        + " abgewiesen = mail_statistik.abgewiesen + EXCLUDED.abgewiesen,"
                        + " spam = mail_statistik.spam + EXCLUDED.spam,"
                        + " vorlaeufig_abgewiesen = mail_statistik.vorlaeufig_abgewiesen + EXCLUDED.vorlaeufig_abgewiesen,"
                        + " spam_gemeldet = mail_statistik.spam_gemeldet + EXCLUDED.spam_gemeldet,"
                        + " kein_spam_gemeldet = mail_statistik.kein_spam_gemeldet + EXCLUDED.kein_spam_gemeldet",
                serverId, mailDomainId, adresse, richtung, Timestamp.from(stunde),
                zugestellt, zurueckgestellt, unzustellbar, abgewiesen, spam, vorlaeufigAbgewiesen,
                spamGemeldet, keinSpamGemeldet);
    }

    /** Loescht hoechstens grenze Zeilen mit einer Stunde vor {@code vor}; liefert ihre Zahl. */
    public int loescheAeltereAls(Instant vor, int grenze) {
        return jdbc.update("DELETE FROM mail_statistik WHERE ctid IN (SELECT ctid FROM mail_statistik"
                + " WHERE stunde < ? LIMIT ?)", Timestamp.from(vor), grenze);
    }

    /**
     * Zeilen einer Domain seit tage30: [0] Adresse, [1] Richtung, [2] Abschnitt,
     * [3..10] die Summen.
     */
    public List<Object[]> abschnitteJeAdresse(long mailDomainId, Instant heute, Instant tage7, Instant tage30) {
        return jdbc.query("SELECT adresse, richtung, " + ABSCHNITT + " AS abschnitt, " + SUMMEN
                        + " FROM mail_statistik WHERE mail_domain_id = ? AND stunde >= ?"
                        + " GROUP BY 1, 2, 3 ORDER BY 1, 2, 3",
                zeile(11), Timestamp.from(heute), Timestamp.from(tage7), mailDomainId, Timestamp.from(tage30));
    }

    /**
     * Zeilen eines Nodes seit tage30: [0] Domain-Id oder null, [1] Richtung, [2] Abschnitt,
     * [3..10] die Summen.
     */
    public List<Object[]> abschnitteJeDomain(long serverId, Instant heute, Instant tage7, Instant tage30) {
        return jdbc.query("SELECT mail_domain_id, richtung, " + ABSCHNITT + " AS abschnitt, " + SUMMEN
                        + " FROM mail_statistik WHERE server_id = ? AND stunde >= ?"
                        + " GROUP BY 1, 2, 3 ORDER BY 1, 2, 3",
                zeile(11), Timestamp.from(heute), Timestamp.from(tage7), serverId, Timestamp.from(tage30));
    }

    /** Je Tag in der Zeitzone seit ab: [0] Tag yyyy-MM-dd, [1] Richtung, [2..9] die Summen. */
    public List<Object[]> tageDerDomain(long mailDomainId, String zoneId, Instant ab) {
        return jdbc.query("SELECT to_char(stunde AT TIME ZONE ?, 'YYYY-MM-DD'), richtung, " + SUMMEN
                        + " FROM mail_statistik WHERE mail_domain_id = ? AND stunde >= ?"
                        + " GROUP BY 1, 2 ORDER BY 1, 2",
                zeile(10), zoneId, mailDomainId, Timestamp.from(ab));
    }

    /** Wie tageDerDomain, fuer alle Zeilen eines Nodes. */
    public List<Object[]> tageDesNodes(long serverId, String zoneId, Instant ab) {
        return jdbc.query("SELECT to_char(stunde AT TIME ZONE ?, 'YYYY-MM-DD'), richtung, " + SUMMEN
                        + " FROM mail_statistik WHERE server_id = ? AND stunde >= ?"
                        + " GROUP BY 1, 2 ORDER BY 1, 2",
                zeile(10), zoneId, serverId, Timestamp.from(ab));
    }

    /** Liest eine Ergebniszeile mit n Spalten als Object[]. */
    static RowMapper<Object[]> zeile(int n) {
        return (rs, i) -> {
            Object[] r = new Object[n];
            for (int k = 0; k < n; k++) r[k] = rs.getObject(k + 1);
            return r;
        };
    }
}
