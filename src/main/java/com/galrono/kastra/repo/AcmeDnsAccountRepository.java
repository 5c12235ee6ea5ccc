/*
 * Finds ACME-DNS accounts by the UUID user name that clients send with each update.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.AcmeDnsAccount;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AcmeDnsAccountRepository extends JpaRepository<AcmeDnsAccount, Long> {

    /**
     * The user name is unique, so at most one account matches; disabled accounts are returned too
     * and filtered by the caller.
     */
    Optional<AcmeDnsAccount> findByUsername(UUID username);
}
