/*
 * JPA entity for the mail_archiv_loeschung table: the deletion log of an archive. Each row says
 * how many mails went, the receipt times of the first and last of them, why, and who or what
 * triggered it. Rows are never changed; they go only when the whole archive is dissolved.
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

/** Eine Zeile des Löschprotokolls eines Mail-Archivs. */
@Entity
@Table(name = "mail_archiv_loeschung")
@Getter
@Setter
public class MailArchivLoeschung {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "archiv_id", nullable = false)
    private Long archivId;

    /** Set here so the row carries its time right after saving. */
    @Column(nullable = false, updatable = false)
    private Instant am = Instant.now();

    /** Anzahl der gelöschten Mails. */
    @Column(nullable = false)
    private long anzahl;

    @Column(name = "erste_zeit")
    private Instant ersteZeit;

    @Column(name = "letzte_zeit")
    private Instant letzteZeit;

    @Column(nullable = false)
    private String grund;

    /** Auslöser, z. B. zeitplan oder ein Benutzername. */
    private String ausgeloest;
}
