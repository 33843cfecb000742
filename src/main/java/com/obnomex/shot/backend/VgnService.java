/*
 * Declares conversion of social ids to VGN ids, from a comma separated string or a collection,
 * lookup of cached VGN social users by one id or a list, and a cache update for a user.
 */
package com.obnomex.shot.backend;

import com.obnomex.shot.exception.BackendServiceException;
import com.obnomex.shot.model.UserInfo;
import com.obnomex.shot.model.dto.VgnSocialUser;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface VgnService {
	Map<String, String> toVgnIds(String csvSocialIds)
			throws BackendServiceException;

	void updateVgnCache(UserInfo me);

	Map<String, String> toVgnIds(Collection<String> socialIdPairs)
			throws BackendServiceException;

	Map<Long, VgnSocialUser> getVgnSocialUser(List<Long> vgnIds)
			throws BackendServiceException;

	VgnSocialUser getVgnSocialUser(Long vgnId) throws BackendServiceException;
}
