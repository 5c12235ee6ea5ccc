/*
 * Exposes mailbox self-service over HTTP without any logic of its own: each endpoint unpacks a
 * small request record and forwards it to PostfachSelbstbedienung, PostfachZweiFaktor or
 * PostfachVersuche. The password, fallback-address, confirmation, second-factor and sign-in
 * endpoints also pass weg.aufrufer(request), the caller derived from the HTTP request. The
 * security-page endpoints identify the user only by the session string in SitzungRequest, which
 * must come from a successful sicherheit/anmelden call. Results are returned to the client
 * unchanged as the service maps.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.bericht.PostfachVersuche;
import com.galrono.kastra.provisioning.PostfachSelbstbedienung;
import com.galrono.kastra.provisioning.PostfachZweiFaktor;
import com.galrono.kastra.security.PostfachWeg;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Selbstbedienung für Postfächer: Passwort vergessen und ändern,
 * Ersatzadresse, zweiter Faktor und App-Passwörter.
 */
@RestController
@RequestMapping("/api/v1/postfach")
public class PostfachController {

    private final PostfachSelbstbedienung selbstbedienung;
    private final PostfachZweiFaktor zweiFaktor;
    private final PostfachWeg weg;
    private final PostfachVersuche versuche;

    public PostfachController(PostfachSelbstbedienung selbstbedienung, PostfachZweiFaktor zweiFaktor,
                              PostfachWeg weg,
                              PostfachVersuche versuche) {
        this.selbstbedienung = selbstbedienung;
        this.zweiFaktor = zweiFaktor;
        this.weg = weg;
        this.versuche = versuche;
    }

    /**
     * Body of the forgotten-password request; only the mailbox address is sent.
     */
    public record VergessenRequest(String adresse) {}

    /**
     * "Passwort vergessen" – bewusst ohne jede Auskunft: Die Antwort
     * erzählt nicht, ob diese Adresse existiert.
     */
    @PostMapping("/passwort-vergessen")
    public ResponseEntity<Void> passwortVergessen(@RequestBody VergessenRequest body,
                                                  HttpServletRequest request) {
        selbstbedienung.vergessen(body.adresse(), weg.aufrufer(request));
        // The same 202 without a body is returned after the service call, so the status itself
        // gives no hint about the address.
        return ResponseEntity.status(HttpStatus.ACCEPTED).build();
    }

    /**
     * Key from the reset link together with the new password; the service decides whether the key
     * is valid.
     */
    public record NeuRequest(String schluessel, String passwort) {}

    @PostMapping("/passwort-neu")
    public Map<String, Object> passwortNeu(@RequestBody NeuRequest body, HttpServletRequest request) {
        // The caller from the request is passed along with the key and password.
        return selbstbedienung.neuesPasswort(body.schluessel(), body.passwort(), weg.aufrufer(request));
    }

    /**
     * Mailbox address, its password, the new fallback address and an optional code, all forwarded
     * unchanged.
     */
    public record ErsatzRequest(String adresse, String passwort, String ersatzAdresse, String code) {}

    @PostMapping("/ersatzadresse")
    public Map<String, Object> ersatzadresse(@RequestBody ErsatzRequest body, HttpServletRequest request) {
        return selbstbedienung.selbstHinterlegen(body.adresse(), body.passwort(),
                body.ersatzAdresse(), body.code(), weg.aufrufer(request));
    }

    /**
     * Carries an optional second-factor code and an herkunft value besides the old and new
     * password, all passed through unchanged.
     */
    public record AendernRequest(String adresse, String passwort, String neu, String code, String herkunft) {}

    @PostMapping("/passwort-aendern")
    public Map<String, Object> passwortAendern(@RequestBody AendernRequest body, HttpServletRequest request) {
        return selbstbedienung.passwortAendern(body.adresse(), body.passwort(), body.neu(),
                body.code(), body.herkunft(), weg.aufrufer(request));
    }

    public record BestaetigenRequest(String schluessel) {}

    /** Bestätigt den Schlüssel aus einem Bestätigungslink. */
    @PostMapping("/bestaetigen")
    public Map<String, Object> bestaetigen(@RequestBody BestaetigenRequest body, HttpServletRequest request) {
        return selbstbedienung.bestaetigen(body.schluessel(), weg.aufrufer(request));
    }

