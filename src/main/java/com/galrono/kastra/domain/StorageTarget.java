/*
 * JPA entity for the storage_target table: the backup storage of one node (cifs, nfs4, sftp, s3
 * or local), with the fields of every type side by side; the fields of the other types stay null.
 * The credentials callers treat as secrets pass through GeheimnisConverter. status, lastTest and
 * lastError hold the result of the last connection test.
 */
package com.galrono.kastra.domain;

import com.galrono.kastra.util.GeheimnisConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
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

/** Das Sicherungsziel eines Nodes. */
@Entity
@Table(name = "storage_target")
@Getter
@Setter
public class StorageTarget {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "server_id")
    private Server server;

    @Column(nullable = false)
    private String name;

    /** cifs, nfs4, sftp, s3 oder local. */
    @Column(nullable = false)
    private String type;

    // --- cifs / nfs4 / sftp ---
    private String host;

    @Column(name = "share_path")
    private String sharePath;

    private String username;

    @Convert(converter = GeheimnisConverter.class)
    private String password;

    @Column(name = "extra_options")
    private String extraOptions;

    /** Verbindung durch den WireGuard-Tunnel des Nodes. */
    @Column(name = "ueber_tunnel", nullable = false)
    private boolean ueberTunnel = false;

    /** Ablagepfad auf dem Ziel. */
    @Column(name = "ablage_pfad")
    private String ablagePfad;

    // --- sftp ---
    @Convert(converter = GeheimnisConverter.class)
    @Column(name = "ssh_private_key")
    private String sshPrivateKey;

    @Column(name = "ssh_known_host")
    private String sshKnownHost;

    // --- s3 ---
    @Column(name = "s3_endpoint")
    private String s3Endpoint;

    @Column(name = "s3_bucket")
    private String s3Bucket;

    @Convert(converter = GeheimnisConverter.class)
    @Column(name = "s3_access_key")
    private String s3AccessKey;

    @Convert(converter = GeheimnisConverter.class)
    @Column(name = "s3_secret_key")
    private String s3SecretKey;

    // --- letzter Verbindungstest ---
    /** OK, ERROR oder UNTESTED (noch nicht getestet). */
    private String status = "UNTESTED";

    @Column(name = "last_test")
    private Instant lastTest;

    @Column(name = "last_error")
    private String lastError;
}
