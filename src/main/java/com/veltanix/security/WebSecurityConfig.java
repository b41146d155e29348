/*
 * Sets up Spring Security for a stateless JWT API: paths under /public are open, GET, PUT and POST
 * under /private need the role that AppSecurityService reports, and every other request needs a
 * fully authenticated caller. Login credentials are checked by the authentication manager built in
 * configure(AuthenticationManagerBuilder), which loads users through UserDetailsServiceImp and
 * compares passwords with BCrypt. That same manager is handed to both JWT filters, and both also
 * get AppSecurityService, so issuing and checking tokens use one secret and one role.
 */
package com.veltanix.security;

import com.veltanix.security.filter.JWTAuthenticationFilter;
import com.veltanix.security.filter.JWTAuthorizationFilter;
import com.veltanix.security.service.AppSecurityService;
import com.veltanix.security.service.UserDetailsServiceImp;

import java.security.Security;

import javax.annotation.PostConstruct;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

@Configuration
@EnableWebSecurity
public class WebSecurityConfig extends WebSecurityConfigurerAdapter {

    private static final String PRIVATE_PATH = "/private/**/*";
    private static final String PUBLIC_PATH = "/public/**/*";

    @Autowired
    private AppSecurityService appSecurityService;

    @Autowired
    private BCryptPasswordEncoder bCryptPasswordEncoder;

    @Autowired
    private UserDetailsServiceImp userDetailsServiceImp;

    @Bean
    public BCryptPasswordEncoder bCryptPasswordEncoder() {
        return new BCryptPasswordEncoder();
    }

    @PostConstruct
    public void init() {
        // Registers the Bouncy Castle JCA provider once this bean is built, making its algorithms
        // available JVM-wide to later Security lookups.
        Security.addProvider(new BouncyCastleProvider());
    }

    @Override
    @Bean
    public AuthenticationManager authenticationManager() throws Exception {
        return super.authenticationManager();
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        String role = appSecurityService.getRole();

        // Matchers are tried in order and the first hit wins, so the public rule must stay ahead
        // of the private ones; DELETE and other unlisted methods on private paths fall through to
        // fullyAuthenticated.
        http.cors().and().csrf().disable().authorizeRequests()
                .antMatchers(PUBLIC_PATH).permitAll()
                .antMatchers(HttpMethod.PUT,  PRIVATE_PATH).hasAuthority(role)
                .antMatchers(HttpMethod.POST, PRIVATE_PATH).hasAuthority(role)
                .antMatchers(HttpMethod.GET,  PRIVATE_PATH).hasAuthority(role)
                .anyRequest().fullyAuthenticated()
                .and()
                .addFilter(new JWTAuthenticationFilter(authenticationManager(),appSecurityService))
                .addFilter(new JWTAuthorizationFilter(authenticationManager(),appSecurityService))
                // this disables session creation on Spring Security
                .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS);
    }

    public void configure(AuthenticationManagerBuilder auth)
            throws Exception {
        // Stored passwords must be BCrypt hashes, because login passwords are checked with this
        // encoder.
        auth.userDetailsService(userDetailsServiceImp).passwordEncoder(bCryptPasswordEncoder);
    }
}
