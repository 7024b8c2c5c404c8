/*
 * Registered through the annotation, the container calls this listener, which invokes
 * ConnectionProvider.shutdown when the web application context is destroyed and does nothing at
 * startup.
 */
package com.pelvitra.mason.listener;

import com.pelvitra.api.services.ConnectionProvider;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

@WebListener
public class CleanUpListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        // nothing to do here
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // The container calls this only after all servlets and filters have been destroyed.
        ConnectionProvider.shutdown();
    }
}
