/*
 * Raises and clears alerts. Each alarm and each all-clear is an alert_event row keyed by an alert
 * key such as "NODE_OFFLINE:7"; an alarm is open while the newest row of its key is unresolved.
 * After storing a row the service hands the message to every alert channel on the alert pool, so
 * callers never wait for mail or webhook delivery. An all-clear without an open alarm does
 * nothing, because the scheduler sends one on every pass.
 */
package com.galrono.kastra.alert;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.config.PanelAdresse;
import com.galrono.kastra.domain.AlertChannel;
import com.galrono.kastra.domain.AlertEvent;

import jakarta.persistence.EntityManager;

import java.time.Instant;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Alarme und Entwarnungen: speichert sie und verschickt sie über die Alarmwege. */
@Service
public class AlertService {

    private static final Logger log = LoggerFactory.getLogger(AlertService.class);

    private final EntityManager em;
    private final AlertSender sender;
    private final KastraProperties props;
    private final ObjectMapper json;
    private final Executor alertExecutor;

    public AlertService(EntityManager em, AlertSender sender, KastraProperties props, ObjectMapper json,
                        @Qualifier("alertExecutor") Executor alertExecutor) {
        this.em = em;
        this.sender = sender;
        this.props = props;
        this.json = json;
        this.alertExecutor = alertExecutor;
    }

    /** Meldet einen Alarm ({@code severity} "critical" oder "warning"). */
    @Transactional
    public void alarm(String kind, String severity, String alertKey, String subject, String detail) {
        AlertEvent e = speichern(kind, severity, alertKey, subject, detail, false);
        verschicken(e, null);
    }

    /** Entwarnung für einen offenen Alarm; ohne offenen Alarm geschieht nichts. */
    @Transactional
    public void entwarnung(String kind, String alertKey, String subject) {
        if (!istOffen(alertKey)) {
            return;
        }
        // The opening alarm is the oldest unresolved row after the last all-clear, so repeated
        // alarms still show the full duration.
        AlertEvent beginn = em.createQuery("""
                SELECT e FROM AlertEvent e WHERE e.alertKey = :key AND e.resolved = false
                   AND e.createdAt > COALESCE((SELECT max(r.createdAt) FROM AlertEvent r
                                                WHERE r.alertKey = :key AND r.resolved = true), :anfang)
                 ORDER BY e.createdAt, e.id""", AlertEvent.class)
                .setParameter("key", alertKey)
                .setParameter("anfang", Instant.EPOCH)
                .setMaxResults(1)
                .getSingleResult();
        AlertEvent e = speichern(kind, beginn.getSeverity(), alertKey, subject, null, true);
        verschicken(e, beginn);
    }

    /** Ist der neueste Eintrag dieses Schlüssels ein Alarm ohne Entwarnung? */
    @Transactional(readOnly = true)
    public boolean istOffen(String alertKey) {
        List<Boolean> neuester = em.createQuery(
                        "SELECT e.resolved FROM AlertEvent e WHERE e.alertKey = :key ORDER BY e.createdAt DESC, e.id DESC",
                        Boolean.class)
                .setParameter("key", alertKey)
                .setMaxResults(1)
                .getResultList();
        return !neuester.isEmpty() && !neuester.get(0);
    }

    private AlertEvent speichern(String kind, String severity, String alertKey, String subject, String detail,
                                 boolean resolved) {
        AlertEvent e = new AlertEvent();
        e.setKind(kind);
        e.setSeverity(severity);
        e.setAlertKey(alertKey);
        e.setSubject(subject);
        e.setDetail(detail);
        e.setResolved(resolved);
        e.setCreatedAt(Instant.now());
        em.persist(e);
        return e;
    }

    /** Übergibt die Meldung an jeden Alarmweg; Fehler werden nur protokolliert. */
    private void verschicken(AlertEvent e, AlertEvent beginn) {
        List<AlertChannel> kanaele = em.createQuery(
                "SELECT c FROM AlertChannel c WHERE c.enabled = true ORDER BY c.id", AlertChannel.class).getResultList();
        if (kanaele.isEmpty()) {
            return;
        }
        AlertText.Nachricht nachricht = AlertText.nachricht(e, beginn, PanelAdresse.von(props),
                ZoneId.of(props.getBerichte().getZeitzone()));
        String rumpf = rumpf(e, nachricht);
        for (AlertChannel kanal : kanaele) {
            alertExecutor.execute(() -> {
                try {
                    sender.senden(kanal, nachricht, rumpf);
                } catch (Exception ex) {
                    log.warn("Alarm {} nicht über Kanal {} ({}) zugestellt: {}",
                            e.getAlertKey(), kanal.getId(), kanal.getKind(), ex.toString());
                }
            });
        }
    }

    /** JSON-Rumpf für Webhooks. */
    private String rumpf(AlertEvent e, AlertText.Nachricht n) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("kind", e.getKind());
        m.put("alertKey", e.getAlertKey());
        m.put("severity", e.getSeverity());
        m.put("resolved", e.isResolved());
        m.put("createdAt", e.getCreatedAt().toString());
        m.put("subject", e.getSubject());
        m.put("detail", e.getDetail());
        m.put("titel", n.titel());
        m.put("betreff", n.betreff());
        m.put("text", n.kurz());
        m.put("url", n.url());
        m.put("seit", n.seit() == null ? null : n.seit().toString());
        m.put("dauerSekunden", n.dauerSekunden());
        try {
            return json.writeValueAsString(m);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
