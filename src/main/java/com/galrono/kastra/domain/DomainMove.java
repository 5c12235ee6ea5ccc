/*
 * JPA entity for the domain_move table: one move of a domain (with its family) into another
 * subscription, on the same node or onto another one. Subscriptions, servers, vhost, job and
 * creator are plain id columns, as in MailMove. The whole plan (DomainMovePlan) is kept as JSON
 * text in gruppe and rewritten after each finished step, so a repeated run can skip those steps.
 * A move starts as RUNNING; status() sets finishedAt once it is anything else.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

/** Ein Domain-Umzug in eine andere Subscription, wahlweise auf einen anderen Node. */
@Entity
@Table(name = "domain_move")
@Getter
@Setter
public class DomainMove {

    public static final String RUNNING = "RUNNING";
    public static final String SUCCEEDED = "SUCCEEDED";
    public static final String FAILED = "FAILED";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Die Domain, mit der der Umzug begann. */
    @Column(name = "vhost_id")
    private Long vhostId;

    private String hostname;

    @Column(name = "source_subscription_id", nullable = false)
    private long sourceSubscriptionId;

    @Column(name = "target_subscription_id", nullable = false)
    private long targetSubscriptionId;

    @Column(name = "source_server_id", nullable = false)
    private long sourceServerId;

    @Column(name = "target_server_id", nullable = false)
    private long targetServerId;

    /** WildFly zieht mit. */
    @Column(nullable = false)
    private boolean wildfly = false;

    /** Die Domain wird aus ihrer Familie herausgelöst. */
    @Column(nullable = false)
    private boolean herausloesen = false;

    @Column(nullable = false)
    private String status = RUNNING;

    /** Der angezeigte Prozessstand. */
    @Column(nullable = false)
    private String phase = "VORPRUEFUNG";

    /** Der Plan als JSON (DomainMovePlan), samt erledigter Schritte. */
    @Column(nullable = false)
    private String gruppe;

    @Column(name = "job_id")
    private Long jobId;

    /** Das Arbeits-Repository des Umzugs (nur bei Node-Wechsel). */
    private String repository;

    @Column(name = "repository_password")
    private String repositoryPassword;

    @Column(name = "snapshot_id")
    private String snapshotId;

    /** Die Quelle ist aufgeräumt. */
    @Column(name = "source_cleaned", nullable = false)
    private boolean sourceCleaned = false;

    private String error;

    @Column(name = "created_by")
    private Long createdBy;

    @Column(name = "finished_at")
    private Instant finishedAt;
}
