/*
 * JPA entity for the sftp_user table: an SFTP login of a subscription, chrooted to a subpath of
 * the subscription's home. The password is kept only as a hash; the user's SSH public keys are
 * rows of sftp_key, mapped by their sftpUser field and removed together with the user.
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

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** Ein SFTP-Zugang einer Subscription. */
@Entity
@Table(name = "sftp_user")
@Getter
@Setter
public class SftpUser {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    @Column(nullable = false, unique = true)
    private String username;

    /** Hash des Passworts; null = nur Schluessel-Anmeldung. */
    @Column(name = "password_hash")
    private String passwordHash;

    /** Heimatverzeichnis relativ zum Home der Subscription; null = das Home selbst. */
    @Column(name = "home_subpath")
    private String homeSubpath;

    @Column(nullable = false)
    private boolean enabled = true;

    /** Hinterlegte SSH-Schluessel. */
    @OneToMany(mappedBy = "sftpUser", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    private List<SftpKey> keys = new ArrayList<>();
}
