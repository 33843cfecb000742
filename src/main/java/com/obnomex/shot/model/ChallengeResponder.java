/*
 * Holds one responder's result on a challenge: who answered, how many misses and whether the game
 * was won, plus an optional display name and image URL.
 */
package com.obnomex.shot.model;

public class ChallengeResponder {

    private String challengeId;
    private long responderId;
    private Integer misses;
    private boolean wonGame = false;
    private String name;
    private String imageUrl;

    public ChallengeResponder(String challengeId, long responderId, Integer misses, boolean won) {
        super();
        this.challengeId = challengeId;
        this.responderId = responderId;
        this.misses = misses;
        this.wonGame = won;
    }

    /**
     * The display fields are set after delegating, so they stay null when the four-argument
     * constructor is used; the setters can fill them later.
     */
    public ChallengeResponder(String challengeId, long responderId, Integer misses, boolean won,
    		String name, String imageUrl) {
    	this(challengeId, responderId, misses, won);
    	
    	this.name = name;
    	this.imageUrl = imageUrl;
    }

    public boolean isWonGame() {
        return wonGame;
    }

    public Integer getMisses() {
        return misses;
    }

    public String getChallengeId() {
        return challengeId;
    }

    public long getResponderId() {
        return responderId;
    }

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
