/*
 * Computes the data for one report, with one section per chosen kind, all limited to what the
 * requesting user may see and to the order's scope. rechnen looks up the user's view from their
 * roles and bundles it with the scope, period and zone into a Lauf. It then passes each choice to
 * a section method, which runs PostgreSQL queries and formats the rows as German display strings.
 * Every query is a fixed SELECT with the SQL from bedingung appended, and its arguments are
 * ordered as args builds them. Sections that show countries set Lauf.mitLand, and rechnen reads
 * that flag once every section has run.
 */
package com.galrono.kastra.bericht;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Rechnet einen Bericht: je gewählter Art einen Abschnitt aus Kennzahlen und Tabellen, 
 * begrenzt auf die Sicht des Erzeugers und den Umfang des Auftrags.
 */
@Service
public class BerichtRechnung {

	/** Die wählbaren Arten. */
	public static final List<String> ARTEN = List.of(
			"ueberblick", "aufrufe", "besucher_laender", "angriffe_ziel", "angriffe_art", "angriffe_land",
			"sperren", "adressen", "mail", "betrieb");

	/** Die vorgegebene Auswahl. */
	public static final List<String> VORGABE = List.of("ueberblick", "angriffe_ziel", "sperren", "aufrufe");

	/** Die Überschrift je Art. */
	static final Map<String, String> TITEL = Map.of(
			"ueberblick", "Überblick",
			"aufrufe", "Aufrufe je Domain",
			"besucher_laender", "Besucher nach Land",
			"angriffe_ziel", "Angriffe nach Ziel",
			"angriffe_art", "Angriffe nach Art",
			"angriffe_land", "Herkunft der Angriffe",
			"sperren", "Gesperrte Adressen",
			"adressen", "Auffälligste Adressen",
			"mail", "Mail",
			"betrieb", "Betrieb");

	/**
	 * Every query here uses PostgreSQL syntax such as ANY over bigint arrays, FILTER, array_agg
	 * and window functions.
	 */
	private final JdbcTemplate jdbc;
	/**
	 * Used only for geo.aus() in the result flag; country names come from land, not from this
	 * object.
	 */
	private final GeoOrtung geo;

	/**
	 * Both collaborators are injected, and the class keeps no other state, so one instance can
	 * serve any number of runs.
	 */
	public BerichtRechnung(JdbcTemplate jdbc, GeoOrtung geo) {
		this.jdbc = jdbc;
		this.geo = geo;
	}

	/** Die Sicht des Erzeugers: ein Admin sieht alles, ein Reseller die Subscriptions seiner Kunden, ein Kunde seine eigenen. */
	public record Sicht(boolean admin, List<Long> subscriptions) {}

	/** Der Umfang des Auftrags; sind alle Listen leer, heißt das »alles«. */
	public record Umfang(List<Long> subscriptions, List<Long> domains, List<Long> maildomains, List<Long> nodes) {
		/**
		 * Null lists become empty and the others are copied, so alles() and the isEmpty checks
		 * elsewhere never meet null, and later changes to the caller's list do not reach the
		 * record.
		 */
		public Umfang {
			subscriptions = subscriptions == null ? List.of() : List.copyOf(subscriptions);
			domains = domains == null ? List.of() : List.copyOf(domains);
			maildomains = maildomains == null ? List.of() : List.copyOf(maildomains);
			nodes = nodes == null ? List.of() : List.copyOf(nodes);
		}

		/**
		 * True only when all four lists are empty; bedingung then adds no scope clause, but a
		 * non-admin is still limited by their view.
		 */
		public boolean alles() {
			return subscriptions.isEmpty() && domains.isEmpty() && maildomains.isEmpty() && nodes.isEmpty();
		}
	}

	/** Eine gewählte Art mit der Zahl ihrer Zeilen. */
	public record Wahl(String art, int anzahl) {}

	/** Die Sicht eines Benutzers nach seinen Rollen. */
	@Transactional(readOnly = true)
	public Sicht sicht(long userId) {
		// Roles are checked in the order ADMIN, RESELLER, then customer, so a user with ADMIN and
		// RESELLER is treated as admin.
		List<String> rollen = jdbc.queryForList("SELECT role FROM user_role WHERE user_id = ?", String.class, userId);
		if (rollen.contains("ADMIN")) {
			// Admins carry null instead of a list; fremd and bedingung test admin() before they
			// touch subscriptions(), so that null is never read.
			return new Sicht(true, null);
		}
		// A reseller sees the subscriptions of every customer whose reseller_user_id is this user.
		if (rollen.contains("RESELLER")) {
			return new Sicht(false, jdbc.queryForList(
					"SELECT s.id FROM subscription s JOIN customer c ON c.id = s.customer_id "
							+ "WHERE c.reseller_user_id = ?", Long.class, userId));
		}
		// Any other user sees the subscriptions of the customer linked to their app_user row; with
		// no linked customer the list is empty and every view clause matches nothing.
		return new Sicht(false, jdbc.queryForList(
				"SELECT s.id FROM subscription s JOIN app_user u ON u.customer_id = s.customer_id "
						+ "WHERE u.id = ?", Long.class, userId));
	}

	/** Was im Umfang außerhalb der Sicht liegt, als lesbare Liste. */
	@Transactional(readOnly = true)
	public List<String> fremd(Sicht sicht, Umfang u) {
		// Returns labels for everything in the scope that lies outside the view; an empty list
		// means the whole scope is visible.
		List<String> fremd = new ArrayList<>();
		// Nodes are admin-only, so a non-admin who lists any node gets a single "Nodes" entry,
		// however many node ids there are.
		if (!sicht.admin() && !u.nodes().isEmpty()) {
			fremd.add("Nodes");
		}
		// An admin sees everything, so only the node test above could add anything, and it never
		// does for admins.
		if (sicht.admin()) {
			return fremd;
		}
		// The view's ids go into a set so each lookup below is a hash check, not a list scan.
		Set<Long> subs = new LinkedHashSet<>(sicht.subscriptions());
		for (Long id : u.subscriptions()) {
			if (!subs.contains(id)) {
				fremd.add("Subscription " + id);
			}
		}
		for (Long id : u.domains()) {
			// A domain is resolved to its subscription through vhost; an id with no row counts as
			// foreign.
			List<Long> s = jdbc.queryForList("SELECT subscription_id FROM vhost WHERE id = ?", Long.class, id);
			if (s.isEmpty() || !subs.contains(s.get(0))) {
				fremd.add("Domain " + id);
			}
		}
		for (Long id : u.maildomains()) {
			// A mail domain with no row, or with a null subscription_id, also counts as foreign,
			// because neither can be matched against the view.
			List<Long> s = jdbc.queryForList("SELECT subscription_id FROM mail_domain WHERE id = ?", Long.class, id);
			if (s.isEmpty() || s.get(0) == null || !subs.contains(s.get(0))) {
				fremd.add("Maildomain " + id);
			}
		}
		return fremd;
	}

