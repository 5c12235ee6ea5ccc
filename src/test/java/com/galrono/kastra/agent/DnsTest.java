/*
 * DNS through DnsController and the ACME-DNS protocol as a user calls them: zones (create, a zone
 * that exists, list, get, DNSSEC, records diff and replace, takeover, the DNS view of a domain,
 * delete); the DNS check of a domain against the zone-file resolver stand-in (stubs/dns) started
 * on a free port of this machine; and an ACME-DNS update whose TXT value the test agent (TestAgent,
 * hence this package) receives as the node, quoted in the zone of the next rollout. Servers, subscriptions, domains and ACME accounts are
 * rows inserted by SQL, as no endpoint creates them.
 */
package com.galrono.kastra.agent;

import static com.galrono.kastra.agent.TestAgent.admin;
import static com.galrono.kastra.agent.TestAgent.json;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.grpc.v1.AgentMessage;
import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.RunCommand;
import com.galrono.kastra.grpc.v1.ServerMessage;
import com.galrono.kastra.pki.CaService;
import com.galrono.kastra.util.Hashing;
import com.jayway.jsonpath.JsonPath;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/** Zonen, DNS-Prüfung und ACME-DNS-Aktualisierung. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class DnsTest {

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;
    /**
     * The tests change values on this shared properties bean and restore the old value in a
     * finally block, because Spring can cache one application context and reuse it across test
     * classes with the same configuration.
     */
    @Autowired KastraProperties props;
    @Autowired CaService ca;
    @Autowired AgentRegistry registry;

    @Test
    void zonenEintraegeUebernahmeUndDomainsicht() throws Exception {
        // Eight hex characters from a random UUID keep the zone name unique, so rows left by
        // earlier runs in the same database cannot collide. For example, "z" plus "1a2b3c4d" plus
        // ".test" gives "z1a2b3c4d.test".
        String zone = "z" + UUID.randomUUID().toString().substring(0, 8) + ".test";
        // The node's hostname is "ns-" plus the zone, and the diff below expects exactly that name
        // in the zone's NS record.
        long server = dnsNode("ns-" + zone);
        long vhost = domain(server, zone);
        // Creates the zone for the domain's subscription on the DNS node. The body is read without
        // a status check, and its id and createdAt are taken from it.
        String antwort = mvc.perform(json(post("/api/v1/dns/zones"),
                "{\"name\":\"" + zone + "\",\"subscriptionId\":" + sub(vhost) + ",\"serverId\":" + server + "}"))
                .andReturn().getResponse().getContentAsString();
        // JsonPath returns an Integer for an id this small, which is why an int is read here.
        int id = JsonPath.read(antwort, "$.id");
        assertThat((Object) JsonPath.read(antwort, "$.createdAt")).isNotNull();
        String z = "/api/v1/dns/zones/" + id;
        // The same name in capitals with a trailing dot must count as a conflict, so the existence
        // check has to ignore case and a final dot.
        mvc.perform(json(post("/api/v1/dns/zones"), "{\"name\":\"" + zone.toUpperCase() + ".\"}"))
                .andExpect(jsonPath("$.code").value("CONFLICT"));
        // The listing shows the stored name with a trailing dot added, even though the zone was
        // created without one.
        mvc.perform(get("/api/v1/dns/zones").param("subscriptionId", String.valueOf(sub(vhost))).with(admin()))
                .andExpect(jsonPath("$[0].id").value(id)).andExpect(jsonPath("$[0].name").value(zone + "."));
        // DNSSEC is switched on here and checked again later through the domain view.
        mvc.perform(json(put(z + "/dnssec"), "{\"enabled\":true}")).andExpect(jsonPath("$.dnssecEnabled").value(true));

        // Java unescapes \\\" to \" in the JSON text, and JSON unescapes that to a quote. The TXT
        // content therefore carries its own double quotes around the SPF text.
        String eintraege = "[{\"name\":\"@\",\"type\":\"MX\",\"content\":\"10 mail." + zone + "\"},"
                + "{\"name\":\"@\",\"type\":\"TXT\",\"content\":\"\\\"v=spf1 mx -all\\\"\"}]";
        // The diff is expected in zone-file form: "@" becomes the zone name and the MX target gets
        // a final dot. The NS record that the zone got when it was created shows up as removed,
        // because the new list does not contain it.
        mvc.perform(json(post(z + "/records/diff"), eintraege))
                .andExpect(jsonPath("$.added[0]").value(zone + ". 3600 IN MX 10 mail." + zone + "."))
                .andExpect(jsonPath("$.removed").value(hasItem(zone + ". 86400 IN NS ns-" + zone + ".")));
        // A name that only ends in the zone's letters, not at a dot, lies outside the zone.
        mvc.perform(json(put(z + "/records"), "[{\"name\":\"x" + zone + "\",\"type\":\"A\",\"content\":\"192.0.2.1\"}]"))
                .andExpect(jsonPath("$.code").value("VALIDATION_FAILED"));
        // Replacing the records leaves exactly the two submitted entries.
        mvc.perform(json(put(z + "/records"), eintraege)).andExpect(jsonPath("$.records.length()").value(2));
        // The takeover preview sorts the kept records by purpose, one "mx" and one "spf", in
        // either order.
        mvc.perform(get(z + "/uebernahme-vorschau").with(admin()))
                .andExpect(jsonPath("$.eintraege[*].zweck").value(containsInAnyOrder("mx", "spf")));
        // After the takeover, every record of the zone must carry the source "kastra".
        mvc.perform(json(post(z + "/uebernehmen"), "{}"))
                .andExpect(jsonPath("$.records[*].quelle").value(everyItem(is("kastra"))));
        // The domain view finds the zone through the vhost and reports the DNSSEC flag set
        // earlier.
        mvc.perform(get("/api/v1/dns/domains/" + vhost).with(admin()))
                .andExpect(jsonPath("$.zoneId").value(id)).andExpect(jsonPath("$.dnssecEnabled").value(true));

        // After the delete, reading the same zone must return NOT_FOUND rather than an empty zone.
        mvc.perform(delete(z).with(admin())).andExpect(jsonPath("$.status").value("deleted"));
        mvc.perform(get(z).with(admin())).andExpect(jsonPath("$.code").value("NOT_FOUND"));
    }

    @Test
    void dnsPruefungGegenResolverAufDiesemRechner() throws Exception {
        // A "p" prefix plus random characters keeps this zone apart from the one in the other
        // test.
        String zone = "p" + UUID.randomUUID().toString().substring(0, 8) + ".test";
        long server = dnsNode("ns-" + zone);
        long vhost = domain(server, zone);
        // The zone is inserted directly, with the trailing dot under which the API stores names.
        long zoneId = jdbc.queryForObject("INSERT INTO dns_zone(name, server_id, subscription_id) VALUES (?, ?, ?) RETURNING id",
                Long.class, zone + ".", server, sub(vhost));
        // Both records are marked as Kastra's own: MX to mail.<zone>. and the quoted SPF text.
        // These are the values the check compares against what the resolver answers.
        jdbc.update("INSERT INTO dns_record(zone_id, name, type, content, quelle, zweck) VALUES"
                + " (?, ?, 'MX', ?, 'kastra', 'mx'), (?, ?, 'TXT', '\"v=spf1 mx -all\"', 'kastra', 'spf')",
                zoneId, zone + ".", "10 mail." + zone + ".", zoneId, zone + ".");
        // What the world sees: delegated to this node, the SPF as kept, the MX elsewhere.
        Path datei = Files.createTempFile("zone", ".txt");
        // The zone file served by the resolver has the same SPF but a different MX. Only the MX
        // entry can differ, which gives the single warning expected below.
        Files.write(datei, List.of("$ORIGIN " + zone + ".", "@ IN NS ns-" + zone + ".",
                "@ IN MX 10 mx.anderswo.test.", "@ IN TXT \"v=spf1 mx -all\""));
        // Starts the resolver with the java launcher of this very JVM, running the source file
        // directly. Port 0 lets the process pick a free port. orElseThrow fails the test if the
        // launcher path is unknown.
        Process resolver = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(),
                "stubs/dns/Zonenauskunft.java", "--zone", datei.toString(), "--port", "0").start();
        // The old resolver setting is saved so the finally block can restore it.
        String vorher = props.getDns().getPruefResolver();
        try {
            // readLine blocks until the resolver prints its first line. The test relies on that
            // line carrying the bound address; if the process exits first, zeile is null.
            String zeile = new BufferedReader(new InputStreamReader(resolver.getInputStream())).readLine();
            props.getDns().setPruefResolver(zeile.replaceAll(".*(127\\.0\\.0\\.1:\\d+).*", "$1"));
            // A filter path yields a list, and a one-element list is compared to the single
            // expected value. The observed MX is expected without a final dot.
            mvc.perform(post("/api/v1/dns/domains/" + vhost + "/befund").with(admin()))
                    .andExpect(jsonPath("$.warnungen").value(1))
                    .andExpect(jsonPath("$.eintraege[?(@.zweck == 'mx')].stand").value("abweichend"))
                    .andExpect(jsonPath("$.eintraege[?(@.zweck == 'mx')].ist").value("10 mx.anderswo.test"))
                    .andExpect(jsonPath("$.eintraege[?(@.zweck == 'spf')].stand").value("ok"));
            // The GET returns both entries, so the POST must have stored its result.
            mvc.perform(get("/api/v1/dns/domains/" + vhost + "/befund").with(admin()))
                    .andExpect(jsonPath("$.eintraege.length()").value(2));
        } finally {
            // The property is restored first, then the resolver stopped, and only then the
            // temporary zone file deleted.
            props.getDns().setPruefResolver(vorher);
            resolver.destroy();
            Files.delete(datei);
        }
    }

    @Test
    void acmeDnsAktualisierungErreichtDenNode() throws Exception {
        String acme = "acme-" + UUID.randomUUID().toString().substring(0, 8) + ".test";
        // The old ACME-DNS zone is saved and replaced with a random one, so the zone and names
        // built below are unique.
        String vorher = props.getAcmeDns().getZone();
        props.getAcmeDns().setZone(acme);
        // online makes the agent reachable before any request, so commands for this node reach it
        // at once. The try-with-resources block closes the agent at the end.
        try (TestAgent agent = TestAgent.enroll(props, ca, jdbc, "ns." + acme).online(props, registry)) {
            // The ACME-DNS zone is bound to the agent's server, so updates in it go to this node.
            jdbc.update("INSERT INTO dns_zone(name, server_id) VALUES (?, ?)", acme + ".", agent.serverId);
            // The user name is a UUID, and the stored password hash is the SHA-256 hex of
            // "schluessel". Only a request whose key hashes to it is accepted.
            UUID nutzer = UUID.randomUUID();
            UUID subdomain = UUID.randomUUID();
            jdbc.update("INSERT INTO acme_dns_account(vhost_id, username, password_hash, subdomain) VALUES (?, ?, ?, ?)",
                    domain(agent.serverId, "a." + acme), nutzer, Hashing.sha256Hex("schluessel"), subdomain);
            // The value is 43 characters from the base64url alphabet, the length of an unpadded
            // base64url SHA-256 digest as ACME DNS-01 uses it.
            String txt = "a".repeat(40) + "-_1";
            String rumpf = "{\"subdomain\":\"" + subdomain + "\",\"txt\":\"" + txt + "\"}";

            // Registration over the ACME-DNS protocol is refused with 403, which is why the
            // account above is inserted by SQL.
            mvc.perform(post("/register")).andExpect(status().isForbidden())
                    .andExpect(jsonPath("$.error").value("registration_disabled"));
            mvc.perform(get("/api/v1/acme-dns/health")).andExpect(jsonPath("$.status").value("ok"));
            // A wrong key for a known user must get 401, and no command may reach the node.
            mvc.perform(post("/update").header("X-Api-User", nutzer).header("X-Api-Key", "falsch")
                    .contentType(MediaType.APPLICATION_JSON).content(rumpf)).andExpect(status().isUnauthorized());

            // A one-element array lets the command seen by the agent be read after the call. The
            // assertions below require c[0] to be filled.
            RunCommand[] c = new RunCommand[1];
            String antwort = agent.mitAgent(mvc, post("/update").header("X-Api-User", nutzer).header("X-Api-Key", "schluessel")
                    .contentType(MediaType.APPLICATION_JSON).content(rumpf), CommandType.COMMAND_DNS_TXT_SETZEN, "", c);
            // The node gets the zone and the full record name, both ending in a dot, and the bare
            // TXT value without quotes.
            assertThat(c[0].getArgsMap()).containsEntry("zone", acme + ".")
                    .containsEntry("name", subdomain + "." + acme + ".").containsEntry("werte", txt);
            // The update response echoes the TXT value as ACME-DNS clients expect.
            assertThat((String) JsonPath.read(antwort, "$.txt")).isEqualTo(txt);

            // Im Zonenzustand des nächsten Rollouts steht der Wert in Anführungszeichen, wie jeder TXT-Eintrag.
            mvc.perform(post("/api/v1/servers/" + agent.serverId + "/apply").with(admin()));
            // The apply requested just above arrives as the agent's next message.
            ServerMessage m = agent.naechste(20);
            // Confirming the apply with success completes the rollout on the server side.
            agent.senden(AgentMessage.newBuilder().setResult(CommandResult.newBuilder()
                    .setCommandId(m.getApplyState().getCommandId()).setSuccess(true)).build());
            // Across all zones of the state there must be exactly one TXT record, and it must be
            // the ACME value wrapped in double quotes.
            assertThat(m.getApplyState().getState().getDnsZonesList()).flatExtracting(z -> z.getRecordsList())
                    .filteredOn(r -> "TXT".equals(r.getType())).extracting(r -> r.getContent()).containsExactly("\"" + txt + "\"");
        } finally {
            // Restores the ACME-DNS zone even if the agent or an assertion failed.
            props.getAcmeDns().setZone(vorher);
        }
    }

    /** Ein Server mit der Rolle dns (ohne Agent); sein Hostname ist sein Nameserver-Name. */
    private long dnsNode(String hostname) {
        // RETURNING id yields the new key in the same statement. No agent is enrolled, so the
        // server only exists as rows.
        long id = jdbc.queryForObject("INSERT INTO server(hostname) VALUES (?) RETURNING id", Long.class, hostname);
        jdbc.update("INSERT INTO server_role(server_id, role) VALUES (?, 'dns')", id);
        return id;
    }

    /** Eine Subscription auf dem Server mit einer Domain; gibt die Domain (vhost) zurück. */
    private long domain(long server, String hostname) {
        // The Unix user is derived from the server id, and the home directory from the hostname.
        // The vhost's directory lies inside that home directory.
        long sub = jdbc.queryForObject("INSERT INTO subscription(server_id, name, unix_user, home_dir)"
                + " VALUES (?, ?, ?, ?) RETURNING id", Long.class, server, hostname, "u" + server, "/var/www/" + hostname);
        return jdbc.queryForObject("INSERT INTO vhost(subscription_id, hostname, directory) VALUES (?, ?, ?) RETURNING id",
                Long.class, sub, hostname, "/var/www/" + hostname + "/" + hostname);
    }

    private long sub(long vhost) {
        // Finds the subscription of a vhost, which the zone API takes as a parameter.
        return jdbc.queryForObject("SELECT subscription_id FROM vhost WHERE id = ?", Long.class, vhost);
    }
}
