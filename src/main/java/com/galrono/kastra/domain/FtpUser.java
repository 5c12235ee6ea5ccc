/*
 * JPA entity for the ftp_user table: an FTP login of a subscription, optionally tied to one vhost,
 * chrooted to a subpath of the subscription's home. The password is kept only as a hash. A login
 * is sent to the node disabled while its vhost or directory is in a domain move.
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

/** Ein FTP-Zugang einer Subscription. */
@Entity
@Table(name = "ftp_user")
@Getter
@Setter
public class FtpUser {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    /** Die Domain, zu der der Zugang gehört; null = keine bestimmte. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    @Column(nullable = false, unique = true)
    private String username;

    @Column(name = "password_hash")
    private String passwordHash;

    /** Heimatverzeichnis relativ zum Home der Subscription; null = das Home selbst. */
    @Column(name = "home_subpath")
    private String homeSubpath;

    @Column(nullable = false)
    private boolean enabled = true;
}
