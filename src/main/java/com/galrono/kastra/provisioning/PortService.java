/*
 * Hands out TCP ports per server and purpose and stores each one as a PortAllocation row. allocate
 * serves apache and node and reuses an existing row. allocateContainerPort adds a new docker row
 * on every call, and releaseContainerPort and releaseFor delete rows again. umziehen and
 * zuruecksetzen move an allocation between nodes and back. Every new port comes from nextFree,
 * which scans the purpose's configured range and skips the purpose's ports already stored on that
 * server plus a set of reserved and service ports.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.PortAllocation;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.PortAllocationRepository;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Port allocation per server and purpose ("apache", "node", "docker").
 *  - Allocation for apache and node is idempotent: an existing allocation for
 *    the vhost and purpose is returned unchanged.
 *  - Docker ports are allocated separately through allocateContainerPort.
 *  - Reserved and Kastra's own ports are never allocated.
 *  - Exhausted range -> PORT_EXHAUSTED.
 */
@Service
public class PortService {

    /** Kastra's own service port (server.port). */
    private final int eigenerPort;

    private final PortAllocationRepository repo;
    private final KastraProperties props;

    /**
     * Without server.port the value is 8443. It joins the ports that nextFree never hands out.
     */
    public PortService(PortAllocationRepository repo, KastraProperties props,
            @Value("${server.port:8443}") int eigenerPort) {
        this.repo = repo;
        this.props = props;
        this.eigenerPort = eigenerPort;
    }

