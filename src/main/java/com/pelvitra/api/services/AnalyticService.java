/*
 * Facade that forwards analytics calls for an application name to one AnalyticDAO, created with
 * each service instance.
 */
package com.pelvitra.api.services;

import com.pelvitra.api.daos.AnalyticDAO;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.json.JSONObject;

public class AnalyticService {

    private final AnalyticDAO dao;

    public AnalyticService() {
        dao = new AnalyticDAO();
    }

    /**
     * Declares no checked exceptions. The other methods instead pass the DAO's SQL, lookup and I/O
     * exceptions straight to the caller.
     */
    public JSONObject getStats(String appName) {
        return dao.getStats(appName);
    }

    /**
     * Records one served request (client address, app, resource, version, device type, status code
     * and content length) through the DAO.
     */
    public void logRequest(String remoteAddr, String appName, String resource, String version, String deviceType, int statusCode, int contentLength)
            throws SQLException, PropertyVetoException, ClassNotFoundException, IOException, NamingException {
        dao.logRequest(remoteAddr, appName, resource, version, deviceType, statusCode, contentLength);
    }

    public JSONObject getQueryLogs(String appName) throws SQLException, PropertyVetoException, ClassNotFoundException, IOException, NamingException {
        return dao.getQueryLogs(appName);
    }

    /**
     * Takes no application name, unlike getQueryLogs.
     */
    public JSONObject getErrorLogs() throws SQLException, PropertyVetoException, ClassNotFoundException, NamingException, IOException {
        return dao.getErrorLogs();
    }
}
