package com.galrono.kastra.schwachstelle;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Vergleicht einen Node mit dem, was die Feeds über Schwachstellen wissen, und macht daraus Befunde.
 * Lebensenden werden am übergebenen Datum gemessen.
 */
public final class Abgleich {

  private static final DateTimeFormatter DATUM = DateTimeFormatter.ofPattern("dd.MM.yyyy");

  private Abgleich() {}

  public static List<Bestand.BefundNeu> abgleichen(
      Bestand.Node b, Bestand.Wissen w, boolean updatesAktiv, LocalDate heute) {
    var out = new LinkedHashMap<String, Bestand.BefundNeu>();
    var quelle = "ubuntu".equals(b.osId()) ? "ubuntu" : "debian";
    distribution(b, w, quelle, updatesAktiv, out);
    // Im Container wird der Kernel nicht bewertet.
    if (!b.imContainer()) {
      kernel(b, w, quelle, updatesAktiv, out);
    }
    php(b, w, heute, out);
    fremd(b, w, heute, out);
    lebensendeDistribution(b, w, heute, out);
    nichtErfasst(b, out);
    // Befunde mit gleichem Schlüssel hat neu() bereits zusammengeführt.
    return new ArrayList<>(out.values());
  }

  // --- Distributionspakete ---

  private static void distribution(
      Bestand.Node b, Bestand.Wissen w, String quelle, boolean updatesAktiv,
      Map<String, Bestand.BefundNeu> out) {
    // Pakete je Quellpaket; der Kernel wird gesondert bewertet.
    var jeQuelle = new TreeMap<String, List<Bestand.Paket>>();
    for (var p : b.pakete()) {
      if ("dpkg".equals(p.art())
          && quelle.equals(p.abgleich())
          && !"kernel".equals(p.gruppe())) {
        jeQuelle.computeIfAbsent(p.quellpaket(), k -> new ArrayList<>()).add(p);
      }
    }
    if (jeQuelle.isEmpty()) {
      return;
    }

    if (b.codename().isEmpty() || !w.bekannt(quelle, b.codename())) {
      var was = b.codename().isEmpty() ? "dieses System" : b.codename();
      neu(out, new Bestand.BefundNeu(
          "nicht_erfasst", "system", "daten:" + quelle, "", "", "", "", "bestand", "unbekannt", false,
          false,
          "Für "
              + was
              + " liegen noch keine Schwachstellendaten vor. "
              + jeQuelle.size()
              + " Quellpakete sind deshalb nicht geprüft. Der Abruf läuft nachts oder unter"
              + " Einstellungen › Sicherheitslücken.",
          ""));
      return;
    }

    var eintraege = nachPaket(w.eintraege(quelle, b.codename(), jeQuelle.keySet()));
    for (var e : jeQuelle.entrySet()) {
      var qp = e.getKey();
      var pakete = e.getValue();
      // Verglichen wird die älteste Quellfassung der Gruppe.
      var fassung = aeltesteQuellfassung(pakete);
      // Ein Paket aus UbuntuESM zeigt, dass Ubuntu Pro auf dem Node eingerichtet ist.
      var pro = pakete.stream().anyMatch(p -> p.herkunft().startsWith("UbuntuESM"));
      var gruppe = pakete.get(0).gruppe();
      var namen = namen(pakete);

      var lebensende = 0;
      for (var x : eintraege.getOrDefault(qp, List.of())) {
        switch (x.status()) {
          case "behoben" -> {
            if (!DpkgFassung.aelter(fassung, x.fixFassung())) {
              break;
            }
            // Automatisch eingespielt wird nur ein Fix aus der Sicherheitsquelle bei aktiven Updates.
            neu(out, befund("behebbar", gruppe, qp, namen, fassung, x, quelle, w,
                x.sicherheitsquelle() && updatesAktiv, hinweisDistribution(x, updatesAktiv)));
          }
          case "pro" -> {
            if (!DpkgFassung.aelter(fassung, x.fixFassung())) {
              break;
            }
            if (pro) {
              neu(out, befund(
                  "behebbar", gruppe, qp, namen, fassung, x, quelle, w, updatesAktiv,
                  "Der Fix kommt über Ubuntu Pro (ESM), das auf diesem Node eingerichtet ist."));
            } else {
              neu(out, befund("pro", gruppe, qp, namen, fassung, x, quelle, w, false,
                  "Behoben nur in Ubuntu Pro (ESM). Ohne Pro bleibt die Lücke offen."));
            }
          }
          case "offen" -> neu(out, befund("offen", gruppe, qp, namen, fassung, x, quelle, w, false,
              "Noch kein Fix in " + b.codename() + "."));
          case "geringfuegig" ->
              neu(out, befund("geringfuegig", gruppe, qp, namen, fassung, x, quelle, w, false,
                  "Debian stuft die Lücke als geringfügig ein und bringt dafür kein eigenes Sicherheitsupdate;"
                      + " ein Fix kommt, wenn überhaupt, mit einer Zwischenversion."));
          case "lebensende" -> lebensende++;
          default -> {}
        }
      }
      if (lebensende > 0) {
        neu(out, new Bestand.BefundNeu(
            "lebensende", gruppe, qp, namen, fassung, "", "", quelle, "unbekannt", false, false,
            "Debian versorgt "
                + qp
                + " in "
                + b.codename()
                + " nicht mehr mit Sicherheitsupdates ("
                + lebensende
                + (lebensende == 1 ? " offene Lücke)." : " offene Lücken)."),
            "https://security-tracker.debian.org/tracker/source-package/" + qp));
      }
    }
  }

