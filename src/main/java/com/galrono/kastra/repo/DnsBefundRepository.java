/*
 * Keeps DnsBefund rows per vhost: it lists them per vhost, loads all of them with their domain,
 * picks mail-related ones by hostname and zweck, and deletes those of one vhost.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.DnsBefund;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DnsBefundRepository extends JpaRepository<DnsBefund, Long> {

    List<DnsBefund> findByVhostIdOrderByZweckAscNameAsc(Long vhostId);

    /**
     * Fetches vhost and its parent in the same query, so walking the whole list needs no further
     * load per row.
     */
    @EntityGraph(attributePaths = {"vhost", "vhost.parent"})
    @Query("select b from DnsBefund b")
    List<DnsBefund> findAlleMitDomain();

    /** Befunde mit den übergebenen Zwecken an den übergebenen Hostnamen. */
    @EntityGraph(attributePaths = "vhost")
    @Query("select b from DnsBefund b where lower(b.vhost.hostname) in :namen and b.zweck in :zwecke")
    List<DnsBefund> findFuerMail(@Param("namen") Collection<String> namen,
                                 @Param("zwecke") Collection<String> zwecke);

    /**
     * A derived delete loads the matching rows and removes them one by one, so it must run inside
     * a transaction.
     */
    void deleteByVhostId(Long vhostId);
}
