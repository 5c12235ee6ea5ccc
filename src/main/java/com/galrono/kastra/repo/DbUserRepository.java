/*
 * Reads database users per database or per node; the node is the one their database lies on.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.DbUser;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DbUserRepository extends JpaRepository<DbUser, Long> {

    List<DbUser> findByDbInstanceId(Long dbInstanceId);

    /**
     * Alle Benutzer der Datenbanken eines Nodes, samt Datenbank.
     */
    @Query("""
            select u from DbUser u
            join fetch u.dbInstance d
            where d.server.id = :serverId
            order by d.id, u.username
            """)
    List<DbUser> findByServerId(@Param("serverId") long serverId);
}