  private static String hinweisDistribution(Eintrag x, boolean updatesAktiv) {
    if (x.sicherheitsquelle() && updatesAktiv) {
      return "Der Fix liegt in der Sicherheitsquelle; die Sicherheitsupdates spielen ihn nachts selbst ein.";
    }
    if (x.sicherheitsquelle()) {
      return "Der Fix liegt in der Sicherheitsquelle, die automatischen Sicherheitsupdates sind auf diesem"
          + " Node aber abgeschaltet.";
    }
    return "Der Fix kommt mit einer Zwischenversion der Distribution, nicht über die Sicherheitsquelle;"
        + " die automatischen Sicherheitsupdates holen ihn nicht.";
  }

  /** Das Quellpaket, unter dem die Feeds die Lücken eines Kernelpakets führen. */
  static String kernelQuelle(String quellpaket, String quelle) {
    if (quelle.equals("debian")) {
      // linux-signed-* wird unter „linux“ geführt
      return quellpaket.startsWith("linux-signed") ? "linux" : quellpaket;
    }
    // Bei Ubuntu wird aus linux-signed-* und linux-meta-* das passende linux-*.
    if (quellpaket.startsWith("linux-signed")) {
      return "linux" + quellpaket.substring("linux-signed".length());
    }
    if (quellpaket.startsWith("linux-meta")) {
      return "linux" + quellpaket.substring("linux-meta".length());
    }
    return quellpaket;
  }

  /** Lücken des laufenden Kernels; was ein installierter neuerer Kernel behebt, braucht einen Neustart. */
  private static void kernel(
      Bestand.Node b, Bestand.Wissen w, String quelle, boolean updatesAktiv,
      Map<String, Bestand.BefundNeu> out) {
    Bestand.Paket laufend = null;
    for (var p : b.pakete()) {
      if ("dpkg".equals(p.art()) && p.name().equals(b.kernelPaket())) {
        laufend = p;
      }
    }
    if (laufend == null || b.codename().isEmpty() || !w.bekannt(quelle, b.codename())) {
      return;
    }
    var kq = kernelQuelle(laufend.quellpaket(), quelle);

    // Neuester installierter Kernel derselben Quelle.
    var fassung = laufend.fassung();
    var neuester = fassung;
    for (var p : b.pakete()) {
      if ("dpkg".equals(p.art())
          && p.name().startsWith("linux-image-")
          && kq.equals(kernelQuelle(p.quellpaket(), quelle))
          && DpkgFassung.vergleiche(p.fassung(), neuester) > 0) {
        neuester = p.fassung();
      }
    }

    var offen = 0;
    var offenStufe = "unbekannt";
    var offenKev = false;
    var neustart = 0;
    var neustartStufe = "unbekannt";
    var neustartKev = false;
    for (var x : w.eintraege(quelle, b.codename(), List.of(kq))) {
      var kev = w.kev(x.kennung());
      switch (x.status()) {
        case "behoben", "pro" -> {
          if (!DpkgFassung.aelter(fassung, x.fixFassung())) {
            continue;
          }
          if (!DpkgFassung.aelter(neuester, x.fixFassung())) {
            neustart++;
            neustartStufe = Eintrag.hoechste(neustartStufe, x.dringlichkeit());
            neustartKev = neustartKev || kev;
            continue;
          }
          neu(out, befund(
              "behebbar", "kernel", kq, laufend.name(), fassung, x, quelle, w,
              x.sicherheitsquelle() && updatesAktiv,
              "Der Fix steckt in einem neueren Kernel, der noch nicht installiert ist."
                  + " Nach dem Einspielen ist ein Neustart nötig."));
        }
        case "offen" -> {
          // Offene Kernel-Lücken werden nur gezählt und in einem Befund zusammengefasst.
          offen++;
          offenStufe = Eintrag.hoechste(offenStufe, x.dringlichkeit());
          offenKev = offenKev || kev;
        }
        default -> {}
      }
    }
    if (neustart > 0) {
      neu(out, new Bestand.BefundNeu(
          "kernel", "kernel", kq, laufend.name(), fassung, neuester, "", quelle, neustartStufe,
          neustartKev, false,
          neustart
              + (neustart == 1 ? " Lücke ist" : " Lücken sind")
              + " im installierten Kernel "
              + neuester
              + " behoben. Wirksam wird er erst nach einem Neustart; bis dahin läuft "
              + b.kernelLaufend()
              + ".",
          ""));
    }
    if (offen > 0) {
      neu(out, new Bestand.BefundNeu(
          "offen", "kernel", kq, laufend.name(), fassung, "", "", quelle, offenStufe, offenKev,
          false,
          offen
              + (offen == 1 ? " Lücke" : " Lücken")
              + " im laufenden Kernel ohne Fix. Sie werden einzeln nicht aufgeführt; der Kernel"
              + " bekommt sie mit einem späteren Update.",
          quelle.equals("ubuntu")
              ? "https://ubuntu.com/security/cves?package=" + kq
              : "https://security-tracker.debian.org/tracker/source-package/" + kq));
    }
  }

