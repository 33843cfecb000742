/*
 * A Parcelable holder for one challenge submission, so that it can travel in intents between
 * steps. The Bundle constructor fills the user's choices from extras. The Facebook image id and
 * the two urls start as null and are set by the submit service as each step succeeds, together
 * with the current SubmitChallengeStep. writeToParcel and the Parcel constructor must read and
 * write the fields in exactly the same order and with the same types. createChallengeDTO packs the
 * word, hint, challenge id and image fields into the DTO that is sent to the backend.
 */
package com.obnomex.shot.service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.obnomex.shot.activities.impl.NewChallengeMode;
import com.obnomex.shot.model.dto.ChallengeDTO;

import java.util.Random;

public class SubmitChallengeData implements Parcelable {

    /**
     * These are keys expected in the extras passed to the Bundle constructor; the
     * "newChallengeMode" and "challengeId" keys are read there as literal strings instead.
     */
    public static final String VGN_SELECTED_USERS_KEY = "vgnSelectedUsersKey";
    public static final String FACEBOOK_SELECTED_USERS_KEY = "facebookSelectedUsersKey";
    public static final String IMAGE_KEY = "imageKey";
    public static final String SHARED_IMAGE_URL_KEY = "sharedImageUrl";
    public static final String CALLBACK_VIEW_KEY = "callbackView";
    public static final String WORD_KEY = "wordKey";
    public static final String HINT_KEY = "hintKey";
    public static final String SUBMIT_PHOTO_STEP = "step";
    public static final String ALL_FB_IDS_KEY = "fbIds";

    private String vgnSelectedUsers;
    private String facebookSelectedUsers;
    private String photoFile;
    private NewChallengeMode newChallengeMode;
    private int customId;
    private String allFbIds;
    private SubmitChallengeStep submitChallengeStep;

    private String hint;
    private String word;
    private String imageId;
    private String thumbnailUrl;
    private String imageUrl;

    private String sharedImageUrl;

    private String challengeId;

    /**
     * The step, image id, thumbnail url and image url are not in the bundle and stay null here;
     * the submit service sets the step to INITED right after this constructor.
     */
    public SubmitChallengeData(Bundle bundle) {
        this.photoFile = bundle.getString(IMAGE_KEY);
        this.vgnSelectedUsers = bundle.getString(VGN_SELECTED_USERS_KEY);
        this.facebookSelectedUsers = bundle.getString(FACEBOOK_SELECTED_USERS_KEY);
        // Bundle.get returns null for a missing key, and the cast throws ClassCastException if the
        // stored value is of another type.
        this.newChallengeMode = (NewChallengeMode) bundle.get("newChallengeMode");
        this.allFbIds = bundle.getString(ALL_FB_IDS_KEY);
        // This is drawn anew each time the object is built from a bundle; parceled copies keep the
        // same value, so one submission keeps one id across all its steps.
        this.customId = Math.abs(new Random().nextInt());
        this.hint = bundle.getString(HINT_KEY);
        this.word = bundle.getString(WORD_KEY);
        this.sharedImageUrl = bundle.getString(SHARED_IMAGE_URL_KEY);
        this.challengeId = bundle.getString("challengeId");
    }

    /**
     * Reads the fields back in the order writeToParcel wrote them. The enum values arrive as
     * ordinals, and -1 stands for null.
     */
    public SubmitChallengeData(Parcel in) {
        this.vgnSelectedUsers = in.readString();
        this.facebookSelectedUsers = in.readString();
        this.photoFile = in.readString();
        this.newChallengeMode = NewChallengeMode.fromOrdinal(in.readInt());
        this.customId = in.readInt();
        this.allFbIds = in.readString();
        // SubmitChallengeStep.fromOrdinal returns null for -1 or any out-of-range value.
        this.submitChallengeStep = SubmitChallengeStep.fromOrdinal(in.readInt());
        this.hint = in.readString();
        this.word = in.readString();
        this.imageId = in.readString();
        this.thumbnailUrl = in.readString();
        this.imageUrl = in.readString();
        this.sharedImageUrl = in.readString();
        this.challengeId = in.readString();
    }

