/*
 * Broadcast intent for the end of a database sync, carrying a success flag and, when known, the
 * highest ranking positions. The two constructors set the extras, and the static readers take them
 * from any received intent.
 */
package com.obnomex.shot.intents;

import android.content.Intent;

import com.obnomex.shot.model.dto.HighestPositionsDto;

public class ChallengesUpdateIntent extends Intent {
    public static final String INTENT_NAME = "com.obnomex.shot.service.DB_SYNCED";
    private static final String SUCCESSFUL_KEY = "com.obnomex.shot.intent.successful";
    private static final String HIGHEST_POSITION_KEY = "com.obnomex.shot.intent.highestPosition";
    
    public ChallengesUpdateIntent(boolean successful) {
        super(INTENT_NAME);
        putExtra(SUCCESSFUL_KEY, successful);
    }
    
    public ChallengesUpdateIntent(HighestPositionsDto highestPositions, boolean successful) {
        super(INTENT_NAME);
        putExtra(SUCCESSFUL_KEY, successful);
        // Putting this key, even with a null value, is what makes isWeeklyRankingResolved return
        // true.
        putExtra(HIGHEST_POSITION_KEY, highestPositions);
    }  
    
    /**
     * Checks only that the key is present, not that its value is non-null.
     */
    public static boolean isWeeklyRankingResolved(Intent intent) {
        return intent.hasExtra(HIGHEST_POSITION_KEY);
    }
    
    public static HighestPositionsDto getHighestPositions(Intent intent) {
        return (HighestPositionsDto) intent.getSerializableExtra(HIGHEST_POSITION_KEY);
    }
    
    public static boolean isSuccessful (Intent intent) {
        // An intent without the flag reads as unsuccessful.
        return intent.getBooleanExtra(SUCCESSFUL_KEY, false);
    }
}
