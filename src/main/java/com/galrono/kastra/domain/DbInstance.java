/*
 * JPA entity for the db_instance table: one database of a subscription on a node. accessMode is
 * "lokal" (localhost only), "adressen" (only from allowedSources) or "ueberall"; containerAccess
 * lets the vhosts' containers reach it. vhosts lists the domains that use the database (join table
 * db_instance_vhost); sizeBytes is the last measured size.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** Eine Datenbank einer Subscription. */
@Entity
@Table(name = "db_instance")
@Getter
@Setter
public class DbInstance {

    public static final String ZUGRIFF_LOKAL = "lokal";
    public static final String ZUGRIFF_ADRESSEN = "adressen";
    public static final String ZUGRIFF_UEBERALL = "ueberall";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    /** Node, auf dem die Datenbank liegt. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "server_id")
    private Server server;

    @Column(nullable = false)
    private String name;

    @Column(nullable = false)
    private String engine = "mariadb";

    @Column(nullable = false)
    private String charset = "utf8mb4";

    // COLLATION is a reserved word in PostgreSQL, so the column has a longer name.
    @Column(name = "collation_name", nullable = false)
    private String collation = "utf8mb4_unicode_ci";

    /** {@link #ZUGRIFF_LOKAL}, {@link #ZUGRIFF_ADRESSEN} oder {@link #ZUGRIFF_UEBERALL}. */
    @Column(name = "access_mode", nullable = false)
    private String accessMode = ZUGRIFF_LOKAL;

    /** Erlaubte Quellen (IP oder CIDR) bei accessMode adressen. */
    @Column(name = "allowed_sources", columnDefinition = "text[]", nullable = false)
    private String[] allowedSources = new String[0];

    /** Container der Domains duerfen zugreifen. */
    @Column(name = "container_access", nullable = false)
    private boolean containerAccess = false;

    /** Zuletzt gemessene Groesse in Bytes. */
    @Column(name = "size_bytes", nullable = false)
    private long sizeBytes = 0;

    /** Die Domains, die die Datenbank nutzen. */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "db_instance_vhost",
            joinColumns = @JoinColumn(name = "db_instance_id"),
            inverseJoinColumns = @JoinColumn(name = "vhost_id"))
    private List<Vhost> vhosts = new ArrayList<>();
}
