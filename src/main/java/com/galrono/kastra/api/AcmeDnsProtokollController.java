/*
 * Serves an acme-dns style interface under both the short paths and the /api/v1/acme-dns paths: an
 * update endpoint that stores and writes one TXT value for a delegated subdomain, a register
 * endpoint that always refuses, and a fixed health answer. An update must pass its checks in a
 * fixed order: entry management is set up, the header credentials match an enabled account, the
 * account's own rate limit allows it, the subdomain matches, the sender address is allowed and the
 * TXT value is valid. Only then is the value stored and written. Credential, subdomain and address
 * failures all go through abgewiesen, which applies the per-address limit and otherwise answers
 * with the same 401 body.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.domain.AcmeDnsAccount;
import com.galrono.kastra.provisioning.AcmeDnsEintraege;
import com.galrono.kastra.provisioning.AcmeDnsService;
import com.galrono.kastra.repo.AcmeDnsAccountRepository;
import com.galrono.kastra.security.AcmeDnsRateLimit;
import com.galrono.kastra.security.ClientAdresse;
import com.galrono.kastra.util.Hashing;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * Schnittstelle im Stil des acme-dns-Protokolls: Update, Registrierung
 * (abgeschaltet) und Zustand.
 *
 * Anmeldung ist allein das Delegationskonto: X-Api-User ist die
 * Konto-Kennung (UUID), X-Api-Key der Klartext-Schluessel, der gegen den
 * gespeicherten SHA-256-Hash geprueft wird.
 */
@RestController
public class AcmeDnsProtokollController {

    private static final Logger log = LoggerFactory.getLogger(AcmeDnsProtokollController.class);

    /** Eine konstante Antwort fuer jede Abweisung. Keine Details. */
    private static final Map<String, String> VERBOTEN = Map.of("error", "forbidden");

    private final AcmeDnsAccountRepository accounts;
    private final AcmeDnsService service;
    private final AcmeDnsEintraege eintraege;
    private final AcmeDnsRateLimit rate;

    public AcmeDnsProtokollController(AcmeDnsAccountRepository accounts, AcmeDnsService service,
                                     AcmeDnsEintraege eintraege, AcmeDnsRateLimit rate) {
        this.accounts = accounts;
        this.service = service;
        this.eintraege = eintraege;
        this.rate = rate;
    }

    // ---------------------------------------------------------------------
    // Aktualisierung
    // ---------------------------------------------------------------------

    /**
     * Rumpf einer Aktualisierung: die Subdomain des Kontos und der neue
     * TXT-Wert. Die Anmeldung laeuft ueber die Kopfzeilen.
     */
    public record UpdateRequest(String subdomain, String txt) {
    }

