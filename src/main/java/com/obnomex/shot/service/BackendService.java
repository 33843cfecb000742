/*
 * Wraps backend calls in AsyncTasks so the network work runs off the calling thread, then reports
 * each outcome through a broadcast. init must be called before getInstance returns anything but
 * null, and the stored context sends the broadcasts. Coin claims and pack purchases write their
 * results into local storage before broadcasting ClaimRewardIntent or BuyPackIntent; likes only
 * log their outcome.
 */
package com.obnomex.shot.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.obnomex.shot.backend.BackendManager;
import com.obnomex.shot.backend.impl.NetworkBackendManager;
import com.obnomex.shot.db.StatsDao;
import com.obnomex.shot.exception.BackendServiceException;
import com.obnomex.shot.model.Challenge;
import com.obnomex.shot.model.UserStats;
import com.obnomex.shot.model.dto.UserDataDto;
import com.obnomex.shot.utils.Logger;

/**
 * All the stuff that makes async calls to backend.
 *
 */
public class BackendService {
    
    private static BackendService instance = null;
    private Context context;
    
    private BackendService(Context context) {
        this.context = context;
    }
    
    public static void init(Context context) {
    	instance = new BackendService(context);
    }
    
    public static BackendService getInstance() {
    	return instance;
    }
    
    public void claimCoins(String ... challengeId) {
		new AsyncTask<String[], Void, Void>() {
			@Override
			protected Void doInBackground(String[] ... params) {
				// execute wraps the whole String array as one parameter, so params[0] holds every
				// challenge id passed to claimCoins.
				String[] challengeIds = params[0];
				BackendManager backend = NetworkBackendManager.getInstance();
				int coins = 0;
				try {
					// The backend's returned value replaces the stored coin count rather than
					// being added to it; if the call throws, coins stays 0 in the failure
					// broadcast.
					coins = backend.claimCoins(challengeIds);

					UserStats stats = StatsDao.getInstance().getStats();
					stats.setCoins(coins);
					StatsDao.getInstance().update(stats);
					
					Intent intent = new ClaimRewardIntent(true, coins);
					context.sendBroadcast(intent);
				} catch (BackendServiceException bse) {
					Logger.e("error wrapping BackendManager.claimCoins()", bse);
					// Failures use the same ClaimRewardIntent action, flagged by statusOk false.
					Intent intent = new ClaimRewardIntent(false, coins);
					context.sendBroadcast(intent);
				}
				return null;
			}
		}.execute(challengeId);
    }
    
    public void buyPack(int packId) {
		new AsyncTask<Integer, Void, Void>() {
			@Override
			protected Void doInBackground(Integer ... params) {
				int packId = params[0];
				BackendManager backend = NetworkBackendManager.getInstance();
				try {
					UserDataDto userDataDto = backend.buyPack(packId);
					// The returned user data is pushed into local storage before the success
					// broadcast, so receivers read updated data.
					SyncService.getInstance().syncUserData(userDataDto);
					
					Intent intent = new BuyPackIntent(true);
					context.sendBroadcast(intent);
				} catch (BackendServiceException bse) {
					Logger.e("error wrapping BackendManager.claimCoins()", bse);
					Intent intent = new BuyPackIntent(false);
					context.sendBroadcast(intent);
				}
				return null;
			}
		}.execute(packId);
    }
    
    public void likePhoto(final Challenge challenge) {
    	new AsyncTask<Challenge, Void, Void>() {
			@Override
			protected Void doInBackground(Challenge ... params) {
				Challenge challenge = params[0];
				BackendManager backend = NetworkBackendManager.getInstance();
				try {
					// Failures are logged only; no broadcast is sent for likes in either case.
					backend.likeChallenge(challenge);
					Logger.i("Challenge liked on backend");
				} catch (BackendServiceException bse) {
					Logger.e("error wrapping BackendManager.likeCHallenge()", bse);
				}
				return null;
			}
		}.execute(challenge);
    }
    
    /**
     * Broadcasted intent to notify a coins reward claim result
     *
     */
    public static class ClaimRewardIntent extends Intent {
    	
    	/**
    	 * Receivers register for this action; isSuccessful and getCoins read the extras back with
    	 * defaults false and 0.
    	 */
    	public static final String INTENT_NAME = "com.obnomex.shot.service.BACKEND_CLAIM_COINS";
    	private static final String SUCCESSFUL_KEY = "com.obnomex.shot.intent.successful";
    	private static final String COINS_KEY = "com.obnomex.shot.intent.coins";
    	
    	public ClaimRewardIntent(boolean statusOk, int coins) {
			super(INTENT_NAME);
			putExtra(SUCCESSFUL_KEY, statusOk);
			putExtra(COINS_KEY, coins);
		}
    	
    	public static boolean isSuccessful(Intent intent) {
    		return intent.getBooleanExtra(SUCCESSFUL_KEY, false);
    	}
    	
    	public static int getCoins(Intent intent) {
    		return intent.getIntExtra(COINS_KEY, 0);
    	}
    	
    }

    public static class BuyPackIntent extends Intent {
    	
    	/**
    	 * Shares its success key string with ClaimRewardIntent, so receivers tell the two apart by
    	 * action, not by extras.
    	 */
    	public static final String INTENT_NAME = "com.obnomex.shot.service.BACKEND_BUY_PACK";
    	private static final String SUCCESSFUL_KEY = "com.obnomex.shot.intent.successful";
    	
    	public BuyPackIntent(boolean statusOk) {
			super(INTENT_NAME);
			putExtra(SUCCESSFUL_KEY, statusOk);
		}
    	
    	/**
    	 * An intent lacking the extra reads as unsuccessful.
    	 */
    	public static boolean isSuccessful(Intent intent) {
    		return intent.getBooleanExtra(SUCCESSFUL_KEY, false);
    	}
    	
    }
}
