/*
 * JPA entity for the proxy_settings table: the reverse-proxy settings of a vhost with runtime
 * proxy. The row shares its primary key with the vhost (vhost_id, through @MapsId). The upstream
 * is stored as normalised by the panel; the other values go to the node as they are.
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

/** Proxy-Einstellungen einer Domain. */
@Entity
@Table(name = "proxy_settings")
@Getter
@Setter
public class ProxySettings {

    /** Gleich der Id des Vhosts. */
    @Id
    private Long id;

    @MapsId
    @OneToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    /** Ziel des Proxys, z. B. http://127.0.0.1:3000. */
    @Column(nullable = false)
    private String upstream;

    /** Host-Kopfzeile unveraendert weitergeben. */
    @Column(name = "preserve_host", nullable = false)
    private boolean preserveHost = true;

    /** WebSocket-Verbindungen durchreichen. */
    @Column(nullable = false)
    private boolean websocket = true;

    @Column(name = "read_timeout_seconds", nullable = false)
    private int readTimeoutSeconds = 60;
}
