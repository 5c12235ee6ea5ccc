/*
 * Reads domain moves by status, newest first; everything else goes through the inherited
 * findById and save.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.DomainMove;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DomainMoveRepository extends JpaRepository<DomainMove, Long> {

    /** Umzüge mit diesem Status, der neueste zuerst. */
    List<DomainMove> findByStatusOrderByIdDesc(String status);
}
