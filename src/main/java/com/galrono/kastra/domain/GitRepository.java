/*
 * JPA entity for the git_repository table: a Git repository that is pulled into a subpath of one
 * vhost, either on a cron schedule or when the provider's push webhook arrives. The webhook is
 * reached under its own slug and signed with webhookSecret, which is kept encrypted. lastStatus
 * "LAEUFT" marks a pull in progress, so the scheduler does not start a second one.
 */
package com.galrono.kastra.domain;

import com.galrono.kastra.util.GeheimnisConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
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

/** Ein Git-Repository, das in eine Domain geholt wird. */
@Entity
@Table(name = "git_repository")
@Getter
@Setter
public class GitRepository {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    /** Verbindung zum Git-Konto; null = öffentliches Repository oder Verbindung gelöst. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "account_id")
    private GitAccount account;

    /** Name beim Anbieter, z. B. owner/repo. */
    @Column(name = "full_name", nullable = false)
    private String fullName;

    @Column(nullable = false)
    private String branch = "main";

    /** Zielverzeichnis relativ zur Domain. */
    @Column(name = "target_subpath", nullable = false)
    private String targetSubpath = "";

    /** manual, cron oder webhook. */
    @Column(name = "pull_mode", nullable = false)
    private String pullMode = "manual";

    /** Cron-Ausdruck für pullMode cron. */
    private String schedule;

    @Column(nullable = false)
    private boolean enabled = true;

    /** Pfadteil der Webhook-Adresse. */
    @Column(name = "webhook_slug", unique = true)
    private String webhookSlug;

    @Convert(converter = GeheimnisConverter.class)
    @Column(name = "webhook_secret")
    private String webhookSecret;

    /** Id des Webhooks beim Anbieter; null = keiner eingerichtet. */
    @Column(name = "webhook_id")
    private Long webhookId;

    @Column(name = "last_status")
    private String lastStatus;
}
