/*
 * JPA entity for the audit_log table: one recorded action. ts defaults to the moment the object is
 * made; targetId is text because targets are named by id, hostname or "-". result is "OK" on
 * success and anything else otherwise. Entries of one request or job share a correlation id.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/** Ein Eintrag im Audit-Log. */
@Entity
@Table(name = "audit_log")
@Getter
@Setter
public class AuditLog {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private Instant ts = Instant.now();

    /** Handelnder Benutzer; null bei Zeitplan, Agent und oeffentlichen Aufrufen. */
    @Column(name = "user_id")
    private Long userId;

    private String username;

    @Column(name = "source_ip")
    private String sourceIp;

    @Column(nullable = false)
    private String action;

    @Column(name = "target_type")
    private String targetType;

    @Column(name = "target_id")
    private String targetId;

    /** "OK" oder ein Fehlerergebnis. */
    private String result;

    private String detail;

    /** Aenderung vorher/nachher, sofern erfasst. */
    private String diff;

    @Column(name = "correlation_id")
    private UUID correlationId;
}
