/*
 * Stores enrollment tokens and finds one by the SHA-256 hex of the raw token a node presents.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.BootstrapToken;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BootstrapTokenRepository extends JpaRepository<BootstrapToken, Long> {

    /** Used or expired tokens are returned too; the caller checks them. */
    Optional<BootstrapToken> findByTokenHash(String tokenHash);
}
