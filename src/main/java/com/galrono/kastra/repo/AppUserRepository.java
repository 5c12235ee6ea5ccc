/*
 * Finds panel users by their unique user name.
 */
package com.galrono.kastra.repo;

import com.galrono.kastra.domain.AppUser;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AppUserRepository extends JpaRepository<AppUser, Long> {

    /** The name is compared exactly, so case matters. */
    Optional<AppUser> findByUsername(String username);
}
