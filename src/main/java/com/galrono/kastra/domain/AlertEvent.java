/*
 * JPA entity for the alert_event table: one alarm or all-clear. Events of the same alertKey form a
 * history; the newest one tells whether the alarm is still open (resolved = false). createdAt is
 * set when the object is made, so a freshly stored event can be delivered with its time at once.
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

/** Ein Alarm-Ereignis (Alarm oder Entwarnung). */
@Entity
@Table(name = "alert_event")
@Getter
@Setter
public class AlertEvent {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Art des Alarms, z. B. NODE_OFFLINE. */
    @Column(nullable = false)
    private String kind;

    /** Schluessel "ART:ziel"; alle Ereignisse eines Alarms teilen ihn. */
    @Column(name = "alert_key", nullable = false)
    private String alertKey;

    /** "critical" oder "warning". */
    private String severity;

    @Column(nullable = false)
    private String subject;

    private String detail;

    /** true = Entwarnung. */
    @Column(nullable = false)
    private boolean resolved = false;

    // Set in Java rather than by the DB: the sender reads it right after the insert.
    @Column(name = "created_at", nullable = false)
    private Instant createdAt = Instant.now();
}
