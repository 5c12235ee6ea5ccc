/*
 * JPA entity for the restore_test table: one restore test (Probelauf) of a subscription's backup
 * on its node. A new row starts as RUNNING with started_at filled by the database; the result
 * sets SUCCEEDED or FAILED with the restored and expected file and byte counts. Subscription and
 * server are optional so the history outlives them.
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

import org.hibernate.annotations.Generated;

import lombok.Getter;
import lombok.Setter;

/** Ein Probelauf der Wiederherstellung. */
@Entity
@Table(name = "restore_test")
@Getter
@Setter
public class RestoreTest {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "server_id")
    private Server server;

    /** RUNNING, SUCCEEDED oder FAILED. */
    @Column(nullable = false)
    private String status = "RUNNING";

    /** Wer den Lauf ausgeloest hat, "system" fuer den Zeitplan. */
    @Column(name = "triggered_by")
    private String triggeredBy;

    @Column(name = "snapshot_id")
    private String snapshotId;

    /** Zurueckgespielte Dateien und Bytes. */
    @Column(nullable = false)
    private long files = 0;

    @Column(nullable = false)
    private long bytes = 0;

    /** Dateien und Bytes laut Snapshot. */
    @Column(name = "expected_files", nullable = false)
    private long expectedFiles = 0;

    @Column(name = "expected_bytes", nullable = false)
    private long expectedBytes = 0;

    @Column(name = "duration_seconds", nullable = false)
    private double durationSeconds = 0;

    private String error;

    /** Vom Datenbankstandard gefuellt und nach dem Einfuegen zurueckgelesen. */
    @Generated
    @Column(name = "started_at", insertable = false, updatable = false)
    private Instant startedAt;

    @Column(name = "finished_at")
    private Instant finishedAt;
}
