/*
 * JPA entity for the customer table: a customer of an organization, optionally looked after by a
 * reseller (resellerUser). Visibility of subscriptions, jobs, zones and certificates runs through
 * this row: a reseller sees the customers whose reseller user he is.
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

import lombok.Getter;
import lombok.Setter;

/** Ein Kunde. */
@Entity
@Table(name = "customer")
@Getter
@Setter
public class Customer {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "organization_id")
    private Organization organization;

    /** Der betreuende Reseller; null = direkt vom Admin betreut. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "reseller_user_id")
    private AppUser resellerUser;

    @Column(nullable = false)
    private String name;

    private String email;

    private String company;

    @Column(name = "created_at", insertable = false, updatable = false)
    private Instant createdAt;
}
