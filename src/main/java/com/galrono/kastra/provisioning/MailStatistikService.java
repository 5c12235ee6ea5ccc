/*
 * Reads mail statistics from every mail-enabled node on a timer and stores them. For each node it
 * stores the hourly counters, spam-filter ratings, single shipments and login attempts. Each read
 * sends the node's last stored charge as "quittung" and saves a new MailStatistikStand per server,
 * holding charge, read time and the queue JSON. Queue backlog alarms are raised and cleared from
 * that queue. Display methods build nested maps for a domain or a node over today, 7 days and 30
 * days. Other methods page through shipments and check action selections. Database work goes
 * through the self proxy so each @Transactional method gets its own transaction, and a per-node
 * lock keeps reads of one node serial.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.AgentRegistry;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.bericht.SicherheitEreignisse;
import com.galrono.kastra.cluster.Leadership;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.MailSendung;
import com.galrono.kastra.domain.MailStatistikStand;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.MailAliasRepository;
import com.galrono.kastra.repo.MailBewertungRepository;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.repo.MailSendungRepository;
import com.galrono.kastra.repo.MailStatistikRepository;
import com.galrono.kastra.repo.MailStatistikStandRepository;
import com.galrono.kastra.repo.MailboxRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.SmtpUserRepository;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Mailstatistik: liest je Tick die Zaehler jedes Mail-Nodes, traegt sie in die eigene
 * Datenbank ein, haelt je Domain und Node die Zeitraeume heute / 7 Tage / 30 Tage bereit
 * und prueft Auswahlen fuer Aktionen auf Sendungen.
 */
@Service
public class MailStatistikService {

    private static final Logger log = LoggerFactory.getLogger(MailStatistikService.class);

    /** Die acht Zaehler, in der Reihenfolge der Spalten der Abfragen. */
    public static final List<String> ZAEHLER = List.of("zugestellt", "zurueckgestellt",
            "unzustellbar", "abgewiesen", "spam", "vorlaeufigAbgewiesen",
            "spamGemeldet", "keinSpamGemeldet");

    /** Aktionen des Spamfilters. */
    public static final List<String> AKTIONEN = List.of("sauber", "vertagt", "spam", "abgelehnt");

    /** Die bekannten Status einer Sendung. */
    public static final List<String> STATUS = List.of("zugestellt", "zurueckgestellt",
            "unzustellbar", "abgewiesen", "spam", "geloescht");

    /** Wie viele Sendungskennungen eine Aktion aufnimmt. "Alle" meldet der Aufrufer leer. */
    public static final int KENNUNGEN_HOECHSTENS = 5000;

    /** Wie lange ein gelesener Stand als frisch gilt. */
    private static final Duration FRISCH = Duration.ofSeconds(60);

    /** Groesse eines Loesch-Stapels. */
    private static final int STAPEL = 5000;

    private final AgentRegistry registry;
    private final ApplyService apply;
    private final ServerRepository servers;
    private final MailDomainRepository domains;
    private final MailboxRepository mailboxes;
    private final MailAliasRepository aliases;
    private final SmtpUserRepository smtpUsers;
    /**
     * Counter rows; not to be confused with the ZAEHLER name list, whose order fixes the counter
     * columns this field's queries return.
     */
    private final MailStatistikRepository zaehler;
    private final MailSendungRepository sendungen;
    private final MailBewertungRepository bewertungen;
    /**
     * One MailStatistikStand per server id: it holds the last charge, the read time and the stored
     * queue JSON that the display and action methods read back.
     */
    private final MailStatistikStandRepository staende;
    private final AlertService alerts;
    private final Leadership leadership;
    private final KastraProperties props;
    private final ObjectProvider<MailStatistikService> self;
    /**
     * Used to parse the node answers in sammeln and the stored queue JSON in the display methods.
     */
    private final ObjectMapper json = new ObjectMapper();

    /** Ein Lesevorgang je Node nach dem anderen; der Tick wartet auf eine belegte Sperre. */
    private final Map<Long, ReentrantLock> sperren = new ConcurrentHashMap<>();
    
    /**
     * Gets the same queue section and hostname after every read, so it can run its own backlog
     * check.
     */
    private final MailArchivService mailArchiv;
    
    /**
     * Receives the login attempts collected in eintragen, one list per read.
     */
    private final SicherheitEreignisse sicherheit;

    public MailStatistikService(AgentRegistry registry, ApplyService apply, ServerRepository servers,
                                MailDomainRepository domains, MailboxRepository mailboxes, MailAliasRepository aliases,
                                SmtpUserRepository smtpUsers, MailStatistikRepository zaehler, MailSendungRepository sendungen,
                                MailBewertungRepository bewertungen,
                                MailStatistikStandRepository staende, AlertService alerts,
                                Leadership leadership, KastraProperties props,
                                ObjectProvider<MailStatistikService> self,
                                MailArchivService mailArchiv,
                                SicherheitEreignisse sicherheit ) {
    	this.mailArchiv = mailArchiv;
    	this.sicherheit = sicherheit;
        this.bewertungen = bewertungen;
        this.registry = registry;
        this.apply = apply;
        this.servers = servers;
        this.domains = domains;
        this.mailboxes = mailboxes;
        this.aliases = aliases;
        this.smtpUsers = smtpUsers;
        this.zaehler = zaehler;
        this.sendungen = sendungen;
        this.staende = staende;
        this.alerts = alerts;
        this.leadership = leadership;
        this.props = props;
        this.self = self;
    }

    // ---- Sammeln --------------------------------------------------------------------

    /** Zeitplan: liest nur die Mail-Nodes und nur die, die online sind. Der Leader tut das. */
    @Scheduled(cron = "20 */5 * * * *")
    public void sammelnAlle() {
        // Every instance runs this schedule; without the leadership check each one would query
        // every node.
        if (!leadership.istFuehrung()) return;
        // The node list is fetched in its own read-only transaction before the loop, so no
        // transaction stays open while nodes answer.
        for (Long serverId : self.getObject().mailNodes()) {
            // Offline nodes are skipped quietly; they are read on the first tick after they come
            // back online.
            if (!registry.isOnline(serverId)) continue;
            // Failures are caught per node, so one broken node does not stop the others in the
            // same tick.
            try {
                sammeln(serverId);
            } catch (RuntimeException e) {
                log.warn("Mailstatistik von Node {} nicht gelesen: {}", serverId, e.toString());
            }
        }
    }

    /** Die IDs der Server mit eingeschalteter Mail. */
    @Transactional(readOnly = true)
    public List<Long> mailNodes() {
        // Loads all servers and filters them in memory on the mail flag.
        return servers.findAll().stream().filter(Server::isMailEnabled).map(Server::getId).toList();
    }

    /**
     * Liest den Stand eines Nodes neu, wenn er nicht schon innerhalb von {@link #FRISCH}
     * gelesen wurde.
     */
    public void aktualisieren(long serverId) {
        Instant zuletzt = self.getObject().gelesenAm(serverId);
        // A null time means the node was never read, so it is read now. Otherwise the read is
        // skipped when less than 60 seconds have passed: read 40 s ago means no call, read 75 s
        // ago means a new call.
        if (zuletzt != null && zuletzt.isAfter(Instant.now().minus(FRISCH))) return;
        sammeln(serverId);
    }

