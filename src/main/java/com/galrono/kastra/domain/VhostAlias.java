/*
 * JPA entity for the vhost_alias table: a further hostname of a vhost, either served with the same
 * document root or redirected to the main name. Alias names are unique across all aliases.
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

/** Ein Alias-Name einer Domain. */
@Entity
@Table(name = "vhost_alias")
@Getter
@Setter
public class VhostAlias {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    @Column(nullable = false, unique = true)
    private String name;

    /** true = Weiterleitung auf den Hauptnamen, false = gleicher Docroot. */
    @Column(nullable = false)
    private boolean redirect = false;
}
