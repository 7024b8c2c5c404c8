/*
 * Checks AuthService's Basic and Bearer validation against an auth_users table, using a lookup
 * query stored in mtg_config. Status -1 means no query is configured for the scheme, 1 means a
 * match with the row's columns returned as strings, and 0 means no match.
 */
package com.pelvitra.api.services;

import static org.junit.Assert.assertEquals;

import com.pelvitra.api.TestServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class AuthServiceTest {

    /**
     * Runs before each test. Clearing mtg_config makes every test start with no scheme configured,
     * and auth_users holds a single user: 7, ann, pw, tok, admin.
     */
    @Before
    public void users() throws Exception {
        TestServer.post("query", "DELETE FROM mtg_config;"
                + " CREATE TABLE IF NOT EXISTS auth_users (user_id INT, name VARCHAR(50), password VARCHAR(50), token VARCHAR(50), role VARCHAR(20));"
                + " DELETE FROM auth_users; INSERT INTO auth_users VALUES (7,'ann','pw','tok','admin')");
    }

    private static JSONObject basic(String userName, String password, String roleName) throws Exception {
        return TestServer.inWebapp(() -> new AuthService().validateBasic(userName, password, roleName));
    }

    private static JSONObject bearer(String token, String roleName) throws Exception {
        return TestServer.inWebapp(() -> new AuthService().validateBearer(token, roleName));
    }

    @Test
    public void validateBasicMatchesUserPasswordAndRole() throws Exception {
        assertEquals(-1, basic("ann", "pw", "admin").getInt("status"));
        // The stored query's $name and $password are filled with the user name and password passed
        // in.
        TestServer.post("query", "INSERT INTO mtg_config (auth_scheme,auth_query) VALUES"
                + " ('Basic','SELECT user_id,role FROM auth_users WHERE name=$name AND password=$password')");

        // The role argument ADMIN matches the stored admin, so the role comparison ignores case.
        JSONObject valid = basic("ann", "pw", "ADMIN");
        assertEquals(1, valid.getInt("status"));
        assertEquals("7", valid.getString("user_id"));
        assertEquals("admin", valid.getString("role"));
        assertEquals(0, basic("ann", "wrong", "admin").getInt("status"));
        assertEquals(0, basic("ann", "pw", "user").getInt("status"));
    }

    @Test
    public void validateBearerMatchesTokenAndRole() throws Exception {
        assertEquals(-1, bearer("tok", "admin").getInt("status"));
        // $auth.token is filled with the bearer token passed in.
        TestServer.post("query", "INSERT INTO mtg_config (auth_scheme,auth_query) VALUES"
                + " ('Bearer','SELECT user_id,role FROM auth_users WHERE token=$auth.token')");

        assertEquals(1, bearer("tok", "admin").getInt("status"));
        assertEquals(0, bearer("other", "admin").getInt("status"));
        assertEquals(0, bearer("tok", "user").getInt("status"));
    }
}
