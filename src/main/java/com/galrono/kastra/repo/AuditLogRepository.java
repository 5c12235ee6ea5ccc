/*
 * Reads audit entries for display: a filtered newest-first list whose criteria each switch off on
 * an empty string, the distinct user names for a filter choice, and every entry sharing one
 * correlation id.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.AuditLog;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface AuditLogRepository extends JpaRepository<AuditLog, Long> {

    /**
     * Only the columns are lower-cased, so benutzer, suche and muster must arrive lower-case, and
     * muster carries its own wildcards with '!' as escape, so the term 50% becomes %50!%%. For
     * ergebnis, 'fehler' matches every result other than OK, and any other non-empty value matches
     * nothing. The id breaks ties between equal timestamps so that pages stay stable.
     */
    @Query("""
        select a from AuditLog a
        where (:benutzer = '' or lower(a.username) = :benutzer)
          and (:ergebnis = ''
               or (:ergebnis = 'ok' and a.result = 'OK')
               or (:ergebnis = 'fehler' and a.result <> 'OK'))
          and a.ts >= :seit
          and (:suche = ''
               or lower(a.action) like :muster escape '!'
               or lower(a.username) like :muster escape '!'
               or lower(a.targetType) like :muster escape '!'
               or lower(a.targetId) like :muster escape '!'
               or lower(a.detail) like :muster escape '!'
               or lower(a.sourceIp) like :muster escape '!')
        order by a.ts desc, a.id desc
        """)
    List<AuditLog> findGefiltert(@Param("benutzer") String benutzer,
                                 @Param("ergebnis") String ergebnis,
                                 @Param("seit") Instant seit,
                                 @Param("suche") String suche,
                                 @Param("muster") String muster,
                                 Pageable limit);

    /**
     * Null user names are left out, and the Pageable caps how many names come back.
     */
    @Query("select distinct a.username from AuditLog a where a.username is not null order by a.username")
    List<String> findBenutzer(Pageable limit);

    List<AuditLog> findByCorrelationId(UUID correlationId);
}
