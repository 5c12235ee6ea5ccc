/*
 * JPA entity for the antivirus_policy table: the scan plan of one subscription (at most one row per
 * subscription). schedule is a crontab expression matched by the scheduler; quarantine decides
 * whether findings are moved away or only reported.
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

import lombok.Getter;
import lombok.Setter;

/** Virenscan-Richtlinie einer Subscription. */
@Entity
@Table(name = "antivirus_policy")
@Getter
@Setter
public class AntivirusPolicy {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "subscription_id", unique = true)
    private Subscription subscription;

    /** Crontab-Ausdruck; Vorgabe sonntags um 3 Uhr, wie die Anzeige ohne Richtlinie. */
    @Column(nullable = false)
    private String schedule = "0 3 * * 0";

    /** Funde in Quarantaene verschieben statt nur melden. */
    @Column(nullable = false)
    private boolean quarantine = true;

    @Column(nullable = false)
    private boolean enabled = true;
}
