/*
 * Reads the latest check run of a mail archive (highest id).
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.MailArchivPruefung;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MailArchivPruefungRepository extends JpaRepository<MailArchivPruefung, Long> {

    /** Der letzte Prüflauf eines Archivs; leer, wenn es noch keinen gab. */
    Optional<MailArchivPruefung> findFirstByArchivIdOrderByIdDesc(Long archivId);
}
