/*
 * Types of the review list (Prüfliste) through which findings of distribution packages are
 * acknowledged. Nutzung is one dpkg package of a node with the package groups that use it
 * (genutzt: null when the agent did not report usage, "" when nothing uses it, otherwise group
 * names separated by blanks); CveText is the cached description and CVSS score of one CVE, the
 * score null when none is known.
 */
package com.galrono.kastra.schwachstelle;

/**
 * Prüfliste zum Quittieren von Befunden.
 */
public final class Pruefliste {

    /** Gemeldete Nutzung eines dpkg-Pakets. */
    public record Nutzung(String name, String quellpaket, String genutzt) {
    }

    /** Beschreibung und CVSS-Wert einer CVE. */
    public record CveText(String beschreibung, Double cvss) {
    }

    private Pruefliste() {
    }
}
