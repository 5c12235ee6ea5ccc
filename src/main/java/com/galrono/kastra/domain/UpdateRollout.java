/*
 * JPA entity for the update_rollout table: one rollout of a Kastra version over the nodes. Only
 * one rollout runs at a time; its steps per node are UpdateRolloutNode rows keyed by rollout_id.
 * startedAt is filled by the database.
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

/** Ein Rollout einer Kastra-Fassung auf die Nodes. */
@Entity
@Table(name = "update_rollout")
@Getter
@Setter
public class UpdateRollout {

    public static final String RUNNING = "RUNNING";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Die ausgerollte Fassung. */
    @Column(nullable = false)
    private String version;

    /** RUNNING, solange der Rollout laeuft. */
    @Column(nullable = false)
    private String status = RUNNING;

    /** Wer den Rollout gestartet hat ("system" im Wartungsfenster). */
    @Column(name = "started_by")
    private String startedBy;

    @Column(name = "started_at", insertable = false, updatable = false)
    private Instant startedAt;

    @Column(name = "finished_at")
    private Instant finishedAt;
}
