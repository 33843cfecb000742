/*
 * Fetches the startup game data each time the service is started, on an AsyncTask, then syncs it
 * into local storage, records tracking events and broadcasts a ChallengesUpdateIntent carrying
 * success or failure. Collaborators are taken from their singletons in onCreate, so
 * FacebookFriendsService and PushService must have been initialised first or their fields are
 * null. The service stops itself when the task finishes.
 */
package com.obnomex.shot.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.obnomex.shot.R;
import com.obnomex.shot.backend.BackendManager;
import com.obnomex.shot.backend.impl.NetworkBackendManager;
import com.obnomex.shot.exception.BackendServiceException;
import com.obnomex.shot.intents.ChallengesUpdateIntent;
import com.obnomex.shot.model.dto.GameDataDto;
import com.obnomex.shot.model.dto.HighestPositionsDto;
import com.obnomex.shot.tracking.Tracker;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.StringUtils;

/**
 * A service that gets basic data from backend and sends it to UI. 
 *
 */
public class InitDataService extends Service {
    
    /**
     * Read from the purgeData preference, default true, on each start and passed to
     * SyncService.sync.
     */
    private boolean purge = false;
    private BackendManager backend;
    private SyncService syncService;
    private PushService pushService;
    private SharedPreferences defaultPreferences;
    private FacebookFriendsService facebookFriendsService;
    private Tracker tracker;
	
	@Override
	public void onCreate() {
	    backend = NetworkBackendManager.getInstance();
	    syncService = SyncService.getInstance();
	    pushService = PushService.getInstance(getApplicationContext());
	    defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    facebookFriendsService = FacebookFriendsService.getInstance();
	    tracker = Tracker.getInstance(this);
		Logger.i("Service InitDataService created");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.i("Service InitDataService started");
		this.purge = defaultPreferences.getBoolean("purgeData", true);
		new RequestInitDataTask().execute(new String[0]);
	    
		 // Not sticky: if the process is killed, the system does not restart the service until it
		 // is started again.
		 return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
	    // Releases the tracker obtained in onCreate with this same context.
	    Tracker.releaseInstance(this);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null; // No bindService implemented
	}
	
	private class RequestInitDataTask extends AsyncTask<String, Integer, GameDataDto> {
	    
	    /**
	     * Set at the start of doInBackground and read in onPostExecute to log how long the whole
	     * run took.
	     */
	    private long startTimestamp;
	    
        protected GameDataDto doInBackground(String... arg0) {
        	GameDataDto dto = null;
            startTimestamp = System.currentTimeMillis();
            try {
                // Get facebook friends and store them on DB
                facebookFriendsService.syncFriends();
                // Get GameDataDto from backend
            	dto = backend.loadGameData();
            	// Register device for push notifications using the push token from the initDto
            	pushService.register(dto.getInitDto().getPushToken());
            } catch (BackendServiceException bse) {
                // Returning null makes onPostExecute broadcast a failed update; friend sync errors
                // never reach here because syncFriends catches them.
                Logger.e("Failed to get init data. Service will retry in next run", bse);
                dto = null;
            }
        	return dto;
        }
        
        /**
         * Runs on the main thread, so the sync and broadcasts happen there.
         */
        protected void onPostExecute(GameDataDto result) {
        	if(result != null) {
        		trackInit(result);
        		Logger.i("InitDto fetchet succesfull: " + result);
        		// Sync user data from backend to DB
        		syncService.sync(result, purge);
                
        		// The weekly highest positions are attached only when the start data includes
        		// them; otherwise a plain success update is sent.
        		if(result.getStartDto() != null && result.getStartDto().getWeekHighestPositions() != null) {
            		HighestPositionsDto winners = result.getStartDto().getWeekHighestPositions();
                    sendBroadcast(new ChallengesUpdateIntent(winners, true));
        		} else {
                    sendBroadcast(new ChallengesUpdateIntent(true));
        		}
        	} else {
                sendBroadcast(new ChallengesUpdateIntent(false));
        	}
        	long time = System.currentTimeMillis() - startTimestamp;
        	Logger.i("Async task took: " + time);
        	
        	//stop service
            stopSelf();
        }

		protected void trackInit(GameDataDto result) {
			boolean adsFree = result.getInitDto().isAdsFree();
    		// The init event's detail text has the ads-free flag substituted in; an extra paid
    		// event follows only for ads-free users.
    		tracker.trackEvent(R.string.init_action, R.string.init_event, StringUtils.replaceTextVars(getString(R.string.init_detail), adsFree));
    		if(adsFree) {
    			tracker.trackEvent(R.string.app_paid_action, R.string.app_paid_event, "");
    		}
		}
    }
}
