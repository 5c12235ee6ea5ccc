/*
 * JPA entity for the wildfly_konfig_fassung table: one stored version of a node's WildFly
 * configuration (standalone.xml) with checksum, size in UTF-8 bytes, who wrote it and where it
 * came from. Versions follow the WildFly instance when it moves to another node.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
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

/** Eine gespeicherte Fassung der WildFly-Konfiguration eines Nodes. */
@Entity
@Table(name = "wildfly_konfig_fassung")
@Getter
@Setter
public class WildflyKonfigFassung {

    /** Woher die Fassung stammt. */
    public enum Herkunft {
        /** Vom Panel geschrieben. */
        PANEL
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "server_id")
    private Server server;

    @Column(name = "erstellt_am", nullable = false)
    private Instant erstelltAm;

    /** Der Inhalt der standalone.xml. */
    @Column(nullable = false)
    private String inhalt;

    @Column(nullable = false)
    private String pruefsumme;

    /** Groesse in UTF-8-Bytes. */
    @Column(nullable = false)
    private int groesse;

    /** Wer die Fassung geschrieben hat, z. B. {@code system}. */
    private String benutzer;

    private String anmerkung;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private Herkunft herkunft;
}
