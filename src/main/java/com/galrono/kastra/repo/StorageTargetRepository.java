/*
 * Reads the storage targets of a node; a node has at most one, but callers take a list and use its
 * first entry.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.StorageTarget;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface StorageTargetRepository extends JpaRepository<StorageTarget, Long> {

    /** Sicherungsziele eines Nodes. */
    List<StorageTarget> findByServerId(Long serverId);
}
