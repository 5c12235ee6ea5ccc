/*
 * Reads the reading rights of a mail archive: all of them newest first, or the ones of one user
 * that are not revoked. Whether a right holds today (gueltigBis) is left to MailArchivRecht.gilt.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.MailArchivRecht;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MailArchivRechtRepository extends JpaRepository<MailArchivRecht, Long> {

    /** Nicht entzogene Rechte eines Benutzers im Archiv. */
    List<MailArchivRecht> findByArchivIdAndUserIdAndEntzogenAmIsNull(Long archivId, Long userId);

    /** Alle Rechte eines Archivs, das neueste zuerst. */
    List<MailArchivRecht> findByArchivIdOrderByIdDesc(Long archivId);
}
