/*
 * Writes Job and JobLog rows for long-running work. Every public method runs in a transaction of
 * its own (REQUIRES_NEW), so progress shows up in the job list at once while the work goes on, and
 * a failure is recorded even when the caller's transaction rolls back. neu() builds an unsaved job
 * for callers that must store it inside their own transaction (ApplyService: the job may point at
 * a vhost the caller has just created and not yet committed).
 */
package com.galrono.kastra.job;

import com.galrono.kastra.domain.Job;
import com.galrono.kastra.domain.JobLog;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.repo.JobLogRepository;
import com.galrono.kastra.repo.JobRepository;

import jakarta.persistence.EntityManager;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Anlegen und Fortschreiben von Jobs, jeder Aufruf in eigener Transaktion.
 */
@Service
public class JobService {

    private final JobRepository jobs;
    private final JobLogRepository logs;
    private final EntityManager em;

    public JobService(JobRepository jobs, JobLogRepository logs, EntityManager em) {
        this.jobs = jobs;
        this.logs = logs;
        this.em = em;
    }

    /** Legt einen Job im Status QUEUED an. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Job create(String type, long serverId, Long subscriptionId, Long vhostId, Map<String, String> params) {
        return jobs.save(neu(type, serverId, subscriptionId, vhostId, params));
    }

    /** Ein neuer, noch nicht gespeicherter Job im Status QUEUED; 0 oder null heißt "keine". */
    public Job neu(String type, long serverId, Long subscriptionId, Long vhostId, Map<String, String> params) {
        Job j = new Job();
        j.setType(type);
        j.setStatus("QUEUED");
        j.setCorrelationId(UUID.randomUUID());
        j.setServer(em.getReference(Server.class, serverId));
        if (subscriptionId != null && subscriptionId != 0) {
            j.setSubscription(em.getReference(Subscription.class, subscriptionId));
        }
        if (vhostId != null && vhostId != 0) {
            j.setVhost(em.getReference(Vhost.class, vhostId));
        }
        j.setParams(params == null ? new HashMap<>() : new HashMap<>(params));
        return j;
    }

    /** Setzt den Job auf RUNNING; message und commandId nur, wenn angegeben. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void start(Long jobId, String commandId, String message) {
        Job j = jobs.findById(jobId).orElseThrow();
        j.setStatus("RUNNING");
        j.setStartedAt(Instant.now());
        if (commandId != null) j.setCommandId(commandId);
        if (message != null) j.setMessage(message);
    }

    /** Fortschritt in Prozent (0..100) und, wenn angegeben, der aktuelle Schritt als Meldung. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void progress(Long jobId, int percent, String text) {
        Job j = jobs.findById(jobId).orElseThrow();
        j.setProgress(Math.max(0, Math.min(100, percent)));
        if (text != null) j.setMessage(text);
    }

    /** Eine Protokollzeile; WARN zählt als Warnung des Jobs. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void append(Long jobId, String severity, String text) {
        Job j = jobs.findById(jobId).orElseThrow();
        zeile(j, severity, text);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void succeed(Long jobId, String message, String result) {
        succeed(jobId, message, result, List.of());
    }

    /** Schließt den Job erfolgreich ab; jede Warnung wird als WARN-Zeile protokolliert und gezählt. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void succeed(Long jobId, String message, String result, List<String> warnungen) {
        Job j = jobs.findById(jobId).orElseThrow();
        for (String w : warnungen == null ? List.<String>of() : warnungen) {
            zeile(j, "WARN", w);
        }
        j.setStatus("SUCCEEDED");
        j.setFinishedAt(Instant.now());
        j.setProgress(100);
        if (message != null) j.setMessage(message);
        if (result != null) j.setResult(result);
    }

    /** Schließt den Job als FAILED ab, mit Fehlercode, Meldung, Hinweis und Detail. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void fail(Long jobId, ErrorCode code, String message, String hint, String detail) {
        Job j = jobs.findById(jobId).orElseThrow();
        j.setStatus("FAILED");
        j.setFinishedAt(Instant.now());
        j.setErrorCode(code.name());
        j.setErrorMessage(message != null ? message : code.defaultMessage());
        j.setErrorHint(hint);
        j.setErrorDetail(detail);
    }

    private void zeile(Job j, String severity, String text) {
        JobLog l = new JobLog();
        l.setJob(j);
        l.setTs(Instant.now());
        l.setSeverity(severity);
        l.setText(text);
        logs.save(l);
        if ("WARN".equals(severity)) j.setWarnungen(j.getWarnungen() + 1);
    }
}
