/*
 * REST endpoints under /api/v1/berichte for the reports of the signed-in user. Every call resolves
 * that user with currentUser.require() and passes the user id along with any report id, so
 * BerichtService receives the owner on every call. Creating, changing, deleting and test-sending
 * write audit entries. Creating and test-sending also record a failed KastraException as FAILED
 * and then rethrow it.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.bericht.BerichtDaten;
import com.galrono.kastra.bericht.BerichtService;
import com.galrono.kastra.domain.AppUser;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.security.CurrentUser;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Die Berichte des angemeldeten Benutzers; jeder Aufruf geht mit seiner
 * Kennung an den Berichtsdienst.
 */
@RestController
@RequestMapping("/api/v1/berichte")
public class BerichtController {

    private final BerichtService berichte;
    private final AuditService audit;
    private final CurrentUser currentUser;

    public BerichtController(BerichtService berichte, AuditService audit, CurrentUser currentUser) {
        this.berichte = berichte;
        this.audit = audit;
        this.currentUser = currentUser;
    }

    @GetMapping
    public List<BerichtService.Bericht> liste() {
        // Only the user id is passed, so the list is whatever the service returns for that user.
        return berichte.liste(currentUser.require().getId());
    }

    @GetMapping("/optionen")
    public Map<String, Object> optionen() {
        return berichte.optionen(currentUser.require().getId());
    }

    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public BerichtService.Bericht anlegen(@RequestBody BerichtService.Eingabe body) {
        // The user is resolved before the try block, so both the success entry and the failure
        // entry can name them.
        AppUser user = currentUser.require();
        try {
            BerichtService.Bericht b = berichte.anlegen(user.getId(), body);
            // The detail reads name, rhythm in brackets, then the recipients. For example, name N,
            // rhythm R and recipients e1 and e2 give "N (R) an e1, e2".
            audit.record(user.getId(), user.getUsername(), "BERICHT_ANGELEGT", "bericht",
                    String.valueOf(b.id()), "OK",
                    b.name() + " (" + b.rhythmus() + ") an " + String.join(", ", b.empfaenger()));
            return b;
        } catch (KastraException e) {
            // Abgelehnte Versuche werden ebenfalls protokolliert.
            audit.record(user.getId(), user.getUsername(), "BERICHT_ANGELEGT", "bericht",
                    null, "FAILED", e.getMessage());
            // Only KastraException is audited here. Any other exception propagates without an
            // audit entry, and the failure entry has no target id because no report exists.
            throw e;
        }
    }

    @GetMapping("/{berichtId}")
    public BerichtService.Bericht laden(@PathVariable long berichtId) {
        return berichte.laden(berichtId, currentUser.require().getId());
    }

    @PutMapping("/{berichtId}")
    public BerichtService.Bericht aendern(@PathVariable long berichtId,
                                          @RequestBody BerichtService.Eingabe body) {
        AppUser user = currentUser.require();
        // The old state is read before aendern, since afterwards only the new one is available for
        // comparison.
        BerichtService.Bericht alt = berichte.laden(berichtId, user.getId());
        BerichtService.Bericht neu = berichte.aendern(berichtId, user.getId(), body);
        // Im Protokoll stehen neben dem Namen geaenderte Empfaenger und das
        // Ein- oder Ausschalten.
        String detail = neu.name();
        // The recipient part is added only when the old and new recipients are not equal. It shows
        // both, joined with commas and separated by an arrow.
        if (!Objects.equals(alt.empfaenger(), neu.empfaenger())) {
            detail += "; Empfänger: " + String.join(", ", alt.empfaenger())
                    + " → " + String.join(", ", neu.empfaenger());
        }
        // Switching on or off adds its own note. A change that leaves name, recipients and state
        // alone logs only the name.
        if (alt.aktiv() != neu.aktiv()) {
            detail += neu.aktiv() ? "; eingeschaltet" : "; ausgeschaltet";
        }
        audit.record(user.getId(), user.getUsername(), "BERICHT_GEAENDERT", "bericht",
                String.valueOf(berichtId), "OK", detail);
        return neu;
    }

    @DeleteMapping("/{berichtId}")
    public Map<String, Object> loeschen(@PathVariable long berichtId) {
        AppUser user = currentUser.require();
        // The service returns the deleted report so its name can go into the audit entry.
        BerichtService.Bericht b = berichte.loeschen(berichtId, user.getId());
        audit.record(user.getId(), user.getUsername(), "BERICHT_GELOESCHT", "bericht",
                String.valueOf(berichtId), "OK", b.name());
        // The answer is constant and carries no data about the deleted report.
        return Map.of("geloescht", true);
    }

    @GetMapping("/{berichtId}/ansicht")
    public BerichtDaten ansicht(@PathVariable long berichtId,
                                @RequestParam(defaultValue = "letzter") String zeitraum) {
        // Without a zeitraum parameter, "letzter" is passed to the service.
        return berichte.ansicht(berichtId, currentUser.require().getId(), zeitraum);
    }

    /**
     * Probeversand eines Berichts; Erfolg und Fehlschlag werden protokolliert.
     */
    @PostMapping("/{berichtId}/probe")
    public Map<String, Object> probe(@PathVariable long berichtId) {
        AppUser user = currentUser.require();
        try {
            // The service returns the recipients actually used. They are joined into the audit
            // detail and returned under gesendetAn.
            List<String> an = berichte.probe(berichtId, user.getId());
            audit.record(user.getId(), user.getUsername(), "BERICHT_PROBE", "bericht",
                    String.valueOf(berichtId), "OK", "an " + String.join(", ", an));
            return Map.of("gesendetAn", an);
        } catch (KastraException e) {
            audit.record(user.getId(), user.getUsername(), "BERICHT_PROBE", "bericht",
                    String.valueOf(berichtId), "FAILED", e.getMessage());
            // The failure is audited with the report id and the exception message, then rethrown
            // unchanged.
            throw e;
        }
    }
}
