package com.veltanix.eo;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * one login access of a client: user is the login name, password a BCrypt hash
 */
@Entity
@Table(name = "client_access")
public class ClientAccessEO {

    @Id
    private Long id;

    // user is a reserved word in PostgreSQL and H2
    @Column(name = "login")
    private String user;

    private String password;

    private String name;

    private Timestamp lastAccessTime;

    @ManyToOne
    @JoinColumn(name = "client_id")
    private ClientEO clientEO;

    public Long getId() {
        return id;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getName() {
        return name;
    }

    public ClientEO getClientEO() {
        return clientEO;
    }

    public void setLastAccessTime(Timestamp lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }
}
