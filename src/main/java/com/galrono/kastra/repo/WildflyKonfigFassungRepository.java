/*
 * Lists the stored WildFly configuration versions of a node, newest first (ties broken by id).
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.WildflyKonfigFassung;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WildflyKonfigFassungRepository extends JpaRepository<WildflyKonfigFassung, Long> {

    /** Fassungen eines Nodes, neueste zuerst. */
    List<WildflyKonfigFassung> findByServerIdOrderByErstelltAmDescIdDesc(Long serverId);
}
