/*
 * Produces capacity assessments for servers ("Nodes") from stored hourly load rows and daily
 * traffic sums. The public entry points `auswerten` (all nodes) and `node` (one node) first clamp
 * the requested window with `zeitraum`, load traffic once through `verkehrJeNode`, and then build
 * one `Befund.Node` per server with the private `node` overload. That overload turns hourly rows
 * into per-metric 95th-percentile values, a daily history, forecasts and German explanation texts.
 * For the whole fleet, `verbund` combines those node results into weighted totals, a failover
 * reserve and a recommendation. All thresholds come from `KastraProperties.Auslastung`, read fresh
 * on every call through `k()`. `aufraeumen` deletes rows past the retention period.
 */
package com.galrono.kastra.auslastung;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.NodeAuslastung;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.repo.NodeAuslastungRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.TrafficDailyRepository;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.ToDoubleFunction;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Beurteilt die Auslastung der Nodes.
 *
 * <p>Basis sind die gespeicherten Stundenwerte. Beurteilt wird je Kennzahl das 95. Perzentil
 * der Stundenmittel, damit einzelne Spitzen herausfallen, wiederkehrende Belastung aber sichtbar
 * bleibt.
 *
 * <p>Im Verbund wird nicht das Mittel der Nodes genommen, sondern nach Kernzahl gewichtet: ein
 * Node voller Spielraum neben einem Node am Anschlag ergibt im arithmetischen Mittel ganz
 * vernünftige Zahlen, trägt aber nichts.
 */
@Service
public class AuslastungService {

    /**
     * Source of the hourly rows per server; queried by start hour and pruned by `aufraeumen`.
     */
    private final NodeAuslastungRepository rows;
    private final ServerRepository servers;
    /**
     * Supplies the daily request and byte sums per node, read only through `verkehrJeNode`.
     */
    private final TrafficDailyRepository traffic;
    private final KastraProperties props;

    public AuslastungService(NodeAuslastungRepository rows,
                             ServerRepository servers,
                             TrafficDailyRepository traffic,
                             KastraProperties props) {
        this.rows = rows;
        this.servers = servers;
        this.traffic = traffic;
        this.props = props;
    }

    /**
     * Thresholds and window settings are fetched on each call rather than cached, so every
     * evaluation uses whatever the properties object holds at that moment.
     */
    private KastraProperties.Auslastung k() {
        return props.getAuslastung();
    }

    @Transactional(readOnly = true)
    public Befund.Gesamt auswerten(int tage) {
        // The window is clamped before anything is queried, so both the hourly rows and the
        // traffic days cover the same number of days.
        int zeitraum = zeitraum(tage);
        Instant bis = Instant.now();
        // Truncating to the hour aligns the lower bound with the hourly row keys, so the first
        // partial hour is either fully in or fully out.
        Instant von = bis.minus(zeitraum, ChronoUnit.DAYS).truncatedTo(ChronoUnit.HOURS);
        // Day bounds are taken in UTC, matching how `verlauf` buckets hours into days, so traffic
        // days and measurement days line up.
        LocalDate vonTag = LocalDate.ofInstant(von, ZoneOffset.UTC);
        LocalDate bisTag = LocalDate.ofInstant(bis, ZoneOffset.UTC);

        // Traffic for every node is loaded in one query and then handed out per server; servers
        // without traffic get an empty map.
        Map<Long, Map<LocalDate, long[]>> verkehr = verkehrJeNode(vonTag, bisTag);

        List<Befund.Node> nodes = new ArrayList<>();
        for (Server s : servers.findAll()) {
            nodes.add(node(s, von, verkehr.getOrDefault(s.getId(), Map.of())));
        }
        // Sorting by hostname gives the node list a stable order for display and for the name
        // lists in the fleet explanation.
        nodes.sort(Comparator.comparing(Befund.Node::hostname));

        return verbund(nodes, vonTag, bisTag, zeitraum);
    }

    @Transactional(readOnly = true)
    public Befund.Node node(long serverId, int tage) {
        Server s = servers.findById(serverId).orElseThrow();
        int zeitraum = zeitraum(tage);
        Instant von = Instant.now().minus(zeitraum, ChronoUnit.DAYS).truncatedTo(ChronoUnit.HOURS);
        LocalDate vonTag = LocalDate.ofInstant(von, ZoneOffset.UTC);
        // The end day here is today's UTC date rather than the date of a shared `bis` instant; the
        // effect on the range is the same.
        LocalDate bisTag = LocalDate.now(ZoneOffset.UTC);
        return node(s, von, verkehrJeNode(vonTag, bisTag).getOrDefault(serverId, Map.of()));
    }

    /**
     * Uses the configured default when `tage` is zero or negative, then clamps to 1 through the
     * retention period. With a default of 30 and a retention of 90: `tage`=0 gives 30, `tage`=400
     * gives 90. If the retention were 0 or below, the result would still be 1.
     */
    private int zeitraum(int tage) {
        int gewuenscht = tage > 0 ? tage : k().getTage();
        return Math.max(1, Math.min(gewuenscht, k().getAufbewahrungTage()));
    }

    /** Räumt Stundenwerte ab, die älter als die Aufbewahrungsfrist sind. */
    @Transactional
    public int aufraeumen() {
        // Rows older than exactly retention days before now are removed; the returned count is
        // whatever the repository reports as deleted.
        Instant grenze = Instant.now().minus(k().getAufbewahrungTage(), ChronoUnit.DAYS);
        return rows.loescheAeltereAls(grenze);
    }

