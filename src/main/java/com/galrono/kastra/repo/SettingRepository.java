/*
 * Reads and writes panel settings by their key; the key is the id, so findById/save are all that
 * callers need.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.Setting;

import org.springframework.data.jpa.repository.JpaRepository;

/** Einstellungen des Panels, nach Schluessel. */
public interface SettingRepository extends JpaRepository<Setting, String> {
}
