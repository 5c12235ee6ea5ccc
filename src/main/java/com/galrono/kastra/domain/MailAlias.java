/*
 * JPA entity for the mail_alias table: a forwarding of one address of a mail domain. The source is
 * the local part (or a full address) and the destination a comma-separated list of targets.
 * Inactive aliases are still sent to the node with their flag.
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

/** Eine Weiterleitung einer {@link MailDomain}. */
@Entity
@Table(name = "mail_alias")
@Getter
@Setter
public class MailAlias {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Owning side of MailDomain.aliases. */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "mail_domain_id")
    private MailDomain mailDomain;

    /** Local-Part (oder volle Adresse) der Weiterleitung. */
    @Column(nullable = false)
    private String source;

    /** Ziele, kommagetrennt. */
    @Column(nullable = false)
    private String destination;

    @Column(nullable = false)
    private boolean active = true;
}
