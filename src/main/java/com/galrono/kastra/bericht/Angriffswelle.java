package com.galrono.kastra.bericht;

import com.galrono.kastra.alert.AlertSender;
import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.cluster.Leadership;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.config.PanelAdresse;
import com.galrono.kastra.provisioning.WebmailNamen;
import com.galrono.kastra.repo.MailDomainRepository;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Erkennt Angriffswellen, also sehr viele Versuche gegen dasselbe Ziel in derselben Stunde.
 *
 * <p>Verschickt dazu Sofortmeldungen an Berichte, löst Alarme aus, schreibt Hinweise an
 * betroffene Postfächer und entwarnt, wenn eine Welle vorbei ist.
 */
@Service
public class Angriffswelle {

    private static final Logger log = LoggerFactory.getLogger(Angriffswelle.class);

    /** Art der Alarme in der alert_event-Tabelle. */
    public static final String ART = "ANGRIFFSWELLE";

    /** Wie lange nach einer Sofortmeldung für dasselbe Ziel geschwiegen wird. */
    static final Duration SPERRE = Duration.ofHours(6);

    private static final DateTimeFormatter UHR = DateTimeFormatter.ofPattern("HH:mm");

    private final JdbcTemplate jdbc;
    private final BerichtService berichte;
    private final BerichtRechnung rechnung;
    private final BerichtEinstellungen einstellungen;
    private final AlertService alerts;
    private final AlertSender sender;
    private final AuditService audit;
    private final Leadership leadership;
    private final KastraProperties props;
    private final MailDomainRepository maildomains;
    private final WebmailNamen webmail;

    /** Eine Stunde mit vielen Versuchen gegen ein Ziel. */
    record Welle(String zielArt, String ziel, Instant stunde, long anzahl, String maildomain, String host,
                 long adressen, long gesperrt, List<String> arten, List<String> laender) {
        String text() {
            return BerichtRechnung.zielText(zielArt, ziel, maildomain, host);
        }
    }

    public Angriffswelle(JdbcTemplate jdbc, BerichtService berichte, BerichtRechnung rechnung,
                         BerichtEinstellungen einstellungen, AlertService alerts, AlertSender sender,
                         AuditService audit, Leadership leadership,
                         KastraProperties props,
                         MailDomainRepository maildomains,
                         WebmailNamen webmail) {
        this.jdbc = jdbc;
        this.berichte = berichte;
        this.rechnung = rechnung;
        this.einstellungen = einstellungen;
        this.alerts = alerts;
        this.sender = sender;
        this.audit = audit;
        this.leadership = leadership;
        this.props = props;
        this.maildomains = maildomains;
        this.webmail = webmail;
    }

    /**
     * Prüft nach dem Eintragen neuer Sicherheitsereignisse auf Angriffswellen.
     *
     * <p>Betrachtet werden nur die Stunden ab {@link #ab(Instant, Instant)}.
     */
    @Async("alertExecutor")
    @TransactionalEventListener(fallbackExecution = true)
    public void eingetragen(SicherheitEreignisse.Eingetragen e) {
        if (e == null || e.stunden() == null || e.stunden().isEmpty()) return;
        Instant jetzt = Instant.now();
        Instant ab = ab(Collections.min(e.stunden()), jetzt);
        // alle eingetragenen Stunden liegen vor dem Prüfzeitraum
        if (Collections.max(e.stunden()).isBefore(ab)) return;
        // Jede Prüfung für sich, damit ein Fehler die anderen nicht aufhält.
        try {
            sofortmeldungen(ab);
        } catch (RuntimeException ex) {
            log.warn("Sofortmeldungen nicht geprueft: {}", ex.toString());
        }
        try {
            alarmieren(ab);
        } catch (RuntimeException ex) {
            log.warn("Angriffswelle nicht geprueft: {}", ex.toString());
        }
        try {
            hinweise(jetzt);
        } catch (RuntimeException ex) {
            log.warn("Hinweise an Postfaecher nicht geprueft: {}", ex.toString());
        }
    }