    // -- je Node --------------------------------------------------------------

    private Befund.Node node(Server s, Instant von, Map<LocalDate, long[]> verkehr) {
        // Only rows from the truncated start hour onwards are loaded; the fewer-than-minimum check
        // below counts these rows, not calendar hours.
        List<NodeAuslastung> stunden = rows.findAbStunde(s.getId(), von);
        // Missing or non-positive core counts fall back to 1, so core-weighted fleet averages
        // never give a node zero weight.
        int kerne = s.getCpuCores() != null && s.getCpuCores() > 0 ? s.getCpuCores() : 1;
        long ramBytes = s.getMemoryTotalBytes() != null ? s.getMemoryTotalBytes() : 0L;
        // Disk capacity is taken from the last row of the returned list; with no rows it is 0,
        // which later prints as "0 MiB".
        long platteBytes = stunden.isEmpty() ? 0L
                : stunden.get(stunden.size() - 1).getPlatteGesamtBytes();

        // The history and the request totals are computed even for nodes that are not yet rated,
        // so the fleet history still includes their days.
        List<Befund.Tag> verlauf = verlauf(stunden, verkehr);
        long anfragen = verlauf.stream().mapToLong(Befund.Tag::anfragen).sum();
        double anfragenTrend = trendDerHaelften(
                verlauf.stream().mapToDouble(Befund.Tag::anfragen).toArray());

        // Below the configured minimum number of hours, the node is returned as UNBEKANNT with
        // empty metrics and forecasts. `wert` then yields 0 for it, and `verbund` leaves it out of
        // the weighted figures.
        if (stunden.size() < k().getMindestStunden()) {
            String warum = stunden.isEmpty()
                    ? "Dieser Node hat noch keine Messwerte geliefert."
                    : "Es liegen erst " + stunden.size() + " Stundenwerte vor; beurteilt wird ab "
                            + k().getMindestStunden() + ".";
            return new Befund.Node(s.getId(), s.getHostname(), s.getLabel(), s.getStatus(),
                    kerne, ramBytes, platteBytes, stunden.size(), Befund.Stufe.UNBEKANNT,
                    List.of(warum,
                            "Die Werte sammeln sich mit jedem Heartbeat; nach einem Tag steht die erste Einschätzung."),
                    List.of(), verlauf, List.of(), anfragen, anfragenTrend);
        }

        // CPU, Wartezeit und Entzug werden über die CPU-Proben gemittelt, Last und RAM über
        // alle Proben der Stunde.
        double cpu = p95(stundenwerte(stunden, true, NodeAuslastung::getCpuSumme));
        double last = p95(stundenwerte(stunden, false, NodeAuslastung::getLastSumme));
        double ram = p95(stundenwerte(stunden, false, NodeAuslastung::getRamSumme));
        double iowait = p95(stundenwerte(stunden, true, NodeAuslastung::getIowaitSumme));
        double steal = p95(stundenwerte(stunden, true, NodeAuslastung::getStealSumme));
        // Disk usage and swap use the largest value seen in the window instead of a percentile,
        // because a full disk or heavy swapping matters even if it happens once.
        double platte = stunden.stream().mapToDouble(NodeAuslastung::getPlatteMax)
                .max().orElse(0);
        long swap = stunden.stream().mapToLong(NodeAuslastung::getSwapMaxBytes)
                .max().orElse(0L);

        // The order of this list is the display order; the keys (`cpu`, `last`, …) must match the
        // ones used by `rat` and `wert`.
        List<Befund.Kennzahl> kennzahlen = List.of(
                kennzahl("cpu", "CPU belegt", cpu, "anteil",
                        k().getCpuBeobachten(), k().getCpuEng(),
                        prozent(cpu) + " in der belastetsten Stunde von zwanzig. Über "
                                + prozent(k().getCpuEng()) + " warten Anfragen auf einen freien Kern."),
                kennzahl("last", "Last je Kern", last, "zahl",
                        k().getLastBeobachten(), k().getLastEng(),
                        zahl(last) + " laufbereite Prozesse je Kern bei "
                                + kerne + (kerne == 1 ? " Kern." : " Kernen.")
                                + " Ab 1,0 stehen mehr Prozesse an, als der Node gleichzeitig rechnen kann."),
                kennzahl("ram", "Arbeitsspeicher belegt", ram, "anteil",
                        k().getRamBeobachten(), k().getRamEng(),
                        prozent(ram) + " von " + gib(ramBytes) + ". Über "
                                + prozent(k().getRamEng()) + " fällt der Dateicache weg -- dann trägt"
                                + " die Platte, was der Speicher tragen sollte."),
                swapKennzahl(swap),
                kennzahl("iowait", "Wartezeit auf die Platte", iowait, "anteil",
                        k().getIowaitBeobachten(), k().getIowaitEng(),
                        prozent(iowait) + " der Zeit wartet die CPU auf die Platte. Daran ändern"
                                + " mehr Kerne nichts."),
                kennzahl("steal", "Vom Wirt entzogen", steal, "anteil",
                        k().getStealBeobachten(), k().getStealEng(),
                        prozent(steal) + " der zugeteilten Rechenzeit nimmt der Wirt wieder weg."
                                + " Ein größerer Node beim selben Anbieter hilft dagegen nicht."),
                kennzahl("platte", "Platte belegt", platte, "anteil",
                        k().getPlatteBeobachten(), k().getPlatteEng(),
                        prozent(platte) + " von " + gib(platteBytes) + " unter /var/www."));

        // Starting from UNBEKANNT, each metric's level is folded in with `schlechtere`, so the
        // node's level is the combination of all seven metric levels.
        Befund.Stufe stufe = Befund.Stufe.UNBEKANNT;
        for (Befund.Kennzahl kz : kennzahlen) {
            stufe = stufe.schlechtere(kz.stufe());
        }

        List<Befund.Vorschau> vorschau = vorschau(verlauf);
        // The number of history days is passed as the day count, so the request sentence only
        // appears once at least four days exist.
        List<String> begruendung = begruendung(s, kennzahlen, vorschau, anfragen, anfragenTrend,
                verlauf.size());

        return new Befund.Node(s.getId(), s.getHostname(), s.getLabel(), s.getStatus(),
                kerne, ramBytes, platteBytes, stunden.size(), stufe, begruendung, kennzahlen,
                verlauf, vorschau, anfragen, anfragenTrend);
    }

