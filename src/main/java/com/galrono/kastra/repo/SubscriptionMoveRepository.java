/*
 * Lists whole-subscription moves by status, newest first.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.SubscriptionMove;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SubscriptionMoveRepository extends JpaRepository<SubscriptionMove, Long> {

    /** Umzuege mit dem Status, neueste zuerst. */
    List<SubscriptionMove> findByStatusOrderByIdDesc(String status);
}
