/*
 * Reads and saves restore tests; the list shows the newest twenty.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.RestoreTest;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RestoreTestRepository extends JpaRepository<RestoreTest, Long> {

    /** Die letzten 20 Probelaeufe, juengster zuerst. */
    List<RestoreTest> findTop20ByOrderByStartedAtDesc();
}
