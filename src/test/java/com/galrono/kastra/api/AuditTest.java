/*
 * The audit log through MiscController: the retention is set (and refused out of range), the entry
 * for it is found by the filters and by its correlation id, the cleanup removes audit rows older
 * than the retention, and the drift list answers.
 */
package com.galrono.kastra.api;

import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/** Audit-Log: Filter, Benutzer, Correlation-ID, Aufbewahrung, Aufräumen; Drift-Liste. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class AuditTest {

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;

    @Test
    void auditAufbewahrungAufraeumen() throws Exception {
        // A retention of 4000 days is refused while 3650 is accepted below, so the allowed range
        // reaches at least 3650 and stops below 4000.
        mvc.perform(put("/api/v1/audit/aufbewahrung").with(admin()).contentType(MediaType.APPLICATION_JSON).content("{\"keepDays\":4000}"))
                .andExpect(jsonPath("$.code").value("LOG_AUFBEWAHRUNG_UNGUELTIG"));
        mvc.perform(put("/api/v1/audit/aufbewahrung").with(admin()).contentType(MediaType.APPLICATION_JSON).content("{\"keepDays\":3650}"))
                .andExpect(jsonPath("$.keepDays").value(3650));
        // A GET returns the 3650 that was stored.
        mvc.perform(get("/api/v1/audit/aufbewahrung").with(admin())).andExpect(jsonPath("$.keepDays").value(3650));

        // The filters use other letter case than the stored values (ADMIN against admin,
        // audit_retention against AUDIT_RETENTION) and still find the entry the PUT above wrote.
        // size=1 keeps only the first hit.
        String liste = mvc.perform(get("/api/v1/audit?benutzer=ADMIN&ergebnis=ok&suche=audit_retention&size=1").with(admin()))
                .andExpect(jsonPath("$[0].action").value("AUDIT_RETENTION"))
                .andExpect(jsonPath("$[0].detail").value("3650 Tage"))
                .andReturn().getResponse().getContentAsString();
        // The correlation id of that entry is used to look it up again.
        String korrelation = JsonPath.read(liste, "$[0].correlationId");
        // The list for this correlation id includes the retention change.
        mvc.perform(get("/api/v1/audit/by-correlation/" + korrelation).with(admin()))
                .andExpect(jsonPath("$[*].action").value(hasItem("AUDIT_RETENTION")));
        // A result filter that is not a known value is refused.
        mvc.perform(get("/api/v1/audit?ergebnis=vielleicht").with(admin())).andExpect(jsonPath("$.code").value("VALIDATION_FAILED"));
        // The list of users who appear in the log includes admin.
        mvc.perform(get("/api/v1/audit/benutzer").with(admin())).andExpect(jsonPath("$").value(hasItem("admin")));

        // This row is 4000 days old, older than the 3650-day retention set above, so the cleanup
        // must remove it. The check uses at least 1 because other old rows may be removed too.
        jdbc.update("INSERT INTO audit_log (ts, username, action, result) VALUES (now() - interval '4000 days', 'alt', 'ALT', 'OK')");
        // An empty abgebrochen shows that the cleanup stopped for no table.
        mvc.perform(post("/api/v1/protokolle/aufraeumen").with(admin()))
                .andExpect(jsonPath("$.entfernt.audit_log").value(greaterThanOrEqualTo(1)))
                .andExpect(jsonPath("$.abgebrochen").isEmpty());
        // The drift list answers as a JSON array, capped here at 5 entries.
        mvc.perform(get("/api/v1/drift?size=5").with(admin())).andExpect(jsonPath("$").isArray());
    }

    /**
     * Signs requests in as admin with the ADMIN role.
     */
    private static RequestPostProcessor admin() {
        return user("admin").roles("ADMIN");
    }
}
