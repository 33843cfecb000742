package com.obnomex.shot.utils;

/**
 * Look of a letter tile and of the game-play backgrounds. The level selects the item of their
 * level-list drawables; NORMAL (0) is the starting look.
 */
public enum LetterState {
    NORMAL(0),
    EMPTY(1),
    WRONG(2),
    CORRECT(3);

    private final int level;

    private LetterState(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
