/*
 * Holds four on/off game preferences as plain fields. Audio, notifications and image saving start
 * enabled, while challenge saving starts disabled, and the no-argument constructor keeps those
 * defaults.
 */
package com.obnomex.shot.model.config;

public class GameSettings {

	private boolean audioEnabled = true;
	private boolean notificationsEnabled = true;
	private boolean saveImagesEnabled = true;
	private boolean saveChallengesEnabled = false;

	public GameSettings(){
	}

	public boolean isSaveImagesEnabled() {
		return this.saveImagesEnabled;
	}

	public void setSaveImagesEnabled(boolean saveImagesEnabled) {
		this.saveImagesEnabled = saveImagesEnabled;
	}

	public boolean isAudioEnabled() {
		return audioEnabled;
	}

	public void setAudioEnabled(boolean audioActive) {
		this.audioEnabled = audioActive;
	}

	public boolean isNotificationsEnabled() {
		return notificationsEnabled;
	}

	public void setNotificationsEnabled(boolean notificationsActive) {
		this.notificationsEnabled = notificationsActive;
	}

	public boolean isSaveChallengesEnabled() {
		return this.saveChallengesEnabled;
	}

	public void setSaveChallengesEnabled(boolean saveChallengesEnabled) {
		this.saveChallengesEnabled = saveChallengesEnabled;
	}
}