    /**
     * Assigns or returns the stable port of the vhost for a purpose.
     *
     * @return the allocated (or already allocated) port
     * @throws KastraException on a missing node, a full range, or for the
     *                         docker purpose
     */
    @Transactional
    public int allocate(Server server, Vhost vhost, String purpose) {
        // Checked first, so nothing is looked up or saved without a node.
        if (server == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED,
                    "Ohne zugewiesenen Node kann kein Port vergeben werden. Es wurde nichts geändert.")
                    .hint("Weise der Subscription zuerst einen Node zu.");
        }
        // docker is rejected here because the lookup below would return the vhost's one existing
        // docker row, whereas each container gets its own port.
        if ("docker".equals(purpose)) {
            throw KastraException.of(ErrorCode.INTERNAL_ERROR,
                    "Container-Ports werden über allocateContainerPort vergeben.")
                    .hint("Das ist ein Programmfehler, kein Bedienfehler.");
        }
        // An existing row for this vhost and purpose is returned as it is, without checking its
        // server or range. Only when none exists is a port chosen and saved, so repeated calls
        // give the same port.
        return repo.findByVhostIdAndPurpose(vhost.getId(), purpose)
                .map(PortAllocation::getPort)
                .orElseGet(() -> {
                    int port = nextFree(server, purpose);
                    PortAllocation a = new PortAllocation();
                    a.setServer(server);
                    a.setVhost(vhost);
                    a.setPurpose(purpose);
                    a.setPort(port);
                    repo.save(a);
                    return port;
                });
    }

    /** The vhost's apache port, or null if there is none. */
    @Transactional(readOnly = true)
    public Integer apachePort(long vhostId) {
        // Returning null instead of throwing lets callers treat a vhost without an apache port as
        // a normal case.
        return repo.findByVhostIdAndPurpose(vhostId, "apache")
                .map(PortAllocation::getPort).orElse(null);
    }

    /**
     * Allocates a new docker port for the vhost on every call.
     */
    @Transactional
    public int allocateContainerPort(Server server, Vhost vhost) {
        if (server == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED,
                    "Ohne zugewiesenen Node kann kein Port vergeben werden. Es wurde nichts geändert.")
                    .hint("Weise der Subscription zuerst einen Node zu.");
        }
        // There is no lookup first, so every call stores one more docker row for the vhost.
        // releaseContainerPort or releaseFor give these ports back.
        int port = nextFree(server, "docker");
        PortAllocation a = new PortAllocation();
        a.setServer(server);
        a.setVhost(vhost);
        a.setPurpose("docker");
        a.setPort(port);
        repo.save(a);
        return port;
    }

    /** Returns a container port so it can be used again right away. */
    @Transactional
    public void releaseContainerPort(long vhostId, int port) {
        // Only the first docker row of the vhost with this port is deleted. Apache and node rows
        // stay, and an unknown port changes nothing.
        for (PortAllocation a : repo.findByVhostId(vhostId)) {
            if ("docker".equals(a.getPurpose()) && a.getPort() == port) {
                repo.delete(a);
                return;
            }
        }
    }

    /** Releases all ports of the vhost. */
    @Transactional
    public void releaseFor(long vhostId) {
        // Deletes every purpose, docker included, so nextFree can hand these ports out again at
        // once.
        repo.deleteAll(repo.findByVhostId(vhostId));
    }

    /**
     * Moves an allocation to another node, keeping its port if it is free there.
     *
     * @return the port on the new node
     */
    @Transactional
    public int umziehen(PortAllocation a, Server ziel) {
        // The current port is passed as the preferred one. It stays if it is in the target's range
        // and unused there; otherwise the target's first free port is taken.
        int port = nextFree(ziel, a.getPurpose(), a.getPort());
        a.setServer(ziel);
        a.setPort(port);
        repo.save(a);
        return port;
    }

    /** Restores the former node and port, e.g. after a failed move. */
    @Transactional
    public void zuruecksetzen(PortAllocation a, Server server, int port) {
        // Server and port are set back exactly as given, with no check that the port is still free
        // on that node.
        a.setServer(server);
        a.setPort(port);
        repo.save(a);
    }

    /** First free port of the purpose's range on the node. */
    private int nextFree(Server server, String purpose) {
        return nextFree(server, purpose, null);
    }

    /**
     * First free port, preferring the given number if it lies in the range
     * and is free.
     */
    private int nextFree(Server server, String purpose, Integer behalten) {
        int start;
        int end;
        // Ranges are inclusive. Apache gets 1000 ports from its base, so base 8000 gives
        // 8000-8999. Node and docker take both ends from the configuration, and any other purpose
        // fails with VALIDATION_FAILED.
        switch (purpose) {
            case "apache" -> {
                start = props.getPorts().getApacheBase();
                end = props.getPorts().getApacheBase() + 999;
            }
            case "node" -> {
                start = props.getPorts().getNodeRangeStart();
                end = props.getPorts().getNodeRangeEnd();
            }
            case "docker" -> {
                start = props.getPorts().getDockerRangeStart();
                end = props.getPorts().getDockerRangeEnd();
            }
            default -> throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Unbekannter Portzweck \"" + purpose + "\".");
        }

        // Stored ports count as used only for the same purpose on the same server. Ports of other
        // purposes are not added.
        Set<Integer> used = new HashSet<>();
        for (PortAllocation a : repo.findByServerIdAndPurpose(server.getId(), purpose)) {
            used.add(a.getPort());
        }
        used.addAll(props.getPorts().getReserviert());
        used.add(eigenerPort);                       // Kastra's service port
        used.add(props.getGrpc().getPort());         // gRPC ports
        used.add(props.getGrpc().getEnrollPort());
        used.add(props.getPorts().getWildflyHttp());   // WildFly listener ports
        used.add(props.getPorts().getWildflyHttps());
        used.add(props.getPorts().getPostfach());      // Postfach port
        used.add(8447);                                // fixed port, always reserved

        // The preferred port wins only when it is in range and unused; otherwise the upward scan
        // decides.
        if (behalten != null && behalten >= start && behalten <= end && !used.contains(behalten)) {
            return behalten;
        }
        // The scan starts at the low end, so freed gaps are reused first. With 8000 and 8002
        // taken, 8001 is returned.
        for (int p = start; p <= end; p++) {
            if (!used.contains(p)) {
                return p;
            }
        }
        // Reached only when every port from start to end is used or reserved. The exception comes
        // before anything is saved.
        throw KastraException.of(ErrorCode.PORT_EXHAUSTED,
                "Im Bereich " + start + "-" + end + " ist auf " + server.getHostname()
                        + " kein Port mehr frei. Es wurde nichts angelegt.")
                .hint("Erweitere den Portbereich in der Konfiguration oder gib Ports frei.");
    }
}
