/*
 * JPA entity for the mail_archiv_sperre table: a hold on an archive that stops every deletion of
 * the mails it covers, optionally limited to a period (von/bis, whole days, both inclusive) and to
 * one address. Lifting a hold stamps aufgehobenAm; the row stays. The native SQL of
 * MailArchivEintragRepository reads archiv_id, aufgehoben_am, von, bis and adresse.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

/** Eine Sperre (Löschstopp) in einem Mail-Archiv. */
@Entity
@Table(name = "mail_archiv_sperre")
@Getter
@Setter
public class MailArchivSperre {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "archiv_id", nullable = false)
    private Long archivId;

    @Column(nullable = false)
    private String grund;

    /** Erster Tag; null = offen. */
    private LocalDate von;

    /** Letzter Tag; null = offen. */
    private LocalDate bis;

    /** Nur Mails dieser Adresse (klein geschrieben); null = alle. */
    private String adresse;

    @Column(name = "gesetzt_von")
    private String gesetztVon;

    @Column(name = "gesetzt_am", nullable = false, updatable = false)
    private Instant gesetztAm = Instant.now();

    @Column(name = "aufgehoben_von")
    private String aufgehobenVon;

    @Column(name = "aufgehoben_am")
    private Instant aufgehobenAm;
}
