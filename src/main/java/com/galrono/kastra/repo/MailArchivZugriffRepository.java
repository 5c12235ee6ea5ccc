/*
 * Reads an archive's access journal newest first, optionally narrowed to one art, with Limit
 * capping the rows.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.MailArchivZugriff;

import java.util.List;

import org.springframework.data.domain.Limit;
import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Zugriffsjournal eines Mail-Archivs, neueste Einträge zuerst.
 */
public interface MailArchivZugriffRepository extends JpaRepository<MailArchivZugriff, Long> {

    /**
     * Limit.unlimited() returns the whole journal.
     */
    List<MailArchivZugriff> findByArchivIdOrderByIdDesc(Long archivId, Limit grenze);

    /**
     * art is compared exactly.
     */
    List<MailArchivZugriff> findByArchivIdAndArtOrderByIdDesc(Long archivId, String art, Limit grenze);
}
