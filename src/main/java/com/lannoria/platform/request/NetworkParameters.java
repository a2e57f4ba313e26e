/*
 * Collects request parameters in insertion order and turns them into an
 * application/x-www-form-urlencoded string for AsyncZenRunner.
 */
package com.lannoria.platform.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request's parameters, sent URL-encoded.
 */
public class NetworkParameters {
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public void add(String key, String value) {
        // A repeated key replaces its value but keeps the position where it was first added.
        params.put(key, value);
    }

    public void addAll(NetworkParameters other) {
        params.putAll(other.params);
    }

    public String encode() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Null values are dropped rather than sent as empty: {a=1, b=null, c=x y} encodes
                // as a=1&c=x+y.
                if (entry.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // The Java platform always supports UTF-8, so this cannot happen in practice.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
