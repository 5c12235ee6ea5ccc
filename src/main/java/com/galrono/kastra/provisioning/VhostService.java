/*
 * Creates, changes and deletes vhosts (root domains and subdomains) inside a subscription. create
 * checks the hostname against vhosts, aliases and other subscriptions' parent domains, checks the
 * plan limit, and builds the directory. It then saves the vhost with its runtime settings, an
 * empty custom-config row and a self-signed certificate record, writes DNS records when a DNS node
 * exists, and queues an apply. Each update method loads the vhost through requireVisible, changes
 * one group of settings, writes an audit entry and ends in applyFor. applyFor returns the queued
 * job id, or null. Static helpers check the docroot, open_basedir paths, body size, numeric limits
 * and dotfile exceptions, and throw KastraException with a message saying nothing was stored.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.Certificate;
import com.galrono.kastra.domain.CustomConfig;
import com.galrono.kastra.domain.Job;
import com.galrono.kastra.domain.NodeSettings;
import com.galrono.kastra.domain.PhpSettings;
import com.galrono.kastra.domain.Plan;
import com.galrono.kastra.domain.PortAllocation;
import com.galrono.kastra.domain.ProxySettings;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.domain.VhostAlias;
import com.galrono.kastra.domain.WebserverSettings;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.CertificateRepository;
import com.galrono.kastra.repo.CustomConfigRepository;
import com.galrono.kastra.repo.PhpSettingsRepository;
import com.galrono.kastra.repo.PortAllocationRepository;
import com.galrono.kastra.repo.ProxySettingsRepository;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.repo.VhostAliasRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.repo.WebserverSettingsRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.util.IpAdressen;
import com.galrono.kastra.util.Names;
import com.galrono.kastra.util.Pfade;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lebenszyklus von Vhosts innerhalb einer Subscription.
 */
@Service
public class VhostService {

	/**
	 * Accepted runtime values. create and update reject any other value. create uses static when
	 * no runtime is given.
	 */
	private static final Set<String> RUNTIMES = Set.of("static", "php", "node", "docker", "proxy");
	/**
	 * Accepted vhost modes. The default is nginx_only for php and static for every other runtime,
	 * both in create and when update changes the runtime.
	 */
	private static final Set<String> MODES = Set.of("nginx_only", "nginx_apache", "nginx_proxy", "static");
	/**
	 * Exact strings accepted by requirePhpVersion. Its error hint lists them sorted as strings,
	 * from 7.0 to 8.4.
	 */
	private static final Set<String> PHP_VERSIONS = Set.of("7.0", "7.1", "7.2", "7.3", "7.4", "8.0", "8.1", "8.2", "8.3", "8.4");

	/**
	 * Laufzeitumgebungen, bei denen der Mischbetrieb erlaubt ist.
	 */
	private static final Set<String> MISCHBETRIEB_RUNTIMES = Set.of("static", "php");

	private final VhostRepository vhosts;

	/**
	 * Consulted by create and addAlias through pruefeFrei, right after the hostname is parsed and
	 * before the uniqueness checks.
	 */
	private final WebmailNamen webmailNamen;
	/**
	 * Read only by eigenePorts, to collect every port already allocated to the subscription's
	 * vhosts.
	 */
	private final PortAllocationRepository portAllocations;

	/**
	 * Asked by create and addAlias whether the hostname is already claimed through another vhost's
	 * www handling.
	 */
	private final WwwName www;

	private final VhostAliasRepository aliases;
	private final PhpSettingsRepository phpSettings;
	private final ProxySettingsRepository proxySettings;
	private final CustomConfigRepository customConfigs;
	private final WebserverSettingsRepository webserverSettings;
	private final CertificateRepository certificates;
	private final SubscriptionRepository subscriptions;

	/**
	 * Allocates apache and node ports for a vhost, answers whether an apache port exists, and
	 * releases all of a vhost's ports on delete.
	 */
	private final PortService ports;
	/**
	 * Queues the asynchronous apply of a server's configuration. It is called at the end of
	 * create, delete and every update path.
	 */
	private final ApplyService apply;
	private final AuditService audit;
	private final CurrentUser currentUser;
	private final AccessScope scope;
	private final KastraProperties props;
	private final DnsService dns;
	private final AcmeDnsService acmeDns;

	/** Höchstzahl der Ausnahmen von der Punktdatei-Sperre. */
	private static final int PUNKTDATEIEN_MAX = 20;

	/**
	 * Spring injects every collaborator through this constructor. It only stores them in the final
	 * fields.
	 */
	public VhostService(VhostRepository vhosts, VhostAliasRepository aliases, PhpSettingsRepository phpSettings,
			ProxySettingsRepository proxySettings, CustomConfigRepository customConfigs,
			WebserverSettingsRepository webserverSettings, CertificateRepository certificates,
			SubscriptionRepository subscriptions, PortService ports, ApplyService apply,
			AuditService audit, CurrentUser currentUser, AccessScope scope, KastraProperties props,
			DnsService dns, AcmeDnsService acmeDns, WwwName www, PortAllocationRepository portAllocations,
			WebmailNamen webmailNamen) {
		this.vhosts = vhosts;
		this.webmailNamen = webmailNamen;
		this.www = www;
		this.portAllocations = portAllocations;
		this.aliases = aliases;
		this.phpSettings = phpSettings;
		this.proxySettings = proxySettings;
		this.customConfigs = customConfigs;
		this.webserverSettings = webserverSettings;
		this.certificates = certificates;
		this.subscriptions = subscriptions;
		this.ports = ports;
		this.apply = apply;
		this.audit = audit;
		this.currentUser = currentUser;
		this.scope = scope;
		this.props = props;
		this.dns = dns;
		this.acmeDns = acmeDns;
	}

	// -----------------------------------------------------------------
	// Neue Domain (Root-Vhost: Parent == null) und Subdomain
	// -----------------------------------------------------------------

	public record CreateRequest(Long subscriptionId,
			Long parentId,
			String hostname,
			String docrootName,
			String runtime,
			String vhostMode,
			String phpVersion,
			String proxyUpstream,
			boolean forceHttps,
			boolean hsts,
			/** www-Mitführung. */
			boolean wwwAlias) {}

