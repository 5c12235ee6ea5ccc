/*
 * JPA entity for the vhost table: one domain (or subdomain) of a subscription with its web
 * settings. The node is not stored here; it is the subscription's server
 * (v.subscription.server.id in the queries). Subdomains point to their parent vhost. The optional
 * per-domain settings (webserver, PHP, Node.js, proxy, custom config) live in their own tables
 * keyed by vhost_id and are mapped here as the inverse side with cascade, so saving the vhost also
 * saves a settings object that was just attached. The document root is not stored: it is the
 * directory plus the docroot name.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Eine Domain (Vhost) einer Subscription.
 *
 * <p>Das Dokumentenverzeichnis ist {@code directory/docrootName}.
 */
@Entity
@Table(name = "vhost")
@Getter
@Setter
public class Vhost {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Eigentuemer — ueber sie haengt die Domain am Node. */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    /** Elterndomain einer Subdomain; null bei einer Hauptdomain. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_id")
    private Vhost parent;

    @Column(nullable = false, unique = true)
    private String hostname;

    /** Arbeitsverzeichnis der Domain (absolut). */
    @Column(nullable = false)
    private String directory;

    /** Dokumentenverzeichnis relativ zum Arbeitsverzeichnis. */
    @Column(name = "docroot_name", nullable = false)
    private String docrootName = "httpdocs";

    // The node maps these strings with a switch, so none of them may be null.
    /** static, php, node, docker oder proxy. */
    @Column(nullable = false)
    private String runtime = "static";

    /** nginx_only, nginx_apache, nginx_proxy oder static. */
    @Column(name = "vhost_mode", nullable = false)
    private String vhostMode = "static";

    /** off, detect oder block. */
    @Column(name = "waf_mode", nullable = false)
    private String wafMode = "off";

    /** Regel-IDs, die die WAF fuer diese Domain auslaesst. */
    @Column(name = "waf_excluded_rules", columnDefinition = "bigint[]")
    private Long[] wafExcludedRules;

    /** Indexdateien; null oder leer = Vorgabe des Nodes. */
    @Column(name = "index_files", columnDefinition = "text[]")
    private String[] indexFiles;

    @Column(name = "force_https", nullable = false)
    private boolean forceHttps = true;

    @Column(nullable = false)
    private boolean hsts = false;

    /** Die www-Form des Namens wird mitgefuehrt (als Weiterleitung). */
    @Column(name = "www_alias", nullable = false)
    private boolean wwwAlias = true;

    @Column(nullable = false)
    private boolean enabled = true;

    @Column(name = "crowdsec_exempt", nullable = false)
    private boolean crowdsecExempt = false;

    @Column(name = "healthcheck_exempt", nullable = false)
    private boolean healthcheckExempt = false;

    /** Zugriff auf den WildFly des Nodes (nur Admins schalten ihn). */
    @Column(name = "wildfly_access", nullable = false)
    private boolean wildflyAccess = false;

    /** Routen zusaetzlich zu static/php (Mischbetrieb). */
    @Column(name = "mixed_routing", nullable = false)
    private boolean mixedRouting = false;

    /** Redis-Datenbanknummer; null = Redis aus. */
    @Column(name = "redis_db")
    private Integer redisDb;

    /** Verzeichnis mit composer.json, relativ; null = keines. */
    @Column(name = "composer_dir")
    private String composerDir;

    /** Laufender Domain-Umzug; gesetzt, solange die Domain umzieht. */
    @Column(name = "domain_move_id")
    private Long domainMoveId;

    @Column(name = "updated_at")
    private Instant updatedAt;

    // --- optionale Einstellungen, je hoechstens eine Zeile mit vhost_id ---
    @OneToOne(mappedBy = "vhost", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private WebserverSettings webserver;

    @OneToOne(mappedBy = "vhost", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private PhpSettings php;

    @OneToOne(mappedBy = "vhost", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private NodeSettings nodeSettings;

    @OneToOne(mappedBy = "vhost", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private ProxySettings proxy;

    @OneToOne(mappedBy = "vhost", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private CustomConfig customConfig;

    /** Dokumentenverzeichnis: Arbeitsverzeichnis plus docrootName. */
    public String getDocumentRoot() {
        return directory + "/" + docrootName;
    }

    /**
     * Die Vorfahren der Domain, oberste zuerst, die direkte Elterndomain zuletzt.
     */
    public List<Vhost> vorfahren() {
        // Callers lay each ancestor's settings over the previous one, so the nearest ancestor must
        // come last; a main domain gives an empty list.
        List<Vhost> out = new ArrayList<>();
        for (Vhost p = parent; p != null; p = p.getParent()) {
            out.add(0, p);
        }
        return out;
    }
}
