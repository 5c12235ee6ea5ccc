/*
 * JPA entity for the dns_record table: one resource record of a zone. Names and name-valued
 * contents are stored canonical. quelle tells who maintains the record: "kastra" for records the
 * panel keeps in step (found again by zweck), "hand" for records a person entered or changed,
 * which the panel leaves alone. A new record counts as hand-made until the panel marks it.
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

/** Ein DNS-Eintrag einer Zone. */
@Entity
@Table(name = "dns_record")
@Getter
@Setter
public class DnsRecord {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Owning side of DnsZone.records.
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "zone_id")
    private DnsZone zone;

    @Column(nullable = false)
    private String name;

    @Column(nullable = false)
    private String type;

    @Column(nullable = false)
    private String content;

    @Column(nullable = false)
    private int ttl = 3600;

    @Column(nullable = false)
    private boolean disabled = false;

    /** "kastra" oder "hand". */
    @Column(nullable = false)
    private String quelle = "hand";

    /** Zweck eines von Kastra gefuehrten Eintrags, z. B. webmail; null bei Handeintraegen. */
    private String zweck;
}
