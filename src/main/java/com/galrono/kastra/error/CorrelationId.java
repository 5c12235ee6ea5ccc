/*
 * Gives every HTTP request a fresh correlation id (a UUID). The id is held for the request thread,
 * put into the logging MDC under "correlationId" and sent in the X-Correlation-Id response header,
 * so an error a user reports can be found in the log and the audit trail. Outside a request,
 * current() hands out a fresh id.
 */
package com.galrono.kastra.error;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.UUID;

import org.slf4j.MDC;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/** Korrelations-ID je Anfrage. */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class CorrelationId extends OncePerRequestFilter {

    public static final String HEADER = "X-Correlation-Id";
    private static final String MDC_KEY = "correlationId";
    private static final ThreadLocal<UUID> AKTUELL = new ThreadLocal<>();

    /** Die ID der laufenden Anfrage; außerhalb einer Anfrage eine neue. */
    public static UUID current() {
        UUID id = AKTUELL.get();
        return id != null ? id : UUID.randomUUID();
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        UUID id = UUID.randomUUID();
        AKTUELL.set(id);
        MDC.put(MDC_KEY, id.toString());
        response.setHeader(HEADER, id.toString());
        try {
            chain.doFilter(request, response);
        } finally {
            AKTUELL.remove();
            MDC.remove(MDC_KEY);
        }
    }
}
