/*
 * JPA entity for the custom_config table: the hand-written web server fragments of one vhost (one
 * row per vhost). Each fragment may be null, which means nothing is added at that place.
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

/** Eigene Nginx-/Apache-Konfiguration eines Vhosts. */
@Entity
@Table(name = "custom_config")
@Getter
@Setter
public class CustomConfig {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Owning side of Vhost.customConfig.
    @OneToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "vhost_id", unique = true)
    private Vhost vhost;

    @Column(name = "nginx_http")
    private String nginxHttp;

    @Column(name = "nginx_server")
    private String nginxServer;

    @Column(name = "nginx_location")
    private String nginxLocation;

    @Column(name = "apache_vhost")
    private String apacheVhost;

    @Column(name = "apache_directory")
    private String apacheDirectory;

    @Column(name = "updated_at")
    private Instant updatedAt;
}
