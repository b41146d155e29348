/*
 * Tests login and token checks end to end through MockMvc, against a test database that is seeded
 * again before each test with one client and two accesses. login posts a raw body to /login, and
 * token logs in as alice and returns the Authorization header. The tests cover the signed token,
 * refused logins, the stored last access time, the path rules and the details read from a token.
 */
package com.veltanix;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.veltanix.security.model.AuthDetails;
import com.veltanix.security.service.AppSecurityService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

@SpringBootTest
@AutoConfigureMockMvc
@AutoConfigureTestDatabase
class SecurityTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private BCryptPasswordEncoder encoder;
    @Autowired
    private AppSecurityService appSecurityService;

    /**
     * Deletes accesses before clients so no client_id still points at a removed client, then
     * inserts client 7 with alice and bob, whose passwords are stored as BCrypt hashes the login
     * check can match.
     */
    @BeforeEach
    void accesses() {
        jdbc.update("delete from client_access");
        jdbc.update("delete from client");
        jdbc.update("insert into client (id) values (?)", 7L);
        jdbc.update("insert into client_access (id, client_id, login, password, name) values (?, ?, ?, ?, ?)",
                1L, 7L, "alice", encoder.encode("alice-pw"), "Alice");
        jdbc.update("insert into client_access (id, client_id, login, password, name) values (?, ?, ?, ?, ?)",
                2L, 7L, "bob", encoder.encode("bob-pw"), "Bob");
    }

    private MvcResult login(String body) throws Exception {
        return mvc.perform(post("/login").content(body)).andReturn();
    }

    /**
     * Returns the header with its Bearer prefix, so callers can send it back unchanged.
     */
    private String token() throws Exception {
        return login("{\"user\":\"alice\",\"password\":\"alice-pw\"}").getResponse().getHeader("Authorization");
    }

    @Test
    void loginAnswersSignedToken() throws Exception {
        MvcResult result = login("{\"user\":\"alice\",\"password\":\"alice-pw\"}");
        assertThat(result.getResponse().getStatus()).isEqualTo(200);
        // Strips the prefix so the bare token can be compared with the JSON body and verified.
        String token = result.getResponse().getHeader("Authorization").substring("Bearer ".length());
        assertThat(result.getResponse().getContentAsString()).isEqualTo("{\"token\":\"" + token + "\"}");

        // Checks the HMAC512 signature against the service's secret; verify throws if the
        // signature or the expiry fails.
        DecodedJWT jwt = JWT.require(Algorithm.HMAC512(appSecurityService.getSecret())).build().verify(token);
        assertThat(jwt.getSubject()).isEqualTo("alice");
        // Integer division truncates, so a lifetime just under 100 minutes gives 99, and the range
        // allows slack either way.
        long minutes = (jwt.getExpiresAt().getTime() - System.currentTimeMillis()) / 60000;
        assertThat(minutes).isBetween(98L, 100L);
    }

    @Test
    void loginRefusesBadCredentialsAndBody() throws Exception {
        // Covers a wrong password, an unknown user and an unparsable body; each must give 401 and
        // no token header.
        for (String body : new String[]{"{\"user\":\"alice\",\"password\":\"bob-pw\"}",
                "{\"user\":\"nobody\",\"password\":\"alice-pw\"}", "not json"}) {
            mvc.perform(post("/login").content(body))
                    .andExpect(status().isUnauthorized())
                    .andExpect(header().doesNotExist("Authorization"));
        }
    }

    @Test
    void tokenPassesPrivateAndStoresLastAccess() throws Exception {
        // A 404 shows the token passed and only the missing mapping stopped the request; only
        // alice's row gets a last access time.
        mvc.perform(get("/private/x").header("Authorization", token())).andExpect(status().isNotFound());
        assertThat(jdbc.queryForObject("select last_access_time from client_access where id = ?", Date.class, 1L))
                .isNotNull();
        assertThat(jdbc.queryForObject("select last_access_time from client_access where id = ?", Date.class, 2L))
                .isNull();
    }

    @Test
    void pathRulesAndTokenChecks() throws Exception {
        String token = token();
        // parts[0] still starts with Bearer, so joining the parts again keeps the prefix.
        String[] parts = token.split("\\.");
        // Builds a payload naming bob to pair with alice's signature, which then no longer
        // matches.
        String bob = Base64.getUrlEncoder().withoutPadding()
                .encodeToString("{\"sub\":\"bob\"}".getBytes(StandardCharsets.UTF_8));
        // Signed with the right secret but expired a second ago, so only the expiry check can
        // reject it.
        String expired = "Bearer " + JWT.create().withSubject("alice").withExpiresAt(new Date(System.currentTimeMillis() - 1000))
                .sign(Algorithm.HMAC512(appSecurityService.getSecret()));
        mvc.perform(get("/private/x")).andExpect(status().isForbidden());
        mvc.perform(get("/private/x").header("Authorization", parts[0] + "." + bob + "." + parts[2]))
                .andExpect(status().isForbidden());
        mvc.perform(get("/private/x").header("Authorization", expired)).andExpect(status().isForbidden());

        // /public answers without a token, and delete on /private is checked the same way as get.
        mvc.perform(get("/public/x")).andExpect(status().isNotFound());
        mvc.perform(delete("/private/x")).andExpect(status().isForbidden());
        mvc.perform(delete("/private/x").header("Authorization", token)).andExpect(status().isNotFound());

        // The service gets the full header value, Bearer prefix included, and its details must
        // name alice's row and client 7.
        AuthDetails details = (AuthDetails) appSecurityService.getUsernamePasswordAuthenticationToken(token).getDetails();
        assertThat(details.getId()).isEqualTo(1L);
        assertThat(details.getName()).isEqualTo("Alice");
        assertThat(details.getClientId()).isEqualTo(7L);
    }
}
