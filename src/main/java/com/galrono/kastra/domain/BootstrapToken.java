/*
 * JPA entity for the bootstrap_token table: a one-time enrollment token for a new node. Only the
 * SHA-256 hex of the token is stored. A token counts as open while usedAt is null and expiresAt
 * lies in the future; enrolling sets usedAt.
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

/** Ein Bootstrap-Token fuer die Anmeldung eines neuen Nodes. */
@Entity
@Table(name = "bootstrap_token")
@Getter
@Setter
public class BootstrapToken {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** SHA-256 (hex) des Tokens. */
    @Column(name = "token_hash", nullable = false, unique = true)
    private String tokenHash;

    /** Vorgesehener Hostname des Nodes. */
    private String hostname;

    /** Rollen, die der Node bei der Anmeldung erhaelt. */
    @Column(columnDefinition = "text[]", nullable = false)
    private String[] roles = new String[0];

    @Column(name = "expires_at", nullable = false)
    private Instant expiresAt;

    /** Zeitpunkt der Einloesung; null = noch offen. */
    @Column(name = "used_at")
    private Instant usedAt;

    @Column(name = "created_at", insertable = false, updatable = false)
    private Instant createdAt;
}
