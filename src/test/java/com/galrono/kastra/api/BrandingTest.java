/*
 * Branding and the operating information through MiscController: the login page reads the
 * branding without signing in, an admin changes it, and the operating flags and node capabilities
 * are read.
 */
package com.galrono.kastra.api;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/** Branding ohne Anmeldung lesen und ändern; Betrieb und Fähigkeiten. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class BrandingTest {

    @Autowired MockMvc mvc;

    /**
     * The two PUTs run before the public read because the public read expects the values of the
     * first PUT.
     */
    @Test
    void brandingBetriebFaehigkeiten() throws Exception {
        // The panel name is trimmed, so " Testpanel " is stored as "Testpanel".
        mvc.perform(put("/api/v1/branding").with(user("admin").roles("ADMIN")).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"panelName\":\" Testpanel \",\"themeMode\":\"dark\",\"loginGreeting\":\"Hallo\"}"))
                .andExpect(jsonPath("$.panelName").value("Testpanel"));
        // The theme mode must match exactly: "Dark" is refused while "dark" was accepted above,
        // and the stored value stays unchanged.
        mvc.perform(put("/api/v1/branding").with(user("admin").roles("ADMIN")).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"themeMode\":\"Dark\"}"))
                .andExpect(jsonPath("$.code").value("VALIDATION_FAILED"));
        // Ohne Anmeldung, wie die Anmeldeseite.
        mvc.perform(get("/api/v1/branding/public"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.panelName").value("Testpanel"))
                .andExpect(jsonPath("$.themeMode").value("dark"))
                .andExpect(jsonPath("$.loginGreeting").value("Hallo"));
        // The operating information reports the kunden flag as true.
        mvc.perform(get("/api/v1/betrieb").with(user("admin").roles("ADMIN"))).andExpect(jsonPath("$.kunden").value(true));
        // The capabilities list the nodes as an array.
        mvc.perform(get("/api/v1/faehigkeiten").with(user("admin").roles("ADMIN"))).andExpect(jsonPath("$.nodes").isArray());
    }
}
