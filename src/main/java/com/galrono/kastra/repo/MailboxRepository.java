/*
 * Reads mailboxes per mail domain or per server and records measured usage. The usage query
 * returns BelegungZeile projections rather than entities.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.Mailbox;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MailboxRepository extends JpaRepository<Mailbox, Long> {

    List<Mailbox> findByMailDomainIdOrderByLocalPart(Long mailDomainId);

    /**
     * Empty when the domain has no box with this local part; several matches throw.
     */
    Optional<Mailbox> findByMailDomainIdAndLocalPart(Long mailDomainId, String localPart);

    /**
     * Alle Postfächer eines Nodes (über die Mail-Domain), nach Local-Part sortiert.
     */
    @Query("""
            select m from Mailbox m
            where m.mailDomain.server.id = :serverId
            order by m.localPart
            """)
    List<Mailbox> findByServerId(@Param("serverId") Long serverId);

    /** Belegung je Postfach eines Nodes samt Domain, als Projektion. */
    @Query("""
            select m.id as id, m.localPart as localPart, d.name as domain, m.belegtBytes as belegtBytes
            from Mailbox m join m.mailDomain d
            where d.server.id = :serverId
            """)
    List<BelegungZeile> belegungJeNode(@Param("serverId") Long serverId);

    /** Schreibt die gemessene Belegung eines Postfachs. */
    @Modifying
    @Query("update Mailbox m set m.belegtBytes = :bytes where m.id = :id")
    int belegungSetzen(@Param("id") Long id, @Param("bytes") long bytes);

    /** Projektion einer Node-Belegungszeile. */
    interface BelegungZeile {
        /**
         * Each getter binds by name to an alias in belegungJeNode, so renaming either side breaks
         * the mapping.
         */
        Long getId();
        String getLocalPart();
        String getDomain();
        /**
         * Holds the value that belegungSetzen writes. That update runs directly in the database
         * and needs a transaction, and Mailbox entities already loaded keep the old figure.
         */
        Long getBelegtBytes();
    }
}