    /** Wann der Stand dieses Nodes zuletzt gelesen wurde, oder null. */
    @Transactional(readOnly = true)
    public Instant gelesenAm(long serverId) {
        return staende.findById(serverId).map(MailStatistikStand::getGelesenAm).orElse(null);
    }

    /**
     * Liest die Statistik eines Nodes, traegt sie ein und prueft die Warteschlange auf Stau.
     * Je Node laeuft nur ein Lesevorgang zugleich; die Datenbankzugriffe laufen in eigenen
     * Transaktionen ueber {@code self}.
     */
    public void sammeln(long serverId) {
        // One lock per server id, created on first use and reused afterwards. Different nodes can
        // be read at the same time.
        ReentrantLock sperre = sperren.computeIfAbsent(serverId, k -> new ReentrantLock());
        // Unlike the freshness check in aktualisieren, this blocks until a running read of the
        // same node ends.
        sperre.lock();
        try {
            // Hat ein anderer Leser den Stand eben erst gelesen, ist nichts zu tun.
            Instant zuletzt = self.getObject().gelesenAm(serverId);
            // A caller that waited on the lock usually finds that the previous holder has just
            // stored a fresh stand. With a stand read within the last 5 seconds it returns without
            // asking the node again, which also covers a tick and nachAktion meeting on one node.
            if (zuletzt != null && zuletzt.isAfter(Instant.now().minusSeconds(5))) return;
            // Empty before the first read of this node; the value is sent to the node unchanged.
            String quittung = self.getObject().quittung(serverId);
            // The command result's payload bytes are decoded as UTF-8 before parsing.
            String payload = apply.run(serverId, CommandType.COMMAND_MAIL_STATISTIK,
                            Map.of("quittung", quittung), 360)
                    .getPayload().toString(StandardCharsets.UTF_8);
            JsonNode antwort;
            try {
                // An empty payload becomes an empty object. Every path() below then finds nothing,
                // so no rows are added, but the stand is still written with an empty charge.
                antwort = json.readTree(payload.isEmpty() ? "{}" : payload);
            } catch (Exception e) {
                // An unparseable answer stores nothing and leaves the read time unchanged, so the
                // next tick or call tries again. The raw payload travels as the error detail.
                throw KastraException.of(ErrorCode.MAIL_STATISTIK_FAILED,
                        "Die Antwort des Nodes zur Mailstatistik war nicht lesbar.").detail(payload);
            }
            // Rows and stand are written in one transaction, which ends before the backlog checks
            // run. Those checks use the parsed answer, not the stored copy.
            self.getObject().eintragen(serverId, antwort);
            // Stau pruefen, fuer die Statistik und fuer das Mailarchiv.
            stauPruefen(serverId, antwort.path("warteschlange"));
            mailArchiv.stauPruefen(serverId, self.getObject().hostname(serverId),
                    antwort.path("warteschlange"));
        } finally {
            // Released in finally, so an exception from the node call or the storing does not
            // leave the node locked for every later read.
            sperre.unlock();
        }
    }

    /** Die zuletzt gemeldete Charge des Nodes, leer, wenn noch nichts gelesen wurde. */
    @Transactional(readOnly = true)
    public String quittung(long serverId) {
        // The empty string stands for "nothing read yet" and is what sammeln sends on a node's
        // first read.
        return staende.findById(serverId).map(MailStatistikStand::getCharge).orElse("");
    }

    /** Traegt Zeilen und Bewertungen ein und schreibt Charge und Warteschlange fort. */
    @Transactional
    public void eintragen(long serverId, JsonNode antwort) {
        // Only this server's domains, keyed by lower-case name. A row naming a domain of another
        // server or an unknown one gets a null domain id and an empty address.
        Map<String, MailDomain> jeName = new HashMap<>();
        for (MailDomain d : domains.findByServerId(serverId)) {
            jeName.put(d.getName().toLowerCase(), d);
        }
        // A missing array is a missing node in Jackson, so the loop simply runs zero times.
        for (JsonNode z : antwort.path("zaehler")) {
            Instant stunde;
            // A missing hour gives "" from asText, which Instant.parse rejects, so such rows are
            // dropped without a log entry.
            try { stunde = Instant.parse(z.path("stunde").asText()); }
            catch (RuntimeException e) { continue; }
            MailDomain d = jeName.get(z.path("domain").asText().toLowerCase());
            // Any value other than exactly "ausgang", missing ones included, counts as incoming.
            String richtung = "ausgang".equals(z.path("richtung").asText()) ? "ausgang" : "eingang";
            // The address is only kept for a known domain, cut to 320 characters.
            String adresse = d == null ? "" : kuerzen(z.path("adresse").asText(), 320);
            // The eight counters are passed in ZAEHLER order; a missing or non-numeric field
            // counts as 0 through asInt.
            zaehler.addieren(serverId, d == null ? null : d.getId(), adresse, richtung, stunde,
                    z.path("zugestellt").asInt(), z.path("zurueckgestellt").asInt(),
                    z.path("unzustellbar").asInt(), z.path("abgewiesen").asInt(), z.path("spam").asInt(),
                    z.path("vorlaeufigAbgewiesen").asInt(),
                    z.path("spamGemeldet").asInt(), z.path("keinSpamGemeldet").asInt());
        }
        // Die Bewertungen des Spamfilters; Unbekanntes wird uebersprungen.
        for (JsonNode b : antwort.path("bewertungen")) {
            Instant zeit;
            try { zeit = Instant.parse(b.path("zeit").asText()); }
            catch (RuntimeException e) { continue; }
            String aktion = b.path("aktion").asText();
            String kennung = kuerzen(b.path("kennung").asText(), 32);
            // A rating is dropped when its action is not in AKTIONEN, its identifier is empty
            // after cutting to 32 characters, or the points are not a JSON number. A text such as
            // "4.5" is dropped too.
            if (!AKTIONEN.contains(aktion) || kennung.isEmpty() || !b.path("punkte").isNumber()) continue;
            MailDomain d = jeName.get(b.path("domain").asText().toLowerCase());
            String richtung = "ausgang".equals(b.path("richtung").asText()) ? "ausgang" : "eingang";
            bewertungen.eintragen(serverId, d == null ? null : d.getId(), zeit, kennung,
                    d == null ? "" : kuerzen(b.path("adresse").asText(), 320), richtung,
                    b.path("punkte").asDouble(), aktion);
        }
        // Die einzelnen Sendungen; Zeilen mit unbekanntem Status werden uebersprungen.
        for (JsonNode e : antwort.path("ereignisse")) {
            Instant zeit;
            try { zeit = Instant.parse(e.path("zeit").asText()); }
            catch (RuntimeException ex) { continue; }
            String status = e.path("status").asText();
            // The empty status of a missing field is not in STATUS, so such rows are dropped as
            // well.
            if (!STATUS.contains(status)) continue;
            // Eine Zeile ohne Gegenstelle, deren ganze Sendung schon eingetragen ist, wird uebersprungen.
            String kennung = kuerzen(e.path("kennung").asText(), 32);
            String gegenstelle = kuerzen(e.path("gegenstelle").asText(), 320);
            String dsn = kuerzen(e.path("dsn").asText(), 16);
            String grund = kuerzen(e.path("grund").asText(), 1000);
            // ganzeSendung is only called when an identifier is present and the counterpart is
            // empty; the row is dropped when it reports more than zero.
            if (!kennung.isEmpty() && gegenstelle.isEmpty()
                    && sendungen.ganzeSendung(serverId, kennung, status, dsn, grund, zeit) > 0) continue;
            MailDomain d = jeName.get(e.path("domain").asText().toLowerCase());
            String richtung = "ausgang".equals(e.path("richtung").asText()) ? "ausgang" : "eingang";
            // Rows without a known domain are stored with a null domain id and an empty address.
            sendungen.eintragen(serverId, d == null ? null : d.getId(), kennung, richtung,
                    d == null ? "" : kuerzen(e.path("adresse").asText(), 320),
                    gegenstelle, status,
                    // nur eine zurueckgestellte Meldung zaehlt als Versuch
                    "zurueckgestellt".equals(status) ? 1 : 0,
                    dsn, grund, zeit);
        }
        // Anmeldeversuche am Mailserver gehen an die Sicherheitsereignisse.
        List<SicherheitEreignisse.Ereignis> versuche = new ArrayList<>();
        // Attempts are collected first and handed over in one call per read, even when the list is
        // empty.
        for (JsonNode a : antwort.path("anmeldungen")) {
            Instant stunde;
            try { stunde = Instant.parse(a.path("stunde").asText()); }
            catch (RuntimeException e) { continue; }
            // The route defaults to "imap" and the count to 1 when the node leaves them out.
            versuche.add(new SicherheitEreignisse.Ereignis(stunde, "mail", "anmeldung",
                    "mail/" + a.path("weg").asText("imap"), a.path("adresse").asText(),
                    "", "postfach", a.path("benutzer").asText(),
                    a.path("anzahl").asLong(1), "gezaehlt", null, a.path("zeile").asText()));
        }
        // Runs inside this method's transaction, after counters, ratings and shipments.
        sicherheit.eintragen(serverId, versuche);
        // The first read of a server creates its stand with only the server id set; the fields are
        // filled below.
        MailStatistikStand stand = staende.findById(serverId).orElseGet(() -> {
            MailStatistikStand s = new MailStatistikStand();
            s.setServerId(serverId);
            return s;
        });
        // Charge capped at 64 characters, source at 16. A missing charge is stored as "", which
        // the next read sends back.
        stand.setCharge(kuerzen(antwort.path("charge").asText(), 64));
        stand.setQuelle(kuerzen(antwort.path("quelle").asText(), 16));
        // This time is what the 60-second check in aktualisieren and the 5-second check in sammeln
        // compare against.
        stand.setGelesenAm(Instant.now());
        JsonNode w = antwort.path("warteschlange");
        // Anything but a JSON object is stored as "{}", so later readers always find an object to
        // parse.
        stand.setWarteschlange(w.isObject() ? w.toString() : "{}");
        staende.save(stand);
    }

