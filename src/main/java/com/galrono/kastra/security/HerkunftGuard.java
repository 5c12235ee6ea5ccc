/*
 * Rejects state-changing calls under /api/ whose origin clearly points to a site outside the
 * configured list, and answers them with a JSON 403 body. The container calls shouldNotFilter
 * first, so only non-reading methods on /api/ paths reach doFilterInternal. There the origin is
 * taken from the Origin header or, failing that, from the scheme, host and port of the Referer.
 * The request passes when no origin can be found, when the origin is in the WebAuthn origin list,
 * or when a mailbox call names that origin itself and carries a server key that PostfachWeg
 * accepts.
 */
package com.galrono.kastra.security;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.error.ErrorCode;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Weist aendernde API-Aufrufe ab, deren Herkunft eindeutig auf eine fremde Seite zeigt.
 *
 * <p>Die Herkunft wird aus dem Kopf {@code Origin} gelesen, ersatzweise aus dem {@code Referer}.
 * Laesst sich keine Herkunft bestimmen, wird die Anfrage durchgelassen. Abgewiesen wird nur, was
 * <strong>eindeutig</strong> von einer nicht zugelassenen Seite stammt.</p>
 */
@Component
public class HerkunftGuard extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(HerkunftGuard.class);

    /** Reine Leseaufrufe veraendern nichts und sind damit kein Ziel. */
    private static final Set<String> LESEND = Set.of("GET", "HEAD", "OPTIONS", "TRACE");

    private static final String POSTFACH = "/api/v1/postfach/";

    private final KastraProperties props;
    private final PostfachWeg postfachWeg;

    public HerkunftGuard(KastraProperties props, PostfachWeg postfachWeg) {
        this.props = props;
        this.postfachWeg = postfachWeg;
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // Example: POST /api/x is checked, while GET /api/x and POST /login are skipped; the
        // method lookup uses equals, so it is case-sensitive.
        return !request.getRequestURI().startsWith("/api/") || LESEND.contains(request.getMethod());
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        String herkunft = request.getHeader("Origin");
        // A blank Origin counts as a missing one, so an empty header still leads to the Referer
        // fallback.
        if (herkunft == null || herkunft.isBlank()) {
            herkunft = ursprungAus(request.getHeader("Referer"));
        }

        // Ohne bestimmbare Herkunft wird nicht entschieden, die Anfrage geht durch.
        if (herkunft == null || herkunft.isBlank() || erlaubt(herkunft) || vomWebmail(request, herkunft)) {
            // Returning right after the chain keeps the 403 below from being written onto a
            // response the chain has already produced.
            chain.doFilter(request, response);
            return;
        }

        // The same random ID goes into the log line and the response body, so a rejection a user
        // reports can be matched to its log entry.
        String korrelationsId = UUID.randomUUID().toString();
        log.warn("Anfrage {} {} von fremder Herkunft {} abgewiesen (correlationId={})",
                request.getMethod(), request.getRequestURI(), herkunft, korrelationsId);

        // Einheitliche Fehlerform, damit die Oberflaeche den Text dem Bediener zeigen kann.
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write("{\"code\":\"" + ErrorCode.FORBIDDEN.name() + "\","
                + "\"message\":\"Diese Anfrage kam von einer fremden Seite und wurde abgewiesen. Es wurde nichts ge\u00E4ndert.\","
                + "\"hint\":\"\u00D6ffne das Panel direkt unter seiner eigenen Adresse.\","
                + "\"correlationId\":\"" + korrelationsId + "\"}");
    }

    // -- Erlaubte Herkunft pruefen --

    private boolean erlaubt(String herkunft) {
        // Dieselbe Liste, mit der die WebAuthn-Pruefung arbeitet, ohne abschliessenden Schraegstrich.
        // Ist keine Adresse gesetzt, wird jede Herkunft zugelassen.
        Set<String> zulaessig = new LinkedHashSet<>();
        // Entries are trimmed and lose one trailing slash, because an Origin value carries no
        // path; null and blank entries are skipped.
        for (String o : props.getWebauthn().getOrigins()) {
            String s = o == null ? "" : o.trim();
            if (!s.isEmpty()) {
                zulaessig.add(s.endsWith("/") ? s.substring(0, s.length() - 1) : s);
            }
        }
        // Matching is exact and case-sensitive, so scheme, host and any port must be written the
        // same way the header carries them.
        return zulaessig.isEmpty() || zulaessig.contains(herkunft);
    }

    /**
     * Postfach-Aufrufe duerfen von fremder Herkunft kommen, wenn der Aufrufer genau diese Herkunft im
     * eigenen Kopf nennt und sich zusaetzlich mit dem Postfach-Schluessel eines Servers ausweist.
     */
    private boolean vomWebmail(HttpServletRequest request, String herkunft) {
        if (!request.getRequestURI().startsWith(POSTFACH)) {
            return false;
        }
        String angenommen = request.getHeader(PostfachWeg.KOPF_HERKUNFT);
        // The named origin may differ only in case, and the repository key check runs only after
        // the path prefix and both origins agree.
        return angenommen != null && herkunft.equalsIgnoreCase(angenommen.trim())
                && postfachWeg.ausgewiesen(request.getHeader(PostfachWeg.KOPF_SCHLUESSEL));
    }

    // -- Ursprung aus dem Verweis lesen --

    /**
     * Ursprung, also {@code Scheme://Host[:Port]} ohne Pfad. Liesse sich der Verweis nicht lesen, kommt
     * {@code null} zurueck, womit die Pruefung sich nicht entscheidet und die Anfrage durchlaesst.
     */
    private static String ursprungAus(String referer) {
        if (referer == null || referer.isBlank()) {
            return null;
        }
        try {
            URI u = URI.create(referer.trim());
            // Relative or opaque references have no scheme or host and yield null, which lets the
            // request pass.
            if (u.getScheme() == null || u.getHost() == null) {
                return null;
            }
            return u.getScheme() + "://" + u.getHost() + (u.getPort() < 0 ? "" : ":" + u.getPort());
        } catch (IllegalArgumentException e) {
            // URI.create throws IllegalArgumentException on malformed text, which becomes the same
            // undecided null.
            return null;
        }
    }
}