	/** Rechnet den Bericht: jede gewählte Art wird ein Abschnitt, alle auf derselben Periode. */
	@Transactional(readOnly = true)
	public BerichtDaten rechnen(long berichtId, String name, long userId, Umfang umfang, List<Wahl> wahl,
			BerichtZeitraum.Zeitraum zeitraum, ZoneId zone) {
		// The view is read again from the roles on each run rather than passed in by the caller.
		Sicht sicht = sicht(userId);
		// One Lauf is shared by all sections of this run; its mitLand flag collects across them.
		Lauf lauf = new Lauf(sicht, umfang, zeitraum, zone);
		List<BerichtDaten.Abschnitt> abschnitte = new ArrayList<>();
		for (Wahl w : wahl) {
			// Row limit per table: zero or negative means 10, anything larger is capped at 25; for
			// example 40 gives 25, 0 gives 10 and 5 stays 5.
			int n = w.anzahl() <= 0 ? 10 : Math.min(25, w.anzahl());
			BerichtDaten.Abschnitt a = switch (w.art()) {
				case "ueberblick" -> ueberblick(lauf);
				case "aufrufe" -> aufrufe(lauf, n);
				case "besucher_laender" -> besucherLaender(lauf, n);
				case "angriffe_ziel" -> angriffeZiel(lauf, n);
				case "angriffe_art" -> angriffeArt(lauf, n);
				case "angriffe_land" -> angriffeLand(lauf, n);
				case "sperren" -> sperren(lauf, n);
				case "adressen" -> adressen(lauf, n);
				case "mail" -> mail(lauf, n);
				case "betrieb" -> betrieb(lauf, n);
				// An unknown kind gives null, and the check below drops it, so it produces no
				// section and no error.
				default -> null;
			};
			if (a != null) {
				abschnitte.add(a);
			}
		}
		// Whatever sections were chosen, this counts all events and all blocked event rows in the
		// period within view and scope; the first boolean of the result is true if either count is
		// positive.
		long[] befund = zahlen(lauf, zeitraum, """
				SELECT COALESCE(SUM(e.anzahl), 0), COUNT(*) FILTER (WHERE e.massnahme = 'gesperrt')""");
		// The country flag is true only if some section saw country data and geo.aus() returns
		// false.
		return new BerichtDaten(berichtId, name, zeitraum.text(), zeitraum.von(), zeitraum.bis(), zone.getId(),
				befund[0] > 0 || befund[1] > 0, lauf.mitLand && !geo.aus(), abschnitte);
	}

	/** Der Rahmen eines Laufs: Sicht, Umfang, Zeitraum und Zone; mitLand merkt, ob Länder vorkommen. */
	static final class Lauf {
		/**
		 * The view, scope and period apply to every query of the run; ueberblick also reads
		 * zeitraum.vorher() for comparison.
		 */
		final Sicht sicht;
		final Umfang umfang;
		final BerichtZeitraum.Zeitraum zeitraum;
		final ZoneId zone;
		/**
		 * Set to true by besucherLaender, angriffeZiel, angriffeLand, sperren and adressen when
		 * they return rows; it is never reset during a run.
		 */
		boolean mitLand;

		/**
		 * Created once per rechnen call and passed by reference to each section.
		 */
		Lauf(Sicht sicht, Umfang umfang, BerichtZeitraum.Zeitraum zeitraum, ZoneId zone) {
			this.sicht = sicht;
			this.umfang = umfang;
			this.zeitraum = zeitraum;
			this.zone = zone;
		}
	}

	/** Ein SQL-Zusatz mit seinen Argumenten. */
	record Bedingung(String sql, List<Object> args) {}

	/** Kundensicht und Auftragsumfang als SQL-Zusatz über die übergebenen Aliasse. null schließt die Spalte aus. */
	static Bedingung bedingung(Sicht sicht, Umfang u, String sub, String vhost, String maildomain, String server) {
		// The aliases name the subscription, vhost, mail domain and server columns of the calling
		// query; a null alias means that table has no such column.
		StringBuilder sql = new StringBuilder();
		List<Object> args = new ArrayList<>();
		// The view clause is always ANDed for non-admins on the subscription alias, before any
		// scope clause, so a scope can only narrow what the view allows.
		if (!sicht.admin()) {
			sql.append(" AND ").append(sub).append(" = ANY(?::bigint[])");
			args.add(feld(sicht.subscriptions()));
		}
		// The scope parts are joined with OR: a row counts if it belongs to any listed
		// subscription, domain, mail domain or node.
		if (!u.alles()) {
			List<String> teile = new ArrayList<>();
			// A scope list whose alias is null is ignored for this table, so, for example, mail
			// domains have no effect on traffic queries.
			if (sub != null && !u.subscriptions().isEmpty()) {
				teile.add(sub + " = ANY(?::bigint[])");
				args.add(feld(u.subscriptions()));
			}
			if (vhost != null && !u.domains().isEmpty()) {
				teile.add(vhost + " = ANY(?::bigint[])");
				args.add(feld(u.domains()));
			}
			if (maildomain != null && !u.maildomains().isEmpty()) {
				teile.add(maildomain + " = ANY(?::bigint[])");
				args.add(feld(u.maildomains()));
			}
			// Node scope applies only to admins, which matches fremd, where a non-admin's nodes
			// count as foreign.
			if (server != null && sicht.admin() && !u.nodes().isEmpty()) {
				teile.add(server + " = ANY(?::bigint[])");
				args.add(feld(u.nodes()));
			}
			// If the scope is set but none of its lists applies to this table, nothing may match:
			// a scope of only mail domain 7 makes the traffic query in aufrufe get " AND FALSE"
			// and show an empty table.
			sql.append(teile.isEmpty() ? " AND FALSE" : " AND (" + String.join(" OR ", teile) + ")");
		}
		// The argument order follows the placeholder order: the view array first, then
		// subscriptions, domains, mail domains and nodes, each only if its clause was added.
		return new Bedingung(sql.toString(), args);
	}

	/** Eine Liste als PostgreSQL-Feld für <code>= ANY(?::bigint[])</code>. Die Ids kommen als Zahl, nie als Text von draußen. */
	static String feld(Collection<Long> ids) {
		// Gives a PostgreSQL array literal, bound as a parameter and cast by ::bigint[]; for
		// example [3, 17] gives "{3,17}", and an empty list gives "{}", which ANY never matches.
		return ids.stream().map(String::valueOf).collect(Collectors.joining(",", "{", "}"));
	}

	/**
	 * Event rows carry all four ids directly, and the aliases refer to the table alias e in
	 * EREIGNIS_VON.
	 */
	private static Bedingung ereignisse(Lauf l) {
		return bedingung(l.sicht, l.umfang, "e.subscription_id", "e.vhost_id", "e.mail_domain_id", "e.server_id");
	}

	/** Die Argumente in der Reihenfolge der Platzhalter: erst die Stundengrenzen, dann die Bedingung, dann der Rest. */
	private List<Object> args(BerichtZeitraum.Zeitraum z, Bedingung b, Object... dahinter) {
		// The two period bounds come first because every query that uses this puts its WHERE on
		// stunde (half-open, von inclusive, bis exclusive) before the appended condition; the
		// extra values, usually the LIMIT, must come last in the SQL as well.
		List<Object> a = new ArrayList<>();
		a.add(Timestamp.from(z.von()));
		a.add(Timestamp.from(z.bis()));
		a.addAll(b.args());
		a.addAll(List.of(dahinter));
		return a;
	}

	/** Eine Zeile Zahlen aus der Ereignistabelle für das gegebene SELECT. */
	private long[] zahlen(Lauf l, BerichtZeitraum.Zeitraum z, String select) {
		Bedingung b = ereignisse(l);
		// The SELECT must be a list of aggregates without GROUP BY, so it always gives exactly one
		// row, which queryForObject requires. Each column is read as a long, and an SQL NULL reads
		// as 0. The array is as long as the SELECT list.
		return jdbc.queryForObject(select + EREIGNIS_VON + b.sql(), (rs, i) -> {
			int n = rs.getMetaData().getColumnCount();
			long[] out = new long[n];
			for (int k = 0; k < n; k++) {
				out[k] = rs.getLong(k + 1);
			}
			return out;
		}, args(z, b).toArray());
	}

	/** FROM-Teil für Abfragen auf die Ereignistabelle, mit Maildomain und Node. */
	private static final String EREIGNIS_VON = """
			 FROM sicherheit_ereignis e
			 LEFT JOIN mail_domain md ON md.id = e.mail_domain_id
			 LEFT JOIN server sv ON sv.id = e.server_id
			 WHERE e.stunde >= ? AND e.stunde < ?""";

	/** Der Zeitraum als erster und letzter Tag in der Zone, nie leer. Der Endtag schließt ein. */
	private static LocalDate[] tage(BerichtZeitraum.Zeitraum z, ZoneId zone) {
		// Traffic and country tables are kept per day, so the instant period is turned into local
		// days in the report zone.
		LocalDate von = z.von().atZone(zone).toLocalDate();
		// One nanosecond is taken off the exclusive end, so a period ending at local midnight does
		// not include the following day: midnight of D up to midnight of D+7 gives D through D+6.
		LocalDate bis = z.bis().minusNanos(1).atZone(zone).toLocalDate();
		// If the end falls before the start, for an empty or very short period, the range shrinks
		// to the single start day.
		return new LocalDate[] { von, bis.isBefore(von) ? von : bis };
	}

