/*
 * Supplies Spring Security with the stored credentials for a login name, taken from the access
 * record that ClientAccessRepository finds for it. A name with no record raises
 * UsernameNotFoundException.
 */
package com.veltanix.security.service;

import com.veltanix.eo.ClientAccessEO;
import com.veltanix.eo.repository.ClientAccessRepository;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * fetch userdetails from a database for spring security by user
 */

@Service
public class UserDetailsServiceImp implements UserDetailsService {

    private final Log log = LogFactory.getLog(getClass());

    @Autowired
    private ClientAccessRepository clientAccessRepository;

    @Override
    public UserDetails loadUserByUsername(String userName) throws UsernameNotFoundException {
        User userDetails = null;
        log.info("trying to login ["+userName+"]");
        // The repository is the only source consulted, and a null result is the only not-found
        // signal.
        ClientAccessEO clientAccessEO =  clientAccessRepository.findUserAccessLogin(userName);

            if (clientAccessEO != null) {
                List<GrantedAuthority> roles = new ArrayList<>();
                // Every found user gets the single authority "USER", the same string
                // AppSecurityService grants to token requests.
                roles.add(new SimpleGrantedAuthority("USER"));
                // The stored password is passed unchanged, so its encoding must match whatever
                // password encoder checks the login.
                userDetails = new User(clientAccessEO.getUser(), clientAccessEO.getPassword(),roles);
            } else {
                String strMessage=" user"+userName+" not found";
                log.error(strMessage);
                throw new UsernameNotFoundException(strMessage);
            }

        return userDetails;
    }
}
