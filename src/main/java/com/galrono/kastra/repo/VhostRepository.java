/*
 * Reads vhosts by hostname, parent, subscription and node. A vhost has no server of its own: the
 * node is the subscription's server, so the node queries go through v.subscription.server.id.
 * findByServerIdMitVerweisen loads everything one desired-state build reads in one query, ordered
 * by id so the per-subscription order stays stable. phpVerteilungJeNode counts the PHP vhosts of a
 * node per PHP version, with null for vhosts without PHP settings (node default).
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.Vhost;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface VhostRepository extends JpaRepository<Vhost, Long> {

    /**
     * Empty when no vhost has this hostname; the hostname is unique.
     */
    Optional<Vhost> findByHostname(String hostname);

    boolean existsByHostname(String hostname);

    /** Subdomains einer Domain. */
    List<Vhost> findByParentId(Long parentId);

    List<Vhost> findBySubscriptionId(Long subscriptionId);

    /** Anzahl der Hauptdomains (ohne Subdomains) einer Subscription. */
    long countBySubscriptionIdAndParentIsNull(Long subscriptionId);

    /** Domains eines Nodes (ueber die Subscription). */
    @Query("select v from Vhost v where v.subscription.server.id = :serverId order by v.id")
    List<Vhost> findByServerId(@Param("serverId") Long serverId);

    /**
     * Domains eines Nodes samt Subscription, Elterndomain und allen Einstellungen, nach id.
     */
    @EntityGraph(attributePaths = {"subscription", "parent", "php", "nodeSettings", "webserver",
            "proxy", "customConfig"})
    @Query("select v from Vhost v where v.subscription.server.id = :serverId order by v.id")
    List<Vhost> findByServerIdMitVerweisen(@Param("serverId") long serverId);

    /** IDs aller Domains, aufsteigend. */
    @Query("select v.id from Vhost v order by v.id")
    List<Long> alleKennungen();

    /** PHP-Domains eines Nodes je PHP-Fassung: Zeilen [Fassung oder null, Anzahl]. */
    @Query("""
            select p.version, count(v) from Vhost v
            left join v.php p
            where v.subscription.server.id = :serverId and v.runtime = 'php'
            group by p.version
            """)
    List<Object[]> phpVerteilungJeNode(@Param("serverId") long serverId);
}
