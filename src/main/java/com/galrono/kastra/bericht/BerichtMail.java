/*
 * Renders a finished BerichtDaten report as a mail in three forms: a subject, a plain-text body
 * and an HTML body. text and html walk the sections in the same order (header, then per section an
 * optional empty note, key figures and tables, then a footer with the panel links), so both bodies
 * carry the same content. html hands each table to tabelle, which picks the cell layout per column
 * kind with help from prozent and farbe, and every report string put into the HTML passes through
 * esc. veraenderung formats the percent change for both bodies. All methods are static and share
 * no state between calls.
 */
package com.galrono.kastra.bericht;

import java.util.List;
import java.util.Locale;

/**
 * Baut Betreff, Text und HTML einer Berichtmail aus den fertigen {@link BerichtDaten}.
 *
 * <p>Das HTML nutzt Layout-Tabellen, Farben als Hex-Werte und einen Schriftstapel. Der Balken
 * einer Tabelle ist aus einer eingebetteten Tabelle mit zwei Zellen gebaut.
 */
public final class BerichtMail {

    /**
     * Colours are inserted straight into inline style attributes, because the HTML has no style
     * block; each one is used after "background:", "color:" or a border width.
     */
    private static final String PRIMAER = "#194093";
    private static final String TEXT = "#21264e";
    private static final String TEXT_LEISE = "#4a4f70";
    private static final String LINIE = "#d3d4e4";
    private static final String FLAECHE = "#f1f2f8";
    private static final String KARTE = "#ffffff";
    private static final String GUT = "#1b6e3a";
    private static final String SCHLECHT = "#ad3128";
    /**
     * Both font stacks end in a semicolon so they can be concatenated directly into a style string
     * before further properties.
     */
    private static final String SCHRIFT =
            "font-family:-apple-system,'Segoe UI',Roboto,Helvetica,Arial,sans-serif;";
    // Der Stapel endet in der Mono-Schrift des Systems.
    private static final String MONO =
            "font-family:'JetBrains Mono',Consolas,Menlo,monospace;";

    /**
     * Only static methods; no instances.
     */
    private BerichtMail() {
    }

    /** Der Betreff der Mail: Name und Zeitraum des Berichts. */
    public static String betreff(final BerichtDaten d) {
        // The name and period are joined inside German quotation marks, for example „Anmeldungen“
        // followed by a colon and the period text.
        return "Kastra-Bericht „" + d.name() + "“: " + d.zeitraum();
    }

    /**
     * Der Text der Mail: dieselben Abschnitte, lesbar ohne HTML.
     *
     * @param ansicht        der Bericht im Panel
     * @param einstellungen  dieser Bericht in den Einstellungen
     */
    public static String text(final BerichtDaten d, final String ansicht, final String einstellungen) {
        final StringBuilder sb = new StringBuilder();
        // The header names the time zone once, since the period text itself carries no zone.
        sb.append(d.name()).append('\n').append(d.zeitraum()).append(" (").append(d.zeitzone()).append(")\n");
        for (var abschnitt : d.abschnitte()) {
            // Locale.GERMAN keeps the upper-casing independent of the JVM default locale.
            sb.append("\n").append(abschnitt.titel().toUpperCase(Locale.GERMAN)).append("\n\n");
            if (abschnitt.leer() != null) {
                sb.append(abschnitt.leer()).append('\n');
            }
            for (var k : abschnitt.kennzahlen()) {
                sb.append("  ").append(k.titel()).append(": ").append(k.wert());
                if (k.vorher() != null) {
                    // The change is appended inside the parentheses, so a figure with vorher "40"
                    // and a change of 12 reads "(vorher 40, +12 %)", and with no change just
                    // "(vorher 40)".
                    sb.append(" (vorher ").append(k.vorher()).append(veraenderung(k)).append(')');
                }
                sb.append('\n');
            }
            for (var t : abschnitt.tabellen()) {
                if (t.titel() != null) {
                    sb.append('\n').append(t.titel()).append('\n');
                }
                for (List<String> z : t.zeilen()) {
                    // Balken und leere Werte fehlen im Text; eine Spaltenüberschrift steht vor dem Wert.
                    final StringBuilder zeile = new StringBuilder("  ");
                    // Stops at the shorter of columns and values, so extra values without a column
                    // are dropped and missing ones are simply absent.
                    for (int i = 0; i < t.spalten().size() && i < z.size(); i++) {
                        final BerichtDaten.Spalte s = t.spalten().get(i);
                        if ("balken".equals(s.art()) || z.get(i) == null || z.get(i).isBlank()) {
                            continue;
                        }
                        // A length above 2 means something follows the two-space indent already,
                        // so the separator goes only between values, never before the first; a row
                        // whose cells are all skipped prints just the indent.
                        if (zeile.length() > 2) {
                            zeile.append(" · ");
                        }
                        // A blank column title yields the bare value, otherwise title and value,
                        // for example "Versuche 3".
                        zeile.append(s.titel().isBlank() ? "" : s.titel() + " ").append(z.get(i));
                    }
                    sb.append(zeile).append('\n');
                }
            }
        }
        if (d.mitLand()) {
            // Lizenzhinweis für die IP-Ortung.
            sb.append("\nIP-Ortung von DB-IP (https://db-ip.com), Lizenz CC BY 4.0.\n");
        }
        // Links are printed as given, without escaping, since this body is not HTML.
        sb.append("\n--\n")
                .append("Im Panel ansehen: ").append(ansicht).append('\n')
                .append("Einstellungen dieses Berichts: ").append(einstellungen).append('\n');
        return sb.toString();
    }