  // --- PHP, über die Linie im Paketnamen ---

  private static void php(
      Bestand.Node b, Bestand.Wissen w, LocalDate heute, Map<String, Bestand.BefundNeu> out) {
    var jeQuelle = new TreeMap<String, List<Bestand.Paket>>();
    for (var p : b.pakete()) {
      if ("dpkg".equals(p.art()) && "php".equals(p.abgleich())) {
        jeQuelle.computeIfAbsent(p.quellpaket(), k -> new ArrayList<>()).add(p);
      }
    }
    for (var e : jeQuelle.entrySet()) {
      var qp = e.getKey();
      // Der PHP-Zweig steckt im Namen des Quellpakets, etwa „8.3“ in „php8.3“.
      var zweig = qp.replaceFirst("^php", "");
      var pakete = e.getValue();
      var upstream =
          pakete.stream()
              .map(p -> DpkgFassung.upstream(p.quellfassung()))
              .min(Fassung::vergleiche)
              .orElse("");
      var namen = namen(pakete);

      if (!w.bekannt("php", zweig)) {
        neu(out, new Bestand.BefundNeu(
            "nicht_erfasst", "php", qp, namen, upstream, "", "", "bestand", "unbekannt", false,
            false,
            "Für PHP "
                + zweig
                + " liegen noch keine Daten von php.net vor.",
            ""));
      } else {
        var sicherheit = new TreeSet<String>(Fassung::vergleiche);
        var verweis = "";
        for (var x : w.eintraege("php", zweig, List.of(qp))) {
          if ("behoben".equals(x.status()) && Fassung.vergleiche(upstream, x.fixFassung()) < 0) {
            sicherheit.add(x.fixFassung());
            verweis = x.verweis();
          }
        }
        if (!sicherheit.isEmpty()) {
          var fix = sicherheit.last();
          var woher =
              Aktualisierung.ohnePaketquelle(qp, b.pakete())
                  ? " Die Paketquelle für PHP fehlt auf diesem Node: apt bietet für PHP "
                      + zweig
                      + " nichts mehr an, auch künftige Fixes nicht."
                  : " PHP aus "
                      + pakete.get(0).herkunft()
                      + " wird von den automatischen Sicherheitsupdates nicht eingespielt.";
          neu(out, new Bestand.BefundNeu(
              "behebbar", "php", qp, namen, upstream, fix, "", "php", "hoch", false, false,
              "Seit "
                  + upstream
                  + " sind diese Sicherheitsfassungen erschienen: "
                  + String.join(", ", sicherheit)
                  + "."
                  + woher,
              verweis));
        }
      }
      lebensende(w, "php", zweig, heute).ifPresent(
          e2 ->
              neu(out, new Bestand.BefundNeu(
                  "lebensende", "php", qp, namen, upstream, "", "", "lebensende", "unbekannt",
                  false, false,
                  "PHP "
                      + zweig
                      + " bekommt seit dem "
                      + DATUM.format(e2)
                      + " keine Sicherheitsupdates mehr.",
                  "https://www.php.net/supported-versions.php")));
    }
  }

  // --- Software außerhalb der Paketverwaltung ---

