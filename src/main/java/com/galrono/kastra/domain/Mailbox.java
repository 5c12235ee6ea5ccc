/*
 * JPA entity for the mailbox table, where each row belongs to exactly one MailDomain through
 * mail_domain_id. It holds the login state (password hash, forced password change, active flag),
 * storage quota and usage, autoresponder, Sieve script, a backup address and the TOTP state. The
 * TOTP secret passes through GeheimnisConverter on every read and write. The default quota is 1024
 * × 1024 × 1024 = 1,073,741,824 bytes.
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

/**
 * Ein Postfach einer {@link MailDomain}. Die Adresse besteht aus {@code localPart} und
 * der Domain. Das Passwort liegt nur als Hash vor.
 */
@Entity
@Table(name = "mailbox")
@Getter
@Setter
public class Mailbox {

    /**
     * The database assigns the id on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Archivpostfach. */
    @Column(nullable = false)
    private boolean archiv = false;

    /**
     * This field is the owning side of MailDomain.mailboxes. Setting it is what writes the foreign
     * key, and adding the mailbox to the domain's list alone does not. The relation is required.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "mail_domain_id")
    private MailDomain mailDomain;

    /** Local-Part der Adresse (Teil vor dem @). */
    @Column(name = "local_part", nullable = false)
    private String localPart;

    /** Hash des Passworts. */
    @Column(name = "password_hash", nullable = false)
    private String passwordHash;

    /** Beim naechsten Anmelden muss das Passwort gewechselt werden. */
    @Column(name = "passwort_wechseln", nullable = false)
    private boolean passwortWechseln = false;

    /** Quota in Bytes. */
    @Column(name = "quota_bytes", nullable = false)
    private long quotaBytes = 1024L * 1024L * 1024L;

    /** Belegter Platz in Bytes. */
    @Column(name = "belegt_bytes")
    private Long belegtBytes;

    /**
     * New mailboxes start active. This flag is separate from the domain's own active flag.
     */
    @Column(nullable = false)
    private boolean active = true;

    // Autoresponder
    @Column(name = "autoresponder_active", nullable = false)
    private boolean autoresponderActive = false;

    /**
     * The subject and body may be null. Only autoresponderActive is non-null, and it defaults to
     * false.
     */
    @Column(name = "autoresponder_subject")
    private String autoresponderSubject;

    @Column(name = "autoresponder_body")
    private String autoresponderBody;

    /** Sieve-Script des Postfachs. */
    @Column(name = "sieve_script")
    private String sieveScript;

    /** Ersatzadresse des Postfachs. */
    @Column(name = "ersatz_adresse")
    private String ersatzAdresse;

    /** Wann die Ersatzadresse bestaetigt wurde. */
    @Column(name = "ersatz_bestaetigt_am")
    private java.time.Instant ersatzBestaetigtAm;

    /** Geheimnis der Zwei-Faktor-Anmeldung - in der Datenbank verschluesselt. */
    @jakarta.persistence.Convert(converter = com.galrono.kastra.util.GeheimnisConverter.class)
    @Column(name = "totp_geheimnis")
    private String totpGeheimnis;

    /** Wann die Einrichtung der Zwei-Faktor-Anmeldung bestaetigt wurde. */
    @Column(name = "totp_bestaetigt_am")
    private java.time.Instant totpBestaetigtAm;

    /** Zeitschritt des zuletzt genutzten Codes. */
    @Column(name = "totp_letzter_schritt")
    private Long totpLetzterSchritt;

    /**
     * The database fills createdAt, and JPA never writes it. It is null on a new instance until
     * the row is read back.
     */
    @Column(name = "created_at", insertable = false, updatable = false)
    private Instant createdAt;

}
