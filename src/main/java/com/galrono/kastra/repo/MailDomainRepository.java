/*
 * Reads mail domains by name, by node, by subscription, and page by page filtered by visibility.
 * Visibility follows subscription, customer and reseller user through left joins, as in
 * JobRepository: admin=true sees everything; otherwise a domain counts when its customer's reseller
 * user has resellerId or its customer has customerId. subscriptionId null means no filter.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.MailDomain;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MailDomainRepository extends JpaRepository<MailDomain, Long> {

    /**
     * The name is compared exactly; callers pass it lower-cased. Empty when unknown.
     */
    Optional<MailDomain> findByName(String name);

    List<MailDomain> findByServerId(Long serverId);

    List<MailDomain> findBySubscriptionId(Long subscriptionId);

    /**
     * Sichtbarkeitsgefilterte Maildomains, nach Name sortiert; optional nur die einer
     * Subscription.
     */
    @Query("""
            select d from MailDomain d
            left join d.subscription s
            left join s.customer c
            left join c.resellerUser r
            where (:subscriptionId is null or s.id = :subscriptionId)
              and (:admin = true
                   or (:resellerId is not null and r.id = :resellerId)
                   or (:customerId is not null and c.id = :customerId))
            order by d.name, d.id
            """)
    Page<MailDomain> findSichtbar(@Param("subscriptionId") Long subscriptionId,
                                  @Param("admin") boolean admin,
                                  @Param("resellerId") Long resellerId,
                                  @Param("customerId") Long customerId,
                                  Pageable pageable);
}
