/*
 * Serves a REST API over one mail archive: listing and describing archives, access rights, search,
 * reading single mails and attachments, streamed ZIP exports, the full hand-over package, holds,
 * deletion, extension, integrity checks and audit listings. Each endpoint first calls
 * einsicht.requireSichtbar with the archive id and only then calls MailArchivEinsicht,
 * MailArchivService or MailArchivHerausgabe, which do the actual work. Both ZIP endpoints share
 * nachrichtSchreiben, eintrag and an Inhalt accumulator that builds index.csv, pruefsummen.sha256
 * and the report while the messages are written. The hand-over package also counts and hashes the
 * bytes that leave the server and records them through paketEintragen once the ZIP is complete.
 * Its report points to that hash, which bestaetigen later receives.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.domain.MailArchiv;
import com.galrono.kastra.domain.MailArchivPruefung;
import com.galrono.kastra.domain.MailArchivSperre;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.provisioning.MailArchivEinsicht;
import com.galrono.kastra.provisioning.MailArchivHerausgabe;
import com.galrono.kastra.provisioning.MailArchivService;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * Einsicht ins Mail-Archiv: Rechte, Suche, Lesen, Export, Herausgabe, Sperren und
 * Löschung. Jeder Zugriff setzt voraus, dass das Archiv sichtbar ist.
 */
@RestController
@RequestMapping("/api/v1/mail/archive")
public class MailArchivEinsichtController {

    /**
     * Used for the visibility check and the reading side: rights, search, read and export orders,
     * and the access log.
     */
    private final MailArchivEinsicht einsicht;
    /**
     * Used for archive descriptions, holds, deletion, extension, checks and the procedure
     * documentation.
     */
    private final MailArchivService service;
    /**
     * Holds the hand-over state: preparation, paging through the archive, recording the package
     * and confirming it.
     */
    private final MailArchivHerausgabe herausgabe;

    public MailArchivEinsichtController(MailArchivEinsicht einsicht, MailArchivService service,
                                        MailArchivHerausgabe herausgabe) {
        this.einsicht = einsicht;
        this.service = service;
        this.herausgabe = herausgabe;
    }

    /** Alle Archive, die diese Person sehen darf. */
    @GetMapping
    public List<Map<String, Object>> liste() {
        return einsicht.liste();
    }

    /** Beschreibung des Archivs, das eigene Recht darauf und wann es herausgegeben wurde. */
    @GetMapping("/{id}")
    public Map<String, Object> archiv(@PathVariable long id) {
        // The archive returned by the check is kept for the description. The keys from meinRecht
        // and herausgegebenAm are added afterwards, so they overwrite any key of the same name
        // from beschreibung.
        MailArchiv mailArchiv = einsicht.requireSichtbar(id);
        Map<String, Object> m = new LinkedHashMap<>(service.beschreibung(mailArchiv));
        m.putAll(einsicht.meinRecht(id));
        m.put("herausgegebenAm", herausgabe.herausgegebenAm(id));
        return m;
    }

    // --- Rechte am Archiv ---

    @GetMapping("/{id}/rechte")
    public List<Map<String, Object>> rechte(@PathVariable long id) {
        einsicht.requireSichtbar(id);
        return einsicht.rechte(id);
    }

    @PostMapping("/{id}/rechte")
    public Map<String, Object> rechtVergeben(@PathVariable long id,
                                             @RequestBody MailArchivEinsicht.RechtAnfrage body) {
        einsicht.requireSichtbar(id);
        return einsicht.rechtVergeben(id, body);
    }

    @DeleteMapping("/{id}/rechte/{rechtId}")
    public Map<String, Object> rechtEntziehen(@PathVariable long id, @PathVariable long rechtId) {
        einsicht.requireSichtbar(id);
        einsicht.rechtEntziehen(id, rechtId);
        return Map.of("id", rechtId, "entzogen", true);
    }

    // --- Suchen und lesen ---

