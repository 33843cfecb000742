/*
 * Reward tiers for daily riddles won, each carrying an integer code.
 */
package com.obnomex.shot.model;

public enum DailyRiddlesReward {

  SOLVED_LESS_THAN_15(3),
  SOLVED_15(4),
  SOLVED_16(5),
  SOLVED_17(6),
  SOLVED_18(7),
  SOLVED_19(8),
  SOLVED_20(9);

  private int code;

  DailyRiddlesReward(int code) {
    this.code = code;
  }

  public int code() {
    return code;
  }

  public static DailyRiddlesReward select(int wonRiddles) {
    DailyRiddlesReward reward;
    if (wonRiddles < 15) {
      reward = SOLVED_LESS_THAN_15;
    } else {
      // Fewer than 15 wins picks the first constant; from 15 on, the index is won - 14, capped at
      // the last index. For example, 17 gives index 3, SOLVED_17, and 25 gives 11, capped to 6,
      // SOLVED_20.
      int ordinal = wonRiddles - 15 + 1;
      ordinal = Math.min(ordinal, DailyRiddlesReward.values().length - 1);
      reward = DailyRiddlesReward.values()[ordinal];
    }
    return reward;
  }

}
