/*
 * JPA entity for the port_allocation table: one TCP port reserved on a node for a vhost and a
 * purpose (apache, node or docker). PortService hands the ports out; apache and node ports exist
 * once per vhost, docker ports once per container.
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

/** Ein vergebener Port eines Nodes. */
@Entity
@Table(name = "port_allocation")
@Getter
@Setter
public class PortAllocation {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "server_id")
    private Server server;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    /** apache, node oder docker. */
    @Column(nullable = false)
    private String purpose;

    @Column(nullable = false)
    private Integer port;
}