    /**
     * Mittelwert je Stunde: die Summe geteilt durch die Zahl der Proben (CPU-Proben oder alle
     * Proben). Stunden ohne Proben fallen heraus.
     */
    private static double[] stundenwerte(List<NodeAuslastung> stunden, boolean cpuBasis,
                                         ToDoubleFunction<NodeAuslastung> summe) {
        // Hours with a zero sample count are skipped rather than counted as 0, so gaps in
        // reporting do not pull the percentile down.
        List<Double> werte = new ArrayList<>(stunden.size());
        for (NodeAuslastung a : stunden) {
            int n = cpuBasis ? a.getCpuProben() : a.getProben();
            if (n > 0) {
                // Example: a CPU sum of 30.0 over 60 CPU samples gives an hourly mean of 0.5. Load
                // and RAM divide by all samples instead.
                werte.add(summe.applyAsDouble(a) / n);
            }
        }
        double[] out = new double[werte.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = werte.get(i);
        }
        return out;
    }

    private List<Befund.Tag> verlauf(List<NodeAuslastung> stunden,
                                     Map<LocalDate, long[]> verkehr) {
        // A TreeMap keyed by UTC date keeps the days in ascending order, which `vorschau` and
        // `trendDerHaelften` rely on because they treat the index as time.
        Map<LocalDate, List<NodeAuslastung>> jeTag = new TreeMap<>();
        for (NodeAuslastung a : stunden) {
            jeTag.computeIfAbsent(LocalDate.ofInstant(a.getStunde(), ZoneOffset.UTC),
                    d -> new ArrayList<>()).add(a);
        }
        // Tage ohne Messwerte, aber mit Verkehr, gehören trotzdem in den Verlauf.
        for (LocalDate tag : verkehr.keySet()) {
            // Such days get an empty row list, so every measured value for them becomes 0 while
            // requests and bytes are still reported.
            jeTag.computeIfAbsent(tag, d -> new ArrayList<>());
        }

        List<Befund.Tag> out = new ArrayList<>(jeTag.size());
        for (Map.Entry<LocalDate, List<NodeAuslastung>> e : new TreeMap<>(jeTag).entrySet()) {
            List<NodeAuslastung> tag = e.getValue();
            // The daily CPU mean is weighted by samples: all CPU sums of the day divided by all
            // CPU samples of the day, not the mean of the hourly means.
            double cpuSumme = tag.stream().mapToDouble(NodeAuslastung::getCpuSumme).sum();
            double iowaitSumme = tag.stream().mapToDouble(NodeAuslastung::getIowaitSumme).sum();
            int cpuProben = tag.stream().mapToInt(NodeAuslastung::getCpuProben).sum();
            // Days without traffic default to zero requests and zero bytes.
            long[] v = verkehr.getOrDefault(e.getKey(), new long[2]);
            out.add(new Befund.Tag(
                    e.getKey().toString(),
                    cpuProben > 0 ? cpuSumme / cpuProben : 0,
                    tag.stream().mapToDouble(NodeAuslastung::getCpuMax).max().orElse(0),
                    tag.stream().mapToDouble(NodeAuslastung::getLastMax).max().orElse(0),
                    tag.stream().mapToDouble(NodeAuslastung::getRamMax).max().orElse(0),
                    cpuProben > 0 ? iowaitSumme / cpuProben : 0,
                    tag.stream().mapToLong(NodeAuslastung::getSwapMaxBytes).max().orElse(0L),
                    tag.stream().mapToDouble(NodeAuslastung::getPlatteMax).max().orElse(0),
                    v[0], v[1]));
        }
        return out;
    }

    // -- Vorhersage -----------------------------------------------------------

