/*
 * Counts the automatic bans of an address on a node since a point in time; the count decides the
 * length of the next ban.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.FirewallBanLog;

import java.time.Instant;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface FirewallBanLogRepository extends JpaRepository<FirewallBanLog, Long> {

    /** Anzahl der Sperren dieser Adresse auf dem Node seit {@code seit} (einschließlich). */
    @Query("""
            select count(b) from FirewallBanLog b
            where b.serverId = :serverId and b.address = :address and b.bannedAt >= :seit
            """)
    long countRecent(@Param("serverId") long serverId, @Param("address") String address,
                     @Param("seit") Instant seit);
}
