/*
 * Reads backup runs: by the command id of the agent call, per policy newest first, and per node
 * together with the subscription behind each run's policy.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.BackupRun;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Limit;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface BackupRunRepository extends JpaRepository<BackupRun, Long> {

    /** The command id is unique, so at most one run matches. */
    Optional<BackupRun> findByCommandId(UUID commandId);

    /** Laeufe einer Regel, neueste zuerst. */
    List<BackupRun> findByPolicyIdOrderByIdDesc(Long policyId);

    /** Laeufe einer Regel, neueste zuerst, hoechstens {@code limit}. */
    List<BackupRun> findByPolicyIdOrderByIdDesc(Long policyId, Limit limit);

    /**
     * Laeufe eines Nodes, neueste zuerst; je Zeile [BackupRun, Subscription-ID, Subscription-Name].
     * Runs whose policy is gone are left out, because the subscription comes through the policy.
     */
    @Query("""
            select r, s.id, s.name from BackupRun r
            join BackupPolicy p on p.id = r.policyId
            join p.subscription s
            where r.serverId = :serverId
            order by r.id desc
            """)
    List<Object[]> findByServer(@Param("serverId") long serverId, Pageable page);
}
