/*
 * Reads the FTP logins of a subscription, sorted by username.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.FtpUser;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FtpUserRepository extends JpaRepository<FtpUser, Long> {

    List<FtpUser> findBySubscriptionIdOrderByUsername(Long subscriptionId);
}
