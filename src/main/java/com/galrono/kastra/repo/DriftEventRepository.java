/*
 * Pages through drift events newest first, of all nodes or of one.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.DriftEvent;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface DriftEventRepository extends JpaRepository<DriftEvent, Long> {

    /** Alle Abweichungen, die neueste zuerst. */
    Page<DriftEvent> findAllByOrderByDetectedAtDesc(Pageable pageable);

    /** Abweichungen eines Nodes, die neueste zuerst. */
    Page<DriftEvent> findByServerIdOrderByDetectedAtDesc(Long serverId, Pageable pageable);
}
