/*
 * JPA entity for the mail_domain table that holds one domain's mail hosting settings. Each domain
 * belongs to exactly one Subscription and may point to a Server and a Vhost, all loaded lazily.
 * Lombok generates getters and setters for every field, and the field initializers set the
 * defaults of a new instance. Mailboxes, aliases and SMTP users are mapped by their mailDomain
 * field and cascade every operation, and orphanRemoval is on, so removing an element from one of
 * these lists deletes its row on flush. The mode and two-factor settings are plain strings that
 * are compared against the constants.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Generated;

/**
 * Eine Mail-Domain eines Subscription-Tenants, gehostet auf einem Server.
 *
 * <p>{@code mode = full} = vollwertiges Postfach-Hosting; {@code mode = send_only} = reiner
 * Versand-Modus.
 */
@Entity
@Table(name = "mail_domain")
@Getter
@Setter
public class MailDomain {

    /**
     * These are the values of the mode column. Nothing in this class checks the value, so any
     * other string is stored as given and isSendOnly then treats it like full.
     */
    public static final String MODE_FULL = "full";
    public static final String MODE_SEND_ONLY = "send_only";

    /**
     * The database assigns the id on insert, so it stays null until the entity has been persisted
     * and flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Eigentuemer — jede Domain gehoert genau einer Subscription. */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    /** Server, auf dem die Domain gehostet wird. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "server_id")
    private Server server;

    /** Vhost der Domain auf dem Server. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    /** Die Domain selbst, z. B. {@code example.org}. */
    @Column(nullable = false)
    private String name;

    /** {@link #MODE_FULL} oder {@link #MODE_SEND_ONLY}. */
    @Column(nullable = false)
    private String mode = MODE_FULL;

    /** Ob die Domain aktiv ist. */
    @Column(nullable = false)
    private boolean active = true;

    /** Catch-all: Mail an nicht existierende Adressen dieser Domain geht an diese Adresse. */
    @Column(name = "catch_all_target")
    private String catchAllTarget;

    // DKIM: Selektor, Schluessel und DNS-Eintrag der Domain.
    @Column(name = "dkim_selector", nullable = false)
    private String dkimSelector = "kastra";

    /**
     * The DKIM key and record fields are nullable. The entity neither generates nor checks them;
     * they are filled only through their setters.
     */
    @Column(name = "dkim_private_key")
    private String dkimPrivateKey;

    @Column(name = "dkim_public_key")
    private String dkimPublicKey;

    @Column(name = "dkim_record")
    private String dkimRecord;

    // Versandlimit je Stunde fuer die Domain.
    @Column(name = "rate_limit_per_hour", nullable = false)
    private int rateLimitPerHour = 200;

    /** Limit der Nachrichtengroesse in MB; null = kein Limit. */
    @Column(name = "nachricht_max_mb")
    private Integer nachrichtMaxMb;

    /** Spam im Posteingang statt in einem eigenen Ordner zustellen. */
    @Column(name = "spam_im_posteingang", nullable = false)
    private boolean spamImPosteingang = false;

    /** Passwort darf vom Postfach selbst geaendert werden. */
    @Column(name = "passwort_selbst", nullable = false)
    private boolean passwortSelbst = false;

    /** Zwei-Faktor-Anmeldung: aus / erlaubt / Pflicht. */
    public static final String ZWEI_FAKTOR_AUS = "aus";
    /**
     * These are the values of zweiFaktor, stored as plain strings in the same way as mode.
     */
    public static final String ZWEI_FAKTOR_ERLAUBT = "erlaubt";
    public static final String ZWEI_FAKTOR_PFLICHT = "pflicht";

    /**
     * The stored value is not validated here, and a new domain defaults to two-factor off.
     */
    @Column(name = "zwei_faktor", nullable = false)
    private String zweiFaktor = ZWEI_FAKTOR_AUS;

    /** Warnmail bei Anmeldeversuchen mit falschem Passwort. */
    @Column(name = "hinweis_anmeldeversuche", nullable = false)
    private boolean hinweisAnmeldeversuche = false;

    /** Ab wie vielen Fehlversuchen die Warnmail ergeht. */
    @Column(name = "hinweis_schwelle", nullable = false)
    private int hinweisSchwelle = 20;

    /** Absender, die nie als Spam gelten (Whitelist). */
    @Column(name = "spam_nie", columnDefinition = "text[]", nullable = false)
    private String[] spamNie = new String[0];

    /** Absender, die immer als Spam gelten (Blacklist). */
    @Column(name = "spam_immer", columnDefinition = "text[]", nullable = false)
    private String[] spamImmer = new String[0];

    /**
     * Because of insertable and updatable false, JPA never writes this column. The value comes
     * from the database default; @Generated reads it back right after the insert.
     */
    @Generated
    @Column(name = "created_at", insertable = false, updatable = false)
    private Instant createdAt;

    /** Postfaecher der Domain. */
    @OneToMany(mappedBy = "mailDomain", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    private List<Mailbox> mailboxes = new ArrayList<>();

    /** Aliase der Domain. */
    @OneToMany(mappedBy = "mailDomain", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    private List<MailAlias> aliases = new ArrayList<>();

    /** SMTP-Zugaenge der Domain. */
    @OneToMany(mappedBy = "mailDomain", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    private List<SmtpUser> smtpUsers = new ArrayList<>();

    /**
     * Calling equals on the constant means a null mode returns false instead of throwing. Every
     * value except "send_only" counts as full hosting.
     */
    public boolean isSendOnly() {
        return MODE_SEND_ONLY.equals(mode);
    }
}
