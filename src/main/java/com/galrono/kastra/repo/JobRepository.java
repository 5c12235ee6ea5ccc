/*
 * Queries jobs by command id, by status or page by page, and in two visibility-filtered variants.
 * Visibility follows subscription, customer and reseller user through left joins. Admin=true sees
 * everything; otherwise a job counts when its customer's reseller user has resellerId or its
 * customer has customerId. A job without a subscription is therefore visible only to admins, and
 * admin false with both ids null yields nothing.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.Job;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * In the filtered list every criterion has an off value: alleStatus true, nurWarnungen false, typ
 * '', serverId 0 and suche ''. nurWarnungen true keeps only SUCCEEDED jobs with warnungen above 0.
 * The term is also compared exactly with id and correlation id as text, so a search for 42 finds
 * job 42. muster must be lower-case with '!' as escape, for example %50!%% for 50%.
 */
public interface JobRepository extends JpaRepository<Job, Long> {

    /**
     * Empty when no job has this command id; several matches throw.
     */
    Optional<Job> findByCommandId(String commandId);

    /**
     * Newest first by id, with no visibility filter.
     */
    Page<Job> findAllByOrderByIdDesc(Pageable pageable);

    /**
     * Fetches server and subscription with the jobs, so reading them needs no further query per
     * job.
     */
    @EntityGraph(attributePaths = {"server", "subscription"})
    List<Job> findByStatusIn(List<String> status);

    /**
     * Sichtbarkeitsgefilterte, paginierte Jobliste.
     * Filter: Status, nur Warnungen, Typ, Server, Zeitraum und Freitextsuche.
     */
    @EntityGraph(attributePaths = {"server", "subscription", "vhost"})
    @Query("""
            select j from Job j
            left join j.subscription js
            left join js.customer jc
            left join jc.resellerUser jr
            left join j.server jsrv
            where (:admin = true
                   or (:resellerId is not null and jr.id = :resellerId)
                   or (:customerId is not null and jc.id = :customerId))
              and (:alleStatus = true or j.status in :status)
              and (:nurWarnungen = false or (j.status = 'SUCCEEDED' and j.warnungen > 0))
              and (:typ = '' or j.type = :typ)
              and (:serverId = 0 or jsrv.id = :serverId)
              and j.createdAt >= :seit
              and (:suche = ''
                   or lower(j.message) like :muster escape '!'
                   or lower(j.type) like :muster escape '!'
                   or lower(js.name) like :muster escape '!'
                   or lower(jsrv.hostname) like :muster escape '!'
                   or cast(j.id as string) = :suche
                   or cast(j.correlationId as string) = :suche)
            order by j.id desc
            """)
    Page<Job> findSichtbar(@Param("admin") boolean admin,
                           @Param("resellerId") Long resellerId,
                           @Param("customerId") Long customerId,
                           @Param("alleStatus") boolean alleStatus,
                           @Param("status") List<String> status,
                           @Param("nurWarnungen") boolean nurWarnungen,
                           @Param("typ") String typ,
                           @Param("serverId") long serverId,
                           @Param("seit") Instant seit,
                           @Param("suche") String suche,
                           @Param("muster") String muster,
                           Pageable pageable);

    /** Jobs mit den übergebenen Status im Sichtbarkeitsbereich. */
    @EntityGraph(attributePaths = {"server", "subscription"})
    @Query("""
            select j from Job j
            left join j.subscription js
            left join js.customer jc
            left join jc.resellerUser jr
            where j.status in :status
              and (:admin = true
                   or (:resellerId is not null and jr.id = :resellerId)
                   or (:customerId is not null and jc.id = :customerId))
            order by j.id desc
            """)
    List<Job> findSichtbarLaufend(@Param("admin") boolean admin,
                                  @Param("resellerId") Long resellerId,
                                  @Param("customerId") Long customerId,
                                  @Param("status") List<String> status);
}
