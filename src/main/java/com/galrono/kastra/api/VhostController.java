/*
 * Paging helper for the list endpoints of this package (customers, zones, mail domains): turns the
 * page and size request parameters into a Pageable, with the page raised to at least 0 and the
 * size held between 1 and 500, the default size of those lists.
 */
package com.galrono.kastra.api;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

/**
 * Seitenbildung der Listen.
 */
final class VhostController {

    /** Höchstzahl der Einträge je Seite. */
    static final int SEITE_HOECHSTENS = 500;

    private VhostController() {
    }

    /** Die angeforderte Seite, mit begrenzter Größe. */
    static Pageable seite(int page, int size) {
        return PageRequest.of(Math.max(page, 0), Math.min(Math.max(size, 1), SEITE_HOECHSTENS));
    }
}
