/*
 * Saves the proxy settings of vhosts. The id is the vhost id.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.ProxySettings;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ProxySettingsRepository extends JpaRepository<ProxySettings, Long> {
}
