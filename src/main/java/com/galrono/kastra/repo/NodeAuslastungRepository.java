/*
 * Reads the hourly load rows of a node and removes rows past the retention period.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.NodeAuslastung;

import java.time.Instant;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface NodeAuslastungRepository extends JpaRepository<NodeAuslastung, Long> {

    /**
     * Stundenwerte des Nodes ab der Stunde {@code von}, aelteste zuerst; die letzte Zeile
     * traegt die zuletzt gemessene Plattengroesse.
     */
    @Query("select a from NodeAuslastung a where a.serverId = :serverId and a.stunde >= :von order by a.stunde")
    List<NodeAuslastung> findAbStunde(@Param("serverId") Long serverId, @Param("von") Instant von);

    /** Loescht Stundenwerte vor der Grenze; liefert ihre Zahl. */
    @Modifying
    @Query("delete from NodeAuslastung a where a.stunde < :grenze")
    int loescheAeltereAls(@Param("grenze") Instant grenze);
}
