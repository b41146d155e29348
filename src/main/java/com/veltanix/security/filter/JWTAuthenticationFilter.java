/*
 * Handles the login request by reading a JSON body into a Login and passing its user and password
 * to the authentication manager. On success it issues a signed JWT. Spring's
 * UsernamePasswordAuthenticationFilter calls attemptAuthentication first, and calls
 * successfulAuthentication only when that returns an authentication. The token's subject is the
 * authenticated user name, and it expires EXPIRATION_TIME milliseconds after issue. It is signed
 * with HMAC512 using the secret from AppSecurityService, the same secret that service verifies
 * incoming tokens against.
 */
package com.veltanix.security.filter;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veltanix.security.Headers;
import com.veltanix.security.model.Login;
import com.veltanix.security.service.AppSecurityService;

import java.io.IOException;
import java.util.Date;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

public class JWTAuthenticationFilter extends UsernamePasswordAuthenticationFilter {

    private final Log log = LogFactory.getLog(getClass());

    public static final long EXPIRATION_TIME = 6000000; // 100 minutes

    private final AuthenticationManager authenticationManager;
    private final AppSecurityService appSecurityService;

    public JWTAuthenticationFilter(AuthenticationManager authenticationManager,
                                   AppSecurityService appSecurityService) {
        this.authenticationManager = authenticationManager;
        this.appSecurityService=appSecurityService;
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest req,
                                                HttpServletResponse res) throws AuthenticationException {
        Authentication authentication=null;
        try {
            // A body that is not valid JSON for Login raises an IOException, which is rethrown
            // below as UsernameNotFoundException.
            Login login = new ObjectMapper().readValue(req.getInputStream(), Login.class);
            // Other authentication failures, such as bad credentials, propagate unchanged as
            // AuthenticationException; only internal service failures are caught and rewrapped.
            authentication = authenticationManager.authenticate(
                    new UsernamePasswordAuthenticationToken(
                            login.getUser(),
                            login.getPassword())
            );
        } catch (IOException e) {
            log.error(e,e);
            throw new UsernameNotFoundException("login IO Error");
        } catch (InternalAuthenticationServiceException internalException) {
            log.error(internalException,internalException);
            throw new UsernameNotFoundException("login error");
        }
        return authentication;
    }

    @Override
    protected void successfulAuthentication(HttpServletRequest req,
                                            HttpServletResponse res,
                                            FilterChain chain,
                                            Authentication auth) throws IOException, ServletException {

        Date expiredDate=new Date(System.currentTimeMillis() + EXPIRATION_TIME);
        // The cast to User holds when the user details service returns User instances, as
        // UserDetailsServiceImp does.
        String token = JWT.create()
                .withSubject(((User) auth.getPrincipal()).getUsername())
                .withExpiresAt(expiredDate)
                .sign(Algorithm.HMAC512(appSecurityService.getSecret()));

        // The token is returned twice: once in the Authorization header with the Bearer prefix,
        // the form JWTAuthorizationFilter reads back, and once as a JSON body.
        res.setHeader(Headers.APP_HEADERS.AUTH_HEADER.value, Headers.APP_HEADERS.TOKEN_PREFIX.value + token);

        // Plain concatenation is enough because a JWT holds only base64url characters and dots,
        // which need no JSON escaping.
        String jwtTokenStr = "{\"token\":\"" + token + "\"}";

        log.info("token issued");
        // The filter chain is not continued, so this body is the whole response to the login
        // request.
        res.getOutputStream().write(jwtTokenStr.getBytes());

    }

}
