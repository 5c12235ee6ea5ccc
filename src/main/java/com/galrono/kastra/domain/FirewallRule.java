/*
 * JPA entity for the firewall_rule table: a port opened by hand on one node, for tcp or udp,
 * optionally only for some source addresses. A rule that a subscription brought along carries its
 * subscription id. Only enabled rules go to the node; disabled ones are still listed.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** Eine frei angelegte Portfreigabe eines Nodes. */
@Entity
@Table(name = "firewall_rule")
@Getter
@Setter
public class FirewallRule {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "server_id", nullable = false)
    private long serverId;

    /** Subscription, aus der die Regel stammt; null = von Hand angelegt. */
    @Column(name = "subscription_id")
    private Long subscriptionId;

    /** tcp oder udp. */
    @Column(nullable = false)
    private String protocol;

    @Column(nullable = false)
    private int port;

    /** Erlaubte Quelladressen; leer = überall. */
    @Column(columnDefinition = "text[]", nullable = false)
    private String[] sources = new String[0];

    private String comment;

    @Column(nullable = false)
    private boolean enabled = true;
}
