package com.ralnodor.stub;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Backend stand-in: one parsed request. Parameters are the query string and the form body together (BACKEND.md
 * §0: the body is parsed as a form whatever its Content-Type; `key` or `key=` gives ""); a missing one reads "".
 */
public final class Request {
    public final String method;
    public final String host;
    public final String path;
    public final boolean https;
    public final Map<String, String> params;
    public final Map<String, String> cookies;
    final Backend backend;
    /** The cookie session's id when this request created it (Backend then sends the cookie). */
    String newSessionId;

    Request(Backend backend, String method, String host, String path, boolean https, String query, String body,
            String cookieHeader) {
        this.backend = backend;
        this.method = method;
        this.host = host;
        this.path = path;
        this.https = https;
        this.params = new HashMap<>();
        parseForm(query, params);
        parseForm(body, params);
        this.cookies = new HashMap<>();
        if (cookieHeader != null) {
            for (String part : cookieHeader.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
            }
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(key), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s; // query strings are not URL-encoded (String.format): keep the text as it came
        }
    }

    /** The parameter, "" when missing. */
    public String param(String key) {
        String v = params.get(key);
        return v == null ? "" : v;
    }

    public boolean has(String key) {
        return params.containsKey(key);
    }

    /** The parameter as an int, or def when missing or not a number. */
    public int intParam(String key, int def) {
        try {
            return Integer.parseInt(param(key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The user behind the access_token parameter, or null (unknown or expired token). */
    public Store.User user() {
        return backend.store.userByToken(param("access_token"));
    }

    /** The cookie session (BACKEND.md §5): created on first use, its cookie sent with the reply. */
    public Map<String, Object> session() {
        return backend.session(this);
    }
}
