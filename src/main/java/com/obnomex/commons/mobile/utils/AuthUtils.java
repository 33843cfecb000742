package com.obnomex.commons.mobile.utils;

import com.obnomex.shot.utils.hex.Hex;

import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AuthUtils {
	
	private AuthUtils() {
		// hidden utility constructor
	}
	
	/**
	 * Generates an HMAC hash of the provided data using the provided key and the specified algorithm.
	 * @return a string containing a Hex value of the HMAC generated
	 * @throws RuntimeException if the HMAC could not be generated
	 */
	public static String calculate(String data, String key, Algorithm algorithm)
	{
		try
		{
			// The key is encoded with the platform default charset, while the data below is
			// encoded as UTF-8.
			SecretKeySpec signingKey =  new SecretKeySpec(key.getBytes(), algorithm.getAlgorithm());
			Mac mac = Mac.getInstance(algorithm.getAlgorithm());
			mac.init(signingKey);
			byte[] rawHmac = mac.doFinal(data.getBytes("UTF8"));
			return new String(Hex.encodeHex(rawHmac));
		}
		catch (Exception e)
		{
			// Any failure, including a null key or data or an unavailable algorithm, surfaces as
			// this unchecked exception.
			throw new RuntimeException("Failed to generate HMAC", e);
		}
	}
	
	public static String calculateHMACSHA256(Map<String,String> data, String hashKey) {
		String str = appendData(data);
		return calculate(str, hashKey, Algorithm.HMAC_SHA256);
	}
	
	public static String calculateHMACMD5(Map<String,String> data, String hashKey) {
		String str = appendData(data);
		return calculate(str, hashKey, Algorithm.HMAC_MD5);
	}
	
	/**
	 * <p>Sorts the provided Map by keys and simply appends the values next to each other.</p>
	 */
	protected static String appendData(Map<String, String> data) {
		// Keys are ordered naturally and left out of the result, with no separator: {b=2, a=1}
		// gives "12". A null key throws; a null value is appended as "null".
		Map<String, String> sortedData = new TreeMap<String, String>(data); // will sort the dataKeySet by key
		StringBuilder sb = new StringBuilder();
		for(String value : sortedData.values()) {
			sb.append(value);
		}
		
		return sb.toString();
	}
	
	
	public enum Algorithm {
		HMAC_SHA256("HmacSHA256"),
		HMAC_MD5("HmacMD5");
		
		private String algorithm;
		
		Algorithm(String algorithm)
		{
			this.algorithm = algorithm;
		}
		
		public String getAlgorithm()
		{
			return algorithm;
		}
	}

}
