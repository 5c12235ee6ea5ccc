/*
 * Reads and saves the read state of each node's mail statistics. The id is the server id, so
 * findById(serverId) finds the node's row and a new row is saved with the server id set.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.MailStatistikStand;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MailStatistikStandRepository extends JpaRepository<MailStatistikStand, Long> {
}
