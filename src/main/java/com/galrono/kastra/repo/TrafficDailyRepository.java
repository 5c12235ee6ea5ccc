/*
 * Reads and adds daily traffic rows. nachtragen is a native upsert on (vhost_id, day) that adds the
 * counters, because the node reports only what it counted since the last acknowledged charge. The
 * per-node sum goes through vhost and subscription to the server; rows whose subscription has no
 * node come back with a null server id.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.TrafficDaily;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface TrafficDailyRepository extends JpaRepository<TrafficDaily, Long> {

    /**
     * Tageszeilen aller Domains einer Subscription von {@code from} bis {@code to} (beide
     * eingeschlossen), samt Vhost.
     */
    @Query("""
            select t from TrafficDaily t
            join fetch t.vhost v
            where v.subscription.id = :subscriptionId
              and t.day between :von and :bis
            order by t.day, v.hostname
            """)
    List<TrafficDaily> findForSubscription(@Param("subscriptionId") long subscriptionId,
                                           @Param("von") LocalDate from,
                                           @Param("bis") LocalDate to);

    /** Addiert die Zaehler auf die Tageszeile der Domain; fehlt sie, wird sie angelegt. */
    @Modifying
    @Query(value = """
            INSERT INTO traffic_daily (vhost_id, day, bytes_in, bytes_out, requests)
            VALUES (:vhostId, :day, :bytesIn, :bytesOut, :requests)
            ON CONFLICT (vhost_id, day) DO UPDATE SET
                bytes_in = traffic_daily.bytes_in + EXCLUDED.bytes_in,
                bytes_out = traffic_daily.bytes_out + EXCLUDED.bytes_out,
                requests = traffic_daily.requests + EXCLUDED.requests
            """, nativeQuery = true)
    int nachtragen(@Param("vhostId") Long vhostId,
                   @Param("day") LocalDate day,
                   @Param("bytesIn") long bytesIn,
                   @Param("bytesOut") long bytesOut,
                   @Param("requests") long requests);

    /**
     * Zeilen [Server-ID, Tag, Anfragen, Bytes (ein + aus)] je Node und Tag von {@code von} bis
     * {@code bis}.
     */
    @Query("""
            select s.server.id, t.day, sum(t.requests), sum(t.bytesIn + t.bytesOut)
            from TrafficDaily t
            join t.vhost v
            join v.subscription s
            where t.day between :von and :bis
            group by s.server.id, t.day
            """)
    List<Object[]> summeJeNodeUndTag(@Param("von") LocalDate von, @Param("bis") LocalDate bis);
}
