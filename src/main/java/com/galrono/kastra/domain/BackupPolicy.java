/*
 * JPA entity for the backup_policy table: the backup plan of one subscription (at most one row per
 * subscription). It holds the crontab schedule, restic retention counts, exclude patterns, the
 * optional storage target and the repository password, which is made once and never changed so
 * old snapshots stay readable. The password is stored through GeheimnisConverter.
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

/** Sicherungsregel einer Subscription. */
@Entity
@Table(name = "backup_policy")
@Getter
@Setter
public class BackupPolicy {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "subscription_id", unique = true)
    private Subscription subscription;

    /** Crontab-Ausdruck; Vorgabe taeglich um 3 Uhr. */
    @Column(nullable = false)
    private String schedule = "0 3 * * *";

    @Column(name = "keep_daily", nullable = false)
    private int keepDaily = 7;

    @Column(name = "keep_weekly", nullable = false)
    private int keepWeekly = 4;

    @Column(name = "keep_monthly", nullable = false)
    private int keepMonthly = 6;

    /** Ausschlussmuster; nie null, weil sie mit String.join zusammengefuegt werden. */
    @Column(name = "exclude_patterns", columnDefinition = "text[]", nullable = false)
    private String[] excludePatterns = new String[0];

    /** Sicherungsziel; null = erstes Ziel des Nodes. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "storage_target_id")
    private StorageTarget storageTarget;

    @Column(nullable = false)
    private boolean enabled = true;

    /** Datenbanken vor der Sicherung abziehen. */
    @Column(name = "datenbanken_sichern", nullable = false)
    private boolean datenbankenSichern = true;

    /** Kennwort des restic-Repositorys. */
    @Convert(converter = GeheimnisConverter.class)
    @Column(name = "repository_password", nullable = false)
    private String repositoryPassword;
}
