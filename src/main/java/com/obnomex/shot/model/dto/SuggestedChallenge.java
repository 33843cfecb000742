package com.obnomex.shot.model.dto;

import java.io.Serializable;

/**
 * A word with its hint that the backend suggests for a new riddle. Serializable so that it can be
 * kept in an activity's saved state.
 */
public class SuggestedChallenge implements Serializable {

	private static final long serialVersionUID = 3186401172495830521L;
	private String word;
	private String hint;

	public String getWord() {
		return word;
	}

	public String getHint() {
		return hint;
	}
}
