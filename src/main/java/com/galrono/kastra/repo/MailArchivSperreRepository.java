/*
 * Reads the holds on a mail archive: every hold of one archive and how many are still open.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.MailArchivSperre;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MailArchivSperreRepository extends JpaRepository<MailArchivSperre, Long> {

    /**
     * Highest id first.
     */
    List<MailArchivSperre> findByArchivIdOrderByIdDesc(Long archivId);

    /** Anzahl der nicht aufgehobenen Sperren eines Archivs. */
    long countByArchivIdAndAufgehobenAmIsNull(Long archivId);
}
