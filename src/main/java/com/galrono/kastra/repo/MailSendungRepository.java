/*
 * Writes and reads the single shipments of the mail statistics. eintragen is a native upsert: a
 * shipment is one row per node, queue id, direction, own address and counterpart, a repeated
 * event of that pair overwrites status, dsn, reason and last time and adds its attempts. Rows
 * without a queue id are never merged (the unique index skips them). ganzeSendung applies an
 * event without counterpart to every row of the queue id. suchen and zaehlen share one filter:
 * domainModus 0 = the node's rows, 1 = the domain's rows on any node, 2 = the node's rows without
 * domain; '' and false switch a filter off.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.MailSendung;

import java.time.Instant;
import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MailSendungRepository extends JpaRepository<MailSendung, Long> {

    /** Gemeinsamer FROM-/WHERE-Teil von suchen und zaehlen. */
    String FILTER = """
             from MailSendung s
            where s.letzteZeit >= :ab
              and ((:domainModus = 0 and s.serverId = :serverId)
                   or (:domainModus = 1 and s.mailDomainId = :mailDomainId)
                   or (:domainModus = 2 and s.serverId = :serverId and s.mailDomainId is null))
              and (:gescheitert = false or s.status in ('unzustellbar', 'abgewiesen', 'spam'))
              and (:status = '' or s.status = :status)
              and (:richtung = '' or s.richtung = :richtung)
              and (:adresse = '' or locate(:adresse, lower(s.adresse)) > 0
                   or locate(:adresse, lower(s.gegenstelle)) > 0)
              and (:wartend = false or s.kennung in :kennungen)
            """;

    /**
     * Traegt ein Ereignis ein: neue Zeile (erste = letzte Zeit) oder Fortschreibung der
     * Zeile derselben Sendung und Gegenstelle.
     */
    @Modifying
    @Query(value = "INSERT INTO mail_sendung (server_id, mail_domain_id, kennung, richtung, adresse,"
            + " gegenstelle, status, versuche, dsn, grund, erste_zeit, letzte_zeit)"
            + " VALUES (:serverId, :mailDomainId, :kennung, :richtung, :adresse, :gegenstelle,"
            + " :status, :versuche, :dsn, :grund, :zeit, :zeit)"
            + " ON CONFLICT (server_id, kennung, richtung, adresse, gegenstelle) WHERE kennung <> ''"
            + " DO UPDATE SET status = EXCLUDED.status, dsn = EXCLUDED.dsn, grund = EXCLUDED.grund,"
            + " letzte_zeit = EXCLUDED.letzte_zeit, versuche = mail_sendung.versuche + EXCLUDED.versuche",
            nativeQuery = true)
    int eintragen(@Param("serverId") long serverId, @Param("mailDomainId") Long mailDomainId,
                  @Param("kennung") String kennung, @Param("richtung") String richtung,
                  @Param("adresse") String adresse, @Param("gegenstelle") String gegenstelle,
                  @Param("status") String status, @Param("versuche") int versuche,
                  @Param("dsn") String dsn, @Param("grund") String grund, @Param("zeit") Instant zeit);

    /**
     * Setzt Status, DSN, Grund und letzte Zeit aller Zeilen einer Sendung; 0, wenn noch
     * keine eingetragen ist.
     */
    @Modifying
    @Query(value = "UPDATE mail_sendung SET status = :status, dsn = :dsn, grund = :grund, letzte_zeit = :zeit"
            + " WHERE server_id = :serverId AND kennung = :kennung", nativeQuery = true)
    int ganzeSendung(@Param("serverId") long serverId, @Param("kennung") String kennung,
                     @Param("status") String status, @Param("dsn") String dsn,
                     @Param("grund") String grund, @Param("zeit") Instant zeit);

    /** Loescht hoechstens grenze Zeilen, deren letztes Ereignis vor {@code vor} liegt. */
    @Modifying
    @Query(value = "DELETE FROM mail_sendung WHERE ctid IN (SELECT ctid FROM mail_sendung"
            + " WHERE letzte_zeit < :vor LIMIT :grenze)", nativeQuery = true)
    int loescheAeltereAls(@Param("vor") Instant vor, @Param("grenze") int grenze);

    /**
     * Newest first by last time, id breaking ties, so pages neither repeat nor skip rows. The
     * address filter is a lower-case substring of the own address or the counterpart.
     */
    @Query("select s" + FILTER + " order by s.letzteZeit desc, s.id desc")
    List<MailSendung> suchen(@Param("ab") Instant ab, @Param("domainModus") int domainModus,
                             @Param("mailDomainId") long mailDomainId, @Param("serverId") long serverId,
                             @Param("gescheitert") boolean gescheitert, @Param("status") String status,
                             @Param("richtung") String richtung, @Param("adresse") String adresse,
                             @Param("wartend") boolean wartend,
                             @Param("kennungen") Collection<String> kennungen, Pageable page);

    /** Anzahl unter genau den Bedingungen von suchen, ohne Seiten. */
    @Query("select count(s)" + FILTER)
    long zaehlen(@Param("ab") Instant ab, @Param("domainModus") int domainModus,
                 @Param("mailDomainId") long mailDomainId, @Param("serverId") long serverId,
                 @Param("gescheitert") boolean gescheitert, @Param("status") String status,
                 @Param("richtung") String richtung, @Param("adresse") String adresse,
                 @Param("wartend") boolean wartend,
                 @Param("kennungen") Collection<String> kennungen);
}
