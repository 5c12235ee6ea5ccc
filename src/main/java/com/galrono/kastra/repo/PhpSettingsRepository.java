/*
 * Reads and saves the PHP settings of vhosts. The id is the vhost id, so findById(vhostId) finds
 * a vhost's settings.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.PhpSettings;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PhpSettingsRepository extends JpaRepository<PhpSettings, Long> {
}
