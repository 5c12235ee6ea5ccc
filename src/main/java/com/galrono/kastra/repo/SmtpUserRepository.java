/*
 * Reads SMTP users per mail domain, per node (through the mail domain's server) and by their full
 * address.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.SmtpUser;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SmtpUserRepository extends JpaRepository<SmtpUser, Long> {

    List<SmtpUser> findByMailDomainIdOrderByUsername(Long mailDomainId);

    /**
     * The username is the full address and unique, so at most one row matches.
     */
    Optional<SmtpUser> findByUsername(String username);

    /** Alle Versandzugaenge eines Nodes (ueber die Mail-Domain). */
    @Query("""
            select u from SmtpUser u
            where u.mailDomain.server.id = :serverId
            order by u.username
            """)
    List<SmtpUser> findByServerId(@Param("serverId") Long serverId);
}
