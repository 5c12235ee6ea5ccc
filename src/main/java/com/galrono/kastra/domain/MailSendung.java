/*
 * JPA entity for the mail_sendung table: one row per shipment and address pair as the node's mail
 * statistics report it. Server and mail domain are plain Long ids, because rows outlive a domain
 * that is deleted or moved; the display then shows the id without a name. Rows are written only by
 * the native upserts in MailSendungRepository and are read here for the shipment list.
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

/**
 * Eine Sendung an eine Gegenstelle, wie der Mail-Node sie meldet: Kennung der
 * Warteschlange, Richtung, Status und die Zeit des ersten und letzten Ereignisses.
 */
@Entity
@Table(name = "mail_sendung")
@Getter
@Setter
public class MailSendung {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Der Node, der die Sendung gemeldet hat. */
    @Column(name = "server_id", nullable = false)
    private Long serverId;

    /** Die Maildomain; null, wenn die Domain auf dem Node unbekannt war. */
    @Column(name = "mail_domain_id")
    private Long mailDomainId;

    /** Kennung der Warteschlange; leer, wenn der Node keine kennt. */
    @Column(nullable = false, length = 32)
    private String kennung;

    /** eingang oder ausgang. */
    @Column(nullable = false)
    private String richtung;

    /** Die eigene Adresse; leer ohne bekannte Domain. */
    @Column(nullable = false, length = 320)
    private String adresse;

    /** Die Adresse auf der anderen Seite; leer, wenn die Meldung die ganze Sendung betrifft. */
    @Column(nullable = false, length = 320)
    private String gegenstelle;

    /** Einer der Status aus MailStatistikService.STATUS. */
    @Column(nullable = false)
    private String status;

    /** Zahl der zurueckgestellten Zustellversuche. */
    @Column(nullable = false)
    private int versuche;

    @Column(nullable = false, length = 16)
    private String dsn;

    @Column(nullable = false, length = 1000)
    private String grund;

    @Column(name = "erste_zeit", nullable = false)
    private Instant ersteZeit;

    @Column(name = "letzte_zeit", nullable = false)
    private Instant letzteZeit;
}
