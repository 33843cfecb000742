/*
 * Holds one user's identifiers, display data, language and last activity time as mutable fields,
 * and derives a picture URL and a first name from them.
 */
package com.obnomex.shot.model;

import com.obnomex.shot.utils.Constants;

public class UserInfo {

	private String fbId;
	private long vgnId;
	private String thumbnail;
	private String name;
	private long userId;
	private Language language;
	
	private long lastActivity;
	
	/**
	 * Fills the numeric fields with defaults: vgnId -1, userId 0 and lastActivity 0.
	 */
	public UserInfo(String fbId, String thumbnail, String name, Language language){
		this(fbId, -1, 0, thumbnail, name, language, 0);
	}
	
	public UserInfo(String fbId, long vgnId, long userId, String thumbnail, String name, Language language, long lastActivity){
		this.fbId = fbId;
		this.vgnId = vgnId;
		this.userId = userId;
		this.thumbnail = thumbnail;
		this.name = name;
		this.language = language;
		this.lastActivity = lastActivity;
	}

	public String getFbId() {
		return fbId;
	}

	public void setFbId(String fbId) {
		this.fbId = fbId;
	}

	public long getVgnId() {
		return vgnId;
	}

	public void setVgnId(long vgnId) {
		this.vgnId = vgnId;
	}

	public String getThumbnail() {
		return thumbnail;
	}
	
	/**
	 * Built from the base URL constant and fbId rather than the stored thumbnail, so it follows
	 * fbId. A null fbId puts the text "null" into the URL.
	 */
	public String getGraphThumbnail() {
		return Constants.FACEBOOK_GRAPH_BASE_URL + fbId + "/picture";
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	/**
	 * Splits on single spaces and keeps the first piece: "Ana Maria" gives "Ana" and a null name
	 * gives "". A name that starts with a space also gives "", because its first piece is empty.
	 */
	public String getShortName() {
		String result = "";
		
		if(name != null ) {
			result = name.split(" ")[0];
		}
		
		return result;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}
	
	public Language getLanguage() {
		return language;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getLastActivity() {
		return lastActivity;
	}

	public void setLastActivity(long lastActivity) {
		this.lastActivity = lastActivity;
	}
}
