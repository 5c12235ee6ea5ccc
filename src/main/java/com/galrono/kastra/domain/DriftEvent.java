/*
 * JPA entity for the drift_event table: one managed file on a node that was found changed,
 * missing or not managed by Kastra, and whether it was put back. Rows are only read here (the
 * drift list) and removed by the log cleanup by server_id and detected_at.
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

/** Eine Abweichung einer verwalteten Datei auf einem Node. */
@Entity
@Table(name = "drift_event")
@Getter
@Setter
public class DriftEvent {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "server_id", nullable = false)
    private Long serverId;

    @Column(name = "detected_at", nullable = false)
    private Instant detectedAt = Instant.now();

    @Column(nullable = false)
    private String path;

    /** Die Datei fehlt auf dem Node. */
    @Column(nullable = false)
    private boolean missing = false;

    /** Die Datei liegt dort, ist aber nicht von Kastra verwaltet. */
    @Column(nullable = false)
    private boolean unmanaged = false;

    /** Die Abweichung wurde zurückgesetzt. */
    @Column(nullable = false)
    private boolean corrected = false;

    /** Unterschied zum Sollstand; null, wo keiner vorliegt. */
    private String diff;
}
