/*
 * Reads the free-text extra ini lines of a domain or of the server-wide PHP default into
 * name/value pairs. nachsichtig is the lenient reading used when building the node state: it
 * never refuses anything, it only skips what is no ini line (blank lines, comments starting with
 * ';' or '#', section headers, lines without '=' or without a name). Name and value are trimmed;
 * the value is kept as written, quotes included.
 */
package com.galrono.kastra.provisioning;

import java.util.ArrayList;
import java.util.List;

/**
 * Zusätzliche INI-Zeilen einer Domain als Name-Wert-Paare.
 */
public final class PhpZeilen {

    /** Eine INI-Zeile. */
    public record Zeile(String name, String wert) {
    }

    private PhpZeilen() {
    }

    /** Die lesbaren Zeilen in ihrer Reihenfolge; null oder leer ergibt eine leere Liste. */
    public static List<Zeile> nachsichtig(String text) {
        List<Zeile> out = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return out;
        }
        for (String roh : text.replace("\r\n", "\n").split("\n")) {
            String z = roh.trim();
            if (z.isEmpty() || z.startsWith(";") || z.startsWith("#") || z.startsWith("[")) {
                continue;
            }
            int gleich = z.indexOf('=');
            if (gleich <= 0) {
                continue;
            }
            String name = z.substring(0, gleich).trim();
            if (name.isEmpty()) {
                continue;
            }
            out.add(new Zeile(name, z.substring(gleich + 1).trim()));
        }
        return out;
    }
}
