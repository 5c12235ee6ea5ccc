/*
 * JPA entity for the mail_archiv_recht table: the right of one user to read (and optionally
 * export) an archive, possibly limited to a period of mails and to a last day. A right is never
 * deleted; revoking stamps entzogenAm and entzogenVon, and a new right for the same user revokes
 * the old one.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.Instant;
import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

/** Ein Lese- (und Export-)Recht eines Benutzers an einem Mail-Archiv. */
@Entity
@Table(name = "mail_archiv_recht")
@Getter
@Setter
public class MailArchivRecht {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "archiv_id", nullable = false)
    private Long archivId;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "user_id")
    private AppUser user;

    /** Darf auch exportieren. */
    @Column(nullable = false)
    private boolean exportieren = false;

    // Zeitraum der Mails, die das Recht umfasst; null = offen.
    @Column(name = "zeitraum_von")
    private LocalDate zeitraumVon;

    @Column(name = "zeitraum_bis")
    private LocalDate zeitraumBis;

    /** Letzter Tag des Rechts; null = unbefristet. */
    @Column(name = "gueltig_bis")
    private LocalDate gueltigBis;

    @Column(name = "vergeben_von")
    private String vergebenVon;

    @Column(name = "vergeben_am", nullable = false, updatable = false)
    private Instant vergebenAm = Instant.now();

    @Column(name = "entzogen_von")
    private String entzogenVon;

    @Column(name = "entzogen_am")
    private Instant entzogenAm;

    /** Gilt das Recht an diesem Tag? */
    public boolean gilt(LocalDate heute) {
        // Not revoked, and the last day not passed: with gueltigBis 2026-03-31 the right still
        // holds on 31 March and no longer on 1 April.
        return entzogenAm == null && (gueltigBis == null || !heute.isAfter(gueltigBis));
    }
}