    @GetMapping("/{id}/suche")
    public Map<String, Object> suche(@PathVariable long id,
                                     @RequestParam(required = false) LocalDate von,
                                     @RequestParam(required = false) LocalDate bis,
                                     @RequestParam(required = false) String richtung,
                                     @RequestParam(required = false) String adresse,
                                     @RequestParam(required = false) String betreff,
                                     @RequestParam(required = false) String anhang,
                                     @RequestParam(required = false) String messageId,
                                     @RequestParam(defaultValue = "false") boolean mitSpam,
                                     @RequestParam(defaultValue = "0") int seite,
                                     @RequestParam(defaultValue = "50") int groesse) {
        // Filter fields the caller leaves out arrive as null, and mitSpam defaults to false. Page
        // 0 with size 50 is the default, and both values are passed on to suchen unchecked.
        einsicht.requireSichtbar(id);
        return einsicht.suchen(id, new MailArchivEinsicht.Filter(
                von, bis, richtung, adresse, betreff, anhang, messageId, mitSpam), seite, groesse);
    }

    /**
     * Eine Mail für die Ansicht aufbereitet, samt der Angabe, ob sie noch der
     * Prüfsumme entspricht.
     */
    @GetMapping("/{id}/mails/{nr}")
    public Map<String, Object> ansicht(@PathVariable long id, @PathVariable long nr) {
        einsicht.requireSichtbar(id);
        // The string marks the kind of access: "ansicht" here, and "download" for the eml and
        // attachment endpoints.
        MailArchivEinsicht.Leseauftrag auftrag = einsicht.leseauftrag(id, nr, "ansicht");
        MailArchivEinsicht.Gelesen gelesen = einsicht.lesen(auftrag);
        // Keys are placed in order: the row fields, then the unchanged flag, then the parts parsed
        // by zerlegen. A parsed key with the same name as a row key overwrites it.
        Map<String, Object> m = new LinkedHashMap<>(auftrag.zeile());
        m.put("unveraendert", gelesen.stimmt());
        m.putAll(MailArchivEinsicht.zerlegen(gelesen.roh()));
        return m;
    }

