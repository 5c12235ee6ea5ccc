/*
 * JPA entity for the php_settings table: the PHP settings of one vhost. The row shares its primary
 * key with the vhost (vhost_id, through @MapsId), so it is found by the vhost id. Every override
 * is nullable and null means "inherit the server-wide value from PhpAllgemein"; that is why the
 * flags are Boolean with getX getters rather than boolean. Only version, the extra open_basedir
 * paths, the process-start switch and the extra ini lines are set by the panel.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapsId;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** PHP-Einstellungen einer Domain; null erbt den server-weiten Wert. */
@Entity
@Table(name = "php_settings")
@Getter
@Setter
public class PhpSettings {

    /** Gleich der Id des Vhosts. */
    @Id
    private Long id;

    @MapsId
    @OneToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    /** PHP-Fassung; null = Standard des Nodes. */
    private String version;

    @Column(name = "memory_limit")
    private String memoryLimit;

    @Column(name = "max_execution_time")
    private Integer maxExecutionTime;

    @Column(name = "upload_max_filesize")
    private String uploadMaxFilesize;

    @Column(name = "post_max_size")
    private String postMaxSize;

    @Column(name = "max_input_time")
    private Integer maxInputTime;

    @Column(name = "max_input_vars")
    private Integer maxInputVars;

    @Column(name = "max_file_uploads")
    private Integer maxFileUploads;

    @Column(name = "display_errors")
    private Boolean displayErrors;

    @Column(name = "error_reporting")
    private String errorReporting;

    @Column(name = "default_charset")
    private String defaultCharset;

    private String timezone;

    /** Prozessmanager von PHP-FPM (static, dynamic, ondemand). */
    private String pm;

    @Column(name = "pm_max_children")
    private Integer pmMaxChildren;

    @Column(name = "pm_start_servers")
    private Integer pmStartServers;

    @Column(name = "pm_min_spare")
    private Integer pmMinSpare;

    @Column(name = "pm_max_spare")
    private Integer pmMaxSpare;

    @Column(name = "pm_max_requests")
    private Integer pmMaxRequests;

    @Column(name = "pm_process_idle_timeout")
    private Integer pmProcessIdleTimeout;

    @Column(name = "request_terminate_timeout")
    private Integer requestTerminateTimeout;

    @Column(name = "request_slowlog_timeout")
    private Integer requestSlowlogTimeout;

    /** Zusaetzliche Pfade fuer open_basedir, einer je Zeile. */
    @Column(name = "open_basedir_extra")
    private String openBasedirExtra;

    /** proc_open und popen freigegeben. */
    @Column(name = "prozessstart_erlaubt", nullable = false)
    private boolean prozessstartErlaubt = false;

    @Column(name = "session_cookie_secure")
    private Boolean sessionCookieSecure;

    @Column(name = "session_cookie_httponly")
    private Boolean sessionCookieHttponly;

    @Column(name = "session_cookie_samesite")
    private String sessionCookieSamesite;

    @Column(name = "session_use_strict_mode")
    private Boolean sessionUseStrictMode;

    @Column(name = "opcache_validate_timestamps")
    private Boolean opcacheValidateTimestamps;

    @Column(name = "opcache_revalidate_freq")
    private Integer opcacheRevalidateFreq;

    /** Zusaetzliche ini-Zeilen der Domain. */
    @Column(name = "extra_ini")
    private String extraIni;
}
