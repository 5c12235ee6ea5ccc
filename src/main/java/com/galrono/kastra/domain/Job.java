/*
 * JPA entity for the job table: one piece of long-running work (an apply, a node command, a move)
 * with its progress, outcome and error. Node, subscription and vhost are lazy relations, as the
 * JPQL of JobRepository walks them. commandId ties the job to the agent command that carries it;
 * correlationId is shown with errors so a report can be matched to the log. warnungen counts the
 * WARN lines of the job's log. The job's parameters are kept as JSON.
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
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/** Eine Aufgabe (Job) mit Fortschritt, Ergebnis und Fehlerangaben. */
@Entity
@Table(name = "job")
@Getter
@Setter
public class Job {

    public static final String QUEUED = "QUEUED";
    public static final String RUNNING = "RUNNING";
    public static final String SUCCEEDED = "SUCCEEDED";
    public static final String FAILED = "FAILED";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Art der Aufgabe, z. B. APPLY. */
    @Column(nullable = false)
    private String type;

    @Column(nullable = false)
    private String status = QUEUED;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "server_id")
    private Server server;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    /** Id des Agent-Befehls, der die Aufgabe ausführt. */
    @Column(name = "command_id", unique = true)
    private String commandId;

    @Column(name = "correlation_id")
    private UUID correlationId;

    @JdbcTypeCode(SqlTypes.JSON)
    @Column(nullable = false, columnDefinition = "jsonb")
    private Map<String, String> params = new HashMap<>();

    /** Fortschritt in Prozent. */
    @Column(nullable = false)
    private int progress = 0;

    private String message;

    /** Anzahl der Warnungen im Protokoll. */
    @Column(nullable = false)
    private int warnungen = 0;

    /** Ergebnis, z. B. der Unterschied eines Rollouts. */
    private String result;

    @Column(name = "error_code")
    private String errorCode;

    @Column(name = "error_message")
    private String errorMessage;

    @Column(name = "error_hint")
    private String errorHint;

    @Column(name = "error_detail")
    private String errorDetail;

    /** Set here rather than by the database, so a job answered right after saving shows it. */
    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt = Instant.now();

    @Column(name = "started_at")
    private Instant startedAt;

    @Column(name = "finished_at")
    private Instant finishedAt;
}
