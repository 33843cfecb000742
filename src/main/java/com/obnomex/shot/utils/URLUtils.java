package com.obnomex.shot.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class URLUtils {

    private URLUtils() {
    }

    /**
     * Appends "name=value" to the query of url, both UTF-8 encoded, after "?" for the first
     * parameter and "&" for the rest. A null value is sent empty.
     */
    public static void addParameter(StringBuffer url, String name, String value)
            throws UnsupportedEncodingException {
        url.append(url.indexOf("?") < 0 ? '?' : '&');
        url.append(URLEncoder.encode(name, "UTF-8"));
        url.append('=');
        url.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
    }
}
