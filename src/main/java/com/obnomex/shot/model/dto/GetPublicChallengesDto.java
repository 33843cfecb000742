/*
 * Pairs a list of public challenge entries with a map from string keys to Boolean values for
 * resolved daily challenges. Both stay null until their setters run.
 */
package com.obnomex.shot.model.dto;

import java.util.List;
import java.util.Map;

public class GetPublicChallengesDto {

	private List<PublicChallengeInfo> publicChallenges;
	private Map<String, Boolean> resolvedDailyChallenges;
	
	public List<PublicChallengeInfo> getPublicChallenges() {
		return publicChallenges;
	}

	public void setPublicChallenges(List<PublicChallengeInfo> publicChallenges) {
		this.publicChallenges = publicChallenges;
	}

	public void setResolvedDailyChallenges(Map<String, Boolean> resolvedDailyChallenges) {
		this.resolvedDailyChallenges = resolvedDailyChallenges;
		
	}
	
	public Map<String, Boolean> getResolvedDailyChallenges() {
		return resolvedDailyChallenges;
	}
}
