package com.obnomex.shot.model.dto;

/**
 * The user's settings as the backend keeps them: language code and time of last activity.
 */
public class UserInfoDto {

	private String language;
	private long lastActivity;

	public String getLanguage() {
		return language;
	}

	public long getLastActivity() {
		return lastActivity;
	}
}
