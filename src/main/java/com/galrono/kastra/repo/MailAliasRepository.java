/*
 * Reads the aliases of a mail domain sorted by source, or those of every mail domain on a node.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.MailAlias;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MailAliasRepository extends JpaRepository<MailAlias, Long> {

    List<MailAlias> findByMailDomainIdOrderBySource(Long mailDomainId);

    /**
     * Alle Weiterleitungen eines Nodes (über die Mail-Domain), nach Quelle sortiert.
     */
    @Query("""
            select a from MailAlias a
            where a.mailDomain.server.id = :serverId
            order by a.source
            """)
    List<MailAlias> findByServerId(@Param("serverId") Long serverId);
}
