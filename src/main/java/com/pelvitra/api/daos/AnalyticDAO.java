/*
 * Reads and writes the request, error and query log tables for the admin and analytics paths. Each
 * method gets a connection from the ConnectionProvider singleton inside try-with-resources, so the
 * connection, statement and result set are closed before it returns. The two log readers return a
 * table-like object whose columnHeaders array lists, in display order, the keys that every row in
 * data carries; they let database errors propagate to the caller. getStats instead catches those
 * errors and returns a message object. logRequest chooses its INSERT text from the JDBC driver
 * name.
 */
package com.pelvitra.api.daos;

import com.pelvitra.api.services.ConnectionProvider;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticDAO {

    public JSONObject getErrorLogs() throws IOException, ClassNotFoundException, PropertyVetoException, SQLException, NamingException {
        JSONObject errorRecords = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        //column header
        JSONArray columnHeader = new JSONArray();
        // This order is the display order, and each name must match a key put on every row below.
        columnHeader.put("error_id")
                .put("method")
                .put("message")
                .put("trace")
                .put("uri")
                .put("created_on");
        // Newest first and capped at 100 rows; the resource column is aliased to uri so it matches
        // the header name.
        try (Connection con = ConnectionProvider.getInstance().getConnection(); PreparedStatement statement = con.prepareStatement("SELECT error_id,request_method,message,trace,resource as uri,created_on FROM error_log ORDER BY created_on DESC LIMIT 100");) {
            try (ResultSet result = statement.executeQuery();) {
                while (result.next()) {
                    JSONObject errorLogRecord = new JSONObject();
                    errorLogRecord.put("error_id", result.getString("error_id"));
                    errorLogRecord.put("method", result.getString("request_method"));
                    errorLogRecord.put("message", result.getString("message"));
                    errorLogRecord.put("trace", result.getString("trace"));
                    errorLogRecord.put("uri", result.getString("uri"));
                    errorLogRecord.put("created_on", result.getTimestamp("created_on"));
                    jsonArray.put(errorLogRecord);
                }
            }
        }
        errorRecords.put("columnHeaders", columnHeader);
        errorRecords.put("data", jsonArray);
        return errorRecords;
    }

    public JSONObject getQueryLogs(String appName) throws SQLException, PropertyVetoException, ClassNotFoundException, IOException, NamingException {
        JSONObject queryRecords = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        //column header
        JSONArray columnHeader = new JSONArray();
        columnHeader.put("query")
                .put("status")
                .put("executed_on");
        try (Connection con = ConnectionProvider.getInstance().getConnection(); PreparedStatement statement = con.prepareStatement("SELECT query,status,executed_on FROM query_log WHERE app_name=? ORDER BY executed_on DESC LIMIT 100");) {
            // Rows are filtered to the calling application, so an empty appName only matches rows
            // logged with an empty name.
            statement.setString(1, appName);
            try (ResultSet result = statement.executeQuery();) {
                while (result.next()) {
                    JSONObject queryLogRecord = new JSONObject();
                    queryLogRecord.put("query", result.getString("query"));
                    // The status flag is sent as the string true or false, not as a JSON boolean.
                    queryLogRecord.put("status", (result.getBoolean("status") ? "true" : "false"));
                    queryLogRecord.put("executed_on", result.getTimestamp("executed_on"));
                    jsonArray.put(queryLogRecord);
                }
            }
        }
        queryRecords.put("columnHeaders", columnHeader);
        queryRecords.put("data", jsonArray);
        return queryRecords;
    }

    /**
     * On success it returns resourcecount and dailycount arrays. On any connection or query
     * failure it returns only message and Status keys instead, so callers must check which keys
     * are present.
     */
    public JSONObject getStats(String appName) {
        JSONObject obj = new JSONObject();
        try (Connection con = ConnectionProvider.getInstance().getConnection();) {
            JSONArray resourceCountArray = new JSONArray();
            JSONArray dailyCountArray = new JSONArray();

            // Counts requests per resource and version for one application. The app_name filter
            // can sit in HAVING because app_name is one of the grouping columns.
            try (PreparedStatement stmt = con.prepareStatement("SELECT app_name,resource,version,count(log_id) as count FROM request_log GROUP BY app_name,resource,version HAVING app_name=?");) {
                stmt.setString(1, appName);
                try (ResultSet resourceCountQuery = stmt.executeQuery();) {
                    while (resourceCountQuery.next()) {
                        JSONObject json = new JSONObject();
                        json.put("resource", resourceCountQuery.getString("resource"));
                        json.put("version", resourceCountQuery.getString("version"));
                        json.put("count", resourceCountQuery.getInt("count"));
                        resourceCountArray.put(json);
                    }
                }
            }

            // Counts requests per calendar day over the last month, oldest day first. Days with no
            // requests produce no row rather than a zero count.
            try (PreparedStatement stmnt = con.prepareStatement("SELECT count(log_id) AS count,CAST(logged_on as DATE) AS date FROM (SELECT log_id,app_name,logged_on FROM request_log WHERE app_name=? AND logged_on >= now()-interval 1 month) AS log GROUP BY CAST(logged_on as DATE),app_name ORDER BY CAST(logged_on as DATE) ASC");) {
                stmnt.setString(1, appName);
                try (ResultSet dailyCountQuery = stmnt.executeQuery();) {
                    while (dailyCountQuery.next()) {
                        JSONObject json = new JSONObject();
                        json.put("date", dailyCountQuery.getDate("date"));
                        json.put("count", dailyCountQuery.getInt("count"));
                        dailyCountArray.put(json);
                    }
                }
            }
            obj.put("resourcecount", resourceCountArray);
            obj.put("dailycount", dailyCountArray);
        } catch (IOException | SQLException | PropertyVetoException | ClassNotFoundException | NamingException ex) {
            obj.put("message", "Query Error");
            obj.put("Status", 409);
            Logger.getLogger(AnalyticDAO.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
        }
        return obj;
    }

    /**
     * Stores one request row; the parameters bind in column order ip, app_name, resource, version,
     * device_type, status, size.
     */
    public void logRequest(String remoteAddr, String appName, String resource, String version, String deviceType, int statusCode, int contentLength) throws IOException, SQLException, PropertyVetoException, ClassNotFoundException, NamingException {
        try (Connection con = ConnectionProvider.getInstance().getConnection();) {
            DatabaseMetaData dbMetaData = con.getMetaData();
            // Lowercased so that a driver name such as one containing MySQL matches the plain
            // substring checks below.
            String driverName = dbMetaData.getDriverName().toLowerCase().trim();
            String query = "";
            if (driverName.contains("hsql")) {
                query = "INSERT INTO request_log (ip,app_name,resource,version,device_type,status,size) VALUES (?,?,?,?,?,?,?)";
            } else if (driverName.contains("mysql")) {
                // On MySQL the address text is converted to binary with inet6_aton, which accepts
                // both IPv4 and IPv6 strings.
                query = "INSERT INTO request_log (ip,app_name,resource,version,device_type,status,size) VALUES (inet6_aton(?),?,?,?,?,?,?)";
            } else if (driverName.contains("oracle")) {
                query = "INSERT INTO request_log (ip,app_name,resource,version,device_type,status,size) VALUES (?,?,?,?,?,?,?)";
            } else if (driverName.contains("postgres")) {
                // On PostgreSQL the bound text is cast to the inet type; the HSQL and Oracle forms
                // bind the address as plain text.
                query = "INSERT INTO request_log (ip,app_name,resource,version,device_type,status,size) VALUES (?::inet,?,?,?,?,?,?)";
            }
            try (PreparedStatement statement = con.prepareStatement(query);) {
                statement.setString(1, remoteAddr);
                statement.setString(2, appName);
                statement.setString(3, resource);
                statement.setString(4, version);
                statement.setString(5, deviceType);
                statement.setInt(6, statusCode);
                statement.setInt(7, contentLength);
                statement.execute();
            }
        }
    }

}