    /**
     * Meldet einen Stau der Warteschlange als Alarm, wenn noch keiner offen ist, und gibt
     * Entwarnung, wenn der Stau vorbei ist.
     */
    void stauPruefen(long serverId, JsonNode warteschlange) {
        // Without a queue object nothing happens: no new alarm, and an open one is not cleared
        // either.
        if (!warteschlange.isObject()) return;
        KastraProperties.MailStatistik mp = props.getMailStatistik();
        JsonNode gesamt = warteschlange.path("gesamt");
        // Both values are only needed for the alarm text; istStau derives them again.
        int wartend = stauWartend(gesamt);
        long alter = stauAlter(gesamt);
        boolean stau = istStau(gesamt, mp.getStauAnzahl(), mp.getStauAlterStunden());
        // One key per server, so every node has its own backlog alarm.
        String schluessel = "MAIL_QUEUE_STAU:" + serverId;
        // An alarm is only raised while none is open and only cleared while one is, so repeated
        // ticks of the same state do nothing.
        boolean offen = alerts.istOffen(schluessel);
        String hostname = self.getObject().hostname(serverId);
        if (stau && !offen) {
            alerts.alarm("MAIL_QUEUE_STAU", "warning", schluessel,
                    "Mail staut sich auf " + hostname,
                    stauText(warteschlange, wartend, alter));
        } else if (!stau && offen) {
            alerts.entwarnung("MAIL_QUEUE_STAU", schluessel,
                    "Warteschlange auf " + hostname + " wieder im üblichen Rahmen");
        }
    }

    /** Stau = zu viele wartende Sendungen ODER eine zu alte. Leere Schlangen stauen nicht. */
    static boolean istStau(JsonNode gesamt, int schwelleAnzahl, int schwelleAlterStunden) {
        int wartend = stauWartend(gesamt);
        long alter = stauAlter(gesamt);
        // Example with a count threshold of 100 and 24 hours: 120 waiting is a backlog. So are 3
        // waiting when the oldest is 90000 s old, since 24 × 3600 = 86400. With 0 waiting, no age
        // makes a backlog.
        return wartend >= schwelleAnzahl
                || (wartend > 0 && alter >= schwelleAlterStunden * 3600L);
    }

    /**
     * Die wartenden Sendungen: aktive und zurueckgestellte, ohne die, die auf ein volles
     * Postfach warten.
     */
    static int stauWartend(JsonNode teil) {
        // Never below zero: 4 active plus 10 deferred minus 20 for full mailboxes gives -6, which
        // becomes 0.
        return Math.max(0, teil.path("aktiv").asInt() + teil.path("zurueckgestellt").asInt()
                - teil.path("postfachVoll").asInt());
    }

    /** Das Alter der aeltesten Stausendung in Sekunden, ersatzweise aeltesteSekunden. */
    static long stauAlter(JsonNode teil) {
        // The field is chosen by presence, so an aeltesteStauSekunden of 0 wins over a larger
        // aeltesteSekunden. With neither field the age is 0.
        return teil.has("aeltesteStauSekunden")
                ? teil.path("aeltesteStauSekunden").asLong()
                : teil.path("aeltesteSekunden").asLong();
    }

    /** Der Name, unter dem ein Node in Alarm und Listen vorkommt. */
    @Transactional(readOnly = true)
    public String hostname(long serverId) {
        // A server that no longer exists shows as "Node " plus its id, for example "Node 7".
        return servers.findById(serverId).map(Server::getHostname).orElse("Node " + serverId);
    }

    /** Text des Stau-Alarms: Anzahl, Alter und die drei Domains mit den meisten wartenden Sendungen. */
    static String stauText(JsonNode warteschlange, int wartend, long alterSekunden) {
        List<Map.Entry<String, Integer>> liste = new ArrayList<>();
        // Each domain entry of the queue is counted the same way as the total, full mailboxes
        // excluded.
        warteschlange.path("domains").fields().forEachRemaining(e ->
                liste.add(Map.entry(e.getKey(), stauWartend(e.getValue()))));
        // Largest counts first; List.sort is stable, so equal counts keep the queue's own order.
        liste.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
        StringBuilder sb = new StringBuilder();
        // The hours are cut down by integer division: 5399 seconds show as 1 hour.
        sb.append(wartend).append(wartend == 1 ? " Sendung wartet" : " Sendungen warten")
          .append(", die älteste seit ").append(alterSekunden / 3600).append(" Stunden.");
        int n = 0;
        for (Map.Entry<String, Integer> e : liste) {
            // Entries 0, 1 and 2 are appended and the fourth check stops. The loop also stops at
            // the first zero, and since the list is sorted, all entries after it are zero as well.
            if (n++ == 3 || e.getValue() == 0) break;
            sb.append("\n").append(e.getKey()).append(": ").append(e.getValue());
        }
        // Sendungen an volle Postfaecher werden erwaehnt, aber nicht mitgezaehlt.
        int voll = warteschlange.path("gesamt").path("postfachVoll").asInt();
        if (voll > 0) {
            sb.append("\nNicht mitgezählt: ").append(voll)
              .append(voll == 1 ? " Sendung, die auf ein volles Postfach beim Empfänger wartet."
                      : " Sendungen, die auf ein volles Postfach beim Empfänger warten.");
        }
        return sb.toString();
    }