	/** Die Summe der Aufrufe im Zeitraum. */
	private long aufrufeSumme(Lauf l, BerichtZeitraum.Zeitraum z) {
		// Traffic rows have no mail domain column; the scope reaches them through vhost,
		// subscription and the subscription's server.
		Bedingung b = bedingung(l.sicht, l.umfang, "v.subscription_id", "t.vhost_id", null, "s.server_id");
		LocalDate[] t = tage(z, l.zone);
		List<Object> a = new ArrayList<>(List.of(Date.valueOf(t[0]), Date.valueOf(t[1])));
		a.addAll(b.args());
		Long n = jdbc.queryForObject("""
				SELECT COALESCE(SUM(t.requests), 0) FROM traffic_daily t
				JOIN vhost v ON v.id = t.vhost_id JOIN subscription s ON s.id = v.subscription_id
				WHERE t.day BETWEEN ? AND ?""" + b.sql(), Long.class, a.toArray());
		// A null from the driver is turned into 0, although COALESCE already keeps the sum from
		// being NULL.
		return n == null ? 0 : n;
	}

	// ============================================================================================
	// Die Abschnitte
	// ============================================================================================

	/** Vier Kennzahlen: Aufrufe, Angriffe, gesperrte Adressen und Loginfehler, je gegen die voraufgegangene Periode. */
	private BerichtDaten.Abschnitt ueberblick(Lauf l) {
		// drei Zahlen aus der Ereignistabelle in einer Abfrage
		String select = "SELECT COALESCE(SUM(e.anzahl), 0), COUNT(DISTINCT e.adresse) FILTER (WHERE e.massnahme = 'gesperrt'), "
				+ "COALESCE(SUM(e.anzahl) FILTER (WHERE e.art = 'anmeldung'), 0)";
		// The same three-column select runs for the current and the previous period: index 0 is
		// all events, index 1 is distinct blocked addresses, index 2 is login events.
		long[] jetzt = zahlen(l, l.zeitraum, select);
		// zeitraum.vorher() gives the period just before, used as the comparison base for every
		// figure in this section.
		long[] vorher = zahlen(l, l.zeitraum.vorher(), select);
		// Requests come from the daily traffic table, not the event table, so they take two more
		// queries, one per period.
		List<BerichtDaten.Kennzahl> k = List.of(
				kennzahl("Aufrufe", aufrufeSumme(l, l.zeitraum), aufrufeSumme(l, l.zeitraum.vorher())),
				kennzahl("Angriffe", jetzt[0], vorher[0]),
				kennzahl("Gesperrte Adressen", jetzt[1], vorher[1]),
				kennzahl("Fehlanmeldungen", jetzt[2], vorher[2]));
		return new BerichtDaten.Abschnitt("ueberblick", TITEL.get("ueberblick"), k, List.of(), null);
	}

	private BerichtDaten.Abschnitt aufrufe(Lauf l, int n) {
		// The domain scope matches on t.vhost_id from the traffic table.
		Bedingung b = bedingung(l.sicht, l.umfang, "v.subscription_id", "t.vhost_id", null, "s.server_id");
		LocalDate[] t = tage(l.zeitraum, l.zone);
		List<Object> a = new ArrayList<>(List.of(Date.valueOf(t[0]), Date.valueOf(t[1])));
		a.addAll(b.args());
		// n binds to the closing LIMIT, so it must be added after the condition's arguments.
		a.add(n);
		// Rows are grouped by hostname. The array_agg sorted by requests descending picks the day
		// with the most requests, and MAX gives that day's count. Domains with no requests are
		// left out, and ties in the total are broken by hostname.
		List<Object[]> rows = jdbc.query("""
				SELECT v.hostname, SUM(t.requests), SUM(t.bytes_in + t.bytes_out),
				       (array_agg(t.day ORDER BY t.requests DESC))[1], MAX(t.requests)
				FROM traffic_daily t
				JOIN vhost v ON v.id = t.vhost_id JOIN subscription s ON s.id = v.subscription_id
				WHERE t.day BETWEEN ? AND ?""" + b.sql() + """

				GROUP BY v.hostname HAVING SUM(t.requests) > 0
				ORDER BY 2 DESC, 1 LIMIT ?""",
				(rs, i) -> new Object[] {
						rs.getString(1), rs.getLong(2), rs.getLong(3), rs.getDate(4), rs.getLong(5) },
				a.toArray());
		// An empty result gives a section with only a note instead of an empty table.
		if (rows.isEmpty()) {
			return leer("aufrufe", "Im Zeitraum wurden keine Aufrufe gezählt.");
		}
		// The rows are already sorted by total, so the peak is the first row's total; orElse is
		// never reached, since the list is not empty here.
		long spitze = rows.stream().mapToLong(r -> (Long) r[1]).max().orElse(1);
		List<List<String>> zeilen = new ArrayList<>();
		// German short month names, for example "3. Okt.".
		DateTimeFormatter tag = DateTimeFormatter.ofPattern("d. MMM", Locale.GERMAN);
		// Columns: hostname, request total, bar share, bytes in plus out, and the peak day
		// followed by its request count in brackets; with no day a dash is shown.
		for (Object[] r : rows) {
			zeilen.add(List.of(
					(String) r[0], zahl(((Long) r[1])), anteil(((Long) r[1]), spitze),
					groesse(((Long) r[2])),
					r[3] == null ? "–" : tag.format(((Date) r[3]).toLocalDate())
							+ " (" + zahl(((Long) r[4])) + ")"));
		}
		return tabelle("aufrufe", new BerichtDaten.Tabelle(null, List.of(
				new BerichtDaten.Spalte("Domain", "mono"), new BerichtDaten.Spalte("Anfragen", "zahl"),
				new BerichtDaten.Spalte("", "balken"), new BerichtDaten.Spalte("Datenmenge", "zahl"),
				new BerichtDaten.Spalte("Stärkster Tag", "text")), zeilen));
	}

	private BerichtDaten.Abschnitt besucherLaender(Lauf l, int n) {
		// Country counts are matched to the domain scope through x.vhost_id.
		Bedingung b = bedingung(l.sicht, l.umfang, "v.subscription_id", "x.vhost_id", null, "s.server_id");
		LocalDate[] t = tage(l.zeitraum, l.zone);
		List<Object> a = new ArrayList<>(List.of(Date.valueOf(t[0]), Date.valueOf(t[1])));
		a.addAll(b.args());
		String von = """
				 FROM besucher_land x JOIN vhost v ON v.id = x.vhost_id
				 JOIN subscription s ON s.id = v.subscription_id WHERE x.tag BETWEEN ? AND ?""" + b.sql();
		// Both queries below share the same FROM part and end in LIMIT ?, so they take the same
		// argument list with n added.
		List<Object> mitN = new ArrayList<>(a);
		mitN.add(n);
		// The window SUM(SUM(...)) OVER () is evaluated before LIMIT, so the third column is the
		// total over all countries, and each share is taken of everything, not only of the top n.
		List<Object[]> gesamt = jdbc.query("SELECT x.land, SUM(x.anfragen), SUM(SUM(x.anfragen)) OVER ()"
				+ von + " GROUP BY x.land ORDER BY 2 DESC, 1 LIMIT ?",
				(rs, i) -> new Object[] { rs.getString(1).trim(), rs.getLong(2), rs.getLong(3) }, mitN.toArray());
		if (gesamt.isEmpty()) {
			return leer("besucher_laender", "Im Zeitraum wurde nichts nach Land gezählt.");
		}
		l.mitLand = true;
		// The rows are sorted by requests, so the first row gives the peak for the bars.
		long spitze = (Long) gesamt.get(0)[1];
		List<List<String>> zeilen = new ArrayList<>();
		for (Object[] r : gesamt) {
			zeilen.add(List.of(land((String) r[0]), zahl(((Long) r[1])), anteil(((Long) r[1]), spitze),
					prozent(((Long) r[1]), ((Long) r[2]))));
		}
		// je Domain das häufigste Land mit seinem Anteil
		List<List<String>> jeDomain = new ArrayList<>();
		// For each hostname, ROW_NUMBER keeps the country with the most requests, and ties go to
		// the alphabetically first country code. The share is taken against that host's total.
		// Hosts are sorted by that total and limited to n.
		jdbc.query("SELECT hostname, land, anfragen, gesamt FROM (SELECT v.hostname, x.land, "
						+ "SUM(x.anfragen) AS anfragen, SUM(SUM(x.anfragen)) OVER (PARTITION BY v.hostname) AS gesamt, "
						+ "ROW_NUMBER() OVER (PARTITION BY v.hostname ORDER BY SUM(x.anfragen) DESC, x.land) AS rn " + von
						+ " GROUP BY v.hostname, x.land) y WHERE rn = 1 ORDER BY gesamt DESC, hostname LIMIT ?",
				(RowCallbackHandler) rs -> jeDomain.add(List.of(rs.getString(1), land(rs.getString(2).trim()),
						prozent(rs.getLong(3), rs.getLong(4)))), mitN.toArray());
		return new BerichtDaten.Abschnitt("besucher_laender", TITEL.get("besucher_laender"), List.of(),
				List.of(new BerichtDaten.Tabelle(null, List.of(
						new BerichtDaten.Spalte("Land", "text"), new BerichtDaten.Spalte("Anfragen", "zahl"),
						new BerichtDaten.Spalte("", "balken"), new BerichtDaten.Spalte("Anteil", "zahl")), zeilen),
						new BerichtDaten.Tabelle("Häufigstes Land je Domain", List.of(
								new BerichtDaten.Spalte("Domain", "mono"), new BerichtDaten.Spalte("Land", "text"),
								new BerichtDaten.Spalte("Anteil", "zahl")), jeDomain)),
				null);
	}

