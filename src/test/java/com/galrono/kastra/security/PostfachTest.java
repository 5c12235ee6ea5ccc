/*
 * Mailbox self-service through PostfachController as a mailbox owner uses it, with no panel login:
 * forgotten password (the link arrives over SMTP at GreenMail, set as the alert.smtp.* settings
 * AlertSender reads), replacement address and its confirmation, password change, the security page
 * with session, attempts, app passwords and the second factor (TOTP codes computed from the secret),
 * the webmail second-factor check, and HerkunftGuard on a foreign and on a listed Origin. Mail
 * domains and mailboxes come from the mail API as an admin.
 */
package com.galrono.kastra.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.jayway.jsonpath.JsonPath;

import jakarta.mail.internet.MimeMessage;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Postfach-Selbstbedienung: Passwort vergessen/ändern, Ersatzadresse, Sicherheitsseite, Herkunft. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class PostfachTest {

    /**
     * GreenMail listens on this port, and smtp() writes the same value into alert.smtp.port, so
     * both must stay equal.
     */
    static final int SMTP_PORT = 21026;
    static final String P = "/api/v1/postfach";
    /**
     * Every mailbox made by postfach() gets this password; sitzung() and the webmail checks sign
     * in with it.
     */
    static final String PW = "geheim-genug-1";

    /**
     * The SMTP server that receives the mails the application sends; schluessel() reads the links
     * from here.
     */
    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(new ServerSetup(SMTP_PORT, "127.0.0.1", "smtp"));

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;

    /**
     * Runs before each test so the mail settings point at GreenMail; ON CONFLICT overwrites a
     * value already stored under the key instead of failing.
     */
    @BeforeEach
    void smtp() {
        // The port is turned into a string because the setting's value is stored as text.
        for (String[] s : new String[][] {{"alert.smtp.host", "127.0.0.1"}, {"alert.smtp.port", "" + SMTP_PORT}}) {
            jdbc.update("INSERT INTO setting (key, value, updated_at) VALUES (?, ?, now()) ON CONFLICT (key)"
                    + " DO UPDATE SET value = EXCLUDED.value", s[0], s[1]);
        }
    }

    @Test
    void passwortVergessen() throws Exception {
        // The mailbox gets a replacement address, and the reset link is then read from mail to
        // that address, not to the mailbox.
        String box = postfach("privat@andere.test", "erlaubt");
        // The request is only accepted (202); the link arrives by mail later, which schluessel()
        // waits for.
        senden(P + "/passwort-vergessen", "{\"adresse\":\"" + box + "\"}").andExpect(status().isAccepted());
        String key = schluessel("privat@andere.test");
        // The key from the link sets a new password, and the answer names the mailbox it belongs
        // to.
        senden(P + "/passwort-neu", "{\"schluessel\":\"" + key + "\",\"passwort\":\"ganz-neues-pw-2\"}")
                .andExpect(jsonPath("$.postfach").value(box));
        // The same key a second time gives POSTFACH_LINK_UNGUELTIG, so a key works only once.
        senden(P + "/passwort-neu", "{\"schluessel\":\"" + key + "\",\"passwort\":\"noch-ein-pw-3\"}")
                .andExpect(jsonPath("$.code").value("POSTFACH_LINK_UNGUELTIG"));
        // Signing in with the new password answers frei, which proves the password changed; no
        // code is asked because no second factor is set up.
        senden(P + "/zweiter-faktor", "{\"adresse\":\"" + box + "\",\"passwort\":\"ganz-neues-pw-2\"}")
                .andExpect(jsonPath("$.ergebnis").value("frei"));
    }

    @Test
    void ersatzadresseBestaetigen() throws Exception {
        // No replacement address at creation; it is set below through self-service with the
        // mailbox password.
        String box = postfach(null, "erlaubt");
        senden(P + "/ersatzadresse", "{\"adresse\":\"" + box + "\",\"passwort\":\"" + PW + "\",\"ersatzAdresse\":\"neu@andere.test\"}")
                .andExpect(status().isOk());
        // The confirmation key is mailed to the new address; confirming it reports that resetting
        // the password is now allowed.
        senden(P + "/bestaetigen", "{\"schluessel\":\"" + schluessel("neu@andere.test") + "\"}")
                .andExpect(jsonPath("$.zuruecksetzenErlaubt").value(true));
        // isPositive rather than equal to one, because other mailboxes in the database may have
        // confirmed the same address.
        assertThat(jdbc.queryForObject("SELECT count(*) FROM mailbox WHERE ersatz_adresse = 'neu@andere.test'"
                + " AND ersatz_bestaetigt_am IS NOT NULL", Long.class)).isPositive();
    }

    @Test
    void passwortAendern() throws Exception {
        String box = postfach(null, "erlaubt");
        // A wrong current password is refused; any 4xx status is accepted.
        senden(P + "/passwort-aendern", "{\"adresse\":\"" + box + "\",\"passwort\":\"falsch-falsch\",\"neu\":\"anderes-pw-22\"}")
                .andExpect(status().is4xxClientError());
        senden(P + "/passwort-aendern", "{\"adresse\":\"" + box + "\",\"passwort\":\"" + PW + "\",\"neu\":\"anderes-pw-22\"}")
                .andExpect(status().isOk());
        // Only the new password lets the mailbox in afterwards.
        senden(P + "/zweiter-faktor", "{\"adresse\":\"" + box + "\",\"passwort\":\"anderes-pw-22\"}")
                .andExpect(jsonPath("$.ergebnis").value("frei"));
    }

    @Test
    void sicherheitsseite() throws Exception {
        String box = postfach(null, "erlaubt");
        // No code is passed because the second factor is not active yet.
        String s = sitzung(box, null);
        senden(P + "/sicherheit/zustand", "{\"sitzung\":\"" + s + "\"}").andExpect(jsonPath("$.modus").value("erlaubt"));
        // Only the shape of the answer is checked, not its content.
        senden(P + "/sicherheit/anmeldeversuche", "{\"sitzung\":\"" + s + "\"}").andExpect(jsonPath("$.tage").isArray());
        // The new app password comes back in plain text once; id() requires 200 and reads the id
        // needed to revoke it.
        long id = id(senden(P + "/sicherheit/app-passwoerter", "{\"sitzung\":\"" + s + "\",\"name\":\"Telefon\"}")
                .andExpect(jsonPath("$.passwort").isString()));
        // The answer lists the remaining app passwords, empty since only one was made.
        senden(P + "/sicherheit/app-passwoerter/widerrufen", "{\"sitzung\":\"" + s + "\",\"id\":" + id + "}")
                .andExpect(jsonPath("$.appPasswoerter").isEmpty());
        senden(P + "/sicherheit/abmelden", "{\"sitzung\":\"" + s + "\"}").andExpect(status().isNoContent());
        // After logout the same session token is refused.
        senden(P + "/sicherheit/zustand", "{\"sitzung\":\"" + s + "\"}").andExpect(status().is4xxClientError());
    }

    @Test
    void zweiterFaktor() throws Exception {
        String box = postfach(null, "erlaubt");
        String s = sitzung(box, null);
        // The secret comes back in base32 and is decoded the same way the service reads it.
        String geheimnis = JsonPath.read(senden(P + "/sicherheit/zwei-faktor/beginnen", "{\"sitzung\":\"" + s + "\"}")
                .andReturn().getResponse().getContentAsString(), "$.geheimnis");
        // The code is for the current 30-second step, e.g. 1,700,000,000,000 ms divided by 30,000
        // gives step 56,666,666.
        String code = TotpService.code(TotpService.base32Lesen(geheimnis), System.currentTimeMillis() / 30_000);
        // Confirming with a valid code activates the second factor and returns the recovery codes.
        List<String> codes = JsonPath.read(senden(P + "/sicherheit/zwei-faktor/bestaetigen",
                "{\"sitzung\":\"" + s + "\",\"code\":\"" + code + "\"}").andExpect(jsonPath("$.zustand").value("aktiv"))
                .andReturn().getResponse().getContentAsString(), "$.codes");
        // Webmail sign-in: without a code it asks for one, with a recovery code it lets in.
        String anmeldung = "{\"adresse\":\"" + box + "\",\"passwort\":\"" + PW + "\",\"code\":";
        // A JSON null code makes the check answer "code", asking for one.
        senden(P + "/zweiter-faktor", anmeldung + "null}").andExpect(jsonPath("$.ergebnis").value("code"));
        // A recovery code is accepted in place of a TOTP code.
        senden(P + "/zweiter-faktor", anmeldung + "\"" + codes.get(0) + "\"}").andExpect(jsonPath("$.ergebnis").value("frei"));
        // A second recovery code, not the one spent above, authorizes issuing a new set of codes.
        List<String> neu = JsonPath.read(senden(P + "/sicherheit/zwei-faktor/codes", "{\"sitzung\":\"" + s + "\",\"code\":\""
                + codes.get(1) + "\"}").andExpect(status().isOk()).andReturn().getResponse().getContentAsString(), "$.codes");
        // Switching off with a code from the new set leaves an empty state.
        senden(P + "/sicherheit/zwei-faktor/abschalten", "{\"sitzung\":\"" + s + "\",\"code\":\"" + neu.get(0) + "\"}")
                .andExpect(jsonPath("$.zustand").value(""));
    }

    @Test
    void herkunft() throws Exception {
        // The address belongs to no mailbox; both requests send the same body, so only the Origin
        // header differs.
        String body = "{\"adresse\":\"niemand@nirgends.test\"}";
        // A foreign Origin is stopped before the controller with 403 and code FORBIDDEN.
        mvc.perform(post(P + "/passwort-vergessen").header("Origin", "https://fremd.example")
                        .contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isForbidden()).andExpect(jsonPath("$.code").value("FORBIDDEN"));
        // A listed Origin gets the same 202 a real mailbox got in passwortVergessen, although no
        // such mailbox exists.
        mvc.perform(post(P + "/passwort-vergessen").header("Origin", "http://localhost:8443")
                        .contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isAccepted());
    }

    /** Maildomain (Zurücksetzen erlaubt, zweiter Faktor im Modus) und Postfach info@ über die Mail-API. */
    private String postfach(String ersatz, String modus) throws Exception {
        // A unique domain per call, e.g. "p1a2b3c4d.test", so tests don't share mailboxes.
        String name = "p" + UUID.randomUUID().toString().substring(0, 8) + ".test";
        // Server and subscription are inserted by SQL because the mail API needs both ids to
        // create a domain.
        long server = jdbc.queryForObject("INSERT INTO server(hostname) VALUES (?) RETURNING id", Long.class, "mx." + name);
        // The unix user is "u" plus the eight random characters, e.g. "u1a2b3c4d" for
        // "p1a2b3c4d.test".
        long sub = jdbc.queryForObject("INSERT INTO subscription(server_id, name, unix_user, home_dir) VALUES (?, ?, ?, '/h')"
                + " RETURNING id", Long.class, server, name, "u" + name.substring(1, 9));
        String m = "/api/v1/mail";
        long domain = id(admin(post(m + "/domains"), "{\"subscriptionId\":" + sub + ",\"name\":\"" + name + "\",\"serverId\":" + server + "}"));
        // Self-service reset must be allowed on the domain for passwort-vergessen and the
        // replacement address to work.
        admin(put(m + "/domains/" + domain + "/passwort-selbst"), "{\"erlaubt\":true}").andExpect(status().isOk());
        // The second-factor mode on the domain is what sicherheit/zustand reports back as modus.
        admin(put(m + "/domains/" + domain + "/zwei-faktor"), "{\"modus\":\"" + modus + "\"}").andExpect(status().isOk());
        long box = id(admin(post(m + "/domains/" + domain + "/mailboxes"), "{\"localPart\":\"info\",\"password\":\"" + PW + "\"}"));
        // The replacement address is optional; with null, tests set it themselves through
        // self-service.
        if (ersatz != null) {
            admin(put(m + "/mailboxes/" + box + "/ersatzadresse"), "{\"ersatzAdresse\":\"" + ersatz + "\"}").andExpect(status().isOk());
        }
        return "info@" + name;
    }

    /**
     * The code parameter is null in every call in this class, so it is sent as JSON null.
     */
    private String sitzung(String box, String code) throws Exception {
        return JsonPath.read(senden(P + "/sicherheit/anmelden", "{\"adresse\":\"" + box + "\",\"passwort\":\"" + PW + "\",\"code\":"
                + (code == null ? "null" : "\"" + code + "\"") + "}").andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(), "$.sitzung");
    }

    /** Der Schlüssel aus dem Link der letzten Mail an die Adresse. */
    private String schluessel(String an) {
        // The key follows "#k=" in the link and holds only letters, digits, "_" and "-".
        Pattern k = Pattern.compile("#k=([A-Za-z0-9_-]+)");
        // Polls for up to 20 seconds until a key is found; if none shows up, await fails the test.
        return await().atMost(Duration.ofSeconds(20)).until(() -> {
            MimeMessage[] alle = mail.getReceivedMessagesForDomain(an);
            // Newest message first, so the latest link wins when the address has received earlier
            // mails.
            for (int i = alle.length - 1; i >= 0; i--) {
                // getContent is cast to String, so this expects a single-part text mail.
                Matcher t = k.matcher((String) alle[i].getContent());
                if (t.find()) return t.group(1);
            }
            // null means no link yet, and the poll keeps waiting.
            return null;
        }, v -> v != null);
    }

    /**
     * No principal and no Origin header: the owner side goes through the self-service endpoints
     * without a panel login.
     */
    private ResultActions senden(String pfad, String body) throws Exception {
        return mvc.perform(post(pfad).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private ResultActions admin(MockHttpServletRequestBuilder r, String body) throws Exception {
        return mvc.perform(r.with(user("admin").roles("ADMIN")).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /**
     * JsonPath may return Integer or Long depending on the size of the number, so the id is read
     * as Number and widened.
     */
    private static long id(ResultActions r) throws Exception {
        return ((Number) JsonPath.read(r.andExpect(status().isOk()).andReturn().getResponse().getContentAsString(), "$.id")).longValue();
    }
}
