/*
 * Sends HTTP requests for backend commands and returns the response body as a Gson JsonObject.
 * executeRequest checks connectivity first, then runs the request on the helper's client and
 * requires status 200. It then parses the body and, when asked, inspects error fields in the JSON.
 * Each failure it detects records a tracker event labelled "command|reason" through getTrackLabel
 * and is then thrown as a BackendServiceException.
 */
package com.obnomex.shot.backend.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.obnomex.commons.mobile.utils.HttpClientFactory;
import com.obnomex.shot.R;
import com.obnomex.shot.exception.BackendServiceException;
import com.obnomex.shot.tracking.Tracker;
import com.obnomex.shot.utils.Logger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class RestHelper {
    private ConnectivityManager connectivityManager;
    /**
     * The client is obtained once per helper and reused for every request this instance executes.
     */
    private DefaultHttpClient client = HttpClientFactory.getHttpClient();
    private JsonParser jsonParser = new JsonParser();
    private Tracker tracker;

	public RestHelper(Context context) {
		connectivityManager = (ConnectivityManager) context.
				getSystemService(Context.CONNECTIVITY_SERVICE);
		tracker = Tracker.getInstance(context);
	}
	
	/**
	 * Returns false both when there is no active network at all and when the active one is not
	 * connected.
	 */
	public boolean isConnected() {
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnected()) ;
	}
	
	/**
	 * With checkErrors set, a body such as {"status":"3"} is tracked as "cmd|BACKEND_ERROR_3" and
	 * thrown, while {"status":"0"} with no error fields is returned. Callers must handle
	 * BackendServiceException for offline, non-200, unreadable and error responses.
	 */
	public JsonObject executeRequest(HttpUriRequest request, String commandName, boolean checkErrors) throws BackendServiceException {
		if (!isConnected()) {
			String message = "No internet connection";
			Logger.w(message);
			tracker.trackEvent(R.string.error_event, R.string.error_backend_action, getTrackLabel(commandName, "NO_CONNECTION"));
			throw new BackendServiceException(message);
		}
		Logger.i("Going to execute request: " + request.getMethod() + " " + request.getURI());
		HttpResponse response;
		Reader reader;
		try {
			// setHeader replaces any Content-type the caller already put on the request.
			request.setHeader("Content-type", "application/x-www-form-urlencoded; charset=utf-8");
			response = client.execute(request);
			int httpStatus = response.getStatusLine().getStatusCode();
			if (httpStatus != HttpStatus.SC_OK) {
				tracker.trackEvent(R.string.error_event, R.string.error_backend_action , getTrackLabel(commandName,"STATUS_ERROR_"+httpStatus));
				// The unread body is consumed before throwing so the connection is released rather
				// than left holding the response.
				response.getEntity().consumeContent();
				throw new BackendServiceException("HTTP Status error. HTTP STATUS CODE: " + httpStatus);
			}
			// The body is decoded as UTF-8; this reader is closed in the finally block below, on
			// success and failure alike.
			reader = new InputStreamReader(response.getEntity().getContent(), "UTF-8");
		} catch (ParseException e) {
			tracker.trackEvent(R.string.error_event, R.string.error_backend_action , getTrackLabel(commandName,"RESPONSE_PARSE_ERROR"));
			throw new BackendServiceException("Parse exception. Bad http response");
		} catch (IOException e) {
			tracker.trackEvent(R.string.error_event, R.string.error_backend_action , getTrackLabel(commandName,"IO_EXCEPTION"));
			throw new BackendServiceException("IO Exception. Cannot read http response");
		}

		String responseString = null;
		try {
			JsonObject json = jsonParser.parse(reader).getAsJsonObject();
			if (checkErrors) {
    			boolean statusError;
    			// Status is compared as a string, so "0" means success and any other value is an
    			// error; a body without "status" is not an error on this check alone.
    			if (json.has("status") && !"0".equalsIgnoreCase(json.get("status").getAsString())) {
    		        statusError = true;
    		    } else {
    		        statusError = false;
    		    }
    			// && binds tighter than ||, so this reads: hadError is true, or an "error" key
    			// exists with any value, or the status check failed.
    			if (json.has("hadError") && json.get("hadError").getAsBoolean() || json.has("error") || statusError) {
    				// "-1" marks errors that come from hadError or error rather than from a status
    				// code.
    				String s = statusError ? json.get("status").getAsString() : "-1";
                    tracker.trackEvent(R.string.error_event, R.string.error_backend_action , getTrackLabel(commandName, "BACKEND_ERROR_"+s));
    				throw new BackendServiceException("Error response: " + json);
    			}
			}
			Logger.i("Request successful");
			
			return json;

		} catch (JsonSyntaxException e) {			
			try {
				// The parser has already read from the entity, so this may get little or nothing;
				// any failure is ignored and responseString may stay null.
				responseString = EntityUtils.toString(response.getEntity());
			} catch (Throwable t) { }
			tracker.trackEvent(R.string.error_event, R.string.error_backend_action , getTrackLabel(commandName, "JSON_SYNTAX"));
			throw new BackendServiceException("JsonSyntaxException. Bad JSON response" + responseString);
		} finally {
			// Closing the body releases the connection to the pool.
			try {
				reader.close();
			} catch (IOException e) { }
		}
	}

    /**
     * Same as the three-argument form with checkErrors set to true.
     */
    public JsonObject executeRequest(HttpUriRequest request, String commandName) throws BackendServiceException {
        return this.executeRequest(request, commandName, true);
    }
	
	/**
	 * For example ("login", "IO_EXCEPTION") gives "login|IO_EXCEPTION".
	 */
	public String getTrackLabel(String commandName, String error) {
		return commandName + "|" + error;
	}
}
