/*
 * Stand-in for the Kastra node agent: a line diff of two texts in unified style (---/+++ header,
 * "@@ -a +b @@" before each block of changes, "-" and "+" lines), built on the longest common
 * subsequence of lines. Very large files fall back to "all old lines out, all new lines in".
 */
package com.galrono.kastra.agentstub;

import java.util.List;

/** Zeilenweiser Unterschied zweier Texte. */
final class Unterschied {

    private static final long GRENZE = 4_000_000L;

    private Unterschied() {
    }

    /** null als alt oder neu heißt: die Datei ist neu bzw. fällt weg. */
    static String zeilen(String name, String alt, String neu) {
        List<String> a = alt == null ? List.of() : alt.lines().toList();
        List<String> b = neu == null ? List.of() : neu.lines().toList();
        StringBuilder out = new StringBuilder();
        out.append("--- ").append(alt == null ? "/dev/null" : "a/" + name).append('\n');
        out.append("+++ ").append(neu == null ? "/dev/null" : "b/" + name).append('\n');
        if ((long) a.size() * b.size() > GRENZE) {
            out.append("@@ -1 +1 @@\n");
            a.forEach(z -> out.append('-').append(z).append('\n'));
            b.forEach(z -> out.append('+').append(z).append('\n'));
            return out.toString();
        }
        int[][] lcs = new int[a.size() + 1][b.size() + 1];
        for (int i = a.size() - 1; i >= 0; i--) {
            for (int j = b.size() - 1; j >= 0; j--) {
                lcs[i][j] = a.get(i).equals(b.get(j)) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
            }
        }
        int i = 0;
        int j = 0;
        boolean imBlock = false;
        while (i < a.size() || j < b.size()) {
            if (i < a.size() && j < b.size() && a.get(i).equals(b.get(j))) {
                imBlock = false;
                i++;
                j++;
                continue;
            }
            if (!imBlock) {
                out.append("@@ -").append(i + 1).append(" +").append(j + 1).append(" @@\n");
                imBlock = true;
            }
            if (i < a.size() && (j >= b.size() || lcs[i + 1][j] >= lcs[i][j + 1])) {
                out.append('-').append(a.get(i++)).append('\n');
            } else {
                out.append('+').append(b.get(j++)).append('\n');
            }
        }
        return out.toString();
    }
}
