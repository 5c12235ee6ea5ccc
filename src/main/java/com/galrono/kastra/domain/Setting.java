/*
 * JPA entity for the setting table, a plain key/value store for panel-wide settings such as
 * "audit.keepDays". The key is the primary key itself, so a setting is looked up with findById and
 * written again under the same key; native SQL elsewhere upserts the same rows with
 * ON CONFLICT (key).
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

/** Eine Einstellung des Panels unter ihrem Schluessel. */
@Entity
@Table(name = "setting")
@Getter
@Setter
public class Setting {

    /** Der Schluessel, z. B. {@code audit.keepDays}; vom Aufrufer vergeben. */
    @Id
    @Column(name = "key")
    private String key;

    /** Der Wert als Text; null oder leer heisst "Vorgabe". */
    @Column(name = "value")
    private String value;

    /** Zeitpunkt der letzten Aenderung. */
    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;
}
