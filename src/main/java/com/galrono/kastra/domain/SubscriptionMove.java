/*
 * JPA entity for the subscription_move table: the move of a whole subscription to another node.
 * Callers only ask which subscriptions are in a running move, so the row keeps the subscription
 * and the status.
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

/** Der Umzug einer ganzen Subscription. */
@Entity
@Table(name = "subscription_move")
@Getter
@Setter
public class SubscriptionMove {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    /** z. B. RUNNING. */
    @Column(nullable = false)
    private String status = "RUNNING";
}
