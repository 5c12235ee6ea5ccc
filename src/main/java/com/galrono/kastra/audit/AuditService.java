/*
 * Writes one audit_log row per recorded action: who (user id and name), from where (the client
 * address of the current request, if there is one), what (action, target type and id), the
 * result and a free-text detail, tagged with the request's correlation id. It runs from requests,
 * scheduler, async and agent threads alike, so it needs no request. Each row is written in its
 * own transaction, so the record of a failed action stays when the caller's transaction rolls
 * back.
 */
package com.galrono.kastra.audit;

import com.galrono.kastra.domain.AuditLog;
import com.galrono.kastra.error.CorrelationId;
import com.galrono.kastra.repo.AuditLogRepository;
import com.galrono.kastra.security.ClientAdresse;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** Schreibt das Audit-Log. */
@Service
public class AuditService {

    private final AuditLogRepository auditLogs;

    public AuditService(AuditLogRepository auditLogs) {
        this.auditLogs = auditLogs;
    }

    /** Vermerkt eine Aktion; {@code userId}, {@code targetId} und {@code detail} dürfen null sein. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void record(Long userId, String username, String action, String targetType, String targetId,
                       String result, String detail) {
        AuditLog a = new AuditLog();
        a.setTs(Instant.now());
        a.setUserId(userId);
        a.setUsername(username);
        a.setSourceIp(ClientAdresse.von(aktuelleAnfrage()));
        a.setAction(action);
        a.setTargetType(targetType);
        a.setTargetId(targetId);
        a.setResult(result);
        a.setDetail(detail);
        a.setCorrelationId(CorrelationId.current());
        auditLogs.save(a);
    }

    /** Die laufende HTTP-Anfrage dieses Threads, sonst null. */
    private static HttpServletRequest aktuelleAnfrage() {
        RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
        return attrs instanceof ServletRequestAttributes s ? s.getRequest() : null;
    }
}
