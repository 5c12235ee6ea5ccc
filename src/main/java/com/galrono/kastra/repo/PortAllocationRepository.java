/*
 * Reads the ports handed out per node and vhost. findByVhostIdAndPurpose is meant for the
 * purposes with one port per vhost (apache, node); docker ports, several per vhost, are read
 * through findByVhostId.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.PortAllocation;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PortAllocationRepository extends JpaRepository<PortAllocation, Long> {

    /** Die Ports eines Nodes fuer einen Zweck. */
    List<PortAllocation> findByServerIdAndPurpose(Long serverId, String purpose);

    List<PortAllocation> findByVhostId(Long vhostId);

    /**
     * Empty when the vhost has no port for this purpose; several matches throw.
     */
    Optional<PortAllocation> findByVhostIdAndPurpose(Long vhostId, String purpose);
}