    private List<Befund.Vorschau> vorschau(List<Befund.Tag> verlauf) {
        List<Befund.Vorschau> out = new ArrayList<>();
        // Fewer than seven days of history produce no forecast at all, even though `tageBis`
        // itself works with three points.
        if (verlauf.size() < 7) {
            return out;
        }

        double[] platte = verlauf.stream().mapToDouble(Befund.Tag::platteSpitze).toArray();
        // A forecast for a full disk (1.0) takes priority. Only if that is not between 1 and 364
        // days is the earlier "eng" threshold forecast tried; so at most one disk forecast
        // appears.
        int tagePlatte = tageBis(platte, 1.0);
        if (tagePlatte > 0 && tagePlatte < 365) {
            out.add(new Befund.Vorschau(tagePlatte,
                    "Bei gleichbleibendem Wachstum ist die Platte in etwa "
                            + tagePlatte + " Tagen voll."));
        } else {
            int tageSchwelle = tageBis(platte, k().getPlatteEng());
            if (tageSchwelle > 0 && tageSchwelle < 365) {
                out.add(new Befund.Vorschau(tageSchwelle,
                        "Bei gleichbleibendem Wachstum sind in etwa " + tageSchwelle
                                + " Tagen " + prozent(k().getPlatteEng()) + " der Platte belegt."));
            }
        }

        double[] cpu = verlauf.stream().mapToDouble(Befund.Tag::cpuSpitze).toArray();
        // The CPU forecast works on the daily peak values, not on the p95 or the daily mean, so it
        // reacts to rising daily maxima.
        int tageCpu = tageBis(cpu, k().getCpuEng());
        if (tageCpu > 0 && tageCpu < 365) {
            out.add(new Befund.Vorschau(tageCpu,
                    "Bei gleichbleibendem Wachstum erreicht die CPU-Spitze in etwa "
                            + tageCpu + " Tagen " + prozent(k().getCpuEng()) + "."));
        }
        return out;
    }

    /**
     * Schätzt an einer Zeitreihe, in wie vielen Tagen sie die Schwelle erreicht.
     *
     * <p>Kleinste Quadrate über den Index, also in Tagen; gerechnet wird ab der geschätzten
     * Lage am letzten Tag der Reihe.
     *
     * @return Tage bis die Schwelle erreicht wäre; 0 wenn die Kurve fällt oder nie dort ankommt
     */
    static int tageBis(double[] werte, double schwelle) {
        // Three points are the minimum for a trend here; shorter series return 0, meaning no
        // forecast.
        if (werte.length < 3) {
            return 0;
        }
        int n = werte.length;
        // The x-values are the indices 0..n-1, so their mean is (n-1)/2; the resulting slope is
        // per day when each entry is one day.
        double mx = (n - 1) / 2.0;
        double my = 0;
        for (double w : werte) {
            my += w;
        }
        my /= n;

        double zaehler = 0;
        double nenner = 0;
        for (int i = 0; i < n; i++) {
            zaehler += (i - mx) * (werte[i] - my);
            nenner += (i - mx) * (i - mx);
        }
        // The variance of the indices is always positive for three or more points; this guard only
        // protects the division.
        if (nenner <= 0) {
            return 0;
        }
        double steigung = zaehler / nenner;
        if (steigung <= 0) {
            return 0;
        }

        // The projection starts from the fitted value at the last index, not the last raw value.
        // Example: [0.25, 0.5, 0.75] gives mean 0.5, slope 0.25 and a fitted 0.75 today; with
        // threshold 1.0 that is (1.0−0.75)/0.25 = 1 day.
        double heute = my + steigung * (n - 1 - mx);
        // A series already at or above the threshold also returns 0, the same as "never", so
        // callers cannot tell these two cases apart.
        if (heute >= schwelle) {
            return 0;
        }
        double tage = (schwelle - heute) / steigung;
        // Rounding up means any positive remainder counts as a whole day; results too large for an
        // int return 0.
        return tage <= 0 || tage > Integer.MAX_VALUE ? 0 : (int) Math.ceil(tage);
    }

    /** Verhältnis der zweiten Hälfte zur ersten, als Zuwachs (0,2 = 20 Prozent mehr). */
    static double trendDerHaelften(double[] werte) {
        // Fewer than four values return 0, which `begruendung` and `verbundBegruendung` then
        // report as no trend.
        if (werte.length < 4) {
            return 0;
        }
        // With an odd length the second half gets the extra element. Example: [10, 10, 15, 15]
        // gives halves averaging 10 and 15, so the result is 0.5.
        int mitte = werte.length / 2;
        double erste = 0;
        double zweite = 0;
        for (int i = 0; i < mitte; i++) {
            erste += werte[i];
        }
        for (int i = mitte; i < werte.length; i++) {
            zweite += werte[i];
        }
        erste /= mitte;
        zweite /= (werte.length - mitte);
        // A first half with no requests (mean 0) yields 0 instead of dividing by zero, so growth
        // from nothing is reported as stable.
        if (erste <= 0) {
            return 0;
        }
        return zweite / erste - 1.0;
    }

    // -- Begründung -----------------------------------------------------------

    private List<String> begruendung(Server s,
                                     List<Befund.Kennzahl> kennzahlen,
                                     List<Befund.Vorschau> vorschau,
                                     long anfragen,
                                     double trend,
                                     int tage) {
        List<String> out = new ArrayList<>();
        for (Befund.Kennzahl kz : kennzahlen) {
            // Only metrics at BEOBACHTEN or ENG are explained; AUSREICHEND metrics are left out of
            // the text.
            if (kz.stufe() == Befund.Stufe.ENG || kz.stufe() == Befund.Stufe.BEOBACHTEN) {
                out.add(kz.name() + ": " + kz.text() + rat(kz));
            }
        }
        if (out.isEmpty()) {
            out.add("Alle Kennzahlen liegen unter der Beobachtungsschwelle. Dieser Node hat Luft.");
        }
        for (Befund.Vorschau v : vorschau) {
            out.add(v.text());
        }
        // `tage` is the number of history days. The ±0.05 band treats changes under 5 % as stable:
        // a trend of 0.12 reads as "12 %" increase.
        if (anfragen > 0 && tage >= 4) {
            String richtung = trend > 0.05
                    ? "Die Anfragen sind in der zweiten Hälfte des Zeitraums um "
                            + prozent(trend) + " gestiegen."
                    : trend < -0.05
                            ? "Die Anfragen sind in der zweiten Hälfte des Zeitraums um "
                                    + prozent(-trend) + " gefallen."
                            : "Die Zahl der Anfragen ist über den Zeitraum stabil geblieben.";
            out.add(anfragen + " Anfragen in " + tage + " Tagen. " + richtung);
        }
        // Any status other than exactly "ONLINE" adds this note, including a null status, which
        // prints as "null".
        if (!"ONLINE".equals(s.getStatus())) {
            out.add("Der Node ist derzeit nicht verbunden (" + s.getStatus()
                    + "); die Werte enden mit dem letzten Heartbeat.");
        }
        return out;
    }