    /**
     * Ab wann noch betrachtet wird: die früheste eingetragene Stunde, aber nicht vor der
     * vorigen vollen Stunde.
     */
    static Instant ab(Instant fruehesteEingetragene, Instant jetzt) {
        Instant vorige = jetzt.truncatedTo(ChronoUnit.HOURS).minus(Duration.ofHours(1));
        return fruehesteEingetragene.isAfter(vorige) ? fruehesteEingetragene : vorige;
    }

    /**
     * Meldet Angriffswellen an Berichte, die sofort informieren sollen.
     *
     * <p>Die Schwelle dazu ist die eigene des Berichts, nicht die des Alarms. Je Bericht und
     * Ziel geht höchstens eine Meldung innerhalb von {@link #SPERRE} hinaus.
     */
    void sofortmeldungen(Instant ab) {
        for (BerichtService.Bericht b : berichte.mitSofortmeldung()) {
            BerichtRechnung.Umfang u = b.umfang() == null
                ? new BerichtRechnung.Umfang(null, null, null, null) : b.umfang();
            BerichtRechnung.Bedingung bed = BerichtRechnung.bedingung(rechnung.sicht(b.userId()), u,
                "e.subscription_id", "e.vhost_id", "e.mail_domain_id", "e.server_id");

            for (Welle w : jeZiel(wellen(ab, bed, b.sofortSchwelle()))) {
                if (!beanspruchen(b.id(), w)) continue;
                String basis = berichte.panelUrl();
                try {
                    sender.mailMitHtml(b.empfaenger(), sofortBetreff(w),
                        sofortText(w, b.name(), b.id(), basis, berichte.zone()), null);
                    log.info("Bericht {}: Sofortmeldung zu {} verschickt", b.id(), w.text());
                } catch (Exception ex) {
                    berichte.sofortGescheitert(b.id(), w.text(), ex);
                    log.warn("Bericht {}: Sofortmeldung zu {} nicht verschickt: {}",
                        b.id(), w.text(), ex.toString());
                }
            }
        }
    }

    /**
     * Reserviert die Meldung für das Ziel. Leer heißt: innerhalb der Sperre schon gemeldet.
     */
    private boolean beanspruchen(long berichtId, Welle w) {
        List<Integer> neu = jdbc.queryForList("""
            INSERT INTO bericht_sofort (bericht_id, ziel_art, ziel, gemeldet_am)
            VALUES (?, ?, ?, now())
            ON CONFLICT (bericht_id, ziel_art, ziel) DO UPDATE
               SET gemeldet_am = now()
             WHERE bericht_sofort.gemeldet_am < now() - make_interval(hours => ?)
            RETURNING 1""", Integer.class, berichtId, w.zielArt(), w.ziel(),
            (int) SPERRE.toHours());
        return !neu.isEmpty();
    }

    static String sofortBetreff(Welle w) {
        return "Kastra: Angriffswelle auf " + w.text();
    }

