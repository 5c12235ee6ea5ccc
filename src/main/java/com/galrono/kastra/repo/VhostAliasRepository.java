/*
 * Looks up vhost aliases by name (names are unique) and lists the aliases of a node's vhosts.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.VhostAlias;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface VhostAliasRepository extends JpaRepository<VhostAlias, Long> {

    /**
     * Empty when no alias has this name; the name is unique.
     */
    Optional<VhostAlias> findByName(String name);

    /** Aliase aller Domains eines Nodes (ueber die Subscription der Domain). */
    @Query("""
            select a from VhostAlias a
            where a.vhost.subscription.server.id = :serverId
            order by a.id
            """)
    List<VhostAlias> findByServerId(@Param("serverId") long serverId);
}
