package com.obnomex.shot.backend.impl;

import com.google.gson.Gson;
import com.obnomex.shot.exception.BackendServiceException;
import com.obnomex.shot.model.Challenge;
import com.obnomex.shot.model.dto.ChallengeDTO;
import com.obnomex.shot.model.dto.InitDto;
import com.obnomex.shot.model.dto.UserDataDto;
import com.obnomex.shot.network.GsonFactory;

import java.util.List;

/**
 * Mock for the backend manager is used to retrieve json and return it converted into obnomex objects or to perform actions to the backend.
 * 
 * @deprecated this class only returns fixed fake json data.
 * 
 */
@Deprecated
public class MockBackendManager {
	/*** Fake json of a submitted challenge **/
	private static final String CHALLENGE_SUBMITTED = "{\"challengeId\":1,\"createdOn\":\"180620121200\",\"creatorId\":1,\"expiresOn\":\"180720121200\",\"hint\":\"Hola mi nombre \",\"imageId\":\"10150857002026671\",\"imageUrl\":\"http://images.example/photo1_large.jpg\",\"lastUpdate\":\"180620121200\",\"status\":{\"1752\":{\"id\":1,\"m\":null}},\"thumbnailUrl\":\"http://images.example/photo1_thumb.jpg\",\"word\":\"HOLAND?\"}"; //$NON-NLS-1$

	/*** Init data, it contains a list of sent challenges, the friends using the app and a list of received challenges to be resolved **/
	private static final String INIT = "{\"sent\":[{\"challengeId\":1,\"createdOn\":\"180620121200\",\"creatorId\":1,\"expiresOn\":\"180720121200\",\"hint\":\"Hola mi nombre \",\"imageId\":\"10150857002026671\",\"imageUrl\":\"http://images.example/photo1_large.jpg\",\"lastUpdate\":\"180620121200\",\"status\":{\"1752\":{\"id\":1,\"m\":null}},\"thumbnailUrl\":\"http://images.example/photo1_thumb.jpg\",\"word\":\"HOLAND?\"},{\"challengeId\":2,\"createdOn\":\"180620121200\",\"creatorId\":1,\"expiresOn\":\"180720121200\",\"hint\":\"Que \",\"imageId\":\"10150857095146671\",\"imageUrl\":\"http://images.example/photo2_large.jpg\",\"lastUpdate\":\"180620121200\",\"status\":{\"1752\":{\"id\":2,\"m\":null}},\"thumbnailUrl\":\"http://images.example/photo2_thumb.jpg\",\"word\":\"HERNANDO\"},{\"challengeId\":3,\"createdOn\":\"180620121200\",\"creatorId\":1,\"expiresOn\":\"180720121200\",\"hint\":\".... \",\"imageId\":\"10150857201471671\",\"imageUrl\":\"http://images.example/photo3_large.jpg\",\"lastUpdate\":\"210620121200\",\"status\":{\"1752\":{\"id\":3,\"m\":null}},\"thumbnailUrl\":\"http://images.example/photo3_thumb.jpg\",\"word\":\"GATURRO\"}],\"status\":\"0\",\"r\":null,\"played\":[],\"userId\":1,\"friendsWithApp\":[{\"screenName\":\"Alex Sample\",\"thumbnailUrl\":\"https://avatars.example/user2/picture\",\"userId\":2,\"vgnId\":\"1752\"}],\"received\":[{\"challengeId\":4,\"createdOn\":\"210620121200\",\"creatorId\":2,\"expiresOn\":\"210720121200\",\"finished\":false,\"hint\":\"hhahaha\",\"invitationId\":4,\"lastUpdate\":\"210620121200\",\"misses\":0,\"thumbnailUrl\":\"http://images.example/photo4_thumb.jpg\",\"toUserId\":1,\"word\":\"MACUCAS\"}],\"checksum\":\"487a5a296456bf13ff3337fed28ce089\",\"randomWords\":[\"game\",\"laptop\",\"tree\"]}";//$NON-NLS-1$

	/**
	 * The fixed JSON strings are parsed with the instance from GsonFactory. A differently
	 * configured Gson could map their fields differently.
	 */
	private Gson gson = GsonFactory.createGson();

	/**
	 * Sends a new Challenge to the backend manager.
	 * 
	 * @param challenge
	 *            Challenge to be sent
	 * @param vgnSelectedUsers
	 *            list of selected users to send the challenge
	 * @param facebookSelectedUsers
	 *            array of strings with facebook information to send the challenge
	 * @param isPublic
	 *            set to either public or private state the challenge
	 * @return a fake submitted challenge parsed from fixed json.
	 * @throws BackendServiceException
	 */
	public ChallengeDTO submitChallenge(ChallengeDTO challenge, long[] vgnSelectedUsers, List<String> facebookSelectedUsers, boolean isPublic) throws BackendServiceException {
		// All four arguments are ignored. Each call parses the same constant into a new object, so
		// the result never reflects the challenge passed in, and callers can change it without
		// affecting later calls.
		return gson.fromJson(CHALLENGE_SUBMITTED, ChallengeDTO.class);
	}

	/**
	 * Request all data used in the init scene.
	 * 
	 * @param lastUpdate
	 *            the last update
	 * 
	 * @return the dto
	 * 
	 * @throws BackendServiceException
	 *             the backend service exception
	 */
	public InitDto requestInitData(String lastUpdate) throws BackendServiceException {
		// lastUpdate is ignored, so every call returns the full fixed set of sent, received and
		// friend data rather than only changes since that update.
		return gson.fromJson(INIT, InitDto.class);
	}

	/**
	 * Get a Challenge from the Backend Service.
	 * 
	 * @param id
	 *            the challenge id
	 * @param creatorId
	 *            creator id
	 * 
	 * @return the dto
	 * 
	 * @throws BackendServiceException
	 *             the backend service exception
	 */
	public ChallengeDTO getChallenge(long id, long creatorId) throws BackendServiceException {
		// The id and creatorId are ignored. This returns the same content as submitChallenge, with
		// challengeId 1 whatever id is requested.
		return gson.fromJson(CHALLENGE_SUBMITTED, ChallengeDTO.class);
	}

	/**
	 * Resolves a challenge; does nothing in this mock.
	 * 
	 * @param challenge
	 *            challenge to be resolved in the backend.
	 * @param misses
	 *            the amount of misses
	 * 
	 * @throws BackendServiceException
	 *             the backend service exception
	 */
	public void resolveChallenge(Challenge challenge, Integer misses) throws BackendServiceException {
	}

	/**
	 * Invalidate session.
	 * 
	 */
	public void invalidateSession() {
	}

	/**
	 * Claim coins.
	 * 
	 * @param challengeIds
	 *            the challenge ids
	 */
	public void claimCoins(long... challengeIds) {
	}

	/**
	 * packId is ignored and no exception is ever thrown, so purchase failure paths cannot be
	 * exercised through this mock.
	 */
	public UserDataDto buyPack(int packId) throws BackendServiceException {
		// A new, empty DTO is returned with default field values. The result is never null, but
		// holds none of the data a real purchase would.
		return new UserDataDto();
	}

}