	/** Angriffe je Ziel mit ihren Arten und den drei häufigsten Ländern; zusammengeführt und sortiert wird im Speicher.
	 */
	private BerichtDaten.Abschnitt angriffeZiel(Lauf l, int n) {
		// A single query groups events by target and country; merging across countries, ranking
		// and the limit happen in Java.
		Bedingung b = ereignisse(l);
		Map<String, long[]> summe = new LinkedHashMap<>();
		Map<String, String[]> text = new LinkedHashMap<>();
		Map<String, Set<String>> arten = new LinkedHashMap<>();
		Map<String, Map<String, Long>> laender = new LinkedHashMap<>();
		// The fourth aggregate counts distinct blocked addresses within each target and country
		// group.
		jdbc.query("SELECT e.ziel_art, e.ziel, COALESCE(md.name, ''), COALESCE(sv.hostname, ''), e.land, "
						+ "SUM(e.anzahl), string_agg(DISTINCT e.art, ','), "
						+ "COUNT(DISTINCT e.adresse) FILTER (WHERE e.massnahme = 'gesperrt')" + EREIGNIS_VON + b.sql()
						+ " GROUP BY 1, 2, 3, 4, 5",
				(RowCallbackHandler) rs -> {
					String zielArt = rs.getString(1);
					String ziel = rs.getString(2);
					String md = rs.getString(3);
					String host = rs.getString(4);
					// A target is identified by its kind, its value, its mail domain name and its
					// node hostname, joined with "|".
					String k = zielArt + "|" + ziel + "|" + md + "|" + host;
					long[] s = summe.computeIfAbsent(k, x -> new long[2]);
					// s[0] adds the events and s[1] adds the blocked-address counts of each
					// country group, so an address that shows up under two countries is counted in
					// both.
					s[0] += rs.getLong(6);
					s[1] += rs.getLong(8);
					// The display texts are built from the first row seen for each target; all
					// rows of a target share the same four key columns, so they would give the
					// same texts.
					text.putIfAbsent(k, new String[] { zielArtText(zielArt), zielText(zielArt, ziel, md, host) });
					String a = rs.getString(7);
					if (a != null) {
						// string_agg gives distinct kinds joined by commas. After artText, several
						// codes can become "Sonstiges", and the set keeps that only once.
						for (String x : a.split(",")) {
							arten.computeIfAbsent(k, y -> new LinkedHashSet<>()).add(artText(x));
						}
					}
					// Events are added up per country within each target, for the top-three column
					// below.
					laender.computeIfAbsent(k, y -> new LinkedHashMap<>()).merge(rs.getString(5).trim(), rs.getLong(6), Long::sum);
				}, args(l.zeitraum, b).toArray());
		if (summe.isEmpty()) {
			return leer("angriffe_ziel", "Im Zeitraum wurde nichts angegriffen.");
		}
		// Targets are sorted by event total, descending. The sort is stable, so ties keep the
		// order in which the rows arrived, and only the first n are kept.
		List<String> reihe = summe.keySet().stream()
				.sorted((x, y) -> Long.compare(summe.get(y)[0], summe.get(x)[0]))
				.limit(n).toList();
		// After sorting, the first target has the largest total, which sets the bar scale.
		long spitze = summe.get(reihe.get(0))[0];
		List<List<String>> zeilen = new ArrayList<>();
		for (String k : reihe) {
			// The three countries with the most events for this target, by name, separated by
			// commas.
			String laenderText = laender.getOrDefault(k, Map.of()).entrySet().stream()
					.sorted((x, y) -> Long.compare(y.getValue(), x.getValue())).limit(3)
					.map(e -> land(e.getKey())).collect(Collectors.joining(", "));
			zeilen.add(List.of(text.get(k)[1], text.get(k)[0], zahl(summe.get(k)[0]), anteil(summe.get(k)[0], spitze),
					String.join(", ", arten.getOrDefault(k, Set.of())), laenderText,
					zahl(summe.get(k)[1])));
		}
		l.mitLand = true;
		return tabelle("angriffe_ziel", new BerichtDaten.Tabelle(null, List.of(
				new BerichtDaten.Spalte("Ziel", "mono"), new BerichtDaten.Spalte("Art", "text"),
				new BerichtDaten.Spalte("Angriffe", "zahl"), new BerichtDaten.Spalte("", "balken"),
				new BerichtDaten.Spalte("Wie", "text"), new BerichtDaten.Spalte("Länder", "text"),
				new BerichtDaten.Spalte("Gesperrt", "zahl")), zeilen));
	}

	/**
	 * The kinds table has no LIMIT, so every kind of attack in the period is listed.
	 */
	private BerichtDaten.Abschnitt angriffeArt(Lauf l, int n) {
		Bedingung b = ereignisse(l);
		List<Object[]> arten = jdbc.query("SELECT e.art, SUM(e.anzahl)" + EREIGNIS_VON + b.sql()
						+ " GROUP BY e.art ORDER BY 2 DESC",
				(rs, i) -> new Object[] { rs.getString(1), rs.getLong(2) }, args(l.zeitraum, b).toArray());
		if (arten.isEmpty()) {
			return leer("angriffe_art", "Im Zeitraum wurde nichts angegriffen.");
		}
		long spitze = (Long) arten.get(0)[1];
		List<List<String>> z1 = new ArrayList<>();
		for (Object[] r : arten) {
			z1.add(List.of(artText(((String) r[0])), zahl(((Long) r[1])), anteil(((Long) r[1]), spitze)));
		}
		// die häufigsten Szenarien mit der Quelle, die sie erkannt hat
		List<List<String>> z2 = new ArrayList<>();
		// The second table groups by the reporting source and scenario, is limited to n, and shows
		// the explanation and the raw identifier side by side.
		jdbc.query("SELECT e.quelle, e.szenario, SUM(e.anzahl)" + EREIGNIS_VON + b.sql()
						+ " GROUP BY e.quelle, e.szenario ORDER BY 3 DESC, 2 LIMIT ?",
				(RowCallbackHandler) rs -> z2.add(List.of(szenarioText(rs.getString(2)), rs.getString(2),
						quelleText(rs.getString(1)), zahl(rs.getLong(3)))), args(l.zeitraum, b, n).toArray());
		return new BerichtDaten.Abschnitt("angriffe_art", TITEL.get("angriffe_art"), List.of(),
				List.of(new BerichtDaten.Tabelle(null, List.of(
						new BerichtDaten.Spalte("Art", "text"), new BerichtDaten.Spalte("Angriffe", "zahl"),
						new BerichtDaten.Spalte("", "balken")), z1),
						new BerichtDaten.Tabelle("Häufigste Szenarien und Regeln", List.of(
								new BerichtDaten.Spalte("Szenario", "text"), new BerichtDaten.Spalte("Kennung", "mono"),
								new BerichtDaten.Spalte("Erkannt von", "text"),
								new BerichtDaten.Spalte("Angriffe", "zahl")), z2)),
				null);
	}

