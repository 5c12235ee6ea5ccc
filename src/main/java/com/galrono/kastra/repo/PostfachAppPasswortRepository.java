/*
 * Reads the app passwords of mailboxes, in id order, for one mailbox or for all mailboxes of a
 * node at once.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.PostfachAppPasswort;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PostfachAppPasswortRepository extends JpaRepository<PostfachAppPasswort, Long> {

    long countByMailboxId(Long mailboxId);

    List<PostfachAppPasswort> findByMailboxIdOrderByIdAsc(Long mailboxId);

    /** Die App-Passwoerter mehrerer Postfaecher; die Liste darf nicht leer sein. */
    List<PostfachAppPasswort> findByMailboxIdInOrderByIdAsc(Collection<Long> mailboxIds);
}
