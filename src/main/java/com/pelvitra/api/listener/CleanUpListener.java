/*
 * Ties the web app's lifecycle to ConnectionProvider: stopping the context triggers
 * ConnectionProvider.shutdown, and startup does nothing.
 */
package com.pelvitra.api.listener;

import com.pelvitra.api.services.ConnectionProvider;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

/**
 * Web listener, shuts down the MySQL driver's abandoned connection cleanup
 * thread when the web app is stopped or undeployed.
 * 
 */
@WebListener
public class CleanUpListener implements ServletContextListener {
	@Override
	public void contextInitialized(ServletContextEvent sce) {
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		// shutdown opens a new connection to read the driver name, so the data source must still
		// be reachable here.
		ConnectionProvider.shutdown();
	}
}
