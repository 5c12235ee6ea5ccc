/*
 * Reads the steps of a rollout, one per node, in the order they run.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.UpdateRolloutNode;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/** Schritte der Rollouts. */
public interface UpdateRolloutNodeRepository extends JpaRepository<UpdateRolloutNode, Long> {

    /** Die Schritte eines Rollouts in Reihenfolge. */
    List<UpdateRolloutNode> findByRolloutIdOrderById(Long rolloutId);
}
