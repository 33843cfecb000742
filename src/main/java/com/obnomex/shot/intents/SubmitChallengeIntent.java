/*
 * Intent that carries the result of a challenge submission. The constructor sets only the success
 * flag. The challenge and the submission data are attached to, and read from, any intent through
 * the static setters and getters, so one intent can carry all three.
 */
package com.obnomex.shot.intents;

import android.content.Intent;

import com.obnomex.shot.model.Challenge;
import com.obnomex.shot.service.SubmitChallengeData;

public class SubmitChallengeIntent extends Intent {
    public static final String INTENT_NAME = "com.obnomex.shot.service.SUBMIT_CHALLENGE_INTENT";
    private static final String CHALLENGE_OBJ_KEY = "com.obnomex.shot.intent.challengeDTO";
    private static final String SUCCESSFUL_KEY = "com.obnomex.shot.intent.successful";
    private static final String SUBMIT_CHALLENGE_DATA = "com.obnomex.shot.service.SUBMIT_CHALLENGE_DATA";
    
    public SubmitChallengeIntent(boolean successful) {
        super(INTENT_NAME);
        putExtra(SUCCESSFUL_KEY, successful);
    }
    
    public static boolean isSuccessful(Intent intent) {
        // A missing flag reads as false.
        return intent.getBooleanExtra(SUCCESSFUL_KEY, false);
    }
    
    public static Challenge getChallenge(Intent intent){
        // Returns null if setChallenge was never called on this intent.
        return (Challenge) intent.getSerializableExtra(CHALLENGE_OBJ_KEY);
    }
    
    public static void  setChallenge(Intent intent, Challenge challenge) {
        intent.putExtra(CHALLENGE_OBJ_KEY, challenge);
    }
    
    public static void setChallengeData(Intent intent, SubmitChallengeData data) {
        intent.putExtra(SUBMIT_CHALLENGE_DATA, data);
    }
    
    public static SubmitChallengeData getChallengeData(Intent intent) {
        // The value is read through getExtras(), so the intent must already carry extras; the cast
        // expects the object stored by setChallengeData.
        return (SubmitChallengeData) intent.getExtras().get(SUBMIT_CHALLENGE_DATA);
    }
}