    private static String rat(Befund.Kennzahl kz) {
        // Only ENG metrics get a remedy; BEOBACHTEN gets an empty suffix.
        if (kz.stufe() != Befund.Stufe.ENG) {
            return "";
        }
        // The keys match the first argument of the `kennzahl` and `swapKennzahl` calls; an
        // unmatched key gives no advice.
        return switch (kz.schluessel()) {
            case "cpu", "last" -> " Hier helfen mehr Kerne oder weniger Domains auf diesem Node.";
            case "ram" -> " Hier hilft mehr Arbeitsspeicher.";
            case "swap" -> " Ein Server, der so viel auslagert, hat zu wenig Arbeitsspeicher.";
            case "iowait" -> " Hier hilft eine schnellere Platte, nicht mehr CPU.";
            case "steal" -> " Hier hilft nur ein anderer Wirt oder eine dedizierte Maschine.";
            case "platte" -> " Hier hilft mehr Plattenplatz oder ein Umzug von Subscriptions.";
            default -> "";
        };
    }

    // -- Verbund --------------------------------------------------------------

    private Befund.Gesamt verbund(List<Befund.Node> nodes, LocalDate von, LocalDate bis, int tage) {
        // DISABLED nodes are excluded from totals, weights, level and history but are still
        // returned in the full node list at the end.
        List<Befund.Node> zaehlend = nodes.stream()
                .filter(n -> !"DISABLED".equals(n.status()))
                .toList();

        int kerne = zaehlend.stream().mapToInt(Befund.Node::kerne).sum();
        long ram = zaehlend.stream().mapToLong(Befund.Node::ramBytes).sum();
        long platte = zaehlend.stream().mapToLong(Befund.Node::platteBytes).sum();

        // Only rated nodes enter the weighted averages and the reserve; unrated nodes would
        // otherwise add weight with 0 values.
        List<Befund.Node> bewertet = zaehlend.stream()
                .filter(n -> n.stufe() != Befund.Stufe.UNBEKANNT).toList();

        // CPU, load, iowait and steal are weighted by core count, RAM by memory size and disk by
        // disk size. Example: 8 cores at 0.5 and 4 cores at 0.25 give (4+1)/12 ≈ 0.42, not 0.375.
        double cpu = gewichtet(bewertet, "cpu", n -> n.kerne());
        double last = gewichtet(bewertet, "last", n -> n.kerne());
        // The floor of 1 byte keeps nodes with unknown memory or disk size in the average with a
        // tiny weight instead of weight 0.
        double ramAnteil = gewichtet(bewertet, "ram", n -> Math.max(1L, n.ramBytes()));
        double platteAnteil = gewichtet(bewertet, "platte", n -> Math.max(1L, n.platteBytes()));
        double iowait = gewichtet(bewertet, "iowait", n -> n.kerne());
        double steal = gewichtet(bewertet, "steal", n -> n.kerne());
        // The fleet swap value is the largest single node's swap, not a sum, so it uses the same
        // byte thresholds as a single node.
        long swap = bewertet.stream()
                .mapToLong(n -> (long) wert(n, "swap")).max().orElse(0L);

        List<Befund.Kennzahl> kennzahlen = List.of(
                kennzahl("cpu", "CPU belegt", cpu, "anteil",
                        k().getCpuBeobachten(), k().getCpuEng(),
                        prozent(cpu) + " über alle " + kerne
                                + " Kerne, gewichtet nach Kernzahl -- nicht als Mittel der Prozentzahlen."),
                kennzahl("last", "Last je Kern", last, "zahl",
                        k().getLastBeobachten(), k().getLastEng(),
                        zahl(last) + " laufbereite Prozesse je Kern im Verbund."),
                kennzahl("ram", "Arbeitsspeicher belegt", ramAnteil, "anteil",
                        k().getRamBeobachten(), k().getRamEng(),
                        prozent(ramAnteil) + " von " + gib(ram) + " im Verbund."),
                swapKennzahl(swap),
                kennzahl("iowait", "Wartezeit auf die Platte", iowait, "anteil",
                        k().getIowaitBeobachten(), k().getIowaitEng(),
                        prozent(iowait) + " der Rechenzeit geht auf Warten auf die Platte."),
                kennzahl("steal", "Vom Wirt entzogen", steal, "anteil",
                        k().getStealBeobachten(), k().getStealEng(),
                        prozent(steal) + " der zugeteilten Rechenzeit nimmt der Wirt weg."),
                kennzahl("platte", "Platte belegt", platteAnteil, "anteil",
                        k().getPlatteBeobachten(), k().getPlatteEng(),
                        prozent(platteAnteil) + " von " + gib(platte) + " im Verbund."));

        // The fleet level folds in every counted node, including unrated ones, using
        // `schlechtere`.
        Befund.Stufe stufe = Befund.Stufe.UNBEKANNT;
        for (Befund.Node n : zaehlend) {
            stufe = stufe.schlechtere(n.stufe());
        }

        List<Befund.Tag> verlauf = verlaufGesamt(zaehlend);
        long anfragen = verlauf.stream().mapToLong(Befund.Tag::anfragen).sum();
        double anfragenTrend = trendDerHaelften(
                verlauf.stream().mapToDouble(Befund.Tag::anfragen).toArray());

        // Reserve: fällt der Node mit den meisten Kernen aus, müssen die übrigen den gesamten
        // CPU-Bedarf auf ihren Kernen tragen.
        Double reserve = null;
        String ausfallNode = null;
        // A reserve needs at least two rated nodes. With a tie for the most cores, `max` picks one
        // of them.
        if (bewertet.size() >= 2) {
            Befund.Node groesster = bewertet.stream()
                    .max(Comparator.comparingInt(Befund.Node::kerne)).orElseThrow();
            int uebrig = bewertet.stream().mapToInt(Befund.Node::kerne).sum() - groesster.kerne();
            if (uebrig > 0) {
                double bedarf = bewertet.stream()
                        .mapToDouble(n -> wert(n, "cpu") * n.kerne()).sum();
                reserve = bedarf / uebrig;
                // The failed node is named by its label when one is set, otherwise by its
                // hostname, the same rule as `name`.
                ausfallNode = groesster.label() != null && !groesster.label().isBlank()
                        ? groesster.label() : groesster.hostname();
            }
        }

        List<String> begruendung = verbundBegruendung(zaehlend, bewertet, kennzahlen,
                reserve, ausfallNode, anfragen, anfragenTrend);
        String empfehlung = empfehlung(stufe, bewertet, reserve);

        return new Befund.Gesamt(von.toString(), bis.toString(), tage,
                zaehlend.size(), kerne, ram, platte, stufe, empfehlung, begruendung, kennzahlen,
                verlauf, anfragen, anfragenTrend, reserve, ausfallNode, nodes);
    }

