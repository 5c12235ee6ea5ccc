/*
 * JPA entity for the job_log table: one log line of a job. Lines are read in id order; the log
 * cleanup deletes them by job_id before their jobs.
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

import lombok.Getter;
import lombok.Setter;

/** Eine Protokollzeile einer Aufgabe. */
@Entity
@Table(name = "job_log")
@Getter
@Setter
public class JobLog {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "job_id")
    private Job job;

    @Column(nullable = false)
    private Instant ts = Instant.now();

    /** INFO, WARN oder ERROR. */
    @Column(nullable = false)
    private String severity = "INFO";

    @Column(nullable = false)
    private String text;
}
