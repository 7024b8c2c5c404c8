package com.pelvitra.api.controllers;

import com.pelvitra.api.services.AnalyticService;
import com.pelvitra.api.services.QueryService;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

@WebServlet(name = "QueryController", urlPatterns = {"/query"})
public class QueryController extends HttpServlet {

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        AnalyticService analyticService = new AnalyticService();
        // Context path /shop splits into ["", "shop"], so index 1 is shop; the root context has an
        // empty path and yields an empty name.
        String appName = request.getContextPath().isEmpty() ? "" : request.getContextPath().split("/")[1];
        JSONObject result = new JSONObject();
        if (request.getRemoteAddr().equals("127.0.0.1")) {
            try {
                // Lowercased and trimmed so ErrorLog or " stats " still match. A missing or
                // unknown value leaves result empty, and the reply is {}.
                String query = request.getParameter("query") == null ? "" : request.getParameter("query").toLowerCase().trim();
                switch (query) {
                    case "errorlog":
                        result = analyticService.getErrorLogs();
                        break;

                    case "querylog":
                        result = analyticService.getQueryLogs(appName);
                        break;
                    case "stats":
                        result = analyticService.getStats(appName);
                        break;
                    default:
                        break;
                }
                // try-with-resources closes the output stream after writing, and a write failure
                // falls into the IOException branch below.
                try (ServletOutputStream out = response.getOutputStream()) {
                    out.print(result.toString());
                    out.flush();
                }
            } catch (PropertyVetoException | IOException | ClassNotFoundException | SQLException | NamingException ex) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                Logger.getLogger(QueryController.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            }
        } else {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        QueryService queryService = new QueryService();
        String appName = request.getContextPath().isEmpty() ? "" : request.getContextPath().split("/")[1];
        JSONArray result = new JSONArray();
        if (request.getRemoteAddr().equals("127.0.0.1")) {
            try {
                // Only the action is lowercased. The query text keeps its case and is only
                // trimmed, because it is passed on to QueryService.
                String action = request.getParameter("action") == null ? "" : request.getParameter("action").toLowerCase().trim();
                String query = request.getParameter("query") == null ? "" : request.getParameter("query").trim();
                switch (action) {
                    case "query":
                        // Each of the four execute cases passes the action name itself, so
                        // QueryService decides how to treat plain queries, PL/SQL blocks and the
                        // per-user variants.
                        result = queryService.execute(action, appName, query);
                        break;

                    case "plsql":
                        result = queryService.execute(action, appName, query);
                        break;

                    case "querybyuser":
                        result = queryService.execute(action, appName, query);
                        break;

                    case "plsqlbyuser":
                        result = queryService.execute(action, appName, query);
                        break;

                    case "defaulttables":
                        // Returns nothing, so result stays empty and no body is written; success
                        // shows only as the default 200 status.
                        queryService.createDefaultTables(query);
                        break;
                    default:
                        break;
                }
                // An empty array writes no body at all, leaving a 200 response with no content.
                if (result.length() > 0) {
                    response.getOutputStream().write(result.toString().getBytes("UTF-8"));
                    response.getOutputStream().flush();
                }
            } catch (Exception ex) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                Logger.getLogger(QueryController.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            }
        } else {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        }
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }

}
