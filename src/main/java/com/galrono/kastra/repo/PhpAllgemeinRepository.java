/*
 * Reads the server-wide PHP defaults, a single row with id 1. Callers fall back to a new
 * PhpAllgemein when the row is missing.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.PhpAllgemein;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PhpAllgemeinRepository extends JpaRepository<PhpAllgemein, Short> {
}