    // ---- Aufraeumen -----------------------------------------------------------------

    /**
     * Loescht Zaehler, Sendungen und Bewertungen ausserhalb der Aufbewahrung, stapelweise.
     * Nur die Fuehrung tut das.
     */
    @Scheduled(cron = "0 53 3 * * *")
    public void aufraeumen() {
        // Only the leader deletes, like in sammelnAlle.
        if (!leadership.istFuehrung()) return;
        KastraProperties.MailStatistik mp = props.getMailStatistik();
        // Counters use the longer retention; shipments and ratings share the second limit.
        Instant zaehlerGrenze = Instant.now().minus(Duration.ofDays(mp.getAufbewahrungTage()));
        Instant fehlGrenze = Instant.now().minus(Duration.ofDays(mp.getSendungenTage()));
        int weg = 0, n;
        // Each batch runs in its own transaction through self. A batch that deletes fewer than
        // STAPEL rows ends the loop. Example: 12000 old rows give 5000, 5000, 2000. With exactly
        // 10000 a third call deletes 0 and stops.
        do { n = self.getObject().stapelLoeschen(zaehlerGrenze, true); weg += n; } while (n == STAPEL);
        do { n = self.getObject().stapelLoeschen(fehlGrenze, false); weg += n; } while (n == STAPEL);
        do { n = self.getObject().bewertungenLoeschen(fehlGrenze); weg += n; } while (n == STAPEL);
        if (weg > 0) log.info("Mailstatistik: {} Zeile(n) ausserhalb der Aufbewahrung entfernt", weg);
    }

    /** Loescht einen Stapel aelterer Zeilen, aus den Zaehlern oder aus den Sendungen. */
    @Transactional
    public int stapelLoeschen(Instant vor, boolean zaehlerTabelle) {
        // The flag picks the table; both repositories get the same cut-off time and batch size.
        return zaehlerTabelle ? zaehler.loescheAeltereAls(vor, STAPEL) : sendungen.loescheAeltereAls(vor, STAPEL);
    }

    /** Loescht einen Stapel aelterer Bewertungen. */
    @Transactional
    public int bewertungenLoeschen(Instant vor) {
        return bewertungen.loescheAeltereAls(vor, STAPEL);
    }

    // ---- Anzeigen -------------------------------------------------------------------

    /** Wann "heute", "7 Tage" und "30 Tage" anfangen. */
    record Grenzen(Instant heute, Instant tage7, Instant tage30) {

        /**
         * "heute" beginnt um Mitternacht in der Zeitzone des Aufrufers; 7 und 30 Tage
         * rechnen von jetzt zurueck, auf die volle Stunde abgerundet.
         */
        static Grenzen ab(Instant jetzt, ZoneId zone) {
            // Only "heute" uses the zone: it is local midnight turned back into an instant. The
            // other two are cut to whole UTC hours: 14:37:12 now gives a 7-day bound at 14:00:00
            // seven days earlier.
            return new Grenzen(
                    jetzt.atZone(zone).truncatedTo(ChronoUnit.DAYS).toInstant(),
                    jetzt.minus(Duration.ofDays(7)).truncatedTo(ChronoUnit.HOURS),
                    jetzt.minus(Duration.ofDays(30)).truncatedTo(ChronoUnit.HOURS));
        }
    }

