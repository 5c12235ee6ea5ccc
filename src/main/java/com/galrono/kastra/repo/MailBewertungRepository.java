/*
 * Spam-filter ratings in the table mail_bewertung: one row per rated message as the node reports
 * it, with points and the action taken (sauber, vertagt, spam, abgelehnt). There is no entity;
 * like MailStatistikRepository this works with plain SQL through JdbcTemplate inside the caller's
 * transaction. aktionen and verteilung filter by domain and node, where 0 switches the filter off:
 * (domain, 0) is the domain on any node, (0, node) the whole node, (domain, node) the domain on
 * that node. Sections are 0 today, 1 within 7 days, 2 within 30 days, as in the counters.
 */
package com.galrono.kastra.repo;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/** Die Bewertungen des Spamfilters. */
@Repository
public class MailBewertungRepository {

    /** Filter und Zeitraum von aktionen und verteilung; Abschnitt wie bei den Zaehlern. */
    private static final String BEREICH = " FROM mail_bewertung WHERE zeit >= ?"
            + " AND (? = 0 OR mail_domain_id = ?) AND (? = 0 OR server_id = ?)";

    private static final String ABSCHNITT = "CASE WHEN zeit >= ? THEN 0 WHEN zeit >= ? THEN 1 ELSE 2 END";

    private final JdbcTemplate jdbc;
    private final NamedParameterJdbcTemplate named;

    public MailBewertungRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
        this.named = new NamedParameterJdbcTemplate(jdbc);
    }

    /** Traegt eine Bewertung ein. */
    public void eintragen(long serverId, Long mailDomainId, Instant zeit, String kennung, String adresse,
                          String richtung, double punkte, String aktion) {
        jdbc.update("INSERT INTO mail_bewertung (server_id, mail_domain_id, zeit, kennung, adresse, richtung,"
                        + " punkte, aktion) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                serverId, mailDomainId, Timestamp.from(zeit), kennung, adresse, richtung, punkte, aktion);
    }

    /** Loescht hoechstens grenze Bewertungen von vor {@code vor}; liefert ihre Zahl. */
    public int loescheAeltereAls(Instant vor, int grenze) {
        return jdbc.update("DELETE FROM mail_bewertung WHERE ctid IN (SELECT ctid FROM mail_bewertung"
                + " WHERE zeit < ? LIMIT ?)", Timestamp.from(vor), grenze);
    }

    /** Zeilen: [0] Richtung, [1] Abschnitt, [2] Aktion, [3] Anzahl. */
    public List<Object[]> aktionen(long mailDomainId, long serverId, Instant heute, Instant tage7, Instant tage30) {
        return jdbc.query("SELECT richtung, " + ABSCHNITT + " AS abschnitt, aktion, count(*)" + BEREICH
                        + " GROUP BY 1, 2, 3",
                MailStatistikRepository.zeile(4), Timestamp.from(heute), Timestamp.from(tage7),
                Timestamp.from(tage30), mailDomainId, mailDomainId, serverId, serverId);
    }

    /** Zeilen: [0] Abschnitt, [1] Stufe (Punkte abgerundet), [2] Anzahl. */
    public List<Object[]> verteilung(long mailDomainId, long serverId, Instant heute, Instant tage7, Instant tage30) {
        return jdbc.query("SELECT " + ABSCHNITT + " AS abschnitt, floor(punkte)::int AS stufe, count(*)" + BEREICH
                        + " GROUP BY 1, 2",
                MailStatistikRepository.zeile(3), Timestamp.from(heute), Timestamp.from(tage7),
                Timestamp.from(tage30), mailDomainId, mailDomainId, serverId, serverId);
    }

    /**
     * Die Bewertungen dieser Kennungen auf allen Nodes: [0] Server-Id, [1] Kennung,
     * [2] Punkte, [3] Aktion. Aelteste zuerst, damit beim Einsammeln die juengste gilt.
     */
    public List<Object[]> zuKennungen(Collection<String> kennungen) {
        return named.query("SELECT server_id, kennung, punkte, aktion FROM mail_bewertung"
                        + " WHERE kennung IN (:kennungen) ORDER BY zeit, id",
                Map.of("kennungen", kennungen), MailStatistikRepository.zeile(4));
    }
}
