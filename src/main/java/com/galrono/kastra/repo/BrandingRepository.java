/*
 * Reads the panel branding; the panel shows the one of the organization with the lowest id.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.Branding;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BrandingRepository extends JpaRepository<Branding, Long> {

    /** Das Branding der Organisation mit der kleinsten ID; leer, wenn es keines gibt. */
    Optional<Branding> findFirstByOrderByOrganizationIdAsc();
}
