/*
 * Groups a user's challenges into three lists: played and received hold per-receiver invitation
 * records, while sent holds full challenge records. Each list is null until set.
 */
package com.obnomex.shot.model.dto;

import java.util.List;

public class ChallengesDataDto {
	
	private List<ChallengeInvitationDTO> played;
	private List<ChallengeDTO> sent;
	private List<ChallengeInvitationDTO> received;
	
	public List<ChallengeInvitationDTO> getPlayed() {
		return played;
	}

	public void setPlayed(List<ChallengeInvitationDTO> played) {
		this.played = played;
	}
	
	public List<ChallengeDTO> getSent() {
		return sent;
	}

	public void setSent(List<ChallengeDTO> sent) {
		this.sent = sent;
	}
	
	public List<ChallengeInvitationDTO> getReceived() {
		return received;
	}

	public void setReceived(List<ChallengeInvitationDTO> received) {
		this.received = received;
	}
}
