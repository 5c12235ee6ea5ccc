/*
 * JPA entity for the kastra_update table: the panel-wide settings and last check of Kastra's own
 * updates, kept in a single row with id 1. Callers read it with findById((short) 1) and fall back
 * to a new instance, whose field defaults then apply. The node agents update themselves from
 * repoUrl and channel only when a signing key is stored.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** Einstellungen und Stand der Kastra-Updates (eine Zeile, Id 1). */
@Entity
@Table(name = "kastra_update")
@Getter
@Setter
public class KastraUpdate {

    @Id
    private Short id = 1;

    /** Paketquelle der Kastra-Fassungen. */
    @Column(name = "repo_url")
    private String repoUrl;

    @Column(nullable = false)
    private String channel = "stable";

    /** Öffentlicher Schlüssel, mit dem die Fassungen signiert sind. */
    @Column(name = "signing_key")
    private String signingKey;

    /** Updates im Wartungsfenster von selbst starten. */
    @Column(name = "auto_enabled", nullable = false)
    private boolean autoEnabled = false;

    /** Wochentage des Fensters (mon, tue, ...); leer = jeder Tag. */
    @Column(name = "window_days", columnDefinition = "text[]", nullable = false)
    private String[] windowDays = new String[0];

    /** Beginn des einstündigen Fensters, HH:MM. */
    @Column(name = "window_start", nullable = false)
    private String windowStart = "03:00";

    /** Zuletzt gefundene Fassung; null = keine neuere. */
    @Column(name = "available_version")
    private String availableVersion;

    /** Fehler der letzten Versionsabfrage; null = keiner. */
    @Column(name = "check_error")
    private String checkError;
}
