/*
 * JPA entity for the db_user table: one database user of a database. Only the hash the database
 * server expects is kept. allowedHosts are the host patterns the user may connect from, grants the
 * privileges it holds on its database.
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

/** Ein Benutzer einer Datenbank. */
@Entity
@Table(name = "db_user")
@Getter
@Setter
public class DbUser {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "db_instance_id")
    private DbInstance dbInstance;

    @Column(nullable = false)
    private String username;

    /** Passwort-Hash im Format des Datenbankservers. */
    @Column(name = "password_hash")
    private String passwordHash;

    @Column(name = "allowed_hosts", columnDefinition = "text[]", nullable = false)
    private String[] allowedHosts = new String[0];

    @Column(columnDefinition = "text[]", nullable = false)
    private String[] grants = new String[0];
}
