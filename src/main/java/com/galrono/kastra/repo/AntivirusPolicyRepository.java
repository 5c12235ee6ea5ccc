/*
 * Reads virus-scan policies: the one of a subscription, and every enabled one whose subscription
 * sits on a node, with subscription and node loaded for the scheduler.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.AntivirusPolicy;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface AntivirusPolicyRepository extends JpaRepository<AntivirusPolicy, Long> {

    /** Empty when the subscription has no policy yet. */
    Optional<AntivirusPolicy> findBySubscriptionId(Long subscriptionId);

    /**
     * Eingeschaltete Richtlinien, deren Subscription auf einem Node liegt. Subscription und Node
     * werden mitgeladen, weil der Zeitplan sie ohne Transaktion liest.
     */
    @Query("""
            select p from AntivirusPolicy p
            join fetch p.subscription s
            join fetch s.server
            where p.enabled = true
            order by p.id
            """)
    List<AntivirusPolicy> findEingeschalteteMitNode();
}
