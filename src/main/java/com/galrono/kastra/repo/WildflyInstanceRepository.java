/*
 * Looks up the WildFly instance of a node; there is at most one per node.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.WildflyInstance;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WildflyInstanceRepository extends JpaRepository<WildflyInstance, Long> {

    /**
     * Empty when the node has no instance; server_id is unique.
     */
    Optional<WildflyInstance> findByServerId(Long serverId);
}
