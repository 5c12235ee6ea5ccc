/*
 * Saves the webserver settings of a vhost; reading goes through Vhost.webserver.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.WebserverSettings;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WebserverSettingsRepository extends JpaRepository<WebserverSettings, Long> {
}
