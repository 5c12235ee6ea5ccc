/*
 * JPA entity for the backup_run table: one backup run on one node. Policy and server are plain id
 * columns, so reading a run loads neither. commandId ties the row to the agent call so progress
 * reports find it; a run starts as RUNNING and ends as SUCCEEDED or FAILED. The progress fields
 * are null while unknown.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/** Ein Sicherungslauf. */
@Entity
@Table(name = "backup_run")
@Getter
@Setter
public class BackupRun {

    public static final String RUNNING = "RUNNING";
    public static final String SUCCEEDED = "SUCCEEDED";
    public static final String FAILED = "FAILED";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "policy_id")
    private Long policyId;

    @Column(name = "server_id")
    private Long serverId;

    @Column(name = "command_id", unique = true)
    private UUID commandId;

    @Column(nullable = false)
    private String status = RUNNING;

    @Column(name = "started_at", nullable = false)
    private Instant startedAt = Instant.now();

    @Column(name = "finished_at")
    private Instant finishedAt;

    @Column(name = "snapshot_id")
    private String snapshotId;

    // The result figures stay null until the run has succeeded.
    @Column(name = "files_new")
    private Long filesNew;

    @Column(name = "files_changed")
    private Long filesChanged;

    @Column(name = "bytes_added")
    private Long bytesAdded;

    /** Ausgabe des Laufs (restic). */
    private String protokoll;

    private String error;

    // --- Fortschritt ---
    @Column(name = "dateien_fertig")
    private Long dateienFertig;

    @Column(name = "dateien_gesamt")
    private Long dateienGesamt;

    @Column(name = "bytes_fertig")
    private Long bytesFertig;

    @Column(name = "bytes_gesamt")
    private Long bytesGesamt;

    @Column(name = "fortschritt_am")
    private Instant fortschrittAm;

    @Column(name = "aktuelle_datei")
    private String aktuelleDatei;
}
