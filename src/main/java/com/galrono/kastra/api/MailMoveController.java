/*
 * Exposes admin-only endpoints for moving a mail domain from one mailbox server to another through
 * MailMoveService. A caller reads the possible targets and past moves, runs the pre-check with an
 * optional target server, and then starts a move. The move is followed by its id, and the copy on
 * the source server can be released. Every move is returned in the same shape by describe, which
 * also resolves the source and target server ids into hostnames.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.domain.MailMove;
import com.galrono.kastra.provisioning.MailMoveService;
import com.galrono.kastra.provisioning.MailMoveVorpruefung;
import com.galrono.kastra.provisioning.MoveService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Mail-Umzug: Domains zwischen Postfach-Servern verschieben
 * ({@link com.galrono.kastra.provisioning.MailMoveService}). Nur für Admins.
 */
@RestController
@RequestMapping("/api/v1/mail")
@PreAuthorize("hasRole('ADMIN')")
public class MailMoveController {

    /**
     * All reads and state changes go through this service, and the controller adds no logic of its
     * own beyond mapping.
     */
    private final MailMoveService service;

    public MailMoveController(MailMoveService service) {
        this.service = service;
    }

    /** Die möglichen Ziele und der bisherige Verlauf. */
    @GetMapping("/domains/{id}/umzug")
    public Map<String, Object> stand(@PathVariable long id) {
        // Combines targets and history into one response, with the moves mapped through describe.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ziele", service.ziele(id));
        out.put("umzuege", service.verlauf(id).stream().map(this::describe).toList());
        return out;
    }

    /**
     * Vorprüfung vor dem Start: die Befunde für die Domain, mit optionalem Zielserver,
     * und ob sie den Umzug blockieren.
     */
    @GetMapping("/domains/{id}/umzug/vorpruefung")
    public Map<String, Object> vorpruefung(@PathVariable long id,
                                           @RequestParam(required = false) Long serverId) {
        // A serverId of null runs the pre-check without a chosen target. Whether the move is
        // blocked is derived from the same checks that are returned.
        List<MoveService.Check> checks = service.vorpruefen(id, serverId);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("checks", checks);
        out.put("blockiert", MailMoveVorpruefung.blockiert(checks));
        return out;
    }

    public record StartRequest(Long serverId) {}

    @PostMapping("/domains/{id}/umzug")
    public Map<String, Object> starten(@PathVariable long id, @RequestBody(required = false) StartRequest body) {
        // A missing body or a missing serverId passes null to starten.
        return describe(service.starten(id, body == null ? null : body.serverId()));
    }

    @GetMapping("/umzuege/{moveId}")
    public Map<String, Object> umzug(@PathVariable long moveId) {
        return describe(service.umzug(moveId));
    }

    /** Gibt die Kopie auf dem Quellserver frei. */
    @PostMapping("/umzuege/{moveId}/freigeben")
    public Map<String, Object> freigeben(@PathVariable long moveId) {
        // Returns the move as it stands after the source copy is released, which shows in
        // quelleFreigegeben.
        return describe(service.quelleFreigeben(moveId));
    }

    /**
     * LinkedHashMap keeps a fixed key order and accepts null values, such as an error or end time
     * that a move may not have yet. Each call looks up the hostnames of both servers.
     */
    private Map<String, Object> describe(MailMove m) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", m.getId());
        out.put("mailDomainId", m.getMailDomainId());
        out.put("domain", m.getDomainName());
        out.put("status", m.getStatus());
        out.put("phase", m.getPhase());
        out.put("jobId", m.getJobId());
        out.put("vonId", m.getSourceServerId());
        out.put("von", service.hostname(m.getSourceServerId()));
        out.put("nachId", m.getTargetServerId());
        out.put("nach", service.hostname(m.getTargetServerId()));
        out.put("umgestelltAt", m.getUmgestelltAt());
        out.put("sendetNach", m.sendetNach());
        out.put("quelleFreigegeben", m.isSourceCleaned());
        out.put("error", m.getError());
        out.put("startedAt", m.getStartedAt());
        out.put("finishedAt", m.getFinishedAt());
        return out;
    }
}
