package com.obnomex.shot.model.dto;

import com.obnomex.shot.model.UserStats;

import java.util.Map;

/**
 * Reply of resolve: the user's stats after the riddle and the server's view of the daily riddles
 * the user has resolved, keyed by challenge id (true = won).
 */
public class ResolveChallengeDto {

	private UserStats stats;
	private Map<String, Boolean> resolvedDailyChallenges;

	public UserStats getStats() {
		return stats;
	}

	public Map<String, Boolean> getResolvedDailyChallenges() {
		return resolvedDailyChallenges;
	}
}
