/*
 * Serializable wrapper around one HighestPositionsDto for the week; the field is null until
 * setWeekHighestPositions is called.
 */
package com.obnomex.shot.model.dto;

import java.io.Serializable;

public class StartDto implements Serializable {

   private static final long serialVersionUID = 727556224905660891L;

   public HighestPositionsDto getWeekHighestPositions() {
      return weekHighestPositions;
   }

   public void setWeekHighestPositions(
         HighestPositionsDto weekHighestPositions) {
      this.weekHighestPositions = weekHighestPositions;
   }

   private HighestPositionsDto weekHighestPositions;

}
