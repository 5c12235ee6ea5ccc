/*
 * Reads the Docker settings of vhosts. The rows are keyed by vhost id, so findById(vhost id) gives
 * a domain's settings; findByServerId collects those of every vhost on one node, for the node
 * state.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.DockerSettings;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DockerSettingsRepository extends JpaRepository<DockerSettings, Long> {

    /**
     * Docker-Einstellungen aller Vhosts eines Nodes (über die Subscription des Vhosts).
     */
    @Query("""
            select d from DockerSettings d, Vhost v
            where v.id = d.vhostId and v.subscription.server.id = :serverId
            """)
    List<DockerSettings> findByServerId(@Param("serverId") long serverId);
}
