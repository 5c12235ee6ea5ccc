/*
 * JPA entity for the webauthn_challenge table: a pending WebAuthn challenge. The scheduler deletes
 * rows whose expiry has passed (WebauthnChallengeRepository.deleteExpired).
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

/** Eine offene WebAuthn-Anforderung. */
@Entity
@Table(name = "webauthn_challenge")
@Getter
@Setter
public class WebauthnChallenge {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Ablauf der Anforderung. */
    @Column(name = "expires_at", nullable = false)
    private Instant expiresAt;
}
