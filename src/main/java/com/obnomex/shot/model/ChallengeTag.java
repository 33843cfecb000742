/*
 * Captures a challenge's id and type id; the challenge's type must be non-null.
 */
package com.obnomex.shot.model;

public class ChallengeTag {

  public String id;
  public int typeId;

  public ChallengeTag(Challenge ch) {
    id = ch.getId();
    typeId = ch.getType().getId();
  }
}
