/*
 * Turns a JWT from a request header into a Spring authentication. It verifies the token with
 * HMAC512 against SECRET, takes the subject as the user name, loads that user's access record
 * through ClientAccessRepository, and stamps the record's last access time. The resulting token
 * carries the stored user and password, the single role ROLE, and AuthDetails holding the access
 * id, name and client id. getSecret hands the same secret to the login filter, so tokens it signs
 * pass verification here.
 */
package com.veltanix.security.service;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.veltanix.eo.ClientAccessEO;
import com.veltanix.eo.repository.ClientAccessRepository;
import com.veltanix.security.Headers;
import com.veltanix.security.model.AuthDetails;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AppSecurityService {
    private final Log log = LogFactory.getLog(getClass());
    private final static String SECRET="<JWT_SECRET>";
    private final static String ROLE="USER";
    @Autowired
    private ClientAccessRepository clientAccessRepository;

    // one transaction, so that the lastAccessTime set on the loaded access is stored
    @Transactional
    public UsernamePasswordAuthenticationToken getUsernamePasswordAuthenticationToken(String token){
        UsernamePasswordAuthenticationToken authenticationToken=null;

        // The result is null when the token is null or has no subject; verification failures are
        // thrown out of this method instead.
        ClientAccessEO clientAccessEO = getClientAccess(token);
        if (clientAccessEO != null) {
            List<GrantedAuthority> roles =new ArrayList<>();
            roles.add(new SimpleGrantedAuthority(ROLE));
            authenticationToken =
                    new UsernamePasswordAuthenticationToken(clientAccessEO.getUser(), clientAccessEO.getPassword(),roles);
            // The access record must have a client, because the client's id is read directly.
            authenticationToken.setDetails(new AuthDetails(clientAccessEO.getId(),clientAccessEO.getName(),clientAccessEO.getClientEO().getId()));
        }
        return authenticationToken;
    }

    public String getSecret(){
        return SECRET;
    }
    public String getRole(){
        return ROLE;
    }
    private ClientAccessEO getClientAccess(String token) throws TokenExpiredException {
        ClientAccessEO clientAccessEO =null;
        if (token != null) {
            // Callers pass the raw header value, so the Bearer prefix is removed before verifying.
            token=token.replace(Headers.APP_HEADERS.TOKEN_PREFIX.value,"");
            JWTVerifier verifier=JWT.require(Algorithm.HMAC512(SECRET.getBytes())).build();
            // verify checks both signature and expiry and throws on either. For example, a token
            // issued 101 minutes ago under the login filter's 6,000,000 ms lifetime throws
            // TokenExpiredException.
            DecodedJWT decodedJWT=verifier.verify(token);

            String user = decodedJWT.getSubject();

            if (user != null) {
                clientAccessEO =  clientAccessRepository.findUserAccessLogin(user);
                clientAccessEO.setLastAccessTime(Timestamp.from(Instant.now()));
            } else {
                log.error("token null");
            }
        }
        return clientAccessEO;
    }
}
