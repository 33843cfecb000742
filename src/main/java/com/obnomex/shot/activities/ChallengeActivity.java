/*
 * Narrows RiddlePicActivity to activities that can return a Challenge.
 */
package com.obnomex.shot.activities;

import com.obnomex.shot.model.Challenge;

public interface ChallengeActivity extends RiddlePicActivity {

  public Challenge getChallenge();

}