	/**
	 * Creates a root domain when parentId is null and a subdomain otherwise. The hostname, parent,
	 * plan, runtime, mode and docroot checks all run before the first save. The PHP version and
	 * proxy upstream are checked only after the vhost has been flushed.
	 */
	@Transactional
	public Vhost create(CreateRequest req) {
		Subscription sub = subscriptions.findById(req.subscriptionId())
				.orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Die Subscription existiert nicht."));

		// Every later check, the stored hostname and the directory all use the value returned by
		// requireHostname, not the raw request field.
		String hostname = Names.requireHostname(req.hostname());
		webmailNamen.pruefeFrei(hostname, "Es wurde nichts angelegt.");
		// A name counts as taken if it is a vhost hostname or an alias name, so vhosts and aliases
		// share one namespace.
		if (vhosts.existsByHostname(hostname) || aliases.findByName(hostname).isPresent()) {
			throw KastraException.of(ErrorCode.HOSTNAME_TAKEN,
					"Der Hostname \"" + hostname + "\" ist bereits vergeben. Es wurde nichts angelegt.")
					.hint("Wähle einen anderen Namen oder lösche den bestehenden Eintrag.");
		}
		// The message and hint quote hostname.substring(4), which is the hostname without its
		// first four characters.
		if (www.istVergeben(hostname)) {
			// Der www-Name wird bereits von der Domain ohne www mitgeführt.
			throw KastraException.of(ErrorCode.HOSTNAME_TAKEN,
					"Der Hostname \"" + hostname + "\" wird bereits von \"" + hostname.substring(4) + "\" weitergeleitet. Es wurde nichts angelegt.")
					.hint("Schalte bei \"" + hostname.substring(4) + "\" das Mitführen von www ab, dann ist der Name frei.");
		}

		Vhost parent = null;
		// A present parentId makes this a subdomain. The parent must exist, belong to the same
		// subscription, and be a suffix of the new name.
		if (req.parentId() != null) {
			parent = vhosts.findById(req.parentId())
					.orElseThrow(() -> KastraException.of(ErrorCode.PARENT_NOT_FOUND));
			// Subscriptions are compared by id, so a parent from any other subscription is
			// rejected.
			if (!parent.getSubscription().getId().equals(sub.getId())) {
				throw KastraException.of(ErrorCode.VALIDATION_FAILED,
						"Die übergeordnete Domain gehört zu einer anderen Subscription. Es wurde nichts angelegt.");
			}
			// Hierarchie: Subdomain endet auf .<Elterndomain>
			if (!hostname.endsWith("." + parent.getHostname())) {
				// Reached when the suffix test fails. With parent shop.example.org,
				// api.shop.example.org passes but myshop.example.org fails, because the required
				// suffix starts with the dot.
				throw KastraException.of(ErrorCode.HOSTNAME_INVALID,
						"\"" + hostname + "\" ist keine Subdomain von \"" + parent.getHostname() + "\". Es wurde nichts angelegt.")
						.hint("Der Name muss auf ." + parent.getHostname() + " enden.");
			}
		} else {
			// Keine eigene Domain unterhalb einer fremden Domain.
			pruefeKeineFremdeElterndomain(hostname);
			// Tarif-Limit (Domains, ohne die Subdomains)
			Plan plan = sub.getPlan();
			// Without a plan there is no domain limit.
			if (plan != null) {
				// Only root vhosts are counted, so subdomains never use up the plan. With
				// maxDomains 3 and three existing roots, a fourth root is rejected.
				long existing = vhosts.countBySubscriptionIdAndParentIsNull(sub.getId());
				if (existing >= plan.getMaxDomains()) {
					throw KastraException.of(ErrorCode.DOMAIN_LIMIT_REACHED,
							"Der Tarif \"" + plan.getName() + "\" erlaubt höchstens "
									+ plan.getMaxDomains() + " Domains. Es wurde nichts angelegt.")
							.hint("Wechsle den Tarif oder lösche eine bestehende Domain.");
				}
			}
		}

		// A null or blank runtime becomes static. Any other value is trimmed and must be one of
		// RUNTIMES.
		String runtime = orDefault(req.runtime(), "static");
		if (!RUNTIMES.contains(runtime)) {
			throw KastraException.of(ErrorCode.VALIDATION_FAILED,
					"Unbekannte Laufzeitumgebung \"" + runtime + "\". Es wurde nichts angelegt.");
		}
		// The mode default depends on the runtime already resolved. For example, runtime node with
		// no mode gets static, and runtime php gets nginx_only.
		String mode = orDefault(req.vhostMode(), "php".equals(runtime) ? "nginx_only" : "static");
		if (!MODES.contains(mode)) {
			throw KastraException.of(ErrorCode.VALIDATION_FAILED,
					"Unbekannter Vhost-Modus \"" + mode + "\". Es wurde nichts angelegt.");
		}

		String docrootName = pruefeDocroot(req.docrootName());

		// Unter dem Arbeitsverzeichnis der Subscription
		String vhostDir = sub.getHomeDir() + "/"
				+ (parent == null ? hostname : (familienOrdner(sub.getHomeDir(), parent) + "/" + hostname));

		// The directory set below is flat for any depth. With home /srv/s1 and root directory
		// /srv/s1/example.org, both api.example.org and a.api.example.org go to
		// /srv/s1/example.org/<hostname>, because familienOrdner always walks up to the root.
		Vhost v = new Vhost();
		v.setSubscription(sub);
		v.setParent(parent);
		v.setHostname(hostname);
		v.setDirectory(vhostDir);
		v.setDocrootName(docrootName);
		v.setRuntime(runtime);
		v.setVhostMode(mode);
		v.setForceHttps(req.forceHttps());
		v.setHsts(req.hsts());
		v.setWwwAlias(req.wwwAlias());
		v.setUpdatedAt(Instant.now());
		// saveAndFlush returns the stored vhost with its id. The settings rows, port allocations,
		// audit entry and apply job below all use this returned instance.
		v = vhosts.saveAndFlush(v);

		if ("php".equals(runtime)) {
			PhpSettings php = new PhpSettings();
			php.setVhost(v);
			// The PHP version is checked here, after the vhost row has been flushed. Without a
			// version, 8.3 is used.
			php.setVersion(requirePhpVersion(orDefault(req.phpVersion(), "8.3")));
			phpSettings.save(php);
			v.setPhp(php);
		}

		if ("node".equals(runtime)) {
			nodeEinrichten(v);
		}

		// Proxy settings are created only when a non-blank upstream is given.
		// ProxyUpstream.normalize receives the ports the subscription already holds and whether
		// the caller sees everything.
		if ("proxy".equals(runtime) && req.proxyUpstream() != null && !req.proxyUpstream().isBlank()) {
			ProxySettings proxy = new ProxySettings();
			proxy.setVhost(v);
			proxy.setUpstream(ProxyUpstream.normalize(req.proxyUpstream(), eigenePorts(v),
					scope.seesEverything()));
			proxySettings.save(proxy);
			v.setProxy(proxy);
		}

		// An apache port is allocated only for nginx_apache. The other modes get none at creation.
		if ("nginx_apache".equals(mode)) {
			ports.allocate(sub.getServer(), v, "apache");
		}

		// Every new vhost gets an empty custom-config row and, below, a certificate record with
		// scope vhost and source selfsigned.
		CustomConfig cc = new CustomConfig();
		cc.setVhost(v);
		customConfigs.save(cc);

		// Selbstsigniertes Ausgangs-Zertifikat
		Certificate cert = new Certificate();
		cert.setVhost(v);
		cert.setScope("vhost");
		cert.setSource("selfsigned");
		certificates.save(cert);

		// The audit action depends on the parent. The detail holds hostname, runtime, mode and the
		// resulting document root.
		audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
				parent == null ? "DOMAIN_CREATE" : "SUBDOMAIN_CREATE",
				"vhost", String.valueOf(v.getId()), "OK",
				hostname + " (" + runtime + ", " + mode + ") -> " + v.getDocumentRoot());

