/*
 * JPA entity for the error_page table: a custom HTML page for one HTTP status code, either for a
 * single vhost or as the default of a subscription. The node state layers them: subscription
 * pages first, then the vhost's ancestors, then the vhost itself; per code the last one wins.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** Eine eigene Fehlerseite einer Domain oder, als Vorgabe, einer Subscription. */
@Entity
@Table(name = "error_page")
@Getter
@Setter
public class ErrorPage {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Die Domain der Seite; null = Vorgabe der Subscription. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "vhost_id")
    private Vhost vhost;

    /** Die Subscription, deren Vorgabe die Seite ist. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    /** HTTP-Statuscode, z. B. 404. */
    @Column(name = "status_code", nullable = false)
    private int statusCode;

    @Column(name = "content_html", nullable = false)
    private String contentHtml;
}
