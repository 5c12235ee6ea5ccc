/*
 * Admin-only endpoints that read and change the report settings and start a background download of
 * country data. get builds a snapshot from the geolocation status, the configured time zone and
 * retention days, and the two changeable settings. put checks and writes the changeable settings,
 * records one audit entry and then returns that same snapshot. abrufen starts a fetch only when
 * none is running and geolocation is not switched off.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.bericht.BerichtEinstellungen;
import com.galrono.kastra.bericht.GeoOrtung;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.security.CurrentUser;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** Die Einstellungen der Berichte, nur für Admins. */
@RestController
@RequestMapping("/api/v1/berichte/einstellungen")
@PreAuthorize("hasRole('ADMIN')")
public class BerichtEinstellungenController {

  private final GeoOrtung geo;
  private final BerichtEinstellungen einstellungen;
  private final KastraProperties props;
  private final AuditService audit;
  private final CurrentUser currentUser;

  public BerichtEinstellungenController(
      GeoOrtung geo,
      BerichtEinstellungen einstellungen,
      KastraProperties props,
      AuditService audit,
      CurrentUser currentUser) {
    this.geo = geo;
    this.einstellungen = einstellungen;
    this.props = props;
    this.audit = audit;
    this.currentUser = currentUser;
  }

  /** Der Stand der Geodaten und die geltenden Einstellungen. */
  @Transactional(readOnly = true)
  @GetMapping
  public Map<String, Object> get() {
    // A LinkedHashMap keeps insertion order, so the JSON fields appear in the order they are put.
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("geo", geo.standAnzeigen());
    m.put("zeitzone", props.getBerichte().getZeitzone());
    m.put("aufbewahrungTage", props.getBerichte().getAufbewahrungTage());
    m.put("besucherLand", einstellungen.besucherLand());
    m.put("angriffswelleSchwelle", einstellungen.angriffswelleSchwelle());
    return m;
  }

  /** Was in den Berichten geändert werden darf. Fehlt ein Feld, bleibt es. */
  public record EinstellungenRequest(Boolean besucherLand, Integer angriffswelleSchwelle) {}

  @Transactional
  @PutMapping
  public Map<String, Object> put(@RequestBody EinstellungenRequest body) {
    // The threshold is checked before anything is written, so a value such as 0 or 1 000 001 also
    // discards a besucherLand sent in the same body.
    if (body.angriffswelleSchwelle() != null
        && (body.angriffswelleSchwelle() < 1 || body.angriffswelleSchwelle() > 1_000_000)) {
      throw KastraException.of(
              ErrorCode.VALIDATION_FAILED,
              "Die Schwelle der Angriffswelle muss zwischen 1 und 1 000 000 liegen. Es"
                  + " wurde nichts gespeichert.")
          .field("angriffswelleSchwelle", "1 bis 1 000 000");
    }
    // Collects a readable summary for the audit entry; with true and 50 it reads "Besucher nach
    // Land: an, Angriffswelle ab 50".
    StringBuilder was = new StringBuilder();
    if (body.besucherLand() != null) {
      einstellungen.besucherLand(body.besucherLand());
      was.append("Besucher nach Land: ").append(body.besucherLand() ? "an" : "aus");
    }
    if (body.angriffswelleSchwelle() != null) {
      einstellungen.angriffswelleSchwelle(body.angriffswelleSchwelle());
      if (!was.isEmpty()) {
        was.append(", ");
      }
      was.append("Angriffswelle ab ").append(body.angriffswelleSchwelle());
    }
    // The entry is written even when both fields are null, in which case its description is the
    // empty string.
    audit.record(
        currentUser.userIdOrNull(),
        currentUser.usernameOrSystem(),
        "BERICHTE_EINSTELLUNGEN",
        "setting",
        "berichte",
        "OK",
        was.toString());
    // Reuses get so the caller receives the state after the write, read within the same
    // transaction.
    return get();
  }

  /** Startet den Abruf der Länderdaten im Hintergrund, wenn keiner läuft und die Ortung nicht aus ist. */
  @PostMapping("/geo/abrufen")
  public Map<String, Object> abrufen() {
    // The running state is read once and used for both the start decision and the response, while
    // aus() is evaluated again at each use.
    boolean schonDabei = geo.laeuft();
    if (!schonDabei && !geo.aus()) {
      geo.imHintergrund();
      audit.record(
          currentUser.userIdOrNull(),
          currentUser.usernameOrSystem(),
          "GEO_ABRUF",
          "setting",
          "geo",
          "OK",
          "Länderdaten abrufen");
    }
    Map<String, Object> m = new LinkedHashMap<>();
    // „gestartet" sagt, ob ein neuer Abruf begonnen wurde.
    m.put("gestartet", !schonDabei && !geo.aus());
    // Read after the start call, so it shows the status as it stands once the fetch may have
    // begun.
    m.put("geo", geo.standAnzeigen());
    return m;
  }
}
