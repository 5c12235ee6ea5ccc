/*
 * REST endpoints for domains and subdomains (vhosts) under /api/v1/vhosts, each a thin start of one
 * job of VhostService: create, read one, update, delete, custom web-server config, web-server
 * settings, open_basedir paths, process start and aliases. The service checks scope, names, limits
 * and audits; only create checks the subscription first, because the service loads it unchecked.
 * The domain-move endpoints on /vhosts/{id}/umzug live in DomainMoveController.
 * Also holds the paging helper of the list endpoints of this package (customers, zones, mail
 * domains): turns the page and size request parameters into a Pageable, with the page raised to at
 * least 0 and the size held between 1 and 500, the default size of those lists.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.domain.CustomConfig;
import com.galrono.kastra.domain.PhpSettings;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.domain.VhostAlias;
import com.galrono.kastra.domain.WebserverSettings;
import com.galrono.kastra.provisioning.SubscriptionService;
import com.galrono.kastra.provisioning.VhostService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Domains und Subdomains ({@link VhostService}); dazu die Seitenbildung der Listen.
 */
@RestController
@RequestMapping("/api/v1/vhosts")
public class VhostController {

    /** Höchstzahl der Einträge je Seite. */
    static final int SEITE_HOECHSTENS = 500;

    private final VhostService service;
    private final SubscriptionService subscriptions;

    public VhostController(VhostService service, SubscriptionService subscriptions) {
        this.service = service;
        this.subscriptions = subscriptions;
    }

    /** Die angeforderte Seite, mit begrenzter Größe. */
    static Pageable seite(int page, int size) {
        return PageRequest.of(Math.max(page, 0), Math.min(Math.max(size, 1), SEITE_HOECHSTENS));
    }

    /** Neue Domain oder (mit parentId) Subdomain. */
    @PostMapping
    public Map<String, Object> create(@RequestBody VhostService.CreateRequest body) {
        // Der Service lädt die Subscription ohne Sichtprüfung.
        subscriptions.requireVisible(body.subscriptionId());
        return describe(service.create(body));
    }

    @GetMapping("/{id}")
    public Map<String, Object> get(@PathVariable long id) {
        return describe(service.requireVisible(id));
    }

    public record UpdateRequest(String runtime, String vhostMode, String phpVersion, Boolean forceHttps, Boolean hsts,
                                Boolean enabled, String wafMode, String docrootName, Boolean mixedRouting,
                                Boolean redisEnabled, Boolean crowdsecExempt, Boolean wildflyAccess, Boolean wwwAlias,
                                Boolean healthcheckExempt) {}

    /** Laufzeit, Modus, PHP-Fassung und Schalter; leere Felder bleiben, wie sie sind. */
    @PutMapping("/{id}")
    public Map<String, Object> update(@PathVariable long id, @RequestBody UpdateRequest b) {
        return describe(service.update(id, b.runtime(), b.vhostMode(), b.phpVersion(), b.forceHttps(), b.hsts(),
                b.enabled(), b.wafMode(), b.docrootName(), b.mixedRouting(), b.redisEnabled(), b.crowdsecExempt(),
                b.wildflyAccess(), b.wwwAlias(), b.healthcheckExempt()));
    }

    @DeleteMapping("/{id}")
    public Map<String, Object> delete(@PathVariable long id) {
        service.delete(id);
        return Map.of("status", "deleted", "id", id);
    }

    public record CustomConfigRequest(String nginxHttp, String nginxServer, String nginxLocation, String apacheVhost,
                                      String apacheDirectory) {}

    @PutMapping("/{id}/custom-config")
    public Map<String, Object> customConfig(@PathVariable long id, @RequestBody CustomConfigRequest b) {
        return job(id, service.updateCustomConfig(id, b.nginxHttp(), b.nginxServer(), b.nginxLocation(),
                b.apacheVhost(), b.apacheDirectory()));
    }

