/*
 * Validates purchase data with a payment server and turns its JSON reply into a PaymentResponse.
 * validatePayments posts the data and signature as form fields "dat" and "sig", and executeRequest
 * sends the request and returns the parsed reply or null. The top-level "s" becomes the response
 * status, and each element of "o" becomes one PaymentTransactionResponse. Each instance keeps one
 * HTTP client and one JSON parser for all its calls.
 */
package com.obnomex.mobile.billing;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.obnomex.commons.mobile.utils.HttpClientFactory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class PaymentsService {
	private static final String BACKEND_CHARSET = "utf-8";
	private int defaultTimeout = 15000;
	/**
	 * Field initializers run in textual order, so defaultTimeout is already 15000 here; declared
	 * after this line, it would still be 0.
	 */
	private DefaultHttpClient client = HttpClientFactory.getHttpClient(defaultTimeout, defaultTimeout);
	private JsonParser jsonParser = new JsonParser();
	
	public PaymentResponse validatePayments(String url, String data, String signature) {
		PaymentResponse pmtResponse = new PaymentResponse();

		Log.i("billing", "validating payment response with server for data: " + data);
		long startTime = System.currentTimeMillis();
		try {
			HttpPost req = new HttpPost(url);

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("dat", data));
			nvps.add(new BasicNameValuePair("sig", signature));

			UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nvps, "UTF-8");
			req.setEntity(urlEncodedFormEntity);
			JsonObject response = executeRequest(req);
			Log.i("billing", "got server response " + response);

			// A null reply means a non-200 HTTP status or an error flag in the body, and is
			// reported as status -1.
			if (response == null) {
				pmtResponse.setStatusCode(-1);
			} else {				
				int statusCode = response.get("s").getAsInt();				
				pmtResponse.setStatusCode(statusCode);

				// "o" is read only when "s" is 0; a missing "o" or a missing field in an element
				// throws and ends in status -2.
				if (pmtResponse.isSuccessful()) {
					JsonArray transactionsArray = response.get("o").getAsJsonArray();
					for (JsonElement element : transactionsArray) {						
						JsonObject trxObj = element.getAsJsonObject();

						PaymentTransactionResponse ptr = new PaymentTransactionResponse();						
						ptr.setStatusCode(trxObj.get("s").getAsInt());
						ptr.setOrderId(trxObj.get("oi").getAsString());
						ptr.setProductId(trxObj.get("pi").getAsString());						
						// "tx" is read only for successful entries, so failed entries need not
						// carry it.
						if (ptr.isSuccessful()) {
							ptr.setTransactionId(trxObj.get("tx").getAsLong());
						}
						
						pmtResponse.addTransaction(ptr);
						
						Log.i("billing", "order " + ptr.getOrderId() + " is successful? " + ptr.isSuccessful());
					}
				}
			}
		} catch (Exception e) {
			// Any exception, including the RuntimeExceptions thrown by executeRequest, gives
			// status -2. Transactions added before the failure stay in the response.
			long totalTime = System.currentTimeMillis() - startTime;
			Log.e("pmts", "Error validating payment [" + totalTime + "ms] with server=[" + url + "], data=[" + data + "]", e);
			pmtResponse.setStatusCode(-2);
		}

		return pmtResponse;
	}
	
	protected JsonObject executeRequest(HttpUriRequest request) {
		JsonObject json = null;
		try {
			request.setHeader("Content-type", "application/x-www-form-urlencoded; charset=" + PaymentsService.BACKEND_CHARSET);
			Log.i("pmts", "Going to execute request: " + request.getMethod() + " " + request.getURI());
			
			HttpResponse response = client.execute(request);

			// we are only handling 200 responses
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}

			Reader reader = new InputStreamReader(response.getEntity().getContent(), PaymentsService.BACKEND_CHARSET);
			String resultStr = null;
			try {
				json = this.jsonParser.parse(reader).getAsJsonObject();
			
				// A body is rejected when "hadError" is true, when any "error" key exists, or when
				// "status" is present and not 0; a body without "status" is accepted.
				if ((json.has("hadError") && json.get("hadError").getAsBoolean())
					|| json.has("error")) {
					json = null;
				} else if (json.has("status") && (json.get("status").getAsInt() != 0)) {
					json = null;
				}
			} catch (JsonSyntaxException e) {
				try {
					// This only adds detail to the message; if reading fails, the failure is
					// ignored and resultStr stays null.
					resultStr = EntityUtils.toString(response.getEntity());
				} catch (Throwable t) {}				
				throw new RuntimeException("JsonSyntaxException. Bad JSON response" + resultStr);
			}
		} catch (ParseException e) {
			throw new RuntimeException("Parse exception. Bad http response", e);
		} catch (IOException e) {
			throw new RuntimeException("IO Exception. Cannot read http response", e);
		}

		return json;
	}
}
