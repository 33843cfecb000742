/*
 * Wraps the favourite challenges as one list of challenge records, which is null until set.
 */
package com.obnomex.shot.model.dto;

import java.util.List;

public class GetFavouritesChallengesDto {

	private List<ChallengeDTO> favourites;

	public List<ChallengeDTO> getFavourites() {
		return favourites;
	}

	public void setFavourites(List<ChallengeDTO> favourites) {
		this.favourites = favourites;
	}
}
