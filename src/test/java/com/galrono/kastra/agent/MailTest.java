/*
 * Mail through MailController, MailSelbsteinrichtungController and MailWebmailZertifikatController
 * as an administrator uses them: the node's mail server, mail domains, mailboxes, aliases and SMTP
 * users, the mail operations on the node and the certificates of self-setup and webmail. The test
 * agent (TestAgent, hence this package) is the node over the real gRPC server; a small responder
 * confirms rollouts, keeps the last NodeState and answers commands from a table. Subscriptions,
 * vhosts, zones and app passwords are rows inserted with SQL; certificates for uploads are made here.
 */
package com.galrono.kastra.agent;

import static com.galrono.kastra.agent.TestAgent.admin;
import static com.galrono.kastra.agent.TestAgent.json;
import static com.galrono.kastra.agent.TestAgent.pem;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.grpc.v1.AgentMessage;
import com.galrono.kastra.grpc.v1.ApplyResult;
import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.Error;
import com.galrono.kastra.grpc.v1.NodeState;
import com.galrono.kastra.grpc.v1.RunCommand;
import com.galrono.kastra.grpc.v1.ServerMessage;
import com.galrono.kastra.pki.CaService;
import com.google.protobuf.ByteString;
import com.jayway.jsonpath.JsonPath;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Mail: Node, Domains, Postfächer, Weiterleitungen, Versandzugänge, Betrieb und Zertifikate. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class MailTest {

    /**
     * Base path of the mail API; every request URL below is built from it.
     */
    private static final String M = "/api/v1/mail";
    /**
     * Payload the fake node returns for certificate issuing commands. Its issuer "Test-ACME" is
     * asserted after the self-setup certificate is issued.
     */
    private static final String ZERT = "{\"notBefore\":\"2026-01-01T00:00:00Z\",\"notAfter\":\"2099-01-01T00:00:00Z\","
            + "\"issuer\":\"Test-ACME\",\"serial\":\"0a\"}";

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;
    @Autowired KastraProperties props;
    @Autowired CaService ca;
    @Autowired AgentRegistry registry;

    @Test
    void mailserverDesNodes() throws Exception {
        // A connected node whose responder thread answers from k.befehle; closing it stops the
        // thread and the agent.
        try (Knoten k = knoten()) {
            String n = M + "/nodes/" + k.id();
            // Enabling mail makes the panel request a mail certificate, so this answer has to be
            // registered before /enabled is called.
            k.befehle.put(CommandType.COMMAND_MAIL_CERT_ISSUE, c -> ZERT);
            // The facts list a PHP runtime 8.3.6. The node view reduces this to "8.3", and only
            // versions found here are accepted for webmail.
            jdbc.update("UPDATE server SET facts = '{\"runtimes\":[{\"type\":\"RUNTIME_PHP\",\"version\":\"8.3.6\"}]}'"
                    + " WHERE id = ?", k.id());
            mvc.perform(admin(get(n))).andExpect(jsonPath("$.hasRole").value(true))
                    .andExpect(jsonPath("$.phpVersionen[0]").value("8.3"));
            // A greylist threshold of 7 above a junk threshold of 6 is rejected with
            // VALIDATION_FAILED.
            senden(put(n + "/spamfilter"), "{\"greylist\":7,\"junk\":6}").andExpect(jsonPath("$.code").value("VALIDATION_FAILED"));
            // Thresholds are stored with one decimal: 3.04 becomes 3.0 and 6.25 becomes 6.3.
            senden(put(n + "/spamfilter"), "{\"greylist\":3.04,\"junk\":6.25,\"reject\":14}")
                    .andExpect(jsonPath("$.spamfilter.greylist").value(3.0)).andExpect(jsonPath("$.spamfilter.junk").value(6.3));
            senden(put(n + "/nachrichtengroesse"), "{\"mb\":30}").andExpect(jsonPath("$.nachricht.vorgabeMb").value(30));
            // 7.4 is not among the node's runtimes, so webmail refuses it with
            // RUNTIME_NOT_INSTALLED.
            senden(put(n + "/webmail"), "{\"phpVersion\":\"7.4\"}").andExpect(jsonPath("$.code").value("RUNTIME_NOT_INSTALLED"));
            senden(put(n + "/webmail"), "{\"phpVersion\":\"8.3\"}").andExpect(jsonPath("$.webmailPhpVersion").value("8.3"));
            // A mail hostname equal to the panel's WebAuthn RP id is refused with
            // MAIL_NAME_WIE_PANEL.
            senden(put(n + "/enabled"), "{\"enabled\":true,\"mailHostname\":\"" + props.getWebauthn().getRpId() + "\"}")
                    .andExpect(jsonPath("$.code").value("MAIL_NAME_WIE_PANEL"));
            // The node id makes the mail hostname unique per test run.
            String name = "mail-" + k.id() + ".kunde-beispiel.de";
            senden(put(n + "/enabled"), "{\"enabled\":true,\"mailHostname\":\"" + name + "\"}")
                    .andExpect(jsonPath("$.enabled").value(true)).andExpect(jsonPath("$.mailHostname").value(name));
            // Nach dem Einschalten holt die Automatik das Zertifikat; der Node bekommt Name und Schwellen.
            await().atMost(20, SECONDS).until(() -> k.zustand != null && name.equals(k.zustand.getMail().getTlsCertHostname()));
            assertThat(k.zustand.getMail().getEnabled()).isTrue();
            // The rounded junk value 6.3 is what reaches the node, not the 6.25 that was sent.
            assertThat(k.zustand.getMail().getSpamfilter().getJunk()).isEqualTo(6.3);
            // The size limit set in MB is delivered in bytes: 30 × 1024 × 1024 = 31,457,280.
            assertThat(k.zustand.getMail().getNachrichtMaxBytes()).isEqualTo(30L * 1024 * 1024);
            senden(put(n + "/enabled"), "{\"enabled\":false}").andExpect(jsonPath("$.enabled").value(false));
        }
    }

    @Test
    void maildomains() throws Exception {
        // This node was enrolled and closed again, so it is not connected. Every step in this test
        // only needs the database and the API.
        long node = offlineNode();
        long sub = subscription(node);
        String name = "d" + sub + ".kunde-beispiel.de";
        long vhost = jdbc.queryForObject("INSERT INTO vhost(subscription_id, hostname, directory) VALUES (?, ?, '/v')"
                + " RETURNING id", Long.class, sub, "v" + sub + ".kunde-beispiel.de");
        // The name is sent in upper case and comes back in lower case. The domain's server is the
        // subscription's server.
        long id = id(senden(post(M + "/domains"), "{\"subscriptionId\":" + sub + ",\"name\":\"" + name.toUpperCase() + "\"}")
                .andExpect(jsonPath("$.name").value(name)).andExpect(jsonPath("$.serverId").value(node)));
        // Creating the same name again for this subscription answers 409 Conflict.
        senden(post(M + "/domains"), "{\"subscriptionId\":" + sub + ",\"name\":\"" + name + "\"}").andExpect(status().isConflict());
        mvc.perform(admin(get(M + "/domains?subscriptionId=" + sub))).andExpect(jsonPath("$[*].name").value(hasItem(name)));
        String d = M + "/domains/" + id;
        senden(put(d + "/mode"), "{\"mode\":\"send_only\"}").andExpect(jsonPath("$.mode").value("send_only"));
        senden(put(d + "/mode"), "{\"mode\":\"full\"}").andExpect(jsonPath("$.mode").value("full"));
        senden(put(d + "/rate-limit"), "{\"proStunde\":500}").andExpect(jsonPath("$.rateLimitPerHour").value(500));
        // The domain limit of 80 MB is also the effective limit reported back.
        senden(put(d + "/nachrichtengroesse"), "{\"mb\":80}").andExpect(jsonPath("$.nachrichtMaxMbWirksam").value(80));
        senden(put(d + "/passwort-selbst"), "{\"erlaubt\":true}").andExpect(jsonPath("$.passwortSelbst").value(true));
        senden(put(d + "/anmeldehinweis"), "{\"an\":true,\"schwelle\":30}").andExpect(jsonPath("$.hinweisSchwelle").value(30));
        senden(put(d + "/zwei-faktor"), "{\"modus\":\"pflicht\"}").andExpect(jsonPath("$.zweiFaktor").value("pflicht"));
        // The catch-all target is stored in lower case, so "Info@…" becomes "info@…".
        senden(put(d + "/catch-all"), "{\"target\":\"Info@" + name + "\"}").andExpect(jsonPath("$.catchAllTarget").value("info@" + name));
        // "kein absender" is not an address or domain; the error names it under fields.nie.
        senden(put(d + "/spamfilter"), "{\"nie\":[\"kein absender\"]}").andExpect(jsonPath("$.fields.nie").value("kein absender"));
        senden(put(d + "/spamfilter"), "{\"imPosteingang\":true,\"nie\":[\" Chef@Partner.de\",\"@bank.de\"],\"immer\":[\"spam.biz\"]}")
                .andExpect(jsonPath("$.spamNie[0]").value("chef@partner.de")).andExpect(jsonPath("$.spamImmer[0]").value("spam.biz"));
        mvc.perform(admin(get(d))).andExpect(jsonPath("$.spamImPosteingang").value(true)).andExpect(jsonPath("$.dnsHints").isArray());
        // Mail für einen Vhost ein und aus; die Maildomain bleibt dabei bestehen.
        senden(post(M + "/vhosts/" + vhost), "{}").andExpect(jsonPath("$.aktiv").value(true));
        mvc.perform(admin(delete(M + "/vhosts/" + vhost))).andExpect(jsonPath("$.aktiv").value(false));
        // After deletion the domain answers 404, which the next request checks.
        mvc.perform(admin(delete(d))).andExpect(jsonPath("$.status").value("deleted"));
        mvc.perform(admin(get(d))).andExpect(status().isNotFound());
    }

    @Test
    void postfaecher() throws Exception {
        try (Knoten k = knoten()) {
            long domain = domain(k.id(), "p");
            // The local part is stored in lower case, so "Info" becomes "info".
            long box = id(senden(post(M + "/domains/" + domain + "/mailboxes"), "{\"localPart\":\"Info\",\"password\":\"geheim-genug-1\"}")
                    .andExpect(jsonPath("$.localPart").value("info")));
            String b = M + "/mailboxes/" + box;
            // The password is kept as a bcrypt hash in Dovecot's BLF-CRYPT scheme, never as the
            // plain text.
            assertThat(jdbc.queryForObject("SELECT password_hash FROM mailbox WHERE id = ?", String.class, box)).startsWith("{BLF-CRYPT}$2");
            senden(put(b + "/password"), "{\"password\":\"neues-passwort-2\",\"passwortWechseln\":true}")
                    .andExpect(jsonPath("$.passwortWechseln").value(true));
            senden(put(b + "/ersatzadresse"), "{\"ersatzAdresse\":\"privat@andere.de\"}").andExpect(jsonPath("$.ersatzAdresse").value("privat@andere.de"));
            // The app password is inserted directly, so listing and deleting it can be tested
            // without creating one through the API.
            long app = jdbc.queryForObject("INSERT INTO postfach_app_passwort(mailbox_id, name, hash) VALUES (?, 'Handy', 'x')"
                    + " RETURNING id", Long.class, box);
            mvc.perform(admin(get(b + "/sicherheit"))).andExpect(jsonPath("$.appPasswoerter[0].name").value("Handy"));
            mvc.perform(admin(delete(b + "/app-passwoerter/" + app))).andExpect(jsonPath("$.appPasswoerter").isEmpty());
            // Removing the second factor answers with the mailbox's current two-factor state.
            mvc.perform(admin(delete(b + "/zweiter-faktor"))).andExpect(jsonPath("$.zustand").exists());
            // A quota of 1000 bytes is refused with MAILBOX_QUOTA_INVALID, while 0 is accepted on
            // the next line.
            senden(put(b + "/quota"), "{\"quotaBytes\":1000}").andExpect(jsonPath("$.code").value("MAILBOX_QUOTA_INVALID"));
            senden(put(b + "/quota"), "{\"quotaBytes\":0}").andExpect(jsonPath("$.quotaBytes").value(0));
            senden(put(b + "/autoresponder"), "{\"active\":true,\"subject\":\"Urlaub\",\"body\":\"Bis Montag.\"}")
                    .andExpect(jsonPath("$.autoresponderActive").value(true));
            // Die Sieve-Regeln prüft der Node: einmal abgelehnt, einmal angenommen.
            k.befehle.put(CommandType.COMMAND_MAIL_SIEVE_PRUEFEN, c -> c.getArgsMap().get("script").contains("fileinto \"X\"")
                    ? "!MAIL_SIEVE_UNGUELTIG:Zeile 1: fileinto braucht require" : "{}");
            // Both the node's error code and its message reach the HTTP answer, as code and
            // detail.
            senden(put(b + "/sieve"), "{\"script\":\"fileinto \\\"X\\\";\"}").andExpect(jsonPath("$.code").value("MAIL_SIEVE_UNGUELTIG"))
                    .andExpect(jsonPath("$.detail").value("Zeile 1: fileinto braucht require"));
            senden(put(b + "/sieve"), "{\"script\":\"keep;\"}").andExpect(jsonPath("$.sieveScript").value("keep;"));
            // gesehen returns the last check sent, the one for "keep;". Because the autoresponder
            // was switched on above, it carries abwesenheit=true.
            assertThat(k.gesehen(CommandType.COMMAND_MAIL_SIEVE_PRUEFEN).getArgsMap()).containsEntry("abwesenheit", "true");
            // The mailbox's Apple configuration profile is served with its own content type.
            mvc.perform(admin(get(b + "/mobileconfig"))).andExpect(status().isOk())
                    .andExpect(content().contentType("application/x-apple-aspen-config"));
            mvc.perform(admin(delete(b))).andExpect(jsonPath("$.status").value("deleted"));
        }
    }

    @Test
    void weiterleitungenVersandzugaengeUndDkim() throws Exception {
        try (Knoten k = knoten()) {
            long domain = domain(k.id(), "w");
            String name = jdbc.queryForObject("SELECT name FROM mail_domain WHERE id = ?", String.class, domain);
            long alias = id(senden(post(M + "/domains/" + domain + "/aliases"), "{\"source\":\"vertrieb\",\"ziele\":[\"a@partner.de\"]}"));
            // The update sends aktiv=false and the answer reports it as "active".
            senden(put(M + "/aliases/" + alias), "{\"source\":\"vertrieb\",\"aktiv\":false}").andExpect(jsonPath("$.active").value(false));
            mvc.perform(admin(delete(M + "/aliases/" + alias))).andExpect(jsonPath("$.status").value("deleted"));
            // The SMTP username gets "@domain" appended, and the sender list allows the whole
            // domain through the leading "@".
            long smtp = id(senden(post(M + "/domains/" + domain + "/smtp-users"),
                    "{\"username\":\"rechnung\",\"password\":\"smtp-passwort-1\",\"allowedSenders\":[\"@" + name + "\"]}")
                    .andExpect(jsonPath("$.username").value("rechnung@" + name)));
            // "kurz" is too short for an SMTP password and is refused with 400.
            senden(put(M + "/smtp-users/" + smtp + "/password"), "{\"password\":\"kurz\"}").andExpect(status().isBadRequest());
            senden(put(M + "/smtp-users/" + smtp + "/password"), "{\"password\":\"smtp-passwort-2\"}").andExpect(status().isOk());
            mvc.perform(admin(delete(M + "/smtp-users/" + smtp))).andExpect(jsonPath("$.status").value("deleted"));
            // The fake rotation returns a new key pair and record; afterwards the public key "NEU"
            // has to be stored on the domain row.
            k.befehle.put(CommandType.COMMAND_DKIM_ROTATE, c -> "{\"privateKey\":\"p\",\"publicKey\":\"NEU\",\"record\":\"v=DKIM1; k=rsa; p=NEU\"}");
            mvc.perform(admin(post(M + "/domains/" + domain + "/dkim/rotate"))).andExpect(status().isOk());
            assertThat(jdbc.queryForObject("SELECT dkim_public_key FROM mail_domain WHERE id = ?", String.class, domain)).isEqualTo("NEU");
        }
    }

    @Test
    void mailbetrieb() throws Exception {
        try (Knoten k = knoten()) {
            long domain = domain(k.id(), "b");
            String name = jdbc.queryForObject("SELECT name FROM mail_domain WHERE id = ?", String.class, domain);
            senden(post(M + "/domains/" + domain + "/mailboxes"), "{\"localPart\":\"info\",\"password\":\"geheim-genug-1\"}");
            String n = M + "/nodes/" + k.id();
            // The node reports usage under an upper-case address. The update still matches the
            // lowercase mailbox "info" and stores 4096 bytes for it.
            k.befehle.put(CommandType.COMMAND_MAIL_BELEGUNG, c -> "{\"INFO@" + name + "\":4096}");
            mvc.perform(admin(post(n + "/belegung"))).andExpect(jsonPath("$.postfaecher").value(1));
            assertThat(jdbc.queryForObject("SELECT belegt_bytes FROM mailbox WHERE local_part = 'info' AND mail_domain_id = ?",
                    Long.class, domain)).isEqualTo(4096);
            // One queued message addressed to the domain's mailbox; "held" is absent in the answer
            // and shows up as false.
            k.befehle.put(CommandType.COMMAND_MAIL_QUEUE, c -> "[{\"id\":\"4F2A1B3C9D\",\"size\":10,\"sender\":\"a@b.de\","
                    + "\"recipients\":[\"info@" + name + "\"],\"reason\":\"deferred\"}]");
            mvc.perform(admin(get(n + "/queue"))).andExpect(jsonPath("$[0].recipients[0]").value("info@" + name))
                    .andExpect(jsonPath("$[0].held").value(false));
            // The queue action answer echoes the "ids" argument, so erledigt contains exactly the
            // id that was sent.
            k.befehle.put(CommandType.COMMAND_MAIL_QUEUE_ACTION, c -> "{\"erledigt\":[\"" + c.getArgsMap().get("ids") + "\"]}");
            k.befehle.put(CommandType.COMMAND_MAIL_STATISTIK, c -> "{}");
            senden(post(n + "/queue/action"), "{\"action\":\"hold\",\"id\":\"4F2A1B3C9D\"}").andExpect(jsonPath("$.erledigt[0]").value("4F2A1B3C9D"));
            // "bounce" is not an accepted queue action and is refused with 400.
            senden(post(n + "/queue/action"), "{\"action\":\"bounce\",\"id\":\"4F2A1B3C9D\"}").andExpect(status().isBadRequest());
            // The log answer echoes the "domain" argument. The text assertion thus shows the
            // domain name was passed, and SEVERITY_INFO is added although the node sent only text.
            k.befehle.put(CommandType.COMMAND_MAIL_LOG, c -> "[{\"text\":\"to=<info@" + c.getArgsMap().get("domain") + ">\"}]");
            mvc.perform(admin(get(M + "/domains/" + domain + "/log?lines=3"))).andExpect(jsonPath("$[0].severity").value("SEVERITY_INFO"))
                    .andExpect(jsonPath("$[0].text").value("to=<info@" + name + ">"));
            // The request asked for 3 lines, but the node received lines=10.
            assertThat(k.gesehen(CommandType.COMMAND_MAIL_LOG).getArgsMap()).containsEntry("lines", "10");
            // Sets a single IPv4 address and no IPv6. The reputation check passes the node's
            // addresses on, and the answer echoes them.
            jdbc.update("UPDATE server SET ipv4 = '{192.0.2.25}', ipv6 = '{}' WHERE id = ?", k.id());
            k.befehle.put(CommandType.COMMAND_MAIL_REPUTATION, c -> "{\"gelistet\":[],\"adressen\":\"" + c.getArgsMap().get("addresses") + "\"}");
            mvc.perform(admin(get(n + "/ruf"))).andExpect(jsonPath("$.adressen").value("192.0.2.25"));
        }
    }

    @Test
    void dnsHinweiseNennenDenMailHostnamen() throws Exception {
        long node = offlineNode();
        // Host unique per node; the DNS hints have to name it instead of a default.
        String host = "smtp-" + node + ".kunde-beispiel.de";
        jdbc.update("UPDATE server SET mail_hostname = ? WHERE id = ?", host, node);
        long sub = subscription(node);
        // The first hint is the MX value with preference 10 and the second the SPF record
        // permitting that host.
        senden(post(M + "/domains"), "{\"subscriptionId\":" + sub + ",\"name\":\"h" + sub + ".kunde-beispiel.de\"}")
                .andExpect(jsonPath("$.createdAt").isNotEmpty())
                .andExpect(jsonPath("$.dnsHints[0].value").value("10 " + host))
                .andExpect(jsonPath("$.dnsHints[1].value").value("v=spf1 a:" + host + " ~all"));
    }

    @Test
    void statistikUndSendungen() throws Exception {
        try (Knoten k = knoten()) {
            long domain = domain(k.id(), "s");
            String name = jdbc.queryForObject("SELECT name FROM mail_domain WHERE id = ?", String.class, domain);
            String jetzt = Instant.now().toString();
            // One counter in the current hour and one delivery event for info@domain. Both views
            // can therefore count exactly one delivered message.
            k.befehle.put(CommandType.COMMAND_MAIL_STATISTIK, c -> "{\"charge\":\"1\",\"zaehler\":[{\"stunde\":\""
                    + Instant.now().truncatedTo(ChronoUnit.HOURS) + "\",\"domain\":\"" + name + "\",\"adresse\":\"info@" + name
                    + "\",\"zugestellt\":1}],\"ereignisse\":[{\"zeit\":\"" + jetzt + "\",\"status\":\"zugestellt\","
                    + "\"kennung\":\"4F2A1B3C9D\",\"domain\":\"" + name + "\",\"adresse\":\"info@" + name
                    + "\",\"gegenstelle\":\"a@b.de\"}]}");
            String d = M + "/domains/" + domain;
            String n = M + "/nodes/" + k.id();
            // The counter appears in the seven-day period, and no code field means the node
            // answered without error.
            mvc.perform(admin(get(d + "/statistik"))).andExpect(jsonPath("$.zeitraeume.tage7.eingang.zugestellt").value(1))
                    .andExpect(jsonPath("$.adressen[0].adresse").value("info@" + name)).andExpect(jsonPath("$.code").doesNotExist());
            mvc.perform(admin(get(d + "/sendungen"))).andExpect(jsonPath("$.eintraege[0].kennung").value("4F2A1B3C9D"));
            mvc.perform(admin(get(n + "/statistik"))).andExpect(jsonPath("$.domains[0].domain").value(name));
            mvc.perform(admin(get(n + "/sendungen"))).andExpect(jsonPath("$.gesamt").value(1))
                    .andExpect(jsonPath("$.eintraege[0].domain").value(name));
        }
    }

    @Test
    void statistikZeigtDenLetztenStandWennDerNodeScheitert() throws Exception {
        try (Knoten k = knoten()) {
            // The node fails its statistics command with an INTERNAL_ERROR and a message.
            k.befehle.put(CommandType.COMMAND_MAIL_STATISTIK, c -> "!INTERNAL_ERROR:postfix antwortet nicht");
            // The failure still answers 200 with the node id. It carries the panel's own code
            // MAIL_STATISTIK_FAILED and the node's message as detail.
            mvc.perform(admin(get(M + "/nodes/" + k.id() + "/statistik"))).andExpect(status().isOk())
                    .andExpect(jsonPath("$.serverId").value(k.id())).andExpect(jsonPath("$.code").value("MAIL_STATISTIK_FAILED"))
                    .andExpect(jsonPath("$.detail").value("postfix antwortet nicht"));
        }
    }

    @Test
    void zertifikateDerSelbsteinrichtungUndDesWebmails() throws Exception {
        try (Knoten k = knoten()) {
            long domain = domain(k.id(), "z");
            String name = jdbc.queryForObject("SELECT name FROM mail_domain WHERE id = ?", String.class, domain);
            String s = M + "/domains/" + domain + "/selbsteinrichtung";
            String w = M + "/domains/" + domain + "/webmail-zertifikat";
            // Self-setup lists the autoconfig name first, derived from the domain name.
            mvc.perform(admin(get(s))).andExpect(jsonPath("$.namen[0]").value("autoconfig." + name));
            // The zone name ends with a dot. Once it exists on this node the panel reports the
            // zone as its own.
            jdbc.update("INSERT INTO dns_zone(name, server_id) VALUES (?, ?)", name + ".", k.id());
            mvc.perform(admin(post(s + "/dns"))).andExpect(jsonPath("$.zoneBeiKastra").value(true));
            k.befehle.put(CommandType.COMMAND_CERT_ISSUE, c -> ZERT);
            // An issued certificate is marked as coming from Let's Encrypt and takes its issuer
            // from the node's answer.
            mvc.perform(admin(post(s + "/zertifikat/ausstellen"))).andExpect(jsonPath("$.quelle").value("letsencrypt"))
                    .andExpect(jsonPath("$.issuer").value("Test-ACME"));
            // The webmail certificate covers webmail.<domain>.
            mvc.perform(admin(post(w + "/ausstellen"))).andExpect(jsonPath("$.sans[0]").value("webmail." + name));
            // Three certificates: a wildcard whose key differs from the uploaded key "fremd", one
            // for a foreign name with a matching key, and one where name and key match.
            KeyPair fremd = schluessel();
            String wildcard = zertifikat(schluessel(), "*." + name);
            KeyPair paar = schluessel();
            String passend = zertifikat(paar, "*." + name);
            senden(post(w + "/hochladen"), hochladen(wildcard, fremd)).andExpect(jsonPath("$.code").value("CERT_KEY_MISMATCH"));
            senden(post(w + "/hochladen"), hochladen(zertifikat(paar, "anders.de"), paar)).andExpect(jsonPath("$.code").value("CERT_NAME_MISMATCH"));
            senden(post(w + "/hochladen"), hochladen(passend, paar)).andExpect(jsonPath("$.quelle").value("upload"));
            senden(post(s + "/zertifikat/hochladen"), hochladen(passend, paar)).andExpect(jsonPath("$.quelle").value("upload"))
                    .andExpect(jsonPath("$.sans[0]").value("*." + name));
            // The upload has to reach the node: some domain in the next pushed NodeState has to
            // carry exactly this PEM as its webmail certificate.
            await().atMost(10, SECONDS).until(() -> k.zustand != null && k.zustand.getMail().getDomainsList().stream()
                    .anyMatch(d -> d.getWebmailZertifikat().getCertificatePem().equals(passend)));
            // Switching both back to automatic is accepted. The database row for webmail then
            // returns to the "letsencrypt" source within ten seconds.
            mvc.perform(admin(post(w + "/automatisch"))).andExpect(status().isOk());
            mvc.perform(admin(post(s + "/zertifikat/automatisch"))).andExpect(status().isOk());
            await().atMost(10, SECONDS).until(() -> "letsencrypt".equals(jdbc.queryForObject(
                    "SELECT source FROM certificate WHERE scope = 'webmail' AND mail_domain_id = ?", String.class, domain)));
        }
    }

    // ─── Hilfen ────────────────────────────────────────────────────────────────

    /** Ein verbundener Node mit Mailrolle und Mail an. */
    private Knoten knoten() throws Exception {
        // Random hostname so tests never share a node.
        TestAgent agent = TestAgent.enroll(props, ca, jdbc, "mx-" + UUID.randomUUID().toString().substring(0, 8) + ".kunde-beispiel.de");
        jdbc.update("UPDATE server SET mail_enabled = true WHERE id = ?", agent.serverId);
        // The responder thread starts before online(...) is called, so it is already polling when
        // the node is brought online.
        Knoten k = new Knoten(agent);
        agent.online(props, registry);
        return k;
    }

    private long offlineNode() throws Exception {
        // The agent is closed straight away; only its server id is kept, and the node stays
        // disconnected.
        try (TestAgent agent = TestAgent.enroll(props, ca, jdbc, "mx-" + UUID.randomUUID().toString().substring(0, 8) + ".kunde-beispiel.de")) {
            return agent.serverId;
        }
    }

    private long subscription(long serverId) {
        // The same random name serves as subscription name and Unix user.
        String name = "m" + UUID.randomUUID().toString().substring(0, 8);
        return jdbc.queryForObject("INSERT INTO subscription(server_id, name, unix_user, home_dir) VALUES (?, ?, ?, '/h')"
                + " RETURNING id", Long.class, serverId, name, name);
    }

    private long domain(long serverId, String vorsatz) throws Exception {
        long sub = subscription(serverId);
        // The name combines prefix and subscription id, such as "p42.kunde-beispiel.de"; id(...)
        // fails the test unless creation answers 200.
        return id(senden(post(M + "/domains"), "{\"subscriptionId\":" + sub + ",\"name\":\"" + vorsatz + sub + ".kunde-beispiel.de\"}"));
    }

    private ResultActions senden(MockHttpServletRequestBuilder r, String body) throws Exception {
        return mvc.perform(json(r, body));
    }

    private static long id(ResultActions r) throws Exception {
        // The answer must be 200. JsonPath yields Integer or Long depending on size, so it is read
        // as Number.
        return ((Number) JsonPath.read(r.andExpect(status().isOk()).andReturn().getResponse().getContentAsString(), "$.id")).longValue();
    }

    private static KeyPair schluessel() throws Exception {
        // 2048-bit RSA keys for the uploaded certificates.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        return g.generateKeyPair();
    }

    /** Ein selbst signiertes Zertifikat für einen Namen, 30 Tage gültig. */
    private static String zertifikat(KeyPair paar, String name) throws Exception {
        Instant jetzt = Instant.now();
        // Issuer and subject are the same name, and the serial is the current time in
        // milliseconds. Validity starts one day back, so the certificate is valid immediately. The
        // name is also set as DNS subject alternative name, which the name check reads.
        var b = new JcaX509v3CertificateBuilder(new X500Name("CN=" + name), BigInteger.valueOf(jetzt.toEpochMilli()),
                Date.from(jetzt.minus(1, ChronoUnit.DAYS)), Date.from(jetzt.plus(30, ChronoUnit.DAYS)),
                new X500Name("CN=" + name), paar.getPublic())
                .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, name)));
        return pem("CERTIFICATE", b.build(new JcaContentSignerBuilder("SHA256withRSA").build(paar.getPrivate())).getEncoded());
    }

    private static String hochladen(String zertifikat, KeyPair paar) {
        // Builds the upload body; the private key is written as PKCS#8, which is what getEncoded
        // returns for a JCA RSA private key.
        return "{\"certificatePem\":" + quote(zertifikat) + ",\"privateKeyPem\":"
                + quote(pem("PRIVATE KEY", paar.getPrivate().getEncoded())) + "}";
    }

    private static String quote(String s) {
        // Turns line breaks into "\n" escapes so the multi-line PEM fits in one JSON string; no
        // other character is escaped.
        return "\"" + s.replace("\n", "\\n") + "\"";
    }

    /** Antwortet als Node: bestätigt Rollouts, merkt sich den Zustand und beantwortet Befehle nach Tabelle
     *  ("!CODE:Meldung" ist ein Fehler). */
    private static final class Knoten implements AutoCloseable {
        final TestAgent agent;
        /**
         * Answer table per command type. Tests fill it while the responder thread reads it, hence
         * the concurrent map.
         */
        final Map<CommandType, Function<RunCommand, String>> befehle = new ConcurrentHashMap<>();
        /**
         * Last command received per type, read by gesehen.
         */
        final Map<CommandType, RunCommand> zuletzt = new ConcurrentHashMap<>();
        /**
         * Last NodeState pushed to the node, written by the responder thread and polled by the
         * test thread in await.
         */
        volatile NodeState zustand;
        private final Thread faden;
        /**
         * Loop flag, cleared by close() to end the responder.
         */
        private volatile boolean offen = true;

        Knoten(TestAgent agent) {
            this.agent = agent;
            faden = new Thread(this::antworten);
            // Daemon thread, so a responder left running cannot keep the JVM alive.
            faden.setDaemon(true);
            faden.start();
        }

        long id() {
            return agent.serverId;
        }

        RunCommand gesehen(CommandType typ) {
            return zuletzt.get(typ);
        }

        private void antworten() {
            try {
                while (offen) {
                    ServerMessage m = agent.naechste(1);
                    // A null means no message arrived in time. The loop goes back to check offen,
                    // which lets close() stop it.
                    if (m == null) continue;
                    // Every reply starts as a success and is turned into a failure only by a "!…"
                    // answer.
                    CommandResult.Builder r = CommandResult.newBuilder().setSuccess(true);
                    if (m.hasApplyState()) {
                        // A state rollout is stored and confirmed with an empty ApplyResult under
                        // the rollout's command id.
                        zustand = m.getApplyState().getState();
                        r.setCommandId(m.getApplyState().getCommandId()).setApply(ApplyResult.getDefaultInstance());
                    } else if (m.hasRunCommand()) {
                        RunCommand c = m.getRunCommand();
                        zuletzt.put(c.getType(), c);
                        // Commands without a table entry fail with UNKNOWN_COMMAND.
                        String a = befehle.getOrDefault(c.getType(), x -> "!UNKNOWN_COMMAND:nicht unterstützt").apply(c);
                        r.setCommandId(c.getCommandId());
                        if (a.startsWith("!")) {
                            // The answer is split at the first colon: "!INTERNAL_ERROR:postfix
                            // antwortet nicht" gives code INTERNAL_ERROR and message "postfix
                            // antwortet nicht".
                            r.setSuccess(false).setError(Error.newBuilder().setCode(a.substring(1, a.indexOf(':')))
                                    .setMessage(a.substring(a.indexOf(':') + 1)));
                        } else {
                            // A normal answer is sent as the UTF-8 payload of the result.
                            r.setPayload(ByteString.copyFromUtf8(a));
                        }
                    } else {
                        // Any other server message gets no reply.
                        continue;
                    }
                    agent.senden(AgentMessage.newBuilder().setResult(r).build());
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends the responder.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void close() throws Exception {
            // The thread notices the cleared flag after at most one poll. join waits up to three
            // seconds for it before the agent is closed.
            offen = false;
            faden.join(3000);
            agent.close();
        }
    }
}
