/*
 * Domains through VhostController as users use them: create domains and subdomains, read one,
 * change runtime settings, custom config, web-server settings, open_basedir, process start and
 * aliases, delete; a customer reaches only the domains of its own subscriptions. The test agent
 * (TestAgent, hence this package) is the node over the real gRPC server and keeps the last state it
 * confirmed, so each change is checked where it lands. Subscriptions and customers are SQL rows.
 */
package com.galrono.kastra.agent;

import static com.galrono.kastra.agent.TestAgent.admin;
import static com.galrono.kastra.agent.TestAgent.json;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.awaitility.Awaitility.await;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.grpc.v1.ApplyResult;
import com.galrono.kastra.grpc.v1.VirtualHost;
import com.galrono.kastra.pki.CaService;
import com.jayway.jsonpath.JsonPath;

import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/** Domains: anlegen, ansehen, ändern, Zusatzkonfiguration, Webserver, PHP-Grenzen, Aliase, löschen, Sicht. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class VhostTest {

    /**
     * Base path of the domain endpoints. Single domains append "/" + id, and aliases are deleted
     * under "/aliases/" + alias id.
     */
    private static final String V = "/api/v1/vhosts";

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;
    @Autowired KastraProperties props;
    @Autowired CaService ca;
    @Autowired AgentRegistry registry;

    /**
     * Creates two top-level domains and one subdomain in the same subscription, tries a duplicate
     * hostname, and then checks what the node holds.
     */
    @Test
    void domainsUndSubdomainAnlegen() throws Exception {
        try (TestAgent k = knoten()) {
            // The subscription is created on this node's server, and its id also appears in the
            // expected document root /home/s<id>/....
            long sub = TestAgent.subscription(jdbc, k.serverId);
            String a = TestAgent.name("shop");
            String b = TestAgent.name("blog");
            // Concatenating the null parent writes JSON null as parentId, so the domain is
            // top-level.
            long idA = anlegen(sub, a, null);
            anlegen(sub, b, null);
            // Because the parentId is idA, the node's VirtualHost for dev.<a> names a as its
            // parent hostname.
            anlegen(sub, "dev." + a, idA);
            // The same hostname a, posted again to the same subscription, is refused.
            senden(post(V), "{\"subscriptionId\":" + sub + ",\"hostname\":\"" + a + "\"}")
                    .andExpect(jsonPath("$.code").value("HOSTNAME_TAKEN"));
            imZustand(k, "dev." + a, v -> v.getParentHostname().equals(a));
            // The document root of a top-level domain is the subscription home, then the hostname,
            // then httpdocs. For subscription 42 this gives /home/s42/<b>/httpdocs.
            imZustand(k, b, v -> v.getDocumentRoot().equals("/home/s" + sub + "/" + b + "/httpdocs"));
        }
    }

    @Test
    void domainAnsehen() throws Exception {
        // The subscription is created with null instead of a server id and no agent is started, so
        // this test reads only what the API stored.
        long sub = TestAgent.subscription(jdbc, null);
        String a = TestAgent.name("shop");
        // The inner anlegen call creates the parent first, and its id becomes the parentId of
        // dev.<a>.
        long id = anlegen(sub, "dev." + a, anlegen(sub, a, null));
        // The subdomain's directory lies under the parent's directory, as a + "/dev." + a. Because
        // the request named no PHP version, the domain reads back 8.3.
        mvc.perform(admin(get(V + "/" + id))).andExpect(jsonPath("$.hostname").value("dev." + a))
                .andExpect(jsonPath("$.verzeichnis").value(a + "/dev." + a)).andExpect(jsonPath("$.phpVersion").value("8.3"));
    }

    @Test
    void phpFassungUndSchalterAendern() throws Exception {
        try (TestAgent k = knoten()) {
            String a = TestAgent.name("shop");
            long id = anlegen(TestAgent.subscription(jdbc, k.serverId), a, null);
            // The response already shows the stored values. Whether they reached the node is
            // checked separately below.
            senden(put(V + "/" + id), "{\"phpVersion\":\"8.2\",\"hsts\":true,\"forceHttps\":false}")
                    .andExpect(jsonPath("$.phpVersion").value("8.2")).andExpect(jsonPath("$.hsts").value(true));
            // All three values must hold in one VirtualHost the node has confirmed, including
            // forceHttps being false.
            imZustand(k, a, v -> v.getPhp().getVersion().equals("8.2") && v.getHsts() && !v.getForceHttps());
        }
    }

    @Test
    void zusatzkonfigurationUndWebserverEinstellungen() throws Exception {
        try (TestAgent k = knoten()) {
            String a = TestAgent.name("shop");
            long id = anlegen(TestAgent.subscription(jdbc, k.serverId), a, null);
            // This change answers with a numeric jobId, not with the domain.
            senden(put(V + "/" + id + "/custom-config"), "{\"nginxServer\":\"add_header X-Test 1;\"}")
                    .andExpect(jsonPath("$.jobId").isNumber());
            // Before any change, the web-server settings read back a requestTimeout of 60.
            mvc.perform(admin(get(V + "/" + id + "/webserver"))).andExpect(jsonPath("$.requestTimeout").value(60));
            // formatted fills in only maxBodySize, so the refused request and the accepted one
            // differ in that value alone.
            String eingabe = "{\"maxBodySize\":\"%s\",\"requestTimeout\":120,\"backendTimeout\":60,\"keepaliveTimeout\":75,"
                    + "\"staticCacheDays\":7,\"gzip\":true,\"dotfileExceptions\":[\"user.ini\"]}";
            // The value "viel" is not a size and is refused.
            senden(put(V + "/" + id + "/webserver"), eingabe.formatted("viel"))
                    .andExpect(jsonPath("$.code").value("WEBSERVER_WERT_UNGUELTIG"));
            // The value "200m" is accepted and reads back as "200M", so the size is stored with an
            // upper-case unit.
            senden(put(V + "/" + id + "/webserver"), eingabe.formatted("200m")).andExpect(jsonPath("$.jobId").isNumber());
            mvc.perform(admin(get(V + "/" + id + "/webserver"))).andExpect(jsonPath("$.maxBodySize").value("200M"));
            // The dotfile exception was sent as "user.ini" and arrives on the node as ".user.ini".
            imZustand(k, a, v -> v.getCustom().getNginxServer().equals("add_header X-Test 1;")
                    && v.getWebserver().getMaxBodySize().equals("200M")
                    && v.getWebserver().getDotfileExceptionsList().contains(".user.ini"));
        }
    }

    @Test
    void openBasedirUndProzessstart() throws Exception {
        try (TestAgent k = knoten()) {
            String a = TestAgent.name("shop");
            long id = anlegen(TestAgent.subscription(jdbc, k.serverId), a, null);
            // A parent of the web root, or a folder below it outside the own home, reaches other subscriptions.
            senden(put(V + "/" + id + "/open-basedir"), "{\"pfade\":\"/var/www\"}")
                    .andExpect(jsonPath("$.code").value("OPEN_BASEDIR_ZU_WEIT"));
            senden(put(V + "/" + id + "/open-basedir"), "{\"pfade\":\"/var/www/kastra/andere\"}")
                    .andExpect(jsonPath("$.code").value("OPEN_BASEDIR_ZU_WEIT"));
            // The paths are separated by a newline (escaped inside the JSON string). The trailing
            // slash of /srv/daten/ is dropped, as the expected list below shows.
            senden(put(V + "/" + id + "/open-basedir"), "{\"pfade\":\"/opt/lib\\n/srv/daten/\"}").andExpect(jsonPath("$.jobId").isNumber());
            senden(put(V + "/" + id + "/prozessstart"), "{\"erlaubt\":true}").andExpect(jsonPath("$.jobId").isNumber());
            // The open_basedir list and the process-start switch both arrive in the PHP part of
            // the node's VirtualHost.
            imZustand(k, a, v -> v.getPhp().getOpenBasedirExtraList().equals(java.util.List.of("/opt/lib", "/srv/daten"))
                    && v.getPhp().getProzessstartErlaubt());
        }
    }

    @Test
    void aliasAnlegenUndEntfernen() throws Exception {
        try (TestAgent k = knoten()) {
            String a = TestAgent.name("shop");
            long id = anlegen(TestAgent.subscription(jdbc, k.serverId), a, null);
            // id reads the new alias's id from the response, which the delete below needs.
            long alias = id(senden(post(V + "/" + id + "/aliases"), "{\"name\":\"alt-" + a + "\",\"redirect\":true}"));
            imZustand(k, a, v -> v.getAliasesCount() == 1 && v.getAliases(0).getName().equals("alt-" + a));
            mvc.perform(admin(delete(V + "/aliases/" + alias))).andExpect(jsonPath("$.status").value("deleted"));
            // After the delete is rolled out, the node's domain has no aliases left.
            imZustand(k, a, v -> v.getAliasesCount() == 0);
        }
    }

    @Test
    void subdomainUndDomainLoeschen() throws Exception {
        try (TestAgent k = knoten()) {
            long sub = TestAgent.subscription(jdbc, k.serverId);
            String a = TestAgent.name("shop");
            long id = anlegen(sub, a, null);
            long dev = anlegen(sub, "dev." + a, id);
            // The predicate is always true, so this waits only until the node holds the subdomain
            // before the deletes below run.
            imZustand(k, "dev." + a, v -> true);
            // A domain that still has a subdomain cannot be deleted. The subdomain must be deleted
            // first, and then the parent can be.
            mvc.perform(admin(delete(V + "/" + id))).andExpect(jsonPath("$.code").value("CONFLICT"));
            mvc.perform(admin(delete(V + "/" + dev))).andExpect(jsonPath("$.status").value("deleted"));
            mvc.perform(admin(delete(V + "/" + id))).andExpect(jsonPath("$.status").value("deleted"));
            // The wait ends once no entry for this subscription in the node's state holds a vhost.
            await().atMost(20, SECONDS).until(() -> k.zustand.getSubscriptionsList().stream()
                    .filter(s -> s.getId() == sub).allMatch(s -> s.getVhostsCount() == 0));
        }
    }

    @Test
    void kundeSiehtUndAendertNurEigeneDomains() throws Exception {
        // nanoTime keeps the customer name and username unique across runs against the same
        // database.
        String name = "kunde-" + System.nanoTime();
        // The customer joins the organization with the lowest id. RETURNING id yields the new
        // customer's id.
        long kunde = jdbc.queryForObject("INSERT INTO customer(organization_id, name) SELECT min(id), ? FROM organization"
                + " RETURNING id", Long.class, name);
        // The customer_id links this username to the customer. The requests below sign in under
        // the same name.
        long nutzer = jdbc.queryForObject("INSERT INTO app_user(username, customer_id) VALUES (?, ?) RETURNING id",
                Long.class, name, kunde);
        jdbc.update("INSERT INTO user_role(user_id, role) VALUES (?, 'CUSTOMER')", nutzer);
        RequestPostProcessor k = user(name).roles("CUSTOMER");
        long eigene = TestAgent.subscription(jdbc, null);
        // Only this subscription belongs to the customer. The one created next has no customer
        // set.
        jdbc.update("UPDATE subscription SET customer_id = ? WHERE id = ?", kunde, eigene);
        long fremde = TestAgent.subscription(jdbc, null);
        long fremd = anlegen(fremde, TestAgent.name("fremd"), null);

        // The customer may not create a domain in a subscription it does not own.
        mvc.perform(post(V).with(k).contentType(MediaType.APPLICATION_JSON)
                .content("{\"subscriptionId\":" + fremde + ",\"hostname\":\"" + TestAgent.name("x") + "\"}"))
                .andExpect(jsonPath("$.code").value("FORBIDDEN"));
        String body = "{\"subscriptionId\":" + eigene + ",\"hostname\":\"" + TestAgent.name("eigen") + "\"}";
        // The same request for its own subscription succeeds and returns the new domain's id.
        long id = id(mvc.perform(post(V).with(k).contentType(MediaType.APPLICATION_JSON).content(body)));
        // The customer may neither read nor change a domain of a foreign subscription.
        mvc.perform(get(V + "/" + fremd).with(k)).andExpect(jsonPath("$.code").value("FORBIDDEN"));
        mvc.perform(put(V + "/" + fremd).with(k).contentType(MediaType.APPLICATION_JSON).content("{\"hsts\":true}"))
                .andExpect(jsonPath("$.code").value("FORBIDDEN"));
        // The customer may change its own domain.
        mvc.perform(put(V + "/" + id).with(k).contentType(MediaType.APPLICATION_JSON).content("{\"hsts\":true}"))
                .andExpect(jsonPath("$.hsts").value(true));
    }

    // ─── Hilfen ────────────────────────────────────────────────────────────────

    /** Ein verbundener Node, der jeden Rollout bestätigt und sich den Zustand merkt. */
    private TestAgent knoten() throws Exception {
        // TestAgent.name gives each node its own hostname, so tests running against the same
        // database do not share a node.
        TestAgent k = TestAgent.enroll(props, ca, jdbc, TestAgent.name("web")).online(props, registry);
        // The answer handler is set before the caller sends any request, so the first rollout
        // already gets a reply.
        k.antworten(ApplyResult.newBuilder(), c -> "{}");
        return k;
    }

    private long anlegen(long sub, String hostname, Long parent) throws Exception {
        // A null parent concatenates to JSON null and a number stays a number. Every domain here
        // is created with the php runtime.
        return id(senden(post(V), "{\"subscriptionId\":" + sub + ",\"parentId\":" + parent + ",\"hostname\":\""
                + hostname + "\",\"runtime\":\"php\"}"));
    }

    /** Wartet, bis der Node die Domain im Zustand hat und sie die Bedingung erfüllt. */
    private static void imZustand(TestAgent k, String hostname, Predicate<VirtualHost> bedingung) {
        // Until the node has confirmed a first state, zustand is null, and the condition stays
        // false instead of throwing. The search runs over the vhosts of every subscription in that
        // state.
        await().atMost(20, SECONDS).until(() -> k.zustand != null && k.zustand.getSubscriptionsList().stream()
                .flatMap(s -> s.getVhostsList().stream())
                .anyMatch(v -> v.getHostname().equals(hostname) && bedingung.test(v)));
    }

    private ResultActions senden(MockHttpServletRequestBuilder r, String body) throws Exception {
        // TestAgent.json builds the JSON request, which is then sent through this test's MockMvc.
        return mvc.perform(json(r, body));
    }

    private static long id(ResultActions r) throws Exception {
        // JsonPath returns an Integer or a Long depending on the size of the number, so the value
        // is read as a Number and widened with longValue.
        return ((Number) JsonPath.read(r.andReturn().getResponse().getContentAsString(), "$.id")).longValue();
    }
}
