/*
 * Turns every exception that escapes a controller into an HTTP response whose body is an ApiError.
 * Each ApiError carries an ErrorCode name, a message, an optional hint and detail, the current
 * CorrelationId and a timestamp. Spring sends each exception to the handler declared for its most
 * specific matching type, so the Exception handler at the end only gets what no other handler
 * claims. KastraException brings its own status, hint, detail, source and field messages, while
 * framework, security and database exceptions get fixed codes and German texts here.
 */
package com.galrono.kastra.error;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.validation.FieldError;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.resource.NoResourceFoundException;

/**
 * Übersetzt jede nach außen gelangende Ausnahme in eine {@link ApiError}-Antwort
 * mit einem {@link ErrorCode}.
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    @ExceptionHandler(KastraException.class)
    public ResponseEntity<ApiError> handleKastra(KastraException ex, HttpServletRequest req) {
        // No throwable is passed, so only the method, URI, code and message are logged, without a
        // stack trace.
        log.warn("{} {} -> {}: {}", req.getMethod(), req.getRequestURI(), ex.code(), ex.getMessage());
        // Status, hint, detail and source come straight from the exception, so whatever the
        // thrower set with the chainable setters reaches the client. An empty field map is sent as
        // null. A code whose default status is 202, such as GITHUB_AUTH_PENDING, therefore also
        // arrives with an ApiError body.
        return ResponseEntity.status(ex.httpStatus()).body(new ApiError(
                ex.code().name(),
                ex.getMessage(),
                ex.hint(),
                ex.detail(),
                CorrelationId.current(),
                Instant.now(),
                ex.sourceFile(),
                ex.sourceLine(),
                ex.fields().isEmpty() ? null : ex.fields()));
    }

    /**
     * Bean validation failures on a request body become 400 with one message per rejected field.
     */
    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<ApiError> handleValidation(MethodArgumentNotValidException ex) {
        // LinkedHashMap keeps the fields in the order the binding result reports them.
        Map<String, String> fields = new LinkedHashMap<>();
        for (FieldError fe : ex.getBindingResult().getFieldErrors()) {
            // If one field fails two constraints, the later put overwrites the earlier one, so
            // only one message per field remains.
            fields.put(fe.getField(), fe.getDefaultMessage());
        }
        return ResponseEntity.badRequest().body(new ApiError(
                ErrorCode.VALIDATION_FAILED.name(),
                ErrorCode.VALIDATION_FAILED.defaultMessage(),
                "Korrigiere die markierten Felder und speichere erneut.",
                null,
                CorrelationId.current(),
                Instant.now(),
                null,
                null,
                fields));
    }

    /**
     * Any body that fails to deserialize lands here, and the message of its innermost cause goes
     * out as detail.
     */
    @ExceptionHandler(HttpMessageNotReadableException.class)
    public ResponseEntity<ApiError> handleUnreadable(HttpMessageNotReadableException ex) {
        // Ein Anfragekörper, der sich nicht lesen lässt, ist ein Eingabefehler (400), kein 500.
        return ResponseEntity.badRequest().body(new ApiError(
                ErrorCode.VALIDATION_FAILED.name(),
                "Die Anfrage konnte nicht gelesen werden. Es wurde nichts gespeichert.",
                "Der Anfragekörper ist kein gültiges JSON.",
                rootMessage(ex),
                CorrelationId.current(),
                Instant.now(),
                null,
                null,
                null));
    }

    /**
     * Every constraint violation the database reports is answered with 409 CONFLICT; only the
     * message and hint depend on which rule failed.
     */
    @ExceptionHandler(DataIntegrityViolationException.class)
    public ResponseEntity<ApiError> handleIntegrity(DataIntegrityViolationException ex) {
        // Ordnet die Datenbankmeldung einer verständlichen Meldung zu; der Originaltext geht als Detail mit.
        String roh = rootMessage(ex);
        // A cause without a message becomes an empty string, which matches no keyword and so ends
        // in the generic branch, with a null detail.
        String klein = roh == null ? "" : roh.toLowerCase();

        final String meldung;
        final String hinweis;
        // Branches are tried in order and the first keyword hit wins. For example, a root message
        // containing "duplicate key value violates unique constraint" matches here once
        // lower-cased and yields the uniqueness message.
        if (klein.contains("duplicate key") || klein.contains("unique constraint")) {
            meldung = "Der Datensatz verletzt eine Eindeutigkeitsregel. Es wurde nichts gespeichert.";
            hinweis = "Prüfe, ob der Name oder Hostname bereits vergeben ist.";
        } else if (klein.contains("check constraint")) {
            meldung = "Der Datensatz verletzt eine Regel der Datenbank. Es wurde nichts gespeichert.";
            hinweis = "Ein Feld trägt einen Wert, den das Schema nicht zulässt. "
                    + "Welche Regel es ist, steht in der Originalausgabe.";
        } else if (klein.contains("foreign key") || klein.contains("violates foreign")) {
            meldung = "Der Datensatz verweist auf etwas, das es nicht gibt. Es wurde nichts gespeichert.";
            hinweis = "Der verwiesene Datensatz wurde vermutlich zwischenzeitlich entfernt. "
                    + "Lade die Seite neu.";
        } else if (klein.contains("null value") || klein.contains("not-null")) {
            meldung = "Ein Pflichtfeld ist leer geblieben. Es wurde nichts gespeichert.";
            hinweis = "Welches Feld es ist, steht in der Originalausgabe.";
        } else {
            meldung = "Die Datenbank hat den Datensatz abgewiesen. Es wurde nichts gespeichert.";
            hinweis = "Die Originalausgabe nennt die verletzte Regel.";
        }

        // roh is passed unchanged as detail, so the violated rule can be read from the response.
        return ResponseEntity.status(HttpStatus.CONFLICT).body(new ApiError(
                ErrorCode.CONFLICT.name(),
                meldung,
                hinweis,
                roh,
                CorrelationId.current(),
                Instant.now(),
                null,
                null,
                null));
    }

    /**
     * Authorization failures thrown during handler execution become 403 with a fixed hint and no
     * detail.
     */
    @ExceptionHandler(AccessDeniedException.class)
    public ResponseEntity<ApiError> handleDenied(AccessDeniedException ex) {
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new ApiError(
                ErrorCode.FORBIDDEN.name(),
                ErrorCode.FORBIDDEN.defaultMessage(),
                "Wende dich an einen Administrator, wenn du die Berechtigung benötigst.",
                null,
                CorrelationId.current(),
                Instant.now(),
                null,
                null,
                null));
    }

    /**
     * Authentication failures thrown during handler execution become 401 and ask the user to log
     * in again.
     */
    @ExceptionHandler(AuthenticationException.class)
    public ResponseEntity<ApiError> handleAuth(AuthenticationException ex) {
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(new ApiError(
                ErrorCode.UNAUTHENTICATED.name(),
                ErrorCode.UNAUTHENTICATED.defaultMessage(),
                "Melde dich erneut an.",
                null,
                CorrelationId.current(),
                Instant.now(),
                null,
                null,
                null));
    }

    /**
     * Answers 404 without hint or detail, unlike the NoResourceFoundException case below, which
     * adds a hint and sends the exception message as detail.
     */
    @ExceptionHandler(NoHandlerFoundException.class)
    public ResponseEntity<ApiError> handleNoHandler(NoHandlerFoundException ex) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiError(
                ErrorCode.NOT_FOUND.name(),
                "Diese Adresse existiert nicht.",
                null,
                null,
                CorrelationId.current(),
                Instant.now(),
                null,
                null,
                null));
    }

    @ExceptionHandler(NoResourceFoundException.class)
    public ResponseEntity<ApiError> handleNoResource(NoResourceFoundException ex) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiError(
                ErrorCode.NOT_FOUND.name(),
                "Diese Adresse existiert nicht.",
                "Prüfe den Pfad.",
                ex.getMessage(),
                CorrelationId.current(),
                Instant.now(),
                null,
                null,
                null));
    }

    /**
     * Answers 405 and names the allowed methods in the hint when Spring reports them.
     */
    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    public ResponseEntity<ApiError> handleMethod(HttpRequestMethodNotSupportedException ex) {
        // getSupportedHttpMethods may return null, which becomes an empty string and then a null
        // hint. A set such as [GET, POST] produces "Möglich ist hier [GET, POST]."
        String erlaubt = ex.getSupportedHttpMethods() == null ? "" : ex.getSupportedHttpMethods().toString();
        return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED).body(new ApiError(
                ErrorCode.METHOD_NOT_ALLOWED.name(),
                ErrorCode.METHOD_NOT_ALLOWED.defaultMessage(),
                erlaubt.isEmpty() ? null : "Möglich ist hier " + erlaubt + ".",
                ex.getMessage(),
                CorrelationId.current(),
                Instant.now(),
                null,
                null,
                null));
    }

    /**
     * Four kinds of malformed request share one 400 VALIDATION_FAILED answer, where only the hint
     * differs by type and the exception message is always sent as detail.
     */
    @ExceptionHandler({
            MethodArgumentTypeMismatchException.class,
            MissingServletRequestParameterException.class,
            HttpMediaTypeNotSupportedException.class,
            MaxUploadSizeExceededException.class,
    })
    public ResponseEntity<ApiError> handleEingabe(Exception ex) {
        // A pattern switch picks the hint by runtime type. A mismatch of value abc on parameter id
        // gives: Der Wert "abc" passt nicht zum Parameter "id".
        String hinweis = switch (ex) {
            case MethodArgumentTypeMismatchException e -> "Der Wert \"" + e.getValue()
                    + "\" passt nicht zum Parameter \"" + e.getName() + "\".";
            case MissingServletRequestParameterException e -> "Es fehlt der Parameter \"" + e.getParameterName() + "\".";
            case HttpMediaTypeNotSupportedException ignored ->
                    "Dieser Inhaltstyp wird hier nicht angenommen; erwartet wird application/json.";
            case MaxUploadSizeExceededException ignored -> "Die Datei ist zu groß.";
            // The default branch is required because a switch over Exception must be exhaustive.
            default -> null;
        };
        return ResponseEntity.badRequest().body(new ApiError(
                ErrorCode.VALIDATION_FAILED.name(),
                ErrorCode.VALIDATION_FAILED.defaultMessage(),
                hinweis,
                ex.getMessage(),
                CorrelationId.current(),
                Instant.now(),
                null,
                null,
                null));
    }

    /**
     * Catch-all for anything without a more specific handler, answered with 500 INTERNAL_ERROR.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<ApiError> handleOther(Exception ex, HttpServletRequest req) {
        // The exception is left over after the three placeholders are filled, so SLF4J logs it as
        // the throwable with its stack trace. The correlation ID in the log line matches the one
        // in the response, which the hint asks users to report.
        log.error("Unbehandelter Fehler bei {} {} (correlationId={})", req.getMethod(), req.getRequestURI(),
                CorrelationId.current(), ex);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiError(
                ErrorCode.INTERNAL_ERROR.name(),
                ErrorCode.INTERNAL_ERROR.defaultMessage(),
                "Gib die Correlation-ID an, wenn du den Fehler meldest.",
                // Die Originalmeldung bekommt nur ein Administrator zu sehen.
                istAdministrator() ? rootMessage(ex) : null,
                CorrelationId.current(),
                Instant.now(),
                null,
                null,
                null));
    }

    /** Ob der angemeldete Benutzer die Rolle {@code ROLE_ADMIN} trägt. */
    private static boolean istAdministrator() {
        // No authentication in the security context counts as not an administrator.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        return auth != null
                && auth.getAuthorities().stream().anyMatch(a -> "ROLE_ADMIN".equals(a.getAuthority()));
    }

    /**
     * Follows getCause links to the innermost throwable and returns its message, which may be
     * null. The self-reference check stops the walk at a throwable that names itself as its cause.
     */
    private static String rootMessage(Throwable t) {
        Throwable c = t;
        while (c.getCause() != null && c.getCause() != c) {
            c = c.getCause();
        }
        return c.getMessage();
    }
}
