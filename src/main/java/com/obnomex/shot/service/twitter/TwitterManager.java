/*
 * Posts a status update to the Twitter API over OAuth 1.0a with the Scribe library, logging the
 * user in first when no access token is stored. twit records the activity and message, then on a
 * background thread either posts at once or calls authenticate, which opens TwitterLoginActivity
 * and registers a receiver for the verifier. onTokenReceived trades the verifier for an access
 * token, checks it against verify_credentials, saves it with profile fields in private shared
 * preferences, then resumes the pending tweet. Outcomes of these steps are reported by
 * broadcasting a TwitterUploadedIntent through the last activity given, and the singleton's fields
 * are shared across these threads.
 */
package com.obnomex.shot.service.twitter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnomex.shot.R;
import com.obnomex.shot.activities.impl.TwitterLoginActivity;
import com.obnomex.shot.intents.TwitterLoginIntent;
import com.obnomex.shot.intents.TwitterUploadedIntent;
import com.obnomex.shot.utils.Constants;
import com.obnomex.shot.utils.Logger;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class TwitterManager {
	/**
	 * Request code with which authenticate starts the login activity.
	 */
	public static final int TWITTER_LOGIN_REQUEST_CODE = 6000;

	private static final String TWITTER_PREFERENCE = "twitter-preferences";
	private static final String TWITTER_TOKEN_PREF = "auth-token";
	private static final String TWITTER_SECRET_PREF = "auth-secret";
	private static final String TWITTER_SCREEN_NAME_PREF = "screen-name";
	private static final String TWITTER_THUMB_PREF = "thumb";
	private static final String TWITTER_NAME_PREF = "name";

	private static final String TWITTER_URL_UPDATE = "https://api.twitter.com/1.1/statuses/update.json";
	private static final String TWITTER_URL_VERIFY_CREDENTIALS = "https://api.twitter.com/1/account/verify_credentials.json";

	protected static TwitterManager instance;
	/**
	 * Last activity passed to twit or authenticate; used for result broadcasts, for the
	 * preferences in saveAuth and to unregister the receiver.
	 */
	protected Activity rootContext = null;
	protected OAuthService oauthService = null;
	/**
	 * Request token from the first OAuth step, kept until onTokenReceived exchanges it with the
	 * verifier.
	 */
	protected Token requestToken = null;
	/**
	 * Message waiting to be posted; twitMessage sets it back to null after each attempt.
	 */
	protected ShareImageInfo msg = null;

	/**
	 * Set when twit had to log in first, so onTokenReceived posts the message instead of only
	 * reporting a successful login.
	 */
	private boolean tweetPending;

	private TwitterManager() {
	}

	public static TwitterManager getInstance() {
		if (instance == null) {
			init();
		}
		return instance;
	}

	/**
	 * Builds the singleton and its OAuth service from the key and secret string resources; the
	 * callback is sent to the server with the request token.
	 */
	private static void init() {
		instance = new TwitterManager();
		String apiKey = Constants.getString(R.string.tw_key);
		String apiSecret = Constants.getString(R.string.tw_sec);
		String callback = "oauth://twitter";
		instance.oauthService = new ServiceBuilder()
				.provider(TwitterApi.class).apiKey(apiKey)
				.apiSecret(apiSecret).callback(callback).build();
	}

	/**
	 * Returns at once; the work runs on a new thread because Android forbids network I/O on the
	 * main thread.
	 */
	public void twit(final Activity root, final ShareImageInfo msg) {
		rootContext = root;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (root == null) {
						throw new IllegalArgumentException(
								"no, root can not be null!");
					}
					TwitterManager.this.msg = msg;
					// With no stored token the message stays in msg and is posted after login by
					// onTokenReceived.
					if (!isAuthenticated(root)) {
						tweetPending = true;
						TwitterManager.this.authenticate(root);
					} else {
						TwitterManager.this.twitMessage();
					}
				} catch (Throwable e) {
					// Any failure here is reported as an unsuccessful upload broadcast.
					endWithError();
				}
			}
		}).start();
	}

	private void twitMessage() {
		try {

			// Only the message text is sent, as the status parameter; the image fields of
			// ShareImageInfo are not used.
			OAuthRequest req = new OAuthRequest(Verb.POST, TWITTER_URL_UPDATE);
			req.addBodyParameter("status", msg.getText());
			// Signs with the access token read from preferences at this moment.
			oauthService.signRequest(getToken(rootContext), req);

			Response response = req.send();
			if (response.isSuccessful()) {
				endSuccessfully();
			} else {
				Logger.e("Error tweeting riddle. Error code: "
						+ response.getCode() + " - Body: " + response.getBody());
				endWithError();
			}

		} catch (Exception e) {
			endWithError();
		}
		// Cleared after every attempt, success or failure, so a later login does not resend this
		// message.
		msg = null;
	}

	private void endWithError() {
		end(false);
	}

	private void endSuccessfully() {
		end(true);
	}

	/**
	 * Broadcasts through rootContext, so twit or authenticate must have set it first.
	 */
	private void end(boolean successfully) {
		rootContext.sendBroadcast(new TwitterUploadedIntent(successfully));
	}

	/**
	 * True when both token and secret are stored; the token is not checked with the server.
	 */
	public boolean isAuthenticated(Activity root) {
		return (getToken(root) != null);
	}

	/**
	 * getRequestToken does network I/O, so this must run off the main thread, as twit does.
	 */
	public void authenticate(Activity root) {
		rootContext = root;
		requestToken = oauthService.getRequestToken();
		String authUrl = oauthService.getAuthorizationUrl(requestToken);

		Intent intent = new Intent(root.getApplicationContext(),
				TwitterLoginActivity.class);
		// The login activity receives the authorisation URL under the extra key oauth.key.
		intent.putExtra("oauth.key", authUrl);
		root.startActivityForResult(intent, TWITTER_LOGIN_REQUEST_CODE);
		IntentFilter filter = new IntentFilter(
				"com.obnomex.shot.TWITTER_LOGIN_TOKEN_INTENT");
		// The receiver unregisters itself after its first broadcast, so each login registers it
		// anew.
		root.registerReceiver(receiver, filter);
	}

	protected BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, final Intent intent) {
			// onReceive runs on the main thread, so the network exchange for the verifier moves to
			// a new thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					String token = TwitterLoginIntent.getToken(intent);
					TwitterManager.getInstance().onTokenReceived(token);
				}
			}).start();
			rootContext.unregisterReceiver(this);
		};
	};

	/**
	 * Called after getting the verifier from user in order to get the definitive access token.
	 * 
	 * @param verifier
	 */
	private void onTokenReceived(String verifier) {
		try {
			Verifier v = new Verifier(verifier);
			// Second OAuth step: the request token from authenticate plus the user's verifier give
			// the access token.
			Token accessToken = oauthService.getAccessToken(requestToken, v);

			OAuthRequest req = new OAuthRequest(Verb.GET,
					TWITTER_URL_VERIFY_CREDENTIALS);
			// The new token is checked against verify_credentials before anything is saved.
			oauthService.signRequest(accessToken, req);
			Response res = req.send();

			// If verification is not successful, nothing is saved and the failure is broadcast.
			if (res.isSuccessful()) {
				saveAuth(res.getBody(), accessToken);
				// A pending tweet goes through twit, which broadcasts its own result; otherwise
				// the login alone is reported as success.
				if (tweetPending) {
					twit(rootContext, msg);
					tweetPending = false;
				} else {
					endSuccessfully();
				}
			} else {
				endWithError();
			}

		} catch (Exception e) {
			endWithError();
			Logger.e("No valid twitter credentials obtained");
		}
	}

	/**
	 * Save the access token and secret, together with the user data read from
	 * the verify credentials response, in preferences for future use
	 * 
	 * @param sResponse
	 * @param accessToken
	 */
	protected void saveAuth(String sResponse, Token accessToken) {
		try {
			// The body must be a JSON object with string fields name, profile_image_url and
			// screen_name; if one is missing or unreadable the exception is logged and nothing is
			// stored.
			JsonObject object = (JsonObject) new JsonParser().parse(sResponse);
			String name = object.get("name").getAsString();
			String thumb = object.get("profile_image_url").getAsString();
			String screenName = object.get("screen_name").getAsString();

			SharedPreferences preferences = rootContext.getSharedPreferences(
					TWITTER_PREFERENCE, Context.MODE_PRIVATE);

			// Token, secret and the three profile fields are written in a single commit.
			preferences.edit().putString(TWITTER_TOKEN_PREF, accessToken.getToken())
					.putString(TWITTER_SECRET_PREF, accessToken.getSecret())
					.putString(TWITTER_NAME_PREF, name)
					.putString(TWITTER_SCREEN_NAME_PREF, screenName)
					.putString(TWITTER_THUMB_PREF, thumb).commit();
		} catch (Exception e) {
			Logger.e("Could not read verify credentials data", e);
		}
	}

	/**
	 * Get the auth token and secret from the saved shared preferences
	 * 
	 * @param root
	 * @return the saved token, or null if there is none
	 */
	protected Token getToken(Context root) {
		SharedPreferences preferences = root.getSharedPreferences(
				TWITTER_PREFERENCE, Context.MODE_PRIVATE);

		String token = preferences.getString(TWITTER_TOKEN_PREF, null);
		String secret = preferences.getString(TWITTER_SECRET_PREF, null);

		// Both values must be present; a token without its secret counts as no login.
		return (token != null && secret != null) ? new Token(token, secret)
				: null;
	}

	/**
	 * Remove auth token and secret from the saved shared preferences in order to
	 * close the session
	 * 
	 * @param root
	 */
	public void invalidateSession(Context root) {
		SharedPreferences preferences = root.getSharedPreferences(
				TWITTER_PREFERENCE, Context.MODE_PRIVATE);

		// Removes the profile fields too, so getInfo afterwards returns all nulls.
		preferences.edit().remove(TWITTER_TOKEN_PREF)
				.remove(TWITTER_SECRET_PREF).remove(TWITTER_SCREEN_NAME_PREF)
				.remove(TWITTER_THUMB_PREF).remove(TWITTER_NAME_PREF).commit();
	}

	/**
	 * Reads the profile saved by saveAuth; each field is null when nothing is saved.
	 */
	public TwitterUserInfo getInfo(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				TWITTER_PREFERENCE, Context.MODE_PRIVATE);

		String name = preferences.getString(TWITTER_NAME_PREF, null);
		String username = preferences.getString(TWITTER_SCREEN_NAME_PREF, null);
		String thumb = preferences.getString(TWITTER_THUMB_PREF, null);

		return new TwitterUserInfo(name, username, thumb);
	}

	/**
	 * Inner (non-static) class, so creating it outside this class needs a TwitterManager instance.
	 */
	public class TwitterUserInfo {
		private String name;
		private String username;
		private String thumb;

		public TwitterUserInfo(String name, String username, String thumb) {
			this.name = name;
			this.username = username;
			this.thumb = thumb;
		}

		public String getName() {
			return name;
		}

		public String getUsername() {
			return username;
		}

		public String getThumb() {
			return thumb;
		}
	}

}
