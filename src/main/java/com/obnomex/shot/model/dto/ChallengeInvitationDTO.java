/*
 * Records one receiver's copy of a challenge. It repeats the challenge's id, creator, hint, word,
 * thumbnail, timestamps and liked flag, and adds an invitation id, the receiving user, a miss
 * count and finished and won flags. With no declared constructor, a new instance starts with zero
 * numbers, false flags and null strings until its setters fill it.
 */
package com.obnomex.shot.model.dto;

public class ChallengeInvitationDTO {

	private long invitationId;
	private String challengeId;
	private long creatorId;
	private long toUserId;
	private String hint;
	private String word;
	private int misses;
	private boolean finished;
	private String thumbnailUrl;
	/**
	 * expiresOn is an int while createdOn and lastUpdate are longs, matching the field types in
	 * ChallengeDTO.
	 */
	private int expiresOn;
	private long createdOn;
	private long lastUpdate;
	private boolean liked;
	/**
	 * Kept separate from finished; nothing in the class ties the two flags together.
	 */
	private boolean won;

	public long getInvitationId() {
		return invitationId;
	}

	public void setInvitationId(long invitationId) {
		this.invitationId = invitationId;
	}

	public String getChallengeId() {
		return challengeId;
	}

	public void setChallengeId(String challengeId) {
		this.challengeId = challengeId;
	}

	public long getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(long creatorId) {
		this.creatorId = creatorId;
	}

	public long getToUserId() {
		return toUserId;
	}

	public void setToUserId(long toUserId) {
		this.toUserId = toUserId;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public int getMisses() {
		return misses;
	}

	public void setMisses(int misses) {
		this.misses = misses;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public int getExpiresOn() {
		return expiresOn;
	}

	public void setExpiresOn(int expiresOn) {
		this.expiresOn = expiresOn;
	}

	public long getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(long createdOn) {
		this.createdOn = createdOn;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public boolean isLiked() {
		return liked;
	}

	public boolean isWon() {
		return won;
	}

	public void setLiked(boolean liked) {
		this.liked = liked;
	}

	public void setWon(boolean won) {
		this.won = won;
	}
}
