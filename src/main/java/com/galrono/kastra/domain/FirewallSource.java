/*
 * JPA entity for the firewall_source table: one address entry of a node's firewall. The kind says
 * what it is: admin (may reach SSH and the panel when management is restricted), blocked (dropped,
 * by hand or automatically) or whitelist (never blocked, also CrowdSec's whitelist). There is one
 * row per node, kind and address. A null expiresAt never expires.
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

/** Ein Adresseintrag der Firewall eines Nodes (Verwaltung, Sperre oder Nie-sperren-Liste). */
@Entity
@Table(name = "firewall_source")
@Getter
@Setter
public class FirewallSource {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "server_id", nullable = false)
    private long serverId;

    /** admin, blocked oder whitelist. */
    @Column(nullable = false)
    private String kind;

    /** Adresse, optional mit Präfixlänge. */
    @Column(nullable = false)
    private String address;

    private String comment;

    // Set only by automatic bans; entries made by hand leave them null.
    private String origin;

    @Column(name = "trigger_name")
    private String triggerName;

    @Column(name = "log_line")
    private String logLine;

    private Integer violations;

    @Column(name = "expires_at")
    private Instant expiresAt;

    /** Set here rather than by the database, so the answer right after saving shows it. */
    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt = Instant.now();
}