    /**
     * Text der Sofortmeldung.
     *
     * <p>Nennt den Bericht, zu dem die Meldung gehört, und die Frist bis zur nächsten Meldung.
     */
    static String sofortText(Welle w, String bericht, long berichtId, String basis, ZoneId zone) {
        StringBuilder s = new StringBuilder();
        s.append("Angriffswelle auf ").append(w.text())
            .append(" (").append(BerichtRechnung.zielArtText(w.zielArt())).append(")\n\n");

        s.append(zeitraum(w.stunde(), zone)).append(": ")
            .append(BerichtRechnung.zahl(w.anzahl())).append(w.anzahl() == 1 ? " Versuch" : " Versuche")
            .append(" von ").append(BerichtRechnung.zahl(w.adressen()))
            .append(w.adressen() == 1 ? " Adresse" : " Adressen").append(".\n");
        if (!w.arten().isEmpty()) {
            s.append("Art: ").append(w.arten().stream()
                .map(BerichtRechnung::artText).collect(Collectors.joining(", "))).append("\n");
        }
        s.append("Herkunft: ").append(laender(w.laender())).append("\n");
        s.append(w.gesperrt() == 0
            ? "Gesperrt wurde bisher keine Adresse.\n"
            : "Gesperrt: " + BerichtRechnung.zahl(w.gesperrt())
              + (w.gesperrt() == 1 ? " Adresse.\n" : " Adressen.\n"));

        s.append("\nDiese Meldung gehört zum Bericht „").append(bericht).append("“. ")
            .append("Zu diesem Ziel kommt ")
            .append("die nächste frühestens in ").append(SPERRE.toHours()).append(" Stunden.\n");
        if (!basis.isEmpty()) {
            s.append("\nAnsicht: ").append(basis).append("/berichte/").append(berichtId).append("/ansicht\n");
            s.append("Einstellungen: ").append(basis).append("/berichte/").append(berichtId).append("/einstellungen\n");
        }
        if (w.laender().stream().anyMatch(c -> !c.isBlank())) {
            s.append("\nIP-Ortung von DB-IP (https://db-ip.com), Lizenz CC BY 4.0.\n");
        }
        return s.toString();
    }

    /** Alarmiert für Wellen über der allgemeinen Schwelle, wenn zum Ziel noch kein Alarm offen ist. */
    void alarmieren(Instant ab) {
        int schwelle = einstellungen.angriffswelleSchwelle();
        for (Welle w : jeZiel(wellen(ab, new BerichtRechnung.Bedingung("", List.of()), schwelle))) {
            String key = schluessel(w.zielArt(), w.ziel());
            if (alerts.istOffen(key)) continue;
            alerts.alarm(ART, "warning", key,
                "Angriffswelle auf " + w.text() + ": " + BerichtRechnung.zahl(w.anzahl()) + " Versuche in einer Stunde",
                alarmDetail(w, berichte.zone()));
        }
    }

    /**
     * Alarmschlüssel im Format ART:zielArt:ziel.
     *
     * <p>Die Entwarnung zerlegt ihn wieder in Art und Ziel.
     */
    static String schluessel(String zielArt, String ziel) {
        return ART + ":" + zielArt + ":" + (ziel == null ? "" : ziel);
    }

    /** Ausführlicher Text zum Alarm. */
    static String alarmDetail(Welle w, ZoneId zone) {
        StringBuilder s = new StringBuilder();
        s.append(zeitraum(w.stunde(), zone)).append(": ")
            .append(BerichtRechnung.zahl(w.anzahl())).append(" Versuche")
            .append(" von ").append(BerichtRechnung.zahl(w.adressen())).append(" Adressen")
            .append(" auf ").append(BerichtRechnung.zielArtText(w.zielArt())).append(" ")
            .append(w.text()).append(".");
        if (!w.arten().isEmpty()) {
            s.append(" Art: ").append(w.arten().stream()
                .map(BerichtRechnung::artText).collect(Collectors.joining(", "))).append(".");
        }
        s.append(" Herkunft: ").append(laender(w.laender())).append(".");
        s.append(w.gesperrt() == 0
            ? " Gesperrt wurde bisher keine Adresse."
            : " Gesperrt: " + BerichtRechnung.zahl(w.gesperrt()) + " Adressen.");
        return s.toString();
    }

