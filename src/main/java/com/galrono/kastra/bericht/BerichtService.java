/*
 * Stores, validates, previews and sends per-account scheduled reports kept in the bericht table,
 * and runs a five-minute dispatch loop over due rows. Create and update both pass the input
 * through pruefen, which merges it with the stored row or with defaults, then write the list and
 * scope fields as JSON; reads map them back through the zeile row mapper. Dispatch runs only on
 * the leading node: takt collects due ids, and versenden claims each one in its own transaction,
 * which locks the row and already advances its next send time. It then computes the report data in
 * a second transaction and mails it outside any transaction, recording either success or an hourly
 * retry on the row. The rows themselves are the only shared state, and the claim must commit
 * before sending so a concurrent or later run finds the row no longer due.
 */
package com.galrono.kastra.bericht;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.alert.AlertSender;
import com.galrono.kastra.cluster.Leadership;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;

import jakarta.mail.internet.InternetAddress;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Berichte: Anlegen, Ändern, Löschen, Ansicht und der zeitgesteuerte Versand.
 *
 * <p>Nur der führende Knoten ({@link Leadership}) versendet; die Beanspruchung einer fälligen
 * Zeile per {@code FOR UPDATE SKIP LOCKED} verhindert, dass ein Bericht doppelt hinausgeht.
 */
@Service
public class BerichtService {

    private static final Logger log = LoggerFactory.getLogger(BerichtService.class);

    /** An so viele Adressen geht ein Bericht höchstens; mehr gehen über eine Verteilerliste. */
    public static final int MAX_EMPFAENGER = 10;

    /** Ab diesem gescheiterten Versuch wartet der Bericht auf den nächsten regulären Termin. */
    public static final int MAX_VERSUCHE = 6;

    /**
     * Allowed row counts per section; abschnitte rejects any other count.
     */
    static final Set<Integer> ANZAHLEN = Set.of(5, 10, 25);
    /**
     * Accepted zeitraum values for ansicht: "letzter" selects the last completed period of the
     * rhythm, and the others are turned into a duration by BerichtRechnung.dauerAus.
     */
    static final Set<String> ZEITRAEUME = Set.of("letzter", "24h", "7d", "30d");
    /**
     * The only rhythm values pruefen accepts; they are passed on unchanged to BerichtZeitraum for
     * scheduling.
     */
    static final Set<String> RHYTHMEN = Set.of("taeglich", "woechentlich", "monatlich");

    private final JdbcTemplate jdbc;
    private final ObjectMapper json;
    private final BerichtRechnung rechnung;
    private final AlertSender sender;
    private final Leadership leadership;
    private final KastraProperties props;
    /**
     * Used where a method is not itself transactional, so that the report computation runs inside
     * a transaction while the mail is sent outside it.
     */
    private final TransactionTemplate tx;

    public BerichtService(JdbcTemplate jdbc, ObjectMapper json, BerichtRechnung rechnung,
                          AlertSender sender, Leadership leadership, KastraProperties props,
                          TransactionTemplate tx) {
        this.jdbc = jdbc;
        this.json = json;
        this.rechnung = rechnung;
        this.sender = sender;
        this.leadership = leadership;
        this.props = props;
        this.tx = tx;
    }

    /** Die konfigurierte Zeitzone der Berichte; ist sie ungültig, gilt Europe/Berlin. */
    public ZoneId zone() {
        // ZoneId.of throws DateTimeException for malformed or unknown ids and NullPointerException
        // for a missing one; both are RuntimeExceptions and lead to the fallback zone.
        try {
            return ZoneId.of(props.getBerichte().getZeitzone());
        } catch (RuntimeException e) {
            return ZoneId.of("Europe/Berlin");
        }
    }

    // --- Datenform --------------------------------------------------------------------

    public record Bericht(long id, long userId, String name, boolean aktiv, String rhythmus,
                          int stunde, int wochentag, List<String> empfaenger,
                          BerichtRechnung.Umfang umfang, List<BerichtRechnung.Wahl> abschnitte,
                          boolean nurBeiBefund, Integer sofortSchwelle, Instant naechsterVersand,
                          Instant letzterVersand, int versuche, String letzterFehler,
                          String letzterFehlerDetail, Instant erstelltAm) { }

    /** Eingaben; {@code null} heißt "nicht angefasst" und fällt beim Ändern auf den alten Wert. */
    public record Eingabe(String name, Boolean aktiv, String rhythmus, Integer stunde,
                          Integer wochentag, List<String> empfaenger,
                          BerichtRechnung.Umfang umfang, List<BerichtRechnung.Wahl> abschnitte,
                          Boolean nurBeiBefund, Integer sofortSchwelle) { }

