/*
 * JPA entity for the dns_zone table: one zone served by the panel's DNS node. The name is stored
 * canonical (lower-case, trailing dot) and is unique. kind is PowerDNS's "Master" or "Slave"; a
 * slave zone takes its content from masters. The records are owned by the zone: they are saved
 * and removed with it, and dropping one from the list deletes it.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Generated;

/** Eine DNS-Zone. */
@Entity
@Table(name = "dns_zone")
@Getter
@Setter
public class DnsZone {

    public static final String MASTER = "Master";
    public static final String SLAVE = "Slave";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Zonenname, kanonisch mit Punkt am Ende. */
    @Column(nullable = false, unique = true)
    private String name;

    @Column(nullable = false)
    private String kind = MASTER;

    /** DNS-Node, der die Zone ausliefert. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "server_id")
    private Server server;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    /** Die Domain, fuer die die Zone angelegt wurde. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    @Column(name = "dnssec_enabled", nullable = false)
    private boolean dnssecEnabled = false;

    /** Master-Server einer Slave-Zone. */
    @Column(columnDefinition = "text[]", nullable = false)
    private String[] masters = new String[0];

    @OneToMany(mappedBy = "zone", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    private List<DnsRecord> records = new ArrayList<>();

    /** Set by the database default; @Generated reads it back right after the insert. */
    @Generated
    @Column(name = "created_at", insertable = false, updatable = false)
    private Instant createdAt;
}
