/*
 * Builds Apache HttpClient requests for the backend. Callers add named string parameters, then
 * build adds a random value and an HMAC-MD5 checksum over all parameters and produces a GET, PUT,
 * POST or DELETE request. POST parameters go into a UTF-8 form body; the other methods append them
 * to the URL.
 */
package com.obnomex.shot.backend.impl;

import com.obnomex.commons.mobile.utils.AuthUtils;
import com.obnomex.shot.exception.BackendServiceException;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.URLUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

public class RestCommandBuilder {

    private static final String TAG = "RestCommandBuilder";
    /**
     * Key for the HMAC-MD5 checksum computed over the request parameters.
     */
    private static final String CHECKSUM_KEY = "YOUR_CHECKSUM_KEY";
    private static final String RANDOM_PARAM = "r";
    private static final String CHECKSUM_PARAM = "checksum";
    /**
     * One generator shared by all builders, used for the r parameter.
     */
    private static final Random random = new Random();

    /**
     * Mutable, so that non-POST builds can append query parameters in place.
     */
    private StringBuffer url;
    /**
     * Keyed by name, so adding the same name twice keeps the last value; HashMap keeps no order,
     * so the parameters go out in no fixed order.
     */
    private Map<String, String> params;
    private RestCommandType type;

    public RestCommandBuilder(String url, RestCommandType type) {
        this.type = type;
        this.url = new StringBuffer(url);
        params = new HashMap<String, String>();
    }

    public RestCommandBuilder addParam(String name, String value) {
        params.put(name, value);
        return this;
    }

    /**
     * The r parameter is added before the checksum so the checksum covers it. The checksum is
     * computed before its own entry exists, so it signs every other parameter.
     */
    public HttpUriRequest build() throws BackendServiceException {
        try {
            addRandomParam();
            addChecksum();

            HttpUriRequest uriRequest = null;
            // parameter values may hold access tokens, so only their names are logged
            Logger.v(TAG, "Building " + type + " command with params " + params.keySet().toString());
            if (type == RestCommandType.POST) {
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    nvps.add(new BasicNameValuePair(param.getKey(), param
                            .getValue()));
                }
                UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(
                        nvps, "UTF-8");
                HttpPost postRequest = new HttpPost(url.toString());
                postRequest.setEntity(urlEncodedFormEntity);
                uriRequest = postRequest;
            }
            else {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    URLUtils.addParameter(url, param.getKey(), param.getValue());
                }
                // POST is handled above, so this switch covers only GET, PUT and DELETE.
                switch (type) {
                case GET:
                    uriRequest = new HttpGet(url.toString());
                    break;
                case PUT:
                    uriRequest = new HttpPut(url.toString());
                    break;
                case DELETE:
                    uriRequest = new HttpDelete(url.toString());
                    break;
                }
            }

            return uriRequest;
        } catch (UnsupportedEncodingException e) {
            throw new BackendServiceException("Bad encoding", e);
        }
    }

    private void addChecksum() {
        String mac = AuthUtils.calculateHMACMD5(params, CHECKSUM_KEY);
        params.put(CHECKSUM_PARAM, mac);
    }

    private void addRandomParam() {
        // nextInt can be negative, for example -12345, which is sent as that decimal text.
        params.put(RANDOM_PARAM, String.valueOf(random.nextInt()));
    }

    public enum RestCommandType {
        GET, PUT, POST, DELETE
    }

}
