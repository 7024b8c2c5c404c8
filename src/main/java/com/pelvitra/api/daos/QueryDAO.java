/*
 * Runs SQL text on connections from ConnectionProvider and turns the results into JSON. executeSql
 * converts a result set through getRows, or takes the update count, and writes an audit row on the
 * same connection before it closes. createDefaultTables runs a script with no logging and lets SQL
 * errors reach its caller. Each call opens and closes its own connection, so calls share no state.
 */
package com.pelvitra.api.daos;

import com.pelvitra.api.services.ConnectionProvider;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryDAO {

    /**
     * Runs one statement and records it in query_log. Answers status 200 with
     * the rows or the update count, or status 409 with the database's message.
     */
    public JSONObject executeSql(String query, String appName, String queryType) throws IOException, PropertyVetoException, ClassNotFoundException, NamingException {
        JSONObject tableData = new JSONObject();
        // The connection and statement close only after the inner finally block has run, so the
        // log row is written on this same connection.
        try (Connection con = ConnectionProvider.getInstance().getConnection(); Statement statement = con.createStatement();) {
            try {
                if (statement.execute(query)) {
                    try (ResultSet result = statement.getResultSet();) {
                        tableData.put("data", getRows(result));
                    }
                } else {
                    tableData.put("data", statement.getUpdateCount());
                }
                tableData.put("status", 200);
            } finally {
                try (PreparedStatement logStatement = con.prepareStatement("INSERT INTO query_log (app_name,query,status) VALUES (?,?,?)");) {
                    logStatement.setString(1, appName);
                    logStatement.setString(2, query);
                    // Status is set only after the statement succeeds, and the outer catch runs
                    // after this block. A failed statement is therefore logged with false and a
                    // successful one with true.
                    logStatement.setBoolean(3, tableData.has("status"));
                    logStatement.execute();
                }
            }
        } catch (SQLException ex) {
            // Any SQLException ends here, whether it comes from the statement or from the log
            // insert. The data field then holds the driver's message, for example one that names
            // an unknown column.
            tableData.put("status", 409);
            tableData.put("data", ex.getMessage());
            Logger.getLogger(QueryDAO.class.getName()).log(Level.WARNING, ex.getMessage(), ex);
        }
        return tableData;
    }

    public void createDefaultTables(String query) throws IOException, SQLException, PropertyVetoException, ClassNotFoundException, NamingException {
        try (Connection con = ConnectionProvider.getInstance().getConnection(); Statement statement = con.createStatement();) {
            statement.execute(query);
        }
    }

    /**
     * Builds {columnHeaders:[labels], data:[row objects]}. Row keys are column labels, so when two
     * columns share a label a row keeps only the later value, while columnHeaders lists both.
     */
    private JSONObject getRows(ResultSet result) throws SQLException {
        JSONObject rows = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        //column header
        JSONArray columnHeader = new JSONArray();
        ResultSetMetaData metaData = result.getMetaData();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            columnHeader.put(metaData.getColumnLabel(i));
        }
        while (result.next()) {
            JSONObject row = new JSONObject();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                // wrap turns a SQL NULL into JSONObject.NULL, so the key stays in the row and
                // reads back as null.
                row.put(metaData.getColumnLabel(i), JSONObject.wrap(result.getObject(i)));
            }
            jsonArray.put(row);
        }
        rows.put("columnHeaders", columnHeader);
        rows.put("data", jsonArray);
        return rows;
    }
}
