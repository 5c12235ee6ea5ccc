/*
 * JPA entity for the cronjob table: one scheduled command of a subscription, optionally tied to a
 * vhost. mailTo/mailMode decide whether and when the output is mailed.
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

/** Ein Cronjob einer Subscription. */
@Entity
@Table(name = "cronjob")
@Getter
@Setter
public class Cronjob {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    /** Die Domain, zu der der Job gehoert; null = keine. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    /** Crontab-Ausdruck. */
    @Column(nullable = false)
    private String schedule;

    @Column(nullable = false)
    private String command;

    private String description;

    @Column(nullable = false)
    private boolean enabled = true;

    @Column(name = "mail_to")
    private String mailTo;

    @Column(name = "mail_mode")
    private String mailMode;
}
