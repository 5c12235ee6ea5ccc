/*
 * Reads and saves the managed servers (nodes): the inherited methods, and the nodes with a timed
 * firewall entry that ran out within a time span.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.Server;

import java.time.Instant;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ServerRepository extends JpaRepository<Server, Long> {

    /** Nodes mit einem Firewall-Eintrag, der nach {@code von} und bis {@code bis} abgelaufen ist. */
    @Query("select distinct f.serverId from FirewallSource f where f.expiresAt > :von and f.expiresAt <= :bis")
    List<Long> mitAbgelaufenemFirewallEintrag(@Param("von") Instant von, @Param("bis") Instant bis);
}
