/*
 * Lists the ways a new challenge can be started, each with a numeric analytics id, plus helpers
 * that look up a mode by ordinal and identify the two share modes.
 */
package com.obnomex.shot.activities.impl;

public enum NewChallengeMode {
	FREESTYLE(1), RANDOM_WORD(2), SHARE_RECEIVED(3), SHARE_PUBLIC(4);
	
	private int analyticsId;

	private NewChallengeMode(int analyticsId) {
		this.analyticsId = analyticsId;
	}
	
	public static NewChallengeMode fromOrdinal(int ordinal) {
		NewChallengeMode[] modes = NewChallengeMode.values();
		// An out-of-range ordinal returns null rather than throwing.
		if(ordinal >= 0 && ordinal < modes.length) {
			return modes[ordinal];
		}
		return null;
	}

	public String getAnalyticsId() {
		return String.valueOf(analyticsId);
	}
	
	public static boolean isShare(NewChallengeMode mode) {
		return (mode == SHARE_RECEIVED || mode == SHARE_PUBLIC);
	}
}
