/*
 * JPA entity for the mail_archiv_tag table: a day closing of an archive's journal as taken over
 * from the node, with its journal number, the day's count and the chain value. The key is the
 * archive and the day (Schluessel), so there is at most one closing per day; later checks compare
 * these values with the node's.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Ein Tagesabschluss eines Mail-Archivs. */
@Entity
@Table(name = "mail_archiv_tag")
@IdClass(MailArchivTag.Schluessel.class)
@Getter
@Setter
public class MailArchivTag {

    @Id
    @Column(name = "archiv_id")
    private Long archivId;

    /** Der Tag, yyyy-MM-dd. */
    @Id
    private String tag;

    /** Nummer der Abschlusszeile im Journal. */
    @Column(nullable = false)
    private long nr;

    /** Anzahl der Mails des Tages. */
    @Column(nullable = false)
    private long anzahl;

    @Column(nullable = false)
    private String kette;

    /** Schlüssel eines Tagesabschlusses: Archiv und Tag. */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @EqualsAndHashCode
    public static class Schluessel implements Serializable {
        private Long archivId;
        private String tag;
    }
}
