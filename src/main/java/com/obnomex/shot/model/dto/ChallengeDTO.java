/*
 * Carries one challenge's data as a serializable record: identity, creator, hint and word,
 * timestamps, image links, counters, a type code, flags and a per-receiver status map. The short
 * constructors fill defaults for a new challenge, addReceiver grows the status map on demand, and
 * isPublic reads the type code.
 */
package com.obnomex.shot.model.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ChallengeDTO implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable across changes to the fields. Changing it
	 * makes previously serialized data unreadable.
	 */
	private static final long serialVersionUID = 5203843919550917051L;
	private String challengeId;
	private long creatorId;
	private String hint;
	private String word;
	private long createdOn;
	private int expiresOn;
	private long lastUpdate;
	private String imageId;
	private String imageUrl;
	private String thumbnailUrl;
	private Integer comments;
	private Integer likes;
	private String type;
	private boolean claimable;
	private boolean claimed;
	private boolean liked;
	/**
	 * The outer key is a receiver id. The inner map is null for a receiver added through
	 * addReceiver.
	 */
	private Map<Long, Map<String, Long>> status;

	public ChallengeDTO() {
	}

	/**
	 * Takes every field except claimable, which stays false until setClaimable is called.
	 */
	public ChallengeDTO(String challengeId, long creatorId, String hint, String word, long createdOn, int expiresOn, long lastUpdate, String imageId, String imageUrl,
			String thumbnailUrl, Integer comments, Integer likes, String type, boolean claimed, boolean liked, Map<Long, Map<String, Long>> status) {
		this.challengeId = challengeId;
		this.creatorId = creatorId;
		this.hint = hint;
		this.word = word;
		this.createdOn = createdOn;
		this.expiresOn = expiresOn;
		this.lastUpdate = lastUpdate;
		this.imageId = imageId;
		this.imageUrl = imageUrl;
		this.thumbnailUrl = thumbnailUrl;
		this.comments = comments;
		this.likes = likes;
		this.type = type;
		this.claimed = claimed;
		this.liked = liked;
		this.status = status;
	}

	/**
	 * Defaults for a new challenge: an empty id, expiresOn and lastUpdate -1, zero comments and
	 * likes, type "c" and no status map. Type "c" makes isPublic false.
	 */
	public ChallengeDTO(long creatorId, String hint, String word) {
		this("", creatorId, hint, word, 0, -1, -1, null, null, null, 0, 0, "c", false, false, null);
	}

	/**
	 * Same defaults as above, but the challenge id is null and the creator id is -1.
	 */
	public ChallengeDTO(String hint, String word) {
		this(null, -1, hint, word, 0, -1, -1, null, null, null, 0, 0, "c", false, false, null);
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

	public int getExpiresOn() {
		return expiresOn;
	}

	public void setExpiresOn(int expiresOn) {
		this.expiresOn = expiresOn;
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public Map<Long, Map<String, Long>> getStatus() {
		return status;
	}

	public void setStatus(Map<Long, Map<String, Long>> status) {
		this.status = status;
	}

	public boolean isClaimable() {
		return claimable;
	}

	public void setClaimable(boolean claimable) {
		this.claimable = claimable;
	}

	public boolean isClaimed() {
		return claimed;
	}

	public void setClaimed(boolean claimed) {
		this.claimed = claimed;
	}

	/**
	 * Creates the map on first use. Adding a receiver that is already present replaces its inner
	 * map with null.
	 */
	public void addReceiver(long receiverId) {
		if (status == null) {
			status = new HashMap<Long, Map<String, Long>>();
		}
		status.put(receiverId, null);
	}

	/**
	 * Comments and likes are boxed, so they are null whenever null was passed to the full
	 * constructor or a setter.
	 */
	public Integer getComments() {
		return comments;
	}

	public void setComments(Integer comments) {
		this.comments = comments;
	}

	public Integer getLikes() {
		return likes;
	}

	public void setLikes(Integer likes) {
		this.likes = likes;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isLiked() {
		return liked;
	}

	public void setLiked(boolean liked) {
		this.liked = liked;
	}
	
	/**
	 * Case-insensitive, so "p" and "P" both count as public; a null type gives false.
	 */
	public boolean isPublic() {
		return "p".equalsIgnoreCase(this.type);
	}
}
