/*
 * Reads the day closings of a mail archive in day order. The id is the pair of archive and day
 * (MailArchivTag.Schluessel), so existsById tells whether a day is already closed.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.MailArchivTag;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MailArchivTagRepository extends JpaRepository<MailArchivTag, MailArchivTag.Schluessel> {

    /** Die Tagesabschlüsse eines Archivs, nach Tag aufsteigend. */
    List<MailArchivTag> findByArchivIdOrderByTag(Long archivId);
}
