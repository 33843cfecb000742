/*
 * Keeps flag state in a single long, with setters, clearers and togglers that change one bit per
 * flag and a test that checks several bits at once; bit 0 is never touched by the shown flags.
 */
package com.obnomex.shot.model.flags;

import java.io.Serializable;

/**
 * Bit mask of {@link Flag}s, each flag stored at the bit given by its number.
 */
public class FlagSet implements Serializable {

   private static final long serialVersionUID = 6362958814148938685L;

   private long value;

   public FlagSet() {
      this(0);
   }

   public FlagSet(long value) {
      this.value = value;
   }

   /**
    * value starts at 0, so the mask holds exactly the given flags; a null array throws when set
    * reads its length.
    */
   public FlagSet(Flag[] bits) {
      set(bits);
   }

   public long value() {
      return this.value;
   }

   /**
    * Returns true only if every given flag's bit is 1, and true for an empty argument list. With
    * value 20 (binary 10100), LIKED gives 20 >>> 2 = 5, 5 & 1 = 1, so it is set; FINISHED gives 20
    * >>> 3 = 2, 2 & 1 = 0, so it is not.
    */
   public boolean isSet(Flag... bits) {
	  for(int i = 0; i < bits.length;i ++){
		  if(((this.value >>> bits[i].number()) & 1) == 0){
			  return false;
		  }
	  }

	  return true;
   }

   public void set(Flag... flags) {
      for (int i = 0; i < flags.length; i ++) {
         // Numbers above 63 are rejected because a long has only bit positions 0 to 63.
         if (flags[i].number() > 63) {
            throw new IllegalArgumentException("DefaultBitMask can not process bits greater than 63");
         }
         // << binds tighter than |, so this ORs in 1 shifted to the flag's bit; from 0, set(LIKED,
         // WON) adds 4 and then 16, giving 20.
         this.value = this.value | 1 << flags[i].number();
      }
   }

   public void clear(Flag... flags) {
      for (int i = 0; i < flags.length; i ++) {
         if (flags[i].number() > 63) {
            throw new IllegalArgumentException("DefaultBitMask can not process bits greater than 63");
         }
         // Subtraction binds tighter than &, and -1 - (1 << n) has every bit set except bit n; for
         // CLAIMED this is -1 - 2 = -3 (...11101), so the AND clears only bit 1.
         this.value = this.value & -1 - (1 << flags[i].number());
      }
   }

   public void toggle(Flag... flags) {
      for (int i = 0; i < flags.length; i ++) {
         if (flags[i].number() > 63) {
            throw new IllegalArgumentException("DefaultBitMask can not process bits greater than 63");
         }
         // << binds tighter than ^, so each flag's bit is flipped: set bits become clear and clear
         // bits become set.
         this.value = this.value ^ 1 << flags[i].number();
      }
   }
}
