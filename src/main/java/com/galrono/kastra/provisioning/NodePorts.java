/*
 * Fills in the port assignments a node's vhosts lack before NodeStateBuilder reads them: an
 * "apache" port for vhosts in nginx_apache mode and a "node" port (also written into the
 * NodeSettings, created if missing) for vhosts with the node runtime, the same way VhostService
 * sets them up. The check runs in its own read transaction and every vhost that needs a port gets
 * its own writing transaction, both apart from the caller's read-only one, so the caller's
 * following queries see the new rows. A vhost whose port cannot be assigned (e.g. PORT_EXHAUSTED)
 * is logged and skipped, so the rest of the node's state can still be built.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.NodeSettings;
import com.galrono.kastra.domain.PortAllocation;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.PortAllocationRepository;
import com.galrono.kastra.repo.VhostRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Trägt fehlende Port-Zuweisungen der Domains eines Nodes nach.
 */
@Service
public class NodePorts {

    private static final Logger log = LoggerFactory.getLogger(NodePorts.class);

    private final VhostRepository vhosts;
    private final PortAllocationRepository portAllocations;
    private final PortService ports;
    private final TransactionTemplate lesen;
    private final TransactionTemplate schreiben;

    public NodePorts(VhostRepository vhosts, PortAllocationRepository portAllocations, PortService ports,
                     PlatformTransactionManager transaktionen) {
        this.vhosts = vhosts;
        this.portAllocations = portAllocations;
        this.ports = ports;
        // REQUIRES_NEW: the caller (NodeStateBuilder.build) holds a read-only transaction whose
        // persistence context must not cache the vhosts before their ports are written.
        this.lesen = new TransactionTemplate(transaktionen);
        this.lesen.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        this.lesen.setReadOnly(true);
        this.schreiben = new TransactionTemplate(transaktionen);
        this.schreiben.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    /** Trägt fehlende Apache- und Node-Ports der Domains des Nodes nach. */
    public void nachtragen(long serverId) {
        List<Long> fehlend = lesen.execute(status -> fehlende(serverId));
        if (fehlend == null) return;
        for (Long vhostId : fehlend) {
            try {
                schreiben.executeWithoutResult(status -> eintragen(vhostId));
            } catch (KastraException e) {
                log.warn("Port fuer Vhost {} auf Server {} nicht vergeben: {}", vhostId, serverId, e.getMessage());
            }
        }
    }

    /** Die Vhosts des Nodes, denen ein Apache- oder Node-Port fehlt. */
    private List<Long> fehlende(long serverId) {
        Set<Long> mitApache = new HashSet<>();
        for (PortAllocation a : portAllocations.findByServerIdAndPurpose(serverId, "apache")) {
            if (a.getVhost() != null) mitApache.add(a.getVhost().getId());
        }
        List<Long> out = new ArrayList<>();
        for (Vhost v : vhosts.findByServerId(serverId)) {
            boolean apache = "nginx_apache".equals(v.getVhostMode()) && !mitApache.contains(v.getId());
            boolean node = "node".equals(v.getRuntime())
                    && (v.getNodeSettings() == null || v.getNodeSettings().getPort() == null);
            if (apache || node) out.add(v.getId());
        }
        return out;
    }

    /** Vergibt die fehlenden Ports einer Domain; PortService.allocate liefert vorhandene zurück. */
    private void eintragen(long vhostId) {
        Vhost v = vhosts.findById(vhostId).orElse(null);
        if (v == null) return;
        Server server = v.getSubscription().getServer();
        if ("nginx_apache".equals(v.getVhostMode())) {
            ports.allocate(server, v, "apache");
        }
        if ("node".equals(v.getRuntime())) {
            NodeSettings ns = v.getNodeSettings();
            if (ns == null) {
                ns = new NodeSettings();
                ns.setVhost(v);
                v.setNodeSettings(ns);
            }
            if (ns.getPort() == null) {
                ns.setPort(ports.allocate(server, v, "node"));
            }
            vhosts.save(v);
        }
    }
}
