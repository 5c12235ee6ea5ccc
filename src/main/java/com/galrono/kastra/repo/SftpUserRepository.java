/*
 * Lists the SFTP users of a subscription.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.SftpUser;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SftpUserRepository extends JpaRepository<SftpUser, Long> {

    /** SFTP-Zugaenge einer Subscription. */
    List<SftpUser> findBySubscriptionId(Long subscriptionId);
}
