/*
 * JPA entity for the mail_archiv_pruefung table: one check run of an archive, with the node's
 * counts, the result (ok, abweichung or fehler) and the findings as JSON. A failed run is stored
 * too, with its error as the only finding.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/** Ein Prüflauf eines Mail-Archivs. */
@Entity
@Table(name = "mail_archiv_pruefung")
@Getter
@Setter
public class MailArchivPruefung {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "archiv_id", nullable = false)
    private Long archivId;

    @Column(name = "gestartet_am", nullable = false)
    private Instant gestartetAm;

    @Column(name = "beendet_am")
    private Instant beendetAm;

    /** ok, abweichung oder fehler. */
    @Column(nullable = false)
    private String ergebnis;

    // Zahlen des Nodes.
    @Column(nullable = false)
    private long zeilen;

    @Column(nullable = false)
    private long nachrichten;

    @Column(nullable = false)
    private long geloescht;

    /** Befunde als JSON-Liste von {nr, tag, grund}. */
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(nullable = false, columnDefinition = "jsonb")
    private String befunde = "[]";

    /** Auslöser, z. B. zeitplan oder ein Benutzername. */
    private String ausgeloest;
}
