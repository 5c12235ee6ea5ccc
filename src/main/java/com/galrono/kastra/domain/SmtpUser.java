/*
 * JPA entity for the smtp_user table: a send-only SMTP login of a mail domain, without a mailbox.
 * The username is the full address (local part @ domain) and unique across all domains. The
 * allowed sender addresses are a text[] column; the password is kept only as a hash.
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

/** Ein Versandzugang einer {@link MailDomain}. */
@Entity
@Table(name = "smtp_user")
@Getter
@Setter
public class SmtpUser {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Owning side of MailDomain.smtpUsers. */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "mail_domain_id")
    private MailDomain mailDomain;

    /** Volle Adresse, z. B. {@code billing@example.org}. */
    @Column(nullable = false, unique = true)
    private String username;

    @Column(name = "password_hash", nullable = false)
    private String passwordHash;

    @Column(nullable = false)
    private boolean active = true;

    /** Absenderadressen, mit denen der Zugang senden darf. */
    @Column(name = "allowed_senders", columnDefinition = "text[]", nullable = false)
    private String[] allowedSenders = new String[0];
}
