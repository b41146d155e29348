/*
 * Looks up client accesses, adding a query that finds the row whose login column equals the given
 * user name.
 */
package com.veltanix.eo.repository;

import com.veltanix.eo.ClientAccessEO;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ClientAccessRepository extends JpaRepository<ClientAccessEO, Long> {

    /**
     * Compares the entity field user, which is stored in the login column, so no quoting of the
     * reserved word is needed.
     */
    @Query("select c from ClientAccessEO c where c.user = ?1")
    ClientAccessEO findUserAccessLogin(String user);
}
