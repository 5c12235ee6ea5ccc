/*
 * JPA entity for the app_user table: one panel login. The roles (ADMIN, RESELLER, CUSTOMER,
 * READONLY) live in the user_role table keyed by user_id and are loaded with the user, because the
 * security context reads them outside any transaction. A customer user points to its customer; a
 * reseller is linked the other way, through customer.reseller_user_id. Only the password hash is
 * stored.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/** Ein Benutzer des Panels mit seinen Rollen. */
@Entity
@Table(name = "app_user")
@Getter
@Setter
public class AppUser {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, unique = true)
    private String username;

    @Column(name = "display_name")
    private String displayName;

    private String email;

    /** Hash des Passworts (BCrypt). */
    @Column(name = "password_hash")
    private String passwordHash;

    /** Der Kunde eines Kunden-Benutzers; null bei Admins und Resellern. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_id")
    private Customer customer;

    /** Rollen ohne Praefix, z. B. ADMIN; eager, weil die Anmeldung sie ausserhalb einer Transaktion liest. */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "user_role", joinColumns = @JoinColumn(name = "user_id"))
    @Column(name = "role")
    private Set<String> roles = new LinkedHashSet<>();

    /** Fehlgeschlagene Anmeldungen seit der letzten erfolgreichen (kastra.security.max-failed-logins). */
    @Column(name = "failed_logins", nullable = false)
    private int failedLogins;

    /** Gesperrt bis zu diesem Zeitpunkt nach zu vielen Fehlversuchen; null = nicht gesperrt. */
    @Column(name = "locked_until")
    private Instant lockedUntil;

    @Column(name = "created_at", insertable = false, updatable = false)
    private Instant createdAt;
}
