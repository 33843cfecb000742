/*
 * Lets the user post an image to their main Tumblr blog through OAuth with the Scribe library. A
 * stored token, secret and blog name restore the session at construction. Without them, share
 * starts authorize, which opens a login activity and listens for the broadcast carrying the
 * verifier. The receiver trades that verifier for an access token, confirms it with a user info
 * request, saves the session and retries the pending share. Every outcome of sharing or login is
 * reported as a TumblrUploadedIntent broadcast with a success flag.
 */
package com.obnomex.shot.service.tumblr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnomex.shot.R;
import com.obnomex.shot.activities.impl.TumblrLoginActivity;
import com.obnomex.shot.intents.TumblrLoginIntent;
import com.obnomex.shot.intents.TumblrUploadedIntent;
import com.obnomex.shot.service.twitter.ShareImageInfo;
import com.obnomex.shot.utils.Constants;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.StringUtils;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TumblrApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class TumblrManager {

  private static final String USER_INFO_URL = "https://api.tumblr.com/v2/user/info";
  /**
   * The {base-hostname} placeholder is replaced by the stored blog name in doShare.
   */
  private static final String POST_IMAGE_URL = "https://api.tumblr.com/v2/blog/{base-hostname}/post";
  private static final String BLOG_REGEX = "{base-hostname}";

  protected static TumblrManager instance;
  
  /**
   * Request code passed to startActivityForResult when the login activity is opened.
   */
  public static final int TUMBLR_LOGIN_REQUEST_CODE = 7000;

  private OAuthService service;
  /**
   * Request token from authorize, needed later by verifyCredentials to obtain the access token.
   */
  private Token requestToken;
  private Token accessToken;
  /**
   * Share requested before login; the receiver retries it once the credentials are verified.
   */
  private ShareImageInfo pendingShare;
  private Activity context;
  private String mainBlogName;
  private SharedPreferences preferences;

  private static final String TUMBLR_PREFERENCE = "tumblr-preference";
  private static final String TUMBLR_TOKEN_PREF = "token";
  private static final String TUMBLR_SECRET_PREF = "secret";
  private static final String TUMBLR_BLOG_PREF = "blogname";
  private static final String TUMBLR_NAME_PREF = "name";
  

  public TumblrManager(final Activity context) {
    this.context = context;

    this.preferences = context.getSharedPreferences(TUMBLR_PREFERENCE, Context.MODE_PRIVATE);

    String apiKey = Constants.getString(R.string.tumblr_key);
    String apiSecret = Constants.getString(R.string.tumblr_sec);

    ServiceBuilder builder = new ServiceBuilder().provider(TumblrApi.class).apiKey(apiKey)
        .apiSecret(apiSecret).callback("oauth://tumblr");

    this.service = builder.build();

    String token = this.preferences.getString(TUMBLR_TOKEN_PREF, "");
    String secret = this.preferences.getString(TUMBLR_SECRET_PREF, "");
    String blogName = this.preferences.getString(TUMBLR_BLOG_PREF, "");

    // All three values must be stored for the session to be restored. A partial set leaves the
    // manager unauthenticated.
    if (StringUtils.isNotEmpty(token) && StringUtils.isNotEmpty(secret)
        && StringUtils.isNotEmpty(blogName)) {
      this.accessToken = new Token(token, secret);
      this.mainBlogName = blogName;
    }
  }

  public boolean isAuthenticated() {
    return this.accessToken != null;
  }

  /**
   * Runs on a new thread because the OAuth calls block on the network. Any Throwable is logged and
   * reported as a failure broadcast.
   */
  public void share(final ShareImageInfo info) {
    new Thread(new Runnable() {
      public void run() {
        try {

          if (TumblrManager.this.isAuthenticated()) {
            doShare(info);
          } else {
            authorize(); // start user authorization flow
            // Stored after authorize returns; the receiver reads it only once the login broadcast
            // arrives.
            TumblrManager.this.pendingShare = info;
          }
        } catch (Throwable e) {
          String msg = "Error sharing image on tumblr";
          Logger.e(msg, e);
          endWithError();
        }
      }
    }).start();
  }

  private void endWithError() {
    end(false);
  }

  private void endSuccessfully() {
    end(true);
  }

  /**
   * Results leave this class only through this broadcast.
   */
  private void end(boolean successfully) {
    this.context.sendBroadcast(new TumblrUploadedIntent(successfully));
  }

  /**
   * Posts a photo by its source URL, not by uploading bytes, with the share text as the caption.
   * Exceptions and non-success responses both broadcast a failure.
   */
  private void doShare(ShareImageInfo info) {

    try {
      
    String postUrl = POST_IMAGE_URL.replace(BLOG_REGEX, this.mainBlogName);
    
    OAuthRequest req = new OAuthRequest(Verb.POST, postUrl);
    req.addBodyParameter("type", "photo");
    req.addBodyParameter("caption", info.getText());
    req.addBodyParameter("source", info.getUploadImageUrl());
    req.addHeader("Content-Type", "application/x-www-form-urlencoded");

    this.service.signRequest(accessToken, req);
    Response res = req.send();

    Logger.i("GET USER INFO response:" + res.getBody());

    if (res.isSuccessful()) {
      Logger.e("Pic uploaded to tumblr");
    	endSuccessfully();
    } else {
      Logger.e("Could not upload pic to tumblr");
    	endWithError();
    }
    
    } catch (Exception e) {
    	Logger.e("Error submiting photo to tumblr", e);
    	endWithError();
    }
  }

  /**
   * Fetches a request token, which is a blocking network call. It then opens the login activity
   * with the authorization URL under the "oauth.key" extra and registers the receiver on the
   * Activity for the login token broadcast.
   */
  public void authorize() {
    this.requestToken = this.service.getRequestToken();
    String authUrl = this.service.getAuthorizationUrl(this.requestToken);

    Intent intent = new Intent(this.context.getApplicationContext(),
        TumblrLoginActivity.class);
    intent.putExtra("oauth.key", authUrl);

    this.context.startActivityForResult(intent, TUMBLR_LOGIN_REQUEST_CODE);

    IntentFilter intentFilter = new IntentFilter("com.obnomex.shot.TUMBLR_LOGIN_TOKEN_INTENT");
    this.context.registerReceiver(this.receiver, intentFilter);
  }

  /**
   * Handles one login broadcast: it unregisters itself straight away while the token check runs on
   * a new thread. The token is the OAuth verifier, and an empty one is a failure. When
   * verification fails, verifyCredentials has already broadcast the error, so nothing more is sent
   * here.
   */
  protected BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, final Intent intent) {
      new Thread(new Runnable() {
        public void run() {
          String token = TumblrLoginIntent.getToken(intent);
          if (TextUtils.isEmpty(token)) {
            Logger.w("Invalid token received: " + token);
            endWithError();
          } else {
            if (verifyCredentials(token)) {
              if (TumblrManager.this.pendingShare != null) {
                share(TumblrManager.this.pendingShare);
              } else {
            	  endSuccessfully();
              }
            }
          }
        }
      }).start();
      context.unregisterReceiver(this);
    }
  };

  /**
   * Trades the verifier for an access token, then confirms it with a user info call. Only a
   * successful response is saved and makes the manager authenticated; a failure is broadcast.
   */
  private boolean verifyCredentials(String verifier) {
    boolean result = false;
    try {
      Verifier verifierObject = new Verifier(verifier);

      Token accessToken = this.service.getAccessToken(this.requestToken, verifierObject);

      OAuthRequest req = new OAuthRequest(Verb.GET, USER_INFO_URL);
      this.service.signRequest(accessToken, req);

      Response res = req.send();
      Logger.i("GET USER INFO response:" + res.getBody());
      if (res.isSuccessful()) {
        saveAuth(accessToken, res.getBody());
        this.accessToken = accessToken;
        result = true;
      } else {
        endWithError();
      }
    } catch (Throwable e) {
      String msg = "Error getting tumblr user info";
      Logger.e(msg, e);
      endWithError();
    }

    return result;
  }
  

  protected void saveAuth(Token accessToken, String userInfo) {
    JsonParser parser = new JsonParser();
    JsonObject resultObject = parser.parse(userInfo).getAsJsonObject();
    JsonElement responseObject = resultObject.get("response");

    JsonObject user = responseObject.getAsJsonObject().get("user").getAsJsonObject();

    String name = user.get("name").getAsString();

    JsonArray blogs = user.get("blogs").getAsJsonArray();

    String blogName = blogs.get(0).getAsJsonObject().get("url").getAsString().replaceAll("https?:", "")
        .replaceAll("/", "");

    Logger.i("Tumblr blog : " + blogName);
    
    this.mainBlogName = blogName;

    SharedPreferences.Editor editor = this.preferences.edit();
    editor.putString(TUMBLR_TOKEN_PREF, accessToken.getToken());
    editor.putString(TUMBLR_SECRET_PREF, accessToken.getSecret());
    editor.putString(TUMBLR_BLOG_PREF, blogName);
    editor.putString(TUMBLR_NAME_PREF, name);
    // commit writes synchronously, so the session survives if the process ends right after login.
    editor.commit();
  }

  /**
   * Returns an empty string when no session has been saved.
   */
  public String getLoggedUserName() {
    return this.preferences.getString(TUMBLR_NAME_PREF, "");
  }

  /**
   * Removes all four stored keys and the session held here, so this manager and one constructed
   * afterwards are unauthenticated.
   */
  public void invalidateSession() {
    this.preferences.edit().remove(TUMBLR_BLOG_PREF).remove(TUMBLR_NAME_PREF)
        .remove(TUMBLR_SECRET_PREF).remove(TUMBLR_TOKEN_PREF).commit();
    this.accessToken = null;
    this.mainBlogName = null;
  }

}
