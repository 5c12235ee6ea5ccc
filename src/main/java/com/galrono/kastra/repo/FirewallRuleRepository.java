/*
 * Reads the port rules of a node, all of them or only the enabled ones that go to the node.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.FirewallRule;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FirewallRuleRepository extends JpaRepository<FirewallRule, Long> {

    List<FirewallRule> findByServerId(Long serverId);

    List<FirewallRule> findByServerIdAndEnabledTrue(Long serverId);
}
