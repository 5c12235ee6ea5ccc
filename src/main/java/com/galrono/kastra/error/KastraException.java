/*
 * Carries a business error from the code that throws it to GlobalExceptionHandler. Built from an
 * ErrorCode, it takes its HTTP status from defaultStatusFor at construction and is then filled in
 * through chainable setters that each return this, e.g.
 * KastraException.of(ErrorCode.HOSTNAME_TAKEN).hint(...).field("hostname", ...). The handler reads
 * every value back through the accessor methods when it builds the response.
 */
package com.galrono.kastra.error;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fachliche Ausnahme von Kastra mit {@link ErrorCode}, Hinweis, Detail, Quelle und
 * Feldmeldungen.
 *
 * <p>{@link GlobalExceptionHandler} übersetzt diese Ausnahme in eine {@code ApiError}.</p>
 */
public class KastraException extends RuntimeException {

    /**
     * Both constructors dereference the code, so a null code throws NullPointerException during
     * construction.
     */
    private final ErrorCode code;
    /** Handlungsanweisung für den Benutzer; darf null sein. */
    private String hint;
    /** Herkunft oder Originalausgabe. */
    private String detail;
    /**
     * sourceFile and sourceLine are set together by source() and stay null unless it is called;
     * the handler passes them through unchanged.
     */
    private String sourceFile;
    private Integer sourceLine;
    /** Meldungen pro Feld. */
    private final Map<String, String> fields = new LinkedHashMap<>();
    /** HTTP-Status; Vorgabe aus dem Code, überschreibbar mit {@link #status(int)}. */
    private int httpStatus = 400;

    /** Nutzt die Standardmeldung des {@link ErrorCode}. */
    public KastraException(ErrorCode code) {
        this(code, code.defaultMessage());
    }

    public KastraException(ErrorCode code, String message) {
        super(message);
        this.code = code;
        // The status is taken from the code here, so status() only takes effect when called after
        // construction. For example, of(CONFLICT) starts at 409 and .status(422) turns it into
        // 422.
        this.httpStatus = defaultStatusFor(code);
    }

    public static KastraException of(ErrorCode code) {
        return new KastraException(code);
    }

    public static KastraException of(ErrorCode code, String message) {
        return new KastraException(code, message);
    }

    /** Setzt die Handlungsanweisung. Gibt {@code this} zurück. */
    public KastraException hint(String hint) {
        this.hint = hint;
        return this;
    }

    /** Setzt das Detail. Gibt {@code this} zurück. */
    public KastraException detail(String detail) {
        this.detail = detail;
        return this;
    }

    /** Setzt Quelldatei und Zeile. Gibt {@code this} zurück. */
    public KastraException source(String file, Integer line) {
        this.sourceFile = file;
        this.sourceLine = line;
        return this;
    }

    /** Ordnet einem Feld eine Meldung zu. Gibt {@code this} zurück. */
    public KastraException field(String name, String message) {
        // Insertion order is kept, and a second call with the same name replaces the earlier
        // message.
        this.fields.put(name, message);
        return this;
    }

    /** Überschreibt den HTTP-Status. Gibt {@code this} zurück. */
    public KastraException status(int httpStatus) {
        this.httpStatus = httpStatus;
        return this;
    }

    /** Setzt die Ursache. Gibt {@code this} zurück. */
    public KastraException cause(Throwable t) {
        // initCause may be called only once and throws IllegalStateException on a second call.
        // Because no constructor here sets a cause, the first call succeeds.
        initCause(t);
        return this;
    }

    public ErrorCode code() {
        return code;
    }

    public String hint() {
        return hint;
    }

    public String detail() {
        return detail;
    }

    public String sourceFile() {
        return sourceFile;
    }

    public Integer sourceLine() {
        return sourceLine;
    }

    /**
     * Returns the map held by this exception, which GlobalExceptionHandler puts into the response
     * whenever it is not empty.
     */
    public Map<String, String> fields() {
        return fields;
    }

    public int httpStatus() {
        return httpStatus;
    }

    /**
     * Standard-HTTP-Status je Fehlercode; alle übrigen Codes ergeben 400.
     */
    private static int defaultStatusFor(ErrorCode code) {
        // Codes not listed fall to default and get 400, so a new ErrorCode needs an entry here to
        // get any other status. For example, AV_SCAN_BUSY maps to 409 and ACCOUNT_LOCKED to 423.
        return switch (code) {
            case NOT_FOUND, PARENT_NOT_FOUND, WILDFLY_CONSOLE_FALSCHER_WEG -> 404;
            case UNAUTHENTICATED, LOGIN_FAILED, PASSKEY_INVALID, TOTP_INVALID, RECOVERY_CODE_INVALID,
                 EMERGENCY_TOKEN_INVALID, PASSKEY_CHALLENGE_EXPIRED -> 401;
            case FORBIDDEN, MAIL_ARCHIV_KEIN_RECHT -> 403;
            case CONFLICT, HOSTNAME_TAKEN, DB_NAME_TAKEN, GIT_TARGET_OVERLAP,
                 DOMAIN_MOVE_GROUP_CHANGED,
                 DOMAIN_MOVE_IN_PROGRESS,
                 MAIL_MOVE_IN_PROGRESS,
                 MAIL_NAME_WIE_PANEL,
                 WEBMAIL_NAME_RESERVIERT,
                 WEBMAIL_ZERTIFIKAT_KEIN_NAME,
                 SELBSTEINRICHTUNG_KEIN_NAME,
                 SELBSTEINRICHTUNG_KEINE_ZONE,
                 MAIL_ARCHIV_LAEUFT,
                 MAIL_ARCHIV_HERAUSGABE_OFFEN,
                 AV_SCAN_RUNNING,
                 AV_SCAN_BUSY,
                 AV_FINDING_STATE,
                 AV_ACCEPT_LIMIT -> 409;
            case ACCOUNT_LOCKED -> 423;
            case WILDFLY_CONSOLE_UPLOAD_TOO_LARGE, PMA_TOO_LARGE -> 413;
            case PMA_UNREACHABLE -> 502;
            case GITHUB_AUTH_FAILED -> 401;
            // 202 is a success status, so this code reaches the client as accepted while still
            // carrying an ApiError body.
            case GITHUB_AUTH_PENDING -> 202;
            case GITHUB_API_FAILED -> 502;
            case GIT_PROVIDER_NOT_FOUND, BERICHT_NICHT_GEFUNDEN -> 404;
            case BERICHT_UMFANG_FREMD -> 403;
            case BERICHT_VERSAND_FEHLGESCHLAGEN, GEO_ABRUF_FEHLGESCHLAGEN -> 502;
            case GIT_PROVIDER_IN_USE -> 409;
            case GIT_PROVIDER_UNREACHABLE -> 502;
            case GIT_PROVIDER_TLS -> 502;
            case GIT_PROVIDER_API_FAILED -> 502;
            case SECRET_KEY_MISSING -> 500;
            case INTERNAL_ERROR -> 500;
            case AGENT_OFFLINE, AGENT_TIMEOUT -> 503;
            case ZU_VIELE_GLEICHZEITIGE_AUFRUFE, POSTFACH_ZU_VIELE_VERSUCHE -> 429;
            case POSTFACH_MAIL_NICHT_VERSENDET -> 502;
            case UPDATES_TROCKENLAUF_FEHLGESCHLAGEN -> 502;
            case AV_QUARANTINE_UNREADABLE -> 502;
            default -> 400;
        };
    }
}
