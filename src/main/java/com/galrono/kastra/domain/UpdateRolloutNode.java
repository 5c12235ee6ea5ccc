/*
 * JPA entity for the update_rollout_node table: one step of a rollout, the update of one node.
 * Rollout and node are plain ids, as callers read getServerId(); the steps of a rollout run in id
 * order.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** Ein Schritt eines {@link UpdateRollout}: das Update eines Nodes. */
@Entity
@Table(name = "update_rollout_node")
@Getter
@Setter
public class UpdateRolloutNode {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "rollout_id", nullable = false)
    private Long rolloutId;

    @Column(name = "server_id", nullable = false)
    private Long serverId;

    /** PENDING, RUNNING, DONE oder FAILED. */
    @Column(nullable = false)
    private String status = "PENDING";
}
