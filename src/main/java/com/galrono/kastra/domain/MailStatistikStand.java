/*
 * JPA entity for the mail_statistik_stand table: the read state of one node's mail statistics. The
 * server id is the primary key, so each node has at most one row; it is assigned by the caller,
 * not generated. The row keeps the last stored charge (sent back to the node as "quittung"), the
 * source the node named, the time of the read and the queue section of the answer as JSON text.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

/** Der zuletzt gelesene Stand der Mailstatistik eines Nodes. */
@Entity
@Table(name = "mail_statistik_stand")
@Getter
@Setter
public class MailStatistikStand {

    /** Die Id des Servers; je Node genau eine Zeile. */
    @Id
    @Column(name = "server_id")
    private Long serverId;

    /** Die zuletzt eingetragene Charge; leer vor dem ersten Lesen. */
    @Column(nullable = false, length = 64)
    private String charge = "";

    /** Woher der Node seine Zahlen hat. */
    @Column(nullable = false, length = 16)
    private String quelle = "";

    @Column(name = "gelesen_am", nullable = false)
    private Instant gelesenAm;

    /** Die Warteschlange aus der letzten Antwort, als JSON-Objekt. */
    @Column(nullable = false)
    private String warteschlange = "{}";
}
