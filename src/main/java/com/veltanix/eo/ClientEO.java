/*
 * Maps the client table to an entity holding only its id, which client accesses reference.
 */
package com.veltanix.eo;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "client")
public class ClientEO {

    @Id
    private Long id;

    public Long getId() {
        return id;
    }
}
