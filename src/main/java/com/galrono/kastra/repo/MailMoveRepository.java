/*
 * Lists the mail moves of a mail domain. It also finds moves away from a server that are switched
 * over but whose source side is not yet cleaned, oldest first by id.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.MailMove;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MailMoveRepository extends JpaRepository<MailMove, Long> {

    /**
     * Highest id first, so the latest move of the domain comes first.
     */
    List<MailMove> findByMailDomainIdOrderByIdDesc(Long mailDomainId);

    /**
     * Umgestellte Umzüge von diesem Server, deren Quellseite noch nicht bereinigt ist.
     */
    @Query("select m from MailMove m where m.sourceServerId = :serverId and m.umgestelltAt is not null and m.sourceCleaned = false order by m.id")
    List<MailMove> nachsendendeVon(@Param("serverId") Long serverId);
}
