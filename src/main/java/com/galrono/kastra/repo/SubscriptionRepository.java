/*
 * Reads subscriptions per node and per plan, loads a node's subscriptions with plan and server for
 * one desired-state build, and answers two visibility questions: which nodes and which plans the
 * caller's subscriptions use. Visibility follows customer and reseller user through left joins as
 * in JobRepository: admin=true sees everything, otherwise the customer's reseller user must be
 * resellerId or the customer must be customerId.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Subscription;

import java.util.List;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SubscriptionRepository extends JpaRepository<Subscription, Long> {

    List<Subscription> findByServerId(Long serverId);

    List<Subscription> findByPlanId(Long planId);

    /** Anzahl der Subscriptions auf dem Tarif. */
    long countByPlanId(Long planId);

    /**
     * Subscriptions eines Nodes samt Tarif und Server, nach id sortiert.
     */
    @EntityGraph(attributePaths = {"plan", "server"})
    @Query("select s from Subscription s where s.server.id = :serverId order by s.id")
    List<Subscription> findByServerIdMitVerweisen(@Param("serverId") long serverId);

    /**
     * Nodes, auf denen sichtbare Subscriptions liegen; Subscriptions ohne Node fallen weg.
     */
    @Query("""
            select distinct srv from Subscription s
            join s.server srv
            left join s.customer c
            left join c.resellerUser r
            where (:admin = true
                   or (:resellerId is not null and r.id = :resellerId)
                   or (:customerId is not null and c.id = :customerId))
            """)
    List<Server> sichtbareNodes(@Param("admin") boolean admin,
                                @Param("resellerId") Long resellerId,
                                @Param("customerId") Long customerId);

    /**
     * Tarife, die sichtbare Subscriptions nutzen; Subscriptions ohne Tarif fallen weg.
     */
    @Query("""
            select distinct p.id from Subscription s
            join s.plan p
            left join s.customer c
            left join c.resellerUser r
            where (:admin = true
                   or (:resellerId is not null and r.id = :resellerId)
                   or (:customerId is not null and c.id = :customerId))
            """)
    List<Long> sichtbareTarife(@Param("admin") boolean admin,
                               @Param("resellerId") Long resellerId,
                               @Param("customerId") Long customerId);
}