  private static void fremd(
      Bestand.Node b, Bestand.Wissen w, LocalDate heute, Map<String, Bestand.BefundNeu> out) {
    var mitgebracht = new TreeMap<String, List<Bestand.Paket>>();
    for (var p : b.pakete()) {
      if (!"fremd".equals(p.art())) {
        continue;
      }
      // Mitgebrachte Bibliotheken werden je Ökosystem gesammelt geprüft.
      if (p.mitgebracht()) {
        mitgebracht.computeIfAbsent(p.oekosystem(), k -> new ArrayList<>()).add(p);
        continue;
      }
      switch (p.oekosystem()) {
        case "nodejs" -> nodejs(p, w, heute, out);
        case "packagist" -> packagist(p, w, out);
        case "wildfly" -> wildfly(p, w, heute, out);
        default -> neu(out, new Bestand.BefundNeu(
            "nicht_erfasst", p.gruppe(), p.name(), p.pfad(), p.fassung(), "", "", "bestand",
            "unbekannt", false, false,
            "Für diese Software gibt es keine Schwachstellendaten.", ""));
      }
    }
    for (var e : mitgebracht.entrySet()) {
      mitgebracht(e.getKey(), e.getValue(), b.pakete(), w, out);
    }
  }

  // --- Software, die Kastra mitbringt ---

  // Ökosysteme, für die Schwachstellendaten aus OSV kommen.
  private static final Set<String> OSV = Set.of("packagist", "maven", "go");

  private static void mitgebracht(
      String quelle, List<Bestand.Paket> libs, List<Bestand.Paket> bestand, Bestand.Wissen w,
      Map<String, Bestand.BefundNeu> out) {
    var jeLieferant = new TreeMap<String, List<Bestand.Paket>>();
    for (var p : libs) {
      jeLieferant.computeIfAbsent(p.enthaltenIn(), k -> new ArrayList<>()).add(p);
    }

    if (OSV.contains(quelle) && w.bekannt(quelle, quelle)) {
      // Maven-Fassungen werden ohne ihren Zusatz verglichen.
      var maven = "maven".equals(quelle);
      var eintraege =
          nachPaket(
              w.eintraege(
                  quelle, quelle,
                  libs.stream().map(Bestand.Paket::name).collect(Collectors.toCollection(TreeSet::new))));

      // Ein Befund je Paket, Lieferant und Lücke; darunter alle Fundstellen.
      var stellen = new TreeMap<String, List<Bestand.Paket>>();
      var luecke = new LinkedHashMap<String, Eintrag>();
      for (var p : libs) {
        var fassung = maven ? Fassung.ohneMavenZusatz(p.fassung()) : p.fassung();
        for (var x : eintraege.getOrDefault(p.name(), List.of())) {
          if (Fassung.imBereich(fassung, x.betroffen()) && p.enthaeltEines(x.importe())) {
            var k = p.name() + "\u0000" + p.enthaltenIn() + "\u0000" + x.kennung();
            stellen.computeIfAbsent(k, s -> new ArrayList<>()).add(p);
            luecke.putIfAbsent(k, x);
          }
        }
      }
      for (var e : stellen.entrySet()) {
        var x = luecke.get(e.getKey());
        var ps = e.getValue();
        var p = ps.get(0);

        // Berichtet wird die älteste Fassung der Fundstellen.
        var fassung =
            ps.stream()
                .map(Bestand.Paket::fassung)
                .min((a, c) -> Fassung.vergleiche(Fassung.ohneMavenZusatz(a), Fassung.ohneMavenZusatz(c)))
                .orElse(p.fassung());
        var fix = kleinsterFix(x.fixFassung(), fassung);
        var pfade = ps.stream().map(Bestand.Paket::pfad).distinct().sorted()
            .collect(Collectors.joining(", "));

        // Bei Go wartet der Fix, solange die Quelle des Lieferpakets nichts Neueres anbietet.
        var wartet = !fix.isEmpty() && "go".equals(quelle) && ohneAngebot(p.enthaltenIn(), bestand);
        neu(out, new Bestand.BefundNeu(
            fix.isEmpty() || wartet ? "offen" : "behebbar",
            p.gruppe(), p.name() + " (" + p.enthaltenIn() + ")", pfade,
            fassung, wartet ? "" : fix, x.kennung(), quelle, x.dringlichkeit(), w.kev(x.kennung()),
            false, hinweisMitgebracht(quelle, p, fix, bestand) + eingebaut(ps, x.importe()),
            x.verweis()));
      }
    } else {
      for (var e : jeLieferant.entrySet()) {
        var erste = e.getValue().get(0);
        var n = (int) e.getValue().stream().map(Bestand.Paket::name).distinct().count();
        neu(out, new Bestand.BefundNeu(
            "nicht_erfasst", erste.gruppe(), "daten:" + quelle + ":" + e.getKey(), e.getKey(), "",
            "", "", "bestand", "unbekannt", false, false,
            (n == 1 ? "Für die Bibliothek" : "Für die " + n + " Bibliotheken")
                + ", die "
                + e.getKey()
                + " mitbringt, liegen "
                + (OSV.contains(quelle)
                    ? "noch keine Daten aus OSV vor."
                    : "keine Schwachstellendaten vor."),
            ""));
      }
    }
  }

