/*
 * Reads and removes the recovery codes of mailboxes. Only unused codes (verbrauchtAm null) count.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.PostfachCode;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PostfachCodeRepository extends JpaRepository<PostfachCode, Long> {

    long countByMailboxIdAndVerbrauchtAmIsNull(Long mailboxId);

    List<PostfachCode> findByMailboxIdAndVerbrauchtAmIsNull(Long mailboxId);

    /** Loescht alle Codes des Postfachs, benutzte wie unbenutzte. */
    @Modifying
    @Query("delete from PostfachCode c where c.mailbox.id = :mailboxId")
    int loescheFuer(@Param("mailboxId") Long mailboxId);
}
