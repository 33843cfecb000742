package com.obnomex.shot.utils;

import com.obnomex.shot.RiddlePicApplication;
import com.obnomex.shot.model.Language;

public final class Constants {

    /** Graph API base, with the trailing "/": BASE + id + "/picture". */
    public static final String FACEBOOK_GRAPH_BASE_URL = "http://localhost:8089/graph/";

    /** Used when the device language is none of the game's languages. */
    public static final Language DEFAULT_LOCALE = Language.EN;

    /** Legend appended to posted comments (string COMMENT_POSTFIX); stripped when they are shown. */
    public static final String FAN_PAGE_NAME = "via RiddlePic";

    /** Registers with GCM even if a registration id is already stored (debug only). */
    public static final boolean FORCE_PUSH_REGISTRATION = false;

    /** GCM sender id: the number of the game's Google API project. */
    public static final String PUSH_SENDER_ID = "000000000000";

    /** Backend path, relative to the host, of the image posted when sharing solved top riddles. */
    public static final String TOP_RIDDLES_SOLVED_IMAGE_PATH = "images/top-riddles-solved.png";

    private Constants() {
    }

    /**
     * String resource looked up through the application, for code that has no Context.
     */
    public static String getString(int resId) {
        return RiddlePicApplication.getInstance().getString(resId);
    }

    public static int getColor(int resId) {
        return RiddlePicApplication.getInstance().getResources().getColor(resId);
    }
}
