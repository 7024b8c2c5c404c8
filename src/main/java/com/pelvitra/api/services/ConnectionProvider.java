/*
 * Each getInstance call builds a new provider, which looks up jdbc/mtgDataSource under
 * java:/comp/env and immediately opens one connection. getConnection returns that same connection,
 * so the caller owns it and must close it, as the DAOs' try-with-resources blocks do. shutdown
 * uses this path to read the driver name and stops MySQL's abandoned-connection cleanup thread
 * only for a MySQL driver.
 */
package com.pelvitra.api.services;

import com.mysql.cj.jdbc.AbandonedConnectionCleanupThread;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Wraps a context JNDI lookup and provides access to a jdbc datasource.
 * 
 */
public class ConnectionProvider {

    DataSource ds;
    private final Connection con;

    private ConnectionProvider() throws IOException, SQLException, PropertyVetoException, ClassNotFoundException, NamingException {
        Context initialContext = new InitialContext();
        Context envContext = (Context) initialContext.lookup("java:/comp/env");
        this.ds = (DataSource) envContext.lookup("jdbc/mtgDataSource");

        // The connection is opened eagerly, so lookup or connection failures surface from
        // getInstance, not from getConnection.
        con = this.ds.getConnection();
    }

    public static ConnectionProvider getInstance() throws IOException, SQLException, PropertyVetoException, ClassNotFoundException, NamingException {
        // No caching: every call costs a JNDI lookup and a fresh connection.
        return new ConnectionProvider();
    }

    public Connection getConnection() throws SQLException {
        return con;
    }

    public static void shutdown() {
        // Stays empty if the connection fails, so the check below is false and the cleanup thread
        // is left running.
        String driver = "";

        try (Connection con = getInstance().getConnection()) {

            DatabaseMetaData dbMetaData = con.getMetaData();
            driver = dbMetaData.getDriverName().toLowerCase().trim();

        } catch (IOException | SQLException | PropertyVetoException | ClassNotFoundException | NamingException ex) {
            Logger.getLogger(ConnectionProvider.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
        }

        // Example: a lowercased driver name containing "mysql" and not "hsql" triggers
        // checkedShutdown; any other driver skips it.
        if (!driver.contains("hsql") && driver.contains("mysql")) {
            AbandonedConnectionCleanupThread.checkedShutdown();
        }

    }
}