    /** Das HTML der Mail: Layout-Tabellen, Hex-Farben, Stapel-Schrift. */
    public static String html(final BerichtDaten d, final String ansicht, final String einstellungen) {
        final StringBuilder h = new StringBuilder();
        // An outer full-width table centres an inner table capped at 720 pixels; every later row
        // goes into that inner table, which is closed at the end.
        h.append("<!DOCTYPE html><html lang=\"de\"><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width\">")
                .append("<title>").append(esc(betreff(d))).append("</title></head>")
                .append("<body style=\"margin:0;padding:0;background:").append(FLAECHE)
                .append(";").append(SCHRIFT).append("color:").append(TEXT).append(";\">")
                .append("<table role=\"presentation\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" ")
                .append("style=\"background:").append(FLAECHE).append(";\"><tr>")
                .append("<td align=\"center\" style=\"padding:24px 12px;\">")
                .append("<table role=\"presentation\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" ")
                .append("style=\"max-width:720px;\">");

        h.append("<tr><td style=\"padding:0 4px 16px;\">")
                .append("<div style=\"font-size:13px;color:").append(TEXT_LEISE).append(";\">Kastra-Bericht</div>")
                .append("<div style=\"font-size:22px;font-weight:600;margin:2px 0;\">")
                .append(esc(d.name())).append("</div>")
                .append("<div style=\"font-size:14px;color:").append(TEXT_LEISE).append(";\">")
                .append(esc(d.zeitraum())).append("</div></td></tr>");

        // Each section becomes one card row, followed by a 12-pixel spacer row so cards do not
        // touch.
        for (var abschnitt : d.abschnitte()) {
            h.append("<tr><td style=\"background:").append(KARTE).append(";border:1px solid ").append(LINIE)
                    .append(";border-radius:12px;padding:16px 18px;\">");
            h.append("<div style=\"font-size:15px;font-weight:600;margin:0 0 10px;\">")
                    .append(esc(abschnitt.titel())).append("</div>");

            if (abschnitt.leer() != null) {
                h.append("<div style=\"font-size:14px;color:").append(TEXT_LEISE).append(";\">")
                        .append(esc(abschnitt.leer())).append("</div>");
            }

            // Kennzahlen nebeneinander in einer Zeile.
            if (!abschnitt.kennzahlen().isEmpty()) {
                // All key figures sit in a single table row, so the number of figures decides the
                // number of columns; they never wrap onto a second line.
                h.append("<table role=\"presentation\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\">")
                        .append("<tr>");
                for (var k : abschnitt.kennzahlen()) {
                    h.append("<td valign=\"top\" style=\"padding:4px 12px 8px 0;\">")
                            .append("<div style=\"font-size:12px;color:").append(TEXT_LEISE).append(";\">")
                            .append(esc(k.titel())).append("</div>")
                            .append("<div style=\"font-size:22px;font-weight:600;\">")
                            .append(esc(k.wert())).append("</div>");
                    if (k.vorher() != null) {
                        h.append("<div style=\"font-size:12px;color:").append(TEXT_LEISE).append(";\">")
                                .append("vorher ").append(esc(k.vorher()));
                        // Tested here as well so an absent or zero change leaves no empty span
                        // behind.
                        if (k.veraenderung() != null && k.veraenderung() != 0) {
                            h.append(" <span style=\"color:").append(TEXT).append(";\">")
                                    .append(esc(veraenderung(k).substring(2))).append("</span>");
                        }
                        h.append("</div>");
                    }
                    h.append("</td>");
                }
                h.append("</tr></table>");
            }

            for (var t : abschnitt.tabellen()) {
                tabelle(h, t);
            }
            h.append("</td></tr>"); // Karte
            h.append("<tr><td style=\"height:12px;line-height:12px;\">&nbsp;</td></tr>");
        }

        // Fußzeile mit Lizenzhinweis, Verweisen ins Panel und der Zeitzone.
        h.append("<tr><td style=\"padding:4px 4px 0;font-size:12px;color:").append(TEXT_LEISE).append(";\">");
        if (d.mitLand()) {
            h.append("<div style=\"margin-bottom:8px;\">IP-Ortung von ")
                    .append("<a href=\"https://db-ip.com\" style=\"color:").append(TEXT_LEISE).append(";\">DB-IP</a>")
                    .append(" (CC BY 4.0).</div>");
        }
        // The links go through esc because they sit inside double-quoted href attributes, where a
        // quote would end the attribute.
        h.append("<a href=\"").append(esc(ansicht)).append("\" style=\"color:").append(PRIMAER).append(";\">")
                .append("Im Panel ansehen</a> &middot; ")
                .append("<a href=\"").append(esc(einstellungen)).append("\" style=\"color:").append(PRIMAER)
                .append(";\">Einstellungen dieses Berichts</a>")
                .append("<div style=\"margin-top:8px;\">Zeiten in ").append(esc(d.zeitzone()))
                .append(". Beide Verweise verlangen die Anmeldung am Panel.</div>")
                .append("</td></tr>");

        // Closes the inner table, the centring cell and row, and the outer table, in reverse order
        // of their opening.
        h.append("</table></td></tr></table></body></html>");
        return h.toString();
    }

    /** Eine Tabelle des Berichts; die Art jeder Spalte bestimmt, wie ihre Zellen aussehen. */
    private static void tabelle(final StringBuilder h, final BerichtDaten.Tabelle t) {
        if (t.titel() != null) {
            h.append("<div style=\"font-size:13px;font-weight:600;margin:14px 0 6px;\">")
                    .append(esc(t.titel())).append("</div>");
        }
        // Returns before the header row, so an empty table shows no column titles either.
        if (t.zeilen().isEmpty()) {
            // Eine leere Tabelle zeigt nur einen Hinweis.
            h.append("<div style=\"font-size:13px;color:").append(TEXT_LEISE).append(";\">Nichts.</div>");
            return;
        }

        h.append("<table role=\"presentation\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" ")
                .append("style=\"border-collapse:collapse;font-size:13px;\"><tr>");
        for (var s : t.spalten()) {
            // Number columns are right-aligned in the header as well as in their cells below, so
            // titles line up with the values.
            h.append("<th align=\"").append("zahl".equals(s.art()) ? "right" : "left")
                    .append("\" style=\"font-weight:500;color:").append(TEXT_LEISE)
                    .append(";padding:4px 8px 6px 0;border-bottom:1px solid ").append(LINIE).append(";\">")
                    .append(esc(s.titel())).append("</th>");
        }
        h.append("</tr>");

        for (List<String> z : t.zeilen()) {
            h.append("<tr>");
            // Unlike the text body, every column gets a cell; a missing or null value becomes an
            // empty string, which also keeps farbe and the switch below from seeing null.
            for (int i = 0; i < t.spalten().size(); i++) {
                final BerichtDaten.Spalte s = t.spalten().get(i);
                final String wert = i < z.size() && z.get(i) != null ? z.get(i) : "";
                final String rand = "padding:5px 8px 5px 0;border-bottom:1px solid " + LINIE + ";";
                switch (s.art()) {
                    case "balken" -> {
                        // Eine Breite in Prozent, zwei Zellen: der gefüllte Teil blau, der Rest neutral.
                        final int p = prozent(wert);
                        // The bar cell takes a fixed quarter of the table width; the inner table
                        // splits it into the filled part at p percent and the rest.
                        h.append("<td width=\"25%\" style=\"").append(rand).append("\">")
                                .append("<table role=\"presentation\" width=\"100%\" cellpadding=\"0\" ")
                                .append("cellspacing=\"0\"><tr>")
                                .append("<td width=\"").append(p)
                                .append("%\" style=\"background:").append(PRIMAER)
                                .append(";height:8px;line-height:8px;font-size:1px;border-radius:4px;\">&nbsp;</td>");
                        if (p < 100) {
                            // Ohne Restzelle füllte der Balken immer die ganze Zelle.
                            h.append("<td style=\"font-size:1px;line-height:8px;\">&nbsp;</td>");
                        }
                        h.append("</tr></table></td>");
                    }
                    case "zahl" -> h.append("<td align=\"right\" style=\"").append(rand)
                            .append("white-space:nowrap;\">").append(esc(wert)).append("</td>");
                    case "mono" -> h.append("<td style=\"").append(rand).append(MONO)
                            .append("font-size:12px;word-break:break-all;\">").append(esc(wert)).append("</td>");
                    // Any other column kind is plain text, coloured by farbe for known status
                    // words.
                    default -> h.append("<td style=\"").append(rand).append(farbe(wert)).append("\">")
                            .append(esc(wert)).append("</td>");
                }
            }
            h.append("</tr>");
        }
        h.append("</table>");
    }

    /**
     * Farbe für Statuswerte: {@code gesperrt}, {@code wiederholt} und {@code abgelaufen} rot,
     * {@code neu} grün, alles andere ohne Farbe.
     */
    private static String farbe(final String wert) {
        // Matches the whole value exactly and case-sensitively; "Gesperrt" or "neu " get no
        // colour.
        return switch (wert) {
            case "gesperrt", "wiederholt", "abgelaufen" -> "color:" + SCHLECHT + ";";
            case "neu" -> "color:" + GUT + ";";
            default -> "";
        };
    }

    /**
     * Clamps the parsed value to 1–100 and uses 1 when parsing fails: "250" gives 100, "0" gives
     * 1, " 40 " gives 40, and an empty or non-numeric value gives 1, so the filled bar part is
     * never zero wide.
     */
    private static int prozent(final String wert) {
        try {
            return Math.max(1, Math.min(100, Integer.parseInt(wert.trim())));
        } catch (final NumberFormatException e) {
            return 1;
        }
    }

    /** Die Veränderung als Text wie {@code ", +12 %"}; leer, wenn sie fehlt oder null ist. */
    static String veraenderung(final BerichtDaten.Kennzahl k) {
        if (k.veraenderung() == null || k.veraenderung() == 0) {
            return "";
        }
        // A negative change carries its own minus sign, so 12 gives ", +12 %" and -5 gives ", -5
        // %".
        return k.veraenderung() > 0 ? ", +" + k.veraenderung() + " %" : ", " + k.veraenderung() + " %";
    }

    /** Maskiert die HTML-Sonderzeichen für Text und Attributwerte. */
    static String esc(final String s) {
        // Null becomes the empty string, so callers may pass optional report fields directly.
        if (s == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder(s.length());
        // Quotes are escaped as well as angle brackets and ampersands, so the same result fits
        // text content and double- or single-quoted attributes; "a<b" becomes "a&lt;b".
        for (final char c : s.toCharArray()) {
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
