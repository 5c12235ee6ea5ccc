/*
 * Reads and changes hosting plans. A plan name is unique within its organization.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.Plan;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PlanRepository extends JpaRepository<Plan, Long> {

    /** Der Tarif dieses Namens in der Organisation. */
    Optional<Plan> findByOrganizationIdAndName(Long organizationId, String name);
}
