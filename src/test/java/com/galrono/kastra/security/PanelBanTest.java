/*
 * The panel's login ban through the real sign-in: failed logins from one address are counted by
 * the failure handler through PanelBan; the fifth within the window blocks that address on every
 * node, and the block shows in each node's firewall view with origin "panel".
 */
package com.galrono.kastra.security;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/** Fünf Fehlanmeldungen von einer Adresse sperren sie auf allen Nodes. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class PanelBanTest {

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;

    @Test
    void fuenfFehlanmeldungenSperrenAufJedemNode() throws Exception {
        // A fresh address each run: the test database keeps bans and ban history between runs.
        String adresse = "10." + ThreadLocalRandom.current().nextInt(256) + "." + ThreadLocalRandom.current().nextInt(256)
                + "." + ThreadLocalRandom.current().nextInt(1, 255);
        List<Long> nodes = List.of(node(), node());

        for (int i = 1; i <= 5; i++) {
            mvc.perform(post("/api/v1/auth/login").param("username", "niemand").param("password", "falsch")
                    .with(r -> { r.setRemoteAddr(adresse); return r; }))
                    .andExpect(jsonPath("$.code").value("LOGIN_FAILED"));
            for (long id : nodes) {
                mvc.perform(get("/api/v1/firewall/nodes/" + id).with(user("admin").roles("ADMIN")))
                        .andExpect(jsonPath("$.blocked[*].address",
                                i < 5 ? not(hasItem(adresse)) : hasItem(adresse)));
            }
        }
        for (long id : nodes) {
            mvc.perform(get("/api/v1/firewall/nodes/" + id).with(user("admin").roles("ADMIN")))
                    .andExpect(jsonPath("$.blocked[?(@.address == '" + adresse + "')].origin").value("panel"));
        }
    }

    private long node() {
        return jdbc.queryForObject("INSERT INTO server(hostname) VALUES (?) RETURNING id", Long.class,
                "ban-" + System.nanoTime() + ".test");
    }
}