    /**
     * The column order here must match the positional indexes in zeile. The jsonb columns are cast
     * to text so they can be read with getString and parsed by Jackson. Callers append WHERE and
     * ORDER clauses directly after FROM bericht.
     */
    private static final String SPALTEN =
            "SELECT id, user_id, name, aktiv, rhythmus, stunde, wochentag, empfaenger::text,"
            + " umfang::text, abschnitte::text, nur_bei_befund, sofort_schwelle, naechster_versand,"
            + " letzter_versand, versuche, letzter_fehler, letzter_fehler_detail, erstellt_am"
            + " FROM bericht";

    /**
     * getObject is used for sofort_schwelle so that SQL NULL stays null; getInt would turn it into
     * 0. The JSON columns are decoded leniently, so unreadable JSON yields an empty list or an
     * empty scope instead of failing the whole query.
     */
    private final RowMapper<Bericht> zeile = (rs, nummer) -> new Bericht(
            rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getBoolean(4), rs.getString(5),
            rs.getInt(6), rs.getInt(7), liste(rs.getString(8)), umfang(rs.getString(9)),
            wahl(rs.getString(10)), rs.getBoolean(11), (Integer) rs.getObject(12),
            zeit(rs.getTimestamp(13)), zeit(rs.getTimestamp(14)), rs.getInt(15),
            rs.getString(16), rs.getString(17), zeit(rs.getTimestamp(18)));

    // --- Eigene Berichte --------------------------------------------------------------

    /** Nur die eigenen Berichte des Kontos. */
    @Transactional(readOnly = true)
    public List<Bericht> liste(long userId) {
        // id breaks ties between reports with the same name, which keeps the order stable.
        return jdbc.query(SPALTEN + " WHERE user_id = ? ORDER BY name, id", zeile, userId);
    }

    /** Fremde IDs gelten als nicht gefunden. */
    @Transactional(readOnly = true)
    public Bericht laden(long id, long userId) {
        // Filtering by user_id in the same query makes another account's report indistinguishable
        // from a missing one. aendern, loeschen, ansicht and probe all go through this check
        // first.
        List<Bericht> b = jdbc.query(SPALTEN + " WHERE id = ? AND user_id = ?", zeile, id, userId);
        if (b.isEmpty()) {
            throw KastraException.of(ErrorCode.BERICHT_NICHT_GEFUNDEN);
        }
        return b.get(0);
    }

    /**
     * Was das Formular zum Auswählen anbietet: genau das, was dieses Konto ohnehin im Panel
     * sieht; Knoten nur für Admins.
     */
    @Transactional(readOnly = true)
    public Map<String, Object> optionen(long userId) {
        // The view decides whether the account is an admin and, if not, which subscriptions it may
        // see.
        BerichtRechnung.Sicht sicht = rechnung.sicht(userId);
        // The same fragment and argument array are reused by the three queries below, and each
        // adds exactly one placeholder. Admins get no filter and an empty argument array.
        String subs = sicht.admin() ? "" : " WHERE s.id = ANY(?::bigint[])";
        // The subscription ids are passed as a single array argument and cast to bigint[] in SQL
        // for ANY.
        Object[] args = sicht.admin() ? new Object[0] : new Object[] {
                BerichtRechnung.feld(sicht.subscriptions())};

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("admin", sicht.admin());
        m.put("subscriptions", jdbc.queryForList(
                "SELECT s.id, s.name FROM subscription s" + subs + " ORDER BY s.name", args));
        m.put("domains", jdbc.queryForList(
                "SELECT v.id, v.hostname AS name, v.subscription_id AS \"subscriptionId\""
                + " FROM vhost v JOIN subscription s ON s.id = v.subscription_id" + subs
                + " ORDER BY v.hostname", args));
        // The LEFT JOIN lets admins see mail domains without a subscription, with a null
        // subscriptionId. For non-admins, s.id is NULL on such rows, so the ANY filter excludes
        // them.
        m.put("maildomains", jdbc.queryForList(
                "SELECT d.id, d.name, d.subscription_id AS \"subscriptionId\""
                + " FROM mail_domain d LEFT JOIN subscription s ON s.id = d.subscription_id" + subs
                + " ORDER BY d.name", args));
        // Nodes are offered only to admins; everyone else gets an empty list.
        m.put("nodes", sicht.admin()
                ? jdbc.queryForList("SELECT id, hostname AS name FROM server ORDER BY hostname")
                : List.of());

        // Sections are listed in ARTEN order, each paired with its title from TITEL.
        List<Map<String, Object>> arten = new ArrayList<>();
        for (String art : BerichtRechnung.ARTEN) {
            arten.add(Map.of("art", art, "titel", BerichtRechnung.TITEL.get(art)));
        }
        m.put("abschnitte", arten);
        m.put("vorgabe", BerichtRechnung.VORGABE);

        // "der Bericht geht an dich", solange keine Adresse eingetragen wird.
        List<String> email = jdbc.queryForList(
                "SELECT email FROM app_user WHERE id = ?", String.class, userId);
        // A missing account row or a NULL email both become an empty string.
        m.put("email", email.isEmpty() || email.get(0) == null ? "" : email.get(0));
        m.put("zeitzone", zone().getId());
        return m;
    }

