/*
 * Maps one row of the server table with JPA, holding a host's identity, its last reported
 * inventory and resource figures, a pair of configuration generation counters, and many host
 * settings, each with a default that a new instance starts with. Lombok generates a getter and
 * setter for every field, so callers read and write the columns directly and Hibernate saves the
 * changes. Settings that are stored as arrays map to PostgreSQL text[] columns. The role names are
 * kept in the server_role table, keyed by server_id, and are loaded with the row. Online state is
 * worked out from the status string rather than stored in a column of its own.
 */
package com.galrono.kastra.domain;

import com.galrono.kastra.util.GeheimnisConverter;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;

/** A managed server, its reported inventory, and its settings. */
@Getter
@Setter
@Entity
@Table(name = "server")
public class Server {

    /**
     * The database identity column assigns the value on insert, so it stays null on an instance
     * that has not yet been persisted.
     */
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The column is declared non-null and unique, so two rows with the same hostname are rejected
     * wherever the schema enforces that constraint.
     */
    @Column(nullable = false, unique = true)
    private String hostname;

    private String label;

    // e.g. PENDING, ONLINE
    @Column(nullable = false)
    private String status = "PENDING";

    /**
     * The inventory fields use boxed or nullable types, so a value the host has not reported stays
     * null instead of reading as zero.
     */
    @Column(name = "agent_version")
    private String agentVersion;

    @Column(name = "os_id")
    private String osId;

    @Column(name = "os_version")
    private String osVersion;

    private String kernel;

    private String architecture;

    @Column(name = "cpu_cores")
    private Integer cpuCores;

    @Column(name = "memory_total_bytes")
    private Long memoryTotalBytes;

    @Column(name = "www_filesystem")
    private String wwwFilesystem;

    @Column(name = "cert_fingerprint")
    private String certFingerprint;

    @Column(name = "enrolled_at")
    private Instant enrolledAt;

    @Column(name = "last_seen")
    private Instant lastSeen;

    // --- last reported resources ---
    private Double load1;

    /**
     * These are sizes in bytes as the names state, held in Long so that a missing reading is null
     * rather than 0.
     */
    @Column(name = "memory_available_bytes")
    private Long memoryAvailableBytes;

    @Column(name = "disk_total_bytes")
    private Long diskTotalBytes;

    @Column(name = "disk_free_bytes")
    private Long diskFreeBytes;

    @Column(name = "swap_total_bytes")
    private Long swapTotalBytes;

    @Column(name = "oom_kills")
    private Long oomKills;

    // --- configuration ---
    @Column(name = "applied_generation", nullable = false)
    private long appliedGeneration = 0;

    /**
     * Both generation counters are primitive long values in NOT NULL columns that start at 0, so
     * neither can ever be null.
     */
    @Column(name = "desired_generation", nullable = false)
    private long desiredGeneration = 0;

    // --- managed host settings ---
    @Column(name = "firewall_enabled", nullable = false)
    private boolean firewallEnabled = false;

    @Column(name = "updates_enabled", nullable = false)
    private boolean updatesEnabled = true;

    // Whether Kastra updates are enabled.
    @Column(name = "kastra_update_enabled", nullable = false)
    private boolean kastraUpdateEnabled = true;

    /**
     * Automatic reboot is off by default, and rebootDays starts as an empty array rather than
     * null.
     */
    @Column(name = "reboot_auto", nullable = false)
    private boolean rebootAuto = false;

    // Weekdays for automatic reboots
    @Column(name = "reboot_days", columnDefinition = "text[]")
    private String[] rebootDays = new String[0];

    // HH:MM
    @Column(name = "reboot_start", nullable = false)
    private String rebootStart = "03:30";

    /**
     * Taken with the default rebootStart of 03:30, the default of 60 minutes reaches 04:30 if the
     * window is counted from the start time.
     */
    @Column(name = "reboot_window_minutes", nullable = false)
    private int rebootWindowMinutes = 60;

    /**
     * Runtime versions are stored as free text, and nothing in this class validates their format.
     */
    @Column(name = "default_php_version", nullable = false)
    private String defaultPhpVersion = "8.3";

    @Column(name = "default_node_version", nullable = false)
    private String defaultNodeVersion = "22";

    // --- antivirus ---
    @Column(name = "av_enabled", nullable = false)
    private boolean avEnabled = false;

    @Column(name = "av_extra_signatures", nullable = false)
    private boolean avExtraSignatures = false;

    @Column(name = "av_mail_scan", nullable = false)
    private boolean avMailScan = true;

    // --- log rotation ---
    @Column(name = "log_rotate_enabled", nullable = false)
    private boolean logRotateEnabled = true;

    /**
     * The retention periods are plain int values in NOT NULL columns, so each always has a number
     * and falls back to its default on new rows.
     */
    @Column(name = "log_keep_days", nullable = false)
    private int logKeepDays = 30;

