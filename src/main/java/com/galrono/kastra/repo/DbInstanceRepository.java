/*
 * Reads databases per subscription or per node and counts those of a subscription.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.DbInstance;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DbInstanceRepository extends JpaRepository<DbInstance, Long> {

    List<DbInstance> findBySubscriptionId(Long subscriptionId);

    /** Datenbanken, die auf dem Node liegen. */
    List<DbInstance> findByServerId(Long serverId);

    /** Anzahl der Datenbanken einer Subscription. */
    long countBySubscriptionId(Long subscriptionId);
}
