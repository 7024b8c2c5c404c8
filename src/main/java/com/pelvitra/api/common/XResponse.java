/*
 * Holds an HTTP-style result and renders it in several shapes: a JSONObject, an XML string, or a
 * flat string map keyed under a request id. The result is a status code, a header map, the raw
 * body text and an error flag. Every public renderer checks the error flag first; when it is set,
 * the body is returned verbatim as a string and never parsed. Otherwise the JSON-oriented
 * renderers try the body as a JSON object, then as a JSON array, and fall back to a fixed message
 * when neither parses. Headers start as an empty mutable map that addHeader writes into.
 */
package com.pelvitra.api.common;

import com.github.wnameless.json.flattener.JsonFlattener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class XResponse {

    private int statusCode;
    private Map<String, String> headers;
    private String body;
    /**
     * When true, every renderer takes the error path and treats the body as plain text.
     */
    private boolean error;

    public XResponse(int statusCode, String body, boolean error) {
        this.statusCode = statusCode;
        this.headers = new HashMap<>();
        this.body = body;
        this.error = error;
    }

    public XResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.headers = new HashMap<>();
        this.body = body;
        this.error = false;
    }
    
    private JSONObject getErrorJson(){
        JSONObject obj = new JSONObject();
        obj.put("statusCode", statusCode);
        obj.put("headers", new JSONObject(headers));
        obj.put("body", body);
        return obj;
    }
    
    /**
     * Keys are prefixed with the request id, and all values are strings. For example, id r1 with a
     * Content-Type header gives r1.statusCode, r1.headers.Content-Type and r1.body.
     */
    private Map<String, String> getErrorJsonMap(String xRequestId){
        Map<String,String> map = new HashMap<>();
        map.put(xRequestId+".statusCode", Integer.toString(statusCode));
        JSONObject h = new JSONObject(headers);
        Iterator<String> hKeys = h.keys();
        while(hKeys.hasNext()){
            String headerName = hKeys.next();
            String headerVal = h.getString(headerName);
            map.put(xRequestId+".headers."+headerName, headerVal);
        }
        map.put(xRequestId+".body", body);
        return map;
    }
    
    private String getErrorXml(){
        return XML.toString(getErrorJson());
    }

    public JSONObject getJsonForXmlXResponse() {
        if(this.error){
            return getErrorJson();
        }
        JSONObject obj = new JSONObject();
        obj.put("statusCode", statusCode);
        obj.put("headers", new JSONObject(headers));
        obj.put("body", body);        
        return obj;
    }

    /**
     * Builds a flat string map so several responses can share one map, with the request id keeping
     * their keys apart. A body {"a":{"b":1}} under id r1 becomes r1.body.a.b -> 1.
     */
    public Map<String, String> getMapForJsonXResponse(String xRequestId) {
        if(this.error){
            return getErrorJsonMap(xRequestId);
        }
        Map<String, String> map = new HashMap<>();
        map.put(xRequestId+".statusCode", Integer.toString(statusCode));
        JSONObject h = new JSONObject(headers);
        Iterator<String> hKeys = h.keys();
        while(hKeys.hasNext()){
            String headerName = hKeys.next();
            String headerVal = h.getString(headerName);
            map.put(xRequestId+".headers."+headerName, headerVal);
        }
        try {
            // throws if the body is not a JSON object
            new JSONObject(body);
            Map<String, Object> flatMap = JsonFlattener.flattenAsMap(body);
            flatMap.entrySet().forEach(entry -> map.put(xRequestId+".body."+entry.getKey(),entry.getValue().toString()));
        }catch(JSONException jx){
            try{
                // throws if the body is not a JSON array either
                new JSONArray(body);
                Map<String, Object> flatMap = JsonFlattener.flattenAsMap(body);
                // Flattened keys of a top-level array begin with an index bracket such as
                // [0].name, so no dot is inserted after body.
                flatMap.entrySet().forEach(entry -> map.put(xRequestId+".body"+entry.getKey(),entry.getValue().toString())); 
            }catch(JSONException jx1){
                // Neither shape parsed, so this message replaces the whole body and no body.* keys
                // are added.
                map.put(xRequestId+".body","Could not parse json response.");
            }
        }
        return map;
    }

    /**
     * Unlike the map form, the parsed body is nested as a real JSON value, so clients receive
     * structure rather than an escaped string.
     */
    public JSONObject getJsonForJsonXResponse() {
        if(this.error){
            return getErrorJson();
        }
        JSONObject obj = new JSONObject();
        obj.put("statusCode", statusCode);
        obj.put("headers", new JSONObject(headers));       
        try{
            JSONObject bodyObject = new JSONObject(body);
            obj.put("body", bodyObject);
        }catch(JSONException jx){
            try{
                JSONArray bodyArray = new JSONArray(body);
                obj.put("body", bodyArray);
            }catch(JSONException jx1){
                obj.put("body","Could not parse json response.");
            }
        }
        return obj;
    }

    /**
     * The body stays a plain string here, so XML.toString escapes it as text instead of turning
     * JSON into elements.
     */
    public String getXmlForXmlXResponse() {
        if(this.error){
            return getErrorXml();
        }
        return XML.toString(getJsonForXmlXResponse());
    }

    public String getXmlForJsonXResponse(){
        if(this.error){
            return getErrorXml();
        }
        JSONObject obj = new JSONObject();
        obj.put("statusCode", statusCode);
        obj.put("headers", new JSONObject(headers));       
        try{
            JSONObject bodyObject = new JSONObject(body);
            obj.put("body", bodyObject);
        }catch(JSONException jx){
            try{
                JSONArray bodyArray = new JSONArray(body);
                JSONObject responseBody = new JSONObject();
                // An array placed directly under body would be written as repeated body elements.
                // Wrapping it under row gives one row element per item inside a single body
                // element.
                responseBody.put("row", bodyArray);
                obj.put("body", responseBody);
            }catch(JSONException jx1){
                obj.put("body","Could not parse json response.");
            }
        }
        return XML.toString(obj);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int sc) {
        this.statusCode = sc;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String b) {
        this.body = b;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> h) {
        this.headers = h;
    }

    /**
     * Writes into whatever map is current, so after setHeaders it mutates the caller's map, which
     * getHeaders also returns directly.
     */
    public void addHeader(String name, String value) {
        this.headers.put(name, value);
    }
}