    /**
     * The image id and urls are null here unless the Facebook steps have already filled them in.
     */
    public ChallengeDTO createChallengeDTO() {
        ChallengeDTO result = new ChallengeDTO(getHint(), getWord());
        result.setChallengeId(getChallengeId());
        result.setImageId(getImageId());
        result.setImageUrl(getImageUrl());
        result.setThumbnailUrl(getThumbnailUrl());
        return result;
    }

    public String getChallengeId() {
        return challengeId;
    }

    public void setChallengeId(String challengeId) {
        this.challengeId = challengeId;
    }

    public String getHint() {
        return hint;
    }


    public void setHint(String hint) {
        this.hint = hint;
    }


    public String getWord() {
        return word;
    }


    public void setWord(String word) {
        this.word = word;
    }


    public String getVgnSelectedUsers() {
        return vgnSelectedUsers;
    }

    public void setVgnSelectedUsers(String vgnSelectedUsers) {
        this.vgnSelectedUsers = vgnSelectedUsers;
    }

    public String getFacebookSelectedUsers() {
        return facebookSelectedUsers;
    }

    public void setFacebookSelectedUsers(String facebookSelectedUsers) {
        this.facebookSelectedUsers = facebookSelectedUsers;
    }

    public NewChallengeMode getNewChallengeMode() {
        return newChallengeMode;
    }

    public void setNewChallengeMode(NewChallengeMode newChallengeMode) {
        this.newChallengeMode = newChallengeMode;
    }

    public int getCustomId() {
        return customId;
    }

    public void setCustomId(int customId) {
        this.customId = customId;
    }

    public String getAllFbIds() {
        return allFbIds;
    }

    public void setAllFbIds(String allFbIds) {
        this.allFbIds = allFbIds;
    }

    public SubmitChallengeStep getSubmitChallengeStep() {
        return submitChallengeStep;
    }

    public void setSubmitChallengeStep(SubmitChallengeStep submitChallengeStep) {
        this.submitChallengeStep = submitChallengeStep;
    }

    public String getPhotoFile() {
        return this.photoFile;
    }

    public void setPhotoFile(String photoFile) {
        this.photoFile = photoFile;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSharedImageUrl() {
        return sharedImageUrl;
    }

    /**
     * Used in the submit service's log lines, so every field, including user ids, appears in the
     * log.
     */
    @Override
    public String toString() {
        return "SubmitChallengeData [vgnSelectedUsers=" + vgnSelectedUsers + ", facebookSelectedUsers=" + facebookSelectedUsers + ", photoFile="
                + photoFile + ", newChallengeMode=" + newChallengeMode + ", customId=" + customId + ", allFbIds=" + allFbIds + ", submitChallengeStep="
                + submitChallengeStep + ", hint=" + hint + ", word=" + word + ", imageId=" + imageId + ", thumbnailUrl=" + thumbnailUrl + ", imageUrl="
                + imageUrl + ", sharedImageUrl=" + sharedImageUrl + ", challengeId=" + challengeId + "]";
    }

    @Override
    public int describeContents() {
        // Zero because the parcel carries only strings and ints, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.vgnSelectedUsers);
        dest.writeString(this.facebookSelectedUsers);
        dest.writeString(this.photoFile);
        // -1 marks a null enum here, because an ordinal is never negative.
        dest.writeInt(this.newChallengeMode != null ? this.newChallengeMode.ordinal() : -1);
        dest.writeInt(this.customId);
        dest.writeString(this.allFbIds);
        dest.writeInt(this.submitChallengeStep != null ? this.submitChallengeStep.ordinal() : -1);
        dest.writeString(this.hint);
        dest.writeString(this.word);
        dest.writeString(this.imageId);
        dest.writeString(this.thumbnailUrl);
        dest.writeString(this.imageUrl);
        dest.writeString(this.sharedImageUrl);
        dest.writeString(this.challengeId);
    }

    /**
     * Android needs this field to rebuild the object from a Parcel, for example when reading it
     * with getParcelableExtra.
     */
    public static final Parcelable.Creator<SubmitChallengeData> CREATOR = new Parcelable.Creator<SubmitChallengeData>() {

        @Override
        public SubmitChallengeData createFromParcel(Parcel source) {
            return new SubmitChallengeData(source);
        }

        @Override
        public SubmitChallengeData[] newArray(int size) {
            return new SubmitChallengeData[size];
        }
    };


}
