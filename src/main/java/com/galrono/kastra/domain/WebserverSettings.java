/*
 * JPA entity for the webserver_settings table: the web server options of one vhost (one row at
 * most per vhost_id). A vhost without a row uses the initial values below; VhostService hands out
 * an unsaved instance with them as the form's defaults.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

/** Webserver-Einstellungen einer Domain. */
@Entity
@Table(name = "webserver_settings")
@Getter
@Setter
public class WebserverSettings {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Owning side of Vhost.webserver. */
    @OneToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "vhost_id", unique = true)
    private Vhost vhost;

    /** Groesste Anfrage, z. B. {@code 64m}; null = automatisch. */
    @Column(name = "max_body_size")
    private String maxBodySize;

    /** Wartezeit auf die Anfrage in Sekunden. */
    @Column(name = "request_timeout", nullable = false)
    private int requestTimeout = 60;

    /** Wartezeit auf die Anwendung in Sekunden. */
    @Column(name = "backend_timeout", nullable = false)
    private int backendTimeout = 60;

    /** Dauer einer offenen Verbindung in Sekunden. */
    @Column(name = "keepalive_timeout", nullable = false)
    private int keepaliveTimeout = 75;

    @Column(nullable = false)
    private boolean gzip = true;

    @Column(nullable = false)
    private boolean autoindex = false;

    @Column(name = "security_headers", nullable = false)
    private boolean securityHeaders = true;

    /** Verfallsdatum statischer Dateien in Tagen; 0 = keines. */
    @Column(name = "static_cache_days", nullable = false)
    private int staticCacheDays = 30;

    /** Punktdateien ausliefern. */
    @Column(name = "dotfiles_open", nullable = false)
    private boolean dotfilesOpen = false;

    /** Punktdateien, die trotzdem ausgeliefert werden. */
    @Column(name = "dotfile_exceptions", columnDefinition = "text[]", nullable = false)
    private String[] dotfileExceptions = new String[0];

    @Column(name = "robots_noindex", nullable = false)
    private boolean robotsNoindex = false;

    @Column(name = "robots_nofollow", nullable = false)
    private boolean robotsNofollow = false;

    @Column(name = "updated_at")
    private Instant updatedAt;
}
