/*
 * Checks XRequestService's static get, post, put and delete against a MockWebServer that answers
 * queued responses in order and records each request. Each test enqueues responses first, calls
 * the service, then reads back what was sent with takeRequest. The 4xx and 5xx answers here, and a
 * server that cannot be reached, come back as an XResponse whose body starts with XRequest error.
 */
package com.pelvitra.api.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvitra.api.common.XResponse;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class XRequestServiceTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own server, which is shut
     * down after it.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Builds a map from alternating keys and values. LinkedHashMap keeps their order, which fixes
     * the order of the query string, for example a=1&b=x+y.
     */
    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static boolean isError(XResponse xr) {
        return xr.getJsonForJsonXResponse().getString("body").startsWith("XRequest error");
    }

    @Test
    public void getSendsQueryAndHeaders() throws Exception {
        // The leading spaces and trailing newline are trimmed from the body, as the expected body
        // below shows.
        server.enqueue(new MockResponse().setBody("  {\"a\":1}\n").addHeader("X-Answer", "yes"));
        server.enqueue(new MockResponse().setResponseCode(500));

        XResponse xr = XRequestService.get(server.url("/p").toString(), map("X-Token", "t"), map("a", "1", "b", "x y"));
        RecordedRequest sent = server.takeRequest();
        // Query values are form-encoded, so the space in x y is sent as +.
        assertEquals("GET /p?a=1&b=x+y HTTP/1.1", sent.getRequestLine());
        assertEquals("t", sent.getHeader("X-Token"));
        assertEquals(200, xr.getStatusCode());
        assertEquals("{\"a\":1}", xr.getBody());
        assertEquals("yes", xr.getHeaders().get("X-Answer"));

        XResponse failed = XRequestService.get(server.url("/p").toString(), map(), map());
        // With no params the path still ends in ?.
        assertEquals("/p?", server.takeRequest().getPath());
        assertEquals(500, failed.getStatusCode());
        assertTrue(isError(failed));
    }

    @Test
    public void postSendsFormOrJsonBody() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse().setResponseCode(400));
        server.enqueue(new MockResponse());

        XRequestService.post(server.url("/f").toString(), map("Content-Type", "application/x-www-form-urlencoded"), map("a", "1 2"), "ignored");
        RecordedRequest form = server.takeRequest();
        assertEquals("POST", form.getMethod());
        // With a form content type, params form the body and the body argument is ignored. Here
        // the space is sent as %20, unlike the + of the query string.
        assertEquals("a=1%202", form.getBody().readUtf8());

        XRequestService.post(server.url("/j").toString(), map("Content-Type", "application/json"), map("a", "1"), "[1,2]");
        RecordedRequest json = server.takeRequest();
        assertEquals("[1,2]", json.getBody().readUtf8());
        // With a JSON content type the body argument is sent unchanged and params are not used.
        assertTrue(json.getHeader("Content-Type").startsWith("application/json"));

        XResponse failed = XRequestService.post(server.url("/j").toString(), map("Content-Type", "text/plain"), map("a", "1"), "text");
        // Any other content type, or none at all, sends an empty body.
        assertEquals(0, server.takeRequest().getBodySize());
        assertEquals(400, failed.getStatusCode());
        assertTrue(isError(failed));

        assertEquals(200, XRequestService.post(server.url("/n").toString(), map(), map("a", "1"), "text").getStatusCode());
        assertEquals(0, server.takeRequest().getBodySize());
    }

    @Test
    public void putSendsParamsAsJsonWhenBodyIsEmpty() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse());

        XResponse xr = XRequestService.put(server.url("/u").toString(), map("Content-Type", "application/json", "X-Token", "t"), map("a", "1"), "");
        RecordedRequest sent = server.takeRequest();
        assertEquals("PUT", sent.getMethod());
        assertEquals("t", sent.getHeader("X-Token"));
        // An empty body with a JSON content type makes params the JSON body, with values as
        // strings. Comparing through JSONObject ignores spacing.
        assertEquals("{\"a\":\"1\"}", new JSONObject(sent.getBody().readUtf8()).toString());
        assertEquals("ok", xr.getBody());

        XResponse failed = XRequestService.put(server.url("/u").toString(), map("Content-Type", "application/json"), map(), "{}");
        assertEquals(404, failed.getStatusCode());
        assertTrue(isError(failed));

        // A null body with no headers still sends a PUT and succeeds.
        assertEquals(200, XRequestService.put(server.url("/n").toString(), map(), map(), null).getStatusCode());
        assertEquals("PUT", server.takeRequest().getMethod());
    }

    @Test
    public void deleteSendsParamsInQuery() throws Exception {
        server.enqueue(new MockResponse().setBody("gone"));

        XResponse xr = XRequestService.delete(server.url("/d").toString(), map("id", "7"));
        RecordedRequest sent = server.takeRequest();
        // DELETE takes only a URL and params, and the params go in the query string.
        assertEquals("DELETE /d?id=7 HTTP/1.1", sent.getRequestLine());
        assertEquals("gone", xr.getBody());
    }

    @Test
    public void serverThatDoesNotAnswerGivesStatusZero() throws Exception {
        String url = server.url("/").toString();
        // Shutting down first leaves nothing listening at the URL, so the connection fails and the
        // status is 0.
        server.shutdown();

        XResponse xr = XRequestService.get(url, Collections.emptyMap(), Collections.emptyMap());
        assertEquals(0, xr.getStatusCode());
        assertTrue(isError(xr));
    }
}
