/*
 * Lists the routes of a vhost in context order, and the routes of all vhosts of a node. A route
 * keeps only the vhost id, so the node query joins Vhost on that id.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.VhostRoute;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface VhostRouteRepository extends JpaRepository<VhostRoute, Long> {

    List<VhostRoute> findByVhostIdOrderByContextAsc(Long vhostId);

    /** Routen aller Domains eines Nodes, je Domain nach Pfad sortiert. */
    @Query("""
            select r from VhostRoute r
            join Vhost v on v.id = r.vhostId
            where v.subscription.server.id = :serverId
            order by r.vhostId, r.context
            """)
    List<VhostRoute> findByServerId(@Param("serverId") long serverId);
}
