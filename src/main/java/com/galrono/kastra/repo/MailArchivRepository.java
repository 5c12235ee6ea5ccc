/*
 * Reads mail archives: the one of a mail domain, those on a node, those that have a node at all
 * (for the regular pull, server fetched with them), and the capturing ones on a node (umfang other
 * than aus, as MailArchiv.isErfasst) for the node state.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.MailArchiv;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MailArchivRepository extends JpaRepository<MailArchiv, Long> {

    /**
     * Empty when the domain has no archive; there is at most one per domain.
     */
    Optional<MailArchiv> findByMailDomainId(Long mailDomainId);

    List<MailArchiv> findByServerId(Long serverId);

    /** Alle Archive mit Node, samt Node. */
    @Query("select a from MailArchiv a join fetch a.server order by a.id")
    List<MailArchiv> findAllMitNode();

    /** Die erfassenden Archive eines Nodes, samt Maildomain. */
    @Query("""
            select a from MailArchiv a left join fetch a.mailDomain
            where a.server.id = :serverId and a.umfang <> 'aus'
            """)
    List<MailArchiv> findErfassendeAuf(@Param("serverId") long serverId);
}
