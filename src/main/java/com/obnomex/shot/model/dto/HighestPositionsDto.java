/*
 * Holds the week's top ranking entry for likes and the top entry for score, each a
 * RankingPositionDto; both stay null until set, and the class is serializable along with its
 * entries.
 */
package com.obnomex.shot.model.dto;

import java.io.Serializable;

public class HighestPositionsDto implements Serializable {

   private static final long serialVersionUID = 7976257190039455747L;

   public RankingPositionDto getHighestLikes() {
      return highestLikes;
   }

   public void setHighestLikes(RankingPositionDto highestLikes) {
      this.highestLikes = highestLikes;
   }

   public RankingPositionDto getHighestScore() {
      return highestScore;
   }

   public void setHighestScore(RankingPositionDto highestScore) {
      this.highestScore = highestScore;
   }

   private RankingPositionDto highestLikes;
   private RankingPositionDto highestScore;

}
