/*
 * Lazily builds a single shared DefaultHttpClient and hands the same instance to every later
 * caller, with both accessors synchronized on the class. A first client is built only to obtain
 * its parameters and scheme registry, then replaced by one backed by a
 * ThreadSafeClientConnManager.
 */
package com.obnomex.commons.mobile.utils;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 
 *	Note that you should <b>NOT</b> use the close() method of this
 *	HttpClient.
 */
public class HttpClientFactory {
	
	private static final int DEFAULT_TIMEOUT_MILLIS = 10000;
	private static final Object HTTP_USER_AGENT = "Android";
	private static DefaultHttpClient client;

	public synchronized static DefaultHttpClient getHttpClient() {
		// Uses 10000 ms for both the connect and socket timeouts.
		return getHttpClient(DEFAULT_TIMEOUT_MILLIS, DEFAULT_TIMEOUT_MILLIS);
	}
	
	public synchronized static DefaultHttpClient getHttpClient(int connectionTimeout, int socketTimeout) {
		// Only the first call configures the client, so timeouts passed on later calls are
		// ignored.
		if (client == null) {
			HttpParams myParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(myParams, connectionTimeout);
			HttpConnectionParams.setSoTimeout(myParams, socketTimeout);
			
			// Limit the number of connections per route
			myParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRoute() {
				@Override
				public int getMaxForRoute(HttpRoute hostRouter) {
					// Each route gets at most 5 pooled connections.
					return 5;
				}
			});
			// The connection timeout is also reused as the wait for a free pooled connection.
			myParams.setLongParameter(ConnManagerPNames.TIMEOUT, connectionTimeout);
			
			// Default http client
			client = new DefaultHttpClient(myParams);
			
			// Override some default settings
			ClientConnectionManager mgr = client.getConnectionManager();
			HttpParams params = client.getParams();
			client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, HTTP_USER_AGENT);
			// The new client shares the params object, so the user agent set above carries over.
			client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
		}
		return client;
	}
}