  /**
   * Ist das Paket installiert und bietet apt dafür keine andere Fassung als die installierte an?
   */
  static boolean ohneAngebot(String paket, List<Bestand.Paket> bestand) {
    var gefunden = false;
    for (var p : bestand) {
      if (paket.isEmpty() || !"dpkg".equals(p.art()) || !paket.equals(p.name())) {
        continue;
      }
      if (p.kandidat() != null && p.kandidat().equals(p.fassung())) {
        gefunden = true;
      } else {
        return false;
      }
    }
    return gefunden;
  }

  /** Nennt die betroffenen Go-Pakete, die alle Fundstellen eingebaut haben. */
  static String eingebaut(List<Bestand.Paket> stellen, String importe) {
    if (importe == null || importe.isBlank()) {
      return "";
    }
    var drin = new TreeSet<String>();
    for (var p : stellen) {
      // null: für diese Fundstelle ist nicht bekannt, welche Pakete eingebaut sind.
      if (p.goPakete() == null) {
        return "";
      }
      var hat = Set.copyOf(List.of(p.goPakete().isBlank() ? new String[0] : p.goPakete().split(" ")));
      for (var i : importe.split(" ")) {
        if (hat.contains(i)) {
          drin.add(i);
        }
      }
    }
    if (drin.isEmpty()) {
      return "";
    }
    return " Betroffen "
        + (drin.size() == 1 ? "ist das Paket " : "sind die Pakete ")
        + String.join(", ", drin)
        + "; das Programm enthält "
        + (drin.size() == 1 ? "es." : "sie.");
  }

  /** Der kleinste Fix, der über der installierten Fassung liegt. */
  static String kleinsterFix(String fixe, String fassung) {
    var fix = "";
    var ist = Fassung.ohneMavenZusatz(fassung);
    for (var f : fixe.split(",")) {
      var g = f.trim();
      if (!g.isEmpty()
          && Fassung.vergleiche(Fassung.ohneMavenZusatz(g), ist) > 0
          && (fix.isEmpty()
              || Fassung.vergleiche(
                      Fassung.ohneMavenZusatz(g), Fassung.ohneMavenZusatz(fix))
                  < 0)) {
        fix = g;
      }
    }
    return fix;
  }

  /** Der Hinweistext zu einer mitgebrachten Bibliothek, je nach Ökosystem. */
  private static String hinweisMitgebracht(String quelle, Bestand.Paket p, String fix, List<Bestand.Paket> bestand) {
    var titel = Bestand.GRUPPEN_TITEL.getOrDefault(p.gruppe(), p.gruppe());
    var bis = fix.isEmpty() ? "Einen Fix gibt es noch nicht." : null;
    return switch (quelle) {
      case "maven" ->
          "Bringt "
              + p.enthaltenIn().replaceFirst("^wildfly-", "WildFly ")
              + " unter modules/ mit. "
              + (bis != null
                  ? bis
                  : "Der Fix kommt mit einer WildFly-Fassung, die "
                      + p.name()
                      + " ab "
                      + fix
                      + " enthält; die Fassung wird unter Laufzeiten › WildFly gewählt.")
              + (p.name().startsWith("?:")
                  ? " Das Jar nennt keine Maven-Gruppe; zugeordnet über den Namen, den OSV nur einer Gruppe kennt."
                  : "");
      case "go" ->
          ("stdlib".equals(p.name())
                  ? "Das Programm ist mit Go " + p.fassung() + " gebaut. "
                  : "Steckt im Programm " + p.pfad() + ". ")
              + "Es gehört zum Paket "
              + p.enthaltenIn()
              + " aus einer Quelle, für die keine Distribution Sicherheitsdaten führt; die automatischen"
              + " Sicherheitsupdates holen es nicht. "
              + (bis != null ? bis : angebot(p, fix, bestand));
      default ->
          "Bringt "
              + titel
              + " mit ("
              + p.pfad()
              + "). Kastra legt diese Fassung fest; "
              + (bis != null
                  ? bis
                  : "der Fix kommt mit einem Kastra-Update, das eine neuere Fassung von "
                      + titel
                      + " einspielt.");
    };
  }