    // --- Anlegen, Ändern, Löschen -----------------------------------------------------

    @Transactional
    public Bericht anlegen(long userId, Eingabe e) {
        // With no old row, every omitted field takes its default inside pruefen.
        Bericht neu = pruefen(userId, e, null);
        // List and scope fields are serialized by text and cast to jsonb. The first send time is
        // computed from now.
        Long id = jdbc.queryForObject(
                "INSERT INTO bericht (user_id, name, aktiv, rhythmus, stunde, wochentag, empfaenger,"
                + " umfang, abschnitte, nur_bei_befund, sofort_schwelle, naechster_versand)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?::jsonb, ?::jsonb, ?::jsonb, ?, ?, ?) RETURNING id",
                Long.class, userId, neu.name(), neu.aktiv(), neu.rhythmus(), neu.stunde(),
                neu.wochentag(), text(neu.empfaenger()), text(neu.umfang()),
                text(neu.abschnitte()), neu.nurBeiBefund(), neu.sofortSchwelle(),
                Timestamp.from(naechster(neu, Instant.now())));
        // Re-reads the row so the result carries the database-assigned id and any columns this
        // insert leaves to the database.
        return laden(id, userId);
    }

    @Transactional
    public Bericht aendern(long id, long userId, Eingabe e) {
        // Loads the old row first, both to check ownership and to supply values for fields the
        // input leaves null.
        Bericht alt = laden(id, userId);
        Bericht neu = pruefen(userId, e, alt);
        // Only changes to activity, rhythm, hour or weekday count as a schedule change. Any other
        // edit, such as a rename during a retry series, keeps naechster_versand and versuche as
        // they are.
        boolean plan = alt.aktiv() != neu.aktiv() || !alt.rhythmus().equals(neu.rhythmus())
                || alt.stunde() != neu.stunde() || alt.wochentag() != neu.wochentag();
        // The two argument arrays differ only by the new send timestamp, which must sit before id
        // and user_id to match the placeholder order when plan is true.
        jdbc.update("UPDATE bericht SET name = ?, aktiv = ?, rhythmus = ?, stunde = ?, wochentag = ?,"
                + " empfaenger = ?::jsonb, umfang = ?::jsonb, abschnitte = ?::jsonb,"
                + " nur_bei_befund = ?, sofort_schwelle = ?, geaendert_am = now()"
                + (plan ? ", naechster_versand = ?, versuche = 0" : "") + " WHERE id = ? AND user_id = ?",
                plan
                        ? new Object[] {neu.name(), neu.aktiv(), neu.rhythmus(), neu.stunde(),
                                neu.wochentag(), text(neu.empfaenger()), text(neu.umfang()),
                                text(neu.abschnitte()), neu.nurBeiBefund(), neu.sofortSchwelle(),
                                Timestamp.from(naechster(neu, Instant.now())), id, userId}
                        : new Object[] {neu.name(), neu.aktiv(), neu.rhythmus(), neu.stunde(),
                                neu.wochentag(), text(neu.empfaenger()), text(neu.umfang()),
                                text(neu.abschnitte()), neu.nurBeiBefund(), neu.sofortSchwelle(),
                                id, userId});
        return laden(id, userId);
    }

    @Transactional
    public Bericht loeschen(long id, long userId) {
        // The report is returned as it was before deletion. If the id is unknown or belongs to
        // another account, laden throws and nothing is deleted.
        Bericht b = laden(id, userId);
        jdbc.update("DELETE FROM bericht WHERE id = ? AND user_id = ?", id, userId);
        return b;
    }

    private Instant naechster(Bericht b, Instant nach) {
        // Uses the configured report zone, so the hour and weekday are interpreted in local time.
        return BerichtZeitraum.naechsterVersand(b.rhythmus(), b.stunde(), b.wochentag(), nach, zone());
    }

