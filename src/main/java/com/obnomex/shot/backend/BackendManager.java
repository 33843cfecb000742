/*
 * Declares the backend calls the game makes for rewards, challenges, coin packs, game data,
 * ranking, settings, the session and push registration. Every method except invalidateSession and
 * checkChallengeAsync declares BackendServiceException, so callers of the others must handle it.
 */
package com.obnomex.shot.backend;

import com.obnomex.shot.backend.impl.RestCommandBuilder;
import com.obnomex.shot.exception.BackendServiceException;
import com.obnomex.shot.model.Challenge;
import com.obnomex.shot.model.Language;
import com.obnomex.shot.model.UserStats;
import com.obnomex.shot.model.dto.ChallengeDTO;
import com.obnomex.shot.model.dto.ChallengesDataDto;
import com.obnomex.shot.model.dto.ChangeSettingsDto;
import com.obnomex.shot.model.dto.GameDataDto;
import com.obnomex.shot.model.dto.GetPublicChallengesDto;
import com.obnomex.shot.model.dto.RankingDto;
import com.obnomex.shot.model.dto.ResolveChallengeDto;
import com.obnomex.shot.model.dto.UserDataDto;

import java.util.List;

public interface BackendManager {
	/**
	 * Differs from the next overload only in also taking a RestCommandBuilder command type.
	 */
	UserStats giveReward(int rewardId, RestCommandBuilder.RestCommandType type) throws BackendServiceException;

	UserStats giveReward(int rewardId) throws BackendServiceException;

	ResolveChallengeDto resolveChallenge(Challenge challenge, Integer misses,
			List<Integer> powerups) throws BackendServiceException;

	UserDataDto buyPack(int packId) throws BackendServiceException;
	
	GetPublicChallengesDto getPublicChallenges() throws BackendServiceException;
	
	void commentChallenge(String challengeId) throws BackendServiceException;
	
	void likeChallenge(Challenge challenge) throws BackendServiceException;

	/**
	 * Recipients come as two CSV strings, one of VGN users and one of Facebook users.
	 * shareChallenge takes the same arguments except isPublic.
	 */
	ChallengeDTO submitChallenge(ChallengeDTO challenge, String vgnSelectedUsersCsv,
			String facebookSelectedUsersCsv, int customId, boolean isPublic, boolean hidden)
			throws BackendServiceException;

	ChallengeDTO shareChallenge(ChallengeDTO challenge, String vgnSelectedUsersCsv,
			String facebookSelectedUsersCsv, int customId, boolean hidden)
			throws BackendServiceException;

	GameDataDto loadGameData() throws BackendServiceException;

	ChallengeDTO getChallenge(String challengeId) throws BackendServiceException;

	/**
	 * Takes any number of item ids as varargs, including none.
	 */
	int claimCoins(String... itemIds) throws BackendServiceException;

	ChallengesDataDto refreshChallenges() throws BackendServiceException;

	void wakeUpFriends(Challenge challenge) throws BackendServiceException;

	List<ChallengeDTO> getFavouritesChallenges()
			throws BackendServiceException;

	RankingDto getRanking() throws BackendServiceException;

	ChangeSettingsDto updateSettings(Language language) throws BackendServiceException;

	void invalidateSession();
	

	/**
	 * Declares no checked exception, so a failure cannot reach the caller as
	 * BackendServiceException.
	 */
	void checkChallengeAsync(String challengeId);

	void registerPush(String token) throws BackendServiceException;

	void unregisterPush() throws BackendServiceException;
}