	/**
	 * The third column counts the distinct addresses that attacked from each country.
	 */
	private BerichtDaten.Abschnitt angriffeLand(Lauf l, int n) {
		Bedingung b = ereignisse(l);
		List<Object[]> laender = jdbc.query("""
				SELECT e.land, SUM(e.anzahl), COUNT(DISTINCT e.adresse)""" + EREIGNIS_VON + b.sql() + """

				GROUP BY e.land ORDER BY 2 DESC, 1 LIMIT ?""",
				(rs, i) -> new Object[] { rs.getString(1).trim(), rs.getLong(2), rs.getLong(3) },
				args(l.zeitraum, b, n).toArray());
		if (laender.isEmpty()) {
			return leer("angriffe_land", "Im Zeitraum wurde nichts angegriffen.");
		}
		l.mitLand = true;
		long spitze = (Long) laender.get(0)[1];
		List<List<String>> z1 = new ArrayList<>();
		for (Object[] r : laender) {
			z1.add(List.of(land((String) r[0]), zahl(((Long) r[1])), anteil(((Long) r[1]), spitze),
					zahl(((Long) r[2]))));
		}
		List<BerichtDaten.Tabelle> tabellen = new ArrayList<>();
		tabellen.add(new BerichtDaten.Tabelle(null, List.of(
				new BerichtDaten.Spalte("Land", "text"), new BerichtDaten.Spalte("Angriffe", "zahl"),
				new BerichtDaten.Spalte("", "balken"), new BerichtDaten.Spalte("Adressen", "zahl")), z1));
		List<List<String>> z2 = new ArrayList<>();
		// Rows with an empty net are left out. MAX(land) picks one country per net when the net's
		// rows name several.
		jdbc.query("SELECT e.netz, MAX(e.land), SUM(e.anzahl), COUNT(DISTINCT e.adresse)" + EREIGNIS_VON
						+ b.sql() + " AND e.netz <> '' GROUP BY e.netz ORDER BY 3 DESC, 1 LIMIT ?",
				(RowCallbackHandler) rs -> z2.add(List.of(rs.getString(1), land(rs.getString(2).trim()), zahl(rs.getLong(3)),
						zahl(rs.getLong(4)))), args(l.zeitraum, b, n).toArray());
		// The nets table is added only when it has rows, so a section can have one table or two.
		if (!z2.isEmpty()) {
			tabellen.add(new BerichtDaten.Tabelle("Netze", List.of(
					new BerichtDaten.Spalte("Netz", "text"), new BerichtDaten.Spalte("Land", "text"),
					new BerichtDaten.Spalte("Angriffe", "zahl"), new BerichtDaten.Spalte("Adressen", "zahl")), z2));
		}
		return new BerichtDaten.Abschnitt("angriffe_land", TITEL.get("angriffe_land"), List.of(), tabellen, null);
	}

	/** Gesperrte Adressen; »wiederholt« heißt, die Adresse war schon vor dem Zeitraum gesperrt. */
	private BerichtDaten.Abschnitt sperren(Lauf l, int n) {
		Bedingung b = ereignisse(l);
		// For each address blocked in the period, this gives the country and net, the scenario and
		// target of its largest event row, the longest block duration, the total events and the
		// first hour. It also gives whether any blocked row for that address exists before the
		// period start, checked across the whole event table.
		String gruppe = """
				SELECT e.adresse, MAX(e.land) AS land, MAX(e.netz) AS netz, (array_agg(e.szenario ORDER BY e.anzahl DESC))[1] AS szenario,
				       (array_agg(e.ziel_art || '|' || e.ziel || '|' || COALESCE(md.name, '') || '|' || COALESCE(sv.hostname, '') ORDER BY e.anzahl DESC))[1] AS ziel,
				       MAX(e.sperrdauer_min) AS dauer, SUM(e.anzahl) AS anzahl, MIN(e.stunde) AS erste,
				       EXISTS (SELECT 1 FROM sicherheit_ereignis f WHERE f.adresse = e.adresse AND f.massnahme = 'gesperrt'
				               AND f.stunde < ?) AS wiederholt
				FROM sicherheit_ereignis e LEFT JOIN mail_domain md ON md.id = e.mail_domain_id
				LEFT JOIN server sv ON sv.id = e.server_id WHERE e.stunde >= ? AND e.stunde < ?
				AND e.massnahme = 'gesperrt'""" + b.sql() + " GROUP BY e.adresse";
		// The EXISTS placeholder comes before the WHERE bounds, so the list is: period start, then
		// period start and end, then the condition's arguments.
		List<Object> a = new ArrayList<>();
		a.add(Timestamp.from(l.zeitraum.von()));
		a.addAll(args(l.zeitraum, b));
		// Total blocked addresses, and how many of them were already blocked before the period.
		long[] zahlen = jdbc.queryForObject("SELECT COUNT(*), COUNT(*) FILTER (WHERE wiederholt) FROM ("
						+ gruppe + ") g",
				(rs, i) -> new long[] { rs.getLong(1), rs.getLong(2) }, a.toArray());
		// Zero blocked addresses gives a note-only section; the null check only guards the
		// mapper's result.
		if (zahlen == null || zahlen[0] == 0) {
			return leer("sperren", "Im Zeitraum wurde keine Adresse gesperrt.");
		}
		l.mitLand = true;
		// n is added for the LIMIT of the listing query, which wraps the same grouped subquery.
		List<Object> mitN = new ArrayList<>(a);
		mitN.add(n);
		List<List<String>> zeilen = new ArrayList<>();
		jdbc.query("SELECT host(adresse), land, szenario, ziel, dauer, anzahl, wiederholt FROM (" + gruppe
						+ ") g ORDER BY anzahl DESC, erste LIMIT ?",
				rs -> {
					// The target was joined with "|" in SQL; the -1 limit keeps trailing empty
					// parts, so "ssh|||node1" splits into four fields and a target with an empty
					// last part still has index 3.
					String[] z = rs.getString(4).split("\\|", -1);
					// Read with getObject because a block with no recorded duration gives NULL,
					// which is shown as a dash.
					Integer dauer = (Integer) rs.getObject(5);
					zeilen.add(List.of(rs.getString(1), land(rs.getString(2).trim()), szenarioText(rs.getString(3)),
							zielText(z[0], z[1], z[2], z[3]),
							dauer == null ? "–" : dauer(dauer),
							zahl(rs.getLong(6)), rs.getBoolean(7) ? "wiederholt" : "neu"));
				}, mitN.toArray());
		// New addresses are the total minus the repeated ones; for example 12 blocked with 5
		// repeated shows 7 new.
		List<BerichtDaten.Kennzahl> k = List.of(
				new BerichtDaten.Kennzahl("Gesperrt", zahl(zahlen[0]), null, null),
				new BerichtDaten.Kennzahl("davon neu", zahl(zahlen[0] - zahlen[1]), null, null),
				new BerichtDaten.Kennzahl("davon wiederholt", zahl(zahlen[1]), null, null));
		return new BerichtDaten.Abschnitt("sperren", TITEL.get("sperren"), k, List.of(new BerichtDaten.Tabelle(
				null, List.of(
						new BerichtDaten.Spalte("Adresse", "mono"), new BerichtDaten.Spalte("Land", "text"),
						new BerichtDaten.Spalte("Auslöser", "text"), new BerichtDaten.Spalte("Ziel", "mono"),
						new BerichtDaten.Spalte("Dauer", "text"), new BerichtDaten.Spalte("Versuche", "zahl"),
						new BerichtDaten.Spalte("", "text")), zeilen)), null);
	}

