/*
 * Store item categories; getCoinsTypeFromCoins maps a coin count to one of the five coin tiers and
 * never returns a BOMBS value.
 */
package com.obnomex.shot.model;

public enum BuyableType {
    COINS_1,
    COINS_2,
    COINS_3,
    COINS_4,
    COINS_5,
    BOMBS_1,
    BOMBS_2,
    BOMBS_3;
    
    public static BuyableType getCoinsTypeFromCoins(int coins) {
        BuyableType type;
        // Upper bounds are inclusive at 90, 200, 600 and 1400; for example, 500 coins gives
        // COINS_3 and 1401 gives COINS_5.
        if (coins <= 90) {
            type = COINS_1;
        } else
        if (coins <= 200) {
            type = COINS_2;
        } else
        if (coins <= 600) {
            type = COINS_3;
        } else
        if (coins <= 1400) {
            type = COINS_4;
        } else {
            type = COINS_5;
        }
        return type;
    }
}
