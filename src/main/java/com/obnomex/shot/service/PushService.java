/*
 * Registers the device with GCM, applies pushed challenge data to local storage, and shows one
 * status-bar notification per push type. receiveMessage parses a message, updates the challenge
 * through SyncService and then calls notify, which the daily self-notification receiver also calls
 * directly. A per-type pending count in the push-notifications preferences decides whether the
 * text names the sender or counts grouped messages; register clears those counts. init must run
 * before getInstance returns anything but null.
 */
package com.obnomex.shot.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnomex.shot.R;
import com.obnomex.shot.activities.impl.SplashActivity;
import com.obnomex.shot.backend.impl.NetworkBackendManager;
import com.obnomex.shot.db.ChallengeDao;
import com.obnomex.shot.exception.BackendServiceException;
import com.obnomex.shot.intents.ChallengesUpdateIntent;
import com.obnomex.shot.model.Challenge;
import com.obnomex.shot.model.ChallengeType;
import com.obnomex.shot.model.PushType;
import com.obnomex.shot.model.dto.ChallengeDTO;
import com.obnomex.shot.network.GsonFactory;
import com.obnomex.shot.tracking.Tracker;
import com.obnomex.shot.utils.Constants;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.PRData;
import com.obnomex.shot.utils.StringUtils;

/**
 * An singleton instance that takes care of GCM registrations and handles
 * pushed notifications.
 * 
 * 
 */
public class PushService {

	private static PushService instance = null;
	private Context context;
	private SyncService syncService;
	private ChallengeDao challengeDao;
	private SharedPreferences pushPreferences;
	private Tracker tracker;
	private JsonParser jsonParser;
	private Gson gson;

	private PushService(Context context) {
		this.context = context;
		jsonParser = new JsonParser();
		gson = GsonFactory.createGson();
		syncService = SyncService.getInstance();
		challengeDao = ChallengeDao.getInstance();
		pushPreferences = context.getSharedPreferences("push-notifications", Context.MODE_PRIVATE);
		tracker = Tracker.getInstance(context);
	}

	public static void init(Context context) {
		instance = new PushService(context);
	}

	/**
	 * Returns the instance stored by init; the context argument is not read.
	 */
	public static PushService getInstance(Context context) {
		return instance;
	}

	public void resetNotifications() {
		// Clearing every key resets the pending count of each push type to zero.
		pushPreferences.edit().clear().commit();
	}

	public void register(String pushToken) throws BackendServiceException {
		try {
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			String regId = GCMRegistrar.getRegistrationId(context);
			// With no stored registration id, or when registration is forced by Constants, a new
			// GCM registration is requested; the resulting id arrives outside this method.
			if (StringUtils.isEmpty(regId)
					|| Constants.FORCE_PUSH_REGISTRATION) {
				GCMRegistrar.register(context, Constants.PUSH_SENDER_ID);
			} else {
				// An existing id is sent to the backend only when it differs from the token the
				// backend returned.
				if (!regId.equals(pushToken)) {
					NetworkBackendManager.getInstance().registerPush(regId);
				}
				Logger.v("PUSH Already registered");
			}
			// At this point we can assume that the device is either already
			// registered or has just been registered. Therefore, it seems ok
			// to erase any past notifications looking at preferences.
			resetNotifications();
		} catch (Exception ex) {
			// Every failure, including the device or manifest checks, is recorded as an error
			// event with the exception's class name and not rethrown.
			tracker.trackEvent(R.string.error_event, R.string.error_push_action, ex.getClass().getSimpleName());
		}
	}

	public void unregister() {
		GCMRegistrar.unregister(context);
	}

	public void receiveMessage(PushType pushType, String data) {
		Bundle extras = new Bundle(1);
		// The payload must be a JSON object with a name field; the challenge field is optional.
		JsonObject json = jsonParser.parse(data).getAsJsonObject();
		if (json.has("challenge")) {
			JsonObject challengeJson = json.get("challenge").getAsJsonObject();
			ChallengeDTO challengeDto = gson.fromJson(challengeJson, ChallengeDTO.class);
			updateChallenge(pushType, challengeDto);
			extras.putString("challengeId", challengeDto.getChallengeId());
		}

		if (pushType.equals(PushType.DAILY_RIDDLES)) {
			extras.putBoolean("showDailyRiddles", true);
		}

		String userName = json.get("name").getAsString();
		notify(pushType, userName, extras);
	}

	private void updateChallenge(PushType type, ChallengeDTO challengeDto) {
		try {
			// New challenges are stored as received; for any other type the challenge's existing
			// local type is kept.
			if (type == PushType.NEW_CHALLENGE) {
				syncService.syncChallenge(challengeDto, ChallengeType.RECEIVED);
			} else { // Challenge must already exist
				Challenge challenge = challengeDao.findById(challengeDto.getChallengeId());
				syncService.syncChallenge(challengeDto, challenge.getType());
			}
			ChallengesUpdateIntent intent = new ChallengesUpdateIntent(true);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			Logger.e("Error trying to update challenge from push message", e);
		}
	}

	/**
	 * Shows the notification corresponding to a push type, unless notifications are switched off in
	 * the settings.
	 */
	public void notify(PushType pushType, String userName, Bundle extras) {
		// Returning here also leaves the pending count unchanged.
		if (!PRData.get().getGameSettings().isNotificationsEnabled()) {
			return;
		}
		int pushTypeValue = pushType.id();
		Resources resources = context.getResources();
		
		// Each push type id needs string resources named pushNotification.<id>.ticker, .title and
		// .subtitle, plus pushNotification.group.<id>.subtitle.
		int tickerResource = resources
				.getIdentifier("pushNotification." + pushTypeValue + ".ticker",
						"string", context.getPackageName());
		CharSequence tickerText = context.getString(tickerResource);
		Notification notification = new Notification(
				R.drawable.rp_notifications_bar_icon, tickerText,
				System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		if (pushType == PushType.WAKE_UP) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}

		int titleResource = resources
				.getIdentifier("pushNotification." + pushTypeValue + ".title",
						"string", context.getPackageName());
		CharSequence contentTitle = context.getString(titleResource);

		int contentTextResource;
		CharSequence contentText;
		String pendingNotificationsKey = pushType.name() + ".pending";
		int pendingNotifications = pushPreferences.getInt(pendingNotificationsKey, 0);
		
		// The first unread message of a type names the sender; later ones show a count, e.g. a
		// stored count of 2 gives the grouped text with 3 and stores 3.
		if (pendingNotifications == 0) {
			contentTextResource = resources
					.getIdentifier("pushNotification." + pushTypeValue + ".subtitle",
									"string", context.getPackageName());
			contentText = StringUtils.replaceTextVars(
					context.getString(contentTextResource), userName);
		} else {
			contentTextResource = resources
					.getIdentifier( "pushNotification.group." + pushTypeValue + ".subtitle",
									"string", context.getPackageName());
			contentText = StringUtils.replaceTextVars(
					context.getString(contentTextResource), pendingNotifications + 1);
		}

		Intent notificationIntent = new Intent(context, SplashActivity.class)
				.putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Using the type id as request code with FLAG_UPDATE_CURRENT keeps one pending intent per
		// type, whose extras the latest message overwrites.
		PendingIntent contentIntent = PendingIntent.getActivity(context, pushTypeValue, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		pushPreferences.edit().putInt(pendingNotificationsKey, pendingNotifications + 1).commit();

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The same type id as notification id replaces the type's earlier notification instead of
		// adding another.
		mNotificationManager.notify(pushTypeValue, notification);
	}
}
