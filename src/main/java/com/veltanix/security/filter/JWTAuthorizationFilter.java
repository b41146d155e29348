/*
 * Runs on each request to turn a Bearer token in the Authorization header into the security
 * context's authentication. Requests without that header or prefix pass down the chain untouched.
 * Otherwise the full header value, prefix included, goes to AppSecurityService, which strips the
 * prefix, verifies the token and loads the matching access record.
 */
package com.veltanix.security.filter;

import com.veltanix.security.Headers;
import com.veltanix.security.service.AppSecurityService;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

public class JWTAuthorizationFilter extends BasicAuthenticationFilter {

    private final Log log = LogFactory.getLog(getClass());
    private AppSecurityService appSecurityService;

    public JWTAuthorizationFilter(AuthenticationManager authManager,
                                  AppSecurityService appSecurityService) {
        super(authManager);
        this.appSecurityService=appSecurityService;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest req,
                                    HttpServletResponse res,
                                    FilterChain chain) throws IOException, ServletException {
        String header = req.getHeader(Headers.APP_HEADERS.AUTH_HEADER.value);

        // The prefix check is case-sensitive, so a header starting with "bearer " is passed
        // through without authentication.
        if (header == null || !header.startsWith(Headers.APP_HEADERS.TOKEN_PREFIX.value)) {
            chain.doFilter(req, res);
            return;
        }

            UsernamePasswordAuthenticationToken authentication = getAuthentication(req);
            // A null result from a failed lookup is stored as well, so the request continues
            // unauthenticated and the access rules decide what it may reach.
            SecurityContextHolder.getContext().setAuthentication(authentication);
            chain.doFilter(req, res);
    }

    private UsernamePasswordAuthenticationToken getAuthentication(HttpServletRequest request) {
        UsernamePasswordAuthenticationToken authenticationToken=null;
        try {
            String token = request.getHeader(Headers.APP_HEADERS.AUTH_HEADER.value);
            authenticationToken =appSecurityService.getUsernamePasswordAuthenticationToken(token);
        } catch (Exception e){
            log.error(e,e);
        }

        return authenticationToken;
    }

}
