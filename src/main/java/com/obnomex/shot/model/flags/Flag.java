/*
 * Lists five flags, each holding a fixed number from 1 to 5 that FlagSet uses as its bit position.
 */
package com.obnomex.shot.model.flags;

public enum Flag {
   CLAIMED(1), LIKED(2), FINISHED(3), WON(4), CLAIMABLE(5);
   
   
   private int number;

   private Flag(int flagNumber) {
      this.number = flagNumber;
   }

   public int number() {
      return number;
   }
}
