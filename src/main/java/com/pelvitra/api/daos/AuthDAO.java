/*
 * Checks login credentials against an authentication query stored in the database and reports the
 * outcome as a JSON status object. Each method opens a connection and reads the auth_query text
 * configured in mtg_config for its scheme (Basic or Bearer). It then turns every $name or
 * $name.sub token in that text into a JDBC placeholder, binds the caller's values in order and
 * scans the returned rows for the requested role. status is 1 on a role match, 0 when no row
 * matched or an error was logged, and -1 when no query is configured for the scheme.
 */
package com.pelvitra.api.daos;

import com.pelvitra.api.services.ConnectionProvider;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;

import org.json.JSONObject;

public class AuthDAO {
    
    /**
     * userName is bound to the first placeholder and password to the second, so the configured
     * query must name them in that order and return the user id in column 1 and the role in column
     * 2.
     */
    public JSONObject validateBasic(String userName, String password, String roleName) {

        JSONObject status = new JSONObject();
        // Starts at 0, so an empty result or a caught exception leaves a failure status.
        status.put("status", 0);

        // Stays empty when mtg_config has no Basic row, which selects the -1 branch below.
        String authQuery = "";

        try (Connection con = ConnectionProvider.getInstance().getConnection()) {

            try (PreparedStatement basicAuthQueryStmnt = con.prepareStatement("SELECT auth_query FROM mtg_config WHERE lower(auth_scheme)=lower('Basic')")) {

                try (ResultSet authQueryResult = basicAuthQueryStmnt.executeQuery();) {
                    if (authQueryResult.next()) {
                        authQuery = authQueryResult.getString("auth_query");
                    }
                }
            }

            if (!authQuery.isEmpty()) {
                // Example: "WHERE u = $user.name AND p = $pwd" becomes "WHERE u = ?  AND p = ? ",
                // because the optional (\.\w+) group takes in the dotted suffix.
                try (PreparedStatement basicStmnt = con.prepareStatement(authQuery.replaceAll("\\$(\\w+(\\.\\w+){0,})", "? "))) {

                    basicStmnt.setString(1, userName);
                    basicStmnt.setString(2, password);

                    try (ResultSet basicResult = basicStmnt.executeQuery();) {
                        while (basicResult.next()) {
                            
                            // user_id and role are overwritten on every row. Without a match they
                            // hold the last row's values; on a match the loop stops, so they
                            // describe the matching row.
                            status.put("user_id", basicResult.getString(1));
                            status.put("role", basicResult.getString(2));
                            
                            // The role comparison ignores case, so "ADMIN" matches "admin".
                            if (basicResult.getString(2).equalsIgnoreCase(roleName)) {
                                status.put("status", 1);
                                break;
                            }
                        }
                    }
                }
            } else {
                status.put("status", -1);
            }
        } catch (SQLException | IOException | PropertyVetoException | ClassNotFoundException | NamingException ex) {
            // Exceptions are logged, not rethrown, so the caller gets status 0 plus any user_id or
            // role already set.
            Logger.getLogger(AuthDAO.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
        }
        return status;
    }

    /**
     * Works like validateBasic, except that the token is the only value bound, to the first
     * placeholder.
     */
    public JSONObject validateBearer(String bearerToken, String roleName) {

        JSONObject status = new JSONObject();
        status.put("status", 0);

        String authQuery = "";
        try (Connection con = ConnectionProvider.getInstance().getConnection()) {

            try (PreparedStatement bearerAuthQueryStmnt = con.prepareStatement("SELECT auth_query FROM mtg_config WHERE lower(auth_scheme)=lower('Bearer')")) {

                try (ResultSet authQueryResult = bearerAuthQueryStmnt.executeQuery();) {
                    if (authQueryResult.next()) {
                        authQuery = authQueryResult.getString("auth_query");
                    }
                }
            }
            if (!authQuery.isEmpty()) {
                try (PreparedStatement bearerStmnt = con.prepareStatement(authQuery.replaceAll("\\$(\\w+(\\.\\w+){0,})", "? "))) {

                    bearerStmnt.setString(1, bearerToken);

                    try (ResultSet bearerResult = bearerStmnt.executeQuery();) {
                        while (bearerResult.next()) {
                            
                            status.put("user_id", bearerResult.getString(1));
                            status.put("role", bearerResult.getString(2));
                            
                            if (bearerResult.getString(2).equalsIgnoreCase(roleName)) {
                                status.put("status", 1);
                                break;
                            }
                        }
                    }
                }
            } else {
                status.put("status", -1);
            }
        } catch (SQLException | IOException | PropertyVetoException | ClassNotFoundException | NamingException ex) {
            Logger.getLogger(AuthDAO.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
        }
        return status;
    }
}
