/*
 * Serves read-only job data to the caller, always narrowed by AccessScope. The list endpoint
 * validates its filters, turns absent ones into fixed values for JobRepository.findSichtbar, and
 * clamps the paging. The laufend endpoint returns the open jobs in short form and, for admins
 * only, the progress of a running update rollout from UpdateService. The single-job and log
 * endpoints first go through require, which loads the job and checks access. describe builds the
 * detailed map; it includes the job's result only when the flag is set, which is the admin flag in
 * lists and seesEverything for a single job.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.domain.Job;
import com.galrono.kastra.domain.JobLog;
import com.galrono.kastra.domain.UpdateRolloutNode;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.provisioning.UpdateService;
import com.galrono.kastra.repo.JobLogRepository;
import com.galrono.kastra.repo.JobRepository;
import com.galrono.kastra.security.AccessScope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.data.domain.Limit;
import org.springframework.data.domain.PageRequest;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/jobs")
public class JobController {

    /** Höchstzahl der Logzeilen je Abruf. */
    static final int LOG_GRENZE = 1000;

    private final JobRepository jobs;
    private final JobLogRepository logs;
    private final AccessScope scope;
    private final UpdateService updates;

    public JobController(JobRepository jobs, JobLogRepository logs, AccessScope scope, UpdateService updates) {
        this.jobs = jobs;
        this.logs = logs;
        this.scope = scope;
        this.updates = updates;
    }

    /**
     * Not mapped to a URL. Other Java callers can use it to get a page without filters and without
     * the warning-only restriction.
     */
    @Transactional(readOnly = true)
    public List<Map<String, Object>> list(int page, int size) {
        return list(page, size, null, false, null, null, null, null);
    }

    /**
     * Zustände, nach denen gefiltert werden darf. Ein unbekannter Zustand wird abgelehnt, statt eine
     * leere Liste zu liefern.
     */
    static final Set<String> ZUSTAENDE = Set.of("QUEUED", "RUNNING", "SUCCEEDED", "FAILED", "CANCELLED");

    /**
     * Die sichtbaren Aufgaben, gefiltert nach Zustand, Warnungen, Typ, Server, Beginn und Suchtext,
     * höchstens 200 je Seite.
     */
    @Transactional(readOnly = true)
    @GetMapping
    public List<Map<String, Object>> list(@RequestParam(defaultValue = "0") int page, @RequestParam(defaultValue = "50") int size,
                                          @RequestParam(required = false) String status,
                                          @RequestParam(defaultValue = "false") boolean warnungen,
                                          @RequestParam(required = false) String typ, @RequestParam(required = false) Long serverId,
                                          @RequestParam(required = false) String seit, @RequestParam(required = false) String suche) {
        // Zustände kommen kommagetrennt
        List<String> zustaende = status == null ? List.of() : Arrays.stream(status.split(","))
                .map(String::strip).filter(s -> !s.isEmpty()).map(s -> s.toUpperCase(Locale.ROOT)).distinct().toList();
        // The status parameter is first split, stripped, uppercased and de-duplicated. For
        // example, "running, queued,,RUNNING" becomes [RUNNING, QUEUED]. A single unknown entry
        // then rejects the whole request.
        for (String z : zustaende) {
            if (!ZUSTAENDE.contains(z)) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "Den Zustand \u201e" + z + "\u201c gibt es nicht. Die Liste ist ungefiltert geblieben.")
                        .hint("M\u00f6glich sind QUEUED, RUNNING, SUCCEEDED, FAILED und CANCELLED.")
                        .field("status", "Unbekannter Zustand");
            }
        }
        // The same normalized text is passed twice: once as it is and once as an escaped LIKE
        // pattern.
        String text = Listenfilter.suche(suche);
        AccessScope.Sicht sicht = scope.sicht();
        // An empty state list is sent as a true flag plus the one-element list ["-"], so the IN
        // list is never empty. An absent type becomes "", an absent server becomes 0, and an
        // absent start becomes the epoch. Paging is clamped: page -3 becomes 0, size 0 becomes 1,
        // and size 500 becomes 200.
        return jobs.findSichtbar(sicht.admin(), sicht.resellerId(), sicht.customerId(),
                        zustaende.isEmpty(), zustaende.isEmpty() ? List.of("-") : zustaende,
                        warnungen, typ == null ? "" : typ.strip().toUpperCase(Locale.ROOT),
                        serverId == null ? 0L : serverId, Listenfilter.seit(seit), text, Listenfilter.muster(text),
                        PageRequest.of(Math.max(page, 0), Math.min(Math.max(size, 1), 200)))
                .getContent().stream()
                .map(j -> describe(j, sicht.admin()))
                .toList();
    }

    /**
     * Die offenen Aufgaben (QUEUED und RUNNING) und für Admins der Stand eines laufenden Updates.
     */
    @Transactional(readOnly = true)
    @GetMapping("/laufend")
    public Map<String, Object> laufend() {
        // The same AccessScope view decides both which jobs are visible and whether the update
        // block is filled.
        AccessScope.Sicht sicht = scope.sicht();
        List<Map<String, Object>> aufgaben = jobs.findSichtbarLaufend(sicht.admin(), sicht.resellerId(),
                        sicht.customerId(), List.of("QUEUED", "RUNNING"))
                .stream().map(j -> kurz(j)).toList();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("aufgaben", aufgaben);
        out.put("anzahl", aufgaben.size());
        // For non-admins the "update" key is still present, with the value null.
        out.put("update", sicht.admin() ? updateLauf() : null);
        return out;
    }

    /** Fortschritt des laufenden Rollouts, oder null, wenn keiner läuft. */
    private Map<String, Object> updateLauf() {
        return updates.laufender().map(r -> {
            List<UpdateRolloutNode> schritte = updates.schritte(r.getId());
            // With five rollout steps, two DONE and one RUNNING, this gives fertig 2, gesamt 5,
            // and aktuell set to the running step's server id.
            long fertig = schritte.stream().filter(n -> "DONE".equals(n.getStatus())).count();
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", r.getId());
            m.put("version", r.getVersion());
            m.put("startedAt", r.getStartedAt());
            m.put("fertig", fertig);
            m.put("gesamt", schritte.size());
            m.put("aktuell", schritte.stream().filter(n -> "RUNNING".equals(n.getStatus()))
                    .map(UpdateRolloutNode::getServerId).findFirst().orElse(null));
            return m;
        }).orElse(null);
    }

    /** Kurzform einer Aufgabe für die Übersicht der laufenden. */
    private static Map<String, Object> kurz(Job j) {
        // Hostname and subscription name are flattened in here, so the overview needs no extra
        // lookups. Both are null when the relation is missing.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", j.getId());
        m.put("type", j.getType());
        m.put("status", j.getStatus());
        m.put("progress", j.getProgress());
        m.put("message", j.getMessage());
        m.put("warnungen", j.getWarnungen());
        m.put("startedAt", j.getStartedAt());
        m.put("createdAt", j.getCreatedAt());
        m.put("hostname", j.getServer() == null ? null : j.getServer().getHostname());
        m.put("subscription", j.getSubscription() == null ? null : j.getSubscription().getName());
        return m;
    }

    @Transactional(readOnly = true)
    @GetMapping("/{id}")
    public Map<String, Object> get(@PathVariable long id) {
        Job job = require(id);
        return describe(job, scope.seesEverything());
    }

    /**
     * Die Logzeilen einer Aufgabe: ohne afterId die letzten, sonst die nach afterId, jeweils
     * aufsteigend.
     */
    @Transactional(readOnly = true)
    @GetMapping("/{id}/log")
    public List<Map<String, Object>> log(@PathVariable long id, @RequestParam(defaultValue = "0") long afterId) {
        // Called only for its access check and not-found error; the job itself is not needed for
        // the log query.
        require(id);
        List<JobLog> entries;
        // If a job's lines have ids 1 to 1500, afterId 0 returns 501 to 1500, and afterId 1400
        // returns 1401 to 1500. Both are capped at LOG_GRENZE.
        if (afterId == 0) {
            // die neuesten holen und wieder aufsteigend ordnen
            entries = new ArrayList<>(logs.findByJobIdOrderByIdDesc(id, Limit.of(LOG_GRENZE)));
            Collections.reverse(entries);
        } else {
            // A negative afterId takes this branch and is raised to 0. It therefore returns the
            // oldest lines from the start, not the newest.
            entries = logs.findByJobIdAndIdGreaterThanOrderById(id, Math.max(afterId, 0), Limit.of(LOG_GRENZE));
        }
        return entries.stream().map(e -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", e.getId());
            m.put("ts", e.getTs());
            m.put("severity", e.getSeverity());
            m.put("text", e.getText());
            return m;
        }).toList();
    }

    /** Lädt die Aufgabe und prüft, ob der Aufrufer sie sehen darf. */
    private Job require(long id) {
        // The not-found error is thrown before any access check, whatever scope the caller has.
        Job job = jobs.findById(id).orElseThrow(() ->
                KastraException.of(ErrorCode.NOT_FOUND, "Diese Aufgabe gibt es nicht."));
        // The job's subscription can be null (describe and kurz check for that); what
        // scope.require does then is up to AccessScope.
        scope.require(job.getSubscription());
        return job;
    }

    /**
     * Ausführliche Form einer Aufgabe mit Fehlerangaben; das Ergebnis nur mit mitDiff.
     */
    static Map<String, Object> describe(Job j, boolean mitDiff) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", j.getId());
        m.put("type", j.getType());
        m.put("status", j.getStatus());
        m.put("progress", j.getProgress());
        m.put("message", j.getMessage());
        m.put("warnungen", j.getWarnungen());
        m.put("correlationId", j.getCorrelationId());
        m.put("serverId", j.getServer() == null ? null : j.getServer().getId());
        m.put("subscriptionId", j.getSubscription() == null ? null : j.getSubscription().getId());
        m.put("vhostId", j.getVhost() == null ? null : j.getVhost().getId());
        m.put("createdAt", j.getCreatedAt());
        m.put("startedAt", j.getStartedAt());
        m.put("finishedAt", j.getFinishedAt());
        // The error block appears only when an error code is set, and it repeats the correlation
        // id so the error stands on its own.
        if (j.getErrorCode() != null) {
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("code", j.getErrorCode());
            err.put("message", j.getErrorMessage());
            err.put("hint", j.getErrorHint());
            err.put("detail", j.getErrorDetail());
            err.put("correlationId", j.getCorrelationId());
            m.put("error", err);
        }
        if (mitDiff) {
            m.put("result", j.getResult());
        }
        return m;
    }
}
