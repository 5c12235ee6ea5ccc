/*
 * Reads the container-to-database links of one node, with vhost, database and user loaded.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.ContainerDatabase;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ContainerDatabaseRepository extends JpaRepository<ContainerDatabase, Long> {

    /**
     * Verknuepfungen der Container, deren Vhost auf dem Node liegt (ueber die Subscription).
     */
    @Query("""
            select c from ContainerDatabase c
            join fetch c.vhost v
            join fetch c.database
            join fetch c.dbUser
            where v.subscription.server.id = :serverId
            order by c.id
            """)
    List<ContainerDatabase> findByServerId(@Param("serverId") long serverId);
}