    /** Prüft die Eingaben; {@code null}-Felder fallen auf den Altbestand oder den Vorgabewert. */
    Bericht pruefen(long userId, Eingabe e, Bericht alt) {
        // The name is trimmed only when it comes from the input; an old name is reused as stored.
        // The 120-character limit applies after trimming.
        String name = e.name() == null ? (alt == null ? null : alt.name()) : e.name().trim();
        if (name == null || name.isEmpty() || name.length() > 120) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Der Bericht braucht einen Namen mit höchstens 120 Zeichen. Es wurde nichts gespeichert.")
                    .field("name", "1 bis 120 Zeichen");
        }

        // New reports default to weekly; on update an omitted rhythm keeps the old one.
        String rhythmus = e.rhythmus() == null
                ? (alt == null ? "woechentlich" : alt.rhythmus()) : e.rhythmus();
        if (!RHYTHMEN.contains(rhythmus)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Der Rhythmus ist täglich, wöchentlich oder monatlich. Es wurde nichts gespeichert.")
                    .field("rhythmus", "täglich, wöchentlich oder monatlich");
        }

        // New reports default to hour 7.
        int stunde = e.stunde() == null ? (alt == null ? 7 : alt.stunde()) : e.stunde();
        if (stunde < 0 || stunde > 23) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Die Stunde des Versands liegt zwischen 0 und 23. Es wurde nichts gespeichert.")
                    .field("stunde", "0 bis 23");
        }
        // The weekday defaults to 1, Monday, and is checked even for daily and monthly rhythms.
        int wochentag = e.wochentag() == null ? (alt == null ? 1 : alt.wochentag()) : e.wochentag();
        if (wochentag < 1 || wochentag > 7) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Der Wochentag liegt zwischen 1 (Montag) und 7 (Sonntag). Es wurde nichts gespeichert.")
                    .field("wochentag", "1 bis 7");
        }

        // Only a null list keeps the old recipients, and those are validated again. An empty list
        // goes to empfaenger, which falls back to the account's own address.
        List<String> ziel = e.empfaenger() == null && alt != null
                ? alt.empfaenger() : e.empfaenger();
        List<String> empfaenger = empfaenger(userId, ziel);

        // A new report with no scope gets a scope with all four parts null.
        BerichtRechnung.Umfang umfang = e.umfang() == null
                ? (alt == null ? new BerichtRechnung.Umfang(null, null, null, null) : alt.umfang())
                : e.umfang();
        // fremd names every part of the scope the account cannot see in its own view, and any such
        // part rejects the whole input.
        List<String> fremd = rechnung.fremd(rechnung.sicht(userId), umfang);
        if (!fremd.isEmpty()) {
            throw KastraException.of(ErrorCode.BERICHT_UMFANG_FREMD)
                    .hint("Nur auswählen, was dieses Konto im Panel sieht.")
                    .detail(String.join(", ", fremd));
        }

        // A null selection keeps the old sections on update; for a new report, abschnitte turns
        // null into the defaults.
        List<BerichtRechnung.Wahl> abschnitte = abschnitte(
                e.abschnitte() == null && alt != null ? alt.abschnitte() : e.abschnitte());

        Integer gewuenscht = e.sofortSchwelle() == null
                ? (alt == null ? null : alt.sofortSchwelle()) : e.sofortSchwelle();
        // Zero or negative values switch off the instant alert by storing null. For example, 0 or
        // -5 both become null, while 50 stays 50.
        Integer sofort = gewuenscht == null || gewuenscht <= 0 ? null : gewuenscht;
        if (sofort != null && sofort > 1_000_000) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Die Schwelle der Sofortmeldung liegt zwischen 1 und 1 000 000. Es wurde nichts gespeichert.")
                    .field("sofortSchwelle", "1 bis 1 000 000");
        }

        // New reports start active; an omitted flag on update keeps the old state.
        boolean aktiv = e.aktiv() == null ? (alt == null || alt.aktiv()) : e.aktiv();
        // Sending only when something was found is off by default for new reports.
        boolean nurBeiBefund = e.nurBeiBefund() == null
                ? (alt != null && alt.nurBeiBefund()) : e.nurBeiBefund();
        // An unsaved record: id is 0 for a new report, and the schedule and status fields are left
        // empty because the callers compute or keep them themselves.
        return new Bericht(alt == null ? 0 : alt.id(), userId, name, aktiv, rhythmus, stunde,
                wochentag, empfaenger, umfang, abschnitte, nurBeiBefund, sofort, null, null, 0,
                null, null, null);
    }

    /**
     * Die geprüften Empfänger ohne Dubletten (Groß-/Kleinschreibung egal). Die erste ungültige
     * Adresse bricht ab.
     */
    List<String> empfaenger(long userId, List<String> eingabe) {
        // Null and blank entries are dropped, and the rest are trimmed before validation.
        List<String> roh = eingabe == null ? List.of() : eingabe.stream()
                .filter(a -> a != null && !a.isBlank()).map(String::trim).toList();
        // The account's own address is used only when no usable entry remains.
        if (roh.isEmpty()) {
            // Ohne Angabe geht der Bericht an die Adresse des eigenen Kontos.
            List<String> email = jdbc.queryForList(
                    "SELECT email FROM app_user WHERE id = ?", String.class, userId);
            if (email.isEmpty() || email.get(0) == null || email.get(0).isBlank()) {
                throw KastraException.of(ErrorCode.BERICHT_EMPFAENGER_UNGUELTIG)
                        .hint("Mindestens eine Adresse angeben -- dieses Konto hat keine eigene hinterlegt.")
                        .field("empfaenger", "mindestens eine Adresse");
            }
            // The account address still goes through adresse below, so a malformed stored address
            // is rejected too.
            roh = List.of(email.get(0).trim());
        }

        Set<String> gesehen = new LinkedHashSet<>();
        List<String> out = new ArrayList<>();
        for (String a : roh) {
            String adresse = adresse(a);
            if (gesehen.add(adresse.toLowerCase(Locale.ROOT))) {
                out.add(adresse);
            }
        }
        // The limit is counted after removing duplicates, so twelve entries with three duplicates
        // still pass.
        if (out.size() > MAX_EMPFAENGER) {
            throw KastraException.of(ErrorCode.BERICHT_EMPFAENGER_UNGUELTIG)
                    .hint("Höchstens " + MAX_EMPFAENGER + " Adressen; für mehr eine Verteilerliste angeben.")
                    .field("empfaenger", "höchstens " + MAX_EMPFAENGER + " Adressen");
        }
        return out;
    }

    /** Eine nackte Adresse: ohne Namen davor, höchstens 254 Zeichen, genau ein @ nicht am Anfang. */
    static String adresse(String a) {
        try {
            // The true flag makes InternetAddress parse strictly.
            InternetAddress ia = new InternetAddress(a, true);
            String nackt = ia.getAddress();
            // The parsed address must equal the input exactly, so a form with a display name, or
            // one that parsing changes, is rejected. indexOf('@') <= 0 rejects both a missing @
            // and a leading @.
            if (ia.getPersonal() != null || nackt == null || !nackt.equals(a)
                    || nackt.length() > 254 || nackt.indexOf('@') <= 0
                    || nackt.indexOf('@') != nackt.lastIndexOf('@')) {
                throw new IllegalArgumentException(a);
            }
            return nackt;
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.BERICHT_EMPFAENGER_UNGUELTIG)
                    .hint("Je Zeile eine Adresse der Form name@domain.de, ohne Namen davor.")
                    .detail(a)
                    .field("empfaenger", "„" + a + "“ ist keine Adresse");
        }
    }

    static List<BerichtRechnung.Wahl> abschnitte(List<BerichtRechnung.Wahl> eingabe) {
        // Null or empty input yields every default section with 10 rows.
        if (eingabe == null || eingabe.isEmpty()) {
            return BerichtRechnung.VORGABE.stream()
                    .map(a -> new BerichtRechnung.Wahl(a, 10)).toList();
        }
        Set<String> gesehen = new LinkedHashSet<>();
        List<BerichtRechnung.Wahl> out = new ArrayList<>();
        for (BerichtRechnung.Wahl w : eingabe) {
            // A null entry or an unknown section type rejects the whole list.
            if (w == null || !BerichtRechnung.ARTEN.contains(w.art())) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "Einen Abschnitt „" + (w == null ? "" : w.art())
                        + "“ gibt es nicht. Es wurde nichts gespeichert.")
                        .field("abschnitte", "unbekannter Abschnitt");
            }
            if (!ANZAHLEN.contains(w.anzahl())) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "Je Abschnitt stehen 5, 10 oder 25 Zeilen. Es wurde nichts gespeichert.")
                        .field("abschnitte", "5, 10 oder 25");
            }
            // Repeated section types keep their first entry. Later ones are still validated but
            // then dropped, so [(x,5),(x,25)] becomes [(x,5)].
            if (gesehen.add(w.art())) {
                out.add(w);
            }
        }
        return out;
    }

    // --- Ansicht ----------------------------------------------------------------------

    /**
     * Die Ansicht rechnet denselben Versand, nur mit anderem Zeitraum. {@code zeitraum=letzter}
     * oder ohne Angabe nimmt den letzten abgeschlossenen des Rhythmus — was auch die Mail enthält.
     */
    @Transactional(readOnly = true)
    public BerichtDaten ansicht(long id, long userId, String zeitraum) {
        Bericht b = laden(id, userId);
        // A null or blank period is allowed and means the same as "letzter".
        if (zeitraum != null && !zeitraum.isBlank() && !ZEITRAEUME.contains(zeitraum)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Diesen Zeitraum kennt die Ansicht nicht. Es wird nichts gezeigt.")
                    .field("zeitraum", "letzter, 24h, 7d oder 30d");
        }
        Instant jetzt = Instant.now();
        // "letzter" takes the rhythm's last completed period, the one the mail contains. The other
        // values take a period of fixed length ending now.
        BerichtZeitraum.Zeitraum z = zeitraum == null || zeitraum.isBlank() || "letzter".equals(zeitraum)
                ? BerichtZeitraum.abgeschlossen(b.rhythmus(), jetzt, zone())
                : BerichtZeitraum.zuletzt(BerichtRechnung.dauerAus(zeitraum), jetzt, zone());
        // Only computes the report; it neither sends anything nor changes the row.
        return rechnung.rechnen(b.id(), b.name(), b.userId(), b.umfang(), b.abschnitte(),
                z, zone());
    }

    // --- Probeversand -----------------------------------------------------------------

    /**
     * Verschickt die Mail sofort, mit dem letzten abgeschlossenen Zeitraum des Rhythmus, und
     * gibt die Empfänger zurück.
     */
    public List<String> probe(long id, long userId) {
        Bericht b = laden(id, userId);
        // The computation runs in its own transaction, so the mail below is sent after that
        // transaction has finished.
        BerichtDaten d = tx.execute(s -> rechnung.rechnen(b.id(), b.name(), b.userId(), b.umfang(),
                b.abschnitte(), BerichtZeitraum.abgeschlossen(b.rhythmus(), Instant.now(), zone()),
                zone()));
        // Any failure, including a runtime exception from the sender, becomes a send error whose
        // detail holds the cause chain. A test send never touches versuche or the schedule.
        try {
            senden(b, d);
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.BERICHT_VERSAND_FEHLGESCHLAGEN)
                    .hint("Den Mailserver unter Einstellungen › Alarmierung prüfen; die Antwort steht unter Details.")
                    .detail(fehlertext(e));
        }
        // Returns the stored recipient list, the same list senden used.
        return b.empfaenger();
    }

    private void senden(Bericht b, BerichtDaten d) throws Exception {
        // If panelUrl is empty, the links are relative paths such as "/berichte/42/ansicht".
        String basis = panelUrl();
        String ansicht = basis + "/berichte/" + b.id() + "/ansicht";
        String einstellungen = basis + "/berichte/" + b.id() + "/einstellungen";
        sender.mailMitHtml(b.empfaenger(), BerichtMail.betreff(d),
                BerichtMail.text(d, ansicht, einstellungen),
                BerichtMail.html(d, ansicht, einstellungen));
    }

    /** Basis der Links: die konfigurierte Panel-URL, sonst der erste WebAuthn-Origin, sonst leer. */
    String panelUrl() {
        String konfiguriert = props.getGithub().getPanelUrl();
        if (konfiguriert != null && !konfiguriert.isBlank()) {
            // Trailing slashes are removed so the appended paths do not produce a double slash;
            // "…//" loses both slashes.
            return konfiguriert.replaceAll("/+$", "");
        }
        List<String> origins = props.getWebauthn().getOrigins();
        // Falls back to the first WebAuthn origin only when no panel URL is configured, and to an
        // empty string when there is no origin either.
        return origins.isEmpty() ? "" : origins.get(0).replaceAll("/+$", "");
    }

    /** Die Ausnahmekette als Text, je Glied Klasse und Meldung. */
    static String fehlertext(Throwable e) {
        StringBuilder sb = new StringBuilder();
        // Walks the cause chain until it ends or the text reaches 4000 characters. The length is
        // checked before each append, so the last entry can push the text past that limit.
        for (Throwable t = e; t != null && sb.length() < 4000; t = t.getCause()) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            // A null message appears as the word "null".
            sb.append(t.getClass().getSimpleName()).append(": ").append(t.getMessage());
        }
        return sb.toString();
    }

    // --- Sofortmeldung ----------------------------------------------------------------

    /** Die aktiven Berichte mit Sofortschwelle. */
    @Transactional(readOnly = true)
    public List<Bericht> mitSofortmeldung() {
        // Only active reports with a threshold are returned; null marks a disabled threshold.
        return jdbc.query(SPALTEN + " WHERE aktiv AND sofort_schwelle IS NOT NULL ORDER BY id", zeile);
    }

    /** Hält direkt auf dem Bericht fest, dass eine Sofortmeldung nicht hinausging. */
    void sofortGescheitert(long id, String ziel, Throwable e) {
        // Records only the error text; versuche and naechster_versand stay as they are.
        jdbc.update("UPDATE bericht SET letzter_fehler = ?, letzter_fehler_detail = ? WHERE id = ?",
                "Sofortmeldung zu " + ziel + " nicht verschickt.", fehlertext(e), id);
    }

    // --- Versand ----------------------------------------------------------------------

    /** Prüft alle fünf Minuten, was fällig ist. */
    @Scheduled(cron = "20 */5 * * * *")
    public void takt() {
        // Other nodes return at once, so only the leader ever claims rows. The cron expression
        // fires at second 20 of every fifth minute.
        if (!leadership.istFuehrung()) {
            return;
        }
        // Handles at most 200 due reports per tick, oldest due first; the rest stay due for the
        // next tick.
        List<Long> faellig = jdbc.queryForList(
                "SELECT id FROM bericht WHERE aktiv AND naechster_versand <= now()"
                + " ORDER BY naechster_versand LIMIT 200", Long.class);
        // Each report is handled separately, so one failure is logged and does not stop the
        // others.
        for (Long id : faellig) {
            try {
                versenden(id);
            } catch (RuntimeException e) {
                log.warn("Bericht {} liess sich nicht bearbeiten: {}", id, e.toString());
            }
        }
    }

    /** Was {@link #beanspruchen} liefert: die Zeile, der reguläre nächste Termin, der Anker. */
    record Anspruch(Bericht bericht, Instant regulaer, Instant anker) { }

    /** Versendet einen fälligen Bericht; ob er wirklich hinausgeht, entscheidet die Beanspruchung. */
    void versenden(long id) {
        // Beanspruchen in eigener Transaktion; null, wenn die Zeile gesperrt oder nicht mehr fällig ist.
        Anspruch a = tx.execute(s -> beanspruchen(id));
        // Null means the row was locked by another transaction, was no longer due or was inactive.
        // The claim has already committed the advanced next send time, so if the process fails
        // after this point the send is skipped rather than repeated.
        if (a == null) {
            return;
        }
        Bericht b = a.bericht();
        try {
            // The period is based on the anchor rather than now, so a retry hours later still
            // reports the originally scheduled period.
            BerichtZeitraum.Zeitraum z = BerichtZeitraum.abgeschlossen(
                    b.rhythmus(), a.anker(), zone());
            BerichtDaten d = tx.execute(s -> rechnung.rechnen(b.id(), b.name(), b.userId(),
                    b.umfang(), b.abschnitte(), z, zone()));
            // When nothing was found and the report asks for that, no mail goes out. The error
            // state is still cleared, while letzter_versand keeps its old value.
            if (b.nurBeiBefund() && d != null && !d.befund()) {
                // Ohne Befund nicht senden, aber den Fehlerzustand dennoch zurücksetzen.
                jdbc.update("UPDATE bericht SET versuche = 0, letzter_fehler = NULL,"
                        + " letzter_fehler_detail = NULL WHERE id = ?", id);
                log.info("Bericht {}: ohne Befund im Zeitraum {}, nicht verschickt", id, z.text());
                return;
            }
            senden(b, d);
            // On success the retry counter and the error fields are cleared.
            jdbc.update("UPDATE bericht SET letzter_versand = now(), versuche = 0,"
                    + " letzter_fehler = NULL, letzter_fehler_detail = NULL WHERE id = ?", id);
        } catch (Exception e) {
            // Counts this failure. Examples: a stored 0 becomes 1, and 5 becomes 6, which reaches
            // MAX_VERSUCHE and ends the series. A stored 6 from an exhausted series counts as 0
            // and becomes 1, so a new regular run starts a fresh series.
            int versuche = Math.min(MAX_VERSUCHE, (b.versuche() >= MAX_VERSUCHE ? 0 : b.versuche()) + 1);
            String fehler = versuche < MAX_VERSUCHE
                    ? "Versand gescheitert, nächster Versuch in einer Stunde."
                    : "Versand sechsmal gescheitert; der Bericht wartet auf den nächsten Termin.";
            // Unter MAX_VERSUCHE stündlich ab dem Anker wiederholen, sofern der Termin seit der
            // Beanspruchung unverändert ist; sonst bleibt der reguläre Termin stehen.
            Instant wiederholung = a.anker().plus(Duration.ofHours(versuche));
            // The CASE moves the time only below MAX_VERSUCHE and only if naechster_versand still
            // holds the regular time set by the claim. A schedule changed in the meantime through
            // aendern is therefore kept, together with the counter it reset.
            jdbc.update("UPDATE bericht SET versuche = CASE WHEN naechster_versand = ? THEN ? ELSE versuche END,"
                    + " letzter_fehler = ?, letzter_fehler_detail = ?,"
                    + " naechster_versand = CASE WHEN ? AND naechster_versand = ? THEN ? ELSE naechster_versand END"
                    + " WHERE id = ?",
                    Timestamp.from(a.regulaer()), versuche, fehler, fehlertext(e), versuche < MAX_VERSUCHE,
                    Timestamp.from(a.regulaer()), Timestamp.from(wiederholung), id);
            log.warn("Bericht {}: Versand gescheitert ({}. Versuch): {}", id, versuche, e.toString());
        }
    }

    /**
     * Sperrt den fälligen Bericht {@code FOR UPDATE SKIP LOCKED} und setzt seinen nächsten Termin
     * auf den regulären nach dem Anker. Der Anker ist der ursprünglich geplante Termin: der
     * aktuelle Termin abzüglich der bisherigen stündlichen Wiederholungen.
     */
    Anspruch beanspruchen(long id) {
        // Rechecks active and due under the row lock; SKIP LOCKED returns no row when another
        // transaction already holds it.
        List<Bericht> b = jdbc.query(SPALTEN + " WHERE id = ? AND aktiv AND naechster_versand <= now()"
                + " FOR UPDATE SKIP LOCKED", zeile, id);
        if (b.isEmpty()) {
            return null; // gesperrt, nicht mehr fällig oder inaktiv
        }
        Bericht bericht = b.get(0);
        // During a retry series, the stored time is the anchor plus versuche hours. After
        // MAX_VERSUCHE, the stored time is the regular one again, so no offset is subtracted.
        int attempt = bericht.versuche() >= MAX_VERSUCHE ? 0 : bericht.versuche();
        // For example, a stored 09:00 with versuche 2 gives an anchor of 07:00.
        Instant anker = bericht.naechsterVersand().minus(Duration.ofHours(attempt));
        // Computing from the anchor rather than from now keeps retries from shifting the regular
        // schedule.
        Instant regulaer = naechster(bericht, anker);
        // The regular next time is written before sending. On failure, versenden may later replace
        // it with an hourly retry time.
        jdbc.update("UPDATE bericht SET naechster_versand = ? WHERE id = ?",
                Timestamp.from(regulaer), id);
        return new Anspruch(bericht, regulaer, anker);
    }

    // --- Helfer -----------------------------------------------------------------------

    private String text(Object wert) {
        try {
            // Serializes a list or scope for the jsonb columns.
            return json.writeValueAsString(wert);
        } catch (Exception e) {
            // The failure becomes a runtime exception, which by Spring's default rolls back the
            // surrounding transactional write.
            throw new IllegalStateException(e);
        }
    }

    private List<String> liste(String inhalt) {
        try {
            // A NULL column or unreadable JSON both yield an empty list.
            return inhalt == null ? List.of() : json.readValue(inhalt, new TypeReference<List<String>>() { });
        } catch (Exception e) {
            return List.of();
        }
    }

    private BerichtRechnung.Umfang umfang(String inhalt) {
        try {
            // A NULL column or unreadable JSON yields a scope with all four parts null, the same
            // as a new report without a scope.
            return inhalt == null
                    ? new BerichtRechnung.Umfang(null, null, null, null)
                    : json.readValue(inhalt, BerichtRechnung.Umfang.class);
        } catch (Exception e) {
            return new BerichtRechnung.Umfang(null, null, null, null);
        }
    }

    private List<BerichtRechnung.Wahl> wahl(String inhalt) {
        try {
            // A NULL column or unreadable JSON yields an empty section list.
            return inhalt == null
                    ? List.of()
                    : json.readValue(inhalt, new TypeReference<List<BerichtRechnung.Wahl>>() { });
        } catch (Exception e) {
            return List.of();
        }
    }

    private static Instant zeit(Timestamp z) {
        // Keeps SQL NULL as null, for example a report that has never been sent.
        return z == null ? null : z.toInstant();
    }
}
