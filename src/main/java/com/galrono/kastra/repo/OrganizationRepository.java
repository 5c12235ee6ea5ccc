/*
 * Reads organizations; callers take the first one found as the default organization.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.Organization;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OrganizationRepository extends JpaRepository<Organization, Long> {
}
