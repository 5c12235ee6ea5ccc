/*
 * JPA entity for the git_account table: a connection to a Git provider that repositories can be
 * linked to. Only the id is mapped so far: the callers only link and unlink repositories (a domain
 * move drops the link), and the provider details come with the code that talks to the provider.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** Ein Konto bei einem Git-Anbieter. */
@Entity
@Table(name = "git_account")
@Getter
@Setter
public class GitAccount {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
}
