package com.veltanix.security.model;

/**
 * details of a token authentication: the access's id and name and its client's id
 */
public class AuthDetails {

    private final Long id;
    private final String name;
    private final Long clientId;

    public AuthDetails(Long id, String name, Long clientId) {
        this.id = id;
        this.name = name;
        this.clientId = clientId;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getClientId() {
        return clientId;
    }
}
