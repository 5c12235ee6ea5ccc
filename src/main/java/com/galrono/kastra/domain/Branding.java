/*
 * JPA entity for the branding table: the look of the panel for one organization. The organization
 * id is the key, so there is at most one branding per organization. A fresh instance carries the
 * defaults the login page shows when no row exists yet.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

/** Branding einer Organisation: Panelname, Logo, Darstellung, Anmeldegruss. */
@Entity
@Table(name = "branding")
@Getter
@Setter
public class Branding {

    /** Die Organisation; zugleich Schluessel der Zeile. */
    @Id
    @Column(name = "organization_id")
    private Long organizationId;

    @Column(name = "panel_name")
    private String panelName = "Kastra";

    @Column(name = "logo_url")
    private String logoUrl;

    /** system, light oder dark. */
    @Column(name = "theme_mode", nullable = false)
    private String themeMode = "system";

    @Column(name = "login_greeting")
    private String loginGreeting;

    @Column(name = "updated_at")
    private Instant updatedAt;
}
