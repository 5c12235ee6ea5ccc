/*
 * Works out the port a route of a vhost is sent to the node with. A route to the Node.js app
 * follows the port PortService reserved for that app (node_settings.port), so it never points at
 * a stale port after the app got a new one; container and upstream routes use the route's own
 * port, which is null for an upstream that carries its address in upstream. Null means the route
 * goes to the node without a port.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.NodeSettings;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.domain.VhostRoute;

/**
 * Routen einer Domain.
 */
public final class RouteService {

    private RouteService() {
    }

    /** Der Port, auf den die Route zeigt; null ohne Port. */
    public static Integer effektiverPort(VhostRoute r, Vhost v) {
        if ("node".equals(r.getTargetKind())) {
            NodeSettings node = v.getNodeSettings();
            return node == null ? null : node.getPort();
        }
        return r.getPort();
    }
}
