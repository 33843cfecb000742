/*
 * Pairs a user id with an int value; both are set once in the constructor and only read
 * afterwards. RankingDto compares the id with ==, which is exact because it is a primitive long.
 */
package com.obnomex.shot.model.dto;

import java.io.Serializable;

public class RankingPositionDto implements Serializable {

   private static final long serialVersionUID = -6362076137676972438L;
   private long userVgnId;
   private int value;

   public RankingPositionDto(long userVgnId, int value) {
      this.userVgnId = userVgnId;
      this.value = value;
   }

   public long getUserVgnId() {
      return userVgnId;
   }

   public int getValue() {
      return value;
   }
}
