/*
 * Drives the Twitter and Tumblr login pages and the settings screen's account dialogs under
 * Robolectric. loginAnswer launches a login activity with an authorization URL, feeds URLs to its
 * WebViewClient and returns the broadcast the page sends; the tests then check that broadcast's
 * action and the token that TwitterLoginIntent or TumblrLoginIntent reads from it. The settings
 * test writes stored sessions straight into each manager's preferences, opens each account dialog
 * and logs out through it. Broadcasts pile up on the application for the whole test, so the helper
 * counts only those sent after its own launch.
 */
package com.obnomex.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.obnomex.shot.activities.impl.GameSettingsActivity;
import com.obnomex.shot.activities.impl.TumblrLoginActivity;
import com.obnomex.shot.activities.impl.TwitterLoginActivity;
import com.obnomex.shot.intents.TumblrLoginIntent;
import com.obnomex.shot.intents.TwitterLoginIntent;
import com.obnomex.shot.service.tumblr.TumblrManager;
import com.obnomex.shot.service.twitter.TwitterManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.builder.api.TumblrApi;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.Token;

import java.util.List;

/**
 * Job 15: sharing to Twitter and Tumblr. Their OAuth servers can't be reached here, so the managers'
 * login pages are driven with the URLs the services would give, up to the answer the managers wait for.
 */
public class SocialShareTest extends AppTest {

    @Test
    public void loginPagesAnswerWithTheVerifier() {
        signIn("100001");
        // the callbacks and actions TwitterManager and TumblrManager set up and listen for
        Intent twitter = loginAnswer(TwitterLoginActivity.class, new TwitterApi(), "oauth://twitter", "tw-1");
        assertEquals("com.obnomex.shot.TWITTER_LOGIN_TOKEN_INTENT", twitter.getAction());
        // The verifier passed in comes back as the token: "tw-1" goes into the callback's
        // oauth_verifier and getToken reads it back out of the broadcast.
        assertEquals("tw-1", TwitterLoginIntent.getToken(twitter));
        // This second call starts with the Twitter broadcast already recorded, which is why
        // loginAnswer compares against its own starting count.
        Intent tumblr = loginAnswer(TumblrLoginActivity.class, new TumblrApi(), "oauth://tumblr", "tb-1");
        assertEquals("com.obnomex.shot.TUMBLR_LOGIN_TOKEN_INTENT", tumblr.getAction());
        assertEquals("tb-1", TumblrLoginIntent.getToken(tumblr));
    }

    @Test
    public void settingsShowStoredSessionsAndLogOut() {
        Activity home = signIn("100001");
        Host.click(home, R.id.bar_icon_settings);
        GameSettingsActivity settings = (GameSettingsActivity) Host.follow(home);
        // sessions an earlier login stored
        settings.getSharedPreferences("twitter-preferences", Context.MODE_PRIVATE).edit()
                .putString("auth-token", "t").putString("auth-secret", "s").putString("screen-name", "ana_lima")
                .putString("name", "Ana").putString("thumb", "http://localhost:" + server.port() + "/graph/100001/picture")
                .commit();
        // The file names and keys must match what TwitterManager and TumblrManager read; commit()
        // writes synchronously, so the dialogs opened below already see these values.
        settings.getSharedPreferences("tumblr-preference", Context.MODE_PRIVATE).edit().putString("token", "t")
                .putString("secret", "s").putString("blogname", "ana.example.com").putString("name", "ana-blog")
                .commit();

        Host.click(Host.withText(settings, settings.getString(R.string.label_twitter)));
        // The Twitter dialog is expected to show the stored screen-name, not the stored name
        // "Ana".
        assertTrue(dialogTexts().contains("ana_lima"));
        logOut(settings);
        // After the dialog's logout, the stored Twitter session must no longer count as
        // authenticated.
        assertFalse(TwitterManager.getInstance().isAuthenticated(settings));

        Host.click(Host.withText(settings, settings.getString(R.string.label_tumblr)));
        // The Tumblr dialog is expected to show the stored "name" value rather than the blogname.
        assertTrue(dialogTexts().contains("ana-blog"));
        logOut(settings);
        assertFalse(new TumblrManager(settings).isAuthenticated());
    }

    @Test
    public void deniedLoginClosesThePageWithAnEmptyAnswer() {
        signIn("100001");
        // A null verifier makes loginAnswer send the denied callback instead of one with
        // oauth_verifier.
        Intent denied = loginAnswer(TumblrLoginActivity.class, new TumblrApi(), "oauth://tumblr", null);
        assertEquals("com.obnomex.shot.TUMBLR_LOGIN_TOKEN_INTENT", denied.getAction());
        // A denied login still broadcasts the Tumblr action, only with no token in it.
        assertEquals(null, TumblrLoginIntent.getToken(denied));
    }

    /**
     * Opens the login page as the manager does, with the service's authorization URL: the page itself
     * answers nothing, and the callback broadcasts the answer and ends the page, with RESULT_OK when it
     * carries the verifier (none: access denied).
     */
    private static Intent loginAnswer(Class<? extends Activity> cls, DefaultApi10a api, String callback,
            String verifier) {
        // The request token is fixed, so the callback URLs below can carry the same
        // "request-token" value as oauth_token or as denied.
        String authUrl = api.getAuthorizationUrl(new Token("request-token", "request-secret"));
        // The page takes its URL from the "oauth.key" extra; the assertion two lines down checks
        // that it loads exactly that URL.
        Activity login = Host.launch(cls, new Intent(Host.app(), cls).putExtra("oauth.key", authUrl));
        // Both login activities are looked up by this one id, so the Twitter page's layout must
        // also hold its WebView under R.id.tumblrLoginWeb, or this returns null.
        WebView web = (WebView) login.findViewById(R.id.tumblrLoginWeb);
        assertEquals(authUrl, shadowOf(web).getLastLoadedUrl());
        int before = shadowOf(Host.app()).getBroadcastIntents().size();

        // A page of the service itself rather than the callback: the client must let it through
        // without broadcasting or finishing the activity.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, authUrl + "&step=2");
        assertEquals(before, shadowOf(Host.app()).getBroadcastIntents().size());
        assertFalse(login.isFinishing());
        if (verifier == null) {
            // Denial reaches the callback with "denied" in place of oauth_verifier.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback + "?denied=request-token");
            assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
            assertTrue(login.isFinishing());
            // The count is not asserted here, but get(before) throws if nothing new was sent, so a
            // denied login must still broadcast.
            return shadowOf(Host.app()).getBroadcastIntents().get(before);
        }

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                callback + "?oauth_token=request-token&oauth_verifier=" + verifier);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
        List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        // Exactly one new broadcast per answer, and that broadcast is the one returned.
        assertEquals(before + 1, sent.size());
        return sent.get(before);
    }

    private static void logOut(Activity settings) {
        // Takes the most recently shown dialog, so it must be called right after the click that
        // opened the account dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        Host.click(dialog.findViewById(R.id.logoutButton));
        assertFalse(dialog.isShowing());
    }

    private static List<String> dialogTexts() {
        // Collects the texts of the latest dialog's whole window, so it reads whichever dialog was
        // shown last.
        return Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }
}
