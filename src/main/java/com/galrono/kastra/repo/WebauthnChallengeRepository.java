/*
 * Deletes expired WebAuthn challenges in one statement and returns how many were removed; the
 * caller runs it inside a transaction.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.WebauthnChallenge;

import java.time.Instant;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface WebauthnChallengeRepository extends JpaRepository<WebauthnChallenge, Long> {

    /** Loescht die Anforderungen, deren Ablauf vor {@code now} liegt. */
    @Modifying
    @Query("delete from WebauthnChallenge c where c.expiresAt < :now")
    int deleteExpired(@Param("now") Instant now);
}
