/*
 * Holds a user's backend token and its expiration. The expiration is either set 90 minutes after
 * construction or parsed from a 14-digit timestamp string, and getExpirationFormatted writes it
 * back in the same form.
 */
package com.obnomex.shot.model.backend;

import com.obnomex.shot.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Session {

	/**
	 * The pattern carries year, month, day, hour, minute and second. It is used both
	 * to parse and to format.
	 */
	private static final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
	
	private long userId;
	private long vgnId;
	private String token;
	private Date expiration;
	
	public Session(long userId, long vgnId, String token){
		this.userId = userId;
		this.vgnId = vgnId;
		this.token = token;
		this.expiration = createDefaultExpiration();
	}
	
	/**
	 * If the date does not parse, the error is logged and expiration stays null, while the ids and
	 * token are still set.
	 */
	public Session(long userId, long vgnId, String token, String date){
		try {
			this.userId = userId;
			this.vgnId = vgnId;
			this.token = token;
			this.expiration = format.parse(date);
		} catch (ParseException e) {
			Logger.e("Invalid date " + date, e);
		}
	}
	
	public String getToken(){
		return token;
	}
	
	public long getUserId(){
		return userId;
	}
	
	public long getVgnId(){
		return vgnId;
	}
	
	public String getExpirationFormatted(){
		return new String(format.format(this.expiration));
	}
	
	/**
	 * True only once the current time is strictly after the expiration.
	 */
	public boolean isExpired(){
		return (new Date().after(expiration));
	}
	
	private Date createDefaultExpiration(){
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, 90);
		return cal.getTime();
	}
}
