/*
 * Admin endpoints for moving a domain (with its family, or extracted) into another subscription,
 * on the same or another node, through DomainMoveService: pre-check, start, follow, roll back and
 * release the source. Modelled on MailMoveController; every move is returned in the same shape.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.domain.DomainMove;
import com.galrono.kastra.provisioning.DomainMoveService;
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
 * Domain-Umzug zwischen Subscriptions und Nodes ({@link DomainMoveService}). Nur für Admins.
 */
@RestController
@RequestMapping("/api/v1")
@PreAuthorize("hasRole('ADMIN')")
public class DomainMoveController {

    /**
     * The only collaborator: every endpoint hands its work to this service, and describe also uses
     * it to turn server ids into hostnames.
     */
    private final DomainMoveService service;

    public DomainMoveController(DomainMoveService service) {
        this.service = service;
    }

    /** Vorprüfung: die Befunde und ob sie den Umzug blockieren. */
    @GetMapping("/vhosts/{id}/umzug/vorpruefung")
    public Map<String, Object> vorpruefung(@PathVariable long id, @RequestParam(required = false) Long subscriptionId,
                                           @RequestParam(defaultValue = "false") boolean herausloesen) {
        // subscriptionId is optional and reaches the service as null when absent; herausloesen is
        // false unless the query sets it.
        List<MoveService.Check> checks = service.vorpruefen(id, subscriptionId, herausloesen);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("checks", checks);
        // Only checks whose severity is exactly "ERROR" block the move, so other severities pass
        // as findings alone. An empty check list gives blockiert false.
        out.put("blockiert", checks.stream().anyMatch(c -> "ERROR".equals(c.severity())));
        return out;
    }

    /**
     * Both fields are boxed so a client may leave either out.
     */
    public record StartRequest(Long subscriptionId, Boolean herausloesen) {}

    @PostMapping("/vhosts/{id}/umzug")
    public Map<String, Object> starten(@PathVariable long id, @RequestBody(required = false) StartRequest body) {
        // The body itself is optional: with no body the service gets a null subscription and
        // false. herausloesen is true only for an explicit Boolean.TRUE, so a missing or null
        // field means false.
        return describe(service.starten(id, body == null ? null : body.subscriptionId(),
            body != null && Boolean.TRUE.equals(body.herausloesen())));
    }

    @GetMapping("/domain-umzuege/{moveId}")
    public Map<String, Object> umzug(@PathVariable long moveId) {
        // Following a move returns the same map as starting it, so a client can poll this with the
        // id from starten.
        return describe(service.umzug(moveId));
    }

    @PostMapping("/domain-umzuege/{moveId}/zuruecknehmen")
    public Map<String, Object> zuruecknehmen(@PathVariable long moveId) {
        // Rollback answers with the move's state after the service call, in the same shape as
        // every other endpoint.
        return describe(service.zuruecknehmen(moveId));
    }

    @PostMapping("/domain-umzuege/{moveId}/freigeben")
    public Map<String, Object> freigeben(@PathVariable long moveId) {
        // Releasing the source is reflected in the quelleFreigegeben key of the returned map.
        return describe(service.quelleFreigeben(moveId));
    }

    /**
     * A LinkedHashMap keeps the keys in insertion order, so the JSON fields come out in this fixed
     * order. Source and target appear both as raw server id and as the hostname the service
     * resolves for it.
     */
    private Map<String, Object> describe(DomainMove m) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", m.getId());
        out.put("vhostId", m.getVhostId());
        out.put("domain", m.getHostname());
        out.put("status", m.getStatus());
        out.put("phase", m.getPhase());
        out.put("jobId", m.getJobId());
        out.put("vonSubscriptionId", m.getSourceSubscriptionId());
        out.put("nachSubscriptionId", m.getTargetSubscriptionId());
        out.put("vonId", m.getSourceServerId());
        out.put("von", service.hostname(m.getSourceServerId()));
        out.put("nachId", m.getTargetServerId());
        out.put("nach", service.hostname(m.getTargetServerId()));
        out.put("herausloesen", m.isHerausloesen());
        out.put("quelleFreigegeben", m.isSourceCleaned());
        out.put("error", m.getError());
        out.put("finishedAt", m.getFinishedAt());
        return out;
    }
}
