/*
 * JPA entity for the plan table: a hosting plan (Tarif) of an organization. It holds the resource
 * limits that subscriptions take over unless they set their own (disk quota, systemd memory and
 * CPU limits, I/O weight, task count) and the quotas checked when domains, databases and mailboxes
 * are added. A new plan starts with the same values the node state uses for a subscription
 * without a plan; traffic 0 means no traffic limit. The name is unique within the organization.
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

/** Ein Tarif mit Grenzen und Kontingenten. */
@Entity
@Table(name = "plan")
@Getter
@Setter
public class Plan {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "organization_id")
    private Organization organization;

    @Column(nullable = false)
    private String name;

    /** Speicherquota in Bytes (10 GiB). */
    @Column(name = "disk_quota_bytes", nullable = false)
    private long diskQuotaBytes = 10_737_418_240L;

    /** systemd MemoryMax, z. B. 2G. */
    @Column(name = "memory_max", nullable = false)
    private String memoryMax = "2G";

    /** systemd CPUQuota, z. B. 100%. */
    @Column(name = "cpu_quota", nullable = false)
    private String cpuQuota = "100%";

    /** systemd IOWeight, 1 bis 10000. */
    @Column(name = "io_weight", nullable = false)
    private int ioWeight = 50;

    /** systemd TasksMax. */
    @Column(name = "tasks_max", nullable = false)
    private int tasksMax = 200;

    /** Traffic je Monat in Bytes; 0 = keine Grenze. */
    @Column(name = "traffic_bytes", nullable = false)
    private long trafficBytes = 0;

    @Column(name = "max_domains", nullable = false)
    private int maxDomains = 10;

    @Column(name = "max_databases", nullable = false)
    private int maxDatabases = 10;

    @Column(name = "max_mailboxes", nullable = false)
    private int maxMailboxes = 50;
}