		// DNS-Einträge, sofern ein DNS-Knoten vorhanden ist -- vor dem Apply.
		Server dnsNode = dns.dnsNode().orElse(null);
		// DNS records are written only when a DNS node exists. Addresses come from the
		// subscription's web server per address family, and fall back to the DNS node (see
		// addressesOf).
		if (dnsNode != null) {
			List<String> v4 = addressesOf(sub.getServer(), dnsNode, true);
			List<String> v6 = addressesOf(sub.getServer(), dnsNode, false);
			// Subdomain wird bei der Elterndomain eingetragen
			if (parent == null) {
				// A root domain gets its own DNS records. A subdomain is entered through
				// subdomainEintragen instead.
				dns.createForVhost(v, v4, v6);
			} else {
				dns.subdomainEintragen(v, v4, v6);
			}
		}

		// The apply is queued only when the subscription has a server. The DNS work above does not
		// depend on this.
		if (sub.getServer() != null) {
			apply.applyAsync(sub.getServer().getId(), sub.getId(), v.getId(),
					"Vhost " + hostname + " angelegt");
		}
		return v;
	}

	// -----------------------------------------------------------------
	// Vhost aktualisieren (Laufzeit, Modus, Grundschalter)
	// -----------------------------------------------------------------

	@Transactional
	public Vhost update(long vhostId, String runtime, String mode, String phpVersion,
			Boolean forceHttps, Boolean hsts, Boolean enabled, String wafMode, String docrootName,
			Boolean mixedRouting, Boolean redisEnabled, Boolean crowdsecExempt, Boolean wildflyAccess,
			Boolean wwwAlias, Boolean healthcheckExempt) {
		// Every parameter except vhostId is optional, and null leaves that setting unchanged. The
		// order matters: runtime is handled before mode, and mixedRouting is checked last against
		// the resulting runtime. For example, php to node with mode null sets the mode to static
		// and mixedRouting to false.
		Vhost v = requireVisible(vhostId);
		// The docroot is checked and set before anything else. An invalid docroot throws before
		// any other field changes.
		if (docrootName != null) {
			v.setDocrootName(pruefeDocroot(docrootName));
		}

		if (runtime != null) {
			if (!RUNTIMES.contains(runtime)) {
				throw KastraException.of(ErrorCode.VALIDATION_FAILED,
						"Unbekannte Laufzeitumgebung \"" + runtime + "\". Es wurde nichts geändert.");
			}
			// Only a real runtime change resets the mode to the runtime default. Resending the
			// current runtime keeps the stored mode.
			if (!runtime.equals(v.getRuntime())) {
				v.setVhostMode("php".equals(runtime) ? "nginx_only" : "static");
				// Der Mischbetrieb bleibt nur bei static und php erhalten.
				if (!MISCHBETRIEB_RUNTIMES.contains(runtime)) {
					v.setMixedRouting(false);
				}
			}
			v.setRuntime(runtime);
			// nodeEinrichten runs whenever node is passed, even unchanged. It allocates a port
			// only if the node settings have none.
			if ("node".equals(runtime)) {
				nodeEinrichten(v);
			}
		}
		// The mode is applied after the runtime, so an explicit mode overrides the default set by
		// a runtime change in the same call.
		if (mode != null) {
			if (!MODES.contains(mode)) {
				throw KastraException.of(ErrorCode.VALIDATION_FAILED,
						"Unbekannter Vhost-Modus \"" + mode + "\". Es wurde nichts geändert.");
			}
			v.setVhostMode(mode);
			// An apache port is allocated only when ports reports none for this vhost, so
			// switching to nginx_apache again keeps the existing port.
			if ("nginx_apache".equals(mode) && ports.apachePort(v.getId()) == null) {
				ports.allocate(v.getSubscription().getServer(), v, "apache");
			}
		}
		// The version is checked as given, without trimming. PHP settings are created on demand,
		// whatever the current runtime is.
		if (phpVersion != null) {
			String version = requirePhpVersion(phpVersion);
			PhpSettings php = v.getPhp();
			if (php == null) {
				php = new PhpSettings();
				php.setVhost(v);
			}
			php.setVersion(version);
			phpSettings.save(php);
			v.setPhp(php);
		}
		if (redisEnabled != null) {
			// Switching on reuses an existing Redis number. Switching off clears it. See
			// redisSchalten.
			redisSchalten(v, redisEnabled);
		}

		if (forceHttps != null) v.setForceHttps(forceHttps);
		if (hsts != null) v.setHsts(hsts);
		if (wwwAlias != null) v.setWwwAlias(wwwAlias);
		if (enabled != null) v.setEnabled(enabled);
		if (wafMode != null) v.setWafMode(wafMode);
		if (crowdsecExempt != null) v.setCrowdsecExempt(crowdsecExempt);
		if (healthcheckExempt != null) v.setHealthcheckExempt(healthcheckExempt);
		// The admin role is demanded only when the value actually differs. A form that resends the
		// current value therefore passes for any user.
		if (wildflyAccess != null && wildflyAccess != v.isWildflyAccess()) {
			// Den WildFly-Zugriff ändert nur ein Admin.
			currentUser.requireRole("ADMIN");
			v.setWildflyAccess(wildflyAccess);
		}
		if (mixedRouting != null) {
			// The check uses the runtime after any change above. Runtime docker with mixedRouting
			// true is rejected, and with runtime null the stored runtime decides.
			if (mixedRouting && !MISCHBETRIEB_RUNTIMES.contains(v.getRuntime())) {
				throw KastraException.of(ErrorCode.VALIDATION_FAILED,
						"Der Mischbetrieb gilt nur für PHP und statische Domains. Es wurde nichts geändert.")
						.hint("Die Laufzeitumgebung \"" + v.getRuntime()
								+ "\" liefert die Domain bereits vollständig aus einer Anwendung aus.");
			}
			v.setMixedRouting(mixedRouting);
		}
		v.setUpdatedAt(Instant.now());
		vhosts.save(v);

		// The audit entry records only the hostname, not which fields changed.
		audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "VHOST_UPDATE", "vhost",
				String.valueOf(v.getId()), "OK", v.getHostname());
		applyFor(v, "Vhost " + v.getHostname() + " geändert");
		return v;
	}

	// -----------------------------------------------------------------
	// Zusatzkonfiguration
	// -----------------------------------------------------------------

	@Transactional
	public Long updateCustomConfig(long vhostId, String nginxHttp, String nginxServer, String nginxLocation,
			String apacheVhost, String apacheDirectory) {
		// All five fields are overwritten, so a null argument clears that field instead of keeping
		// it. Returns the apply job id, or null.
		Vhost v = requireVisible(vhostId);
		CustomConfig cc = v.getCustomConfig();
		// A missing custom-config row is created here, so vhosts without one can still be edited.
		if (cc == null) {
			cc = new CustomConfig();
			cc.setVhost(v);
		}
		cc.setNginxHttp(nginxHttp);
		cc.setNginxServer(nginxServer);
		cc.setNginxLocation(nginxLocation);
		cc.setApacheVhost(apacheVhost);
		cc.setApacheDirectory(apacheDirectory);
		cc.setUpdatedAt(Instant.now());
		customConfigs.save(cc);
		audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "VHOST_CUSTOM_CONFIG", "vhost",
				String.valueOf(v.getId()), "OK", v.getHostname());
		return applyFor(v, "Zusatzkonfiguration für " + v.getHostname() + " geändert");
	}

	// -----------------------------------------------------------------
	// Webserver-Einstellungen
	// -----------------------------------------------------------------

	/**
	 * Die gespeicherten Einstellungen dieser Domain -- oder, wenn sie keine hat,
	 * ungespeicherte Vorgabewerte.
	 */
	@Transactional(readOnly = true)
	public WebserverSettings webserverEinstellungen(long vhostId) {
		Vhost v = requireVisible(vhostId);
		WebserverSettings w = v.getWebserver();
		if (w != null) return w;
		WebserverSettings vorgabe = new WebserverSettings();
		vorgabe.setVhost(v);
		return vorgabe;
	}

	/** Alle Eingaben des Formulars auf einmal -- gespeichert wird stets ganz. */
	public record WebserverEingabe(
			String maxBodySize,
			int requestTimeout,
			int backendTimeout,
			int keepaliveTimeout,
			boolean gzip,
			boolean autoindex,
			boolean securityHeaders,
			int staticCacheDays,
			boolean dotfilesOpen,
			List<String> dotfileExceptions,
			boolean robotsNoindex,
			boolean robotsNofollow) {}

	@Transactional
	public Long updateWebserverEinstellungen(long vhostId, WebserverEingabe e) {
		// Every value is checked before the first setter runs. A rejected input therefore leaves w
		// unchanged.
		Vhost v = requireVisible(vhostId);
		WebserverSettings w = v.getWebserver();
		if (w == null) {
			w = new WebserverSettings();
			w.setVhost(v);
		}

		// null means automatic. Any other result is an upper-cased number with an optional K, M or
		// G.
		String groesse = pruefeBodyGroesse(e.maxBodySize());
		// Bounds are inclusive: request and backend timeout 5 to 3600, keepalive 1 to 3600, cache
		// days 0 to 365. For example, keepalive 0 fails with the hint "Zulässig ist 1 bis 3600."
		int anfrage = pruefeWebserverZahl("Wartezeit auf die Anfrage", e.requestTimeout(), 5, 3600);
		int anwendung = pruefeWebserverZahl("Wartezeit auf die Anwendung", e.backendTimeout(), 5, 3600);
		int verbindung = pruefeWebserverZahl("Dauer einer offenen Verbindung", e.keepaliveTimeout(), 1, 3600);
		int cache = pruefeWebserverZahl("Verfallsdatum statischer Dateien", e.staticCacheDays(), 0, 365);
		List<String> punktdateien = pruefePunktdateiAusnahmen(e.dotfileExceptions());

		w.setMaxBodySize(groesse);
		w.setRequestTimeout(anfrage);
		w.setBackendTimeout(anwendung);
		w.setKeepaliveTimeout(verbindung);
		w.setGzip(e.gzip());
		w.setAutoindex(e.autoindex());
		w.setSecurityHeaders(e.securityHeaders());
		w.setStaticCacheDays(cache);
		w.setDotfilesOpen(e.dotfilesOpen());
		// The checked, sorted list is stored as an array on the settings.
		w.setDotfileExceptions(punktdateien.toArray(String[]::new));
		w.setRobotsNoindex(e.robotsNoindex());
		w.setRobotsNofollow(e.robotsNofollow());
		w.setUpdatedAt(Instant.now());
		webserverSettings.save(w);
		v.setWebserver(w);

		// The audit detail lists every stored value. An empty exception list is written as keine,
		// and null size as automatisch.
		audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "VHOST_WEBSERVER_SETTINGS", "vhost",
				String.valueOf(v.getId()), "OK", "max_body_size=" + (groesse == null ? "automatisch" : groesse)
						+ ", request_timeout=" + anfrage
						+ ", backend_timeout=" + anwendung
						+ ", keepalive_timeout=" + verbindung
						+ ", gzip=" + e.gzip()
						+ ", autoindex=" + e.autoindex()
						+ ", security_headers=" + e.securityHeaders()
						+ ", static_cache_days=" + cache
						+ ", dotfiles_open=" + e.dotfilesOpen()
						+ ", dotfile_ausnahmen=" + (punktdateien.isEmpty() ? "keine" : String.join(" ", punktdateien))
						+ ", robots_noindex=" + e.robotsNoindex()
						+ ", robots_nofollow=" + e.robotsNofollow());
		return applyFor(v, "Webserver-Einstellungen für " + v.getHostname() + " geändert");
	}

	/** Ein Pfadteil mit führendem Punkt: Buchstaben, Ziffern, Punkt, Strich, Unterstrich. */
	private static final Pattern PUNKTDATEI = Pattern.compile("\\.[A-Za-z0-9][A-Za-z0-9._-]*");

	/**
	 * Prüft die Ausnahmen von der Punktdatei-Sperre, ergänzt fehlende führende Punkte,
	 * lässt .well-known weg und liefert die Namen sortiert und ohne Doppelte.
	 */
	private static List<String> pruefePunktdateiAusnahmen(List<String> roh) {
		// A null list means no exceptions.
		if (roh == null) return List.of();
		// The TreeSet sorts and removes duplicates after the leading dot is added, so htaccess and
		// .htaccess count once.
		TreeSet<String> namen = new TreeSet<>();
		for (String eintrag : roh) {
			// Null and blank entries are skipped rather than rejected.
			String name = eintrag == null ? "" : eintrag.trim();
			if (name.isEmpty()) continue;
			if (!name.startsWith(".")) {
				name = "." + name;
			}
			// user.ini becomes .user.ini and passes. .git/config fails on the slash. .. fails
			// because the second character must be a letter or digit.
			if (!PUNKTDATEI.matcher(name).matches()) {
				throw KastraException.of(ErrorCode.WEBSERVER_WERT_UNGUELTIG,
						"Ausnahme von der Punktdatei-Sperre: \"" + eintrag + "\" ist kein gültiger Name. Es wurde nichts gespeichert.")
						.hint("Erlaubt ist der Name eines Pfadteils mit führendem Punkt -- Buchstaben, Ziffern, Punkt, Strich und Unterstrich, etwa .file oder .user.ini. Kein Schrägstrich, kein Pfad.");
			}
			// .well-known is checked like any name, then dropped, so it never counts toward the
			// limit.
			if (!name.equals(".well-known")) {
				namen.add(name);
			}
		}
		// The limit counts distinct names after .well-known is dropped. Twenty-one distinct names
		// fail, while more entries with duplicates can pass.
		if (namen.size() > PUNKTDATEIEN_MAX) {
			throw KastraException.of(ErrorCode.WEBSERVER_WERT_UNGUELTIG,
					"Es sind höchstens " + PUNKTDATEIEN_MAX + " Ausnahmen möglich. Es wurde nichts gespeichert.")
					.hint("Wer so viele Punktdateien ausliefern muss, schaltet die Sperre besser ganz ab -- dann steht an einer Stelle, was gilt.");
		}
		// Returns an unmodifiable copy in sorted order.
		return List.copyOf(namen);
	}

	/** Leer heißt automatisch (null), sonst eine Zahl mit optionalem K, M oder G. */
	private static String pruefeBodyGroesse(String wert) {
		// The input is trimmed and upper-cased before the check, so " 100m " is stored as 100M.
		String w = wert == null ? "" : wert.trim().toUpperCase(Locale.ROOT);
		if (w.isEmpty()) return null;
		// Only digits with one optional unit letter are allowed. 1.5G and "100 MB" are rejected.
		if (!w.matches("\\d+[KMG]?")) {
			throw KastraException.of(ErrorCode.WEBSERVER_WERT_UNGUELTIG,
					"Größe einer Anfrage: \"" + wert + "\" ist keine gültige Größe. Es wurde nichts gespeichert.")
					.hint("Eine Zahl, wahlweise mit K, M oder G -- etwa 100M oder 1G. Leer lassen heißt: so groß wie der PHP-Upload.");
		}
		return w;
	}

	private static int pruefeWebserverZahl(String feld, int wert, int min, int max) {
		// Both bounds are inclusive.
		if (wert >= min && wert <= max) return wert;
		throw KastraException.of(ErrorCode.WEBSERVER_WERT_UNGUELTIG,
				feld + ": " + wert + " liegt außerhalb des zulässigen Bereichs. Es wurde nichts gespeichert.")
				.hint("Zulässig ist " + min + " bis " + max + ".");
	}

	// -----------------------------------------------------------------
	// open_basedir -- die Grenze, bis zu der PHP dieser Domain reichen darf
	// -----------------------------------------------------------------

	/**
	 * Weitere Pfade für open_basedir dieser Domain, einer je Zeile.
	 * Eine leere Eingabe entfernt die zusätzlichen Pfade.
	 */
	@Transactional
	public Long updateOpenBasedir(long vhostId, String pfade) {
		// There are two stages. pruefeOpenBasedir rejects malformed or overly broad paths, then
		// the loop below rejects paths under the web root that leave this subscription's home
		// directory.
		Vhost v = requireVisible(vhostId);
		List<String> geprueft = pruefeOpenBasedir(pfade, props.getPaths().getWwwRoot());
		String home = ohneSchraegstrich(v.getSubscription().getHomeDir());
		String wurzel = ohneSchraegstrich(props.getPaths().getWwwRoot());
		for (String p : geprueft) {
			// Paths outside the web root are not restricted here. With web root /var/www and home
			// /var/www/s1, the paths /var/www/s1 and /var/www/s1/shared pass and /opt/lib passes.
			// /var/www/s2 fails, and so does /var/www/s10 because of the trailing slash in the
			// prefix test. An empty home makes every path under the web root fail.
			if (p.startsWith(wurzel + "/") && (home.isEmpty() || !(p.equals(home) || p.startsWith(home + "/")))) {
				throw KastraException.of(ErrorCode.OPEN_BASEDIR_ZU_WEIT,
						"\"" + p + "\" liegt außerhalb des Arbeitsverzeichnisses dieser Subscription. "
								+ "Es wurde nichts gespeichert; für die Domain gilt weiter die bisherige Grenze.")
						.hint("Unterhalb der Web-Wurzel sind nur Ordner im eigenen Arbeitsverzeichnis erlaubt.");
			}
		}

		PhpSettings php = v.getPhp();
		if (php == null) {
			php = new PhpSettings();
			php.setVhost(v);
		}
		// An empty list is stored as null. Otherwise the paths are stored one per line.
		php.setOpenBasedirExtra(geprueft.isEmpty() ? null : String.join("\n", geprueft));
		phpSettings.save(php);
		v.setPhp(php);

		audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "VHOST_OPEN_BASEDIR", "vhost",
				String.valueOf(v.getId()), "OK", geprueft.isEmpty() ? "keine zusätzlichen Pfade" : String.join(", ", geprueft));
		return applyFor(v, "open_basedir für " + v.getHostname() + " geändert");
	}

	/**
	 * Prozessberechtigung dieser Domain -- {@code proc_open} und {@code popen}.
	 */
	@Transactional
	public Long updateProzessstart(long vhostId, boolean erlaubt) {
		// PHP settings are created on demand, so this works for vhosts of any runtime.
		Vhost v = requireVisible(vhostId);
		PhpSettings php = v.getPhp();
		if (php == null) {
			php = new PhpSettings();
			php.setVhost(v);
		}
		php.setProzessstartErlaubt(erlaubt);
		phpSettings.save(php);
		v.setPhp(php);
		audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "VHOST_PHP_PROZESSSTART", "vhost",
				String.valueOf(v.getId()), "OK", erlaubt ? "proc_open und popen freigegeben" : "proc_open und popen gesperrt");
		return applyFor(v, "Prozessstart für " + v.getHostname() + (erlaubt ? " freigegeben" : " gesperrt"));
	}

	/** Jede Zeile für sich geprüft; leere Zeilen und Kommentare fallen weg. */
	static List<String> pruefeOpenBasedir(String roh, String wwwRoot) {
		// Null or blank input gives an empty list. updateOpenBasedir stores that as null, which
		// removes the extra paths.
		if (roh == null || roh.isBlank()) return List.of();
		// Web-Wurzel ohne abschließende Schrägstriche
		String wurzel = wwwRoot.length() > 1 ? wwwRoot.replaceAll("/+$", "") : wwwRoot;
		List<String> raus = new ArrayList<>();
		// Lines may end in CRLF or LF. Each line is trimmed before any check.
		for (String zeile : roh.replace("\r\n", "\n").split("\n")) {
			String p = zeile.trim();
			// After trimming, lines that start with # are comments.
			if (p.isEmpty() || p.startsWith("#")) continue;
			// Doppelpunkt ist der Listentrenner von open_basedir
			if (!p.startsWith("/") || p.contains("..") || p.contains(":") || p.chars().anyMatch(c -> c < 0x20)) {
				// Reached for a relative path, for ".." anywhere (also inside a name such as
				// a..b), for a colon, or for any control character below 0x20.
				throw KastraException.of(ErrorCode.OPEN_BASEDIR_PFAD_UNGUELTIG,
						"\"" + p + "\" ist kein gültiger Pfad. Es wurde nichts gespeichert; für die Domain gilt weiter die bisherige Grenze.")
						.hint("Ein absoluter Pfad je Zeile, beginnend mit \"/\", ohne \"..\" und ohne Doppelpunkt.");
			}
			// Trailing slashes are removed for the comparison and the stored value, so /srv/app/
			// and /srv/app become one entry.
			String norm = p.length() > 1 ? p.replaceAll("/+$", "") : p;
			// Too broad means "/", the web root itself, or any ancestor of it. With root /var/www,
			// /var fails because /var/www starts with /var/, while /varx passes here.
			if ("/".equals(norm) || norm.equals(wurzel) || wurzel.startsWith(norm + "/")) {
				throw KastraException.of(ErrorCode.OPEN_BASEDIR_ZU_WEIT,
						"\"" + p + "\" gibt PHP den Zugriff auf alle Subscriptions auf diesem Node. "
								+ "Es wurde nichts gespeichert; für die Domain gilt weiter die bisherige Grenze.")
						.hint("Nur den Ordner eintragen, den die Anwendung wirklich braucht — nicht sein Elternverzeichnis.");
			}
			// Duplicates are dropped and the first-seen order is kept.
			if (!raus.contains(norm)) raus.add(norm);
		}
		return raus;
	}

	@Transactional
	public VhostAlias addAlias(long vhostId, String name, boolean redirect) {
		// Same hostname checks as create. Here the foreign parent-domain check runs for every
		// alias and comes before the uniqueness check, and no plan limit applies.
		Vhost v = requireVisible(vhostId);
		String hostname = Names.requireHostname(name);
		webmailNamen.pruefeFrei(hostname, "Es wurde kein Alias angelegt.");
		pruefeKeineFremdeElterndomain(hostname);
		if (vhosts.existsByHostname(hostname) || aliases.findByName(hostname).isPresent()) {
			throw KastraException.of(ErrorCode.HOSTNAME_TAKEN,
					"Der Hostname \"" + hostname + "\" ist bereits vergeben. Es wurde nichts angelegt.");
		}
		if (www.istVergeben(hostname)) {
			throw KastraException.of(ErrorCode.HOSTNAME_TAKEN,
					"Der Name \"" + hostname + "\" wird bereits von \"" + hostname.substring(4) + "\" weitergeleitet. Es wurde nichts angelegt.")
					.hint("Schalte bei \"" + hostname.substring(4) + "\" das Mitführen von www ab, dann lässt sich der Alias anlegen.");
		}
		VhostAlias a = new VhostAlias();
		a.setVhost(v);
		a.setName(hostname);
		// The audit text distinguishes a redirect from an alias that serves the same docroot.
		a.setRedirect(redirect);
		a = aliases.save(a);
		audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "ALIAS_CREATE",
				"vhost", String.valueOf(v.getId()), "OK", hostname + (redirect ? " (Weiterleitung)" : " (gleicher Docroot)"));
		// The apply job id is discarded, and the saved alias is returned.
		applyFor(v, "Alias " + hostname + " angelegt");
		return a;
	}

	@Transactional
	public void removeAlias(long aliasId) {
		// The alias is loaded directly by id, so visibility is checked through its vhost before
		// anything is deleted.
		VhostAlias a = aliases.findById(aliasId)
				.orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Der Alias existiert nicht."));
		Vhost v = a.getVhost();
		scope.require(v);
		// After the delete, the alias name is still read from the in-memory object for the audit
		// entry and the apply reason.
		aliases.delete(a);
		audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "ALIAS_DELETE",
				"vhost", String.valueOf(v.getId()), "OK", a.getName());
		applyFor(v, "Alias " + a.getName() + " entfernt");
	}

	// -----------------------------------------------------------------
	// Löschen
	// -----------------------------------------------------------------

	@Transactional
	public void delete(long vhostId) {
		// Refuses while subdomains exist. A root with two subdomains fails with the count 2 in the
		// message.
		Vhost v = requireVisible(vhostId);
		List<Vhost> children = vhosts.findByParentId(vhostId);
		if (!children.isEmpty()) {
			throw KastraException.of(ErrorCode.CONFLICT,
					"Zu dieser Domain gehören noch " + children.size() + " Subdomain(s). Es wurde nichts gelöscht.")
					.hint("Lösche zuerst die Subdomains.");
		}
		Subscription sub = v.getSubscription();
		// Only subdomains are removed from DNS in this method.
		if (v.getParent() != null) {
			dns.subdomainEntfernen(v);
		}
		// ACME-DNS-Einträge der Domain aufräumen
		acmeDns.domainEntfaellt(v);
		// Ports are released before the vhost row is deleted.
		ports.releaseFor(vhostId);
		vhosts.delete(v);
		audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "VHOST_DELETE", "vhost",
				String.valueOf(vhostId), "OK", v.getHostname());
		// The apply gets a null vhost id because the vhost has just been deleted.
		if (sub.getServer() != null) {
			apply.applyAsync(sub.getServer().getId(), sub.getId(), null,
					"Vhost " + v.getHostname() + " gelöscht");
		}
	}

	// -----------------------------------------------------------------
	// Hierarchie-Helfer
	// -----------------------------------------------------------------

	@Transactional(readOnly = true)
	public Vhost require(long id) {
		// Plain lookup with no visibility check. requireVisible adds that check.
		return vhosts.findById(id)
				.orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Die Domain existiert nicht."));
	}

	@Transactional(readOnly = true)
	public Vhost requireVisible(long id) {
		// Most public methods that change a vhost go through here. removeAlias calls scope.require
		// directly, and create does not load a vhost.
		Vhost v = require(id);
		scope.require(v);
		return v;
	}

	private Long applyFor(Vhost v, String reason) {
		// Returns null when the subscription has no server or applyAsync returns no job, so
		// callers must accept a null job id.
		Server server = v.getSubscription().getServer();
		if (server == null) return null;
		Job job = apply.applyAsync(server.getId(), v.getSubscription().getId(), v.getId(), reason);
		return job == null ? null : job.getId();
	}

	/**
	 * Ordner der Domainfamilie unter {@code home}: der erste Pfadteil unterhalb
	 * von {@code home} im Verzeichnis der Wurzeldomain.
	 */
	static String familienOrdner(String home, Vhost parent) {
		// Walks up to the root vhost, however deep the parent is.
		Vhost root = parent;
		while (root.getParent() != null) {
			root = root.getParent();
		}
		String dir = root.getDirectory();
		// With home /srv/s1 and root directory /srv/s1/example.org/x, the result is example.org,
		// the first segment. With root directory /data/example.org, or a null home, the root's
		// hostname is returned.
		if (home != null && dir != null && dir.startsWith(home + "/")) {
			String rel = dir.substring(home.length() + 1);
			int s = rel.indexOf('/');
			return s < 0 ? rel : rel.substring(0, s);
		}
		// Verzeichnis liegt nicht unter home: Hostname der Wurzeldomain
		return root.getHostname();
	}

	/**
	 * Verweigert eine Domain unterhalb einer Domain oder eines Alias, deren
	 * Subscription der Aufrufer nicht sehen darf.
	 */
	private void pruefeKeineFremdeElterndomain(String hostname) {
		// Walks the hostname's suffixes from longest to shortest and stops before the bare
		// top-level label. a.b.example.org checks b.example.org, then example.org, and stops at
		// org.
		String rest = hostname;
		int punkt;
		while ((punkt = rest.indexOf('.')) >= 0) {
			rest = rest.substring(punkt + 1);
			// keine TLD allein prüfen
			if (!rest.contains(".")) break;
			String kandidat = rest;
			// A vhost with the suffix name wins over an alias of the same name. Owners the caller
			// may see are allowed, so one's own domains can be extended.
			Subscription inhaber = vhosts.findByHostname(kandidat).map(Vhost::getSubscription)
					.or(() -> aliases.findByName(kandidat).map(a -> a.getVhost().getSubscription()))
					.orElse(null);
			if (inhaber != null && !scope.maySee(inhaber)) {
				throw KastraException.of(ErrorCode.HOSTNAME_TAKEN,
						"\"" + hostname + "\" liegt unterhalb der fremden Domain \"" + kandidat + "\". Es wurde nichts angelegt.")
						.hint("Eine Subdomain einer fremden Domain lässt sich nicht als eigene Domain anlegen.");
			}
		}
	}

	/**
	 * Das Verzeichnis einer Domain relativ zum Arbeitsverzeichnis der Subscription;
	 * leer, wenn es nicht darunter liegt.
	 */
	public static String verzeichnisRelativ(Vhost v) {
		// Both paths are trimmed and stripped of trailing slashes first. Home /srv/s1/ with
		// directory /srv/s1/example.org/ gives example.org. A directory equal to home gives the
		// empty string.
		String home = ohneSchraegstrich(v.getSubscription().getHomeDir());
		String dir = ohneSchraegstrich(v.getDirectory());
		if (!home.isEmpty() && dir.startsWith(home + "/")) {
			return dir.substring(home.length() + 1);
		}
		return "";
	}

	/**
	 * Null becomes empty, and "/" alone becomes empty too. updateOpenBasedir and
	 * verzeichnisRelativ both treat that as having no home.
	 */
	private static String ohneSchraegstrich(String pfad) {
		if (pfad == null) return "";
		String p = pfad.trim();
		while (p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

	/** Der geprüfte Docroot relativ zum Arbeitsverzeichnis; ohne Eingabe httpdocs. */
	public static String pruefeDocroot(String eingabe) {
		// Null or blank input gives httpdocs, so only explicit input reaches Pfade.relativ.
		if (eingabe == null || eingabe.isBlank()) return "httpdocs";
		// The result is befund.pfad(), not the raw input. befund.problem() fills the field error
		// when istGut is false.
		Pfade.Befund befund = Pfade.relativ(eingabe);
		if (!befund.istGut()) {
			throw KastraException.of(ErrorCode.DOCROOT_INVALID)
					.hint("Gib einen Pfad unterhalb des Arbeitsverzeichnisses an, zum Beispiel httpdocs oder httpdocs/public.")
					.field("docrootName", befund.problem());
		}
		// Das Arbeitsverzeichnis selbst darf kein Dokumentenverzeichnis sein.
		if (befund.pfad().isEmpty()) {
			throw KastraException.of(ErrorCode.DOCROOT_INVALID,
					"Das Dokumentenverzeichnis darf nicht das Arbeitsverzeichnis selbst sein. Es wurde nichts geändert.")
					.hint("Sonst liegen Repository, Node-Anwendung und Compose-Datei im ausgelieferten Verzeichnis. Üblich ist httpdocs.")
					.field("docrootName", "Darf nicht leer sein");
		}
		return befund.pfad();
	}

	// -----------------------------------------------------------------
	// Node-/Redis-Helfer
	// -----------------------------------------------------------------

	/**
	 * Legt die Node-Einstellungen der Domain an, reserviert bei Bedarf einen Port
	 * und speichert sofort.
	 */
	private void nodeEinrichten(Vhost v) {
		// An existing settings object and port are kept. Called from create and whenever update
		// receives runtime node.
		NodeSettings ns = v.getNodeSettings();
		if (ns == null) {
			ns = new NodeSettings();
			ns.setVhost(v);
			v.setNodeSettings(ns);
		}
		if (ns.getPort() == null) {
			ns.setPort(ports.allocate(v.getSubscription().getServer(), v, "node"));
		}
		// Flushes the vhost at once, before the rest of create or update continues.
		vhosts.saveAndFlush(v);
	}

	/**
	 * Schaltet Redis an einer Domain an oder ab.
	 * <p>
	 * Beim Einschalten bekommt die Domain die kleinste Datenbanknummer, die in
	 * ihrer Subscription noch frei ist.
	 */
	private void redisSchalten(Vhost v, boolean an) {
		// Switching off clears the number, which makes it free for other vhosts of the
		// subscription.
		if (!an) {
			v.setRedisDb(null);
			return;
		}
		if (v.getRedisDb() != null) return;   // schon an
		// Collects the numbers in use across the whole subscription. With {0, 1, 3} in use, the
		// loop below picks 2.
		Set<Integer> belegt = new HashSet<>();
		for (Vhost andere : vhosts.findBySubscriptionId(v.getSubscription().getId())) {
			if (andere.getRedisDb() != null) belegt.add(andere.getRedisDb());
		}
		int nummer = 0;
		while (belegt.contains(nummer)) nummer++;
		v.setRedisDb(nummer);
	}

	private static String requirePhpVersion(String version) {
		// Exact string match, so 8.3.1 fails. create passes a trimmed value through orDefault,
		// while update passes the raw argument.
		if (!PHP_VERSIONS.contains(version)) {
			throw KastraException.of(ErrorCode.VALIDATION_FAILED,
					"PHP " + version + " wird nicht unterstützt. Es wurde nichts geändert.")
					.hint("Verfügbar sind " + String.join(", ", PHP_VERSIONS.stream().sorted().toList()) + ".");
		}
		return version;
	}

	private static String orDefault(String value, String fallback) {
		// Null or blank gives the fallback. Any other value is trimmed.
		return (value == null || value.isBlank()) ? fallback : value.trim();
	}

	/** Veröffentlichte Adressen des Webknotens, ersatzweise die des DNS-Knotens. */
	static List<String> addressesOf(Server web, Server dnsNode, boolean v4) {
		// Chosen per address family. A web node with only IPv4 uses its own IPv4 and the DNS
		// node's IPv6.
		List<String> vomWeb = veroeffentlicht(web, v4);
		return vomWeb.isEmpty() ? veroeffentlicht(dnsNode, v4) : vomWeb;
	}

	/** Veröffentlichte Adressen eines Knotens, für IPv4 oder IPv6. */
	private static List<String> veroeffentlicht(Server node, boolean v4) {
		// A null node gives no addresses. IpAdressen.veroeffentlicht receives the DNS-specific
		// address field first and the node's plain address second.
		if (node == null) return List.of();
		return IpAdressen.veroeffentlicht(
				v4 ? node.getDnsIpv4() : node.getDnsIpv6(),
				v4 ? node.getIpv4() : node.getIpv6());
	}

	/**
	 * Die Ports, die die Domains der Subscription dieser Domain schon halten.
	 */
	private Set<Integer> eigenePorts(Vhost vhost) {
		// The LinkedHashSet keeps first-seen order without duplicates. A vhost without a
		// subscription gives an empty set.
		Set<Integer> ports = new LinkedHashSet<>();
		if (vhost.getSubscription() == null) return ports;
		// Includes the vhost itself once it is saved, as in create.
		for (Vhost v : vhosts.findBySubscriptionId(vhost.getSubscription().getId())) {
			for (PortAllocation a : portAllocations.findByVhostId(v.getId())) {
				ports.add(a.getPort());
			}
		}
		return ports;
	}
}
