/*
 * JPA entity for the mail_archiv table: the control plane's record of one mail domain's archive.
 * The archive belongs to a customer and lives on a node; it keeps the domain name, so it still
 * reads after the mail domain is gone (mailDomain null = orphaned archive). Retention settings that
 * are null fall back to the global defaults (MailArchivVorgabe). abgeholtNr, abgeholtTag and
 * letzteKette are the cursor of the node's journal: a row is only taken over if it continues them.
 * The backup password is kept encrypted.
 */
package com.galrono.kastra.domain;

import com.galrono.kastra.util.GeheimnisConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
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

/** Das Mail-Archiv einer Maildomain. */
@Entity
@Table(name = "mail_archiv")
@Getter
@Setter
public class MailArchiv {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Die archivierte Maildomain; null, wenn sie nicht mehr besteht. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "mail_domain_id")
    private MailDomain mailDomain;

    /** Der Kunde, dem das Archiv gehört. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_id")
    private Customer customer;

    /** Der Node, auf dem das Archiv liegt. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "server_id")
    private Server server;

    @Column(name = "domain_name", nullable = false)
    private String domainName;

    /** aus, domain oder auswahl. */
    @Column(nullable = false)
    private String umfang = "aus";

    // Eigene Werte; null = die allgemeine Vorgabe gilt.
    @Column(name = "frist_jahre")
    private Integer fristJahre;

    /** jahresende oder eingang. */
    private String fristbeginn;

    /** automatisch oder freigabe. */
    private String loeschen;

    @Column(name = "vorankuendigung_tage")
    private Integer vorankuendigungTage;

    private Boolean spam;

    @Column(name = "erfasst_seit")
    private Instant erfasstSeit;

    /** Seit wann nichts mehr erfasst wird; null = erfasst oder nie erfasst. */
    @Column(name = "ruht_seit")
    private Instant ruhtSeit;

    // Stand der Abholung vom Node.
    @Column(name = "abgeholt_nr", nullable = false)
    private long abgeholtNr = 0;

    /** Tag der zuletzt übernommenen Zeile, yyyy-MM-dd; leer vor der ersten. */
    @Column(name = "abgeholt_tag", nullable = false)
    private String abgeholtTag = "";

    /** Kettenwert der zuletzt übernommenen Zeile. */
    @Column(name = "letzte_kette", nullable = false)
    private String letzteKette = "";

    @Column(name = "abgeholt_am")
    private Instant abgeholtAm;

    /** Kennwort des eigenen Sicherungs-Repositorys (nur verwaiste Archive). */
    @Convert(converter = GeheimnisConverter.class)
    @Column(name = "sicherung_kennwort")
    private String sicherungKennwort;

    @Column(name = "angelegt_am", nullable = false, updatable = false)
    private Instant angelegtAm = Instant.now();

    /** Erfasst das Archiv gerade? Jeder Umfang außer aus erfasst. */
    public boolean isErfasst() {
        // A null umfang counts as capturing, like any value other than "aus".
        return !"aus".equals(umfang);
    }
}
