/*
 * Turns an alert event into a finished notification: a prefixed subject line, a long multi-section
 * body, a short text, the resolved title and an optional link into the panel. The single public
 * entry point, nachricht, looks up the event's kind in the static ARTEN table and takes the title,
 * explanation, advice and link target from it. It then formats timestamps in the caller's zone,
 * computes the outage length when the original alarm is passed alongside a resolution, and
 * assembles both texts from small static helpers. Nothing is stored between calls; the table and
 * the formatter are constants shared by all calls.
 */
package com.galrono.kastra.alert;

import com.galrono.kastra.domain.AlertEvent;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * Inhalt der Alarmmeldungen: Betreff, Langtext, Kurztext und das Ziel des Links ins Panel.
 *
 * Die Ereignisse tragen ihre Art nur als Schlüssel (kind). Titel, Bedeutung, Handlung und
 * Link stehen je Art einmal in {@link #ARTEN}.
 *
 * Reine Logik ohne Zugriff auf die Datenbank: Zeitpunkte kommen als Instant, Betreff und
 * Detail als Text aus dem Ereignis.
 */
public final class AlertText {

    /** Die fertig aufbereitete Meldung. */
    public record Nachricht(
            String betreff,
            String text,
            String kurz,
            String titel,
            String url,
            /** Zeitpunkt des ursprünglichen Alarms, wenn einer übergeben wurde. */
            Instant seit,
            Long dauerSekunden
    ) {}

    /** Titel, Bedeutung, Handlung und Ziel des Links je Art; TEST ist die Probemeldung. */
    record Art(String titel, String bedeutung, String handeln, Function<String, String> link) {}

    /**
     * Immutable table from event kind to its texts and link builder; Map.ofEntries rejects
     * duplicate or null keys and null values when the class loads, so each kind can appear only
     * once. Inside an Art, bedeutung and handeln may be null (TEST has neither), and the link
     * function may return null (CERT_RENEW_FAILED), which suppresses the panel link. A kind
     * missing from the table gets no explanation, no advice and no link, and its raw key is shown
     * as the title. Link functions receive the id part of the alert key as a string, possibly
     * empty.
     */
    private static final Map<String, Art> ARTEN = Map.ofEntries(
            Map.entry("NODE_OFFLINE", new Art("Node nicht erreichbar",
                    "Die Control Plane hat keine Verbindung zum Agent dieses Nodes. Rollouts, Sicherungen "
                            + "und Pr\u00fcfungen f\u00fcr ihn bleiben liegen, bis er sich wieder meldet. Die Websites "
                            + "auf dem Node sind davon nicht zwingend betroffen.",
                    "Pr\u00fcfen, ob der Server l\u00e4uft und erreichbar ist und ob der Dienst kastra-agent aktiv "
                            + "ist (systemctl status kastra-agent). Danach verbindet sich der Agent von selbst neu.",
                    id -> node(id, "uebersicht"))),
            Map.entry("DISK_FULL", new Art("Speicherplatz knapp",
                    "Unter /var/www sind weniger als 10 % frei. L\u00e4uft das Dateisystem voll, scheitern "
                            + "Uploads, Protokolle, Datenbanken und Sicherungen.",
                    "Im Bereich Speicher des Nodes nachsehen, welche Subscription den Platz belegt, und "
                            + "aufr\u00e4umen oder das Dateisystem vergr\u00f6\u00dfern.",
                    id -> node(id, "speicher"))),
            Map.entry("OOM_KILL", new Art("Prozess wegen Speichermangel beendet",
                    "Der Kernel hat einen Prozess beendet, weil der Arbeitsspeicher nicht reichte. "
                            + "Dienste starten danach meist von selbst neu, die betroffene Website oder "
                            + "Datenbank war aber kurz weg. Traf es nur eine Subscription, hat sie die "
                            + "Grenze ihres Slice erreicht.",
                    "In der Auslastung des Nodes nachsehen, ob der Speicher dauerhaft knapp ist. Dann "
                            + "Swap einrichten, Speichergrenzen gro\u00dfer Dienste senken oder den Node "
                            + "vergr\u00f6\u00dfern. Bei einer Subscription deren Grenze im Tarif anheben oder die "
                            + "Anwendung pr\u00fcfen.",
                    id -> node(id, "uebersicht"))),
            Map.entry("WILDFLY_DOWN", new Art("WildFly ausgefallen",
                    "WildFly ist innerhalb von 30 Minuten sechsmal ausgefallen. Der W\u00e4chter hat ihn "
                            + "f\u00fcnfmal neu gestartet und danach aufgegeben: WildFly ist angehalten, die "
                            + "Java-Anwendungen auf diesem Node sind nicht erreichbar.",
                    "Die Ursachen unten und das Journal des Dienstes ansehen (journalctl -u kastra-wildfly). "
                            + "Bei Speichermangel die Heap-Grenze anpassen oder den Node vergr\u00f6\u00dfern. Danach "
                            + "WildFly unter Laufzeiten starten; der W\u00e4chter beginnt dann von vorn.",
                    id -> "/laufzeiten/wildfly")),
            Map.entry("DRIFT_DETECTED", new Art("Verwaltete Dateien auf dem Node ver\u00e4ndert",
                    "Konfigurationsdateien, die Kastra aus der Datenbank erzeugt, entsprechen nicht mehr "
                            + "dem Soll-Zustand. Der n\u00e4chste Rollout \u00fcberschreibt sie; eine \u00c4nderung von "
                            + "Hand geht dabei verloren.",
                    "Kl\u00e4ren, wer die Dateien ge\u00e4ndert hat. Soll die \u00c4nderung bleiben, geh\u00f6rt sie als "
                            + "Einstellung ins Panel; sonst stellt ein Rollout den Soll-Zustand wieder "
                            + "her. Die Abweichungen stehen im Audit-Log.",
                    id -> node(id, "uebersicht"))),
            Map.entry("APPLY_FAILED", new Art("Rollout fehlgeschlagen",
                    "Eine Konfigurations\u00e4nderung lie\u00df sich auf dem Node nicht anwenden und wurde "
                            + "zur\u00fcckgerollt. Auf dem Node gilt weiter die letzte funktionierende Fassung; "
                            + "die \u00c4nderung im Panel ist dort noch nicht wirksam.",
                    "Die Fehlerausgabe unten und die Aufgabe unter Aufgaben ansehen, die Ursache beheben "
                            + "und den Rollout erneut ansto\u00dfen.",
                    id -> "/jobs")),
            Map.entry("BACKUP_FAILED", new Art("Sicherung fehlgeschlagen",
                    "Der geplante Sicherungslauf dieser Subscription ist nicht durchgelaufen. Es gibt "
                            + "keine neue Sicherung; die letzte erfolgreiche bleibt die j\u00fcngste.",
                    "Die Fehlerausgabe pr\u00fcfen (Ziel erreichbar, genug Platz?) und die Sicherung von "
                            + "Hand erneut starten.",
                    id -> subscription(id, "sicherung"))),
            Map.entry("RESTORE_TEST_FAILED", new Art("Probelauf der Wiederherstellung fehlgeschlagen",
                    "Eine vorhandene Sicherung lie\u00df sich im Probelauf nicht vollst\u00e4ndig zur\u00fcckholen. Im "
                            + "Ernstfall ist auf sie wom\u00f6glich kein Verlass.",
                    "Die Fehlerausgabe pr\u00fcfen, eine neue Sicherung anlegen und den Probelauf danach "
                            + "wiederholen.",
                    id -> subscription(id, "sicherung"))),
            Map.entry("AV_SCAN_FAILED", new Art("Suchlauf nach Schadsoftware fehlgeschlagen",
                    "Der geplante Suchlauf ist abgebrochen. Schadsoftware in dieser Subscription bliebe "
                            + "bis zum n\u00e4chsten erfolgreichen Lauf unbemerkt.",
                    "Die Fehlerausgabe pr\u00fcfen und den Suchlauf von Hand starten.",
                    id -> subscription(id, "virenscanner"))),
            Map.entry("AV_SCAN_INCOMPLETE", new Art("Suchlauf nach Schadsoftware unvollst\u00e4ndig",
                    "Der geplante Suchlauf hat nicht jede Datei dieser Subscription gepr\u00fcft. Was er "
                            + "gefunden hat, ist eingetragen; in den Dateien ohne Urteil bliebe "
                            + "Schadsoftware unbemerkt.",
                    "Der Grund unten nennt die Zahl der nicht gepr\u00fcften Dateien. Reichte die Zeit nicht, "
                            + "ist das Verzeichnis f\u00fcr einen Lauf zu gro\u00df; sonst die Ausgabe des "
                            + "Scanners pr\u00fcfen und den Suchlauf von Hand starten. Die Meldung endet mit "
                            + "dem n\u00e4chsten vollst\u00e4ndigen Lauf.",
                    id -> subscription(id, "virenscanner"))),
            Map.entry("MALWARE_FOUND", new Art("Schadsoftware gefunden",
                    "Der Virenscanner hat in dieser Subscription verd\u00e4chtige Dateien erkannt. Eine "
                            + "kompromittierte Website kann Besucher angreifen oder Spam versenden.",
                    "Die Funde im Bereich Virenscanner ansehen und je Datei entscheiden. Danach Zugangs"
                            + "daten und veraltete Software der Website pr\u00fcfen: entfernte Dateien kommen "
                            + "sonst wieder. Die Meldung endet, sobald in dieser Subscription kein Fund "
                            + "mehr auf eine Entscheidung wartet.",
                    id -> subscription(id, "virenscanner"))),
            Map.entry("CERT_RENEW_FAILED", new Art("Zertifikat nicht erneuert",
                    "Die automatische Erneuerung ist gescheitert. Das bisherige Zertifikat gilt bis zu "
                            + "seinem Ablauf weiter; danach zeigen Browser eine Sicherheitswarnung.",
                    "Pr\u00fcfen, ob der Name per DNS auf den Node zeigt und Port 80 von au\u00dfen erreichbar ist, "
                            + "danach die Erneuerung im Bereich Zertifikat der Domain erneut ansto\u00dfen.",
                    id -> null)),
            Map.entry("PANEL_CERT_RENEW_FAILED", new Art("Zertifikat des Panels nicht erneuert",
                    "Die automatische Erneuerung ist gescheitert. L\u00e4uft das Zertifikat ab, warnen "
                            + "Browser vor dem Panel und Passkeys funktionieren nicht mehr -- die "
                            + "Anmeldung f\u00e4llt aus.",
                    "DNS und Port 80 pr\u00fcfen, danach unter Einstellungen > Panel-Zertifikat erneut "
                            + "ansto\u00dfen.",
                    id -> "/einstellungen/panel-zertifikat")),
            Map.entry("ANGRIFFSWELLE", new Art("Angriffswelle",
                    "Auf ein einzelnes Ziel -- eine Domain, ein Postfach, einen Zugang oder das Panel "
                            + "-- gingen in einer Stunde mehr Angriffe ein als die eingestellte Schwelle. "
                            + "Was CrowdSec, die WAF und das Panel sperren, ist gesperrt; ob ein Versuch "
                            + "gelungen ist, sagt diese Meldung nicht.",
                    "Unter Firewall nachsehen, woher die Versuche kommen und ob gesperrt wurde. Bei "
                            + "einem Postfach den Inhaber auf ein starkes Passwort und den zweiten "
                            + "Faktor ansprechen. Die Meldung endet nach einer vollen Stunde unter der "
                            + "Schwelle.",
                    id -> "/firewall/sperren")),
            Map.entry("MAIL_QUEUE_STAU", new Art("Mail staut sich in der Warteschlange",
                    "Auf dem Node warten mehr Sendungen als \u00fcblich, oder eine wartet schon seit "
                            + "Stunden. Die Mails sind nicht verloren; Postfix versucht sie weiter "
                            + "zuzustellen, bis sie nach f\u00fcnf Tagen an den Absender zur\u00fcckgehen. Was "
                            + "nur wartet, weil das Postfach des Empf\u00e4ngers voll ist, z\u00e4hlt dabei nicht "
                            + "mit.",
                    "Im Bereich Mailserver des Nodes nachsehen, welche Maildomains betroffen sind, "
                            + "und im Protokoll der Domain den Grund lesen. Meist lehnt die Gegenstelle "
                            + "ab oder der Node steht auf einer Sperrliste.",
                    id -> node(id, "mailserver"))),
            Map.entry("MAIL_ARCHIV_STAU", new Art("Kopien ans Mail-Archiv warten",
                    "Postfix kann Blindkopien nicht beim Archivdienst ablegen. Die Mails selbst "
                            + "werden zugestellt; nur ihre Kopie f\u00fcrs Archiv wartet in der Warteschlange. "
                            + "Nach f\u00fcnf Tagen verwirft Postfix sie ohne Meldung, und das Archiv bleibt "
                            + "l\u00fcckenhaft.",
                    "Im Bereich Mailserver des Nodes den Archivdienst ansehen (systemctl status "
                            + "kastra-mailarchiv); meist ist die Platte voll oder der Dienst gestoppt.",
                    id -> node(id, "mailserver"))),
            Map.entry("MAIL_ARCHIV_LOESCHUNG_ANGEKUENDIGT",
                    new Art("L\u00f6schung im Mail-Archiv angek\u00fcndigt",
                    "Mails im Archiv erreichen das Ende ihrer Aufbewahrungsfrist und werden gel\u00f6scht "
                            + "-- automatisch nach der Vorank\u00fcndigung oder, wenn das Archiv auf "
                            + "Freigabe steht, sobald jemand freigibt.",
                    "Wer Mails l\u00e4nger braucht (Pr\u00fcfung, Rechtsstreit), setzt im Archiv der Maildomain "
                            + "eine Sperre. Sonst ist nichts zu tun.",
                    id -> "/mail")),
            Map.entry("MAIL_ARCHIV_SICHERUNG", new Art("Mail-Archiv nicht gesichert",
                    "Ein Mail-Archiv ohne Subscription lie\u00df sich nachts nicht in sein eigenes "
                            + "Repository sichern. Das Archiv selbst ist unver\u00e4ndert.",
                    "Die Fehlerausgabe pr\u00fcfen (Ziel erreichbar, genug Platz?).",
                    id -> "/mail")),
            Map.entry("MAIL_ARCHIV_VERAENDERT", new Art("Mail-Archiv ver\u00e4ndert",
                    "Der Pr\u00fcflauf oder das Abholen hat im Mail-Archiv eine Nachricht oder Journalzeile "
                            + "gefunden, die nicht zu ihrer Pr\u00fcfsumme oder zum Stand der Control Plane "
                            + "passt. Archiviert wird weiter.",
                    "Die Befunde im Archiv der Maildomain ansehen und kl\u00e4ren, wer auf dem Node unter "
                            + "/var/lib/kastra/mailarchiv Dateien ver\u00e4ndert hat. Aus der Sicherung l\u00e4sst "
                            + "sich der fr\u00fchere Stand zur\u00fcckholen.",
                    id -> "/mail")),
            Map.entry("MAIL_CERT_RENEW_FAILED", new Art("Zertifikat des Mailservers nicht erneuert",
                    "Die automatische Erneuerung ist gescheitert. L\u00e4uft das Zertifikat ab, warnen "
                            + "Mailprogramme bei jedem Abruf oder verweigern die Verbindung.",
                    "Pr\u00fcfen, ob der Name des Mailservers per DNS auf den Node zeigt und Port 80 "
                            + "erreichbar ist, danach im Bereich Mailserver des Nodes erneut ansto\u00dfen.",
                    id -> "/nodes")),
            Map.entry("MAIL_CERT_AUTO_FAILED", new Art("Zertifikat des Mailservers nicht ausgestellt",
                    "Kastra wollte f\u00fcr einen Node ohne Panel-Zertifikat selbst ein Zertifikat bei "
                            + "Let's Encrypt holen, und das ist gescheitert. Postfix und Dovecot zeigen "
                            + "weiter ein vorl\u00e4ufiges selbstsigniertes vor: Post von anderen Mailservern "
                            + "kommt an, Mailprogramme warnen beim Verbinden.",
                    "Pr\u00fcfen, ob der Name im SMTP-Gru\u00df per DNS auf den Node zeigt und Port 80 erreichbar "
                            + "ist. Kastra versucht es jede Nacht um 3:29 erneut; von Hand im Bereich "
                            + "Mailserver des Nodes.",
                    id -> "/nodes")),
            Map.entry("FTP_CERT_RENEW_FAILED", new Art("Zertifikat f\u00fcr FTPS nicht erneuert",
                    "Die automatische Erneuerung ist gescheitert. L\u00e4uft das Zertifikat ab, warnt jedes "
                            + "FTP-Programm beim Verbinden.",
                    "Pr\u00fcfen, ob der Name per DNS auf den Node zeigt und Port 80 erreichbar ist, danach "
                            + "die Erneuerung erneut ansto\u00dfen.",
                    id -> "/nodes")),
            Map.entry("UPDATE_CONFIRM", new Art("Update wartet auf Best\u00e4tigung",
                    "Eine neue Kastra-Fassung liegt bereit. Sie greift in den Node ein und wird "
                            + "deshalb nicht automatisch eingespielt.",
                    "Unter Einstellungen > Aktualisierung die Eingriffe lesen und das Update bestaetigen.",
                    id -> "/einstellungen/aktualisierung")),
            Map.entry("UPDATE_FAILED", new Art("Update fehlgeschlagen",
                    "Das Einspielen der neuen Kastra-Fassung ist gescheitert. Welche Fassung jetzt "
                            + "l\u00e4uft, steht unter Einstellungen > Aktualisierung.",
                    "Die Fehlerausgabe unten und den Bericht unter Einstellungen > Aktualisierung "
                            + "pr\u00fcfen und das Update erneut ansto\u00dfen.",
                    id -> "/einstellungen/aktualisierung")),
            Map.entry("SCHWACHSTELLE", new Art("Sicherheitsl\u00fccken mit Handlungsbedarf",
                    "Auf dem Node ist Software installiert, f\u00fcr die eine Sicherheitsl\u00fccke bekannt ist "
                            + "und ein Update bereitsteht, das noch nicht eingespielt ist \u2014 oder eine "
                            + "L\u00fccke, die bereits aktiv ausgenutzt wird (dann kritisch). Welche Pakete, "
                            + "Fassungen und Domains betroffen sind, steht oben.",
                    "Die genannten Pakete aktualisieren; was die automatischen Sicherheitsupdates nicht "
                            + "holen (PHP aus sury, Node.js, CrowdSec, phpMyAdmin, Roundcube), steht im "
                            + "Bereich Sicherheitsl\u00fccken des Nodes mit dem n\u00e4chsten Schritt. Eine L\u00fccke, "
                            + "die hier nicht greift, l\u00e4sst sich dort mit Begr\u00fcndung quittieren.",
                    id -> node(id, "schwachstellen"))),
            Map.entry("LEBENSENDE", new Art("Software ohne Sicherheitsupdates",
                    "Auf dem Node l\u00e4uft Software, deren Hersteller oder Distribution keine "
                            + "Sicherheitsupdates mehr liefert. Neue L\u00fccken darin werden nicht mehr "
                            + "behoben.",
                    "Auf eine unterst\u00fctzte Fassung wechseln \u2014 bei PHP und Node.js je Domain unter "
                            + "Laufzeiten, bei der Distribution \u00fcber den Distributionswechsel.",
                    id -> node(id, "schwachstellen"))),
            Map.entry("SCHWACHSTELLEN_DATEN", new Art("Schwachstellendaten veraltet",
                    "Eine Quelle der Schwachstellendaten lie\u00df sich l\u00e4nger nicht abrufen. Neue L\u00fccken "
                            + "aus dieser Quelle fallen so lange nicht auf; der Abgleich arbeitet mit "
                            + "dem letzten Stand.",
                    "Unter Einstellungen > Sicherheitsl\u00fccken den Fehler der Quelle lesen, die "
                            + "Verbindung nach au\u00dfen pr\u00fcfen und den Abruf erneut ansto\u00dfen.",
                    id -> "/einstellungen/schwachstellen")),
            Map.entry("TEST", new Art("Probemeldung", null, null,
                    id -> "/einstellungen/alarmierung")));

    /**
     * German pattern with the short zone name (zzz), so a reader sees which zone the time refers
     * to; it formats ZonedDateTime values, which is why zeit converts the Instant with the
     * caller's zone first.
     */
    private static final DateTimeFormatter ZEIT =
            DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm 'Uhr' (zzz)", Locale.GERMAN);

    /**
     * Only static methods are offered, so instances are never needed.
     */
    private AlertText() {}

    /**
     * @param event  das aktuelle Ereignis, Alarm oder Entwarnung
     * @param beginn der ursprüngliche Alarm, wenn bekannt, sonst {@code null}
     */
    public static Nachricht nachricht(AlertEvent event, AlertEvent beginn, String panel, ZoneId zone) {
        // A null result here means the kind is unknown; every later use of art checks for null
        // rather than failing.
        Art art = ARTEN.get(event.getKind());
        // Unknown kinds fall back to the raw kind string, so the message still has a heading.
        String titel = art != null ? art.titel() : event.getKind();
        // The link is computed once and reused in the long text, the short text and the returned
        // record, so all three always agree.
        String url = url(art, event.getAlertKey(), panel);
        // When the original alarm is given, its severity wins over the current event's severity,
        // so a resolution keeps the urgency the alarm was raised with. Example: beginn "critical",
        // resolving event "warning" gives kritisch true. The comparison is written as a literal
        // equals call, so a null severity simply counts as not critical.
        boolean kritisch = "critical".equals(beginn != null ? beginn.getSeverity() : event.getSeverity());
        // Seconds between the original alarm and this event; null when no original is known, which
        // later omits the duration lines and the "(nach …)" suffix. Example: alarm at 10:00,
        // resolution at 12:14 gives 8040 seconds.
        Long dauer = beginn != null
                ? Duration.between(beginn.getCreatedAt(), event.getCreatedAt()).toSeconds()
                : null;

        // Resolution takes precedence over severity: a resolved event always gets the "behoben"
        // prefix, even if kritisch is true.
        String vorn = event.isResolved() ? "[Kastra behoben] "
                : kritisch ? "[Kastra kritisch] " : "[Kastra] ";
        String betreff = vorn + event.getSubject();

        StringBuilder sb = new StringBuilder();
        // The body repeats the raw subject without the prefix as its first line, followed by a
        // blank line.
        sb.append(event.getSubject()).append("\n\n");

        // Resolution branch: headline, resolved time, then (only with the original alarm) when it
        // was reported, how long it lasted and what it said.
        if (event.isResolved()) {
            sb.append("Entwarnung: ").append(titel).append("\n\n");
            // Every zeile call pads its label to one width, so the values of these rows line up in
            // a column.
            sb.append(zeile("Behoben", zeit(event.getCreatedAt(), zone)));
            if (beginn != null) {
                sb.append(zeile("Gemeldet", zeit(beginn.getCreatedAt(), zone)));
                sb.append(zeile("Dauer", dauer(dauer)));
                sb.append("\nWas gemeldet war\n");
                // The original subject and detail are indented under their heading; an empty
                // original detail is skipped instead of producing a blank indented line.
                sb.append(eingerueckt(beginn.getSubject()));
                if (!leer(beginn.getDetail())) sb.append(eingerueckt(beginn.getDetail()));
            }
            // The resolving event's own detail is appended stripped and unindented after a blank
            // line, unlike details in the alarm branch.
            if (!leer(event.getDetail())) sb.append("\n").append(event.getDetail().strip()).append("\n");
        } else {
            // Alarm branch: headline by urgency, timestamp, then details, meaning and advice, each
            // section only when it has text.
            sb.append(kritisch ? "Kritisch: " : "Warnung: ").append(titel).append("\n\n");
            sb.append(zeile("Zeitpunkt", zeit(event.getCreatedAt(), zone)));
            // Details are indented so multi-line output from the event stays visibly under its
            // heading.
            if (!leer(event.getDetail())) sb.append("\nEinzelheiten\n").append(eingerueckt(event.getDetail()));
            // Meaning and advice come only from the table; unknown kinds and the test kind skip
            // both sections.
            if (art != null && art.bedeutung() != null)
                sb.append("\nWas das hei\u00dft\n").append(eingerueckt(art.bedeutung()));
            if (art != null && art.handeln() != null)
                sb.append("\nWas zu tun ist\n").append(eingerueckt(art.handeln()));
        }

        // Link line only when url produced one: requires a known kind, a non-blank panel base and
        // a link function that returned a path.
        if (url != null) sb.append("\nIm Panel: ").append(url).append("\n");
        // The "-- " line with trailing space is the usual e-mail signature separator, setting the
        // technical footer apart from the message.
        sb.append("\n-- \n");
        // Footer with the raw kind and key, so the notice can be matched to the alert even when
        // the title came from the table; the urgency word uses the same kritisch flag as the
        // subject.
        sb.append("Art ").append(event.getKind()).append(", Schl\u00fcssel ").append(event.getAlertKey())
                .append(", Dringlichkeit ").append(kritisch ? "kritisch" : "Warnung").append("\n");
        sb.append("Diese Nachricht kommt von Kastra. Die Wege sind unter "
                + "Einstellungen > Alarmierung eingerichtet.\n");

        // The short text starts from the already prefixed subject, so its first line is identical
        // to the betreff.
        StringBuilder kurz = new StringBuilder(betreff);
        if (event.isResolved()) {
            // Resolutions add the elapsed time when known, e.g. 8040 seconds gives "(nach 2
            // Stunden 14 Minuten)"; without an original alarm nothing is added.
            if (dauer != null) kurz.append(" (nach ").append(dauer(dauer)).append(")");
        } else {
            // Alarms instead add the resolved title after a dash.
            kurz.append(" - ").append(titel);
        }
        // The link goes on its own line after the short text so it stays separate from the message
        // words.
        if (url != null) kurz.append("\n").append(url);

        // seit carries the original alarm's time, not this event's, and is null exactly when dauer
        // is null.
        return new Nachricht(betreff, sb.toString(), kurz.toString(), titel, url,
                beginn != null ? beginn.getCreatedAt() : null, dauer);
    }

    /** Lesbare Dauer: "14 Minuten", "3 Stunden", "2 Tage 4 Stunden". */
    static String dauer(Long sekunden) {
        // Null yields an empty string; callers in this class only call it with a non-null value.
        if (sekunden == null) return "";
        // Negative durations, e.g. from an original alarm stamped after the resolving event, are
        // clamped to zero and then reported as under a minute.
        long s = Math.max(0, sekunden);
        // Anything below 60 seconds, including zero, gets this wording instead of "0 Minuten".
        if (s < 60) return "unter einer Minute";
        // Splits into whole days, the hours left over within the day and the minutes left over
        // within the hour. Example: 187200 s gives 2 days, 14400 % … → 4 hours, 0 minutes; 3700 s
        // gives 0 days, 1 hour, 100/60 = 1 minute.
        long tage = s / 86400, stunden = (s % 86400) / 3600, minuten = (s % 3600) / 60;
        // With days present, at most two units are shown and minutes are dropped: 187200 s reads
        // "2 Tage 4 Stunden", and a zero hour part is left out entirely.
        if (tage > 0) return anzahl(tage, "Tag", "Tage") + (stunden > 0 ? " " + anzahl(stunden, "Stunde", "Stunden") : "");
        // Below a day, hours plus optional minutes: 3700 s reads "1 Stunde 1 Minute"; 7200 s reads
        // just "2 Stunden".
        if (stunden > 0) return anzahl(stunden, "Stunde", "Stunden") + (minuten > 0 ? " " + anzahl(minuten, "Minute", "Minuten") : "");
        // Only reached with s between 60 and 3599, so minutes is at least 1 here.
        return anzahl(minuten, "Minute", "Minuten");
    }

    private static String anzahl(long n, String eins, String mehr) {
        // Singular only for exactly 1; every other count, including 0, uses the plural form.
        return n + " " + (n == 1 ? eins : mehr);
    }

    /** Link ins Panel; die ID ist der Teil des Alarmschlüssels hinter dem ersten Doppelpunkt. */
    private static String url(Art art, String key, String panel) {
        // Without a kind entry or a panel base URL there is no link, regardless of the key.
        if (art == null || panel == null || panel.isBlank()) return null;
        // Only the first colon counts; a null key or one without a colon gives the link function
        // an empty id.
        int doppelpunkt = key == null ? -1 : key.indexOf(':');
        // Example: key "x:42" passes "42"; key "x:1:2" passes "1:2", which node and subscription
        // reject as non-numeric and answer with their list pages.
        String pfad = art.link().apply(doppelpunkt < 0 ? "" : key.substring(doppelpunkt + 1));
        // The path is appended to the base without a separator; every path in the table starts
        // with "/".
        return pfad == null ? null : panel + pfad;
    }

    private static String node(String id, String bereich) {
        // matches needs the whole id to be digits, so an empty or mixed id falls back to the node
        // list instead of building a page path from it.
        return id.matches("\\d+") ? "/nodes/" + id + "/" + bereich : "/nodes";
    }

    private static String subscription(String id, String bereich) {
        // Same rule as node: only an all-digit id leads to a subscription page, otherwise to the
        // subscription list.
        return id.matches("\\d+") ? "/subscriptions/" + id + "/" + bereich : "/subscriptions";
    }

    private static String zeit(Instant t, ZoneId zone) {
        // A missing timestamp yields an empty value, so the row keeps its label with nothing after
        // it.
        return t == null ? "" : ZEIT.format(t.atZone(zone));
    }

    private static String zeile(String name, String wert) {
        // "%-10s" left-aligns the label with its colon in ten characters; "Zeitpunkt:" fills the
        // width exactly and shorter labels like "Dauer:" are padded, so all values start in the
        // same column.
        return String.format("%-10s %s", name + ":", wert) + "\n";
    }

    private static String eingerueckt(String s) {
        StringBuilder sb = new StringBuilder();
        // The text is stripped, then split at any line break (\R covers \n, \r\n and others); each
        // line gets two spaces and its own newline. A text that strips to empty still yields one
        // indented empty line.
        for (String z : s.strip().split("\\R")) sb.append("  ").append(z).append("\n");
        return sb.toString();
    }

    private static boolean leer(String s) {
        // Blank counts as empty, so whitespace-only details never open a section.
        return s == null || s.isBlank();
    }
}
