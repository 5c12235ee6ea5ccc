/*
 * Reads and stores the single row (id 1) of the mail archives' global defaults.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.MailArchivVorgabe;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MailArchivVorgabeRepository extends JpaRepository<MailArchivVorgabe, Short> {
}
