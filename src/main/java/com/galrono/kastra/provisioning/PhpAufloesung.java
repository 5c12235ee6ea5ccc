/*
 * Resolves one PHP setting of a domain: the domain's own value wins, otherwise the server-wide
 * PHP default (php_allgemein) applies. A blank text counts as unset, like a missing version in
 * NodeStateBuilder.oderStandard, so an emptied form field never reaches the node as an empty ini
 * value.
 */
package com.galrono.kastra.provisioning;

/**
 * Auflösung eines PHP-Werts: eigener Wert der Domain vor dem allgemeinen Wert.
 */
public final class PhpAufloesung {

    private PhpAufloesung() {
    }

    /** Der eigene Wert, sonst der allgemeine. */
    public static <T> T oder(T eigen, T allgemein) {
        if (eigen == null || (eigen instanceof String s && s.isBlank())) {
            return allgemein;
        }
        return eigen;
    }
}
