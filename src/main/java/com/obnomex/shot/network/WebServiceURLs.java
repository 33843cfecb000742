/*
 * Builds the relative request paths of a versioned web service, all starting with "ws/v1". Most
 * getters append the session suffix ";sk=" plus SK when SK is set, and the per-challenge ones then
 * swap in the challenge id. SK is shared mutable static state read at each call, so it must be
 * assigned before building URLs that should carry it, and a URL built earlier keeps its old
 * suffix.
 */
package com.obnomex.shot.network;

public abstract class WebServiceURLs {

	// URL parts
	private static final String VERSION = "v1";
	private static final String BASE = "ws/";
	private static final String SK_SUFFIX = ";sk=";

	/**
	 * Public and non-final, so any code can change it; while it is null, getSkSuffix returns an
	 * empty string and URLs carry no session part.
	 */
	public static String SK = null;

	// REST methods URLs
	private static final String SUBMIT_CHALLENGE = BASE + VERSION + "/challenge";
	private static final String PUSH_REGISTRATION = BASE + VERSION + "/mobile/registration/android";
	private static final String GET_VAT = BASE + VERSION + "/connect";
	private static final String CHALLENGE_DATA = BASE + VERSION + "/challenge" ;
	private static final String UPDATE_SETTINGS = BASE + VERSION + "/settings" ;
	private static final String WAKE_UP_FRIENDS = BASE + VERSION + "/challenge/{challengeId}/wakeUp";
	private static final String CHALLENGE_CLAIM = BASE + VERSION + "/claim";
	private static final String BUY_PACK = BASE + VERSION + "/buyPack";
	private static final String CHALLENGE_COMMENT = BASE + VERSION + "/challenge/{challengeId}/comment";
	private static final String CHALLENGE_LIKE = BASE + VERSION + "/challenge/{challengeId}/like";
	private static final String SHARE_CHALLENGE = BASE + VERSION + "/challenge/{challengeId}/share";
	/**
	 * Used with String.replace, which matches this text literally, not as a pattern, and replaces
	 * every occurrence.
	 */
	private static final String CHALLENGE_REGEX = "{challengeId}";
	private static final String CHALLENGES_UPDATES = BASE + VERSION + "/challenges";
	private static final String CHALLENGE_RESOLVE = BASE + VERSION + "/challenge/{challengeId}/resolve";
	private static final String GIVE_REWARD = BASE + VERSION + "/reward/";
	private static final String GET_RANKING = BASE + VERSION + "/ranking";
	private static final String GET_FAVOURITES = BASE + VERSION + "/challenges/favorite";
	private static final String GET_PUBLIC = BASE + VERSION + "/challenges/public";
	private static final String CHECK_CHALLENGE = BASE + VERSION + "/challenge/{challengeId}/check";

	public static String getSubmitChallengeUrl() {
		return SUBMIT_CHALLENGE + getSkSuffix();
	}

	/**
	 * With SK set to "abc" this returns ";sk=abc"; with SK null it returns "", so the path ends at
	 * the resource name.
	 */
	private static String getSkSuffix() {
		return SK != null ? SK_SUFFIX + SK : "";
	}

	public static String getShareChallengeUrl(String challengeId) {
		// The suffix is appended before the id is swapped in, so with SK "abc" and id "42" the
		// result is "ws/v1/challenge/42/share;sk=abc".
		return (SHARE_CHALLENGE + getSkSuffix()).replace(CHALLENGE_REGEX, challengeId);
	}

	public static String getVatUrl() {
		return GET_VAT + getSkSuffix();
	}

	public static String getChallengeUrl(String challengeId) {
		// Unlike the template-based getters, the id is concatenated directly: id "42" with SK null
		// gives "ws/v1/challenge/42".
		return CHALLENGE_DATA + "/" + challengeId + getSkSuffix();
	}

	public static String getResolveChallengeUrl(String challengeId) {
		return (CHALLENGE_RESOLVE + getSkSuffix()).replace(CHALLENGE_REGEX, challengeId);
	}

	public static String getChallengeClaimUrl() {
		return CHALLENGE_CLAIM + getSkSuffix();
	}

	/**
	 * The pack id is appended as a path segment before the suffix, so pack 7 with SK "abc" gives
	 * "ws/v1/buyPack/7;sk=abc".
	 */
	public static String getBuyPackUrl(int packId) {
		return BUY_PACK + "/" + packId + getSkSuffix();
	}

	public static String getCommentChallengeUrl(String challengeId) {
		return (CHALLENGE_COMMENT + getSkSuffix()).replace(CHALLENGE_REGEX, challengeId);
	}

	public static String getLikeChallengeUrl(String challengeId) {
		return (CHALLENGE_LIKE + getSkSuffix()).replace(CHALLENGE_REGEX, challengeId);
	}
	
	public static String getUpdateChallengesUrl(){
	   return CHALLENGES_UPDATES + getSkSuffix();
	}

	public static String getPushRegistrationUrl() {
		return PUSH_REGISTRATION + getSkSuffix();
	}

	public static String getUpdateSettingsUrl() {
		return UPDATE_SETTINGS + getSkSuffix();
	}
	
	public static String getRankingUrl() {
		return GET_RANKING + getSkSuffix();
	}
	
   /**
    * Follows the same order as the other template getters: id "42" with SK "abc" gives
    * "ws/v1/challenge/42/wakeUp;sk=abc".
    */
   public static String getWakeUpChallengeUrl(String challengeId) {
      return (WAKE_UP_FRIENDS + getSkSuffix()).replace(CHALLENGE_REGEX, challengeId);
   }

   public static String getFavouritesChallengesUrl() {
      return GET_FAVOURITES + getSkSuffix();
   }
   
   public static String getPublicChallengesUrl() {
      return GET_PUBLIC + getSkSuffix();
   }

   /**
    * Appends the level directly after the trailing slash of the base path and never adds the sk
    * suffix: level 3 gives "ws/v1/reward/3" whatever SK holds.
    */
   public static String getRewardUrl(int level) {
      return GIVE_REWARD + level;
   }
   
   /**
    * Id "42" with SK null gives "ws/v1/challenge/42/check".
    */
   public static String getCheckChallengeUrl(String challengeId) {
      return (CHECK_CHALLENGE + getSkSuffix()).replace(CHALLENGE_REGEX, challengeId);
   }
}