    private List<String> verbundBegruendung(List<Befund.Node> alle,
                                            List<Befund.Node> bewertet,
                                            List<Befund.Kennzahl> kennzahlen,
                                            Double reserve,
                                            String ausfallNode,
                                            long anfragen,
                                            double trend) {
        List<String> out = new ArrayList<>();

        // Node names are taken in the list's hostname order, so the sentences list them
        // alphabetically by hostname.
        List<String> eng = bewertet.stream().filter(n -> n.stufe() == Befund.Stufe.ENG)
                .map(AuslastungService::name).toList();
        List<String> beobachten = bewertet.stream().filter(n -> n.stufe() == Befund.Stufe.BEOBACHTEN)
                .map(AuslastungService::name).toList();

        if (!eng.isEmpty()) {
            out.add("Eng wird es auf: " + String.join(", ", eng) + ".");
        }
        if (!beobachten.isEmpty()) {
            out.add("Zu beobachten: " + String.join(", ", beobachten) + ".");
        }
        if (eng.isEmpty() && beobachten.isEmpty() && !bewertet.isEmpty()) {
            out.add("Kein Node liegt über einer Beobachtungsschwelle.");
        }

        // Counts nodes that are counted but unrated, that is nodes still below the minimum number
        // of hours.
        int ohne = alle.size() - bewertet.size();
        if (ohne > 0) {
            out.add(ohne + (ohne == 1 ? " Node liefert" : " Nodes liefern")
                    + " noch zu wenige Messwerte für eine Einschätzung.");
        }

        // Schieflage: ein Node am Anschlag neben einem leeren verdient mehr Beachtung als jeder
        // Verbundswert. Dann hilft nicht zwingend mehr Leistung, sondern umziehen.
        if (bewertet.size() >= 2) {
            // Compares the highest and lowest rated CPU p95. With a configured skew of 0.4, nodes
            // at 0.85 and 0.30 (span 0.55) trigger the hint.
            Befund.Node hoch = bewertet.stream()
                    .max(Comparator.comparingDouble(n -> wert(n, "cpu"))).orElseThrow();
            Befund.Node tief = bewertet.stream()
                    .min(Comparator.comparingDouble(n -> wert(n, "cpu"))).orElseThrow();
            double spanne = wert(hoch, "cpu") - wert(tief, "cpu");
            if (spanne >= k().getSchieflage()) {
                out.add("Der Verbund steht schief: " + name(hoch) + " liegt bei "
                        + prozent(wert(hoch, "cpu")) + " CPU, " + name(tief) + " bei "
                        + prozent(wert(tief, "cpu"))
                        + ". Solange das so ist, ist die Antwort zunächst verteilen und nicht kaufen"
                        + " -- Kastra kann Subscriptions zwischen Nodes umziehen.");
            }
        }

        if (reserve != null) {
            String satz = "Fällt " + ausfallNode + " aus, müssten die übrigen Nodes "
                    + prozent(reserve) + " ihrer Kerne tragen.";
            // Above 1.0 the remaining cores would be overbooked; from just over 0.8 up to 1.0
            // counts as tight; 0.8 and below is carried.
            if (reserve > 1.0) {
                out.add(satz + " Der Verbund trägt diesen Ausfall nicht -- das ist ein Grund für"
                        + " mehr Leistung, unabhängig vom Alltag.");
            } else if (reserve > 0.8) {
                out.add(satz + " Das ist knapp: ein Ausfall wäre spürbar, aber tragbar.");
            } else {
                out.add(satz + " Der Verbund trägt den Ausfall.");
            }
        } else if (alle.size() == 1) {
            out.add("Es gibt nur einen Node. Fällt er aus, steht alles -- ein zweiter Node ist"
                    + " die einzige Reserve, die es geben kann.");
        }

        if (anfragen > 0) {
            out.add(anfragen + " Anfragen im Zeitraum über alle Domains."
                    + (Math.abs(trend) > 0.05 ? " In der zweiten Hälfte "
                            + (trend > 0 ? "+" : "-") + prozent(Math.abs(trend))
                            + " gegenüber der ersten." : " Ohne erkennbaren Trend."));
        }
        return out;
    }

