/*
 * JPA entity for the vhost_route table: a path (context) of a vhost that is passed to an upstream,
 * a container or the Node.js app. The vhost is a plain id, as callers group routes by getVhostId().
 * The port is nullable: upstream routes carry their address in upstream instead.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** Eine Route einer Domain. */
@Entity
@Table(name = "vhost_route")
@Getter
@Setter
public class VhostRoute {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "vhost_id", nullable = false)
    private Long vhostId;

    /** Pfad, z. B. {@code /api}. */
    @Column(nullable = false)
    private String context;

    /** upstream, container oder node. */
    @Column(name = "target_kind", nullable = false)
    private String targetKind;

    /** Ziel-Adresse bei targetKind upstream. */
    private String upstream;

    private Integer port;

    @Column(name = "strip_prefix", nullable = false)
    private boolean stripPrefix = false;

    @Column(nullable = false)
    private boolean websocket = false;

    @Column(name = "read_timeout_seconds", nullable = false)
    private int readTimeoutSeconds = 60;
}
