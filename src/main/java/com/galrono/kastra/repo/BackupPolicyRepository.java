/*
 * Reads backup policies: the one of a subscription, and every enabled one whose subscription sits
 * on a node, with subscription and node loaded for the scheduler.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.BackupPolicy;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface BackupPolicyRepository extends JpaRepository<BackupPolicy, Long> {

    /** Empty when the subscription has no backup set up. */
    Optional<BackupPolicy> findBySubscriptionId(Long subscriptionId);

    /**
     * Eingeschaltete Regeln, deren Subscription auf einem Node liegt. Subscription und Node werden
     * mitgeladen, weil der Zeitplan sie ohne Transaktion liest.
     */
    @Query("""
            select p from BackupPolicy p
            join fetch p.subscription s
            join fetch s.server
            where p.enabled = true
            order by p.id
            """)
    List<BackupPolicy> findEingeschalteteMitNode();
}
