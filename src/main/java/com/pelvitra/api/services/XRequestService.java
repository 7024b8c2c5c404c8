package com.pelvitra.api.services;

import com.pelvitra.api.common.XResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * This class is used to send HTTP(s) request to the internet and receive an
 * object corresponding to the response
 */
public class XRequestService {

    /**
     * Media type for every JSON body this class sends, whether passed in as text or built from the
     * params.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Sends a GET (Ajax) request to the Internet
     *
     * @param url     Representing the URL
     * @param headers Having headers to be sent
     * @param params  Having parameters to be sent
     *
     * @return a {@link XResponse} object containing server response
     */
    public static XResponse get(String url, Map<String, String> headers, Map<String, String> params) {
        // Each call builds its own client, so no connections or settings are shared between calls.
        OkHttpClient client = new OkHttpClient();

        Request.Builder reqBuilder = new Request.Builder().get();

        // read and add headers, keywords
        headers.entrySet().forEach((entry) -> reqBuilder.addHeader(entry.getKey(), entry.getValue()));

        // read and add params
        StringBuilder queryParams = new StringBuilder();
        // Pairs are joined with '&' only between entries, e.g. {a=1, b=2} gives "a=1&b=2".
        // URLEncoder turns a space into '+' and a null value is not accepted.
        for (Iterator<String> iterator = params.keySet().iterator(); iterator.hasNext();) {
            try {

                String paramName = iterator.next();
                String key = URLEncoder.encode(paramName, "UTF-8");
                String value = URLEncoder.encode(params.get(paramName), "UTF-8");
                queryParams.append(key).append("=").append(value);
                if (iterator.hasNext()) {
                    queryParams.append("&");
                }
            } catch (UnsupportedEncodingException ex) {
                // A pair that fails to encode is logged and left out of the query.
                Logger.getLogger(XRequestService.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // '?' is always appended, so with empty params the URL ends in a bare '?'.
        url = url + "?" + queryParams.toString();

        Request request = reqBuilder.url(url).build();
        XResponse xr;
        // The body must be read inside this block because try-with-resources closes the response
        // on exit.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // Non-2xx statuses keep the real code, but the message carries the response
                // summary rather than its body.
                xr = new XResponse(response.code(), "XRequest error: " + response, true);
            } else {
                // The whole body is read into memory and trimmed of surrounding whitespace.
                xr = new XResponse(response.code(), response.body().string().trim());
            }

            Headers responseHeaders = response.headers();
            // Headers are copied by index, but XResponse holds one value per name, so a repeated
            // header keeps only its last value.
            for (int i = 0; i < responseHeaders.size(); i++) {
                xr.addHeader(responseHeaders.name(i), responseHeaders.value(i));
            }
        } catch (IOException ex) {
            // Status 0 marks that no HTTP response was received at all.
            xr = new XResponse(0, "XRequest error: " + ex.getMessage(), true);
        }
        return xr;
    }

    /**
     * Sends a PUT (Ajax) request to the Internet
     *
     * @param url     Representing the URL
     * @param headers Having headers to be sent
     * @param params  Having parameters to be sent
     * @param body    Actual content of the HTTP request body
     *
     * @return a {@link XResponse} object containing server response
     */
    public static XResponse put(String url, Map<String, String> headers,
            Map<String, String> params, String body) {
        OkHttpClient client = new OkHttpClient();
        Request.Builder reqBuilder = null;

        // read the content type header
        String contentType = headers.getOrDefault("Content-Type", "").toLowerCase();

        // Key and value pairs are added based on the content type
        if (contentType.equals("application/x-www-form-urlencoded")) {
            FormBody.Builder formBuilder = new FormBody.Builder();

            // In the form branch the body argument is ignored.
            for (String key : params.keySet()) {
                formBuilder.add(key, params.get(key));
            }
            reqBuilder = new Request.Builder().put(formBuilder.build());
        } else if (contentType.equals("application/json")) {
            // A non-empty body is sent as is and params are ignored; only a null or empty body
            // makes the params into a JSON object of string values.
            if (body != null && !body.equals("")) {
                RequestBody reqBody = RequestBody.create(JSON, body);
                reqBuilder = new Request.Builder().put(reqBody);
            } else {
                JSONObject jo = new JSONObject();
                for (String key : params.keySet()) {
                    jo.put(key, params.get(key));
                }
                RequestBody reqBody = RequestBody.create(JSON, jo.toString());
                reqBuilder = new Request.Builder().put(reqBody);
            }
        }

        // put request with empty body.
        if (null == reqBuilder) {
            RequestBody reqbody = RequestBody.create(null, new byte[]{});
            reqBuilder = new Request.Builder().put(reqbody);
        }

        // Headers, including Content-Type, are added after the body is chosen and are sent as
        // given.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            reqBuilder.addHeader(entry.getKey(), entry.getValue());
        }

        Request request = reqBuilder.url(url).build();

        XResponse xr;
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                xr = new XResponse(response.code(), "XRequest error: " + response, true);
            } else {
                xr = new XResponse(response.code(), response.body().string().trim());
            }

