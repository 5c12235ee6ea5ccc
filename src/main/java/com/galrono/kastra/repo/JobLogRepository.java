/*
 * Reads the log lines of a job: the newest ones (id descending, for the caller to reverse) or
 * those after a given line id in ascending order, each capped by Limit.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.JobLog;

import java.util.List;

import org.springframework.data.domain.Limit;
import org.springframework.data.jpa.repository.JpaRepository;

public interface JobLogRepository extends JpaRepository<JobLog, Long> {

    /** Die neuesten Zeilen eines Jobs, absteigend nach Id. */
    List<JobLog> findByJobIdOrderByIdDesc(Long jobId, Limit limit);

    /** Die Zeilen eines Jobs nach {@code afterId}, aufsteigend nach Id. */
    List<JobLog> findByJobIdAndIdGreaterThanOrderById(Long jobId, long afterId, Limit limit);
}
