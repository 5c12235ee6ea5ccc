/*
 * JPA entity for the sftp_key table: one SSH public key of an SFTP user, sent to the node as it
 * is stored.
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

/** Ein SSH-Schluessel eines {@link SftpUser}. */
@Entity
@Table(name = "sftp_key")
@Getter
@Setter
public class SftpKey {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "sftp_user_id")
    private SftpUser sftpUser;

    /** Der Schluessel in OpenSSH-Form, z. B. {@code ssh-ed25519 AAAA... name}. */
    @Column(name = "public_key", nullable = false)
    private String publicKey;
}
