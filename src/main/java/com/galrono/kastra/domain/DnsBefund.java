/*
 * JPA entity for the dns_befund table: the outcome of comparing one expected DNS entry (soll) with
 * what the resolver answered (ist) for a vhost. stand is "ok", "fremd", "abweichend", "fehlt",
 * "schleife", "delegation" or "uneinig", or one of the undecided states "unbekannt" (resolver not
 * reachable) and "ungeprueft" (the domain changed too recently to judge).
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
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/** Ein DNS-Befund einer Domain: Soll gegen Ist. */
@Entity
@Table(name = "dns_befund")
@Getter
@Setter
public class DnsBefund {

    /** Staende ohne Beanstandung: stimmt, oder (noch) nicht entscheidbar. */
    private static final Set<String> OHNE_WARNUNG = Set.of("ok", "unbekannt", "ungeprueft");

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    /** Wofuer der Eintrag steht, z. B. mx, spf, delegation. */
    @Column(nullable = false)
    private String zweck;

    /** Abgefragter Name, kanonisch mit Punkt am Ende. */
    @Column(nullable = false)
    private String name;

    private String soll;

    private String ist;

    @Column(nullable = false)
    private String stand;

    @Column(nullable = false)
    private Instant geprueft;

    /** Ist der Befund eine Beanstandung? */
    public boolean istWarnung() {
        // Every stand other than ok and the two undecided ones is a problem, so a finding marked
        // ungeprueft during the grace period after a change raises no warning.
        return stand != null && !OHNE_WARNUNG.contains(stand);
    }
}
