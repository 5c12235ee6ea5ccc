/*
 * The mail archive through MailArchivEinsichtController as a user calls it: list, one archive,
 * rights (grant, revoke, refusal without a right), search, view, .eml, attachment, export,
 * hand-over (state, package, confirm), holds (set, lift), deletion, extension, check, dissolving,
 * access log, checks, deletions and the procedure documentation; plus the archive tasks under the
 * scheduler and, through MailArchivController, the defaults and the archive of a domain and a mailbox. Archives and their index rows are inserted with SQL (rows of mail_archiv* cannot be
 * deleted, so every test makes its own archive); the test agent answers as the node.
 */
package com.galrono.kastra.agent;

import static com.galrono.kastra.agent.TestAgent.admin;
import static com.galrono.kastra.agent.TestAgent.json;
import static com.galrono.kastra.agent.TestAgent.name;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.asyncDispatch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.RunCommand;
import com.galrono.kastra.pki.CaService;
import com.galrono.kastra.util.Hashing;
import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Mail-Archiv: Einsicht, Rechte, Herausgabe, Sperren, Löschen, Prüfen, Auflösen, Rechenschaft. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class MailArchivTest {

    private static final String LISTE = "/api/v1/mail/archive";
    /**
     * Base path with a trailing slash, to which an archive id and the sub-path are appended.
     */
    private static final String A = LISTE + "/";
    /**
     * Multipart mail with a text part and a base64 attachment named a.pdf, with CRLF line endings;
     * it is the body of mail number 1 and of every node answer to LESEN.
     */
    private static final String EML = "From: Kunde <kunde@extern.test>\r\nTo: info@archiv.test\r\nSubject: Angebot\r\n"
            + "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"X\"\r\n\r\n--X\r\n"
            + "Content-Type: text/plain\r\n\r\nBitte um ein Angebot.\r\n--X\r\nContent-Type: application/pdf\r\n"
            + "Content-Disposition: attachment; filename=\"a.pdf\"\r\nContent-Transfer-Encoding: base64\r\n\r\n"
            + "JVBERi0xLjQK\r\n--X--\r\n";
    /**
     * One hash over EML, stored in every index row and sent back in the node's read answer, so
     * hash checks over mail 1 match.
     */
    private static final String SHA = Hashing.sha256Hex(EML);

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;
    @Autowired KastraProperties props;
    @Autowired CaService ca;
    /**
     * Needed by verbunden() to register the test agent as online.
     */
    @Autowired AgentRegistry registry;
    /**
     * Lets archivAufgabenImZeitplan list the scheduled tasks of the application.
     */
    @Autowired ScheduledTaskHolder zeitplan;

    @Test
    void liste() throws Exception {
        long id = archiv(server(), true);
        // The list also holds archives of other tests, so the filter picks this one by its unique
        // domain a<id>.test.
        mvc.perform(admin(get(LISTE))).andExpect(jsonPath("$[?(@.domainName == 'a" + id + ".test')].lesen").value(true));
    }

    @Test
    void einArchiv() throws Exception {
        long id = archiv(server(), true);
        // The admin's right made in archiv() includes export, so exportieren is true.
        mvc.perform(admin(get(A + id))).andExpect(jsonPath("$.domainName").value("a" + id + ".test"))
                .andExpect(jsonPath("$.exportieren").value(true));
    }

    @Test
    void rechtVergeben() throws Exception {
        // The admin's right is revoked first; granting it again through the API must create a new
        // right that is in force (gilt true).
        long id = ohneRecht(archiv(server(), true));
        mvc.perform(json(post(A + id + "/rechte"), "{\"benutzer\":\"admin\",\"exportieren\":false}"))
                .andExpect(jsonPath("$.id").isNumber());
        mvc.perform(admin(get(A + id + "/rechte"))).andExpect(jsonPath("$[0].benutzer").value("admin"))
                .andExpect(jsonPath("$[0].gilt").value(true));
    }

    @Test
    void rechtEntziehen() throws Exception {
        long id = archiv(server(), true);
        // A new archive has exactly one right row, so queryForObject finds a single id.
        long recht = jdbc.queryForObject("SELECT id FROM mail_archiv_recht WHERE archiv_id = ?", Long.class, id);
        mvc.perform(admin(delete(A + id + "/rechte/" + recht))).andExpect(jsonPath("$.entzogen").value(true));
        // After revocation the admin can no longer read the archive.
        mvc.perform(admin(get(A + id))).andExpect(jsonPath("$.lesen").value(false));
    }

    @Test
    void ohneRechtAbgewiesen() throws Exception {
        long id = ohneRecht(archiv(server(), true));
        // Without a right in force, search is refused with MAIL_ARCHIV_KEIN_RECHT.
        mvc.perform(admin(get(A + id + "/suche"))).andExpect(jsonPath("$.code").value("MAIL_ARCHIV_KEIN_RECHT"));
    }

    @Test
    void suche() throws Exception {
        long id = archiv(server(), true);
        // A second entry with subject Rechnung; the lowercase query matches it and not mail 1
        // (Angebot), so the count is 1.
        eintrag(id, 2, "Rechnung", LocalDate.now().plusYears(1));
        mvc.perform(admin(get(A + id + "/suche?betreff=rechnung"))).andExpect(jsonPath("$.anzahl").value(1))
                .andExpect(jsonPath("$.eintraege[0].nr").value(2));
    }

    @Test
    void ansicht() throws Exception {
        // The agent is enrolled and online, so endpoints that read from the node can send it
        // commands.
        try (TestAgent agent = verbunden()) {
            long id = archiv(agent.serverId, true);
            // One-element array in which mitAgent stores the command the agent received.
            RunCommand[] befehl = new RunCommand[1];
            // Performs the request, answers the LESEN command with gelesen() and returns the
            // response body.
            String m = agent.mitAgent(mvc, admin(get(A + id + "/mails/1")), CommandType.COMMAND_MAIL_ARCHIV_LESEN, gelesen(), befehl);
            // The node is told which mail (nr) of which archive to read, both as strings.
            assertThat(befehl[0].getArgsMap()).containsEntry("nr", "1").containsEntry("archivId", String.valueOf(id));
            // unveraendert is true because the node answer reports stimmt true with the same hash
            // as the index.
            assertThat((Boolean) JsonPath.read(m, "$.unveraendert")).isTrue();
            assertThat((String) JsonPath.read(m, "$.anhaenge[0].name")).isEqualTo("a.pdf");
        }
    }

    @Test
    void eml() throws Exception {
        try (TestAgent agent = verbunden()) {
            long id = archiv(agent.serverId, true);
            // The .eml endpoint returns the raw mail exactly as the node sent it in base64.
            assertThat(agent.mitAgent(mvc, admin(get(A + id + "/mails/1/eml")), CommandType.COMMAND_MAIL_ARCHIV_LESEN,
                    gelesen(), null)).isEqualTo(EML);
        }
    }

    @Test
    void anhang() throws Exception {
        try (TestAgent agent = verbunden()) {
            long id = archiv(agent.serverId, true);
            // Attachment 0 is returned decoded, here as "%PDF-1.4\n".
            assertThat(agent.mitAgent(mvc, admin(get(A + id + "/mails/1/anhaenge/0")), CommandType.COMMAND_MAIL_ARCHIV_LESEN,
                    gelesen(), null)).isEqualTo("%PDF-1.4\n");
        }
    }

    @Test
    void export() throws Exception {
        try (TestAgent agent = verbunden()) {
            // From now on the agent answers every command with knoten, since export needs several
            // different commands.
            agent.antworten(null, MailArchivTest::knoten);
            long id = archiv(agent.serverId, true);
            // The zip holds the message named by today's date and its number, then index,
            // checksums and check report, in this order.
            assertThat(zipNamen(strom(admin(get(A + id + "/export?nummern=1")))))
                    .containsExactly("nachrichten/" + LocalDate.now() + "_1.eml", "index.csv", "pruefsummen.sha256", "pruefbericht.txt");
        }
    }

    @Test
    void herausgabeStand() throws Exception {
        // erfasst false creates the archive with umfang "aus", so the hand-over state reports
        // erfasst false.
        long id = archiv(server(), false);
        // No package has been built yet, so paket is empty.
        mvc.perform(admin(get(A + id + "/herausgabe"))).andExpect(jsonPath("$.erfasst").value(false))
                .andExpect(jsonPath("$.nachrichten").value(1)).andExpect(jsonPath("$.paket").isEmpty());
    }

    @Test
    void herausgabePaket() throws Exception {
        try (TestAgent agent = verbunden()) {
            agent.antworten(null, MailArchivTest::knoten);
            long id = archiv(agent.serverId, false);
            // The hash of the downloaded package must be the one the hand-over state records.
            String sha = sha256(strom(admin(get(A + id + "/herausgabe/paket"))));
            mvc.perform(admin(get(A + id + "/herausgabe"))).andExpect(jsonPath("$.paket.sha256").value(sha));
        }
    }

    @Test
    void herausgabeBestaetigen() throws Exception {
        try (TestAgent agent = verbunden()) {
            agent.antworten(null, MailArchivTest::knoten);
            long id = archiv(agent.serverId, false);
            String sha = sha256(strom(admin(get(A + id + "/herausgabe/paket"))));
            // Wer nur einsehen darf, bestätigt die Herausgabe nicht, und es wird nichts gelöscht.
            jdbc.update("UPDATE mail_archiv_recht SET exportieren = false WHERE archiv_id = ?", id);
            // Confirming with only the right to view is refused, and nothing is deleted at this
            // point.
            mvc.perform(json(post(A + id + "/herausgabe/bestaetigen"), "{\"sha256\":\"" + sha + "\"}"))
                    .andExpect(jsonPath("$.code").value("MAIL_ARCHIV_KEIN_RECHT"));
            jdbc.update("UPDATE mail_archiv_recht SET exportieren = true WHERE archiv_id = ?", id);
            // With the export right back, confirmation deletes mail 1 (geloescht 1) and records
            // when the hand-over happened.
            mvc.perform(json(post(A + id + "/herausgabe/bestaetigen"), "{\"sha256\":\"" + sha + "\"}"))
                    .andExpect(jsonPath("$.geloescht").value(1)).andExpect(jsonPath("$.herausgegebenAm").isNotEmpty());
        }
    }

    @Test
    void sperreSetzen() throws Exception {
        long id = archiv(server(), true);
        // The address has surrounding spaces and capitals and is stored trimmed and in lowercase;
        // the setter is the calling user.
        mvc.perform(json(post(A + id + "/sperren"), "{\"grund\":\"Betriebsprüfung\",\"adresse\":\" Info@Archiv.test \"}"))
                .andExpect(jsonPath("$.id").isNumber());
        mvc.perform(admin(get(A + id + "/sperren"))).andExpect(jsonPath("$[0].adresse").value("info@archiv.test"))
                .andExpect(jsonPath("$[0].gesetztVon").value("admin"));
    }

    @Test
    void sperreAufheben() throws Exception {
        long id = archiv(server(), true);
        // A hold inserted directly; lifting it through the API records the user who lifted it.
        long sperre = jdbc.queryForObject("INSERT INTO mail_archiv_sperre(archiv_id, grund, gesetzt_von) VALUES (?, 'Prüfung', 'admin')"
                + " RETURNING id", Long.class, id);
        mvc.perform(admin(delete(A + id + "/sperren/" + sperre))).andExpect(jsonPath("$.aufgehoben").value(true));
        mvc.perform(admin(get(A + id + "/sperren"))).andExpect(jsonPath("$[0].aufgehobenVon").value("admin"));
    }

    @Test
    void loeschen() throws Exception {
        try (TestAgent agent = verbunden()) {
            // Collects every command the agent received, so the deletion command can be checked
            // afterwards.
            var befehle = agent.antworten(null, MailArchivTest::knoten);
            long id = archiv(agent.serverId, true);
            // Entry 2 expired yesterday and is due, while mail 1 is kept for ten more years, so
            // exactly one entry is deleted.
            eintrag(id, 2, "Alt", LocalDate.now().minusDays(1));
            mvc.perform(admin(post(A + id + "/loeschen"))).andExpect(jsonPath("$.geloescht").value(1));
            // The deletion command must name entry 2 in its payload.
            assertThat(befehle).anyMatch(c -> c.getType() == CommandType.COMMAND_MAIL_ARCHIV_LOESCHEN
                    && c.getPayload().toStringUtf8().contains("\"nr\":2"));
        }
    }

    @Test
    void verlaengern() throws Exception {
        long id = archiv(server(), true);
        // Extends retention of mail 1; the search then shows the new date.
        mvc.perform(json(post(A + id + "/verlaengern"), "{\"nummern\":[1],\"bis\":\"2050-12-31\"}"))
                .andExpect(jsonPath("$.verlaengert").value(1));
        mvc.perform(admin(get(A + id + "/suche"))).andExpect(jsonPath("$.eintraege[0].aufbewahrenBis").value("2050-12-31"));
    }

    @Test
    void pruefen() throws Exception {
        try (TestAgent agent = verbunden()) {
            agent.antworten(null, MailArchivTest::knoten);
            long id = archiv(agent.serverId, true);
            // The node's PRUEFEN answer from knoten reports no findings and one message, so the
            // check ends "ok".
            mvc.perform(admin(post(A + id + "/pruefen"))).andExpect(jsonPath("$.ergebnis").value("ok"))
                    .andExpect(jsonPath("$.nachrichten").value(1));
        }
    }

    @Test
    void aufloesen() throws Exception {
        try (TestAgent agent = verbunden()) {
            long id = archiv(agent.serverId, false);
            // Marks every entry deleted before dissolving the archive.
            jdbc.update("UPDATE mail_archiv_eintrag SET geloescht_am = now() WHERE archiv_id = ?", id);
            RunCommand[] befehl = new RunCommand[1];
            // Dissolving sends AUFLOESEN to the node; the response returns the archive id and the
            // archive row is removed.
            String antwort = agent.mitAgent(mvc, admin(post(A + id + "/aufloesen")), CommandType.COMMAND_MAIL_ARCHIV_AUFLOESEN, "{}", befehl);
            assertThat(((Number) JsonPath.read(antwort, "$.aufgeloest")).longValue()).isEqualTo(id);
            assertThat(jdbc.queryForObject("SELECT count(*) FROM mail_archiv WHERE id = ?", Long.class, id)).isZero();
        }
    }

    @Test
    void zugriffe() throws Exception {
        long id = archiv(server(), true);
        // A search that succeeds is written to the access log as the first entry, of type suche.
        mvc.perform(admin(get(A + id + "/suche?betreff=angebot"))).andExpect(status().isOk());
        mvc.perform(admin(get(A + id + "/zugriffe"))).andExpect(jsonPath("$[0].art").value("suche"))
                .andExpect(jsonPath("$[0].benutzer").value("admin"));
    }

    @Test
    void pruefungen() throws Exception {
        long id = archiv(server(), true);
        // Check row inserted directly; the endpoint lists it with its result.
        jdbc.update("INSERT INTO mail_archiv_pruefung(archiv_id, gestartet_am, ergebnis, zeilen, nachrichten, geloescht, befunde)"
                + " VALUES (?, now(), 'ok', 1, 1, 0, '[]')", id);
        mvc.perform(admin(get(A + id + "/pruefungen"))).andExpect(jsonPath("$[0].ergebnis").value("ok"));
    }

    @Test
    void loeschungen() throws Exception {
        long id = archiv(server(), true);
        eintrag(id, 2, "Alt", LocalDate.now().minusDays(1));
        // The overdue entry counts as due, while the deletion log stays empty because no deletion
        // has run.
        mvc.perform(admin(get(A + id + "/loeschungen"))).andExpect(jsonPath("$.faellig").value(1))
                .andExpect(jsonPath("$.protokoll").isEmpty());
    }

    @Test
    void verfahrensdokumentation() throws Exception {
        long id = archiv(server(), true);
        mvc.perform(admin(get(A + id + "/verfahrensdokumentation")))
                .andExpect(jsonPath("$.titel").value("Verfahrensdokumentation Mail-Archiv a" + id + ".test"));
    }

    @Test
    void vorgaben() throws Exception {
        String v = LISTE + "/vorgaben";
        // fristJahre 31 is refused as invalid.
        mvc.perform(json(put(v), "{\"fristJahre\":31}")).andExpect(jsonPath("$.code").value("VALIDATION_FAILED"));
        // A valid value is saved and returned in the response, and the following GET reads it
        // back.
        mvc.perform(json(put(v), "{\"vorankuendigungTage\":21}")).andExpect(jsonPath("$.vorgaben.vorankuendigungTage").value(21));
        mvc.perform(admin(get(v))).andExpect(jsonPath("$.vorankuendigungTage").value(21));
        // Sets the value to 14 again, because the defaults are shared with other tests.
        mvc.perform(json(put(v), "{\"vorankuendigungTage\":14}")).andExpect(status().isOk());
    }

    @Test
    void archivEinerDomainEinAuswahlAus() throws Exception {
        // Customer, subscription, mail domain and mailbox built in SQL so the domain archive has
        // an owner chain.
        long kunde = jdbc.queryForObject("INSERT INTO customer(organization_id, name) SELECT min(id), ? FROM organization"
                + " RETURNING id", Long.class, name("k"));
        long sub = TestAgent.subscription(jdbc, server());
        jdbc.update("UPDATE subscription SET customer_id = ? WHERE id = ?", kunde, sub);
        long domain = jdbc.queryForObject("INSERT INTO mail_domain(subscription_id, server_id, name)"
                + " SELECT id, server_id, ? FROM subscription WHERE id = ? RETURNING id", Long.class, name("md"), sub);
        long box = jdbc.queryForObject("INSERT INTO mailbox(mail_domain_id, local_part, password_hash) VALUES (?, 'info', 'x')"
                + " RETURNING id", Long.class, domain);
        String d = "/api/v1/mail/domains/" + domain + "/archiv";
        // umfang domain, then auswahl with a twelve-year term that shows up in the effective
        // values (wirksam).
        mvc.perform(json(put(d), "{\"umfang\":\"domain\"}")).andExpect(jsonPath("$.umfang").value("domain"));
        mvc.perform(json(put(d), "{\"umfang\":\"auswahl\",\"fristJahre\":12}")).andExpect(jsonPath("$.wirksam.fristJahre").value(12));
        // With auswahl a mailbox can be switched into the archive, which sets its archiv column.
        mvc.perform(json(put("/api/v1/mail/mailboxes/" + box + "/archiv"), "{\"archiv\":true}")).andExpect(jsonPath("$.archiv").value(true));
        assertThat(jdbc.queryForObject("SELECT archiv FROM mailbox WHERE id = ?", Boolean.class, box)).isTrue();
        mvc.perform(json(put(d), "{\"umfang\":\"aus\"}")).andExpect(jsonPath("$.umfang").value("aus"));
        // Switching to aus makes the archive dormant, shown by a ruhtSeit timestamp.
        mvc.perform(admin(get(d))).andExpect(jsonPath("$.zustand.ruhtSeit").isNotEmpty());
    }

    @Test
    void archivAufgabenImZeitplan() {
        // Matches the string form of each scheduled task, which contains the class and method
        // names of the four archive jobs.
        assertThat(zeitplan.getScheduledTasks().stream().map(t -> t.toString()).toList())
                .anyMatch(t -> t.contains("MailArchivService.abholenAlle")).anyMatch(t -> t.contains("MailArchivService.loeschlauf"))
                .anyMatch(t -> t.contains("MailArchivService.pruefenFaellige")).anyMatch(t -> t.contains("MailArchivService.verwaisteSichern"));
    }

    // ─── Hilfen ──────────────────────────────────────────────────────────────────

    /** Ein Archiv mit einer Mail (Nr. 1) und dem Recht des Admins; erfasst: es erfasst noch. */
    private long archiv(long server, boolean erfasst) {
        // Each archive gets its own customer, and domain_name starts as 'x' because the unique
        // name a<id>.test needs the id assigned by the insert.
        long kunde = jdbc.queryForObject("INSERT INTO customer(organization_id, name) SELECT min(id), ? FROM organization"
                + " RETURNING id", Long.class, name("k"));
        long id = jdbc.queryForObject("INSERT INTO mail_archiv(customer_id, server_id, domain_name, umfang) VALUES (?, ?, 'x', ?)"
                + " RETURNING id", Long.class, kunde, server, erfasst ? "alle" : "aus");
        jdbc.update("UPDATE mail_archiv SET domain_name = ? WHERE id = ?", "a" + id + ".test", id);
        // Mail 1 is kept for ten more years, so it is never due for deletion in these tests.
        eintrag(id, 1, "Angebot", LocalDate.now().plusYears(10));
        // Gives the user admin a right with export, recorded as granted by admin.
        jdbc.update("INSERT INTO mail_archiv_recht(archiv_id, user_id, exportieren, vergeben_von)"
                + " SELECT ?, id, true, 'admin' FROM app_user WHERE username = 'admin'", id);
        return id;
    }

    private long ohneRecht(long archiv) {
        // Revokes every right of the archive by setting entzogen_am, and returns the id so calls
        // can be nested.
        jdbc.update("UPDATE mail_archiv_recht SET entzogen_am = now() WHERE archiv_id = ?", archiv);
        return archiv;
    }

    private void eintrag(long archiv, long nr, String betreff, LocalDate bis) {
        // Index row with today's date as tag, the shared hash, "k"+nr as kette and incoming
        // direction.
        jdbc.update("INSERT INTO mail_archiv_eintrag(archiv_id, nr, zeit, tag, sha256, kette, betreff, richtung, aufbewahren_bis)"
                + " VALUES (?, ?, now(), ?, ?, ?, ?, 'eingang', ?)", archiv, nr, LocalDate.now().toString(), SHA, "k" + nr, betreff, bis);
    }

    private long server() {
        // A bare server row is enough for tests that never talk to a node.
        return jdbc.queryForObject("INSERT INTO server(hostname) VALUES (?) RETURNING id", Long.class, name("ma"));
    }

    private TestAgent verbunden() throws Exception {
        // Enrolls a new agent and marks it online in the registry; the caller closes it.
        return TestAgent.enroll(props, ca, jdbc, name("ma")).online(props, registry);
    }

    /** Die Antwort des Nodes auf LESEN: die Test-Mail, unverändert. */
    private static String gelesen() {
        // Read answer of the node: the mail in base64, its hash and stimmt true.
        return "{\"rohBase64\":\"" + Base64.getEncoder().encodeToString(EML.getBytes(StandardCharsets.UTF_8))
                + "\",\"sha256\":\"" + SHA + "\",\"stimmt\":true}";
    }

    /** Der Node für die Aufrufe mit mehreren Befehlen: nichts Neues im Journal, lesen, löschen, prüfen. */
    private static String knoten(RunCommand c) {
        // Answers each command type the archive calls send in these tests.
        return switch (c.getType()) {
            case COMMAND_MAIL_ARCHIV_LESEN -> gelesen();
            case COMMAND_MAIL_ARCHIV_LOESCHEN -> {
                List<String> nr = new ArrayList<>();
                // Collects every nr in the deletion payload and answers that exactly those entries
                // were deleted.
                Matcher m = Pattern.compile("\"nr\":(\\d+)").matcher(c.getPayload().toStringUtf8());
                while (m.find()) nr.add(m.group(1));
                yield "{\"geloescht\":[" + String.join(",", nr) + "]}";
            }
            // Check answer without findings, one line and one message.
            case COMMAND_MAIL_ARCHIV_PRUEFEN -> "{\"befunde\":[],\"abschluesse\":[],\"letzteNr\":1,\"zeilen\":1,\"nachrichten\":1}";
            // Any other command gets an answer with no entries and weiter false, so a fetch finds
            // nothing new in the journal.
            default -> "{\"eintraege\":[],\"weiter\":false}";
        };
    }

    /** Ruft einen Endpunkt mit gestreamter Antwort auf und gibt ihre Bytes zurück. */
    private byte[] strom(MockHttpServletRequestBuilder anfrage) throws Exception {
        // The first call only starts the streamed response; asyncDispatch completes it and returns
        // all bytes.
        MvcResult r = mvc.perform(anfrage).andReturn();
        return mvc.perform(asyncDispatch(r)).andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
    }

    private static String sha256(byte[] daten) throws Exception {
        // Lowercase hex of the SHA-256 digest.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(daten));
    }

    private static List<String> zipNamen(byte[] zip) throws Exception {
        List<String> namen = new ArrayList<>();
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Collects the entry names in the order they appear in the zip.
            for (var e = z.getNextEntry(); e != null; e = z.getNextEntry()) namen.add(e.getName());
        }
        return namen;
    }
}
