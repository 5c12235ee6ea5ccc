/*
 * Handles push webhooks for a repository addressed by its slug. A request is checked in a fixed
 * order: slug lookup, then the signature over the raw body, then the event name, then the
 * repository's enabled flag and pull mode, then the pushed branch. Only when all pass does it call
 * GitService.sync. The static helpers signaturStimmt, hexSignaturStimmt and hmac compute and
 * compare HMAC-SHA256 values, ereignis picks the event header, and branchPasst reads the ref from
 * the body with the shared ObjectMapper. Every outcome, including failures, ends in the same empty
 * 204 response.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.domain.GitRepository;
import com.galrono.kastra.provisioning.GitService;
import com.galrono.kastra.repo.GitRepositoryRepository;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Optional;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Empfängt Push-Webhooks von GitHub, Forgejo und Gitea. Das Repository wird über den Slug in der
 * Adresse gefunden, die Signatur per HMAC-SHA256 über den rohen Rumpf geprüft. Geantwortet wird
 * immer leer mit 204.
 */
@RestController
@RequestMapping("/api/v1/git/webhook")
public class GitWebhookController {

    private static final Logger log = LoggerFactory.getLogger(GitWebhookController.class);

    private final GitRepositoryRepository repos;
    private final GitService git;
    /**
     * Used only by branchPasst to read the ref. It is created here rather than injected.
     */
    private final ObjectMapper json = new ObjectMapper();

    public GitWebhookController(GitRepositoryRepository repos, GitService git) {
        this.repos = repos;
        this.git = git;
    }

    /**
     * Prüft Signatur, Ereignis und Branch und zieht bei einem passenden Push das Repository nach.
     */
    @PostMapping("/{slug}")
    @Transactional
    public ResponseEntity<Void> push(@PathVariable String slug,
                                     @RequestHeader(value = "X-Hub-Signature-256", required = false) String signatur,
                                     @RequestHeader(value = "X-GitHub-Event", required = false) String event,
                                     @RequestHeader(value = "X-Forgejo-Signature", required = false) String forgejoSignatur,
                                     @RequestHeader(value = "X-Gitea-Signature", required = false) String giteaSignatur,
                                     @RequestHeader(value = "X-Forgejo-Event", required = false) String forgejoEvent,
                                     @RequestHeader(value = "X-Gitea-Event", required = false) String giteaEvent,
                                     @RequestBody(required = false) String rumpf) {

        // An unknown slug gets the same 204 as every other outcome, so the sender cannot tell a
        // missing repository from a rejected or ignored push.
        Optional<GitRepository> gefunden = repos.findByWebhookSlug(slug);
        if (gefunden.isEmpty()) {
            log.debug("Webhook zu unbekannter Adresse verworfen");
            return leer();
        }
        GitRepository repo = gefunden.get();
        // GitHub signiert mit dem Präfix "sha256=", Forgejo und Gitea als reines Hex.
        boolean signaturGueltig = signaturStimmt(repo.getWebhookSecret(), signatur, rumpf)
                || hexSignaturStimmt(repo.getWebhookSecret(), forgejoSignatur, rumpf)
                || hexSignaturStimmt(repo.getWebhookSecret(), giteaSignatur, rumpf);
        // One matching header out of the three is enough. An absent header makes its own check
        // return false, so a GitHub sender needs only X-Hub-Signature-256. The event and the
        // body's JSON are looked at only after this check.
        if (!signaturGueltig) {
            log.warn("Webhook fuer {} mit falscher Signatur verworfen", repo.getFullName());
            return leer();
        }
        // A null result from ereignis, when all three event headers are blank, fails this equals
        // check, so requests without an event header are ignored.
        if (!"push".equals(ereignis(event, forgejoEvent, giteaEvent))) {
            return leer();
        }
        if (!repo.isEnabled() || !"webhook".equals(repo.getPullMode())) {
            // Nur aktive Repositories im Webhook-Modus werden nachgezogen.
            return leer();
        }
        // The body is non-null here, because every signature check returns false for a null body.
        if (!branchPasst(repo, rumpf)) {
            return leer();
        }
        // The sync runs inside this method's transaction. A RuntimeException is logged by its
        // message only, without a stack trace, and the response stays 204.
        try {
            git.sync(repo, "Repository " + repo.getFullName() + " holen (Push beim Anbieter)");
        } catch (RuntimeException e) {
            // Fehler gehen nicht an den Anbieter zurück.
            log.warn("Webhook fuer {} konnte nichts ausloesen: {}", repo.getFullName(), e.getMessage());
        }
        return leer();
    }

