package com.obnomex.shot.model.dto;

/**
 * The short form of a public (daily) riddle: its id, word and thumbnail.
 */
public class PublicChallengeInfo {

	private String id;
	private String word;
	private String thumbnailUrl;

	public String getId() {
		return id;
	}

	public String getWord() {
		return word;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
}
