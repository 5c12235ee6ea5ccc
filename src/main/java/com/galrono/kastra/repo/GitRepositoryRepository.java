/*
 * Reads Git repositories: the enabled ones of one pull mode (for the cron pulls), those of one
 * vhost by target subpath, and the one behind a webhook slug.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.GitRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface GitRepositoryRepository extends JpaRepository<GitRepository, Long> {

    /** Eingeschaltete Repositories dieser Holart, z. B. cron. */
    List<GitRepository> findByPullModeAndEnabledTrue(String pullMode);

    List<GitRepository> findByVhostIdOrderByTargetSubpath(Long vhostId);

    /**
     * Empty for an unknown slug; the slug is unique, so there is at most one.
     */
    Optional<GitRepository> findByWebhookSlug(String slug);
}
