/*
 * JPA entity for the node_auslastung table: the load samples of one node summed up per hour. Each
 * row holds the number of samples (all and those with a CPU reading), the sums from which hourly
 * means are formed, the hourly maxima and the disk size seen last. The server is kept as a plain
 * id; one row per server and hour.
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

/**
 * Auslastung eines Nodes in einer Stunde. Mittelwerte sind Summe durch Proben
 * (CPU, I/O-Wartezeit und Steal durch die CPU-Proben).
 */
@Entity
@Table(name = "node_auslastung")
@Getter
@Setter
public class NodeAuslastung {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "server_id", nullable = false)
    private Long serverId;

    /** Beginn der Stunde (UTC, volle Stunde). */
    @Column(nullable = false)
    private Instant stunde;

    /** Zahl aller Proben der Stunde. */
    @Column(nullable = false)
    private int proben;

    /** Zahl der Proben mit CPU-Wert. */
    @Column(name = "cpu_proben", nullable = false)
    private int cpuProben;

    @Column(name = "cpu_summe", nullable = false)
    private double cpuSumme;

    @Column(name = "cpu_max", nullable = false)
    private double cpuMax;

    @Column(name = "last_summe", nullable = false)
    private double lastSumme;

    @Column(name = "last_max", nullable = false)
    private double lastMax;

    @Column(name = "ram_summe", nullable = false)
    private double ramSumme;

    @Column(name = "ram_max", nullable = false)
    private double ramMax;

    @Column(name = "iowait_summe", nullable = false)
    private double iowaitSumme;

    @Column(name = "steal_summe", nullable = false)
    private double stealSumme;

    @Column(name = "platte_max", nullable = false)
    private double platteMax;

    /** Groesse der Platte in Bytes, zuletzt gemessen. */
    @Column(name = "platte_gesamt_bytes", nullable = false)
    private long platteGesamtBytes;

    @Column(name = "swap_max_bytes", nullable = false)
    private long swapMaxBytes;
}