  /** Was die Quelle des Lieferpakets für einen Go-Fix anbietet. */
  private static String angebot(Bestand.Paket p, String fix, List<Bestand.Paket> bestand) {
    var l = Aktualisierung.lieferung(p.enthaltenIn(), bestand);
    if (l.paket() == null) {
      return "Der Fix kommt mit einer neuen Fassung dieses Pakets.";
    }
    if (l.grund() != null) {
      if (!ohneAngebot(p.enthaltenIn(), bestand)) {
        return "Was die Quelle für das Paket anbietet, nennt apt auf diesem Node nicht;"
            + " der Fix kommt mit einer neuen Fassung dieses Pakets.";
      }
      return "Behoben ist die Lücke ab "
          + ("stdlib".equals(p.name()) ? "Go " + fix : fix + " des Moduls")
          + "; die Quelle bietet für das Paket aber noch keine neuere Fassung als "
          + l.paket().fassung()
          + " an. Bis sie eine bringt, gibt es nichts einzuspielen.";
    }
    return "Die Quelle bietet Fassung "
        + l.paket().kandidat()
        + " an (installiert: "
        + l.paket().fassung()
        + "); Aktualisieren spielt sie ein."
        + " Ob sie den Fix enthält, zeigt die Prüfung danach.";
  }

  // --- Node.js: Lücken der Security-WG, Sicherheitsfassungen von nodejs.org und Lebensende ---

  private static void nodejs(
      Bestand.Paket p, Bestand.Wissen w, LocalDate heute, Map<String, Bestand.BefundNeu> out) {
    var fassung = p.fassung();
    var major = Fassung.zweig(fassung, 1);
    var paket = "nodejs-" + major;
    if (fassung.isEmpty()) {
      neu(out, new Bestand.BefundNeu(
          "nicht_erfasst", "nodejs", paket, p.pfad(), "", "", "", "bestand", "unbekannt", false,
          false,
          "Die Fassung von Node.js unter " + p.pfad() + " ist nicht lesbar.", ""));
      return;
    }

    // Der höchste Fix, den die Security-WG für diese Linie nennt.
    var cveFix = "";
    if (!w.bekannt("nodejs", "nodejs")) {
      neu(out, new Bestand.BefundNeu(
          "nicht_erfasst", "nodejs", paket, p.pfad(), fassung, "", "", "bestand", "unbekannt",
          false, false,
          "Für Node.js liegen noch keine Daten der Security-WG vor.", ""));
    } else {
      for (var x : w.eintraege("nodejs", "nodejs", List.of("node"))) {
        if (Fassung.imBereich(fassung, x.betroffen())
            && !Fassung.imBereich(fassung, x.fixFassung())) {
          // Leer, wenn die Linie keine gepatchte Fassung bekommt.
          var fix = patchFuer(x.fixFassung(), major);
          if (!fix.isEmpty() && (cveFix.isEmpty() || Fassung.vergleiche(fix, cveFix) > 0)) {
            cveFix = fix;
          }
          neu(out, new Bestand.BefundNeu(
              fix.isEmpty() ? "offen" : "behebbar", "nodejs", paket, p.pfad(), fassung, fix,
              x.kennung(), "nodejs",
              x.dringlichkeit(), w.kev(x.kennung()), false,
              fix.isEmpty()
                  ? "Für Node.js " + major + " gibt es keine gepatchte Fassung mehr."
                  : "Node.js wird nicht automatisch aktualisiert.",
              x.verweis()));
        }
      }
    }

    sicherheitsfassung(p, w, major, cveFix, out);

    lebensende(w, "nodejs", major, heute).ifPresent(
        e -> neu(out, new Bestand.BefundNeu(
            "lebensende", "nodejs", paket, p.pfad(), fassung, "", "", "lebensende", "unbekannt",
            false, false,
            "Node.js "
                + major
                + " bekommt seit dem "
                + DATUM.format(e)
                + " keine Sicherheitsupdates mehr.",
            "https://nodejs.org/en/about/previous-releases")));
  }

  /**
   * Meldet die neueste Sicherheitsfassung von nodejs.org für diese Linie, wenn sie über den Fix aus
   * den CVE-Daten hinausgeht.
   */
  private static void sicherheitsfassung(
      Bestand.Paket p, Bestand.Wissen w, String major, String cveFix,
      Map<String, Bestand.BefundNeu> out) {
    if (!w.bekannt("nodejsfassungen", major)) {
      return;
    }
    var neuer = new TreeMap<String, Eintrag>(Fassung::vergleiche);
    for (var x : w.eintraege("nodejsfassungen", major, List.of("node"))) {
      if ("behoben".equals(x.status()) && Fassung.vergleiche(p.fassung(), x.fixFassung()) < 0) {
        neuer.put(x.fixFassung(), x);
      }
    }
    if (neuer.isEmpty() || (!cveFix.isEmpty() && Fassung.vergleiche(neuer.lastKey(), cveFix) <= 0)) {
      return; // nichts, oder der CVE-Fix reicht schon so weit
    }
    var x = neuer.lastEntry().getValue();
    var fix = neuer.lastKey();
    neu(out, new Bestand.BefundNeu(
        "behebbar", "nodejs", "nodejs-" + major, p.pfad(), p.fassung(), fix, x.kennung(), "nodejs",
        "hoch", w.kev(x.kennung()), false,
        "nodejs.org führt "
            + String.join(", ", neuer.keySet())
            + " als Sicherheitsfassung"
            + (neuer.size() == 1 ? "" : "en")
            + " für Node.js "
            + major
            + (x.betroffen().isEmpty() ? "" : "; " + fix + " bringt " + x.betroffen() + " mit")
            + ". Die Liste der Security-WG nennt dazu keine CVE, die über "
            + (cveFix.isEmpty() ? p.fassung() : cveFix)
            + " hinausgeht — oft erneuert eine solche Fassung mitgelieferte Bibliotheken wie OpenSSL,"
            + " undici oder npm. Node.js wird nicht automatisch aktualisiert.",
        x.verweis()));
  }

