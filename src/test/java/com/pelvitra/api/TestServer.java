/*
 * Starts one embedded Tomcat for the whole test run and gives tests URLs and HTTP helpers for the
 * query servlet. context() builds and starts the server on first use under a lock and keeps it in
 * static fields. Every later call, including url, get and post, reuses that instance and its port.
 * inWebapp lends the webapp's class loader to the current thread, so service code called straight
 * from a test sees the same resources as code run by the servlet.
 */
package com.pelvitra.api;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.FileResourceSet;
import org.apache.catalina.webresources.StandardRoot;

/**
 * Test helper: deploys src/main/webapp with its context.xml, target/classes and
 * the driver jar in embedded Tomcat 9 once, loads the schema through the servlet, and calls
 * /query over HTTP.
 */
public final class TestServer {

    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static Tomcat tomcat;
    private static Context context;

    private TestServer() {
    }

    public static synchronized Context context() throws Exception {
        if (tomcat == null) {
            tomcat = new Tomcat();
            tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
            // Port 0 lets the system pick a free port; url reads the real port from the connector
            // after start.
            tomcat.setPort(0);
            // Without naming, JNDI lookups made by the webapp's code find no context.
            tomcat.enableNaming();
            tomcat.setAddDefaultWebXmlToWebapp(false);
            context = tomcat.addWebapp("/pelvitra-api", new File("src/main/webapp").getAbsolutePath());
            WebResourceRoot resources = new StandardRoot(context);
            // Overlays the compiled classes and the driver jar into WEB-INF, so the webapp runs
            // from the source tree without a packaged war.
            resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes", new File("target/classes").getAbsolutePath(), "/"));
            // Requires the driver.jar system property; without it, File receives null and throws a
            // NullPointerException.
            File driver = new File(System.getProperty("driver.jar"));
            resources.addPreResources(new FileResourceSet(resources, "/WEB-INF/lib/" + driver.getName(), driver.getAbsolutePath(), "/"));
            context.setResources(resources);
            // getConnector creates the default HTTP connector, which must exist before start for
            // the server to listen.
            tomcat.getConnector();
            tomcat.start();
            // post calls context() again on this thread. The lock is reentrant and tomcat is
            // already set, so that call just returns the running context.
            loadSchema();
        }
        return context;
    }

    /** Posts src/main/resources/schema.sql to action=defaulttables, as the README does. */
    public static void loadSchema() throws Exception {
        post("defaulttables", new String(Files.readAllBytes(Paths.get("src/main/resources/schema.sql")), "UTF-8"));
    }

    /** Runs a call of the service layer as the webapp would, with its JNDI context. */
    public static <T> T inWebapp(Callable<T> call) throws Exception {
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        // Tomcat ties the webapp's JNDI context to its class loader, so lookups from the called
        // code resolve only while this loader is the thread's context loader.
        Thread.currentThread().setContextClassLoader(context().getLoader().getClassLoader());
        try {
            return call.call();
        } finally {
            // Restores the previous loader even when the call throws, so later code on this thread
            // is unaffected.
            Thread.currentThread().setContextClassLoader(old);
        }
    }

    public static String url(String host) throws Exception {
        context();
        // The host is a parameter so tests can reach the same port through another loopback
        // address, such as [::1].
        return "http://" + host + ":" + tomcat.getConnector().getLocalPort() + "/pelvitra-api/query";
    }

    public static Response call(Request request) throws Exception {
        return CLIENT.newCall(request).execute();
    }

    public static String get(String query) throws Exception {
        // Returns the body text whatever the status code; try-with-resources closes the response
        // once it has been read.
        try (Response response = call(new Request.Builder().url(url("127.0.0.1") + "?query=" + query).build())) {
            return response.body().string();
        }
    }

    public static String post(String action, String query) throws Exception {
        FormBody body = new FormBody.Builder().add("action", action).add("query", query).build();
        try (Response response = call(new Request.Builder().url(url("127.0.0.1")).post(body).build())) {
            return response.body().string();
        }
    }
}
