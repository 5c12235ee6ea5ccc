/*
 * JPA entity for the postfach_schluessel table: a one-time key of a mailbox, stored only as its
 * SHA-256 hash. art tells its use: BESTAETIGEN confirms a backup address, ZURUECKSETZEN resets the
 * password, SITZUNG is a session on the two-factor page. A key counts until gueltig_bis and only
 * while verbraucht_am is null; angelegt_am, filled by the database, limits how often keys are sent.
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

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

/** Ein Einmal-Schluessel eines Postfachs (Link oder Sitzung). */
@Entity
@Table(name = "postfach_schluessel")
@Getter
@Setter
public class PostfachSchluessel {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "mailbox_id")
    private Mailbox mailbox;

    /** BESTAETIGEN, ZURUECKSETZEN oder SITZUNG. */
    @Column(nullable = false)
    private String art;

    /** SHA-256 des Schluessels, hex. */
    @Column(nullable = false, unique = true)
    private String hash;

    /** Die Adresse, an die der Schluessel ging. */
    private String adresse;

    @Column(name = "angelegt_am", insertable = false, updatable = false)
    private Instant angelegtAm;

    @Column(name = "gueltig_bis", nullable = false)
    private Instant gueltigBis;

    @Column(name = "verbraucht_am")
    private Instant verbrauchtAm;
}