    private String empfehlung(Befund.Stufe stufe, List<Befund.Node> bewertet, Double reserve) {
        // The checks run in priority order: no rated node, then ENG, then a reserve above 1.0,
        // then BEOBACHTEN. A tight fleet is reported as ENG even when its reserve is also
        // insufficient.
        if (bewertet.isEmpty()) {
            return "Es liegen noch zu wenige Messwerte vor. "
                    + "Nach einem Tag Betrieb steht die erste Einschätzung.";
        }
        if (stufe == Befund.Stufe.ENG) {
            return "Mehr Leistung ist nötig. Mindestens ein Node liegt dauerhaft über der Grenze,"
                    + " ab der Anfragen warten.";
        }
        if (reserve != null && reserve > 1.0) {
            return "Im Alltag reicht die Leistung; der Verbund trägt aber den Ausfall eines Nodes"
                    + " nicht. Wer Ausfallsicherheit zusagt, braucht mehr.";
        }
        if (stufe == Befund.Stufe.BEOBACHTEN) {
            return "Die Leistung reicht noch. Einzelne Kennzahlen nähern sich der Grenze"
                    + " -- vor der nächsten großen Aufschaltung nachsehen.";
        }
        return "Die Leistung reicht. Kein Node liegt über einer Beobachtungsschwelle.";
    }

    /** Verbundsverlauf: die Werte je Tag nach Kernzahl und RAM-Größe gewichtet. */
    private List<Befund.Tag> verlaufGesamt(List<Befund.Node> nodes) {
        // tag -> [ Summen ]; gewichtet wird mit der Kernzahl bzw. RAM-Größe des jeweiligen Nodes.
        Map<String, double[]> jeTag = new TreeMap<>();
        // tag -> [anfragen, bytes], ungewichtet aufsummiert.
        Map<String, long[]> zaehler = new TreeMap<>();
        // Each node adds its daily values times its weight, together with the weight itself. The
        // division afterwards yields a weighted mean per day over the nodes that have that day.
        for (Befund.Node n : nodes) {
            // The same core floor of 1 as in `node` keeps every node's weight positive.
            double gewicht = Math.max(1, n.kerne());
            double ramGewicht = Math.max(1L, n.ramBytes());
            for (Befund.Tag t : n.verlauf()) {
                // Slots: 0 CPU mean, 1 CPU peak, 2 load peak, 3 RAM peak (RAM-weighted), 4 iowait
                // mean, 5 sum of core weights, 6 sum of RAM weights, 7 highest disk peak.
                double[] a = jeTag.computeIfAbsent(t.tag(), x -> new double[8]);
                a[0] += t.cpuMittel() * gewicht;
                a[1] += t.cpuSpitze() * gewicht;
                a[2] += t.lastSpitze() * gewicht;
                a[3] += t.ramSpitze() * ramGewicht;
                a[4] += t.iowaitMittel() * gewicht;
                a[5] += gewicht;
                a[6] += ramGewicht;
                // The disk peak is the largest single node's value rather than a weighted mean, so
                // one full disk stays visible in the fleet history.
                a[7] = Math.max(a[7], t.platteSpitze());
                long[] z = zaehler.computeIfAbsent(t.tag(), x -> new long[2]);
                z[0] += t.anfragen();
                z[1] += t.bytes();
            }
        }
        List<Befund.Tag> out = new ArrayList<>(jeTag.size());
        for (Map.Entry<String, double[]> e : jeTag.entrySet()) {
            double[] a = e.getValue();
            // Every day in `jeTag` also has a counter entry, since both are filled in the same
            // loop; the default only guards the lookup.
            long[] z = zaehler.getOrDefault(e.getKey(), new long[2]);
            // Example: node A with 4 cores at 0.5 and node B with 2 cores at 0.2 on one day give
            // (2.0+0.4)/6 = 0.4.
            double g = a[5] > 0 ? a[5] : 1;
            double rg = a[6] > 0 ? a[6] : 1;
            // Swap wird im Verbundsverlauf nicht geführt.
            out.add(new Befund.Tag(e.getKey(), a[0] / g, a[1] / g, a[2] / g,
                    a[3] / rg, a[4] / g, 0, a[7], z[0], z[1]));
        }
        return out;
    }

    // -- Bausteine ------------------------------------------------------------

    private static String name(Befund.Node n) {
        // Uses the label when it is set and not blank, otherwise the hostname.
        return n.label() != null && !n.label().isBlank() ? n.label() : n.hostname();
    }

    /**
     * Looks the metric up by key; missing keys yield 0, which is what unrated nodes with their
     * empty metric list return for every key.
     */
    private static double wert(Befund.Node n, String schluessel) {
        for (Befund.Kennzahl kz : n.kennzahlen()) {
            if (kz.schluessel().equals(schluessel)) {
                return kz.wert();
            }
        }
        return 0;
    }

