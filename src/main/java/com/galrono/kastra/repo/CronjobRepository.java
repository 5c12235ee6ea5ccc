/*
 * Reads the cronjobs of a subscription.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.Cronjob;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CronjobRepository extends JpaRepository<Cronjob, Long> {

    /** Cronjobs einer Subscription. */
    List<Cronjob> findBySubscriptionId(Long subscriptionId);
}