    /**
     * Entwarnt offene Alarme, deren Welle vorbei ist, und räumt alte Sofortmeldungen ab.
     *
     * <p>Läuft nur auf der Führung.
     */
    @Scheduled(cron = "50 7-59/10 * * * *")
    public void entwarnen() {
        if (!leadership.istFuehrung()) return;
        // Einträge älter als eine Woche entfernen
        jdbc.update("DELETE FROM bericht_sofort WHERE gemeldet_am < now() - interval '7 days'");

        int schwelle = einstellungen.angriffswelleSchwelle();
        List<String> offen = jdbc.queryForList("""
            SELECT alert_key FROM (
              SELECT DISTINCT ON (alert_key) alert_key, resolved
                FROM alert_event
               WHERE kind = ?
               ORDER BY alert_key, created_at DESC) x
             WHERE NOT resolved""", String.class, ART);
        Instant jetzt = Instant.now();
        for (String key : offen) {
            // ANGRIFFSWELLE:<art>:<ziel>
            String[] teile = key.split(":", 3);
            if (teile.length < 3) continue;
            // Nur die letzten zwei Tage betrachten.
            Timestamp letzte = jdbc.queryForObject("""
                SELECT max(stunde) FROM (
                  SELECT stunde FROM sicherheit_ereignis
                   WHERE ziel_art = ? AND ziel = ? AND stunde >= now() - interval '2 days'
                   GROUP BY stunde
                  HAVING sum(anzahl) > ?) x""", Timestamp.class, teile[1], teile[2], schwelle);
            if (vorbei(letzte == null ? null : letzte.toInstant(), jetzt)) {
                String ziel = teile[2].isEmpty() ? BerichtRechnung.zielArtText(teile[1]) : teile[2];
                alerts.entwarnung(ART, key, "Angriffswelle auf " + ziel + " vorbei");
            }
        }
    }

    /**
     * Ob die Welle vorbei ist.
     *
     * <p>Vorbei ist sie, wenn keine Stunde über der Schwelle bekannt ist oder die letzte vor
     * der vorigen vollen Stunde liegt.
     */
    static boolean vorbei(Instant letzteUeber, Instant jetzt) {
        return letzteUeber == null
            || letzteUeber.isBefore(jetzt.truncatedTo(ChronoUnit.HOURS).minus(Duration.ofHours(1)));
    }

    /**
     * Eine Zeile je Stunde und Ziel ab {@code ab}, deren Versuche die Schwelle übersteigen,
     * die größten zuerst und höchstens 50.
     */
    List<Welle> wellen(Instant ab, BerichtRechnung.Bedingung bed, int schwelle) {
        List<Object> args = new ArrayList<>();
        args.add(Timestamp.from(ab));
        args.addAll(bed.args());
        args.add(schwelle);
        return jdbc.query("""
            SELECT e.ziel_art, e.ziel, e.stunde,
                   sum(e.anzahl),
                   max(md.name),
                   max(sv.hostname),
                   count(DISTINCT e.adresse),
                   count(DISTINCT e.adresse) FILTER (WHERE e.massnahme = 'gesperrt'),
                   string_agg(DISTINCT e.art,  ','),
                   string_agg(DISTINCT e.land, ',')
              FROM sicherheit_ereignis e
              LEFT JOIN mail_domain md ON md.id = e.mail_domain_id
              LEFT JOIN server sv ON sv.id = e.server_id
             WHERE e.stunde >= ?""" + bed.sql() + """
             GROUP BY e.ziel_art, e.ziel, e.stunde
            HAVING sum(e.anzahl) > ?
             ORDER BY sum(e.anzahl) DESC
             LIMIT 50""", (rs, i) -> new Welle(
            rs.getString(1), rs.getString(2), rs.getTimestamp(3).toInstant(),
            rs.getLong(4), rs.getString(5), rs.getString(6), rs.getLong(7), rs.getLong(8),
            liste(rs.getString(9)), liste(rs.getString(10))),
            args.toArray());
    }

    /**
     * Behält je Ziel nur die Stunde mit den meisten Versuchen, in der Reihenfolge des ersten
     * Auftretens.
     */
    static List<Welle> jeZiel(List<Welle> wellen) {
        var m = new LinkedHashMap<String, Welle>();
        for (Welle w : wellen) m.merge(w.zielArt() + "\u0000" + w.ziel(),
            w, (a, b) -> a.anzahl() >= b.anzahl() ? a : b);
        return new ArrayList<>(m.values());
    }

