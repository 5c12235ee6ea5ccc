/*
 * JPA entity for the node_settings table: the Node.js settings of one vhost. The row shares its
 * primary key with the vhost (vhost_id, through @MapsId), so a vhost has at most one and the
 * settings are found by the vhost id. A null version means the node's default Node.js version; the
 * port is the one PortService reserved for the application, null until reserved.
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

/** Node.js-Einstellungen einer Domain. */
@Entity
@Table(name = "node_settings")
@Getter
@Setter
public class NodeSettings {

    /** Gleich der Id des Vhosts. */
    @Id
    private Long id;

    @MapsId
    @OneToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    /** Node.js-Fassung; null = Standard des Nodes. */
    private String version;

    /** Startdatei der Anwendung, relativ zum Arbeitsverzeichnis. */
    @Column(nullable = false)
    private String entrypoint = "index.js";

    /** Arbeitsverzeichnis relativ zum Verzeichnis der Domain; leer = das Verzeichnis selbst. */
    @Column(name = "working_dir", nullable = false)
    private String workingDir = "";

    @Column(name = "install_command")
    private String installCommand;

    @Column(name = "build_command")
    private String buildCommand;

    /** Der reservierte Port der Anwendung. */
    private Integer port;

    /** Umgebungsvariablen, eine je Zeile. */
    private String env;
}
