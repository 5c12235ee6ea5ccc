/*
 * JPA entity for the postfach_app_passwort table: an app password of a mailbox, for mail programs
 * that cannot do the second factor. Only the hash is stored, hashed like the mailbox password;
 * the node receives the hashes with the mail state. angelegt_am is filled by the database.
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

/** Ein App-Passwort eines Postfachs. */
@Entity
@Table(name = "postfach_app_passwort")
@Getter
@Setter
public class PostfachAppPasswort {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "mailbox_id")
    private Mailbox mailbox;

    /** Name, an dem der Nutzer das Geraet wiedererkennt. */
    @Column(nullable = false)
    private String name;

    /** Hash des Passworts. */
    @Column(nullable = false)
    private String hash;

    @Column(name = "angelegt_am", insertable = false, updatable = false)
    private Instant angelegtAm;
}
