/*
 * JPA entity for the container_database table: links a vhost's container to one database and the
 * database user it signs in with. service names the compose service that receives the connection
 * variables.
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

/** Verknuepfung eines Containers mit einer Datenbank. */
@Entity
@Table(name = "container_database")
@Getter
@Setter
public class ContainerDatabase {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "db_instance_id")
    private DbInstance database;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "db_user_id")
    private DbUser dbUser;

    /** Compose-Dienst, der die Zugangsdaten erhaelt. */
    @Column(nullable = false)
    private String service;
}
