/*
 * JPA entity for the docker_settings table: the Docker Compose setup of one vhost. The row is
 * keyed by the vhost id itself, so callers look it up with findById(vhost id) and there is at most
 * one row per vhost. The compose text and the published port are sent to the node as they are
 * stored; the domain move rewrites both when paths or ports change.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** Docker-Einstellungen einer Domain (Compose-Datei und veröffentlichter Port). */
@Entity
@Table(name = "docker_settings")
@Getter
@Setter
public class DockerSettings {

    /** Die Id des Vhosts; zugleich der Schlüssel dieser Zeile. */
    @Id
    @Column(name = "vhost_id")
    private Long vhostId;

    /** Inhalt der docker-compose.yml; null = keine. */
    @Column(name = "compose_yaml")
    private String composeYaml;

    /** Veröffentlichter Port auf 127.0.0.1; null = keiner. */
    @Column(name = "published_port")
    private Integer publishedPort;
}
