/*
 * Reads and saves the managed servers (nodes). Callers only use the inherited methods.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.Server;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ServerRepository extends JpaRepository<Server, Long> {
}
