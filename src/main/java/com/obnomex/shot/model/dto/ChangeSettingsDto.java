/*
 * Wraps a single list of SuggestedChallenge entries, which is null until set.
 */
package com.obnomex.shot.model.dto;

import java.util.List;

public class ChangeSettingsDto {

	private List<SuggestedChallenge> suggestedChallenges;

	public List<SuggestedChallenge> getSuggestedChallenges() {
		return suggestedChallenges;
	}

	public void setSuggestedChallenges(List<SuggestedChallenge> suggestedChallenges) {
		this.suggestedChallenges = suggestedChallenges;
	}
}
