package com.obnomex.shot.utils;

/**
 * Features the backend switches on and off through the init "featuresSwitch" list
 * ("+code,-code", compared ignoring case).
 */
public enum GameFeature {
    LIKE_RIDDLE_PIC("likeRiddlePic"),
    RATE_RIDDLE_PIC("rateRiddlePic"),
    FOLLOW_RIDDLE_PIC("followRiddlePic");

    private final String code;

    private GameFeature(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }
}