    private static ResponseEntity<Void> leer() {
        return ResponseEntity.status(HttpStatus.NO_CONTENT).build();
    }

    /**
     * Prüft eine Signatur im GitHub-Format ("sha256=" und Hex) in konstanter Zeit.
     */
    static boolean signaturStimmt(String secret, String kopfzeile, String rumpf) {
        // The caller treats false as a rejection, so a repository without a webhook secret accepts
        // no push at all.
        if (secret == null || secret.isBlank() || kopfzeile == null || rumpf == null) {
            return false;
        }
        // The header is compared exactly as sent: case-sensitive and untrimmed.
        // MessageDigest.isEqual returns false on a length mismatch.
        String erwartet = "sha256=" + hmac(secret, rumpf);
        return MessageDigest.isEqual(erwartet.getBytes(StandardCharsets.UTF_8),
                kopfzeile.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Prüft eine reine Hex-Signatur wie bei Forgejo und Gitea, ohne Präfix.
     */
    static boolean hexSignaturStimmt(String secret, String kopfzeile, String rumpf) {
        if (secret == null || secret.isBlank() || kopfzeile == null || rumpf == null) {
            return false;
        }
        // HexFormat.of() emits lowercase, which is why the header is trimmed and lowercased before
        // the comparison. A header " AB12… " then matches the same digest that "ab12…" would.
        String erwartet = hmac(secret, rumpf);
        // Eine leere Erwartung zählt nie als Treffer.
        return !erwartet.isEmpty()
                && MessageDigest.isEqual(erwartet.getBytes(StandardCharsets.UTF_8),
                        kopfzeile.trim().toLowerCase().getBytes(StandardCharsets.UTF_8));
    }

    /** Das erste gesetzte Ereignis aus den Kopfzeilen von GitHub, Forgejo und Gitea, sonst null. */
    static String ereignis(String github, String forgejo, String gitea) {
        // The order fixes precedence. For example, (" push ", null, "ping") yields "push", because
        // the GitHub header wins and is trimmed.
        for (String e : new String[] { github, forgejo, gitea }) {
            if (e != null && !e.isBlank()) {
                return e.trim();
            }
        }
        return null;
    }

    /** HMAC-SHA256 als Hex, bei einem Fehler leer. */
    static String hmac(String secret, String rumpf) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // Both the key and the body are encoded as UTF-8, so the digest is computed over the
            // same bytes the sender signed. The result is 64 lowercase hex characters.
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(rumpf.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Any exception, such as a missing algorithm, ends in an empty string instead of
            // propagating.
            return "";
        }
    }

    /** Ohne lesbaren ref im Rumpf passt jeder Push, sonst muss er den eingestellten Branch treffen. */
    private boolean branchPasst(GitRepository repo, String rumpf) {
        try {
            JsonNode n = json.readTree(rumpf);
            // A missing or non-text "ref" field gives the default empty string.
            String ref = n.path("ref").asText("");
            if (ref.isBlank()) {
                return true;
            }
            // With branch "main", the ref "refs/heads/main" passes, while "refs/heads/dev" or
            // "refs/tags/x" do not.
            return ref.equals("refs/heads/" + repo.getBranch());
        } catch (Exception e) {
            // A body that is not JSON does not block the sync; it counts as a match.
            return true;
        }
    }
}
