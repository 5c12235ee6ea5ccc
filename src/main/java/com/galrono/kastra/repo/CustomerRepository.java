/*
 * Lists customers within the caller's view. Admin=true sees every customer; otherwise a customer is
 * visible when its reseller user has resellerId or it is the caller's own customer (customerId).
 * Admin false with both ids null yields nothing.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.Customer;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CustomerRepository extends JpaRepository<Customer, Long> {

    /** Sichtbarkeitsgefilterte Kundenliste, nach Name und ID sortiert. */
    @Query("""
            select c from Customer c
            left join c.resellerUser cr
            where (:admin = true
                   or (:resellerId is not null and cr.id = :resellerId)
                   or (:customerId is not null and c.id = :customerId))
            order by c.name, c.id
            """)
    Page<Customer> findSichtbar(@Param("admin") boolean admin,
                                @Param("resellerId") Long resellerId,
                                @Param("customerId") Long customerId,
                                Pageable pageable);
}
