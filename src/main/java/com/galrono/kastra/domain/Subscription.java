/*
 * JPA entity for the subscription table: one hosting account of a customer on one node, with its
 * Unix user and home directory. The resource limits are nullable overrides; a null value means the
 * plan's value applies (NodeStateBuilder falls back to the plan, then to a fixed default). Node,
 * plan and customer are lazy references, and JPQL elsewhere walks them
 * (s.server.id, s.customer.resellerUser.id).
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

import lombok.Getter;
import lombok.Setter;

/**
 * Eine Subscription (Webspace) eines Kunden auf einem Node.
 *
 * <p>Die Grenzwerte sind eigene Werte der Subscription; {@code null} heisst: der Wert des
 * Tarifs gilt.
 */
@Entity
@Table(name = "subscription")
@Getter
@Setter
public class Subscription {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Node, auf dem die Subscription liegt; null = noch keinem zugewiesen. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "server_id")
    private Server server;

    /** Kunde, dem die Subscription gehoert. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_id")
    private Customer customer;

    /** Tarif der Subscription; null = ohne Tarif. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "plan_id")
    private Plan plan;

    @Column(nullable = false)
    private String name;

    /** Unix-Benutzer des Webspace. */
    @Column(name = "unix_user", nullable = false)
    private String unixUser;

    /** Arbeitsverzeichnis, z. B. {@code /var/www/u1}. */
    @Column(name = "home_dir", nullable = false)
    private String homeDir;

    /** Unix-IDs; null, solange der Node keine vergeben hat. */
    private Integer uid;

    private Integer gid;

    /** Gesperrte Subscription. */
    @Column(nullable = false)
    private boolean suspended = false;

    // Sent as a plain int to the node, so the column is NOT NULL; 0 = no own Redis limit.
    @Column(name = "redis_max_memory_mb", nullable = false)
    private int redisMaxMemoryMb = 0;

    // --- eigene Grenzwerte (null = Wert des Tarifs) ---
    @Column(name = "disk_quota_bytes")
    private Long diskQuotaBytes;

    @Column(name = "memory_max")
    private String memoryMax;

    @Column(name = "cpu_quota")
    private String cpuQuota;

    @Column(name = "io_weight")
    private Integer ioWeight;

    @Column(name = "tasks_max")
    private Integer tasksMax;
}
