/*
 * Customers and plans through MiscController: an admin and a reseller create customers (the
 * reseller's become his and are all he sees), a plan is created, renamed into a taken name,
 * changed (the subscriptions on it take over the new limits) and deleted once nothing uses it.
 */
package com.galrono.kastra.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasItems;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.galrono.kastra.domain.AppUser;
import com.galrono.kastra.repo.AppUserRepository;
import com.jayway.jsonpath.JsonPath;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/** Kunden anlegen und auflisten; Tarife anlegen, ändern, löschen. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class KundenTarifeTest {

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;
    @Autowired AppUserRepository users;

    @Test
    void kundenVonAdminUndReseller() throws Exception {
        // An eight-character piece of a random UUID goes into the reseller and customer names, so
        // they differ from every name already stored.
        String kennung = UUID.randomUUID().toString().substring(0, 8);
        AppUser r = new AppUser();
        r.setUsername("reseller-" + kennung);
        r.getRoles().add("RESELLER");
        // save returns the stored user with its generated id, which the list check below compares
        // against resellerUserId.
        r = users.save(r);
        // The mock principal carries only the username and the RESELLER role; the resellerUserId
        // check below is what shows the customer was tied to the saved user with that name.
        RequestPostProcessor reseller = user(r.getUsername()).roles("RESELLER");

        // Leading and trailing spaces are expected to be trimmed, e.g. " Acme 1a2b3c4d " comes
        // back as "Acme 1a2b3c4d"; the new id is read as an int so it can be compared with the
        // JSON numbers later.
        int direkt = JsonPath.read(mvc.perform(json(post("/api/v1/customers"), admin(), "{\"name\":\" Acme " + kennung + " \"}"))
                .andExpect(jsonPath("$.name").value("Acme " + kennung)).andReturn().getResponse().getContentAsString(), "$.id");
        // A name of only spaces is refused with VALIDATION_FAILED, so blankness is judged after
        // trimming.
        mvc.perform(json(post("/api/v1/customers"), admin(), "{\"name\":\"  \"}")).andExpect(jsonPath("$.code").value("VALIDATION_FAILED"));
        // This customer is created by the reseller, so it should become his, unlike direkt.
        int eigen = JsonPath.read(mvc.perform(json(post("/api/v1/customers"), reseller, "{\"name\":\"Kunz " + kennung + "\"}"))
                .andReturn().getResponse().getContentAsString(), "$.id");

        // The reseller is new, so he must see exactly one customer, the one he created, and not
        // the admin's customer direkt.
        mvc.perform(get("/api/v1/customers").with(reseller))
                .andExpect(jsonPath("$.length()").value(1))
                .andExpect(jsonPath("$[0].id").value(eigen))
                .andExpect(jsonPath("$[0].resellerUserId").value(r.getId().intValue()));
        // size=500 asks for a large page so both new ids fall into the admin's list; hasItems only
        // needs both present among any others.
        mvc.perform(get("/api/v1/customers?size=500").with(admin())).andExpect(jsonPath("$[*].id").value(hasItems(direkt, eigen)));
    }

    @Test
    void tarifeAnlegenAendernLoeschen() throws Exception {
        String name = "Basic " + UUID.randomUUID().toString().substring(0, 8);
        // A new plan reports subscriptionCount 0; its id is kept for the update and delete calls.
        int id = JsonPath.read(mvc.perform(json(post("/api/v1/plans"), admin(), "{\"name\":\"" + name + "\",\"memoryMax\":\"2G\"}"))
                .andExpect(jsonPath("$.subscriptionCount").value(0)).andReturn().getResponse().getContentAsString(), "$.id");
        // The same name padded with spaces still counts as taken, so plan names are compared after
        // trimming.
        mvc.perform(json(post("/api/v1/plans"), admin(), "{\"name\":\" " + name + " \"}")).andExpect(jsonPath("$.code").value("PLAN_NAME_TAKEN"));
        // The subscription is inserted straight into the table with plan_id pointing at the new
        // plan; RETURNING gives its generated id for the checks and the cleanup below.
        Long sub = jdbc.queryForObject("INSERT INTO subscription (name, unix_user, home_dir, plan_id, memory_max)"
                + " VALUES (?, ?, '/var/www/p', ?, '2G') RETURNING id", Long.class, name, name, id);

        // The update sends only memoryMax and cpuQuota; the answer shows the new limit and counts
        // the one subscription on the plan.
        mvc.perform(json(put("/api/v1/plans/" + id), admin(), "{\"memoryMax\":\"4G\",\"cpuQuota\":\"200%\"}"))
                .andExpect(jsonPath("$.memoryMax").value("4G")).andExpect(jsonPath("$.subscriptionCount").value(1));
        // The subscription row itself now holds 4G, so changing the plan rewrote the limit on the
        // subscriptions that use it.
        assertThat(jdbc.queryForObject("SELECT memory_max FROM subscription WHERE id = ?", String.class, sub)).isEqualTo("4G");
        // ioWeight 0 is rejected with VALIDATION_FAILED.
        mvc.perform(json(put("/api/v1/plans/" + id), admin(), "{\"ioWeight\":0}")).andExpect(jsonPath("$.code").value("VALIDATION_FAILED"));
        // A filter expression in JsonPath yields a list, hence hasItems instead of a plain value
        // match.
        mvc.perform(get("/api/v1/plans").with(admin())).andExpect(jsonPath("$[?(@.id == " + id + ")].cpuQuota").value(hasItems("200%")));

        // Deleting is refused with PLAN_IN_USE while the subscription still points at the plan.
        mvc.perform(delete("/api/v1/plans/" + id).with(admin())).andExpect(jsonPath("$.code").value("PLAN_IN_USE"));
        // Removing the subscription leaves nothing using the plan, so the next delete can go
        // through.
        jdbc.update("DELETE FROM subscription WHERE id = ?", sub);
        // A successful delete answers with the deleted plan.
        mvc.perform(delete("/api/v1/plans/" + id).with(admin())).andExpect(jsonPath("$.name").value(name));
        // A second delete of the same id gives NOT_FOUND, which shows the first one took effect.
        mvc.perform(delete("/api/v1/plans/" + id).with(admin())).andExpect(jsonPath("$.code").value("NOT_FOUND"));
    }

    /**
     * A mock principal only; unlike the reseller, no AppUser row is saved for it here.
     */
    private static RequestPostProcessor admin() {
        return user("admin").roles("ADMIN");
    }

    /**
     * Attaches the principal, the JSON content type and the body; the caller still has to pass the
     * builder to mvc.perform.
     */
    private static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder r, RequestPostProcessor wer, String body) {
        return r.with(wer).contentType(MediaType.APPLICATION_JSON).content(body);
    }
}
