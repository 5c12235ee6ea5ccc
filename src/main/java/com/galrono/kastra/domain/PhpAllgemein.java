/*
 * JPA entity for the php_allgemein table: the server-wide PHP defaults that every vhost inherits
 * where its own PhpSettings leave a value null. There is a single row with id 1; when it is
 * missing, callers use a new instance, so the field initialisers are the effective defaults and
 * every value is non-null.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** Server-weiter PHP-Standard; einzige Zeile mit Id 1. */
@Entity
@Table(name = "php_allgemein")
@Getter
@Setter
public class PhpAllgemein {

    /**
     * Assigned by hand rather than generated, so every instance points at the same single row with
     * id 1.
     */
    @Id
    private Short id = 1;

    /**
     * PHP size notation: 256M means 256 megabytes. It is kept as text so that suffixes such as K,
     * M or G keep their meaning.
     */
    @Column(name = "memory_limit", nullable = false)
    private String memoryLimit = "256M";

    /**
     * In seconds: with 30, PHP stops a script after 30 seconds of execution time.
     */
    @Column(name = "max_execution_time", nullable = false)
    private int maxExecutionTime = 30;

    @Column(name = "upload_max_filesize", nullable = false)
    private String uploadMaxFilesize = "64M";

    /**
     * Limits the whole request body, so together with uploadMaxFilesize it bounds what a single
     * form upload can carry.
     */
    @Column(name = "post_max_size", nullable = false)
    private String postMaxSize = "64M";

    @Column(name = "max_input_time", nullable = false)
    private int maxInputTime = 60;

    @Column(name = "max_input_vars", nullable = false)
    private int maxInputVars = 1000;

    @Column(name = "max_file_uploads", nullable = false)
    private int maxFileUploads = 20;

    @Column(name = "display_errors", nullable = false)
    private boolean displayErrors = false;

    @Column(name = "error_reporting", nullable = false)
    private String errorReporting = "E_ALL & ~E_DEPRECATED & ~E_STRICT";

    @Column(name = "default_charset", nullable = false)
    private String defaultCharset = "UTF-8";

    @Column(nullable = false)
    private String timezone = "Europe/Berlin";

    /**
     * With ondemand, workers start only when requests arrive and end after pmProcessIdleTimeout
     * seconds idle. The start and spare counts below take effect only when pm is dynamic.
     */
    @Column(nullable = false)
    private String pm = "ondemand";

    /**
     * Upper limit of PHP-FPM workers in the pool under every pm mode.
     */
    @Column(name = "pm_max_children", nullable = false)
    private int pmMaxChildren = 10;

    @Column(name = "pm_start_servers", nullable = false)
    private int pmStartServers = 2;

    @Column(name = "pm_min_spare", nullable = false)
    private int pmMinSpare = 1;

    @Column(name = "pm_max_spare", nullable = false)
    private int pmMaxSpare = 3;

    /**
     * After 500 requests a worker is replaced, which bounds memory growth. A value of 0 would keep
     * workers indefinitely.
     */
    @Column(name = "pm_max_requests", nullable = false)
    private int pmMaxRequests = 500;

    @Column(name = "pm_process_idle_timeout", nullable = false)
    private int pmProcessIdleTimeout = 10;

    // 0 = kein Abbruch / kein Slowlog, wie bei PHP-FPM.
    @Column(name = "request_terminate_timeout", nullable = false)
    private int requestTerminateTimeout = 0;

    @Column(name = "request_slowlog_timeout", nullable = false)
    private int requestSlowlogTimeout = 0;

    @Column(name = "session_cookie_secure", nullable = false)
    private boolean sessionCookieSecure = true;

    @Column(name = "session_cookie_httponly", nullable = false)
    private boolean sessionCookieHttponly = true;

    /**
     * With Lax, the browser sends the session cookie on top-level navigation but not on cross-site
     * subrequests.
     */
    @Column(name = "session_cookie_samesite", nullable = false)
    private String sessionCookieSamesite = "Lax";

    @Column(name = "session_use_strict_mode", nullable = false)
    private boolean sessionUseStrictMode = true;

    /**
     * In seconds: with 1440, session data idle for 24 minutes may be removed by garbage
     * collection.
     */
    @Column(name = "session_gc_maxlifetime", nullable = false)
    private int sessionGcMaxlifetime = 1440;

    @Column(name = "opcache_validate_timestamps", nullable = false)
    private boolean opcacheValidateTimestamps = true;

    /**
     * Seconds between checks of a script's timestamp. It applies only while
     * opcacheValidateTimestamps is true.
     */
    @Column(name = "opcache_revalidate_freq", nullable = false)
    private int opcacheRevalidateFreq = 2;

    /**
     * Megabytes of shared memory for the opcode cache. interned_strings_buffer below is also in
     * megabytes.
     */
    @Column(name = "opcache_memory_consumption", nullable = false)
    private int opcacheMemoryConsumption = 128;

    @Column(name = "opcache_interned_strings_buffer", nullable = false)
    private int opcacheInternedStringsBuffer = 8;

    @Column(name = "opcache_max_accelerated_files", nullable = false)
    private int opcacheMaxAcceleratedFiles = 10000;

    /** Upload-Fortschritt (session.upload_progress) erlaubt. */
    @Column(name = "upload_progress_erlaubt", nullable = false)
    private boolean uploadProgressErlaubt = false;

    /** Zusaetzliche ini-Zeilen fuer alle Domains. */
    @Column(name = "extra_ini")
    private String extraIni;
}
