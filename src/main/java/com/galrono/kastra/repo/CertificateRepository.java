/*
 * Looks up certificates, which are tied to a vhost, a mail domain or a server according to their
 * scope, by owner, by end of validity or by who may see them. The visibility query uses left joins
 * from vhost through subscription and customer to the reseller user. Admin=true sees everything;
 * anyone else sees a certificate only when the reseller user or customer id matches, so
 * certificates without a vhost are visible to admins alone.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.Certificate;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CertificateRepository extends JpaRepository<Certificate, Long> {

    /**
     * At most one certificate per vhost and scope is expected. Spring Data returns an empty
     * Optional when none matches and throws when several do.
     */
    Optional<Certificate> findByVhostIdAndScope(Long vhostId, String scope);

    /**
     * Vhost-Zertifikate der Vhosts mit den übergebenen Hostnamen, samt Vhost und Subscription.
     */
    @Query("""
            select c from Certificate c
            join fetch c.vhost v
            join fetch v.subscription
            where c.scope = 'vhost' and v.hostname in :hostnames
            """)
    List<Certificate> findByVhostHostnames(@Param("hostnames") Collection<String> hostnames);

    /**
     * Unlike the scoped lookup, returns every certificate of the vhost whatever its scope.
     */
    List<Certificate> findByVhostId(Long vhostId);

    /**
     * The path through vhost, subscription and server is an inner join, so certificates without a
     * vhost never appear here.
     */
    @Query("""
            select c from Certificate c
            where c.vhost.subscription.server.id = :serverId
            """)
    List<Certificate> findByServerId(@Param("serverId") Long serverId);

    /** Zertifikate, deren Laufzeit vor dem übergebenen Zeitpunkt endet. */
    List<Certificate> findByNotAfterBefore(Instant notAfter);

    /**
     * Unpaged, so the whole scope loads at once.
     */
    List<Certificate> findByScope(String scope);

    /**
     * Same single-result rule as the vhost lookup: several matches throw.
     */
    Optional<Certificate> findByScopeAndMailDomainId(String scope, Long mailDomainId);

    /**
     * Same single-result rule for the server scope.
     */
    Optional<Certificate> findByScopeAndServerId(String scope, Long serverId);

    /**
     * Sichtbarkeitsgefilterte Zertifikate: Admins sehen alle, sonst über Reseller
     * oder Kunde der Subscription des Vhosts.
     */
    @EntityGraph(attributePaths = "vhost")
    @Query("""
            select c from Certificate c
            left join c.vhost cv
            left join cv.subscription cs
            left join cs.customer cc
            left join cc.resellerUser cr
            where (:admin = true
                   or (:resellerId is not null and cr.id = :resellerId)
                   or (:customerId is not null and cc.id = :customerId))
            """)
    Page<Certificate> findSichtbar(@Param("admin") boolean admin,
                                   @Param("resellerId") Long resellerId,
                                   @Param("customerId") Long customerId,
                                   Pageable pageable);
}
