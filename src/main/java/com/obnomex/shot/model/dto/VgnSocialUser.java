/*
 * Represents a social user by id, a second id string, a screen name and a thumbnail URL, and makes
 * it sortable and indexable by screen name through AlphabetIndexable. getValue returns the screen
 * name, compareTo orders users by it, and getAlphabetIndexChar takes its first character, so all
 * three need a non-null screen name.
 */
package com.obnomex.shot.model.dto;

import com.obnomex.util.widget.AlphabetIndexable;

import java.io.Serializable;

public class VgnSocialUser implements AlphabetIndexable, Serializable {

   private static final long serialVersionUID = -7000083054188578523L;
   /**
    * Only the four-argument constructor sets fbId; no setter writes it afterwards.
    */
   private String fbId;
   private Long vgnId;
   private String screenName;
   private String thumbnailUrl;

   public VgnSocialUser() {
   }

   public VgnSocialUser(Long vgnId, String fbId, String screenName,
         String thumbnailUrl) {
      this.vgnId = vgnId;
      this.fbId = fbId;
      this.screenName = screenName;
      this.thumbnailUrl = thumbnailUrl;

   }

   public String getFbId() {
      return fbId;
   }

   public Long getVgnId() {
      return vgnId;
   }
   
   /**
    * String.valueOf receives the boxed Long as an Object, so a null id yields the text "null"
    * rather than throwing.
    */
   public String getVgnIdString() {
      return String.valueOf(vgnId);
   }

   public String getScreenName() {
      return screenName;
   }

   public String getThumbnailUrl() {
      return thumbnailUrl;
   }

   public void setVgnId(Long vgnId) {
      this.vgnId = vgnId;
   }

   public void setScreenName(String screenName) {
      this.screenName = screenName;
   }

   public void setThumbnailUrl(String thumbnailUrl) {
      this.thumbnailUrl = thumbnailUrl;
   }

   @Override
   public String toString() {
      // fbId is left out of the text, so two users differing only in fbId print the same.
      return "VgnSocialUserDTO [screenName=" + screenName + ", thumbnailUrl="
            + thumbnailUrl + ", vgnId=" + vgnId + "]";
   }

   @Override
   public int compareTo(AlphabetIndexable another) {
      // Uses String.compareTo, which compares by character code and is case-sensitive: "Zed" sorts
      // before "adam". A null screen name on either side throws NullPointerException.
      return this.getValue().compareTo(another.getValue());
   }

   @Override
   public char getAlphabetIndexChar() {
      // Throws if screenName is null or empty, because charAt(0) needs at least one character.
      return this.screenName.charAt(0);
   }

   @Override
   public String getValue() {
      return this.screenName;
   }
}
