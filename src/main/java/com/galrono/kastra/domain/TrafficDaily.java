/*
 * JPA entity for the traffic_daily table: the web traffic of one vhost on one day. There is at
 * most one row per vhost and day (unique index); TrafficDailyRepository.nachtragen adds newly
 * collected counters onto it with a native upsert.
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

import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

/** Tagessumme des Verkehrs einer Domain. */
@Entity
@Table(name = "traffic_daily")
@Getter
@Setter
public class TrafficDaily {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    @Column(nullable = false)
    private LocalDate day;

    @Column(name = "bytes_in", nullable = false)
    private long bytesIn = 0;

    @Column(name = "bytes_out", nullable = false)
    private long bytesOut = 0;

    @Column(nullable = false)
    private long requests = 0;
}
