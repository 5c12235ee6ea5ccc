/*
 * JPA entity for the alert_channel table: one place alarms are delivered to. kind "webhook" posts
 * the JSON body to target, signed with secret when one is set; any other kind sends mail to the
 * comma-separated addresses in target. The secret is stored through GeheimnisConverter.
 */
package com.galrono.kastra.domain;

import com.galrono.kastra.util.GeheimnisConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** Ein Alarmkanal: E-Mail oder Webhook. */
@Entity
@Table(name = "alert_channel")
@Getter
@Setter
public class AlertChannel {

    public static final String KIND_EMAIL = "email";
    public static final String KIND_WEBHOOK = "webhook";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** {@link #KIND_EMAIL} oder {@link #KIND_WEBHOOK}. */
    @Column(nullable = false)
    private String kind = KIND_EMAIL;

    /** Webhook-URL bzw. Empfaengeradressen (komma-getrennt). */
    @Column(nullable = false)
    private String target;

    /** HMAC-Geheimnis fuer die Webhook-Signatur; null = unsigniert. */
    @Convert(converter = GeheimnisConverter.class)
    private String secret;

    /** Nur eingeschaltete Kanaele werden beliefert. */
    @Column(nullable = false)
    private boolean enabled = true;
}
