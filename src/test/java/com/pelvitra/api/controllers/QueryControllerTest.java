/*
 * Drives the servlet end to end over HTTP through TestServer against the configured database. Each
 * posted action answers a JSON array with one entry per statement, each entry holding status and
 * data. GET actions such as querylog, errorlog and stats answer a single object. All tests share
 * one database and server, so each builds and clears its own tables, or tags rows with a
 * System.nanoTime marker and searches for that marker instead of counting every row.
 */
package com.pelvitra.api.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvitra.api.TestServer;
import com.pelvitra.api.services.AnalyticService;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class QueryControllerTest {

    private static JSONArray query(String action, String query) throws Exception {
        return new JSONArray(TestServer.post(action, query));
    }

    private static int count(String select) throws Exception {
        // Reads n from the first row of the first statement's result, shaped as
        // [{data:{data:[{n:...}]}}].
        return query("query", select).getJSONObject(0).getJSONObject("data").getJSONArray("data").getJSONObject(0).getInt("n");
    }

    @Test
    public void defaultTablesCreatesTheTables() throws Exception {
        // Drops three of the four tables, so the count of 4 below shows that loading the schema
        // recreates them.
        query("query", "DROP TABLE IF EXISTS error_log; DROP TABLE IF EXISTS request_log; DROP TABLE IF EXISTS mtg_config");
        TestServer.loadSchema();

        assertEquals(4, count("SELECT count(*) AS n FROM information_schema.tables WHERE table_schema=database()"
                + " AND table_name IN ('query_log','error_log','request_log','mtg_config')"));
    }

    @Test
    public void queryAnswersEachStatement() throws Exception {
        // Five statements go in one post. The quoted 'a;b' comes back as one value, so a semicolon
        // inside quotes does not split the text.
        JSONArray result = query("query", "CREATE TABLE IF NOT EXISTS qc_test (id INT, name VARCHAR(20)); DELETE FROM qc_test;"
                + " INSERT INTO qc_test VALUES (1,'a;b'),(2,NULL); SELECT id,name FROM qc_test ORDER BY id; SELECT nope FROM qc_test");

        assertEquals(5, result.length());
        // Entry 2 is the INSERT, whose data is its update count of 2 rows.
        assertEquals(2, result.getJSONObject(2).getInt("data"));
        JSONObject rows = result.getJSONObject(3).getJSONObject("data");
        assertEquals("[\"id\",\"name\"]", rows.getJSONArray("columnHeaders").toString());
        assertEquals("a;b", rows.getJSONArray("data").getJSONObject(0).getString("name"));
        assertTrue(rows.getJSONArray("data").getJSONObject(1).isNull("name"));
        // The last statement fails in the database and is answered with 409 and a message naming
        // the column; the entries before it still hold their results.
        assertEquals(409, result.getJSONObject(4).getInt("status"));
        assertTrue(result.getJSONObject(4).getString("data").contains("nope"));

        // querybyuser answers 403 in its first entry, and the count below shows the CREATE
        // FUNCTION never ran.
        JSONObject refused = query("querybyuser", "SELECT 1; CREATE FUNCTION qc_f() RETURNS INT RETURN 1").getJSONObject(0);
        assertEquals(403, refused.getInt("status"));
        assertEquals(0, count("SELECT count(*) AS n FROM information_schema.routines WHERE routine_schema=database() AND routine_name='qc_f'"));
    }

    @Test
    public void plsqlCreatesAndDropsRoutines() throws Exception {
        query("plsql", "DROP PROCEDURE IF EXISTS qc_p");
        String routines = "SELECT count(*) AS n FROM information_schema.routines WHERE routine_schema=database() AND routine_name='qc_p'";

        // plsql sends the text as one statement, so the semicolons inside BEGIN ... END do not
        // split it, and the procedure exists afterwards.
        assertEquals(200, query("plsql", "CREATE PROCEDURE qc_p() BEGIN SELECT 1; SELECT 2; END").getJSONObject(0).getInt("status"));
        assertEquals(1, count(routines));
        assertEquals(200, query("plsqlbyuser", "DROP PROCEDURE qc_p").getJSONObject(0).getInt("status"));
        assertEquals(0, count(routines));
        // plsqlbyuser accepts DROP PROCEDURE but answers 403 for a plain SELECT.
        assertEquals(403, query("plsqlbyuser", "SELECT 1").getJSONObject(0).getInt("status"));
    }

    @Test
    public void queryLogListsStatementsNewestFirst() throws Exception {
        String marker = "ql" + System.nanoTime();
        // The second statement names a bare identifier that is no column, so it fails and is
        // logged with status false.
        query("query", "SELECT '" + marker + "' AS ok; SELECT " + marker);

        JSONArray data = new JSONObject(TestServer.get("querylog")).getJSONArray("data");
        // The newest row comes first, so the failed statement is entry 0. It is logged with the
        // space that followed the semicolon, and status reads back as the string true or false.
        assertEquals(" SELECT " + marker, data.getJSONObject(0).getString("query"));
        assertEquals("false", data.getJSONObject(0).getString("status"));
        assertEquals("SELECT '" + marker + "' AS ok", data.getJSONObject(1).getString("query"));
        assertEquals("true", data.getJSONObject(1).getString("status"));
    }

    @Test
    public void errorLogListsRowsNewestFirst() throws Exception {
        String marker = "el" + System.nanoTime();
        // Writes the error row directly with SQL. The errorlog endpoint reads it back under the
        // names method and uri instead of request_method and resource.
        query("query", "INSERT INTO error_log (request_method,message,trace,resource) VALUES ('GET','" + marker + "','at x','/r')");

        JSONObject newest = new JSONObject(TestServer.get("errorlog")).getJSONArray("data").getJSONObject(0);
        assertEquals(marker, newest.getString("message"));
        assertEquals("GET", newest.getString("method"));
        assertEquals("/r", newest.getString("uri"));
    }

    @Test
    public void loggedRequestIsCountedInStats() throws Exception {
        String resource = "/r" + System.nanoTime();
        int today = todayCount();
        // Calls the service directly, not through HTTP, inside the webapp's context.
        TestServer.inWebapp(() -> {
            new AnalyticService().logRequest("::1", "pelvitra-api", resource, "v2", "web", 200, 12);
            return null;
        });

        JSONArray resources = new JSONObject(TestServer.get("stats")).getJSONArray("resourcecount");
        String found = "";
        for (int i = 0; i < resources.length(); i++) {
            if (resources.getJSONObject(i).getString("resource").equals(resource)) {
                found = resources.getJSONObject(i).getString("version") + ":" + resources.getJSONObject(i).getInt("count");
            }
        }
        // The resource name is unique to this run, so exactly one request with version v2 is
        // expected for it.
        assertEquals("v2:1", found);
        // The day's total must grow by exactly one, for the request logged above.
        assertEquals(today + 1, todayCount());
    }

    /**
     * Returns 0 when no entry matches today, as on a day with no logged requests. Dates compare as
     * yyyy-MM-dd text from LocalDate.now().
     */
    private static int todayCount() throws Exception {
        JSONArray days = new JSONObject(TestServer.get("stats")).getJSONArray("dailycount");
        for (int i = 0; i < days.length(); i++) {
            if (days.getJSONObject(i).getString("date").equals(LocalDate.now().toString())) {
                return days.getJSONObject(i).getInt("count");
            }
        }
        return 0;
    }

    @Test
    public void otherAddressesAreForbidden() throws Exception {
        // Same server and port, but reached from the IPv6 loopback address. Both GET and POST are
        // refused with 403 and an empty body, while the other tests use 127.0.0.1.
        String url = TestServer.url("[::1]");
        try (Response get = TestServer.call(new Request.Builder().url(url + "?query=stats").build());
                Response post = TestServer.call(new Request.Builder().url(url)
                        .post(new FormBody.Builder().add("action", "query").add("query", "SELECT 1").build()).build())) {
            assertEquals(403, get.code());
            assertEquals(403, post.code());
            assertEquals("", post.body().string());
        }
    }

    @Test
    public void stoppingTheAppShutsDownTheDriverThread() throws Exception {
        String driverThread = "mysql-cj-abandoned-connection-cleanup";
        List<String> problems = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.SEVERE || String.valueOf(record.getMessage()).contains(driverThread)) {
                    problems.add(record.getLoggerName() + ": " + record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        List<String> listeners = new ArrayList<>();
        // Listener class names are read before the reload.
        for (Object listener : TestServer.context().getApplicationLifecycleListeners()) {
            listeners.add(listener.getClass().getName());
        }
        // A query first makes the driver start its cleanup thread, which the next line confirms,
        // so the reload has a thread to stop.
        TestServer.get("querylog");
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(driverThread)));

        // The handler sits on the root logger only during the reload, collecting SEVERE records
        // and any message naming the driver thread. An empty list means the stop reported no error
        // and no leftover driver thread.
        Logger.getLogger("").addHandler(handler);
        try {
            TestServer.context().reload();
        } finally {
            Logger.getLogger("").removeHandler(handler);
        }
        assertTrue(listeners.contains("com.pelvitra.api.listener.CleanUpListener"));
        assertTrue(listeners.contains("com.pelvitra.mason.listener.CleanUpListener"));
        assertEquals("[]", problems.toString());
    }
}
