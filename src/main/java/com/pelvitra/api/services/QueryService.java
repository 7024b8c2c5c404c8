/*
 * Splits SQL text into statements and sends them to QueryDAO, screening them with keyword checks
 * that depend on the query type. For "query" and "querybyuser", each semicolon-separated statement
 * runs on its own, unless the text creates a function or procedure. For "plsql" and "plsqlbyuser",
 * the text is sent whole, and only when it contains a trigger, function or procedure create or
 * drop. Each DAO result, or a 403 status object for a rejection, is appended to the returned
 * array. createDefaultTables runs a script statement by statement and logs failures instead of
 * throwing them.
 */
package com.pelvitra.api.services;

import com.pelvitra.api.daos.QueryDAO;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryService {

    private final QueryDAO dao;

    public QueryService() {
        dao = new QueryDAO();
    }

    /**
     * A queryType that matches none of the branches returns an empty array.
     */
    public JSONArray execute(String queryType, String appName, String queries) throws ClassNotFoundException,
            IOException, PropertyVetoException, NamingException {

        JSONArray tablesArray = new JSONArray();
        // Each rejection re-puts status and a fresh data array into this same object, so several
        // rejections append repeated references to one object.
        JSONObject tableData = new JSONObject();

        if (queryType.equalsIgnoreCase("query")) {
            for (String query : separateBySemiColon(queries)) {

                // The check reads the whole input, not the current statement, so one "create
                // function" anywhere rejects every statement. Matching ignores case but requires
                // exactly one space between the words.
                if (queries.toLowerCase().contains("create function")
                        || queries.toLowerCase().contains("create or replace function")
                        || queries.toLowerCase().contains("create procedure")
                        || queries.toLowerCase().contains("create or replace procedure")) {

                    JSONArray dataArray = new JSONArray();
                    tableData.put("status", 403);
                    tableData.put("data", dataArray.put("You can't create functions/procedures here"));
                    tablesArray.put(tableData);
                } else {
                    tablesArray.put(dao.executeSql(query, appName, queryType));
                }
            }
        } else if (queryType.equalsIgnoreCase("querybyuser")) {

            for (String query : separateBySemiColon(queries)) {
                // Same rule as the "query" branch; only the queryType handed to the DAO differs.
                if (queries.toLowerCase().contains("create function")
                        || queries.toLowerCase().contains("create or replace function")
                        || queries.toLowerCase().contains("create procedure")
                        || queries.toLowerCase().contains("create or replace procedure")) {

                    JSONArray dataArray = new JSONArray();
                    tableData.put("status", 403);
                    tableData.put("data", dataArray.put("You can't create functions/procedures here"));
                    tablesArray.put(tableData);
                } else {
                    tablesArray.put(dao.executeSql(query, appName, queryType));
                }
            }
        } else if (queryType.equalsIgnoreCase("plsql")) {
            // The text is not split on semicolons, so a routine body that contains them reaches
            // the DAO as one statement.
            if (queries.toLowerCase().contains("create trigger")
                    || queries.toLowerCase().contains("drop trigger")
                    || queries.toLowerCase().contains("create function")
                    || queries.toLowerCase().contains("create or replace function")
                    || queries.toLowerCase().contains("create procedure")
                    || queries.toLowerCase().contains("create or replace procedure")
                    || queries.toLowerCase().contains("drop procedure")
                    || queries.toLowerCase().contains("drop function")) {

                tablesArray.put(dao.executeSql(queries, appName, queryType));
            } else {
                JSONArray dataArray = new JSONArray();
                tableData.put("status", 403);
                tableData.put("data", dataArray.put("You can only create functions/procedures here"));
                tablesArray.put(tableData);
            }

        } else if (queryType.equalsIgnoreCase("plsqlbyuser")) {
            // Same rule as "plsql"; only the queryType handed to the DAO differs.
            if (queries.toLowerCase().contains("create trigger")
                    || queries.toLowerCase().contains("drop trigger")
                    || queries.toLowerCase().contains("create function")
                    || queries.toLowerCase().contains("create or replace function")
                    || queries.toLowerCase().contains("create procedure")
                    || queries.toLowerCase().contains("create or replace procedure")
                    || queries.toLowerCase().contains("drop procedure")
                    || queries.toLowerCase().contains("drop function")) {

                tablesArray.put(dao.executeSql(queries, appName, queryType));
            } else {
                JSONArray dataArray = new JSONArray();
                tableData.put("status", 403);
                tableData.put("data", dataArray.put("You can only create functions/procedures here"));
                tablesArray.put(tableData);
            }
        }
        return tablesArray;
    }

    /**
     * Statements run in order. The first exception ends the loop and is logged, so earlier
     * statements stay applied and later ones never run.
     */
    public void createDefaultTables(String queries) {
        try {
            for (String query : separateBySemiColon(queries)) {
                dao.createDefaultTables(query);
            }
        } catch (SQLException | PropertyVetoException | ClassNotFoundException | NamingException | IOException ex) {
            Logger.getLogger(QueryService.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * This method provides list of all queries in the input string that are
     * separated by ';'
     */
    private List<String> separateBySemiColon(String input) {

        // Double quotes become single quotes, so the pattern below only has to skip one quote
        // style. This also rewrites any double-quoted identifiers.
        input = input.replace("\"", "'");

        //Append a trailing ; if the input isn't empty and doesn't already end with one
        if (!input.isEmpty() && !input.endsWith(";")) {
            input = input + ';';
        }

        // Each match is a run of single-quoted strings or non-semicolon characters, ended by a
        // semicolon, so semicolons inside quotes do not split. Example: "select 'a;b'; select 2"
        // yields "select 'a;b'" and " select 2" (leading space kept). Consecutive semicolons yield
        // empty strings, and empty input yields an empty list.
        Pattern pattern = Pattern.compile("((?:(?:'[^']*')|[^;])*);");
        Matcher matcher = pattern.matcher(input);

        List<String> sqlList = new ArrayList<>();
        while (matcher.find()) {
            sqlList.add(matcher.group(1));
        }

        return sqlList;
    }
}
