/*
 * JPA entity for the mail_archiv_zugriff table: the access journal of an archive. Every search,
 * view, download, export, handover package and change of owner is one row with user, kind (art)
 * and a short detail. Rows are never changed; they go only when the archive is dissolved.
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

/** Eine Zeile des Zugriffsprotokolls eines Mail-Archivs. */
@Entity
@Table(name = "mail_archiv_zugriff")
@Getter
@Setter
public class MailArchivZugriff {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "archiv_id", nullable = false)
    private Long archivId;

    /** Set here: the handover package takes its time from the saved row. */
    @Column(nullable = false, updatable = false)
    private Instant am = Instant.now();

    /** Benutzer-Id; null = System. */
    @Column(name = "user_id")
    private Long userId;

    @Column(nullable = false)
    private String username;

    /** suche, ansicht, download, export, uebergabe, ... */
    @Column(nullable = false)
    private String art;

    private String detail;
}
