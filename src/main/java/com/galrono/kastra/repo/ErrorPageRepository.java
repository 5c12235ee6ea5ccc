/*
 * Reads the error pages that concern one node: those of its vhosts and those a subscription on it
 * sets as defaults. The node is reached through the subscription in both cases, with left joins so
 * a page that has only one of the two links still matches.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.ErrorPage;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ErrorPageRepository extends JpaRepository<ErrorPage, Long> {

    /** Fehlerseiten der Domains und Subscriptions eines Nodes. */
    @Query("""
            select e from ErrorPage e
            left join e.vhost v
            left join v.subscription vs
            left join e.subscription s
            where vs.server.id = :serverId or s.server.id = :serverId
            """)
    List<ErrorPage> findByServerId(@Param("serverId") long serverId);
}
