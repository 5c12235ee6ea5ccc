/*
 * JPA entity for the postfach_code table: a recovery code of a mailbox's second factor. Only the
 * password-encoder hash is stored; a code counts once, verbraucht_am marks it used.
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

/** Ein Wiederherstellungscode eines Postfachs. */
@Entity
@Table(name = "postfach_code")
@Getter
@Setter
public class PostfachCode {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "mailbox_id")
    private Mailbox mailbox;

    /** Hash des Codes. */
    @Column(nullable = false)
    private String hash;

    /** Wann der Code benutzt wurde; null, solange er gilt. */
    @Column(name = "verbraucht_am")
    private Instant verbrauchtAm;
}
