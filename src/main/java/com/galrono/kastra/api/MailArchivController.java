/*
 * Request bodies of the mail-archive endpoints that set a hold and extend retention. The
 * endpoints themselves live in MailArchivEinsichtController, which reads these records.
 */
package com.galrono.kastra.api;

import java.time.LocalDate;
import java.util.List;

/** Anfragen zum Mail-Archiv: Sperre setzen und Aufbewahrung verlängern. */
public final class MailArchivController {

    private MailArchivController() {
    }

    /** Eine Sperre: Grund, Zeitraum und optional eine Adresse. */
    public record SperreRequest(String grund, LocalDate von, LocalDate bis, String adresse) {}

    /** Die Nachrichten (Nummern), deren Aufbewahrung bis zum Datum verlängert wird. */
    public record VerlaengernRequest(List<Long> nummern, LocalDate bis) {}
}
