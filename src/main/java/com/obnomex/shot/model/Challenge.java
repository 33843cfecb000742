/*
 * Client-side model of one challenge, built either from explicit values or from one of three
 * server DTOs. Only the ChallengeDTO constructor marks the data complete; the PublicChallengeInfo
 * and invitation constructors fill a subset and leave completeData false, which isCompleteData
 * reports. Server booleans are folded into a FlagSet that the claim queries read, and the expiry
 * helpers compare the stored expiration with the current time. Equality and hashing use only the
 * id.
 */
package com.obnomex.shot.model;

import com.obnomex.shot.model.dto.ChallengeDTO;
import com.obnomex.shot.model.dto.ChallengeInvitationDTO;
import com.obnomex.shot.model.dto.PublicChallengeInfo;
import com.obnomex.shot.model.flags.Flag;
import com.obnomex.shot.model.flags.FlagSet;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

public class Challenge implements Serializable {

  private static final long serialVersionUID = 8036302928903712734L;
  private String id;
  private long creatorId;
  private String hint;
  private String word;
  private String imageGraphId;
  private String thumbnailUrl;
  private String imageUrl;
  private ChallengeType type;
  private Date expiration;
  private long createdOn;
  private long lastUpdate;
  /**
   * The DTO constructors always create a fresh FlagSet here, empty when the source sets no flag.
   */
  private FlagSet flags;
  /**
   * comments and likes stay null unless set by the full or ChallengeDTO constructor or by a
   * setter.
   */
  private Integer comments;
  private Integer likes;
  private boolean liked;

  /**
   * True when built from a ChallengeDTO, false from the other two DTOs, and as given in the full
   * constructor.
   */
  private boolean completeData;
  /**
   * Misses come only from the full and invitation constructors or from setMisses; other paths
   * leave it null.
   */
  private Integer misses;
  private String creatorName;
  private String creatorImgUrl;

  public Challenge(String id, long creatorId, String hint, String word, Integer misses,
      String imageGraphId, String thumbnailUrl, String imageUrl, ChallengeType type,
      Date expiration, long createdOn, long lastUpdate, boolean completeData, String creatorName,
      String creatorImgUrl, FlagSet flags, Integer comments, Integer likes, boolean liked) {
    super();
    this.id = id;
    this.creatorId = creatorId;
    this.hint = hint;
    this.word = word;
    this.misses = misses;
    this.imageGraphId = imageGraphId;
    this.thumbnailUrl = thumbnailUrl;
    this.imageUrl = imageUrl;
    this.type = type;
    this.expiration = expiration;
    this.createdOn = createdOn;
    this.lastUpdate = lastUpdate;
    this.completeData = completeData;
    this.creatorName = creatorName;
    this.creatorImgUrl = creatorImgUrl;
    this.flags = flags;
    this.comments = comments;
    this.likes = likes;
    this.liked = liked;
  }

  public Challenge(ChallengeDTO c, ChallengeType type) {
    super();
    this.id = c.getChallengeId();
    this.creatorId = c.getCreatorId();
    this.hint = c.getHint();
    this.word = c.getWord();
    this.imageGraphId = c.getImageId();
    this.thumbnailUrl = c.getThumbnailUrl();
    this.imageUrl = c.getImageUrl();
    this.type = type;
    // The DTO carries the remaining lifetime in seconds, so expiration is anchored to the moment
    // of construction: expiresOn 3600 read at 10:00 gives 11:00.
    this.expiration = DateUtils.addSeconds(new Date(), c.getExpiresOn());
    this.createdOn = c.getCreatedOn();
    this.lastUpdate = c.getLastUpdate();

    this.flags = new FlagSet();

    // Claim state is copied into flags only; isClaimable and isClaimed also require the SENT type.
    if (c.isClaimed()) {
      this.flags.set(Flag.CLAIMED);
    }
    if (c.isClaimable()) {
      this.flags.set(Flag.CLAIMABLE);
    }

    this.comments = c.getComments();
    this.likes = c.getLikes();
    this.liked = c.isLiked();

    this.completeData = true;
  }

  /**
   * Only id, word, thumbnail and type are filled; expiration stays null, so the expiry helpers
   * cannot be used on these instances.
   */
  public Challenge(PublicChallengeInfo publicChallenge, ChallengeType type) {
    super();

    this.id = publicChallenge.getId();
    this.word = publicChallenge.getWord();
    this.thumbnailUrl = publicChallenge.getThumbnailUrl();
    this.type = type;
    this.flags = new FlagSet();
    this.completeData = false;
  }

