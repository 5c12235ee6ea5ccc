/*
 * Builds a 30-day login report for one mailbox from sicherheit_ereignis rows where the target type
 * is postfach and the event type is anmeldung. fuer runs three queries with the same filter and
 * combines their results into one map. The queries give daily counts in the report time zone, the
 * ten busiest countries and a count of distinct blocked addresses.
 */
package com.galrono.kastra.bericht;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Anmeldeversuche an einem Postfach in den letzten Tagen: je Tag, je Land
 * und die gesperrten Adressen.
 */
@Service
public class PostfachVersuche {

    /** Zeitraum in Tagen. */
    static final int TAGE = 30;

    private final JdbcTemplate jdbc;
    private final BerichtService berichte;

    public PostfachVersuche(JdbcTemplate jdbc, BerichtService berichte) {
        this.jdbc = jdbc;
        this.berichte = berichte;
    }

    /**
     * All three queries run in one read-only transaction and share the same cutoff time ab.
     */
    @Transactional(readOnly = true)
    public Map<String, Object> fuer(String adresse, long mailDomainId) {
        String zone = berichte.zone().getId();
        // The cutoff is exactly 30 days before now, not a day boundary, so the oldest listed day
        // may cover only part of that day.
        Timestamp ab = Timestamp.from(Instant.now()
                .minus(Duration.ofDays(TAGE)));

        List<Map<String, Object>> tage = new ArrayList<>();
        // Hours are grouped by calendar day in the zone from BerichtService, and the mailbox
        // matches case-insensitively. Days come newest first.
        jdbc.query(
                "SELECT to_char((stunde AT TIME ZONE ?)::date, 'YYYY-MM-DD') AS tag, "
                + "sum(anzahl), "
                /* IMAP ist der Rest aus gesamt abzüglich SMTP und Webmail. */
                + "coalesce(sum(anzahl) FILTER (WHERE szenario IN ('mail/smtp', 'mail/submission')), 0), "
                + "coalesce(sum(anzahl) FILTER (WHERE quelle = 'webmail'), 0), "
                + "count(DISTINCT adresse) FILTER (WHERE massnahme = 'gesperrt') "
                + "FROM sicherheit_ereignis "
                + "WHERE ziel_art = 'postfach' AND art = 'anmeldung' "
                + "AND mail_domain_id = ? AND lower(ziel) = lower(?) AND stunde >= ? "
                + "GROUP BY 1 ORDER BY 1 DESC",
                rs -> {
                    long gesamt = rs.getLong(2);
                    long smtp = rs.getLong(3);
                    long webmail = rs.getLong(4);
                    Map<String, Object> t = new LinkedHashMap<>();
                    t.put("tag", rs.getString(1));
                    t.put("gesamt", gesamt);
                    // IMAP is the remainder after SMTP and webmail, clamped at zero; for example,
                    // total 10, SMTP 4 and webmail 3 give 3.
                    t.put("imap", Math.max(0, gesamt - smtp - webmail));
                    t.put("smtp", smtp);
                    t.put("webmail", webmail);
                    t.put("gesperrt", rs.getLong(5));
                    tage.add(t);
                },
                zone, mailDomainId, adresse, ab);

        List<Map<String, Object>> laender = new ArrayList<>();
        // Ten countries at most, ordered by count descending and then by code, so ties always come
        // out in the same order.
        jdbc.query(
                "SELECT land, sum(anzahl) FROM sicherheit_ereignis "
                + "WHERE ziel_art = 'postfach' AND art = 'anmeldung' "
                + "AND mail_domain_id = ? AND lower(ziel) = lower(?) AND stunde >= ? "
                + "GROUP BY land ORDER BY 2 DESC, 1 LIMIT 10",
                rs -> {
                    Map<String, Object> l = new LinkedHashMap<>();
                    l.put("land", rs.getString(1));
                    l.put("name", BerichtRechnung.land(rs.getString(1)));
                    l.put("anzahl", rs.getLong(2));
                    laender.add(l);
                },
                mailDomainId, adresse, ab);

        // Counted over the whole period, so an address blocked on several days counts once here,
        // though it appears in each of those days' counts.
        Long gesperrt = jdbc.queryForObject(
                "SELECT count(DISTINCT adresse) FROM sicherheit_ereignis "
                + "WHERE ziel_art = 'postfach' AND art = 'anmeldung' "
                + "AND mail_domain_id = ? AND lower(ziel) = lower(?) AND stunde >= ? "
                + "AND massnahme = 'gesperrt'",
                Long.class, mailDomainId, adresse, ab);

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("tage", tage);
        // The overall total is the sum of the daily totals, which the day query already limited to
        // the same window.
        m.put("gesamt", tage.stream()
                .mapToLong(t -> (long) t.get("gesamt")).sum());
        m.put("gesperrt", gesperrt == null ? 0L : gesperrt);
        m.put("laender", laender);
        // Set when at least one listed country entry carries a non-blank code.
        m.put("mitLand", laender.stream()
                .anyMatch(l -> !((String) l.get("land")).isBlank()));
        m.put("zeitzone", zone);
        return m;
    }
}
