/*
 * Reads the rollouts of Kastra versions; UpdateService looks up the one that is still running.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.UpdateRollout;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/** Rollouts der Kastra-Fassungen. */
public interface UpdateRolloutRepository extends JpaRepository<UpdateRollout, Long> {

    /** Der neueste Rollout in diesem Zustand. */
    Optional<UpdateRollout> findFirstByStatusOrderByIdDesc(String status);
}