    /** Alles, was eine Domain zeigt: Zeitraeume, Adressen, Tage, Warteschlange und Spamfilter. */
    @Transactional(readOnly = true)
    public Map<String, Object> fuerDomain(long domainId, ZoneId zone) {
        // An unknown id fails with NOT_FOUND before any statistics query runs.
        MailDomain domain = domains.findById(domainId).orElseThrow(() ->
                KastraException.of(ErrorCode.NOT_FOUND, "Diese Maildomain gibt es nicht."));
        Instant jetzt = Instant.now();
        Grenzen g = Grenzen.ab(jetzt, zone);

        // Die Art jeder bekannten Adresse; Adressen, die es nicht mehr gibt, gelten als geloescht.
        Map<String, String> arten = new HashMap<>();
        // The lower-case name builds the address keys below and selects this domain's section of
        // the stored queue.
        String name = domain.getName().toLowerCase();
        // Mailboxes use put and the later kinds use putIfAbsent. An address that is both mailbox
        // and alias shows as "postfach", and alias wins over a send-only account.
        mailboxes.findByMailDomainIdOrderByLocalPart(domainId)
                .forEach(m -> arten.put((m.getLocalPart() + "@" + name).toLowerCase(), "postfach"));
        aliases.findByMailDomainIdOrderBySource(domainId).forEach(a -> {
            // Ohne "@" ist die Quelle des Alias um die Domain zu ergaenzen.
            String quelle = a.getSource().contains("@") ? a.getSource()
                    : a.getSource() + "@" + name;
            arten.putIfAbsent(quelle.toLowerCase(), "weiterleitung");
        });
        smtpUsers.findByMailDomainIdOrderByUsername(domainId)
                .forEach(u -> arten.putIfAbsent(u.getUsername().toLowerCase(), "versandzugang"));

        // Eine Abfrage liefert die Abschnitte aller Adressen.
        Zeitraeume summe = new Zeitraeume();
        Map<String, Zeitraeume> jeAdresse = new LinkedHashMap<>();
        // Each row carries the address, the direction, a section 0 to 2 and the eight counters.
        // The same row feeds both the domain total and its address.
        for (Object[] r : zaehler.abschnitteJeAdresse(domainId, g.heute(), g.tage7(), g.tage30())) {
            String adresse = (String) r[0];
            summe.dazu(r);
            jeAdresse.computeIfAbsent(adresse, k -> new Zeitraeume()).dazu(r);
        }
        List<Map<String, Object>> adressen = new ArrayList<>();
        jeAdresse.forEach((adresse, z) -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("adresse", adresse);
            // The empty address of rows without a known domain shows as "unbekannt". Addresses
            // that are in no list of the domain show as "geloescht".
            m.put("art", adresse.isEmpty() ? "unbekannt" : arten.getOrDefault(adresse, "geloescht"));
            m.putAll(z.alsMap());
            adressen.add(m);
        });
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("domainId", domainId);
        out.put("domain", domain.getName());
        // A domain without a server gets no stand. The read time is then null, the queue holds
        // zeros, and the spam filter is queried with server id 0.
        Long serverId = domain.getServer() == null ? null : domain.getServer().getId();
        MailStatistikStand stand = serverId == null ? null
                : staende.findById(serverId).orElse(null);
        out.put("gelesenAm", stand == null ? null : stand.getGelesenAm().toString());
        out.put("zeitraeume", summe.alsMap());
        // The zone is passed by its id string. The 30-day bound limits the rows, and tage fills in
        // the days without rows.
        out.put("tage", tage(zaehler.tageDerDomain(domainId, zone.getId(), g.tage30()), jetzt, zone));
        out.put("adressen", adressen);
        out.put("warteschlange", warteschlangeAus(stand, name));
        // Der Spamfilter mit denselben Grenzen, samt den Schwellen des Servers.
        out.put("spamfilter", spamfilter(domainId, serverId == null ? 0L : serverId, domain.getServer(), g));
        return out;
    }

    /** Alles, was ein Node zeigt; die Domains mit den meisten gescheiterten Sendungen zuerst. */
    @Transactional(readOnly = true)
    public Map<String, Object> fuerNode(long serverId, ZoneId zone) {
        Server server = servers.findById(serverId).orElseThrow(() ->
                KastraException.of(ErrorCode.NOT_FOUND, "Diesen Node gibt es nicht."));
        Instant jetzt = Instant.now();
        Grenzen g = Grenzen.ab(jetzt, zone);

        // Die Namen der Domains des Nodes; geloeschte Domains haben keinen mehr.
        Map<Long, String> namen = new HashMap<>();
        // Only domains now on this node get names; rows of deleted or moved domains keep their id
        // but show no name.
        domains.findByServerId(serverId).forEach(d -> namen.put(d.getId(), d.getName()));
        // Eine Abfrage liefert die Abschnitte aller Domains.
        Zeitraeume summe = new Zeitraeume();
        Map<Long, Zeitraeume> jeDomain = new LinkedHashMap<>();
        for (Object[] r : zaehler.abschnitteJeDomain(serverId, g.heute(), g.tage7(), g.tage30())) {
            // Rows without a domain carry null and are grouped under the null key, which
            // LinkedHashMap allows.
            Long id = r[0] == null ? null : ((Number) r[0]).longValue();
            summe.dazu(r);
            jeDomain.computeIfAbsent(id, k -> new Zeitraeume()).dazu(r);
        }
        // Sortiert nach den gescheiterten Sendungen der 30 Tage.
        List<Map<String, Object>> liste = new ArrayList<>();
        jeDomain.forEach((id, z) -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("domainId", id);
            m.put("domain", id == null ? null : namen.get(id));
            m.putAll(z.alsMap());
            // Index 2 is the 30-day window; the value is used only for sorting and display.
            m.put("gescheitert30", z.gescheitert(2));
            liste.add(m);
        });
        // Largest 30-day failure count first; the sort is stable, so ties keep query order.
        liste.sort(Comparator.<Map<String, Object>>comparingLong(m -> (Long) m.get("gescheitert30")).reversed());
        MailStatistikStand stand = staende.findById(serverId).orElse(null);
        KastraProperties.MailStatistik mp = props.getMailStatistik();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("serverId", serverId);
        out.put("hostname", server.getHostname());
        out.put("gelesenAm", stand == null ? null : stand.getGelesenAm().toString());
        out.put("quelle", stand == null ? "" : stand.getQuelle());
        out.put("zeitraeume", summe.alsMap());
        out.put("tage", tage(zaehler.tageDesNodes(serverId, zone.getId(), g.tage30()), jetzt, zone));
        out.put("domains", liste);
        // A null domain selects the node-wide "gesamt" section of the queue.
        out.put("warteschlange", warteschlangeAus(stand, null));
        // Ob ein Stau-Alarm offen ist, und seine Schwellen.
        out.put("stau", Map.of("offen", alerts.istOffen("MAIL_QUEUE_STAU:" + serverId),
                "schwelleAnzahl", mp.getStauAnzahl(),
                "schwelleAlterStunden", mp.getStauAlterStunden()));
        // Domain id 0 is passed with the real server id, so the spam figures cover the node.
        out.put("spamfilter", spamfilter(0, serverId, server, g));
        return out;
    }

    /**
     * Aktionen und Punkteverteilung des Spamfilters je Zeitraum, dazu die Schwellen des Servers.
     */
    private Map<String, Object> spamfilter(long domainId, long serverId, Server server, Grenzen g) {
        SpamZahlen z = new SpamZahlen();
        bewertungen.aktionen(domainId, serverId, g.heute(), g.tage7(), g.tage30()).forEach(z::aktion);
        bewertungen.verteilung(domainId, serverId, g.heute(), g.tage7(), g.tage30()).forEach(z::stufe);
        Map<String, Object> out = z.alsMap();
        Map<String, Object> schwellen = new LinkedHashMap<>();
        // Without a server all three thresholds are null rather than missing.
        schwellen.put("greylist", server == null ? null : server.getSpamGreylist());
        schwellen.put("junk", server == null ? null : server.getSpamJunk());
        schwellen.put("reject", server == null ? null : server.getSpamReject());
        out.put("schwellen", schwellen);
        return out;
    }

    /**
     * zeitraum is heute, tage7 or tage30, with null or "" meaning tage30. The page number is
     * zero-based. The page size is clamped to 1 to 200. With wartend set, only identifiers in the
     * stored queue are listed.
     */
    public record SendungsFilter(String zeitraum, String status, String richtung, String adresse,
                                 boolean wartend, int seite, int groesse) {}

    /** Die Sendungen einer Domain, in Seiten von hoechstens 200. */
    @Transactional(readOnly = true)
    public Map<String, Object> sendungenDerDomain(long domainId, SendungsFilter filter, ZoneId zone) {
        MailDomain domain = domains.findById(domainId).orElseThrow(() ->
                KastraException.of(ErrorCode.NOT_FOUND, "Diese Maildomain gibt es nicht."));
        // Wartende Kennungen kommen aus der gespeicherten Warteschlange des Nodes.
        Long serverId = domain.getServer() == null ? null : domain.getServer().getId();
        MailStatistikStand stand = serverId == null ? null : staende.findById(serverId).orElse(null);
        // Only the identifiers in this domain's queue section, looked up by lower-case name.
        Set<String> wartend = kennungenAus(stand, domain.getName().toLowerCase());
        // Mode 1 fixes the domain. Server id 0 and an empty name map are passed, since the names
        // are only used when no domain is fixed.
        return sendungen(1, domainId, 0, filter, zone, wartend, Map.of());
    }

    /**
     * Die Sendungen eines Nodes, auf Wunsch nur die einer Domain (ihre ID) oder nur die
     * ohne Domain ("ohne").
     */
    @Transactional(readOnly = true)
    public Map<String, Object> sendungenDesNodes(long serverId, String domain, SendungsFilter filter,
                                                 ZoneId zone) {
        // Only checks that the node exists; the server itself is not used further.
        servers.findById(serverId).orElseThrow(() ->
                KastraException.of(ErrorCode.NOT_FOUND, "Diesen Node gibt es nicht."));
        // Mode 0 lists all shipments of the node, 1 those of one domain id, 2 those without a
        // domain.
        int modus = 0;
        long domainId = 0;
        // Null or blank means mode 0. Only the exact lower-case "ohne" selects mode 2.
        String d = domain == null ? "" : domain.trim();
        if ("ohne".equals(d)) {
            modus = 2;
        } else if (!d.isEmpty()) {
            try {
                domainId = Long.parseLong(d);
                modus = 1;
            } catch (NumberFormatException e) {
                // Ein unlesbarer Filter ist kein "alle": es wird nicht stillschweigend geöffnet.
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "\"" + d + "\" ist keine Maildomain. Es wurde nichts gefiltert.")
                        .hint("Erwartet wird die ID einer Maildomain oder \"ohne\".");
            }
        }
        // Domainnamen fuer die Anzeige; die Tabelle kennt nur die IDs.
        Map<Long, String> namen = new HashMap<>();
        // Names of all domains, not only this node's, so rows whose domain has moved still get a
        // name.
        domains.findAll().forEach(m -> namen.put(m.getId(), m.getName()));
        MailStatistikStand stand = staende.findById(serverId).orElse(null);
        // Queued identifiers come from the node-wide section, whatever domain filter is set.
        return sendungen(modus, domainId, serverId, filter, zone, kennungenAus(stand, null), namen);
    }

    /** Eine Seite Sendungen nach Filter, dazu die Gesamtzahl und die Zahl der wartenden Kennungen. */
    private Map<String, Object> sendungen(int domainModus, long domainId, long serverId, SendungsFilter f,
                                          ZoneId zone, Set<String> wartend,
                                          Map<Long, String> namen) {
        // Every case computes "now" itself; an unknown value fails before any query runs.
        Instant ab = switch (f.zeitraum() == null ? "" : f.zeitraum()) {
            case "heute" -> Grenzen.ab(Instant.now(), zone).heute();
            case "tage7" -> Grenzen.ab(Instant.now(), zone).tage7();
            case "tage30", "" -> Grenzen.ab(Instant.now(), zone).tage30();
            default -> throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Der Zeitraum \"" + f.zeitraum() + "\" ist nicht bekannt.")
                    .hint("Möglich sind heute, tage7 und tage30.");
        };
        String status = f.status() == null ? "" : f.status().trim();
        // "gescheitert" is no stored status: it clears the status filter and sets a separate flag
        // instead.
        boolean gescheitert = "gescheitert".equals(status);
        if (gescheitert) status = "";
        else if (!status.isEmpty() && !STATUS.contains(status)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Der Status \"" + status + "\" ist nicht bekannt.")
                    .hint("Möglich sind zugestellt, zurueckgestellt, unzustellbar, abgewiesen, spam, geloescht und gescheitert.");
        }
        String richtung = f.richtung() == null ? "" : f.richtung().trim();
        if (!richtung.isEmpty() && !"eingang".equals(richtung) && !"ausgang".equals(richtung)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Die Richtung \"" + richtung + "\" ist nicht bekannt.")
                    .hint("Möglich sind eingang und ausgang.");
        }
        // Trimmed and lower-cased before it reaches the query.
        String adresse = f.adresse() == null ? "" : f.adresse().trim().toLowerCase();

        List<Map<String, Object>> liste = new ArrayList<>();
        long gesamt = 0;
        // With wartend requested but an empty queue, no query runs: the result is an empty list
        // with total 0.
        if (!f.wartend() || !wartend.isEmpty()) {
            // Without the wartend flag, a one-element list holding "" is passed in place of the
            // queued identifiers, together with wartend false.
            Collection<String> kennungen = f.wartend() ? wartend : List.of("");
            // A negative page becomes 0; size 0 becomes 1 and 500 becomes 200.
            PageRequest seite = PageRequest.of(Math.max(f.seite(), 0), Math.clamp(f.groesse(), 1, 200));
            List<MailSendung> treffer = sendungen.suchen(ab, domainModus, domainId, serverId, gescheitert,
                    status, richtung, adresse, f.wartend(), kennungen, seite);
            // Die Bewertungen aller Kennungen der Seite in einer Abfrage.
            Map<String, Object[]> urteile = urteileZu(treffer);
            for (MailSendung s : treffer) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", s.getId());
                // "zeit" is the shipment's latest time; the first time is listed separately.
                m.put("zeit", s.getLetzteZeit().toString());
                m.put("ersteZeit", s.getErsteZeit().toString());
                m.put("kennung", s.getKennung());
                m.put("richtung", s.getRichtung());
                m.put("adresse", s.getAdresse());
                // Ohne feste Domain kommen ID und Name der Domain mit.
                if (domainModus != 1) {
                    m.put("domainId", s.getMailDomainId());
                    m.put("domain", s.getMailDomainId() == null ? null : namen.get(s.getMailDomainId()));
                }
                m.put("gegenstelle", s.getGegenstelle());
                m.put("status", s.getStatus());
                m.put("versuche", s.getVersuche());
                m.put("dsn", s.getDsn());
                m.put("grund", s.getGrund());
                // Rows without an identifier are never marked as queued.
                m.put("inWarteschlange", !s.getKennung().isEmpty() && wartend.contains(s.getKennung()));
                // Die Bewertung haengt an Node und Kennung, nicht am Empfaenger.
                Object[] u = urteile.get(s.getServerId() + "/" + s.getKennung());
                // Columns 2 and 3 of the rating row hold the points and the rating.
                m.put("punkte", u == null ? null : ((Number) u[2]).doubleValue());
                m.put("bewertung", u == null ? null : u[3]);
                liste.add(m);
            }
            // Counted with the same filters but without the page, so the total covers all pages.
            gesamt = sendungen.zaehlen(ab, domainModus, domainId, serverId, gescheitert, status, richtung,
                    adresse, f.wartend(), kennungen);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("eintraege", liste);
        out.put("gesamt", gesamt);
        // The size of the whole queued set of the domain or node, not of the page.
        out.put("wartend", wartend.size());
        return out;
    }

    /** Die Bewertungen der Kennungen einer Seite, je "serverId/kennung". */
    private Map<String, Object[]> urteileZu(List<MailSendung> seite) {
        // Empty identifiers are left out; if none remain, no query is sent.
        Set<String> kennungen = new HashSet<>();
        for (MailSendung s : seite) {
            if (!s.getKennung().isEmpty()) kennungen.add(s.getKennung());
        }
        Map<String, Object[]> out = new HashMap<>();
        if (kennungen.isEmpty()) return out;
        for (Object[] r : bewertungen.zuKennungen(kennungen)) {
            // Rows 0 and 1 form the key. Later rows overwrite earlier ones with the same key, so
            // one rating per node and identifier remains.
            out.put(((Number) r[0]).longValue() + "/" + r[1], r);
        }
        return out;
    }

    // ---- Wartende je Domain ---------------------------------------------------------

    /**
     * Wie viele Sendungen je Domain in der Warteschlange ihres Nodes warten. Der Stand
     * jedes Nodes wird nur einmal gelesen. Fehlt eine Domain in der Tabelle, wartet nichts.
     */
    @Transactional(readOnly = true)
    public Map<Long, Integer> wartendJeDomain(Collection<MailDomain> liste) {
        // Caches each node's parsed queue, null included. containsKey tells "not read yet" apart
        // from "no usable stand".
        Map<Long, JsonNode> jeNode = new HashMap<>();
        Map<Long, Integer> out = new HashMap<>();
        for (MailDomain d : liste) {
            // Domains without a server never appear in the result.
            if (d.getServer() == null) continue;
            long node = d.getServer().getId();
            if (!jeNode.containsKey(node)) {
                jeNode.put(node, staende.findById(node).map(this::warteschlangeLesen).orElse(null));
            }
            int n = wartendAus(jeNode.get(node), d.getName());
            // Only positive counts are stored, so callers must treat a missing id as 0.
            if (n > 0) out.put(d.getId(), n);
        }
        return out;
    }

    private JsonNode warteschlangeLesen(MailStatistikStand stand) {
        try {
            // An unparseable stored queue yields null, which wartendAus counts as 0.
            return json.readTree(stand.getWarteschlange());
        } catch (Exception e) {
            return null;
        }
    }

    /** Die Zahl der wartenden Kennungen einer Domain in einer gelesenen Warteschlange. */
    static int wartendAus(JsonNode warteschlange, String domain) {
        if (warteschlange == null || domain == null) return 0;
        // The length of the "kennungen" array in the domain section. A missing section or array
        // gives 0 from size().
        return warteschlange.path("domains").path(domain.toLowerCase()).path("kennungen").size();
    }

    /**
     * Unlike wartendAus, the domain name is used exactly as given, so callers pass it lower-cased;
     * null selects the node total.
     */
    private Set<String> kennungenAus(MailStatistikStand stand, String domain) {
        Set<String> out = new HashSet<>();
        if (stand == null) return out;
        try {
            JsonNode w = json.readTree(stand.getWarteschlange());
            JsonNode teil = domain == null ? w.path("gesamt") : w.path("domains").path(domain);
            teil.path("kennungen").forEach(k -> out.add(k.asText()));
        } catch (Exception ignored) {
            // Eine kaputte Warteschlange ist kein Grund, die Tabelle nicht anzuzeigen.
        }
        return out;
    }

    // ---- Aktionen -------------------------------------------------------------------

    /**
     * Prueft die Auswahl von Kennungen fuer eine Aktion auf der Warteschlange. Bei "alle"
     * kommt eine leere Liste zurueck; sonst muessen es 1 bis {@link #KENNUNGEN_HOECHSTENS}
     * gueltige Kennungen sein.
     */
    public static List<String> auswahlPruefen(String id, List<String> ids, boolean alle) {
        // LinkedHashSet keeps first-seen order and drops duplicates after trimming, so " ABC123 "
        // and "ABC123" become one entry.
        Set<String> out = new LinkedHashSet<>();
        if (id != null && !id.isBlank()) out.add(id.trim());
        if (ids != null) ids.stream().filter(s -> s != null && !s.isBlank()).map(String::trim).forEach(out::add);
        // Bei "alle" meint die leere Liste alle Sendungen.
        if (alle) return List.of();
        if (out.isEmpty()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Es ist keine Sendung ausgewählt. Es wurde nichts geändert.")
                    .hint("Wähle mindestens eine Sendung aus oder wirke auf alle.");
        }
        // The limit applies after duplicates are removed: 5001 values with one duplicate still
        // pass.
        if (out.size() > KENNUNGEN_HOECHSTENS) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            out.size() + " Sendungen sind mehr, als eine Aktion auf einmal nimmt. Es wurde nichts geändert.")
                    .hint("Höchstens " + KENNUNGEN_HOECHSTENS + " Kennungen je Aufruf; für alle Sendungen gibt es „alle“.");
        }
        for (String k : out) {
            // The whole value must match: 6 to 20 ASCII letters or digits. The bad value is cut to
            // 40 characters in the message.
            if (!k.matches("[0-9A-Za-z]{6,20}")) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "\"" + kuerzen(k, 40) + "\" ist keine Kennung aus der Warteschlange. Es wurde nichts geändert.")
                        .hint("Eine Kennung besteht aus 6 bis 20 Buchstaben und Ziffern.");
            }
        }
        // Returns a new mutable list in the order of the set.
        return new ArrayList<>(out);
    }

    /** Wertet die Quittung des Nodes in die Auskunft aus, die der Anzeiger bekommt. */
    public static Map<String, Object> aktionsErgebnis(String action, JsonNode antwort) {
        List<String> erledigt = new ArrayList<>();
        List<String> uebersprungen = new ArrayList<>();
        // A missing array leaves the list empty; every element is taken as text.
        antwort.path("erledigt").forEach(k -> erledigt.add(k.asText()));
        antwort.path("uebersprungen").forEach(k -> uebersprungen.add(k.asText()));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("action", action);
        out.put("erledigt", erledigt);
        out.put("uebersprungen", uebersprungen);
        return out;
    }

    /** Was in den Audit-Satz kommt: hoechstens 1000 Zeichen, mit den erledigten Kennungen. */
    public static String auditDetail(String ziel, boolean alle, Map<String, Object> ergebnis) {
        @SuppressWarnings("unchecked")
        List<String> erledigt = (List<String>) ergebnis.get("erledigt");
        // Example: target "queue", not all, two identifiers A1B2C3 and D4E5F6 done gives "queue 2
        // Sendung(en): A1B2C3 D4E5F6".
        String text = ziel + (alle ? " alle" : "") + " " + erledigt.size() + " Sendung(en)"
                + (erledigt.isEmpty() ? "" : ": " + String.join(" ", erledigt));
        // Long identifier lists are cut at 1000 characters, possibly in the middle of an
        // identifier.
        return kuerzen(text, 1000);
    }

    /**
     * Zieht den Stand des Nodes nach. Schluckt Fehler, denn die Aktion selbst ist
     * geglueckt; der naechste Lauf des Zeitplans holt es nach.
     */
    public void nachAktion(long serverId) {
        try {
            // Goes through the per-node lock and the 5-second check in sammeln. If the stand was
            // stored less than 5 seconds ago, no new read happens.
            sammeln(serverId);
        } catch (RuntimeException e) {
            log.debug("Mailstatistik nach Aktion auf Node {} nicht nachgezogen: {}", serverId, e.toString());
        }
    }

    // ---- Auszuege -------------------------------------------------------------------

    private Map<String, Object> warteschlangeAus(MailStatistikStand stand, String domain) {
        // Zero defaults for every field, returned unchanged when there is no stand or its JSON
        // cannot be parsed.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("aktiv", 0);
        out.put("zurueckgestellt", 0);
        out.put("angehalten", 0);
        out.put("aeltesteSekunden", 0);
        out.put("postfachVoll", 0);
        if (stand == null) return out;
        try {
            JsonNode w = json.readTree(stand.getWarteschlange());
            JsonNode teil = domain == null ? w.path("gesamt") : w.path("domains").path(domain);
            // Missing fields become 0 through asLong, so a section without these keys still yields
            // all five.
            for (String k : List.of("aktiv", "zurueckgestellt", "angehalten", "aeltesteSekunden", "postfachVoll")) {
                out.put(k, teil.path(k).asLong());
            }
        } catch (Exception ignored) {
            // Eine kaputte Warteschlange ist kein Grund, die Statistik nicht anzuzeigen.
        }
        return out;
    }

    /** Die letzten 30 Tage, auch die ohne Zahlen. */
    private static List<Map<String, Object>> tage(List<Object[]> zeilen, Instant jetzt, ZoneId zone) {
        // Thirty buckets keyed by ISO date text, oldest first, each holding [direction][counter].
        Map<String, long[][]> jeTag = new LinkedHashMap<>();
        LocalDate heute = jetzt.atZone(zone).toLocalDate();
        // i from 29 down to 0 puts the day 29 days back first and today last, in the caller's
        // zone.
        for (int i = 29; i >= 0; i--) {
            jeTag.put(heute.minusDays(i).toString(), new long[2][ZAEHLER.size()]);
        }
        for (Object[] r : zeilen) {
            // Row keys must use the same date text. Days outside the thirty, for example from
            // another zone's boundary, are dropped.
            long[][] tag = jeTag.get((String) r[0]);
            if (tag == null) continue;   // liegt ausserhalb der 30 Tage
            int richtung = "ausgang".equals(r[1]) ? 1 : 0;
            for (int i = 0; i < ZAEHLER.size(); i++) {
                // Counters sit in columns 2 to 9 in ZAEHLER order; nulls count as 0.
                tag[richtung][i] += r[2 + i] == null ? 0 : ((Number) r[2 + i]).longValue();
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        jeTag.forEach((tag, werte) -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("tag", tag);
            m.put("eingang", alsMap(werte[0]));
            m.put("ausgang", alsMap(werte[1]));
            out.add(m);
        });
        return out;
    }

    private static Map<String, Long> alsMap(long[] werte) {
        Map<String, Long> m = new LinkedHashMap<>();
        // Pairs each counter name with its value in ZAEHLER order, so the output keys always come
        // in the same order.
        for (int i = 0; i < ZAEHLER.size(); i++) m.put(ZAEHLER.get(i), werte[i]);
        return m;
    }

    /**
     * Die Zaehler je Richtung fuer heute, 7 und 30 Tage. Eine Zeile aus einem Abschnitt
     * zaehlt auch in allen laengeren Zeitraeumen.
     */
    static final class Zeitraeume {
        /** [zeitraum][richtung][zaehler]; die Zaehler stehen in den Spalten 3..10 einer Zeile. */
        private final long[][][] werte = new long[3][2][MailStatistikService.ZAEHLER.size()];

        void dazu(Object[] r) {
            // Anything other than "ausgang" goes to index 0, incoming.
            int richtung = "ausgang".equals(r[1]) ? 1 : 0;
            // The section must be 0 to 2: a larger one adds nothing and a negative one fails on
            // the array index.
            int abschnitt = ((Number) r[2]).intValue();
            for (int i = 0; i < MailStatistikService.ZAEHLER.size(); i++) {
                long v = r[3 + i] == null ? 0 : ((Number) r[3 + i]).longValue();
                // A row counts in its own window and every longer one. Section 1 with zugestellt 5
                // adds 5 to tage7 and tage30 but not to heute.
                for (int zeitraum = abschnitt; zeitraum < 3; zeitraum++) werte[zeitraum][richtung][i] += v;
            }
        }

        /** Gescheitert: Unzustellbare, Abweisungen und Spam, in beiden Richtungen. */
        long gescheitert(int zeitraum) {
            long n = 0;
            for (int richtung = 0; richtung < 2; richtung++) {
                // Indexes 2, 3 and 4 are unzustellbar, abgewiesen and spam in ZAEHLER. Deferred
                // and temporarily rejected mail is not counted as failed.
                n += werte[zeitraum][richtung][2] + werte[zeitraum][richtung][3]
                        + werte[zeitraum][richtung][4];
            }
            return n;
        }

        Map<String, Object> alsMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            // Window order matches the first array index: 0 heute, 1 tage7, 2 tage30.
            String[] namen = {"heute", "tage7", "tage30"};
            for (int zeitraum = 0; zeitraum < 3; zeitraum++) {
                Map<String, Object> z = new LinkedHashMap<>();
                z.put("eingang", MailStatistikService.alsMap(werte[zeitraum][0]));
                z.put("ausgang", MailStatistikService.alsMap(werte[zeitraum][1]));
                m.put(namen[zeitraum], z);
            }
            return m;
        }
    }

    /**
     * Der Spamfilter in Zahlen: Aktionen je Zeitraum und Richtung und die Verteilung der
     * Punktestufen je Zeitraum.
     */
    static final class SpamZahlen {
        /** Bereich der Punktestufen; Stufen ausserhalb landen am Rand. */
        static final int VON = -5;
        static final int BIS = 30;

        /** [zeitraum][richtung][aktion]. */
        private final long[][][] aktionen = new long[3][2][MailStatistikService.AKTIONEN.size()];
        /** [zeitraum][stufe - VON]. */
        private final long[][] verteilung = new long[3][BIS - VON + 1];

        /** Zeile: [richtung, abschnitt, aktion, anzahl] nach {@link MailBewertungRepository#aktionen}. */
        void aktion(Object[] r) {
            // Unlike the counters, direction and section sit in columns 0 and 1 here.
            int a = MailStatistikService.AKTIONEN.indexOf((String) r[2]);
            if (a < 0) return;   // unbekannte Aktion: ueberspringen
            int richtung = "ausgang".equals(r[0]) ? 1 : 0;
            int abschnitt = ((Number) r[1]).intValue();
            long n = ((Number) r[3]).longValue();
            // Cumulative like Zeitraeume: a rating from today counts in all three windows.
            for (int zeitraum = abschnitt; zeitraum < 3; zeitraum++) aktionen[zeitraum][richtung][a] += n;
        }

        /** Zeile: [abschnitt, stufe, anzahl]. */
        void stufe(Object[] r) {
            int abschnitt = ((Number) r[0]).intValue();
            // Stages below -5 go into bucket 0 and stages above 30 into bucket 35: -9 counts as -5
            // and 42 as 30.
            int stufe = Math.clamp(((Number) r[1]).intValue(), VON, BIS);
            long n = ((Number) r[2]).longValue();
            for (int zeitraum = abschnitt; zeitraum < 3; zeitraum++) verteilung[zeitraum][stufe - VON] += n;
        }

        Map<String, Object> alsMap() {
            String[] namen = {"heute", "tage7", "tage30"};
            String[] richtungen = {"eingang", "ausgang"};
            Map<String, Object> zeitraeume = new LinkedHashMap<>();
            Map<String, Object> verteilungen = new LinkedHashMap<>();
            for (int zeitraum = 0; zeitraum < 3; zeitraum++) {
                Map<String, Object> z = new LinkedHashMap<>();
                for (int richtung = 0; richtung < 2; richtung++) {
                    Map<String, Long> m = new LinkedHashMap<>();
                    for (int a = 0; a < MailStatistikService.AKTIONEN.size(); a++)
                        m.put(MailStatistikService.AKTIONEN.get(a), aktionen[zeitraum][richtung][a]);
                    z.put(richtungen[richtung], m);
                }
                zeitraeume.put(namen[zeitraum], z);
                List<Long> v = new ArrayList<>(verteilung[zeitraum].length);
                for (long n : verteilung[zeitraum]) v.add(n);
                verteilungen.put(namen[zeitraum], v);
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("zeitraeume", zeitraeume);
            // Tells the reader which stage the first list entry stands for; entry i is stage -5 +
            // i.
            out.put("verteilungAb", VON);
            out.put("verteilung", verteilungen);
            return out;
        }
    }

    /** Kappt auf hoechstens grenze Zeichen; null wird leer. */
    private static String kuerzen(String s, int grenze) {
        if (s == null) return "";
        // Counts UTF-16 chars, so a surrogate pair at the boundary can be split.
        return s.length() <= grenze ? s : s.substring(0, grenze);
    }
}
