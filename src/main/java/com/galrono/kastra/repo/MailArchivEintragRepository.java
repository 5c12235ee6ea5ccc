/*
 * Reads and changes the entries of a mail archive, each identified within its archive by nr.
 * Deletion is soft: alsGeloeschtMarkieren stamps geloescht_am and blanks the metadata but keeps
 * the row, so numbers stay taken, and searches, counts and due lists skip stamped rows. Retention
 * in aufbewahren_bis only moves forward. With jahresende and jahre 10, fristVerlaengern gives an
 * entry received in year Y the 31 December of Y+10; without jahresende it gives the same calendar
 * day ten years on, both reckoned in the given zone. faellige returns expired entries outside any
 * open hold, while gesperrteZahl counts the held ones.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.MailArchivEintrag;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MailArchivEintragRepository extends JpaRepository<MailArchivEintrag, Long> {

    /** Gemeinsamer FROM-/WHERE-Teil der Archivsuche. */
    String SUCHE = " FROM mail_archiv_eintrag e"
            + " WHERE e.archiv_id = :archivId AND e.geloescht_am IS NULL"
            + " AND e.zeit >= :von AND e.zeit < :bis"
            + " AND (:richtung = '' OR e.richtung = :richtung)"
            + " AND (:adresse = '' OR EXISTS (SELECT 1 FROM unnest(coalesce(e.empfaenger, '{}')"
            + "      || coalesce(e.urspruenglich, '{}') || ARRAY[coalesce(e.absender, '')]) x"
            + "      WHERE x LIKE '%' || :adresse || '%')"
            + "      OR lower(coalesce(e.von, '')) LIKE '%' || :adresse || '%'"
            + "      OR lower(coalesce(e.an, '')) LIKE '%' || :adresse || '%')"
            + " AND (:betreff = '' OR lower(coalesce(e.betreff, '')) LIKE '%' || :betreff || '%')"
            + " AND (:anhang = '' OR EXISTS (SELECT 1 FROM unnest(coalesce(e.anhaenge, '{}')) n"
            + "      WHERE lower(n) LIKE '%' || :anhang || '%'))"
            + " AND (:messageId = '' OR e.message_id = :messageId)"
            + " AND (:mitSpam OR NOT e.spam)";

    /** Bedingung: der Eintrag fällt unter eine nicht aufgehobene Sperre (Zeitraum und Adresse). */
    String GESPERRT = "EXISTS (SELECT 1 FROM mail_archiv_sperre s WHERE s.archiv_id = e.archiv_id"
            + " AND s.aufgehoben_am IS NULL"
            + " AND (s.von IS NULL OR e.zeit >= s.von) AND (s.bis IS NULL OR e.zeit < s.bis + 1)"
            + " AND (s.adresse IS NULL OR lower(s.adresse) = e.absender"
            + "      OR lower(s.adresse) = ANY(e.empfaenger) OR lower(s.adresse) = ANY(e.urspruenglich)))";

    /**
     * Soft-deleted entries still count as taken, because their rows remain.
     */
    boolean existsByArchivIdAndNr(Long archivId, long nr);

    /**
     * Returns null instead of an Optional when the number does not exist. A soft-deleted entry
     * comes back with its blanked metadata.
     */
    MailArchivEintrag findByArchivIdAndNr(Long archivId, long nr);

    /**
     * start is a row offset, not a page index: grenze 50 with start 100 returns hits 101 to 150.
     * Results run newest first, and nr breaks ties on equal zeit, so consecutive pages neither
     * repeat nor skip rows.
     */
    @Query(value = "SELECT *" + SUCHE + " ORDER BY e.zeit DESC, e.nr DESC LIMIT :grenze OFFSET :start",
            nativeQuery = true)
    List<MailArchivEintrag> suche(@Param("archivId") long archivId,
            @Param("von") Instant von, @Param("bis") Instant bis,
            @Param("richtung") String richtung, @Param("adresse") String adresse,
            @Param("betreff") String betreff, @Param("anhang") String anhang,
            @Param("messageId") String messageId, @Param("mitSpam") boolean mitSpam,
            @Param("grenze") int grenze, @Param("start") int start);

    /**
     * Total under exactly the conditions of suche, without grenze or start.
     */
    @Query(value = "SELECT count(*)" + SUCHE, nativeQuery = true)
    long sucheZahl(@Param("archivId") long archivId,
            @Param("von") Instant von, @Param("bis") Instant bis,
            @Param("richtung") String richtung, @Param("adresse") String adresse,
            @Param("betreff") String betreff, @Param("anhang") String anhang,
            @Param("messageId") String messageId, @Param("mitSpam") boolean mitSpam);

    /** Anzahl der nicht gelöschten Einträge eines Archivs. */
    long countByArchivIdAndGeloeschtAmIsNull(Long archivId);

    /** Anzahl der nicht gelöschten Einträge oberhalb der übergebenen Nummer. */
    long countByArchivIdAndGeloeschtAmIsNullAndNrGreaterThan(Long archivId, long nr);

    /** Höchste Nummer eines nicht gelöschten Eintrags. */
    @Query("select max(e.nr) from MailArchivEintrag e"
            + " where e.archivId = :archivId and e.geloeschtAm is null")
    Long hoechsteLebende(@Param("archivId") Long archivId);

    /**
     * Nicht gelöschte Einträge mit Nummer in (abNr, bisNr], aufsteigend, höchstens grenze Stück.
     */
    @Query(value = "SELECT * FROM mail_archiv_eintrag e"
            + " WHERE e.archiv_id = :archivId AND e.geloescht_am IS NULL"
            + " AND e.nr > :abNr AND e.nr <= :bisNr ORDER BY e.nr LIMIT :grenze",
            nativeQuery = true)
    List<MailArchivEintrag> lebendeAb(@Param("archivId") long archivId,
            @Param("abNr") long abNr, @Param("bisNr") long bisNr, @Param("grenze") int grenze);

    /**
     * coalesce turns the null sum of an empty or fully deleted archive into 0, which the primitive
     * long return requires. Only live entries count.
     */
    @Query("select coalesce(sum(e.groesse), 0) from MailArchivEintrag e"
            + " where e.archivId = :archivId and e.geloeschtAm is null")
    long groesse(@Param("archivId") Long archivId);

    /**
     * Also considers soft-deleted entries, because deletion does not blank zeit; null for an
     * archive without rows.
     */
    @Query("select max(e.zeit) from MailArchivEintrag e where e.archivId = :archivId")
    Instant letzterEingang(@Param("archivId") Long archivId);

    /** Legt einen Bezug an; ein bereits vorhandener bleibt unverändert. */
    @Modifying
    @Query(value = "INSERT INTO mail_archiv_bezug (eintrag_id, adresse, mailbox_id, richtung)"
            + " VALUES (:eintragId, :adresse, :mailboxId, :richtung)"
            + " ON CONFLICT DO NOTHING",
            nativeQuery = true)
    void bezugAnlegen(@Param("eintragId") long eintragId, @Param("adresse") String adresse,
            @Param("mailboxId") Long mailboxId, @Param("richtung") String richtung);

    /**
     * Verlängert die Frist aller nicht gelöschten Einträge, nie verkürzend: bis zum
     * Jahresende oder taggenau um die Jahre, gerechnet ab dem Eingangstag in der Zeitzone.
     */
    @Modifying
    @Query(value = "UPDATE mail_archiv_eintrag SET aufbewahren_bis = neu.bis"
            + " FROM ( SELECT id, CASE WHEN :jahresende"
            + "   THEN make_date(extract(year FROM zeit AT TIME ZONE :zone)::int + :jahre, 12, 31)"
            + "   ELSE ((zeit AT TIME ZONE :zone)::date + make_interval(years => :jahre))::date END"
            + " AS bis"
            + " FROM mail_archiv_eintrag WHERE archiv_id = :archivId AND geloescht_am IS NULL) neu"
            + " WHERE mail_archiv_eintrag.id = neu.id"
            + " AND neu.bis > mail_archiv_eintrag.aufbewahren_bis",
            nativeQuery = true)
    int fristVerlaengern(@Param("archivId") long archivId, @Param("jahre") int jahre,
            @Param("jahresende") boolean jahresende, @Param("zone") String zone);

    /** Frühestes Fristende der nicht gelöschten Einträge. */
    @Query("select min(e.aufbewahrenBis) from MailArchivEintrag e"
            + " where e.archivId = :archivId and e.geloeschtAm is null")
    LocalDate naechstesFristende(@Param("archivId") Long archivId);

    /** Einträge mit abgelaufener Frist, die unter keine Sperre fallen. */
    @Query(value = "SELECT * FROM mail_archiv_eintrag e"
            + " WHERE e.archiv_id = :archivId AND e.geloescht_am IS NULL"
            + " AND e.aufbewahren_bis < :stichtag AND NOT " + GESPERRT
            + " ORDER BY e.nr LIMIT :grenze", nativeQuery = true)
    List<MailArchivEintrag> faellige(@Param("archivId") long archivId,
            @Param("stichtag") LocalDate stichtag, @Param("grenze") int grenze);

    /** Anzahl der Einträge mit abgelaufener Frist, die unter keine Sperre fallen. */
    @Query(value = "SELECT count(*) FROM mail_archiv_eintrag e"
            + " WHERE e.archiv_id = :archivId AND e.geloescht_am IS NULL"
            + " AND e.aufbewahren_bis < :stichtag AND NOT " + GESPERRT, nativeQuery = true)
    long faelligeZahl(@Param("archivId") long archivId,
            @Param("stichtag") LocalDate stichtag);

    /** Anzahl der nicht gelöschten, gesperrten Einträge. */
    @Query(value = "SELECT count(*) FROM mail_archiv_eintrag e"
            + " WHERE e.archiv_id = :archivId AND e.geloescht_am IS NULL AND " + GESPERRT,
            nativeQuery = true)
    long gesperrteZahl(@Param("archivId") long archivId);

    /** Markiert Einträge als gelöscht und leert ihre Metadaten; die Zeile mit ihrer Nummer bleibt. */
    @Modifying
    @Query(value = "UPDATE mail_archiv_eintrag SET geloescht_am = now(), absender = NULL,"
            + " empfaenger = NULL, urspruenglich = NULL, von = NULL, an = NULL, cc = NULL,"
            + " betreff = NULL, message_id = NULL, datum = NULL, anhaenge = NULL, kennung = ''"
            + " WHERE archiv_id = :archivId AND nr IN (:nummern) AND geloescht_am IS NULL",
            nativeQuery = true)
    int alsGeloeschtMarkieren(@Param("archivId") long archivId,
            @Param("nummern") Collection<Long> nummern);

    /**
     * Removes the mail_archiv_bezug rows of the given entries. It does not check geloescht_am,
     * unlike alsGeloeschtMarkieren, so it still works after the entries have been marked. Returns
     * the number of link rows deleted, not the number of entries.
     */
    @Modifying
    @Query(value = "DELETE FROM mail_archiv_bezug WHERE eintrag_id IN"
            + " (SELECT id FROM mail_archiv_eintrag WHERE archiv_id = :archivId AND nr IN (:nummern))",
            nativeQuery = true)
    int bezuegeEntfernen(@Param("archivId") long archivId,
            @Param("nummern") Collection<Long> nummern);

    /** Verlängert die Frist ausgewählter Einträge auf {@code bis}, nie verkürzend. */
    @Modifying
    @Query(value = "UPDATE mail_archiv_eintrag SET aufbewahren_bis = :bis"
            + " WHERE archiv_id = :archivId AND nr IN (:nummern) AND geloescht_am IS NULL"
            + " AND aufbewahren_bis < :bis", nativeQuery = true)
    int einzelnVerlaengern(@Param("archivId") long archivId,
            @Param("nummern") Collection<Long> nummern,
            @Param("bis") LocalDate bis);
}