    /**
     * Sign-in data for the webmail second-factor check, including the herkunft value, which is
     * passed through as it stands.
     */
    public record ZweiterFaktorRequest(String adresse, String passwort, String code, String herkunft) {}

    /** Prüft den zweiten Faktor bei der Anmeldung am Webmail. */
    @PostMapping("/zweiter-faktor")
    public Map<String, Object> zweiterFaktor(@RequestBody ZweiterFaktorRequest body, HttpServletRequest request) {
        return zweiFaktor.webmailPruefen(body.adresse(), body.passwort(), body.code(), body.herkunft(),
                weg.aufrufer(request));
    }

    // ---- Sicherheitsseite -------------------------------------------------

    public record AnmeldenRequest(String adresse, String passwort, String code) {}

    /** Anmelden an der Sicherheitsseite: Passwort und, falls verlangt, der Code. */
    @PostMapping("/sicherheit/anmelden")
    public Map<String, Object> sicherheitAnmelden(@RequestBody AnmeldenRequest body, HttpServletRequest request) {
        // Opens a session for the security page; the returned map is what the later endpoints need
        // for their sitzung field.
        return zweiFaktor.sitzungOeffnen(body.adresse(), body.passwort(), body.code(), weg.aufrufer(request));
    }

    /**
     * Shared body for all session endpoints: each uses only the fields it needs, e.g. name for
     * creating an app password and id for revoking one.
     */
    public record SitzungRequest(String sitzung, String code, String name, Long id) {}

    @PostMapping("/sicherheit/zustand")
    public Map<String, Object> sicherheitZustand(@RequestBody SitzungRequest body) {
        // Only the session string is forwarded; no caller information from the request is used
        // here.
        return zweiFaktor.sitzungZustand(body.sitzung());
    }

    /** Anmeldeversuche an der Adresse des Postfachs dieser Sitzung. */
    @PostMapping("/sicherheit/anmeldeversuche")
    public Map<String, Object> anmeldeversuche(@RequestBody SitzungRequest body) {
        // The mailbox comes from the session, not from the request, so the attempts shown always
        // belong to the signed-in mailbox.
        var postfach = zweiFaktor.sitzungsPostfach(body.sitzung());
        // Address and mail domain id of that mailbox select the attempts.
        return versuche.fuer(postfach.adresse(), postfach.mailDomainId());
    }

    @PostMapping("/sicherheit/abmelden")
    public ResponseEntity<Void> sicherheitAbmelden(@RequestBody SitzungRequest body) {
        zweiFaktor.sitzungSchliessen(body.sitzung());
        // Answers 204 without a body once the session has been closed.
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/sicherheit/zwei-faktor/beginnen")
    public Map<String, Object> einrichtenBeginnen(@RequestBody SitzungRequest body) {
        // The code field is forwarded with the session to start second-factor setup.
        return zweiFaktor.einrichtenBeginnen(body.sitzung(), body.code());
    }

    @PostMapping("/sicherheit/zwei-faktor/bestaetigen")
    public Map<String, Object> einrichtenBestaetigen(@RequestBody SitzungRequest body) {
        // Confirms setup with the code sent in the same field.
        return zweiFaktor.einrichtenBestaetigen(body.sitzung(), body.code());
    }

    @PostMapping("/sicherheit/zwei-faktor/abschalten")
    public Map<String, Object> abschalten(@RequestBody SitzungRequest body) {
        // Switching the second factor off also takes the session and the code.
        return zweiFaktor.abschalten(body.sitzung(), body.code());
    }

    @PostMapping("/sicherheit/zwei-faktor/codes")
    public Map<String, Object> codesErneuern(@RequestBody SitzungRequest body) {
        // Renewing the codes uses the same pair of session and code.
        return zweiFaktor.codesErneuern(body.sitzung(), body.code());
    }

    @PostMapping("/sicherheit/app-passwoerter")
    public Map<String, Object> appPasswortAnlegen(@RequestBody SitzungRequest body) {
        // The name field labels the new app password.
        return zweiFaktor.appPasswortAnlegen(body.sitzung(), body.name());
    }

    @PostMapping("/sicherheit/app-passwoerter/widerrufen")
    public Map<String, Object> appPasswortWiderrufen(@RequestBody SitzungRequest body) {
        // A missing id becomes -1 before it reaches the service, so the call never receives null.
        return zweiFaktor.appPasswortWiderrufen(body.sitzung(), body.id() == null ? -1 : body.id());
    }
}
