/*
 * No constructor or setter assigns these fields, so in the shown code they keep null, 0 and 0
 * unless written by reflection.
 */
package com.obnomex.shot.model.dto;

public class ProductDto {
   private String id;
   private int coins;
   private int price;

   public String getId() {
      return id;
   }

   public int getCoins() {
      return coins;
   }

   public int getPrice() {
      return price;
   }
}
