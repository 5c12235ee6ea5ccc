/*
 * Reads DNS records per zone or for every zone of a node, sorted by zone, then name and type.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.DnsRecord;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DnsRecordRepository extends JpaRepository<DnsRecord, Long> {

    List<DnsRecord> findByZoneIdOrderByNameAscTypeAsc(Long zoneId);

    /**
     * Alle Eintraege der Zonen eines Nodes in einer Abfrage, nach Zone, Name und Typ sortiert;
     * the id breaks ties so the order is stable between builds.
     */
    @Query("""
            select r from DnsRecord r
            join r.zone z
            where z.server.id = :serverId
            order by z.id, r.name, r.type, r.id
            """)
    List<DnsRecord> findByServerIdSortiert(@Param("serverId") long serverId);
}
