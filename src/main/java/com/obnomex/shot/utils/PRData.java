package com.obnomex.shot.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.obnomex.shot.RiddlePicApplication;
import com.obnomex.shot.model.Buyable;
import com.obnomex.shot.model.config.GameSettings;
import com.obnomex.shot.model.dto.SuggestedChallenge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The game's saved state. get() loads it from private shared preferences on first use; changes
 * are stored by save(Context), or at once by the update methods that take a Context.
 */
public class PRData {

    private static final String PREFERENCES_NAME = "riddlepic-data";
    private static final String DATA_KEY = "data";

    private static final Gson gson = new Gson();

    private static PRData instance;
    // The application the instance was loaded for; a new one (a new process) loads again.
    private static Context loadedFor;

    private GameSettings gameSettings = new GameSettings();
    private List<SuggestedChallenge> suggestedChallenges = new ArrayList<SuggestedChallenge>();
    private int timesPlayed;
    private int timesInHome;
    private long lastOpenTime;
    private Map<String, Boolean> resolvedPublicRiddles = new HashMap<String, Boolean>();
    private boolean resolvedPublicRiddlesShown;
    private Set<String> playedFavorites = new HashSet<String>();
    private Map<String, Buyable> buyables = new HashMap<String, Buyable>();
    private boolean likedAppInFB;
    private boolean followedApp;
    private boolean ratedApp;
    private boolean paid;
    private Set<String> seenChallenges = new HashSet<String>();

    private PRData() {
    }

    public static synchronized PRData get() {
        Context application = RiddlePicApplication.getInstance();
        if (instance == null || loadedFor != application) {
            instance = load(application);
            loadedFor = application;
        }
        return instance;
    }

    /**
     * Stores the current state. Saves are done one at a time, so the last one holds.
     */
    public static synchronized void save(Context context) {
        PRData data = get();
        String json;
        synchronized (data) {
            json = gson.toJson(data);
        }
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(DATA_KEY, json).commit();
    }

    private static PRData load(Context context) {
        String json = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(DATA_KEY, null);
        PRData data = null;
        if (json != null) {
            try {
                data = gson.fromJson(json, PRData.class);
            } catch (JsonParseException e) {
                Logger.e("Stored game data unreadable, starting afresh", e);
            }
        }
        return (data != null) ? data : new PRData();
    }

    // Test and debug features are on only in a debuggable build.
    private static boolean isDebuggableBuild() {
        Context application = RiddlePicApplication.getInstance();
        return (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public synchronized GameSettings getGameSettings() {
        if (gameSettings == null) {
            gameSettings = new GameSettings();
        }
        return gameSettings;
    }

    public synchronized void setGameSettings(GameSettings gameSettings) {
        this.gameSettings = gameSettings;
    }

    public synchronized List<SuggestedChallenge> getSuggestedChallenges() {
        return suggestedChallenges;
    }

    /**
     * Replaces the suggested words and stores the state. A null list keeps the current words.
     */
    public void updateSuggestedChallenges(Context context, List<SuggestedChallenge> challenges) {
        if (challenges == null) {
            return;
        }
        synchronized (this) {
            suggestedChallenges = new ArrayList<SuggestedChallenge>(challenges);
        }
        save(context);
    }

    public synchronized boolean isFirstTime() {
        return timesPlayed == 0;
    }

    public synchronized void incTimesPlayed() {
        timesPlayed++;
    }

    public synchronized void incTimesInHome() {
        timesInHome++;
    }

    public boolean isTestMode() {
        return isDebuggableBuild();
    }

    public boolean isDebugMode() {
        return isDebuggableBuild();
    }

    public synchronized void setLastOpenTime(long lastOpenTime) {
        this.lastOpenTime = lastOpenTime;
    }

    /**
     * Epoch milliseconds of the last open; 0 if the game was never opened.
     */
    public synchronized long getLastOpenTime() {
        return lastOpenTime;
    }

    public synchronized void addResolvedPublicRiddle(String id, boolean won) {
        resolvedPublicRiddles.put(id, won);
    }

    /**
     * Whether the public riddle was won, or null if its outcome is not known.
     */
    public synchronized Boolean hasWonPublicRiddle(String id) {
        return resolvedPublicRiddles.get(id);
    }

    /**
     * Replaces the known outcomes with the server's and stores the state. Null is ignored.
     */
    public void updateResolvedPublicRiddles(Context context, Map<String, Boolean> resolved) {
        if (resolved == null) {
            return;
        }
        synchronized (this) {
            resolvedPublicRiddles = new HashMap<String, Boolean>(resolved);
        }
        save(context);
    }

    public synchronized boolean isResolvedPublicRiddlesShown() {
        return resolvedPublicRiddlesShown;
    }

    public synchronized void setResolvedPublicRiddlesShown(boolean resolvedPublicRiddlesShown) {
        this.resolvedPublicRiddlesShown = resolvedPublicRiddlesShown;
    }

    public synchronized void addPlayedFavorite(String id) {
        playedFavorites.add(id);
    }

    public synchronized Set<String> getPlayedFavorites() {
        return playedFavorites;
    }

    /**
     * Store products keyed by their Google Play id.
     */
    public synchronized Map<String, Buyable> getBuyables() {
        return buyables;
    }

    public synchronized void setBuyables(Map<String, Buyable> buyables) {
        this.buyables = buyables;
    }

    public synchronized boolean isLikedAppInFB() {
        return likedAppInFB;
    }

    public synchronized void setLikedAppInFB(boolean likedAppInFB) {
        this.likedAppInFB = likedAppInFB;
    }

    public synchronized boolean isFollowedApp() {
        return followedApp;
    }

    public synchronized void setFollowedApp(boolean followedApp) {
        this.followedApp = followedApp;
    }

    public synchronized void setRatedApp(boolean ratedApp) {
        this.ratedApp = ratedApp;
    }

    public synchronized boolean isPaid() {
        return paid;
    }

    /**
     * Marks the game as paid (no banner ads); there is no way back.
     */
    public synchronized void setPaid() {
        paid = true;
    }

    public synchronized void addSeenChallenge(String id) {
        seenChallenges.add(id);
    }

    public synchronized boolean containsSeenChallenge(String id) {
        return seenChallenges.contains(id);
    }
}