    private static List<String> liste(String s) {
        return s == null || s.isEmpty() ? List.of() : Arrays.asList(s.split(","));
    }

    /** Herkunft als Text, höchstens sechs Länder mit Namen, der Rest als Anzahl. */
    static String laender(List<String> codes) {
        if (codes.isEmpty()) return "unbekannt";
        List<String> namen = codes.stream().map(BerichtRechnung::land).distinct().sorted().toList();
        return namen.size() <= 6 ? String.join(", ", namen)
            : String.join(", ", namen.subList(0, 6)) + " und " + (namen.size() - 6) + " weitere";
    }

    static String zeitraum(Instant stunde, ZoneId zone) {
        return "Zwischen " + UHR.format(stunde.atZone(zone))
            + " und " + UHR.format(stunde.plus(Duration.ofHours(1)).atZone(zone)) + " Uhr";
    }

    // ===== Hinweise an Postfachinhaber ==================================================

    record Treffer(long mailboxId, String adresse, long mailDomainId, boolean zweiFaktor,
                   long anzahl, long smtp, long webmail, long gesperrt, List<String> laender) {}

    /**
     * Schreibt dem Inhaber eines Postfachs, wenn es heute mehr Anmeldungen mit falschem
     * Passwort gab als die Schwelle seiner Domain erlaubt.
     *
     * <p>Nur für Domains, die den Hinweis eingeschaltet haben, und höchstens einmal am Tag je
     * Postfach; der Tag der Sendung steht am Postfach.
     */
    void hinweise(Instant jetzt) {
        ZoneId zone = berichte.zone();
        LocalDate heute = jetzt.atZone(zone).toLocalDate();
        Instant beginn = heute.atStartOfDay(zone).toInstant();

        var treffer = jdbc.query("""
            SELECT mb.id, mb.local_part || '@' || md.name, md.id, md.zwei_faktor <> 'aus',
                   sum(e.anzahl),
                   coalesce(sum(e.anzahl) FILTER (WHERE e.szenario IN ('mail/smtp', 'mail/submission')), 0),
                   coalesce(sum(e.anzahl) FILTER (WHERE e.quelle = 'webmail'), 0),
                   count(DISTINCT e.adresse) FILTER (WHERE e.massnahme = 'gesperrt'),
                   string_agg(DISTINCT e.land, ',')
              FROM sicherheit_ereignis e
              JOIN mail_domain md ON md.id = e.mail_domain_id
              JOIN mailbox mb ON mb.mail_domain_id = md.id
                             AND lower(mb.local_part || '@' || md.name) = lower(e.ziel)
             WHERE e.ziel_art = 'postfach' AND e.art = 'anmeldung'
               AND e.stunde >= ?
               AND md.hinweis_anmeldeversuche AND md.active AND md.mode = 'full'
               AND mb.active
               AND (mb.hinweis_gesendet_am IS NULL OR mb.hinweis_gesendet_am < ?)
             GROUP BY mb.id, mb.local_part, md.id, md.name, md.zwei_faktor, md.hinweis_schwelle
            HAVING sum(e.anzahl) > md.hinweis_schwelle""", (rs, i) -> new Treffer(
                rs.getLong(1), rs.getString(2), rs.getLong(3), rs.getBoolean(4),
                rs.getLong(5), rs.getLong(6), rs.getLong(7), rs.getLong(8), liste(rs.getString(9))),
            Timestamp.from(beginn), Date.valueOf(heute));

        for (Treffer t : treffer) {
            // Beanspruchen, bevor gesendet wird, damit nicht zwei Läufe denselben Hinweis senden.
            int beansprucht = jdbc.update(
                "UPDATE mailbox SET hinweis_gesendet_am = ? WHERE id = ? AND "
                + "(hinweis_gesendet_am IS NULL OR hinweis_gesendet_am < ?)",
                Date.valueOf(heute), t.mailboxId(), Date.valueOf(heute));
            if (beansprucht == 0) continue;

            // Leer, wenn die Domain nicht mehr gefunden wird.
            String seite = maildomains.findById(t.mailDomainId())
                .map(webmail::seitenAdresse).orElse("");
            try {
                sender.mail(t.adresse(), hinweisBetreff(t.adresse()),
                    hinweisText(t, seite, PanelAdresse.host(props)));
                audit.record(null, "system", "POSTFACH_HINWEIS_ANMELDEVERSUCHE", "mailbox",
                    String.valueOf(t.mailboxId()), "OK",
                    t.adresse() + ": " + t.anzahl() + " Fehlanmeldungen heute");
            } catch (Exception ex) {
                audit.record(null, "system", "POSTFACH_HINWEIS_ANMELDEVERSUCHE", "mailbox",
                    String.valueOf(t.mailboxId()), "FAILED",
                    t.adresse() + ": Hinweis nicht verschickt (" + ex.getMessage() + ")");
                log.warn("Hinweis an {} nicht verschickt: {}", t.adresse(), ex.toString());
            }
        }
    }

