/*
 * JPA entity for the firewall_ban_log table: one row per automatic ban of an address on a node.
 * The rows of the last 30 days decide the length of the next ban (4 h, 1 day, 1 week, then
 * permanent); the log cleanup removes old rows by server_id and banned_at.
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

/** Protokollzeile einer automatischen Sperre. */
@Entity
@Table(name = "firewall_ban_log")
@Getter
@Setter
public class FirewallBanLog {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "server_id", nullable = false)
    private long serverId;

    @Column(nullable = false)
    private String address;

    /** Woher die Sperre kam, z. B. panel. */
    private String origin;

    @Column(name = "trigger_name")
    private String triggerName;

    /** Dauer der Sperre in Minuten; null = dauerhaft. */
    private Integer minutes;

    @Column(name = "banned_at", nullable = false, updatable = false)
    private Instant bannedAt = Instant.now();
}
