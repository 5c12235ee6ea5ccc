/*
 * Signs in through the real security chain (MockMvc against the kastra_test database): a user with
 * the ADMIN role logs in with form fields, the session then reaches /api/v1 paths, a wrong
 * password answers LOGIN_FAILED, logout ends the session, and repeated wrong passwords lock the
 * account with ACCOUNT_LOCKED.
 */
package com.galrono.kastra.security;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.galrono.kastra.domain.AppUser;
import com.galrono.kastra.repo.AppUserRepository;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/** Anmelden, Sitzung nutzen, falsches Passwort, Abmelden und Sperre nach Fehlversuchen. */
// The same annotations as the other tests, so all share one context (and its gRPC ports).
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class AnmeldungTest {

    @Autowired MockMvc mvc;
    @Autowired AppUserRepository users;
    @Autowired PasswordEncoder encoder;

    /** Legt den Benutzer an oder setzt ihn zurück (die Testdatenbank bleibt zwischen Läufen bestehen). */
    private void benutzer(String name, String passwort) {
        AppUser u = users.findByUsername(name).orElseGet(AppUser::new);
        u.setUsername(name);
        u.setPasswordHash(encoder.encode(passwort));
        u.setFailedLogins(0);
        u.setLockedUntil(null);
        u.getRoles().add("ADMIN");
        users.save(u);
    }

    @Test
    void anmeldenSitzungFalschesPasswortAbmelden() throws Exception {
        benutzer("anmeldetest", "richtig-1234");

        MockHttpSession sitzung = (MockHttpSession) mvc.perform(post("/api/v1/auth/login")
                        .param("username", "anmeldetest").param("password", "richtig-1234"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.username").value("anmeldetest"))
                .andExpect(jsonPath("$.roles[0]").value("ADMIN"))
                .andReturn().getRequest().getSession(false);

        // Signed in, an unknown /api/v1 path gets past security to MVC's 404; without a session it is 401.
        mvc.perform(get("/api/v1/gibt-es-nicht").session(sitzung)).andExpect(status().isNotFound());
        mvc.perform(get("/api/v1/gibt-es-nicht"))
                .andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.code").value("UNAUTHENTICATED"));

        mvc.perform(post("/api/v1/auth/login").param("username", "anmeldetest").param("password", "falsch"))
                .andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.code").value("LOGIN_FAILED"));

        mvc.perform(post("/api/v1/auth/logout").session(sitzung)).andExpect(status().isNoContent());
        mvc.perform(get("/api/v1/gibt-es-nicht").session(sitzung)).andExpect(status().isUnauthorized());
    }

    @Test
    void zuVieleFehlversucheSperrenDasKonto() throws Exception {
        benutzer("sperrtest", "richtig-1234");
        // kastra.security.max-failed-logins is 5: four failures count, the fifth locks.
        for (int i = 0; i < 4; i++) {
            mvc.perform(post("/api/v1/auth/login").param("username", "sperrtest").param("password", "falsch"))
                    .andExpect(jsonPath("$.code").value("LOGIN_FAILED"));
        }
        mvc.perform(post("/api/v1/auth/login").param("username", "sperrtest").param("password", "falsch"))
                .andExpect(status().is(423))
                .andExpect(jsonPath("$.code").value("ACCOUNT_LOCKED"));
        // Locked, even the right password is refused.
        mvc.perform(post("/api/v1/auth/login").param("username", "sperrtest").param("password", "richtig-1234"))
                .andExpect(status().is(423));
    }
}
