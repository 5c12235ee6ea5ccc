/*
 * The archive settings: the panel-wide defaults (admin only), the archive of one mail domain (scope
 * aus/domain/auswahl, retention, deletion, spam) and the archive switch of one mailbox. Domain and
 * mailbox are loaded and checked against the caller's scope as in MailController; MailArchivService
 * does the work. It also holds the request bodies of the hold and extension endpoints that
 * MailArchivEinsichtController serves.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.domain.MailArchivVorgabe;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.Mailbox;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.provisioning.MailArchivService;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.repo.MailboxRepository;
import com.galrono.kastra.security.AccessScope;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** Einstellungen des Mail-Archivs: Vorgaben, Archiv einer Maildomain, Archivierung eines Postfachs. */
@RestController
@RequestMapping("/api/v1/mail")
public class MailArchivController {

    private final MailArchivService service;
    private final MailDomainRepository domains;
    private final MailboxRepository mailboxes;
    private final AccessScope scope;

    public MailArchivController(MailArchivService service, MailDomainRepository domains,
                                MailboxRepository mailboxes, AccessScope scope) {
        this.service = service;
        this.domains = domains;
        this.mailboxes = mailboxes;
        this.scope = scope;
    }

    /** Eine Sperre: Grund, Zeitraum und optional eine Adresse. */
    public record SperreRequest(String grund, LocalDate von, LocalDate bis, String adresse) {}

    /** Die Nachrichten (Nummern), deren Aufbewahrung bis zum Datum verlängert wird. */
    public record VerlaengernRequest(List<Long> nummern, LocalDate bis) {}

    /** Archiviert das Postfach (in einem Archiv mit Umfang "auswahl") oder nicht. */
    public record PostfachRequest(boolean archiv) {}

    @PreAuthorize("hasRole('ADMIN')")
    @GetMapping("/archive/vorgaben")
    public MailArchivVorgabe vorgabe() {
        return service.vorgabe();
    }

    /** Setzt die Vorgaben; der Hinweis kommt, wenn die Frist kürzer wird. */
    @PreAuthorize("hasRole('ADMIN')")
    @PutMapping("/archive/vorgaben")
    public Map<String, Object> vorgabeSetzen(@RequestBody MailArchivService.Vorgaben body) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("hinweis", service.vorgabeSetzen(body));
        m.put("vorgaben", service.vorgabe());
        return m;
    }

    /** Das Archiv der Maildomain; NOT_FOUND, wenn sie keins hat. */
    @GetMapping("/domains/{id}/archiv")
    public Map<String, Object> archiv(@PathVariable long id) {
        return service.beschreibung(service.laden(service.requireArchivDerDomain(id)));
    }

    /** Stellt das Archiv der Maildomain ein, ändert es oder schaltet es aus (Umfang "aus"). */
    @PutMapping("/domains/{id}/archiv")
    public Map<String, Object> einstellen(@PathVariable long id, @RequestBody MailArchivService.Einstellung body) {
        MailDomain domain = domains.findById(id).orElseThrow(() ->
            KastraException.of(ErrorCode.NOT_FOUND, "Diese Maildomain gibt es nicht."));
        scope.require(domain.getSubscription());
        MailArchivService.Eingestellt e = service.einstellen(domain, body);
        // Ausschalten ohne Archiv legt keins an; dann gibt es nichts zu beschreiben.
        Map<String, Object> m = e.archiv() == null ? new LinkedHashMap<>(Map.of("umfang", "aus"))
            : new LinkedHashMap<>(service.beschreibung(e.archiv()));
        m.put("hinweis", e.hinweis());
        return m;
    }

    @PutMapping("/mailboxes/{mailboxId}/archiv")
    public Map<String, Object> postfachSchalten(@PathVariable long mailboxId, @RequestBody PostfachRequest body) {
        Mailbox box = mailboxes.findById(mailboxId).orElseThrow(() ->
            KastraException.of(ErrorCode.NOT_FOUND, "Dieses Postfach gibt es nicht."));
        scope.require(box.getMailDomain() == null ? null : box.getMailDomain().getSubscription());
        service.postfachSchalten(box, body.archiv());
        return Map.of("id", mailboxId, "archiv", body.archiv());
    }
}