    static String hinweisBetreff(String adresse) {
        return "Viele fehlgeschlagene Anmeldungen an " + adresse;
    }

    static String hinweisText(Treffer t, String seite, String host) {
        // Was nicht SMTP oder Webmail ist, gilt als IMAP oder POP3.
        long imap = Math.max(0, t.anzahl() - t.smtp() - t.webmail());

        List<String> wege = new ArrayList<>();
        if (imap > 0) wege.add("über IMAP oder POP3: " + BerichtRechnung.zahl(imap));
        if (t.smtp() > 0) wege.add("beim Versand (SMTP): " + BerichtRechnung.zahl(t.smtp()));
        if (t.webmail() > 0) wege.add("im Webmail: " + BerichtRechnung.zahl(t.webmail()));

        StringBuilder s = new StringBuilder();
        s.append("Hallo,\n\n");
        s.append("an deinem Postfach ").append(t.adresse()).append(" sind heute ")
            .append(BerichtRechnung.zahl(t.anzahl())).append(" Anmeldungen mit falschem Passwort gescheitert");
        s.append(wege.isEmpty() ? ".\n" : " — " + String.join(", ", wege) + ".\n");
        s.append("Die Versuche kamen aus: ").append(laender(t.laender())).append(".");
        if (t.gesperrt() > 0) {
            s.append(" ").append(BerichtRechnung.zahl(t.gesperrt()))
                .append(t.gesperrt() == 1 ? " Adresse wurde gesperrt." : " Adressen wurden gesperrt.");
        }

        s.append("\n\nDas heißt nicht, dass jemand Zugang hat — es heißt, dass es jemand versucht. ")
            .append("Damit es dabei bleibt:\n\n");
        s.append("- ein langes Passwort, das du nirgends sonst benutzt,\n");
        if (t.zweiFaktor()) {
            s.append("- der zweite Faktor für das Webmail,\n");
            s.append("- für Mailprogramme App-Passwörter statt des Passworts selbst.\n");
        }
        if (!seite.isEmpty()) {
            s.append("\nAlles dazu und die Versuche der letzten 30 Tage: ").append(seite).append("/postfach/sicherheit\n");
        }

        s.append("\nDiese Mail kommt höchstens einmal am Tag. Bist du unsicher, wende dich an den, ")
            .append("der dein Postfach verwaltet.\n");
        s.append("\n-- \nKastra").append(host.isEmpty() ? "" : " auf " + host)
            .append("\nDiese Mail wurde automatisch verschickt.\n");
        if (t.laender().stream().anyMatch(c -> !c.isBlank())) {
            s.append("IP-Ortung von DB-IP (https://db-ip.com), Lizenz CC BY 4.0.\n");
        }
        return s.toString();
    }
}