  /** Die erste gepatchte Fassung der Linie {@code major}; leer, wenn es keine gibt. */
  static String patchFuer(String gepatcht, String major) {
    if (gepatcht == null) {
      return "";
    }
    for (var teil : gepatcht.split("\\|\\|")) {
      for (var b : teil.trim().split("\\s+")) {
        var f = b.replaceFirst("^[\\^~>=]+", "");
        if (!f.isEmpty() && Fassung.zweig(f, 1).equals(major) && f.matches("v?[0-9][0-9.]*")) {
          return f;
        }
      }
    }
    return "";
  }

  // --- Composer-Komponenten ---

  private static void packagist(
      Bestand.Paket p, Bestand.Wissen w, Map<String, Bestand.BefundNeu> out) {
    var fassung = p.fassung();
    if (fassung.isEmpty()) {
      neu(out, new Bestand.BefundNeu(
          "nicht_erfasst", p.gruppe(), p.name(), p.pfad(), "", "", "", "bestand", "unbekannt",
          false, false,
          "Die Fassung unter " + p.pfad() + " ist nicht erkennbar und lässt sich deshalb nicht prüfen.",
          ""));
    } else if (!w.bekannt("packagist", "packagist")) {
      neu(out, new Bestand.BefundNeu(
          "nicht_erfasst", p.gruppe(), p.name(), p.pfad(), fassung, "", "", "bestand", "unbekannt",
          false, false,
          "Für " + p.name() + " liegen noch keine Daten aus OSV vor.", ""));
    } else {
      for (var x : w.eintraege("packagist", "packagist", List.of(p.name()))) {
        if (!Fassung.imBereich(fassung, x.betroffen())) {
          continue;
        }
        var fix = "";
        for (var f : x.fixFassung().split(",")) {
          var g = f.trim();
          if (!g.isEmpty()
              && Fassung.vergleiche(g, fassung) > 0
              && (fix.isEmpty() || Fassung.vergleiche(g, fix) < 0)) {
            fix = g;
          }
        }
        var kategorie = fix.isEmpty() ? "offen" : "behebbar";
        neu(out, new Bestand.BefundNeu(
            kategorie, p.gruppe(), p.name(), p.pfad(), fassung, fix, x.kennung(), "packagist",
            x.dringlichkeit(), w.kev(x.kennung()), false,
            "Kastra legt diese Fassung fest; der Fix kommt mit einem Kastra-Update."
                + " Wer die Komponente nicht braucht, schaltet sie bis dahin ab.",
            x.verweis()));
      }
    }
  }

  // --- WildFly: nur das Lebensende der Hauptfassung ---

  private static void wildfly(
      Bestand.Paket p, Bestand.Wissen w, LocalDate heute, Map<String, Bestand.BefundNeu> out) {
    var major = Fassung.zweig(p.fassung(), 1);
    lebensende(w, "wildfly", major, heute).ifPresent(
        e -> neu(out, new Bestand.BefundNeu(
            "lebensende", "wildfly", "wildfly-" + p.fassung(), p.pfad(), p.fassung(), "", "",
            "lebensende", "unbekannt", false, false,
            "WildFly "
                + major
                + " bekommt seit dem "
                + DATUM.format(e)
                + " keine Updates mehr.",
            "https://www.wildfly.org/downloads/")));
  }

  // --- Lebensende der Distribution ---

  private static void lebensendeDistribution(
      Bestand.Node b, Bestand.Wissen w, LocalDate heute, Map<String, Bestand.BefundNeu> out) {
    if (b.versionId().isEmpty() || b.osId().isEmpty()) {
      return;
    }
    var name = "debian".equals(b.osId()) ? "Debian" : "Ubuntu";
    lebensende(w, b.osId(), b.versionId(), heute).ifPresent(
        e -> neu(out, new Bestand.BefundNeu(
            "lebensende", "system", b.osId() + "-" + b.versionId(), "",
            b.versionId(), "", "", "lebensende", "unbekannt", false, false,
            name
                + " "
                + b.versionId()
                + " bekommt seit dem "
                + DATUM.format(e)
                + " keine Sicherheitsupdates mehr. Ein Distributionswechsel ist fällig.",
            "https://endoflife.date/" + b.osId())));
  }

