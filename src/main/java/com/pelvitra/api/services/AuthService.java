/*
 * Delegates Basic and Bearer credential checks to a single AuthDAO and returns its JSON status
 * object unchanged: 1 for a match, 0 for a failure, -1 when no query is configured.
 */
package com.pelvitra.api.services;

import com.pelvitra.api.daos.AuthDAO;

import org.json.JSONObject;

public class AuthService {

    private final AuthDAO dao;

    public AuthService() {
        dao = new AuthDAO();
    }

    public JSONObject validateBasic(String userName, String password, String roleName) {
        return dao.validateBasic(userName, password, roleName);
    }

    public JSONObject validateBearer(String bearerToken, String roleName) {
        return dao.validateBearer(bearerToken, roleName);
    }
}
