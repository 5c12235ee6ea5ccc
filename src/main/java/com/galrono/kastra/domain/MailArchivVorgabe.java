/*
 * JPA entity for the mail_archiv_vorgabe table: the global defaults of every mail archive, kept in
 * a single row with id 1. Callers read it with findById((short) 1) and fall back to a new
 * instance, so the field defaults below are what applies until an admin stores other values. An
 * archive's own non-null settings override these field by field.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** Die allgemeinen Vorgaben der Mail-Archive (eine Zeile, Id 1). */
@Entity
@Table(name = "mail_archiv_vorgabe")
@Getter
@Setter
public class MailArchivVorgabe {

    @Id
    private Short id = 1;

    /** Aufbewahrung in Jahren. */
    @Column(name = "frist_jahre", nullable = false)
    private int fristJahre = 10;

    /** jahresende oder eingang. */
    @Column(nullable = false)
    private String fristbeginn = "jahresende";

    /** automatisch oder freigabe. */
    @Column(nullable = false)
    private String loeschen = "freigabe";

    @Column(name = "vorankuendigung_tage", nullable = false)
    private int vorankuendigungTage = 14;

    /** Spam archivieren. */
    @Column(nullable = false)
    private boolean spam = true;

    /** Abstand der Prüfläufe in Tagen. */
    @Column(name = "pruefung_tage", nullable = false)
    private int pruefungTage = 7;

    /** Ab so vielen Minuten in der Warteschlange gibt es den Stau-Alarm. */
    @Column(name = "stau_minuten", nullable = false)
    private int stauMinuten = 30;
}
