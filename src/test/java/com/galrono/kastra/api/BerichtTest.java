/*
 * Reports through BerichtController and BerichtEinstellungenController as a signed-in admin uses
 * them: the options, a sample report that arrives over SMTP (GreenMail on its own port, set as the
 * alert.smtp.* settings that AlertSender reads), the view, deleting, and the report settings with
 * a threshold the controller rejects.
 */
package com.galrono.kastra.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Berichte: Optionen, Probeversand, Ansicht, Löschen und Einstellungen. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class BerichtTest {

    /**
     * GreenMail listens on this fixed port, and the port is written into the SMTP settings before
     * every test.
     */
    static final int SMTP_PORT = 21625;

    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(new ServerSetup(SMTP_PORT, "127.0.0.1", "smtp"));

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;

    /**
     * The settings are written before every test, so mail goes to GreenMail even if another test
     * changed them.
     */
    @BeforeEach
    void smtp() {
        for (String[] s : new String[][] {{"alert.smtp.host", "127.0.0.1"}, {"alert.smtp.port", "" + SMTP_PORT}}) {
            // The upsert inserts a missing key and otherwise replaces only the value, so
            // updated_at is set only when the row is first inserted.
            jdbc.update("INSERT INTO setting (key, value, updated_at) VALUES (?, ?, now()) ON CONFLICT (key)"
                    + " DO UPDATE SET value = EXCLUDED.value", s[0], s[1]);
        }
    }

    @Test
    void optionen() throws Exception {
        // The options mark the caller as admin, and the first section kind listed is ueberblick.
        mvc.perform(get("/api/v1/berichte/optionen").with(user("admin").roles("ADMIN")))
                .andExpect(jsonPath("$.admin").value(true))
                .andExpect(jsonPath("$.abschnitte[0].art").value("ueberblick"));
    }

    @Test
    void probeKommtAn() throws Exception {
        long id = anlegen("Probe");
        // The sample is sent at once, and the response lists the recipient it went to.
        mvc.perform(post("/api/v1/berichte/" + id + "/probe").with(user("admin").roles("ADMIN")))
                .andExpect(jsonPath("$.gesendetAn[0]").value("chef@example.test"));
        // GreenMail received exactly one message, and its subject contains the report name.
        assertThat(mail.getReceivedMessages()).hasSize(1);
        assertThat(mail.getReceivedMessages()[0].getSubject()).contains("Probe");
    }

    @Test
    void ansicht() throws Exception {
        long id = anlegen("Ansicht");
        // The report was created without any sections, and the view still shows an ueberblick
        // section first.
        mvc.perform(get("/api/v1/berichte/" + id + "/ansicht").with(user("admin").roles("ADMIN")))
                .andExpect(jsonPath("$.name").value("Ansicht"))
                .andExpect(jsonPath("$.abschnitte[0].art").value("ueberblick"));
    }

    @Test
    void besucherNachLand() throws Exception {
        // A server, a subscription and a vhost are created so that visitor counts per country have
        // a vhost to belong to.
        long server = jdbc.queryForObject("INSERT INTO server(hostname) VALUES ('land.bericht.test') RETURNING id", Long.class);
        long sub = jdbc.queryForObject("INSERT INTO subscription(server_id, name, unix_user, home_dir)"
                + " VALUES (?, 'land', 'land', '/h') RETURNING id", Long.class, server);
        long vhost = jdbc.queryForObject("INSERT INTO vhost(subscription_id, hostname, directory)"
                + " VALUES (?, 'land.example.test', '/v') RETURNING id", Long.class, sub);
        // The table receives 7 requests from DE for today, which falls inside the 7-day period
        // asked for below.
        jdbc.update("INSERT INTO besucher_land(vhost_id, tag, land, anfragen) VALUES (?, current_date, 'DE', 7)", vhost);
        // This report has a single section, besucher_laender, with anzahl 10. Creating it must
        // answer 201.
        String antwort = mvc.perform(json(post("/api/v1/berichte"), "{\"name\":\"Länder\",\"empfaenger\":"
                        + "[\"chef@example.test\"],\"abschnitte\":[{\"art\":\"besucher_laender\",\"anzahl\":10}]}"))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        // In the first section, the second table's first row starts with the vhost hostname.
        mvc.perform(get("/api/v1/berichte/" + JsonPath.read(antwort, "$.id") + "/ansicht?zeitraum=7d")
                        .with(user("admin").roles("ADMIN")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.abschnitte[0].tabellen[1].zeilen[0][0]").value("land.example.test"));
    }

    @Test
    void loeschen() throws Exception {
        long id = anlegen("Weg");
        // After deleting, the report answers geloescht true, and reading it again gives
        // BERICHT_NICHT_GEFUNDEN.
        mvc.perform(delete("/api/v1/berichte/" + id).with(user("admin").roles("ADMIN")))
                .andExpect(jsonPath("$.geloescht").value(true));
        mvc.perform(get("/api/v1/berichte/" + id).with(user("admin").roles("ADMIN")))
                .andExpect(jsonPath("$.code").value("BERICHT_NICHT_GEFUNDEN"));
    }

    @Test
    void einstellungen() throws Exception {
        // Both settings are stored and echoed back.
        mvc.perform(json(put("/api/v1/berichte/einstellungen"), "{\"besucherLand\":false,\"angriffswelleSchwelle\":50}"))
                .andExpect(jsonPath("$.besucherLand").value(false))
                .andExpect(jsonPath("$.angriffswelleSchwelle").value(50));
        // A threshold of 0 is refused and the besucherLand sent with it is not stored either.
        mvc.perform(json(put("/api/v1/berichte/einstellungen"), "{\"besucherLand\":true,\"angriffswelleSchwelle\":0}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.fields.angriffswelleSchwelle").exists());
        // Reading back shows the values from the first PUT, which proves the refused request
        // stored nothing.
        mvc.perform(get("/api/v1/berichte/einstellungen").with(user("admin").roles("ADMIN")))
                .andExpect(jsonPath("$.besucherLand").value(false))
                .andExpect(jsonPath("$.angriffswelleSchwelle").value(50));
    }

    /**
     * Creates a report as admin and returns its id. The request must answer 201.
     */
    private long anlegen(String name) throws Exception {
        String antwort = mvc.perform(json(post("/api/v1/berichte"),
                        "{\"name\":\"" + name + "\",\"empfaenger\":[\"chef@example.test\"]}"))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        // JsonPath may return an Integer or a Long, so the id is read as a Number.
        return ((Number) JsonPath.read(antwort, "$.id")).longValue();
    }

    private static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder r, String body) {
        // Every request built by this helper is signed in as admin with the ADMIN role and carries
        // a JSON body.
        return r.with(user("admin").roles("ADMIN")).contentType(MediaType.APPLICATION_JSON).content(body);
    }
}