    /** Die Mail als Original-{@code .eml}. */
    @GetMapping("/{id}/mails/{nr}/eml")
    public ResponseEntity<byte[]> eml(@PathVariable long id, @PathVariable long nr) {
        einsicht.requireSichtbar(id);
        MailArchivEinsicht.Leseauftrag auftrag = einsicht.leseauftrag(id, nr, "download");
        MailArchivEinsicht.Gelesen gelesen = einsicht.lesen(auftrag);
        // The filename joins the read order's tag and the mail number with an underscore. The raw
        // bytes go out unchanged as message/rfc822.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION,
                        "attachment; filename=\"" + auftrag.tag() + "_" + nr + ".eml\"")
                .contentType(MediaType.parseMediaType("message/rfc822"))
                .body(gelesen.roh());
    }

    /** Ein Anhang, aus der gelesenen Mail gelöst. */
    @GetMapping("/{id}/mails/{nr}/anhaenge/{index}")
    public ResponseEntity<byte[]> anhang(@PathVariable long id, @PathVariable long nr,
                                         @PathVariable int index) {
        einsicht.requireSichtbar(id);
        MailArchivEinsicht.Leseauftrag auftrag = einsicht.leseauftrag(id, nr, "download");
        MailArchivEinsicht.Gelesen gelesen = einsicht.lesen(auftrag);
        Map.Entry<String, byte[]> anhangEintrag;
        // A KastraException is rethrown as is, so its own error code reaches the client. Any other
        // failure while parsing the MIME structure becomes MAIL_ARCHIV_NICHT_MOEGLICH, with the
        // original message as detail.
        try {
            anhangEintrag = MailArchivEinsicht.anhang(gelesen.roh(), index);
        } catch (KastraException e) {
            throw e;
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.MAIL_ARCHIV_NICHT_MOEGLICH,
                    "Der Anhang ließ sich nicht aus der Mail lösen.").detail(e.getMessage());
        }
        // Der Dateiname stammt von außen (der Einsender hat ihn gewählt): Anführungs­
        // zeichen, Zeilenumbrüche oder Pfadtrenner aus einem Header schreiben sich sonst
        // direkt in den Antwort-Kopf.
        String dateiname = anhangEintrag.getKey().replaceAll("[\"\\r\\n\\\\/]", "_");
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + dateiname + "\"")
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(anhangEintrag.getValue());
    }

    /**
     * Die übereinstimmenden Mails als ZIP: je eine {@code .eml}, dazu {@code index.csv},
     * {@code pruefsummen.sha256} und ein {@code pruefbericht.txt}. Das ZIP wird direkt
     * in die Antwort geschrieben.
     */
    @GetMapping("/{id}/export")
    public ResponseEntity<StreamingResponseBody> export(
            @PathVariable long id,
            @RequestParam(required = false) LocalDate von,
            @RequestParam(required = false) LocalDate bis,
            @RequestParam(required = false) String richtung,
            @RequestParam(required = false) String adresse,
            @RequestParam(required = false) String betreff,
            @RequestParam(required = false) String anhang,
            @RequestParam(required = false) String messageId,
            @RequestParam(defaultValue = "false") boolean mitSpam,
            @RequestParam(required = false) List<Long> nummern) {
        einsicht.requireSichtbar(id);
        // The selection is resolved before any byte is streamed. A failure here still produces a
        // normal error response, because once the body below starts writing, the status has
        // already gone out.
        MailArchivEinsicht.Exportauftrag auftrag = einsicht.exportauftrag(id,
                new MailArchivEinsicht.Filter(von, bis, richtung, adresse, betreff, anhang, messageId,
                        mitSpam), nummern);
        // The time is taken once, when the request arrives, and the report shows that time rather
        // than the time the stream finishes.
        Instant jetzt = Instant.now();

        StreamingResponseBody strom = out -> {
            // Closing the ZipOutputStream at the end of the try block writes the central directory
            // and closes the response stream.
            try (ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
                Inhalt inhalt = new Inhalt();
                for (MailArchivEinsicht.Leseauftrag l : auftrag.mails()) {
                    // The response stream itself is passed as the flush target, so each finished
                    // message reaches the client instead of waiting in buffers until the end.
                    nachrichtSchreiben(zip, l, inhalt, out);
                }

                // These three entries come after all messages because they summarise what was
                // written.
                eintrag(zip, "index.csv", inhalt.index.toString());
                eintrag(zip, "pruefsummen.sha256", inhalt.summen.toString());
                eintrag(zip, "pruefbericht.txt", "Mail-Archiv von " + auftrag.domainName()
                        + " (Archiv " + auftrag.archivId() + ")\n"
                        + "Auswahl: " + auftrag.auswahl() + "\n"
                        + "Exportiert von " + auftrag.von() + " am " + jetzt + "\n"
                        + "Nachrichten: " + auftrag.mails().size() + "\n"
                        + inhalt.befund());
            }
        };

        // Every character outside letters, digits, dot and hyphen becomes an underscore, so
        // "müller.de" yields "mailarchiv-m_ller.de-" followed by today's date and ".zip".
        String dateiname = "mailarchiv-" + auftrag.domainName().replaceAll("[^a-zA-Z0-9.-]", "_")
                + "-" + LocalDate.now() + ".zip";
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + dateiname + "\"")
                .contentType(MediaType.parseMediaType("application/zip"))
                .body(strom);
    }

    /** Stand der Herausgabe dieses Archivs. */
    @GetMapping("/{id}/herausgabe")
    public Map<String, Object> herausgabe(@PathVariable long id) {
        einsicht.requireSichtbar(id);
        return herausgabe.stand(id);
    }

    /**
     * Das ganze Archiv bis zur vorbereiteten Marke als ZIP, Spam eingeschlossen.
     * Größe und SHA-256 des geschriebenen Pakets werden danach eingetragen.
     */
    @GetMapping("/{id}/herausgabe/paket")
    public ResponseEntity<StreamingResponseBody> herausgabePaket(@PathVariable long id) {
        einsicht.requireSichtbar(id);
        // The preparation fixes the archive, its domain and the last number (bisNr) before
        // streaming, and the paging below works against it.
        MailArchivHerausgabe.Vorbereitung v = herausgabe.paketVorbereiten(id);
        Instant jetzt = Instant.now();

        StreamingResponseBody strom = out -> {
            // Zählt und summiert die Bytes, die tatsächlich in die Antwort gehen.
            MessageDigest md = sha256Rechner();
            // The chain is zip into digest into counter into response, so the count and the hash
            // cover exactly the compressed bytes sent, central directory included.
            Zaehler zaehler = new Zaehler(out);
            DigestOutputStream mitSumme = new DigestOutputStream(zaehler, md);
            try (ZipOutputStream zip = new ZipOutputStream(mitSumme, StandardCharsets.UTF_8)) {
                Inhalt inhalt = new Inhalt();
                // ab starts at 0 and takes the number of each message as it is written, so every
                // seite call receives the last written number. The loop stops at the first empty
                // page.
                long ab = 0;
                for (List<MailArchivEinsicht.Leseauftrag> seite = herausgabe.seite(v, ab);
                        !seite.isEmpty(); seite = herausgabe.seite(v, ab)) {
                    for (MailArchivEinsicht.Leseauftrag l : seite) {
                        // Flushing the digest stream passes through the counter to the response.
                        // The digest and the count are already updated on write, so the flush only
                        // delivers the bytes.
                        nachrichtSchreiben(zip, l, inhalt, mitSumme);
                        ab = l.nr();
                    }
                }
                eintrag(zip, "index.csv", inhalt.index.toString());
                eintrag(zip, "pruefsummen.sha256", inhalt.summen.toString());
                eintrag(zip, "pruefbericht.txt", "Mail-Archiv von " + v.domainName()
                        + " (Archiv " + v.archivId() + ")\n"
                        + "Herausgabe am Vertragsende: das ganze Archiv bis Nr. " + v.bisNr()
                        + ", Spam eingeschlossen\n"
                        + "Ausgegeben von " + v.username() + " am " + jetzt + "\n"
                        + "Nachrichten: " + inhalt.nachrichten + "\n"
                        + inhalt.befund()
                        + "\nDie SHA-256 dieses Pakets steht im Panel unter Sperren und Löschung. "
                        + "Gelöscht wird das Archiv erst, wenn sie dort bestätigt ist.\n");
                // finish writes the central directory now, before the digest is read. Otherwise
                // the trailing bytes would be written only on close, and the recorded hash would
                // not match the downloaded file.
                zip.finish();
                mitSumme.flush();
                // Runs only after the complete ZIP has been written. An exception earlier in the
                // stream skips it, so no size or hash is recorded for a broken package.
                herausgabe.paketEintragen(v, inhalt.nachrichten, zaehler.bytes,
                        HexFormat.of().formatHex(md.digest()));
            }
        };

        // The domain is cleaned the same way as in export, only with the "herausgabe" prefix.
        String dateiname = "mailarchiv-herausgabe-"
                + v.domainName().replaceAll("[^a-zA-Z0-9.-]", "_") + "-" + LocalDate.now() + ".zip";
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + dateiname + "\"")
                .contentType(MediaType.parseMediaType("application/zip"))
                .body(strom);
    }

    /** Die SHA-256 des Pakets, mit der der Empfang bestätigt wird. */
    public record BestaetigungRequest(String sha256) {}

    @PostMapping("/{id}/herausgabe/bestaetigen")
    public Map<String, Object> herausgabeBestaetigen(@PathVariable long id,
                                                     @RequestBody BestaetigungRequest body) {
        einsicht.requireSichtbar(id);
        // A request without a body passes null as the hash to bestaetigen.
        int geloescht = herausgabe.bestaetigen(id, body == null ? null : body.sha256());
        // The state is read after confirming, so it already reflects the confirmation, and the
        // deleted count is added to it.
        Map<String, Object> m = new LinkedHashMap<>(herausgabe.stand(id));
        m.put("geloescht", geloescht);
        return m;
    }

    /** Index, Prüfsummen und Zähler, die beim Schreiben eines ZIPs mitlaufen. */
    private static final class Inhalt {
        /**
         * Eleven columns. nachrichtSchreiben appends exactly these fields in this order, so adding a
         * column means changing both places.
         */
        final StringBuilder index = new StringBuilder("nr;zeit;richtung;absender;empfaenger;von;an;betreff;sha256;datei;veraendert\n");
        final StringBuilder summen = new StringBuilder();
        /**
         * nachrichten counts every message written. veraendert counts only those whose content no
         * longer matched the journal checksum when read.
         */
        int nachrichten;
        int veraendert;

        String befund() {
            // With veraendert 0 the line says "alle unverändert". With 2 it says "2 verändert"
            // plus the note that those messages are marked in the index and included as found.
            return "Gegen die Prüfsumme im Journal des Archivs: " + (veraendert == 0
                    ? "alle unverändert"
                    : veraendert + " verändert -- im Index gekennzeichnet, im Paket wie vorgefunden")
                    + "\n\nPrüfen: sha256sum -c pruefsummen.sha256\n";
        }
    }

    /**
     * Schreibt eine Nachricht ins ZIP, ergänzt Prüfsummen und Index und spült
     * danach {@code spuelen}.
     */
    private void nachrichtSchreiben(ZipOutputStream zip, MailArchivEinsicht.Leseauftrag l,
                                    Inhalt inhalt, OutputStream spuelen) throws IOException {
        // Each message is read only while the ZIP is being written, so a large archive is never
        // held in memory as a whole.
        MailArchivEinsicht.Gelesen g = einsicht.lesen(l);
        String datei = "nachrichten/" + l.tag() + "_" + l.nr() + ".eml";

        // Die Summe über die Rohdaten, damit sie sich mit sha256sum gegen die Datei prüfen lässt.
        zip.putNextEntry(new ZipEntry(datei));
        zip.write(g.roh());
        zip.closeEntry();
        // The hash covers the same bytes as the entry. The format of hash, two spaces and path is
        // the line format sha256sum -c reads.
        String sha = sha256(g.roh());
        inhalt.summen.append(sha).append("  ").append(datei).append('\n');
        // A changed message is still written and listed. Only the counter in the report and the
        // row in the index show it.
        if (!g.stimmt()) inhalt.veraendert++;
        inhalt.nachrichten++;

        Map<String, Object> z = l.zeile();
        inhalt.index.append(z.get("nr")).append(';')
                .append(csv(z.get("zeit"))).append(';')
                .append(csv(z.get("richtung"))).append(';')
                .append(csv(z.get("absender"))).append(';')
                .append(csv(z.get("empfaenger") instanceof String[] werte ? String.join(", ", werte) : z.get("empfaenger"))).append(';')
                .append(csv(z.get("von"))).append(';')
                .append(csv(z.get("an"))).append(';')
                .append(csv(z.get("betreff"))).append(';')
                .append(sha).append(';')
                .append(datei).append(';')
                .append(g.stimmt() ? "nein" : "ja").append('\n');
        // Flushes after every message so the client receives the data as it goes.
        spuelen.flush();
    }

    /** Zählt die durchgereichten Bytes. */
    private static final class Zaehler extends FilterOutputStream {
        /**
         * Read by herausgabePaket once the ZIP is finished, as the package size it records.
         */
        long bytes;

        Zaehler(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            // Writes straight to the wrapped stream instead of calling super.write.
            // FilterOutputStream's array write goes through write(int) byte by byte, so forwarding
            // through super would count bytes twice.
            out.write(b);
            bytes++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Forwards the whole slice in one call and adds its length. The array write without
            // offsets reaches this method too, so it is counted here.
            out.write(b, off, len);
            bytes += len;
        }
    }

    /**
     * Writes a text entry, encoded as UTF-8, as one complete ZIP entry.
     */
    private static void eintrag(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * null gives an empty field. A value containing a semicolon, a quote or a newline is quoted
     * and its quotes are doubled: a;b becomes "a;b", and say "hi" becomes "say ""hi""" in quotes.
     */
    private static String csv(Object wert) {
        if (wert == null) return "";
        String s = String.valueOf(wert);
        return (s.contains(";") || s.contains("\"") || s.contains("\n"))
                ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
    }

    private static String sha256(byte[] daten) {
        // The result is lowercase hex, 64 characters for SHA-256.
        return HexFormat.of().formatHex(sha256Rechner().digest(daten));
    }

    private static MessageDigest sha256Rechner() {
        try {
            // Each call returns a new instance, so no digest state is shared between messages or
            // concurrent requests.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- Sperren, Löschen, Verlängern, Prüfen ---

    @GetMapping("/{id}/sperren")
    public List<Map<String, Object>> sperren(@PathVariable long id) {
        einsicht.requireSichtbar(id);
        // LinkedHashMap keeps the field order and, unlike Map.of, accepts null values such as the
        // lift fields of a hold that has not been lifted.
        return service.sperrenVon(id).stream().map(s -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", s.getId());
            m.put("grund", s.getGrund());
            m.put("von", s.getVon());
            m.put("bis", s.getBis());
            m.put("adresse", s.getAdresse());
            m.put("gesetztVon", s.getGesetztVon());
            m.put("gesetztAm", s.getGesetztAm());
            m.put("aufgehobenVon", s.getAufgehobenVon());
            m.put("aufgehobenAm", s.getAufgehobenAm());
            return m;
        }).toList();
    }

    @PostMapping("/{id}/sperren")
    public Map<String, Object> sperreSetzen(@PathVariable long id,
                                            @RequestBody MailArchivController.SperreRequest body) {
        einsicht.requireSichtbar(id);
        // The request's reason, period and address go to sperreSetzen unchanged, and only the new
        // id is returned.
        MailArchivSperre s = service.sperreSetzen(id, body.grund(), body.von(), body.bis(), body.adresse());
        return Map.of("id", s.getId());
    }

    @DeleteMapping("/{id}/sperren/{sperreId}")
    public Map<String, Object> sperreAufheben(@PathVariable long id, @PathVariable long sperreId) {
        einsicht.requireSichtbar(id);
        service.sperreAufheben(id, sperreId);
        return Map.of("id", sperreId, "aufgehoben", true);
    }

    @PostMapping("/{id}/loeschen")
    public Map<String, Object> loeschen(@PathVariable long id) {
        einsicht.requireSichtbar(id);
        // "von Hand" is passed as the trigger label, and the response carries whatever
        // loeschenFaellige returns as the deleted count.
        return Map.of("geloescht", service.loeschenFaellige(id, "von Hand"));
    }

    @PostMapping("/{id}/verlaengern")
    public Map<String, Object> verlaengern(@PathVariable long id,
                                           @RequestBody MailArchivController.VerlaengernRequest body) {
        einsicht.requireSichtbar(id);
        // Only the listed message numbers are extended, up to the given date.
        return Map.of("verlaengert", service.verlaengern(id, body.nummern(), body.bis()));
    }

    @PostMapping("/{id}/pruefen")
    public Map<String, Object> pruefen(@PathVariable long id) {
        einsicht.requireSichtbar(id);
        // The check runs synchronously with the label "von Hand", and only result, message count
        // and findings are returned.
        MailArchivPruefung p = service.pruefen(id, "von Hand");
        return Map.of("ergebnis", p.getErgebnis(), "nachrichten", p.getNachrichten(), "befunde", p.getBefunde());
    }

    @PostMapping("/{id}/aufloesen")
    public Map<String, Object> aufloesen(@PathVariable long id) {
        einsicht.requireSichtbar(id);
        service.aufloesen(id);
        return Map.of("aufgeloest", id);
    }

    // --- Rechenschaft: Zugriffe, Prüfungen, Löschungen ---

    @GetMapping("/{id}/zugriffe")
    public List<Map<String, Object>> zugriffe(@PathVariable long id) {
        einsicht.requireSichtbar(id);
        return einsicht.zugriffe(id);
    }

    @GetMapping("/{id}/pruefungen")
    public List<Map<String, Object>> pruefungen(@PathVariable long id) {
        einsicht.requireSichtbar(id);
        return service.pruefungenVon(id);
    }

    @GetMapping("/{id}/loeschungen")
    public Map<String, Object> loeschungen(@PathVariable long id) {
        einsicht.requireSichtbar(id);
        return service.loeschungenBeschrieben(id);
    }

    /** Die Verfahrensdokumentation zu diesem Archiv. */
    @GetMapping("/{id}/verfahrensdokumentation")
    public Map<String, Object> verfahrensdokumentation(@PathVariable long id) {
        // Uses the id of the archive returned by the check rather than the path variable.
        MailArchiv mailArchiv = einsicht.requireSichtbar(id);
        return service.verfahrensdokumentation(mailArchiv.getId());
    }
}