	/**
	 * The fifth column counts distinct targets by joining kind, value and mail domain id, and
	 * bool_or marks an address if any of its rows was blocked.
	 */
	private BerichtDaten.Abschnitt adressen(Lauf l, int n) {
		Bedingung b = ereignisse(l);
		List<List<String>> zeilen = new ArrayList<>();
		jdbc.query("""
				SELECT host(e.adresse), MAX(e.land), MAX(e.netz), SUM(e.anzahl),
				       COUNT(DISTINCT e.ziel_art || e.ziel || COALESCE(e.mail_domain_id, 0)),
				       bool_or(e.massnahme = 'gesperrt')""" + EREIGNIS_VON + b.sql() + """

				GROUP BY e.adresse ORDER BY 4 DESC, 1 LIMIT ?""",
				(RowCallbackHandler) rs -> zeilen.add(List.of(rs.getString(1), land(rs.getString(2).trim()), rs.getString(3),
						zahl(rs.getLong(4)),
						zahl(rs.getLong(5)), rs.getBoolean(6) ? "gesperrt" : "–")),
				args(l.zeitraum, b, n).toArray());
		// The grouped query returns no rows when there are no events, which gives the note-only
		// section.
		if (zeilen.isEmpty()) {
			return leer("adressen", "Im Zeitraum wurde nichts angegriffen.");
		}
		l.mitLand = true;
		return tabelle("adressen", new BerichtDaten.Tabelle(null, List.of(
				new BerichtDaten.Spalte("Adresse", "mono"), new BerichtDaten.Spalte("Land", "text"),
				new BerichtDaten.Spalte("Netz", "text"), new BerichtDaten.Spalte("Angriffe", "zahl"),
				new BerichtDaten.Spalte("Ziele", "zahl"), new BerichtDaten.Spalte("", "text")), zeilen));
	}

	private BerichtDaten.Abschnitt mail(Lauf l, int n) {
		// The view and domain scope go through the mail domain table d, and the mail domain and
		// node scope through the statistics rows m.
		Bedingung b = bedingung(l.sicht, l.umfang, "d.subscription_id", "d.vhost_id", "m.mail_domain_id", "m.server_id");
		List<List<String>> zeilen = new ArrayList<>();
		jdbc.query("SELECT d.name, SUM(m.zugestellt), SUM(m.abgewiesen), SUM(m.spam), SUM(m.unzustellbar) "
				+ "FROM mail_statistik m JOIN mail_domain d ON d.id = m.mail_domain_id "
				+ "WHERE m.stunde >= ? AND m.stunde < ?" + b.sql() + " GROUP BY d.name ORDER BY 2 DESC, 1 LIMIT ?",
				(RowCallbackHandler) rs -> zeilen.add(List.of(rs.getString(1), zahl(rs.getLong(2)), zahl(rs.getLong(3)),
						zahl(rs.getLong(4)), zahl(rs.getLong(5)))),
				args(l.zeitraum, b, n).toArray());
		// No statistics rows for any visible mail domain in the period gives the note-only
		// section.
		if (zeilen.isEmpty()) {
			return leer("mail", "Im Zeitraum ging keine Mail über eine verwaltete Maildomain.");
		}
		return tabelle("mail", new BerichtDaten.Tabelle(null, List.of(
				new BerichtDaten.Spalte("Maildomain", "mono"), new BerichtDaten.Spalte("Zugestellt", "zahl"),
				new BerichtDaten.Spalte("Abgewiesen", "zahl"), new BerichtDaten.Spalte("Spam", "zahl"),
				new BerichtDaten.Spalte("Unzustellbar", "zahl")), zeilen));
	}