  // --- Lebensende ---

  private static Optional<LocalDate> lebensende(
      Bestand.Wissen w, String produkt, String zweig, LocalDate heute) {
    if (zweig == null || zweig.isEmpty()) {
      return Optional.empty();
    }
    return w.lebensende(produkt, zweig).filter(e -> !e.isAfter(heute));
  }

  // --- Was sich nicht prüfen lässt ---

  private static void nichtErfasst(Bestand.Node b, Map<String, Bestand.BefundNeu> out) {
    // Pakete, die Go-Programme liefern, sind schon über deren Bibliotheken erfasst.
    var ueberGo = new TreeSet<String>();
    for (var p : b.pakete()) {
      if ("go".equals(p.oekosystem()) && p.mitgebracht()) {
        ueberGo.add(p.enthaltenIn());
      }
    }
    // Ein Befund je Herkunft, nicht je Paket.
    var jeHerkunft = new TreeMap<String, List<Bestand.Paket>>();
    for (var p : b.pakete()) {
      if ("dpkg".equals(p.art()) && "keiner".equals(p.abgleich()) && !ueberGo.contains(p.name())) {
        jeHerkunft.computeIfAbsent(p.herkunft().isEmpty() ? "lokal" : p.herkunft(), k -> new ArrayList<>()).add(p);
      }
    }
    for (var e : jeHerkunft.entrySet()) {
      var herkunft = e.getKey();
      var pakete = e.getValue();
      var hinweis = herkunft.equals("lokal")
          ? pakete.size()
              + (pakete.size() == 1 ? " Paket stammt" : " Pakete stammen")
              + " aus keiner Paketquelle (von Hand installiert oder Quelle entfernt). Updates gibt es"
              + " für sie nicht."
          : pakete.size()
              + (pakete.size() == 1 ? " Paket stammt" : " Pakete stammen")
              + " aus der Quelle „" + herkunft + "“, für die keine Schwachstellendaten vorliegen.";
      neu(out, new Bestand.BefundNeu(
          "nicht_erfasst", "system", "herkunft:" + herkunft, namen(pakete), "", "", "", "bestand",
          "unbekannt", false, false, hinweis, ""));
    }
    // Lücken, die die Erhebung selbst meldet.
    for (var l : b.luecken()) {
      neu(out, new Bestand.BefundNeu(
          "nicht_erfasst", "system", l.pfad(), l.unit(), "", "", "", "bestand", "unbekannt", false,
          false,
          l.hinweis().isEmpty()
              ? "Gehört keinem Paket und keiner bekannten Software."
              : l.hinweis(),
          ""));
    }
  }

  // --- Gemeinsames ---

  private static Bestand.BefundNeu befund(
      String kategorie, String gruppe, String paket, String pakete, String fassung, Eintrag x,
      String quelle, Bestand.Wissen w, boolean automatisch, String hinweis) {
    return new Bestand.BefundNeu(
        kategorie,
        gruppe,
        paket,
        pakete,
        fassung,
        !"behebbar".equals(kategorie) && !"pro".equals(kategorie) ? "" : x.fixFassung(),
        x.kennung(),
        quelle,
        x.dringlichkeit(),
        w.kev(x.kennung()),
        automatisch,
        hinweis,
        x.verweis());
  }

  private static void neu(Map<String, Bestand.BefundNeu> out, Bestand.BefundNeu b) {
    out.merge(
        b.schluessel(),
        b,
        (alt, neu) ->
            Eintrag.rang(neu.dringlichkeit()) > Eintrag.rang(alt.dringlichkeit())
                    || (neu.kev() && !alt.kev())
                ? neu
                : alt);
  }

  private static Map<String, List<Eintrag>> nachPaket(List<Eintrag> eintraege) {
    return eintraege.stream().collect(Collectors.groupingBy(Eintrag::paket, TreeMap::new,
        Collectors.toList()));
  }

  private static String aeltesteQuellfassung(List<Bestand.Paket> pakete) {
    return pakete.stream()
        .map(p -> p.quellfassung().isEmpty() ? p.fassung() : p.quellfassung())
        .min(DpkgFassung::vergleiche)
        .orElse("");
  }

  private static String namen(List<Bestand.Paket> pakete) {
    var n = pakete.stream()
        .map(Bestand.Paket::name)
        .distinct()
        .sorted(Comparator.naturalOrder())
        .toList();
    if (n.size() <= 6) {
      return String.join(", ", n);
    }
    return String.join(", ", n.subList(0, 6)) + " und " + (n.size() - 6) + " weitere";
  }

}
