/*
 * Reads the one-time keys of mailboxes by their hash and retires open ones. verbraucheOffene
 * marks every still unused key of a kind as used, so an older link stops working once a newer
 * one is sent or the action is done.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.PostfachSchluessel;

import java.time.Instant;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PostfachSchluesselRepository extends JpaRepository<PostfachSchluessel, Long> {

    /** Der Schluessel zu diesem Hash; der Hash ist eindeutig. */
    Optional<PostfachSchluessel> findByHash(String hash);

    /** Wie viele Schluessel dieser Art seit {@code seit} angelegt wurden. */
    long countByMailboxIdAndArtAndAngelegtAmAfter(Long mailboxId, String art, Instant seit);

    /** Setzt alle offenen Schluessel dieser Art des Postfachs auf verbraucht. */
    @Modifying
    @Query("""
            update PostfachSchluessel s set s.verbrauchtAm = :jetzt
            where s.mailbox.id = :mailboxId and s.art = :art and s.verbrauchtAm is null
            """)
    int verbraucheOffene(@Param("mailboxId") Long mailboxId, @Param("art") String art,
                         @Param("jetzt") Instant jetzt);
}
