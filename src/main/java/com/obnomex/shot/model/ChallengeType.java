/*
 * Challenge categories, each with a numeric id and a tracking id; PUBLIC has id 4 and trackId "2",
 * and every other constant has trackId "1".
 */
package com.obnomex.shot.model;

public enum ChallengeType {

    SENT(1, 1),
    RECEIVED(2, 1),
    PLAYED(3, 1),
    PUBLIC(4, 2),
    FAVOURITE(5, 1),
    REFERER(6, 1);

    private int id;
    private int trackId;

    public int getId() {
        return id;
    }

    public String getTrackId() {
        return String.valueOf(trackId);
    }

    private ChallengeType(int id, int trackId) {
        this.id = id;
        this.trackId = trackId;
    }

    /**
     * Linear search over the constants; an unknown id returns null rather than throwing.
     */
    public static ChallengeType getFromId(int id) {
        ChallengeType[] values = values();
        for (ChallengeType ct : values) {
            if (ct.getId() == id) {
                return ct;
            }
        }
        return null;
    }
}
