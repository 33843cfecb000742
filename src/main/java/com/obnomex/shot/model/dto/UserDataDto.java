package com.obnomex.shot.model.dto;

import com.obnomex.shot.model.UserStats;

import java.util.List;

/**
 * Reply of buyPack: the user's stats, suggested words and power-ups after the purchase. A part
 * missing from the reply stays null.
 */
public class UserDataDto {

	private UserStats stats;
	private List<SuggestedChallenge> suggestedChallenges;
	private List<PowerUpDTO> powerUps;

	public UserStats getStats() {
		return stats;
	}

	public List<SuggestedChallenge> getSuggestedChallenges() {
		return suggestedChallenges;
	}

	public List<PowerUpDTO> getPowerUps() {
		return powerUps;
	}
}