    @PostMapping(path = {"/update", "/api/v1/acme-dns/update"}, produces = "application/json")
    public ResponseEntity<Map<String, String>> update(
            @RequestHeader(value = "X-Api-User", required = false) String benutzer,
            @RequestHeader(value = "X-Api-Key", required = false) String schluessel,
            @RequestBody(required = false) UpdateRequest body,
            HttpServletRequest request) {
        // The address is taken once and used for two things: the per-address limit in abgewiesen
        // and the allowFrom check. Both therefore see the same value.
        String adresse = ClientAdresse.von(request);

        // Ohne eingerichtete Eintragsverwaltung wird jede Anfrage abgewiesen.
        if (!eintraege.eingerichtet()) {
            return abgewiesen(adresse);
        }
        // Missing headers, a user that is not a UUID, an unknown or disabled account and a wrong
        // key all give an empty result. They all lead to the same rejection, so the caller cannot
        // tell which check failed.
        Optional<AcmeDnsAccount> konto = angemeldet(benutzer, schluessel);
        if (konto.isEmpty()) {
            return abgewiesen(adresse);
        }
        // Tempogrenze je Konto, noch vor der Pruefung der Subdomain.
        if (!rate.erlaubtFuerKonto(konto.get().getId())) {
            // This 429 comes from the account's own limit and does not go through abgewiesen, so
            // an authenticated caller does not count against the per-address limit here.
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS).body(Map.of("error", "rate_limit"));
        }
        // The stored subdomain, as a string, is compared without regard to case against the
        // trimmed body value. So " AbC " matches a stored "abc". A missing body or subdomain is
        // rejected the same way as bad credentials.
        if (body == null || body.subdomain() == null
                || !konto.get().getSubdomain().toString().equalsIgnoreCase(body.subdomain().trim())) {
            return abgewiesen(adresse);
        }
        // Nur die fuer das Konto erlaubten Absenderadressen duerfen schreiben.
        if (!AcmeDnsService.adresseErlaubt(konto.get().getAllowFrom(), adresse)) {
            // The log names the subdomain and the address, but the caller gets only the generic
            // rejection.
            log.warn("ACME-Update fuer {} von nicht erlaubter Adresse {} abgewiesen",
                    konto.get().getSubdomain(), adresse);
            return abgewiesen(adresse);
        }
        // A missing txt becomes the empty string, so txtGueltig decides whether an empty value is
        // accepted. An invalid value gets 400 directly, without going through abgewiesen.
        String txt = body.txt() == null ? "" : body.txt().trim();
        if (!AcmeDnsService.txtGueltig(txt)) {
            return ResponseEntity.badRequest().body(Map.of("error", "bad_txt"));
        }
        try {
            // Storing and writing share one try block. Any RuntimeException from either step ends
            // in the same 500 update_failed, and the exception message reaches only the log.
            AcmeDnsService.Auftrag auftrag = service.wertAblegen(konto.get().getId(), txt);
            // Erst schreiben, dann antworten: eine 200-Antwort gibt es nur
            // fuer einen geschriebenen Wert.
            service.schreiben(auftrag);
        } catch (RuntimeException e) {
            // Keine Einzelheiten an den Aufrufer; der Grund steht nur im Log.
            log.warn("ACME-Update fuer {} fehlgeschlagen: {}", konto.get().getSubdomain(), e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("error", "update_failed"));
        }
        // Die Antwort enthaelt genau den angenommenen Wert.
        return ResponseEntity.ok(Map.of("txt", txt));
    }

    /**
     * Every rejection asks the per-address limit first. Once that limit refuses, rejections from
     * that address become 429 rate_limit instead of 401 with VERBOTEN.
     */
    private ResponseEntity<Map<String, String>> abgewiesen(String adresse) {
        if (!rate.erlaubtFuerAdresse(adresse)) {
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS).body(Map.of("error", "rate_limit"));
        }
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(VERBOTEN);
    }

    // ---------------------------------------------------------------------
    // Registrierung
    // ---------------------------------------------------------------------

    /**
     * Registrierung ueber diese Schnittstelle ist abgeschaltet; Delegationen
     * werden im Panel angelegt.
     */
    @PostMapping(path = {"/register", "/api/v1/acme-dns/register"}, produces = "application/json")
    public ResponseEntity<Map<String, String>> register() {
        // No request data, headers or credentials are read, and no rate limit applies. Every call
        // gets the same 403 body.
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(Map.of(
                "error", "registration_disabled",
                "detail", "Delegationen werden im Kastra-Panel angelegt: Domain -> ACME-Delegation. "
                        + "Die Zugangsdaten stehen dort genau einmal."));
    }

    // ---------------------------------------------------------------------
    // Zustand
    // ---------------------------------------------------------------------

    @GetMapping(path = {"/health", "/api/v1/acme-dns/health"}, produces = "application/json")
    public ResponseEntity<Map<String, String>> health() {
        // The answer is constant and does not check whether entry management is set up or whether
        // any account lookup works.
        return ResponseEntity.ok(Map.of("status", "ok"));
    }

    // ---------------------------------------------------------------------
    // Anmeldenachweis
    // ---------------------------------------------------------------------

    private Optional<AcmeDnsAccount> angemeldet(String benutzer, String schluessel) {
        // A blank key is refused here. A blank or malformed user is caught by the UUID parse
        // below.
        if (benutzer == null || schluessel == null || schluessel.isBlank()) {
            return Optional.empty();
        }
        UUID kennung;
        try {
            // Surrounding whitespace in the user header is trimmed before parsing.
            kennung = UUID.fromString(benutzer.trim());
        } catch (IllegalArgumentException e) {
            return Optional.empty(); // keine gueltige UUID: kein Konto
        }
        // The account is looked up by its UUID and dropped if disabled. Only then is the key
        // hashed with SHA-256 (hex) and compared in constant time with the stored hash, so a wrong
        // key and a disabled account give the same empty result.
        return accounts.findByUsername(kennung)
                .filter(a -> !a.isDisabled())
                .filter(a -> Hashing.constantTimeEquals(a.getPasswordHash(), Hashing.sha256Hex(schluessel)));
    }

}
