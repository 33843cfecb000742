/*
 * Shows the configuration preference screen and applies each change as it is saved. The activity
 * listens on the default shared preferences from onCreate until onDestroy, and
 * onSharedPreferenceChanged dispatches on the changed key. Depending on the key it reschedules the
 * periodic data service, points the backend or VGN service at a new address, or logs out of
 * Facebook before switching the app id and restarting from the splash screen.
 */
package com.obnomex.shot.activities.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.obnomex.shot.R;
import com.obnomex.shot.backend.impl.DefaultVgnService;
import com.obnomex.shot.backend.impl.NetworkBackendManager;
import com.obnomex.shot.db.FriendsDao;
import com.obnomex.shot.facebook.FacebookService;
import com.obnomex.shot.service.InitDataService;
import com.obnomex.shot.utils.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.commons.lang3.math.NumberUtils;

public class ConfigurationActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {	
	public static final String REFRESH_INTERVAL_KEY = "refreshInterval";
	public static final String BACKEND_URL_KEY = "backendUrl";
	public static final String FB_APP_ID_KEY = "fbAppId";
	public static final String VGN_STAGE_KEY = "vgnStage";
	public static final String PURGE_DATA_KEY = "purgeData";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.configuration);
				
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		preferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys are matched ignoring case, and the separate checks let each key run only its own
		// block.
		if (REFRESH_INTERVAL_KEY.equalsIgnoreCase(key)) {			
			Intent serviceIntent = new Intent(getApplicationContext(), InitDataService.class);	            	
        	// Request code 0 and the same intent give a matching PendingIntent each time, so
        	// cancel removes the alarm scheduled earlier.
        	PendingIntent pendingServiceIntent = PendingIntent.getService(getApplicationContext(), 0, serviceIntent, 0);
        	final AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        	
			String sInterval = sharedPreferences.getString(REFRESH_INTERVAL_KEY, null);
			
        	// A missing or non-numeric value leaves any existing schedule unchanged.
        	if (sInterval != null && NumberUtils.isNumber(sInterval)) {
        		mgr.cancel(pendingServiceIntent);
        		
        		// The value is the repeat interval in milliseconds for AlarmManager and is
        		// truncated to a long, so 60000 repeats every minute and 1.5 becomes 1; the first
        		// run is due immediately.
        		long timer = NumberUtils.createNumber(sInterval).longValue();
        		mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), timer, pendingServiceIntent);
        	}
		}
		
		if (BACKEND_URL_KEY.equalsIgnoreCase(key)) {
			NetworkBackendManager service = (NetworkBackendManager) NetworkBackendManager.getInstance();	
			// Falls back to the default backend string resource when the key has no value.
			service.setHost(sharedPreferences.getString(
					  						BACKEND_URL_KEY, 
					  						getString(R.string.default_backend)));
			//when changing the backend host the local session is invalidated
			service.invalidateSession();
		}
		
		if(VGN_STAGE_KEY.equalsIgnoreCase(key)) {
			DefaultVgnService vgnService = (DefaultVgnService) DefaultVgnService.getInstance();
			vgnService.setVgnBackend(sharedPreferences.getString(VGN_STAGE_KEY, getString(R.string.default_vgn)));
		}
		
		if(FB_APP_ID_KEY.equalsIgnoreCase(key)) {
			 final FacebookService facebook = FacebookService.getInstance();
			 final String newAppId = sharedPreferences.getString(key, getString(R.string.default_fb_app_id));
			 
			 // The app id is switched only after logout succeeds; each failure callback only logs,
			 // leaving the old id in place.
			 facebook.logout(new AsyncFacebookRunner.RequestListener(){
				 private String errorMessage = "Error loging out user";
				 
				@Override
				public void onMalformedURLException(MalformedURLException e, Object state) {
					Logger.e(errorMessage, e);					
				}
				@Override
				public void onIOException(IOException e, Object state) {
					Logger.e(errorMessage, e);					
				}
				@Override
				public void onFileNotFoundException(FileNotFoundException e, Object state) {
					Logger.e(errorMessage, e);	
				}
				@Override
				public void onFacebookError(FacebookError e, Object state) {
					Logger.e(errorMessage, e);	
				}
				@Override
				public void onComplete(String response, Object state) {
					// Clears stored friends and switches the app id, then restarts at the splash
					// screen with the activities above it cleared and closes this screen.
					FriendsDao.getInstance().deleteAll();
					facebook.setAppId(newAppId);
					Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			 });
		}
	}
}
