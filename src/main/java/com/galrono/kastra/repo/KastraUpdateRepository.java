/*
 * Reads and stores the single row (id 1) of Kastra's update settings.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.KastraUpdate;

import org.springframework.data.jpa.repository.JpaRepository;

public interface KastraUpdateRepository extends JpaRepository<KastraUpdate, Short> {
}
