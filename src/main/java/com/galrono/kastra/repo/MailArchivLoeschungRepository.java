/*
 * Reads the deletion log of a mail archive, newest row first.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.MailArchivLoeschung;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MailArchivLoeschungRepository extends JpaRepository<MailArchivLoeschung, Long> {

    /** Das Löschprotokoll eines Archivs, die neueste Zeile zuerst. */
    List<MailArchivLoeschung> findByArchivIdOrderByIdDesc(Long archivId);
}
