/*
 * JPA entity for the mail_move table that records one domain move between servers and how far it
 * has got. The domain, the servers, the job and the creator are stored as plain Long ids, not as
 * entity relations. Finished steps are kept in one comma-separated string, and istErledigt and
 * erledige both parse it through schritte, so a repeated run can skip steps that are already done.
 * sendetNach works out the follow-up sending window from umgestelltAt and sourceCleaned.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Ein Domain-Umzug von einem Server auf einen anderen.
 *
 * <p>{@link #erledigt} haelt die abgeschlossenen Schritte komma-getrennt fest, damit
 * erledigte Schritte bei einer Wiederholung uebersprungen werden koennen.
 */
@Entity
@Table(name = "mail_move")
@Getter
@Setter
public class MailMove {

    // --- Status ---------------------------------------------------------

    public static final String RUNNING = "RUNNING";
    public static final String SUCCEEDED = "SUCCEEDED";
    public static final String FAILED = "FAILED";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Die Domain des Umzugs. */
    @Column(name = "mail_domain_id")
    private Long mailDomainId;

    /** Der Domainname. */
    @Column(name = "domain_name", nullable = false)
    private String domainName;

    /** Server, von dem der Umzug weggeht. */
    @Column(name = "source_server_id")
    private Long sourceServerId;

    /** Server, auf den der Umzug geht. */
    @Column(name = "target_server_id")
    private Long targetServerId;

    /**
     * A new move starts as RUNNING. Phase holds the displayed progress separately from this
     * status.
     */
    @Column(nullable = false)
    private String status = RUNNING;

    /** Der angezeigte Prozessstand. */
    @Column(nullable = false)
    private String phase = "VORPRUEFUNG";

    /** Der zugehoerige Job. */
    @Column(name = "job_id")
    private Long jobId;

    /** Das Arbeits-Repository des Umzugs. */
    private String repository;

    /** Das Passwort des Arbeits-Repositorys. */
    @Column(name = "repository_password")
    private String repositoryPassword;

    /** Der Snapshot der Quelle. */
    @Column(name = "snapshot_id")
    private String snapshotId;

    /** Der Snapshot des Nachtrags nach der Umstellung. */
    @Column(name = "nachtrag_snapshot_id")
    private String nachtragSnapshotId;

    /** Die erledigten Schritte, komma-getrennt. */
    @Column(nullable = false)
    private String erledigt = "";

    /** Zeitpunkt der Umstellung (null vor der Umstellung). */
    @Column(name = "umgestellt_at")
    private Instant umgestelltAt;

    /** Die Quelle ist aufgeraeumt. */
    @Column(name = "source_cleaned", nullable = false)
    private boolean sourceCleaned = false;

    private String error;

    @Column(name = "created_by")
    private Long createdBy;

    /**
     * startedAt is filled by the database and never written by JPA, in the same way as created_at
     * in the other entities.
     */
    @Column(name = "started_at", insertable = false, updatable = false)
    private Instant startedAt;

    /**
     * finishedAt is nullable and is written only through its setter.
     */
    @Column(name = "finished_at")
    private Instant finishedAt;

    /** Ist der Schritt schon erledigt? */
    public boolean istErledigt(String schritt) {
        // The set is rebuilt on every call and matched on whole step names, so a done step "AB"
        // does not count step "A" as done.
        return schritte().contains(schritt);
    }

    /** Traegt den Schritt als erledigt ein. */
    public void erledige(String schritt) {
        // The set is parsed fresh, the step is added and the string is joined again. For example,
        // "A,B" plus "A" stays "A,B", and "A,B" plus "C" becomes "A,B,C".
        Set<String> s = schritte();
        s.add(schritt);
        // A step name that contains a comma is split into two steps on the next read.
        this.erledigt = String.join(",", s);
    }

    /**
     * A LinkedHashSet keeps the steps in the order they were first recorded and drops duplicates.
     */
    private Set<String> schritte() {
        Set<String> s = new LinkedHashSet<>();
        // A null or blank string gives an empty set. Without this check, "".split(",") would yield
        // one empty-string step.
        if (erledigt != null && !erledigt.isBlank()) {
            s.addAll(Arrays.asList(erledigt.split(",")));
        }
        return s;
    }

    /** Zwischen Umstellung und Aufraeumen laeuft der Nachversand. */
    public boolean sendetNach() {
        // This is true only after the switch-over and before the source is cleaned up. For
        // example, with umgestelltAt set and sourceCleaned false it returns true, and once
        // sourceCleaned is true it returns false.
        return umgestelltAt != null && !sourceCleaned;
    }
}