  /**
   * Carries misses and expiry but no image id, image URL, comments or likes; the liked state is
   * stored both as the LIKED flag and in the liked field.
   */
  public Challenge(ChallengeInvitationDTO c, ChallengeType type) {
    super();
    this.id = c.getChallengeId();
    this.creatorId = c.getCreatorId();
    this.hint = c.getHint();
    this.word = c.getWord();
    this.thumbnailUrl = c.getThumbnailUrl();
    this.type = type;
    this.misses = c.getMisses();
    this.expiration = DateUtils.addSeconds(new Date(), c.getExpiresOn());
    this.createdOn = c.getCreatedOn();
    this.lastUpdate = c.getLastUpdate();

    this.flags = new FlagSet();

    if (c.isWon()) {
      this.flags.set(Flag.WON);
    }
    if (c.isLiked()) {
      this.flags.set(Flag.LIKED);
    }
    if (c.isFinished()) {
      this.flags.set(Flag.FINISHED);
    }

    this.liked = c.isLiked();
    this.completeData = false;

  }

  public String getHint() {
    return hint;
  }

  public String getWord() {
    return word;
  }

  public long getCreatorId() {
    return creatorId;
  }

  public String getId() {
    return id;
  }

  public ChallengeType getType() {
    return type;
  }

  public Date getExpiration() {
    return expiration;
  }

  public long getCreatedOn() {
    return createdOn;
  }

  public long getLastUpdate() {
    return lastUpdate;
  }

  public String getImageGraphId() {
    return imageGraphId;
  }

  public void setImageGraphId(String imageGraphId) {
    this.imageGraphId = imageGraphId;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
  }

  public String getThumbnailUrl() {
    return thumbnailUrl;
  }

  public void setThumbnailUrl(String thumbnailUrl) {
    this.thumbnailUrl = thumbnailUrl;
  }

  public Integer getMisses() {
    return misses;
  }

  public boolean isCompleteData() {
    return completeData;
  }

  public void setMisses(Integer misses) {
    this.misses = misses;
  }

  public void setType(ChallengeType type) {
    this.type = type;
  }

  public long getRemainingDays() {
    long difference, miliseconds_day = 60 * 60 * 1000 * 24, today, diaDst;
    Date now = new Date();
    today = now.getTime();
    diaDst = expiration.getTime();
    difference = (today - diaDst) / miliseconds_day;
    return difference;
  }

  public String getCreatorName() {
    return creatorName;
  }

  public void setCreatorName(String creatorName) {
    this.creatorName = creatorName;
  }

  public String getCreatorImgUrl() {
    return creatorImgUrl;
  }

  public void setCreatorImgUrl(String creatorImgUrl) {
    this.creatorImgUrl = creatorImgUrl;
  }

  public Integer getComments() {
    return comments;
  }

  public void setComments(Integer comments) {
    this.comments = comments;
  }

  public Integer getLikes() {
    return likes;
  }

  public void setLikes(Integer likes) {
    this.likes = likes;
  }

  public FlagSet getFlags() {
    return flags;
  }

  /**
   * True only for SENT challenges with the CLAIMABLE flag; any other type returns false even when
   * the flag is set.
   */
  public boolean isClaimable() {
    return ((ChallengeType.SENT.equals(type)) && flags.isSet(Flag.CLAIMABLE));
  }

  public boolean isClaimed() {
    return ((ChallengeType.SENT.equals(type)) && flags.isSet(Flag.CLAIMED));
  }

  /**
   * Whole days left, truncated toward zero by integer division: 36 hours left gives 1, and after
   * expiry the result is zero or negative.
   */
  public int getDaysToExpire() {
    Date now = new Date();
    return (int) ((expiration.getTime() - now.getTime()) / (24 * 60 * 60 * 1000));
  }

  /**
   * Same truncation in hours; 90 minutes left gives 1.
   */
  public int getHoursToExpire() {
    Date now = new Date();
    return (int) ((expiration.getTime() - now.getTime()) / (60 * 60 * 1000));
  }

  public boolean isExpired() {
    return expiration.before(new Date());
  }

  public boolean isLiked() {
    return liked;
  }

  public void setLiked(boolean liked) {
    this.liked = liked;
  }

  /**
   * Hash and equality depend on id alone, so two instances with the same id but different data are
   * equal and count as one key in sets and maps.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((id == null) ? 0 : id.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    Challenge other = (Challenge) obj;
    if (id == null) {
      if (other.id != null) {
        return false;
      }
    } else if (!id.equals(other.id)) {
      return false;
    }
    return true;
  }


}
