/*
 * JPA entity for the mail_archiv_eintrag table: the index row of one archived mail, numbered by nr
 * within its archive as in the node's journal. The mail itself stays on the node under its
 * SHA-256; this row holds what the search needs (addresses, header fields, attachments) and the
 * retention date. Deletion is soft: geloeschtAm is stamped and the metadata blanked by
 * MailArchivEintragRepository, the row and its number stay. Several columns are read by native SQL
 * there, so their names are fixed.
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

/** Eine archivierte Mail (Index und Frist). */
@Entity
@Table(name = "mail_archiv_eintrag")
@Getter
@Setter
public class MailArchivEintrag {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "archiv_id", nullable = false)
    private Long archivId;

    /** Nummer der Journalzeile auf dem Node. */
    @Column(nullable = false)
    private long nr;

    /** Eingang auf dem Node. */
    @Column(nullable = false)
    private Instant zeit;

    /** Journaltag, yyyy-MM-dd. */
    @Column(nullable = false)
    private String tag;

    @Column(nullable = false)
    private String sha256;

    /** Kettenwert der Journalzeile. */
    @Column(nullable = false)
    private String kette;

    /** Größe in Bytes. */
    @Column(nullable = false)
    private long groesse;

    /** Kennung der Warteschlange; leer nach dem Löschen. */
    @Column(nullable = false)
    private String kennung = "";

    /** Woher die Empfänger stammen, z. B. kopfzeilen. */
    private String umschlag;

    @Column(nullable = false)
    private boolean spam = false;

    /** eingang, ausgang oder intern. */
    private String richtung;

    // Umschlag und Kopf; nach dem Löschen null.
    private String absender;

    @Column(columnDefinition = "text[]")
    private String[] empfaenger;

    @Column(columnDefinition = "text[]")
    private String[] urspruenglich;

    private String von;

    private String an;

    private String cc;

    private String betreff;

    @Column(name = "message_id")
    private String messageId;

    /** Datum aus dem Kopf der Mail. */
    private Instant datum;

    /** Namen der Anhänge. */
    @Column(columnDefinition = "text[]")
    private String[] anhaenge;

    /** Ende der Aufbewahrung. */
    @Column(name = "aufbewahren_bis", nullable = false)
    private LocalDate aufbewahrenBis;

    @Column(name = "geloescht_am")
    private Instant geloeschtAm;
}
