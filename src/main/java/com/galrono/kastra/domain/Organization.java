/*
 * JPA entity for the organization table: the tenant that customers, plans and branding belong to.
 * Callers only need its id; the first organization found serves as the default one.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** Eine Organisation; Kunden und Tarife gehoeren zu ihr. */
@Entity
@Table(name = "organization")
@Getter
@Setter
public class Organization {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
}