	private BerichtDaten.Abschnitt betrieb(Lauf l, int n) {
		// The section collects up to four tables and a figure; each is added only when it has
		// rows.
		List<BerichtDaten.Tabelle> tabellen = new ArrayList<>();
		// 1. Zertifikate von Domains, die in 21 Tagen ablaufen oder schon abgelaufen sind
		Bedingung zb = bedingung(l.sicht, l.umfang, "v.subscription_id", "v.id", null, "s.server_id");
		List<Object> za = new ArrayList<>(zb.args());
		za.add(n);
		List<List<String>> zert = new ArrayList<>();
		DateTimeFormatter tag = DateTimeFormatter.ofPattern("d. MMMM yyyy", Locale.GERMAN);
		jdbc.query("""
				SELECT v.hostname, c.not_after FROM certificate c
				JOIN vhost v ON v.id = c.vhost_id JOIN subscription s ON s.id = v.subscription_id
				WHERE c.scope = 'vhost' AND c.not_after IS NOT NULL
				AND c.not_after < now() + interval '21 days'""" + zb.sql() + """

				ORDER BY c.not_after LIMIT ?""",
				rs -> {
					// The timestamp is never null because of the IS NOT NULL condition; the date
					// is shown in the report zone and compared with the current time when this
					// runs.
					Instant ablauf = rs.getTimestamp(2).toInstant();
					zert.add(List.of(rs.getString(1), tag.format(ablauf.atZone(l.zone)),
							ablauf.isBefore(Instant.now()) ? "abgelaufen" : "läuft ab"));
				}, za.toArray());
		if (!zert.isEmpty()) {
			tabellen.add(new BerichtDaten.Tabelle("Zertifikate, die in 21 Tagen ablaufen", List.of(
					new BerichtDaten.Spalte("Domain", "mono"), new BerichtDaten.Spalte("Gültig bis", "text"),
					new BerichtDaten.Spalte("", "text")), zert));
		}
		// 2. gescheiterte Sicherungen im Zeitraum
		Bedingung sb = bedingung(l.sicht, l.umfang, "p.subscription_id", null, null, "sub.server_id");
		List<List<String>> sich = new ArrayList<>();
		jdbc.query("SELECT sub.name, COUNT(*) FROM backup_run r JOIN backup_policy p ON p.id = r.policy_id "
						+ "JOIN subscription sub ON sub.id = p.subscription_id WHERE r.status = 'FAILED' "
						+ "AND r.started_at >= ? AND r.started_at < ?" + sb.sql()
						+ " GROUP BY sub.name ORDER BY 2 DESC, 1 LIMIT ?",
				(RowCallbackHandler) rs -> sich.add(List.of(rs.getString(1), zahl(rs.getLong(2)))),
				args(l.zeitraum, sb, n).toArray());
		if (!sich.isEmpty()) {
			tabellen.add(new BerichtDaten.Tabelle("Gescheiterte Sicherungen", List.of(
					new BerichtDaten.Spalte("Subscription", "text"), new BerichtDaten.Spalte("Läufe", "zahl")), sich));
		}
		// Open vulnerabilities appear only for admins, and only when the scope is everything or
		// names nodes. The query has no view clause and no LIMIT.
		if (l.sicht.admin() && (l.umfang.alles() || !l.umfang.nodes().isEmpty())) {
			// 3. offene behebbare Lücken je Node, davon aktiv ausgenutzte
			List<Object> na = new ArrayList<>();
			String nodes = "";
			// In this branch, a scope that is not everything always has nodes, so the node list is
			// the filter.
			if (!l.umfang.alles()) {
				nodes = " AND b.server_id = ANY(?::bigint[])";
				na.add(feld(l.umfang.nodes()));
			}
			List<List<String>> luecken = new ArrayList<>();
			jdbc.query("""
					SELECT sv.hostname, COUNT(*), COUNT(*) FILTER (WHERE b.kev)
					FROM schwachstelle_befund b JOIN server sv ON sv.id = b.server_id
					WHERE b.kategorie = 'behebbar' AND b.erledigt_am IS NULL AND b.quittiert_am IS NULL"""
							+ nodes + " GROUP BY sv.hostname ORDER BY 2 DESC, 1",
					(RowCallbackHandler) rs -> luecken.add(List.of(rs.getString(1), zahl(rs.getLong(2)), zahl(rs.getLong(3)))),
					na.toArray());
			if (!luecken.isEmpty()) {
				tabellen.add(new BerichtDaten.Tabelle("Behebbare Sicherheitslücken", List.of(
						new BerichtDaten.Spalte("Node", "mono"),
						new BerichtDaten.Spalte("Offen", "zahl"),
						new BerichtDaten.Spalte("aktiv ausgenutzt", "zahl")), luecken));
			}
		}
		// 4. Verfügbarkeit aus gezählten erfolgreichen und gescheiterten Prüfungen
		List<BerichtDaten.Kennzahl> kennzahlen = new ArrayList<>();
		// Availability appears only for admins. Checks are counted per day, so the period is
		// turned into local days again.
		if (l.sicht.admin()) {
			LocalDate[] t = tage(l.zeitraum, l.zone);
			List<Object> va = new ArrayList<>(List.of(Date.valueOf(t[0]), Date.valueOf(t[1])));
			String nodes = "";
			// The node filter applies only when nodes are listed; a scope of only domains or
			// subscriptions counts every check.
			if (!l.umfang.alles() && !l.umfang.nodes().isEmpty()) {
				nodes = " AND c.server_id = ANY(?::bigint[])";
				va.add(feld(l.umfang.nodes()));
			}
			// The LEFT JOIN keeps checks that have no server, so they count towards the total as
			// well.
			String von = """
					 FROM status_day d JOIN status_check c ON c.check_key = d.check_key
					 LEFT JOIN server sv ON sv.id = c.server_id WHERE d.day BETWEEN ? AND ?""" + nodes;
			long[] summe = jdbc.queryForObject(
					"SELECT COALESCE(SUM(d.ok_count), 0), COALESCE(SUM(d.fail_count), 0)" + von,
					(rs, i) -> new long[] { rs.getLong(1), rs.getLong(2) }, va.toArray());
			// Only when at least one check was counted; otherwise neither the figure nor the
			// failure table appears.
			if (summe != null && summe[0] + summe[1] > 0) {
				kennzahlen.add(new BerichtDaten.Kennzahl("Verfügbarkeit", verfuegbarkeit(summe[0], summe[1]),
						null, null));
				List<Object> vn = new ArrayList<>(va);
				vn.add(n);
				List<List<String>> ausfaelle = new ArrayList<>();
				// Lists the checks that failed at least once, most failures first, each with its
				// own availability.
				jdbc.query("""
						SELECT c.kind, c.target, COALESCE(sv.hostname, ''), SUM(d.ok_count), SUM(d.fail_count)"""
								+ von + """

						GROUP BY c.kind, c.target, sv.hostname HAVING SUM(d.fail_count) > 0
						ORDER BY 5 DESC, 2 LIMIT ?""",
						rs -> {
							// COALESCE makes a missing hostname an empty string, which is shown as
							// a dash.
							String host = rs.getString(3);
							ausfaelle.add(List.of(rs.getString(1), rs.getString(2),
									host.isEmpty() ? "–" : host,
									verfuegbarkeit(rs.getLong(4), rs.getLong(5)), zahl(rs.getLong(5))));
						}, vn.toArray());
				if (!ausfaelle.isEmpty()) {
					// Inserted at index 0, so failing checks come before certificates, backups and
					// vulnerabilities.
					tabellen.add(0, new BerichtDaten.Tabelle("Prüfungen mit Ausfällen", List.of(
							new BerichtDaten.Spalte("Art", "text"), new BerichtDaten.Spalte("Ziel", "mono"),
							new BerichtDaten.Spalte("Node", "mono"),
							new BerichtDaten.Spalte("Verfügbar", "zahl"),
							new BerichtDaten.Spalte("Fehlschläge", "zahl")), ausfaelle));
				}
			}
		}
		// The note-only section appears only when there is neither a table nor the availability
		// figure.
		if (tabellen.isEmpty() && kennzahlen.isEmpty()) {
			return leer("betrieb", "Kein Zertifikat läuft bald ab, keine Sicherung ist gescheitert.");
		}
		// When only the availability figure exists, the same note is attached under it.
		return new BerichtDaten.Abschnitt("betrieb", TITEL.get("betrieb"), kennzahlen, tabellen,
				tabellen.isEmpty() ? "Kein Zertifikat läuft bald ab, keine Sicherung ist gescheitert." : null);
	}

	// ============================================================================================
	// Hilfen für Abschnitte und Anzeige
	// ============================================================================================

	private static BerichtDaten.Abschnitt leer(String art, String text) {
		// A section with no figures and no tables, only the note text.
		return new BerichtDaten.Abschnitt(art, TITEL.get(art), List.of(), List.of(), text);
	}

	private static BerichtDaten.Abschnitt tabelle(String art, BerichtDaten.Tabelle t) {
		// A section made of a single table, with no figures and no note.
		return new BerichtDaten.Abschnitt(art, TITEL.get(art), List.of(), List.of(t), null);
	}

	/** Eine Kennzahl mit Veränderung gegen die Vorperiode in Prozent; war die Vorperiode leer, gibt es keine Veränderung. */
	static BerichtDaten.Kennzahl kennzahl(String titel, long wert, long vorher) {
		// The change is rounded to whole percent: 150 against 120 gives round(30·100/120) = 25,
		// and 0 against 3 gives −100. A previous value of 0 gives null, so nothing is shown rather
		// than dividing by zero.
		Integer v = vorher > 0 ? (int) Math.round((wert - vorher) * 100.0 / vorher) : null;
		return new BerichtDaten.Kennzahl(titel, zahl(wert), zahl(vorher), v);
	}

	/** Deutsche Tausendertrennung: <code>12.486</code>. */
	static String zahl(long n) {
		// The German locale groups thousands with dots, so 12486 becomes "12.486".
		return String.format(Locale.GERMAN, "%,d", n);
	}

	/** Der Anteil für die Balkenspalte relativ zum höchsten Wert: 1 bis 100, ohne positive Spitze 0. */
	static String anteil(long wert, long spitze) {
		// A nonzero peak gives at least 1: a value of 3 against a peak of 1000 rounds to 0 and is
		// raised to 1, and 500 gives 50. With a peak of 0 or below the result is 0.
		return String.valueOf(spitze <= 0 ? 0 : Math.max(1, Math.round(wert * 100.0 / spitze)));
	}

	/** Der Anteil an der Gesamtzahl: <code>38 %</code> oder <code>&lt; 1 %</code>. */
	static String prozent(long wert, long gesamt) {
		// With no total, a dash is shown rather than dividing by zero.
		if (gesamt <= 0) {
			return "–";
		}
		// 5 of 1000 gives 0.5, shown as "< 1 %"; 383 of 1000 gives 38.3, shown as "38 %".
		double p = wert * 100.0 / gesamt;
		return p < 1 ? "< 1 %" : Math.round(p) + " %";
	}

	/** Verfügbarkeit aus erfolgreichen und gescheiterten Prüfungen; <code>100 %</code> heißt lückenlos, <code>–</code> kein Messwert. */
	static String verfuegbarkeit(long ok, long fehl) {
		// With no checks counted there is no measurement, and a dash is shown.
		long alle = ok + fehl;
		if (alle <= 0) {
			return "–";
		}
		double p = ok * 100.0 / alle;
		// Any failure caps the value at 99.99, so 999999 ok and 1 failure shows "99,99 %" and
		// never rounds up to 100; 9999 ok and 1 failure also gives "99,99 %".
		return fehl == 0 ? "100 %"
				: String.format(Locale.GERMAN, "%.2f %%", Math.min(p, 99.99));
	}

	/** Datenmengen deutsch in IEC-Einheiten: <code>2,1 GiB</code>. */
	static String groesse(long b) {
		// The value is divided by 1024 until it is below 1024 or the unit is TiB: 2254857830 bytes
		// divides three times to about 2.1, giving "2,1 GiB".
		String[] einheiten = { "B", "KiB", "MiB", "GiB", "TiB" };
		double wert = b;
		int e = 0;
		while (wert >= 1024 && e < einheiten.length - 1) {
			wert /= 1024;
			e++;
		}
		// Values below 1024 stay as an integer with "B", for example "512 B"; larger values get
		// one decimal with a German comma.
		return e == 0 ? b + " B" : String.format(Locale.GERMAN, "%.1f %s", wert, einheiten[e]);
	}

