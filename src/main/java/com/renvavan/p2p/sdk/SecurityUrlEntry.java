/*
 * Abstract holder of an origin URL, a request method that defaults to GET, and a header map.
 * Subclasses supply genSecurityUrlByRule, which getSecurityUrl applies to the stored origin URL on
 * every call. toString turns the generated URL, the method and the headers into one JSON object
 * string. The setters and addHeaders return this, so calls can be chained.
 */
package com.renvavan.p2p.sdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SecurityUrlEntry {

    /**
     * Stays null after the no-argument constructor until setOriginUrl runs, and is passed to the
     * rule unchanged.
     */
    private String mOriginUrl;
    private String mRequestMethod = "GET";
    /**
     * A repeated key in addHeaders replaces the earlier value, and a HashMap keeps no insertion
     * order.
     */
    private HashMap<String, String> mHeaders;

    public SecurityUrlEntry() {
        mHeaders = new HashMap<>();
    }

    public SecurityUrlEntry(String url) {
        mHeaders = new HashMap<>();
        mOriginUrl = url;
    }

    public SecurityUrlEntry(String url, String method) {
        mHeaders = new HashMap<>();
        mOriginUrl = url;
        mRequestMethod = method;
    }

    public abstract String genSecurityUrlByRule(String originUrl);

    public SecurityUrlEntry setOriginUrl(String url) {
        mOriginUrl = url;
        return this;
    }

    public SecurityUrlEntry setMethod(String method) {
        mRequestMethod = method;
        return this;
    }

    public SecurityUrlEntry addHeaders(String key, String value) {
        mHeaders.put(key, value);
        return this;
    }

    public String getRequestMethod() {
        return mRequestMethod;
    }

    /**
     * Returns the live map rather than a copy, so caller edits change this entry and its toString
     * output.
     */
    public HashMap<String, String> getHeaders() {
        return mHeaders;
    }

    public String getSecurityUrl() {
        return genSecurityUrlByRule(mOriginUrl);
    }
    
    @Override
    public String toString() {
        try {
            JSONObject jsonObject = new JSONObject();
            // Calls getSecurityUrl twice, so the rule runs twice; a null result is written as "".
            jsonObject.put("url", getSecurityUrl() == null ? "" : getSecurityUrl());
            jsonObject.put("method", mRequestMethod);

            // For headers {k=v} this builds [{"key":"k","value":"v"}].
            JSONArray headers = new JSONArray();
            for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
                String headerKey = entry.getKey();
                String headerValue = entry.getValue();

                JSONObject object = new JSONObject();
                object.put("key", headerKey);
                object.put("value", headerValue);
                headers.put(object);
            }
            jsonObject.put("headers", headers);
            return jsonObject.toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }

}
