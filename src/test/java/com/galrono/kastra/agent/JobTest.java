/*
 * Jobs through JobController: a manual rollout of an offline node waits as QUEUED and shows up in the
 * filtered list and among the open jobs (with the progress of a running update rollout); once the
 * test agent connects, the rollout runs, its log lines arrive from the agent and the job can be
 * read with its log.
 */
package com.galrono.kastra.agent;

import static com.galrono.kastra.agent.TestAgent.admin;
import static com.galrono.kastra.agent.TestAgent.name;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.grpc.v1.AgentMessage;
import com.galrono.kastra.grpc.v1.ApplyResult;
import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.LogChunk;
import com.galrono.kastra.grpc.v1.LogLine;
import com.galrono.kastra.grpc.v1.ServerMessage;
import com.galrono.kastra.pki.CaService;
import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/** Aufgaben: Liste mit Filtern, laufende, eine Aufgabe und ihr Protokoll. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class JobTest {

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;
    @Autowired KastraProperties props;
    @Autowired CaService ca;

    @Test
    void aufgabenUndProtokoll() throws Exception {
        // The agent is enrolled but not connected yet, so the apply below can only be queued.
        try (TestAgent agent = TestAgent.enroll(props, ca, jdbc, name("job"))) {
            // With the node offline the apply answers QUEUED; JsonPath reads the jobId as an int,
            // which the later matchers compare against.
            int job = JsonPath.read(mvc.perform(post("/api/v1/servers/" + agent.serverId + "/apply").with(admin()))
                    .andExpect(jsonPath("$.status").value("QUEUED")).andReturn().getResponse().getContentAsString(), "$.jobId");
            // Seeds a running update rollout with version 9.9.9 whose two node rows are DONE and
            // RUNNING, so the open-jobs view should report fertig 1 of gesamt 2.
            Long rollout = jdbc.queryForObject("INSERT INTO update_rollout (version, started_by) VALUES ('9.9.9', 'test')"
                    + " RETURNING id", Long.class);
            jdbc.update("INSERT INTO update_rollout_node (rollout_id, server_id, status) VALUES (?, ?, 'DONE'), (?, ?, 'RUNNING')",
                    rollout, agent.serverId, rollout, agent.serverId);
            try {
                // The open jobs list the queued apply, and the update part shows the seeded
                // rollout's version and progress.
                mvc.perform(get("/api/v1/jobs/laufend").with(admin()))
                        .andExpect(jsonPath("$.aufgaben[*].id").value(hasItem(job)))
                        .andExpect(jsonPath("$.update.version").value("9.9.9"))
                        .andExpect(jsonPath("$.update.fertig").value(1))
                        .andExpect(jsonPath("$.update.gesamt").value(2));
            } finally {
                // Marks the rollout DONE even when a check fails, so other tests do not see it as
                // running.
                jdbc.update("UPDATE update_rollout SET status = 'DONE' WHERE id = ?", rollout);
            }
            // Filters on two statuses separated by a comma, on type apply and on this server; the
            // queued job is first, carrying the message "Manueller Rollout".
            mvc.perform(get("/api/v1/jobs?status=queued,running&typ=apply&serverId=" + agent.serverId).with(admin()))
                    .andExpect(jsonPath("$[0].id").value(job)).andExpect(jsonPath("$[0].message").value("Manueller Rollout"));
            // An unknown status value in the filter is refused with VALIDATION_FAILED instead of
            // matching nothing.
            mvc.perform(get("/api/v1/jobs?status=kaputt").with(admin())).andExpect(jsonPath("$.code").value("VALIDATION_FAILED"));

            // Der Agent verbindet sich: der Rollout läuft, seine Zeilen kommen ins Protokoll.
            agent.connect(props.getGrpc().getPort(), 0);
            // After connecting, the first message is the ApplyState of the queued job.
            ServerMessage m = agent.naechste(10);
            assertThat(m.hasApplyState()).isTrue();
            String befehl = m.getApplyState().getCommandId();
            // The log line is sent before the result and under the same command id, so it is
            // stored in the log of this job.
            agent.senden(AgentMessage.newBuilder().setLog(LogChunk.newBuilder().setCommandId(befehl)
                    .addLines(LogLine.newBuilder().setText("geschrieben: /etc/nginx/x.conf"))).build());
            // A successful result with changed=true finishes the rollout.
            agent.senden(AgentMessage.newBuilder().setResult(CommandResult.newBuilder().setCommandId(befehl)
                    .setSuccess(true).setApply(ApplyResult.newBuilder().setChanged(true))).build());
            // Polls the job row until the status reaches SUCCEEDED; queryForObject fails if the
            // row does not exist.
            await().atMost(10, SECONDS).until(() -> "SUCCEEDED".equals(
                    jdbc.queryForObject("SELECT status FROM job WHERE id = ?", String.class, job)));

            // The cast to int is needed because jsonPath hands the number over as an Integer,
            // while serverId is a long.
            mvc.perform(get("/api/v1/jobs/" + job).with(admin()))
                    .andExpect(jsonPath("$.status").value("SUCCEEDED")).andExpect(jsonPath("$.serverId").value((int) agent.serverId));
            // The log endpoint returns the line sent by the agent as its first entry.
            mvc.perform(get("/api/v1/jobs/" + job + "/log").with(admin()))
                    .andExpect(jsonPath("$[0].text").value("geschrieben: /etc/nginx/x.conf"));
            // An id that does not exist answers with the error code NOT_FOUND.
            mvc.perform(get("/api/v1/jobs/999999999").with(admin())).andExpect(jsonPath("$.code").value("NOT_FOUND"));
        }
    }
}
