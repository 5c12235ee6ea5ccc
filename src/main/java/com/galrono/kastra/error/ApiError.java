/*
 * The JSON body of every error answer: the ErrorCode name, message, optional hint and detail, the
 * request's correlation id, the time, an optional source location and per-field messages.
 * GlobalExceptionHandler builds it positionally in this order.
 */
package com.galrono.kastra.error;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

/** Fehlerantwort der API. */
public record ApiError(
        String code,
        String message,
        String hint,
        String detail,
        UUID correlationId,
        Instant timestamp,
        String sourceFile,
        Integer sourceLine,
        Map<String, String> fields) {
}