	/** Sperrdauern in Worten: <code>12 Stunden</code>, <code>30 Tage</code>. */
	static String dauer(int minuten) {
		// Whole days are tested first, then whole hours: 1440 gives "1 Tag", 43200 gives "30
		// Tage", 720 gives "12 Stunden", and 90 gives "90 Min."; 0 is divisible by a day and gives
		// "0 Tage".
		if (minuten % (60 * 24) == 0) {
			int t = minuten / (60 * 24);
			return t == 1 ? "1 Tag" : t + " Tage";
		}
		if (minuten % 60 == 0) {
			int h = minuten / 60;
			return h == 1 ? "1 Stunde" : h + " Stunden";
		}
		return minuten + " Min.";
	}

	/** Der Landname auf Deutsch aus dem ISO-Code; ohne Code steht »unbekannt«. */
	static String land(String code) {
		// Null, empty or blank codes all read as unknown.
		if (code == null || code.isBlank()) {
			return "unbekannt";
		}
		// The code is trimmed and uppercased, then used as a region of a locale with no language,
		// whose country name is asked for in German.
		String name = Locale.of("", code.trim().toUpperCase(Locale.ROOT)).getDisplayCountry(Locale.GERMAN);
		// If the lookup gives nothing usable, the raw code passed in is returned.
		return name == null || name.isBlank() ? code : name;
	}

	/** Die Art des Angriffs in Worten. */
	static String artText(String art) {
		// Null is treated as empty, and every unlisted kind reads as "Sonstiges".
		return switch (art == null ? "" : art) {
			case "anmeldung" -> "Passwort raten";
			case "abtasten" -> "Abtasten";
			case "waf" -> "WAF";
			case "missbrauch" -> "Missbrauch";
			default -> "Sonstiges";
		};
	}

	/** Die Komponente, die gemeldet hat, als Anzeige; Unbekanntes bleibt, wie es ist. */
	static String quelleText(String quelle) {
		// Unlisted sources are returned unchanged, and so is null, since the default branch
		// returns the original argument.
		return switch (quelle == null ? "" : quelle) {
			case "crowdsec" -> "CrowdSec";
			case "waf" -> "WAF";
			case "mail" -> "Mailserver";
			case "webmail" -> "Webmail";
			case "ftp" -> "FTP";
			case "panel" -> "Panel";
			case "firewall" -> "Firewall";
			default -> quelle;
		};
	}

	/** Die Art des Ziels in Worten. */
	static String zielArtText(String zielArt) {
		// Every unlisted target kind, including null, is shown as a node.
		return switch (zielArt == null ? "" : zielArt) {
			case "domain" -> "Domain";
			case "postfach" -> "Postfach";
			case "maildomain" -> "Maildomain";
			case "sftp" -> "SFTP";
			case "ftp" -> "FTP";
			case "ssh" -> "SSH";
			case "panel" -> "Panel";
			default -> "Node";
		};
	}

	/** Das angegriffene Ziel in Worten, je nach Art des Ziels. */
	static String zielText(String zielArt, String ziel, String maildomain, String host) {
		// A null target and a null or blank host both become empty strings, so the branches below
		// only test isEmpty.
		String z = ziel == null ? "" : ziel;
		String h = host == null || host.isBlank() ? "" : host;
		return switch (zielArt == null ? "" : zielArt) {
			case "domain", "postfach", "sftp" -> z;
			// The mail domain's name is preferred; without it the raw target value follows the
			// "@".
			case "maildomain" -> "unbekannte Adressen @"
					+ (maildomain == null || maildomain.isBlank() ? z : maildomain);
			case "ftp" -> z.isEmpty() ? "unbekannte FTP-Zugänge" : z;
			case "ssh" -> h.isEmpty() ? "SSH" : "SSH auf " + h;
			case "panel" -> z.isEmpty() ? "Panel" : "Panel, " + z;
			// Node-level targets show the hostname, or just "Node" when there is none.
			default -> h.isEmpty() ? "Node" : h;
		};
	}

	/** Erklärungen bekannter Szenarien und Regeln. Unbekanntes bleibt lesbar, nur ohne Erklärung.
	 */
	private static final Map<String, String> SZENARIEN = Map.ofEntries(
			Map.entry("http-crawl-non_statics", "Viele Aufrufe nicht-statischer Adressen"),
			Map.entry("http-bad-user-agent", "Auffällige Programmkennung"),
			Map.entry("http-probing", "Suche nach Schwachstellen"),
			Map.entry("http-sensitive-files", "Zugriff auf schützenswerte Dateien"),
			Map.entry("http-backdoors-attempts", "Versuch, eine Hintertür zu finden"),
			Map.entry("http-path-traversal-probing", "Versuch, aus dem Verzeichnis auszubrechen"),
			Map.entry("http-sqli-probing", "Versuch einer SQL-Einschleusung"),
			Map.entry("http-xss-probing", "Versuch einer Skript-Einschleusung"),
			Map.entry("http-generic-bf", "Wiederholte Anmeldeversuche"),
			Map.entry("ssh-bf", "Wiederholte SSH-Anmeldeversuche"),
			Map.entry("ssh-slow-bf", "Langsame SSH-Anmeldeversuche"),
			Map.entry("postfix-spam", "Spam-Versuch über Postfix"),
			Map.entry("dovecot-spam", "Wiederholte Anmeldeversuche am Mailserver"),
			Map.entry("mail/imap", "Falsches Passwort über IMAP"),
			Map.entry("mail/pop3", "Falsches Passwort über POP3"),
			Map.entry("mail/smtp", "Falsches Passwort beim Versand (SMTP)"),
			Map.entry("mail/submission", "Falsches Passwort beim Versand (SMTP)"),
			Map.entry("mail/managesieve", "Falsches Passwort für Filterregeln"),
			Map.entry("webmail-passwort", "Falsches Passwort im Webmail"),
			Map.entry("webmail-zweifaktor", "Falscher Code im Webmail"),
			Map.entry("ftp-passwort", "Falsches Passwort über FTP"),
			Map.entry("kastra/panel-anmeldung", "Falsches Passwort am Panel"),
			Map.entry("von Hand", "Von Hand gesperrt"),
			Map.entry("ban", "Von Hand gesperrt"));

	/**
	 * The lookup order is: the exact key, then a 3-to-7-digit number as a WAF rule ("12345" gives
	 * "WAF-Regel 12345"), then the part after the last "/". That part is checked against CVE
	 * patterns, so "x/http-cve-foo" gives "Bekannte Lücke (http-cve-foo)", and is then looked up
	 * again; otherwise the trimmed input is returned.
	 */
	static String szenarioText(String szenario) {
		if (szenario == null || szenario.isBlank()) {
			return "–";
		}
		String s = szenario.trim();
		if (SZENARIEN.containsKey(s)) {
			return SZENARIEN.get(s);
		}
		if (s.matches("[0-9]{3,7}")) {
			return "WAF-Regel " + s;
		}
		String name = s.contains("/") ? s.substring(s.lastIndexOf('/') + 1) : s;
		if (name.startsWith("CVE-") || name.contains("-cve-") || name.startsWith("http-cve")) {
			return "Bekannte Lücke (" + name + ")";
		}
		return SZENARIEN.getOrDefault(name, s);
	}

	/** Der Zeitraum aus den Kurzformen des Typs: <code>24h</code>, <code>7d</code>, <code>30d</code>. Unbekanntes nimmt eine Woche. */
	public static Duration dauerAus(String zeitraum) {
		// Only "24h" and "30d" are matched; "7d", null and every other value give seven days.
		return switch (zeitraum == null ? "" : zeitraum) {
			case "24h" -> Duration.ofHours(24);
			case "30d" -> Duration.ofDays(30);
			default -> Duration.ofDays(7);
		};
	}
}
