/*
 * Holds the week's likes and score rankings as ordered lists of entries and looks up where a user
 * sits in either list.
 */
package com.obnomex.shot.model.dto;

import java.util.List;

public class RankingDto {

   private List<RankingPositionDto> likesWeekRanking;
   private List<RankingPositionDto> scoreWeekRanking;

   public RankingDto() {
   }

   public List<RankingPositionDto> getLikesWeekRanking() {
      return likesWeekRanking;
   }

   public void setLikesWeekRanking(List<RankingPositionDto> likesWeekRanking) {
      this.likesWeekRanking = likesWeekRanking;
   }

   public List<RankingPositionDto> getScoreWeekRanking() {
      return scoreWeekRanking;
   }

   public void setScoreWeekRanking(List<RankingPositionDto> scoreWeekRanking) {
      this.scoreWeekRanking = scoreWeekRanking;
   }

   /**
    * Scans the likes list from the start and returns the zero-based index of the first entry whose
    * user id equals vgnId, or -1 if none does; with entries for ids 5 then 9, passing 9 returns 1.
    * The list must be set first, since a null list makes size() throw NullPointerException.
    */
   public int getLikesRankingPosition(long vgnId) {

      for (int i = 0; i < likesWeekRanking.size(); i++) {
         RankingPositionDto position = likesWeekRanking.get(i);
         if (position.getUserVgnId() == vgnId) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Same scan over the score list, which is kept separately, so one user can get different
    * indexes from the two lookups.
    */
   public int getScoreRankingPosition(long vgnId) {

      for (int i = 0; i < scoreWeekRanking.size(); i++) {
         RankingPositionDto position = scoreWeekRanking.get(i);
         if (position.getUserVgnId() == vgnId) {
            return i;
         }
      }
      return -1;
   }
}