    /**
     * Computes a weighted mean of one metric across nodes; an empty list or a total weight of zero
     * gives 0.
     */
    private static double gewichtet(List<Befund.Node> nodes, String schluessel,
                                    ToDoubleFunction<Befund.Node> gewicht) {
        double summe = 0;
        double gesamt = 0;
        for (Befund.Node n : nodes) {
            double g = gewicht.applyAsDouble(n);
            summe += wert(n, schluessel) * g;
            gesamt += g;
        }
        return gesamt > 0 ? summe / gesamt : 0;
    }

    private Befund.Kennzahl kennzahl(String schluessel, String name, double wert, String einheit,
                                     double beobachten, double eng, String text) {
        // Both limits are inclusive and "eng" is tested first. With limits 0.7 and 0.85, a value
        // of exactly 0.85 is ENG and 0.7 is BEOBACHTEN.
        Befund.Stufe stufe = wert >= eng ? Befund.Stufe.ENG
                : wert >= beobachten ? Befund.Stufe.BEOBACHTEN : Befund.Stufe.AUSREICHEND;
        return new Befund.Kennzahl(schluessel, name, wert, einheit,
                beobachten, eng, stufe, text);
    }

    /**
     * Swap bewertet sich anders als die übrigen Kennzahlen: es ist kein Anteil, sondern eine
     * Menge in Bytes. Ausschlaggebend ist die größte ausgelagerte Menge, gemessen an den
     * Schwellen für Beobachten und Eng.
     */
    private Befund.Kennzahl swapKennzahl(long swap) {
        // The same inclusive comparison as `kennzahl`, but on byte counts; the wert stored in the
        // result is the byte count as a double.
        long beobachten = k().getSwapBeobachtenBytes();
        Befund.Stufe stufe = swap >= k().getSwapEngBytes()
                ? Befund.Stufe.ENG
                : swap >= beobachten ? Befund.Stufe.BEOBACHTEN : Befund.Stufe.AUSREICHEND;
        // The text distinguishes no swap, swap below the watch threshold, and swap at or above it;
        // this is independent of whether the level is BEOBACHTEN or ENG.
        String text = swap <= 0
                ? "Kein Swap belegt."
                : swap < beobachten
                        ? gib(swap) + " ausgelagert. So wenig lagert der Kernel auch ohne"
                                + " Speichermangel aus: Seiten, die lange niemand gelesen hat."
                        : gib(swap) + " ausgelagert. So viel lagert der Kernel erst aus, wenn"
                                + " der Arbeitsspeicher knapp wird.";
        return new Befund.Kennzahl("swap", "Swap belegt", swap, "bytes",
                beobachten, k().getSwapEngBytes(), stufe, text);
    }

    /**
     * Das 95. Perzentil ohne Interpolation (nächster Rang).
     *
     * <p>Eine einmalige Spitze fällt heraus, wiederkehrende Belastung bleibt sichtbar.
     */
    static double p95(double[] werte) {
        // An empty series, such as one where every hour had zero samples, yields 0, which then
        // rates as AUSREICHEND.
        if (werte.length == 0) {
            return 0;
        }
        // The input is cloned so sorting does not reorder the caller's array.
        double[] sortiert = werte.clone();
        Arrays.sort(sortiert);
        // The nearest-rank method: for 20 values, rank ceil(19)−1 = 18 is the second-highest
        // value. For 19 or fewer values it equals the maximum, so a spike is only dropped once 20
        // or more hours exist.
        int rang = (int) Math.ceil(0.95 * sortiert.length) - 1;
        return sortiert[Math.max(0, Math.min(rang, sortiert.length - 1))];
    }

    /** Anfragen und Bytes je Node und Tag. */
    private Map<Long, Map<LocalDate, long[]>> verkehrJeNode(LocalDate von, LocalDate bis) {
        Map<Long, Map<LocalDate, long[]>> out = new LinkedHashMap<>();
        // Each row is read as [server id, day, request count, byte count]; the counts are read
        // through Number, so any numeric type the query returns works.
        for (Object[] zeile : traffic.summeJeNodeUndTag(von, bis)) {
            Long serverId = (Long) zeile[0];
            // Rows without a server id cannot be attributed to a node and are skipped.
            if (serverId == null) {
                continue;
            }
            // If a server and day appear twice, the later row replaces the earlier one instead of
            // being added to it.
            out.computeIfAbsent(serverId, s -> new TreeMap<>())
                    .put((LocalDate) zeile[1], new long[] {
                            ((Number) zeile[2]).longValue(),
                            ((Number) zeile[3]).longValue() });
        }
        return out;
    }

    private static String prozent(double anteil) {
        // Formats a fraction as a whole German percentage: 0.456 gives "46 %".
        return String.format(Locale.GERMANY, "%.0f %%", anteil * 100.0);
    }

    private static String zahl(double wert) {
        // Two decimals with a German decimal comma: 1.5 gives "1,50".
        return String.format(Locale.GERMANY, "%.2f", wert);
    }

    private static String gib(long bytes) {
        // From 1 GiB upward one decimal in GiB is shown, otherwise whole MiB: 1610612736 bytes
        // give "1,5 GiB", and 0 bytes give "0 MiB".
        if (bytes >= 1024L * 1024 * 1024) {
            return String.format(Locale.GERMANY, "%.1f GiB", bytes / 1024.0 / 1024 / 1024);
        }
        return String.format(Locale.GERMANY, "%.0f MiB", bytes / 1024.0 / 1024);
    }

}
