/*
 * Keeps the user's coin and like counts in a private SharedPreferences file and reads them back as
 * a UserStats object. init must be called before getInstance returns a usable instance.
 */
package com.obnomex.shot.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.shot.model.UserStats;

public class StatsDao {

	private static StatsDao myInstance;
    private static final String PREFERENCES_NAME = "user-stats";
    private static final String COINS_KEY = "coins";
    private static final String LIKES_KEY = "likes";
    private SharedPreferences preferences;

    public static void init(final Context context) {
        myInstance = new StatsDao(context);
    }

    public static StatsDao getInstance() {
        return myInstance;
    }

    private StatsDao(final Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
  
    /**
     * A null argument is ignored. commit writes both values synchronously, so a getStats call that
     * follows sees them.
     */
    public void update(final UserStats statsDto) {
    	if(statsDto != null) {
	        final SharedPreferences.Editor editor = preferences.edit();
	        editor.putInt(COINS_KEY, statsDto.getCoins());
	        editor.putInt(LIKES_KEY, statsDto.getLikes());
	        editor.commit();
    	}
    }
    
    /**
     * Missing keys read as 0, so a fresh install reports 0 coins and 0 likes.
     */
    public UserStats getStats() {
    	int likes     = preferences.getInt(LIKES_KEY, 0);
    	int coins     = preferences.getInt(COINS_KEY, 0);
    	
    	return new UserStats(coins, likes);
    }
}
