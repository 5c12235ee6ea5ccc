/*
 * Reads DNS zones by name, node or owning vhost, all zones with their records, and the zones in the
 * caller's view. Visibility follows subscription, customer and reseller user through left joins:
 * admin=true sees everything, otherwise a zone counts when its customer's reseller user has
 * resellerId or its customer has customerId, so zones without a subscription are admin-only.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.DnsZone;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DnsZoneRepository extends JpaRepository<DnsZone, Long> {

    /** The name is unique; callers pass it canonical, with the trailing dot. */
    Optional<DnsZone> findByName(String name);

    List<DnsZone> findByServerId(Long serverId);

    /** Die Zone, die fuer die Domain angelegt wurde. */
    Optional<DnsZone> findByVhostId(Long vhostId);

    /** Alle Zonen samt ihren Eintraegen. */
    @Query("select distinct z from DnsZone z left join fetch z.records order by z.name")
    List<DnsZone> findAllMitRecords();

    /**
     * Sichtbarkeitsgefilterte Zonen, nach Name; subscriptionId null = alle Subscriptions.
     */
    @EntityGraph(attributePaths = {"server", "subscription", "vhost"})
    @Query("""
            select z from DnsZone z
            left join z.subscription zs
            left join zs.customer zc
            left join zc.resellerUser zr
            where (:subscriptionId is null or zs.id = :subscriptionId)
              and (:admin = true
                   or (:resellerId is not null and zr.id = :resellerId)
                   or (:customerId is not null and zc.id = :customerId))
            order by z.name
            """)
    Page<DnsZone> findSichtbar(@Param("subscriptionId") Long subscriptionId,
                               @Param("admin") boolean admin,
                               @Param("resellerId") Long resellerId,
                               @Param("customerId") Long customerId,
                               Pageable pageable);
}
