/*
 * Reads the address entries of a node's firewall: all of them, those of one kind (admin, blocked,
 * whitelist), or the single entry of a kind and address. Expired entries are returned too; the
 * callers decide what expiry means.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.FirewallSource;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FirewallSourceRepository extends JpaRepository<FirewallSource, Long> {

    List<FirewallSource> findByServerId(Long serverId);

    List<FirewallSource> findByServerIdAndKind(Long serverId, String kind);

    /**
     * Empty when the node has no entry of this kind for the address; the address is compared
     * exactly as stored.
     */
    Optional<FirewallSource> findByServerIdAndKindAndAddress(Long serverId, String kind, String address);
}
