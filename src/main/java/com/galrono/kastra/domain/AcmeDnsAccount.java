/*
 * JPA entity for the acme_dns_account table: one ACME-DNS delegation account. Clients sign in with
 * the UUID user name and a key whose SHA-256 hex is kept in passwordHash; the UUID subdomain names
 * the TXT entry the account may write, and allowFrom limits the sender addresses (empty = any).
 * The account belongs to the vhost whose challenge it serves, so it goes with that domain.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/** Ein ACME-DNS-Konto: Zugang fuer das Setzen des Challenge-TXT-Eintrags einer Domain. */
@Entity
@Table(name = "acme_dns_account")
@Getter
@Setter
public class AcmeDnsAccount {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Die Domain, fuer deren Zertifikat das Konto angelegt wurde. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    /** Anmeldename (UUID), wie ihn der ACME-Client im Header schickt. */
    @Column(nullable = false, unique = true)
    private UUID username;

    /** SHA-256 (hex) des Schluessels; der Schluessel selbst wird nie gespeichert. */
    @Column(name = "password_hash", nullable = false)
    private String passwordHash;

    /** Subdomain (UUID) unter der ACME-Zone, deren TXT-Eintrag das Konto setzt. */
    @Column(nullable = false, unique = true)
    private UUID subdomain;

    /** Erlaubte Absender (IP oder CIDR); leer = jede Adresse. */
    @Column(name = "allow_from", columnDefinition = "text[]", nullable = false)
    private String[] allowFrom = new String[0];

    /** Ein gesperrtes Konto wird wie ein unbekanntes abgewiesen. */
    @Column(nullable = false)
    private boolean disabled = false;

    @Column(name = "created_at", insertable = false, updatable = false)
    private Instant createdAt;
}
