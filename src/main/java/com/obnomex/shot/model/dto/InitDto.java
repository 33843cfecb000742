/*
 * Gathers in one object the user info, the played, sent and received challenge lists, suggested
 * challenges, power-ups, stats, a push token, the sk string, an ads-free flag, two login times and
 * a features-switch string. Each field is a plain property whose setter stores the given reference
 * and whose getter returns it as is, so lists are shared with whoever passed them rather than
 * copied. Unset references stay null, adsFree stays false and both login values stay 0.
 */
package com.obnomex.shot.model.dto;

import com.obnomex.shot.model.UserStats;

import java.util.List;

public class InitDto {

   private UserInfoDto userInfo;
   /**
    * played and received hold invitation entries while sent holds challenge entries, so the lists
    * are typed differently and cannot be swapped.
    */
   private List<ChallengeInvitationDTO> played;
   private List<ChallengeDTO> sent;
   private List<ChallengeInvitationDTO> received;
   private List<SuggestedChallenge> suggestedChallenges;
   private List<PowerUpDTO> powerUps;
   private UserStats stats;
   private String pushToken;
   private String sk;
   
   private boolean adsFree;
   /**
    * Both login values are raw longs written independently by their setters, with no check that
    * the previous one is earlier than the last one.
    */
   private long lastLoggedOn;
   private long previousLoggedOn;

   private String featuresSwitch;
   
   public UserInfoDto getUserInfo() {
      return userInfo;
   }

   public void setUserInfo(UserInfoDto userInfo) {
      this.userInfo = userInfo;
   }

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

   public List<SuggestedChallenge> getSuggestedChallenges() {
      return suggestedChallenges;
   }

   public void setSuggestedChallenges(
         List<SuggestedChallenge> suggestedChallenges) {
      this.suggestedChallenges = suggestedChallenges;
   }
   
   public List<PowerUpDTO> getPowerUps() {
      return powerUps;
   }

   public void setPowerUps(List<PowerUpDTO> powerUps) {
      this.powerUps = powerUps;
   }

   public UserStats getStats() {
      return stats;
   }

   public void setStats(UserStats stats) {
      this.stats = stats;
   }
   
   public void setPushToken(String token){
	   this.pushToken = token;
   }
   
   public String getPushToken(){
	   return pushToken;
   }
   
	public String getSk() {
		return sk;
	}

	public void setSk(String sk) {
		this.sk = sk;
	}

   public boolean isAdsFree() {
      return adsFree;
   }

   public void setAdsFree(boolean adsFree) {
      this.adsFree = adsFree;
   }
   
   public long getLastLoggedOn() {
	      return lastLoggedOn;
	   }

	   public void setLastLoggedOn(long date) {
		   lastLoggedOn = date;
	   }

	   public long getPreviousLoggedOn() {
		   return previousLoggedOn;
		   }

		   public void setPreviousLoggedOn(long date) {
			   previousLoggedOn = date;
		   }
		   
	   public String getFeaturesSwitch() {
		  return featuresSwitch;
	   }

	   public void setFeaturesSwitch(String featuresSwitch) {
		  this.featuresSwitch = featuresSwitch;
	   }
}