    @Column(name = "log_compress", nullable = false)
    private boolean logCompress = true;

    @Column(name = "log_max_mb", nullable = false)
    private int logMaxMb = 256;

    // --- other file retention ---
    @Column(name = "journal_keep_days", nullable = false)
    private int journalKeepDays = 30;

    @Column(name = "wildfly_keep_days", nullable = false)
    private int wildflyKeepDays = 30;

    @Column(name = "job_keep_days", nullable = false)
    private int jobKeepDays = 90;

    // --- AppArmor ---
    @Column(name = "apparmor_enabled", nullable = false)
    private boolean apparmorEnabled = false;

    // "complain" or "enforce"
    @Column(name = "apparmor_mode", nullable = false)
    private String apparmorMode = "complain";

    /** The server's WireGuard config, stored through the GeheimnisConverter. */
    @Convert(converter = GeheimnisConverter.class)
    @Column(name = "wireguard_config")
    private String wireguardConfig;

    // --- firewall extras ---
    @Column(name = "firewall_restrict_management", nullable = false)
    private boolean firewallRestrictManagement = false;

    @Column(name = "crowdsec_enabled", nullable = false)
    private boolean crowdsecEnabled = false;

    // --- mail ---
    @Column(name = "mail_enabled", nullable = false)
    private boolean mailEnabled = false;

    @Column(name = "mail_hostname")
    private String mailHostname;

    @Column(name = "webmail_php_version")
    private String webmailPhpVersion;

    /** Mailbox key; read-only in this entity. */
    @Column(name = "postfach_schluessel", insertable = false, updatable = false)
    private String postfachSchluessel;

    // --- spam thresholds ---
    @Column(name = "spam_greylist")
    private Double spamGreylist = 4.0;

    /**
     * Only spamJunk is a primitive double, so it always has a value. spamGreylist and spamReject
     * are boxed Double fields that can be set to null. The defaults rise in order: 4.0, then 6.0,
     * then 15.0.
     */
    @Column(name = "spam_junk", nullable = false)
    private double spamJunk = 6.0;

    @Column(name = "spam_reject")
    private Double spamReject = 15.0;

    @Column(name = "mail_nachricht_max_mb", nullable = false)
    private int mailNachrichtMaxMb = 50;

    // --- web (Apache) ---
    @Column(name = "apache_modules", columnDefinition = "text[]")
    private String[] apacheModules = {"headers", "expires", "deflate"};

    @Column(name = "ftp_enabled", nullable = false)
    private boolean ftpEnabled = false;

    @Column(name = "http2_enabled", nullable = false)
    private boolean http2Enabled = true;

    // --- DNS ---
    @Column(name = "ns_names", columnDefinition = "text[]")
    private String[] nsNames = new String[0];

    @Column(name = "dns_listen", columnDefinition = "text[]")
    private String[] dnsListen = new String[0];

    // Host addresses
    @Column(columnDefinition = "text[]")
    private String[] ipv4 = new String[0];

    /**
     * The array fields start as empty arrays, but their columns are nullable except for
     * containerSubnets, so a setter can still store null. The Lombok getters return the array
     * itself, so editing its elements changes the entity.
     */
    @Column(columnDefinition = "text[]")
    private String[] ipv6 = new String[0];

    // Addresses used for DNS
    @Column(name = "dns_ipv4")
    private String dnsIpv4;

    @Column(name = "dns_ipv6")
    private String dnsIpv6;

    // --- containers ---
    /** Container subnets. */
    @Column(name = "container_subnets", columnDefinition = "text[]", nullable = false)
    private String[] containerSubnets = new String[0];

    // --- database ---
    /** Path of the MariaDB socket. */
    @Column(name = "mariadb_socket")
    private String mariadbSocket;

    /** Raw JSONB blob. */
    @JdbcTypeCode(org.hibernate.type.SqlTypes.JSON)
    @Column(name = "facts", nullable = false, columnDefinition = "jsonb")
    private String facts = "{}";

    /**
     * The roles are fetched eagerly with the server, so they can be read after the persistence
     * session closes. The LinkedHashSet drops duplicate names and keeps insertion order in memory.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "server_role", joinColumns = @JoinColumn(name = "server_id"))
    @Column(name = "role")
    private Set<String> roles = new LinkedHashSet<>();

    /**
     * Hibernate never writes this column because it is neither insertable nor updatable, so its
     * value comes from the database. On a newly persisted instance it stays null until the row is
     * read back.
     */
    @Column(name = "created_at", insertable = false, updatable = false)
    private Instant createdAt;

    /**
     * The comparison is exact and case-sensitive, and it is written as "ONLINE".equals(status) so
     * that a null status gives false instead of throwing. PENDING, online and null all return
     * false.
     */
    public boolean isOnline() {
        return "ONLINE".equals(status);
    }
}
