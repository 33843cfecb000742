/*
 * Lists the submission steps in order. fromOrdinal maps a parceled ordinal back to its step, or to
 * null when the ordinal is out of range, such as -1.
 */
package com.obnomex.shot.service;

public enum SubmitChallengeStep {

    INITED,
    STEP_1,
    STEP_2,
    STEP_3;

    public static SubmitChallengeStep fromOrdinal(int ordinal) {
        SubmitChallengeStep[] values = SubmitChallengeStep.values();
        if (ordinal >= 0 && ordinal < values.length) {
            return values[ordinal];
        }
        return null;
    }
}
