/*
 * Wraps the legacy Facebook Android SDK as a process-wide service for login, posting, photo
 * upload, likes, comments, friends and profile lookups. The access token and its expiry are kept
 * in a private "facebook-session" preferences file and restored into the Facebook object by
 * checkTokens, which runs in the constructor and again before each login. login saves fresh tokens
 * before passing the result on, while invalidateSession and a successful logout remove them. Async
 * methods go through AsyncFacebookRunner and report to listeners; the blocking variants call
 * Facebook.request directly and throw I/O exceptions. init must run first, and the activity must
 * forward its result to authorizeCallback for authorization to finish.
 */
package com.obnomex.shot.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.obnomex.shot.R;
import com.obnomex.shot.facebook.listeners.BaseDialogListener;
import com.obnomex.shot.facebook.listeners.BaseRequestListener;
import com.obnomex.shot.utils.Constants;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookService {

    private static final String TAG = "FacebookService";
    private SharedPreferences mPrefs;
    /**
     * Permissions requested when login has to authorize.
     */
    private static final String[] PERMISSIONS = new String[] { "publish_stream", "user_photos", "email",
            "user_birthday" };
    public static final String FACEBOOK_PREFERENCES = "facebook-session";
    public static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_ACCESS_EXPIRES = "access_expires";
    private AsyncFacebookRunner mAsyncRunner;
    private Facebook facebook;
    /**
     * Context passed to init, kept for the service's lifetime and used for logout and token
     * extension.
     */
    Context ctx;
    private static FacebookService instance = null;

    public static void init(final Context context) {
        instance = new FacebookService(context);
    }

    public static FacebookService getInstance() {
        return instance;
    }

    private FacebookService(Context context) {
        ctx = context;
        mPrefs = ctx.getSharedPreferences(FACEBOOK_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // A "fbAppId" value in the default preferences overrides the app id bundled as a string
        // resource.
        String fbAppId = settings.getString("fbAppId", ctx.getString(R.string.default_fb_app_id));
        facebook = new Facebook(fbAppId);
        mAsyncRunner = new AsyncFacebookRunner(facebook);
        checkTokens();
    }

    /**
     * Changes only the in-memory Facebook object; the "fbAppId" preference is not updated.
     */
    public void setAppId(String appId) {
        facebook.setAppId(appId);
    }

    /**
     * A missing token leaves the Facebook object's current token untouched, and an expiry of 0
     * means none was stored, so it is not applied.
     */
    public void checkTokens() {
        String access_token = mPrefs.getString(KEY_ACCESS_TOKEN, null);
        long expires = mPrefs.getLong(KEY_ACCESS_EXPIRES, 0);
        if (access_token != null) {
            facebook.setAccessToken(access_token);
            Logger.d(TAG, "Found access token");
        }
        if (expires != 0) {
            facebook.setAccessExpires(expires);
        }
    }

    public void login(Activity context, final DialogListener callback) {
        Logger.d(TAG, "Logging into facebook");
        // Tokens are re-read first, so a session saved since construction counts as valid and
        // skips the dialog.
        checkTokens();
        // When the session is already valid, the callback is not invoked at all, so callers can
        // check isSessionValid to tell the cases apart.
        if (!facebook.isSessionValid()) {
            facebook.authorize(context, PERMISSIONS, new DialogListener() {

                @Override
                public void onComplete(Bundle values) {
                    Logger.d(TAG, "fb login complete");
                    // Tokens are persisted before the caller's callback runs, so code in that
                    // callback already sees the stored session.
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putString(KEY_ACCESS_TOKEN, facebook.getAccessToken());
                    editor.putLong(KEY_ACCESS_EXPIRES, facebook.getAccessExpires());
                    editor.commit();
                    callback.onComplete(values);
                }

                @Override
                public void onFacebookError(FacebookError e) {
                    Logger.d(TAG, "fb error from fb side complete");
                    callback.onFacebookError(e);
                }

                @Override
                public void onError(DialogError e) {
                    Logger.d(TAG, "fb login error " + e);
                    callback.onError(e);

                }

                @Override
                public void onCancel() {
                    Logger.d(TAG, "fb login canceled");
                    callback.onCancel();
                }
            });
        } else {
            Logger.d(TAG, "No need to login, token is still valid");
        }
    }

    public boolean isSessionValid() {
        return facebook.isSessionValid();
    }

    /**
     * message and name are always sent. caption and picture are added only when link is non-null;
     * for example, a picture with a null link is dropped.
     */
    public void postFeed(String title, String msg, String description, String link, String caption, String picture,
            RequestListener listener) {
        Logger.d(TAG, "posting message=" + msg);
        Bundle params = new Bundle();
        params.putString("message", msg);
        params.putString("name", title);
        if (description != null) {
            params.putString("description", description);
        }
        if (link != null) {
            params.putString("link", link);
            if (caption != null) {
                params.putString("caption", caption);
            }
            if (picture != null) {
                params.putString("picture", picture);
            }
        }
        mAsyncRunner.request("me/feed", params, "POST", listener, null);
    }

    /**
     * Posts without link, caption or picture.
     */
    public void postFeed(String title, String msg, String description, RequestListener listener) {

        postFeed(title, msg, description, null, null, null, listener);

    }

    /**
     * data must be an Intent or null; any other object fails the cast with ClassCastException.
     */
    public void authorizeCallback(int requestCode, int resultCode, Object data) {
        Intent intent = (Intent) data;
        facebook.authorizeCallback(requestCode, resultCode, intent);
    }

    /**
     * The stored session is cleared only on onComplete. On any error callback the saved token
     * stays in preferences and the error is forwarded unchanged.
     */
    public void logout(final RequestListener listener) {
        mAsyncRunner.logout(ctx, new RequestListener() {

            @Override
            public void onMalformedURLException(MalformedURLException e, Object state) {
                Logger.e(TAG, "malformed url exception");
                listener.onMalformedURLException(e, state);
            }

            @Override
            public void onIOException(IOException e, Object state) {
                Logger.e(TAG, "IO exception");
                listener.onIOException(e, state);
            }

            @Override
            public void onFileNotFoundException(FileNotFoundException e, Object state) {
                Logger.e(TAG, "File not found exception");
                listener.onFileNotFoundException(e, state);
            }

            @Override
            public void onFacebookError(FacebookError e, Object state) {
                Logger.e(TAG, "Facebook error exception");
                listener.onFacebookError(e, state);

            }

            @Override
            public void onComplete(String response, Object state) {
                Logger.e(TAG, "logged out!!");
                invalidateSession();
                listener.onComplete(response, state);

            }
        });
    }

    /**
     * Clears the saved token and expiry, then sets a null token and an expiry one millisecond in
     * the past, so the in-memory session no longer counts as valid.
     */
    public void invalidateSession() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.remove(KEY_ACCESS_TOKEN);
        editor.remove(KEY_ACCESS_EXPIRES);
        editor.commit();
        facebook.setAccessToken(null);
        facebook.setAccessExpires(System.currentTimeMillis() - 1);

    }

    /**
     * Variant without a caller listener: local state is cleared only if the logout request
     * completes.
     */
    public void logout() {
        mAsyncRunner.logout(ctx, new BaseRequestListener() {

            @Override
            public void onComplete(String response, Object state) {
                invalidateSession();
            }

        });

    }

    /**
     * Passes no listener, and this code writes no refreshed token to mPrefs.
     */
    public void extendAccessToken() {
        facebook.extendAccessTokenIfNeeded(ctx, null);
    }

    /**
     * Requests only the source, picture and images fields of the given photo path.
     */
    public void getPhotoInfo(String photo, RequestListener listener) {
        Bundle params = new Bundle();
        String[] fields = new String[] { "source", "picture", "images" };
        params.putStringArray("fields", fields);
        mAsyncRunner.request(photo, params, "GET", listener, null);
    }

    /**
     * The value becomes the type query parameter of picture URLs.
     */
    public enum PicType {
        SQUARE("square"), LARGE("large");

        private PicType(String name) {
            this.value = name;
        }

        private String value;

        public String value() {
            return value;
        }
    }

    /**
     * allowedFriendsIds is inserted verbatim into the privacy JSON. For example, "123,456" gives
     * allow "123,456" with SOME_FRIENDS, and no_story "1" suppresses the feed story. A null or
     * empty list sends no privacy field at all.
     */
    public void submitPhoto(String photoUrl, String message, String allowedFriendsIds, RequestListener listener) {
        Bundle bundle = new Bundle();

        bundle.putString("message", message);
        bundle.putString("url", photoUrl);

        if (StringUtils.isNotEmpty(allowedFriendsIds)) {
            bundle.putString("privacy", "{\"value\":\"CUSTOM\", \"friends\":\"SOME_FRIENDS\", \"allow\":\""
                    + allowedFriendsIds + "\"}");
            bundle.putString("no_story", "1");
        }

        mAsyncRunner.request("me/photos", bundle, "POST", listener, null);
    }

    /**
     * Same as the URL variant, but the raw image bytes go under "picture" instead of a "url"
     * parameter.
     */
    public void submitPhoto(byte[] photoBytes, String message, String allowedFriendsIds, RequestListener listener) {
        Bundle bundle = new Bundle();

        bundle.putString("message", message);
        bundle.putByteArray("picture", photoBytes);

        if (StringUtils.isNotEmpty(allowedFriendsIds)) {
            bundle.putString("privacy", "{\"value\":\"CUSTOM\", \"friends\":\"SOME_FRIENDS\", \"allow\":\""
                    + allowedFriendsIds + "\"}");
            bundle.putString("no_story", "1");
        }

        mAsyncRunner.request("me/photos", bundle, "POST", listener, null);
    }

    /**
     * Uses the runner's default request method and asks for installed, picture and name for each
     * friend.
     */
    public void getFriends(RequestListener listener) {
        Bundle params = new Bundle();
        params.putString("fields", "installed,picture,name");
        mAsyncRunner.request("me/friends", params, listener);
    }

    /**
     * Blocks the calling thread and returns the raw JSON response string.
     */
    public String getFriends() throws MalformedURLException, IOException {
        Bundle params = new Bundle();
        params.putString("fields", "installed,picture,name");
        return facebook.request("me/friends", params);
    }

    /**
     * Asks only for name and picture, while the blocking variant below also requests locale.
     */
    public void getUserInfo(BaseRequestListener listener) {
        Bundle params = new Bundle();
        params.putString("fields", "name, picture");
        mAsyncRunner.request("me", params, listener);
    }

    /**
     * Blocks the calling thread and returns the raw JSON for the current user.
     */
    public String getUserInfo() throws MalformedURLException, IOException {
        Bundle params = new Bundle();
        params.putString("fields", "name, picture, locale");
        return facebook.request("me", params);
    }

    /**
     * Ids are joined with commas, for example ["1","2"] becomes "1,2", and the apprequests dialog
     * opens in the given context.
     */
    public void appRequest(Context context, Collection<String> userIdsToRequest, BaseDialogListener listener) {
        Bundle parameters = new Bundle();
        parameters.putString("to", StringUtils.join(userIdsToRequest, ","));
        parameters.putString("message", context.getString(R.string.facebook_app_request));
        facebook.dialog(context, "apprequests", parameters, listener);
    }

    /**
     * POSTs an empty bundle to the photo's likes edge.
     */
    public void likePhoto(String photo, RequestListener listener) {
        mAsyncRunner.request(photo + "/likes", new Bundle(), "POST", listener, null);

    }

    public void likePhoto(String photo) throws FileNotFoundException, MalformedURLException, IOException {
        facebook.request(photo + "/likes", new Bundle(), "POST");
    }

    /**
     * Sends an FQL multiquery: query1 selects the newest `top` comments on the object (top 5 gives
     * LIMIT 5), and query2 resolves the authors' names through #query1. photo is inserted
     * unquoted, so it must be a numeric id. On a JSONException the error is logged and "" is
     * returned.
     */
    public String getComments(String photo, int top) throws FileNotFoundException, MalformedURLException, IOException {
        String ret = "";
        try {
            JSONObject queries = new JSONObject();
            String userFQL = "SELECT id, user_likes, can_like, fromid, text FROM comment WHERE object_id = " + photo
                    + " ORDER BY time desc LIMIT " + top;

            queries.put("query1", userFQL);
            queries.put("query2", "SELECT name,uid FROM user WHERE uid in (SELECT fromid FROM #query1)");

            Bundle params = new Bundle();
            params.putString("method", "fql.multiquery");
            params.putString("queries", queries.toString());
            ret = facebook.request(params);

        } catch (JSONException ex) {
            Logger.e("Json error when trying to read comments", ex);
        }
        return ret;
    }

    /**
     * For example, id "42" with LARGE gives the base URL followed by "42/picture?type=large".
     */
    public String getPicUrl(String id, PicType type) {
        return Constants.FACEBOOK_GRAPH_BASE_URL + id + "/picture" + "?type=" + type.value();
    }

    public String getPicUrl(String id) {
        return getPicUrl(id, PicType.SQUARE);
    }

    /**
     * POSTs the message to the photo's comments edge.
     */
    public void commentPhoto(String photo, String message, RequestListener listener) {
        Bundle params = new Bundle();
        params.putString("message", message);
        mAsyncRunner.request(photo + "/comments", params, "POST", listener, null);
    }

    /**
     * Same likes endpoint as likePhoto, applied to a comment id.
     */
    public void likeComment(String id, RequestListener listener) {
        mAsyncRunner.request(id + "/likes", new Bundle(), "POST", listener, null);

    }
}
