/*
 * Holds the header names and fixed values that the JWT filters and security service share, each
 * read through its value field.
 */
package com.veltanix.security;

public interface Headers {

    enum APP_HEADERS {
        TOKEN_PREFIX("Bearer "),
        AUTH_HEADER("Authorization"),
        APPLICATION_HEADER("Application"),
        ADMIN_HEADER("Admin"),
        ADMIN_HEADER_VALUE("true"),
        X_REQUESTED_HEADER("x-requested-with"),
        ACCEPT("Accept"),
        CONTENT_TYPE("Content-Type");

        public final String value;

        APP_HEADERS(String value) {
            this.value = value;
        }
    }
}