    /** Die Webserver-Einstellungen in der Form, in der PUT sie wieder annimmt. */
    @GetMapping("/{id}/webserver")
    public VhostService.WebserverEingabe webserver(@PathVariable long id) {
        WebserverSettings w = service.webserverEinstellungen(id);
        return new VhostService.WebserverEingabe(w.getMaxBodySize(), w.getRequestTimeout(), w.getBackendTimeout(),
                w.getKeepaliveTimeout(), w.isGzip(), w.isAutoindex(), w.isSecurityHeaders(), w.getStaticCacheDays(),
                w.isDotfilesOpen(), List.of(w.getDotfileExceptions()), w.isRobotsNoindex(), w.isRobotsNofollow());
    }

    @PutMapping("/{id}/webserver")
    public Map<String, Object> webserverSpeichern(@PathVariable long id, @RequestBody VhostService.WebserverEingabe b) {
        return job(id, service.updateWebserverEinstellungen(id, b));
    }

    /** Weitere open_basedir-Pfade, einer je Zeile; leer entfernt sie. */
    public record OpenBasedirRequest(String pfade) {}

    @PutMapping("/{id}/open-basedir")
    public Map<String, Object> openBasedir(@PathVariable long id, @RequestBody OpenBasedirRequest b) {
        return job(id, service.updateOpenBasedir(id, b.pfade()));
    }

    public record ProzessstartRequest(boolean erlaubt) {}

    /** proc_open und popen erlauben oder sperren. */
    @PutMapping("/{id}/prozessstart")
    public Map<String, Object> prozessstart(@PathVariable long id, @RequestBody ProzessstartRequest b) {
        return job(id, service.updateProzessstart(id, b.erlaubt()));
    }

    public record AliasRequest(String name, boolean redirect) {}

    @PostMapping("/{id}/aliases")
    public Map<String, Object> aliasAnlegen(@PathVariable long id, @RequestBody AliasRequest b) {
        VhostAlias a = service.addAlias(id, b.name(), b.redirect());
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", a.getId());
        m.put("vhostId", id);
        m.put("name", a.getName());
        m.put("redirect", a.isRedirect());
        return m;
    }

    @DeleteMapping("/aliases/{aliasId}")
    public Map<String, Object> aliasEntfernen(@PathVariable long aliasId) {
        service.removeAlias(aliasId);
        return Map.of("status", "deleted", "id", aliasId);
    }

    /** Die Domain und der Rollout-Job (null ohne Node). */
    private static Map<String, Object> job(long id, Long jobId) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("jobId", jobId);
        return m;
    }

    private static Map<String, Object> describe(Vhost v) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", v.getId());
        m.put("subscriptionId", v.getSubscription().getId());
        m.put("parentId", v.getParent() == null ? null : v.getParent().getId());
        m.put("hostname", v.getHostname());
        m.put("verzeichnis", VhostService.verzeichnisRelativ(v));
        m.put("docrootName", v.getDocrootName());
        m.put("runtime", v.getRuntime());
        m.put("vhostMode", v.getVhostMode());
        PhpSettings php = v.getPhp();
        m.put("phpVersion", php == null ? null : php.getVersion());
        m.put("openBasedirExtra", php == null ? null : php.getOpenBasedirExtra());
        m.put("prozessstartErlaubt", php != null && php.isProzessstartErlaubt());
        m.put("forceHttps", v.isForceHttps());
        m.put("hsts", v.isHsts());
        m.put("wwwAlias", v.isWwwAlias());
        m.put("enabled", v.isEnabled());
        m.put("wafMode", v.getWafMode());
        m.put("mixedRouting", v.isMixedRouting());
        m.put("redisDb", v.getRedisDb());
        m.put("crowdsecExempt", v.isCrowdsecExempt());
        m.put("wildflyAccess", v.isWildflyAccess());
        m.put("healthcheckExempt", v.isHealthcheckExempt());
        CustomConfig cc = v.getCustomConfig();
        Map<String, Object> c = new LinkedHashMap<>();
        if (cc != null) {
            c.put("nginxHttp", cc.getNginxHttp());
            c.put("nginxServer", cc.getNginxServer());
            c.put("nginxLocation", cc.getNginxLocation());
            c.put("apacheVhost", cc.getApacheVhost());
            c.put("apacheDirectory", cc.getApacheDirectory());
        }
        m.put("customConfig", c);
        return m;
    }
}