            Headers responseHeaders = response.headers();
            for (int i = 0; i < responseHeaders.size(); i++) {
                xr.addHeader(responseHeaders.name(i), responseHeaders.value(i));
            }
        } catch (IOException ex) {
            xr = new XResponse(0, "XRequest error: " + ex.getMessage(), true);
        }
        return xr;
    }

    /**
     * Sends a POST (Ajax) request to the Internet
     *
     * @param url     Representing the URL
     * @param headers Having headers to be sent
     * @param params  Having parameters to be sent
     * @param body    Actual content of the HTTP request body
     *
     * @return a {@link XResponse} object containing server response
     */
    public static XResponse post(String url, Map<String, String> headers,
            Map<String, String> params, String body) {
        OkHttpClient client = new OkHttpClient();
        Request.Builder reqBuilder = null;

        // read the content type header
        String contentType = headers.getOrDefault("Content-Type", "").toLowerCase();

        // Same body rules as put: exact content type match, a non-empty JSON body wins over
        // params, and form bodies ignore the body argument.
        if (contentType.equals("application/x-www-form-urlencoded")) {
            FormBody.Builder formBuilder = new FormBody.Builder();

            for (String key : params.keySet()) {
                formBuilder.add(key, params.get(key));
            }
            reqBuilder = new Request.Builder().post(formBuilder.build());
        } else if (contentType.equals("application/json")) {
            if (body != null && !body.equals("")) {
                RequestBody reqBody = RequestBody.create(JSON, body);
                reqBuilder = new Request.Builder().post(reqBody);
            } else {
                JSONObject jo = new JSONObject();
                for (String key : params.keySet()) {
                    jo.put(key, params.get(key));
                }
                RequestBody reqBody = RequestBody.create(JSON, jo.toString());
                reqBuilder = new Request.Builder().post(reqBody);
            }
        }

        // Post request with empty body.
        if (null == reqBuilder) {
            RequestBody reqbody = RequestBody.create(null, new byte[]{});
            reqBuilder = new Request.Builder().post(reqbody);
        }

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            reqBuilder.addHeader(entry.getKey(), entry.getValue());
        }

        Request request = reqBuilder.url(url).build();

        XResponse xr;
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                xr = new XResponse(response.code(), "XRequest error: " + response, true);
            } else {
                xr = new XResponse(response.code(), response.body().string().trim());
            }

            Headers responseHeaders = response.headers();
            for (int i = 0; i < responseHeaders.size(); i++) {
                xr.addHeader(responseHeaders.name(i), responseHeaders.value(i));
            }
        } catch (IOException ex) {
            xr = new XResponse(0, "XRequest error: " + ex.getMessage(), true);
        }
        return xr;
    }

    /**
     * Sends a DELETE request to the Internet
     *
     * @param url    Representing the URL
     * @param params Having parameters to be sent
     *
     * @return a {@link XResponse} object containing server response
     */
    public static XResponse delete(String url, Map<String, String> params) {
        OkHttpClient client = new OkHttpClient();
        StringBuilder queryParams = new StringBuilder();

        for (Iterator<String> iterator = params.keySet().iterator(); iterator.hasNext();) {
            try {

                String paramName = iterator.next();
                String key = URLEncoder.encode(paramName, "UTF-8");
                String value = URLEncoder.encode(params.get(paramName), "UTF-8");

                queryParams.append(key).append("=").append(value);
                if (iterator.hasNext()) {
                    queryParams.append("&");
                }
            } catch (UnsupportedEncodingException ex) {
                Logger.getLogger(XRequestService.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // DELETE sends no body; all params travel in the query string, and a bare '?' is appended
        // when params is empty.
        url = url + "?" + queryParams.toString();

        Request request = new Request.Builder().url(url).delete().build();

        XResponse xr;
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                xr = new XResponse(response.code(), "XRequest error: " + response, true);
            } else {
                xr = new XResponse(response.code(), response.body().string().trim());
            }

            Headers responseHeaders = response.headers();
            for (int i = 0; i < responseHeaders.size(); i++) {
                xr.addHeader(responseHeaders.name(i), responseHeaders.value(i));
            }
        } catch (IOException ex) {
            xr = new XResponse(0, "XRequest error: " + ex.getMessage(), true);
        }
        return xr;
    }
}
