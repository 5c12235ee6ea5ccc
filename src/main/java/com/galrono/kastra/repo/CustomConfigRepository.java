/*
 * Stores the hand-written web server fragments of vhosts; callers reach them through the vhost.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.CustomConfig;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CustomConfigRepository extends JpaRepository<CustomConfig, Long> {
}
