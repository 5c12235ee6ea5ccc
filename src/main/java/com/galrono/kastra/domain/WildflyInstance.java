/*
 * JPA entity for the wildfly_instance table: the WildFly application server of a node (at most one
 * per node, unique server_id). laufenSoll is the desired run state sent to the node.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** Die WildFly-Instanz eines Nodes. */
@Entity
@Table(name = "wildfly_instance")
@Getter
@Setter
public class WildflyInstance {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "server_id", unique = true)
    private Server server;

    /** WildFly-Fassung, z. B. {@code 35.0.1}. */
    @Column(nullable = false)
    private String version;

    @Column(name = "http_port", nullable = false)
    private int httpPort = 8080;

    @Column(name = "https_port", nullable = false)
    private int httpsPort = 8443;

    @Column(name = "management_port", nullable = false)
    private int managementPort = 9990;

    /** Heap-Groesse, z. B. {@code 1g}; null = Vorgabe. */
    private String heap;

    /** Soll die Instanz laufen? */
    @Column(name = "laufen_soll", nullable = false)
    private boolean laufenSoll = true;
}
