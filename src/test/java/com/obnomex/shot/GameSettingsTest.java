/*
 * Drives the settings screen, opened from the home bar by openSettings for user 100001. It covers
 * the switches, the language picker, the session dialogs of Twitter, Tumblr and Facebook, the
 * about dialog, and logins for services with no stored session. Language changes go through the
 * backend: success shows in the user DAO and the suggested riddles, and refusal shows as a toast.
 * For logins, loginFails installs a ProxySelector that blocks one host, so the test can see which
 * thread connects and which result intent reaches the screen's receiver. The default selector is
 * restored in finally blocks.
 */
package com.obnomex.shot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.Button;

import com.obnomex.shot.activities.impl.GameSettingsActivity;
import com.obnomex.shot.activities.impl.LoginActivity;
import com.obnomex.shot.db.FriendsDao;
import com.obnomex.shot.db.UserInfoDao;
import com.obnomex.shot.intents.TumblrUploadedIntent;
import com.obnomex.shot.intents.TwitterUploadedIntent;
import com.obnomex.shot.model.Language;
import com.obnomex.shot.service.tumblr.TumblrManager;
import com.obnomex.shot.service.twitter.TwitterManager;
import com.obnomex.shot.utils.PRData;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Job 13: the game settings (GameSettingsActivity). */
public class GameSettingsTest extends AppTest {

    @Test
    public void switchesAreKeptAndLanguageChangesThroughTheBackend() {
        Activity settings = openSettings();
        // These values are read before the taps. After the back arrow, each stored switch must
        // hold its opposite.
        boolean audio = PRData.get().getGameSettings().isAudioEnabled();
        boolean saveRiddles = PRData.get().getGameSettings().isSaveChallengesEnabled();
        Host.click(settings, R.id.audioSwitch);
        Host.click(settings, R.id.saveChallengesSwitch);

        Button language = (Button) settings.findViewById(R.id.languageButton);
        // A new user starts with english shown on the language button.
        assertEquals("english", language.getText().toString());
        pickLanguage(language, "spanish");
        assertEquals("spanish", language.getText().toString());
        assertEquals(Language.ES, UserInfoDao.getInstance().get().getLanguage());
        // A successful change also replaces the suggested riddles with ones in the new language.
        assertEquals("CASA", PRData.get().getSuggestedChallenges().get(0).getWord());
        // a refused change keeps the language
        server.failNext("ws/v1/settings", 500, null);
        pickLanguage(language, "portugues");
        assertEquals(settings.getString(R.string.genericPopUp_commandError_info), ShadowToast.getTextOfLatestToast());
        assertEquals("spanish", language.getText().toString());

        Host.click(settings, R.id.backArrow);
        assertEquals(!audio, PRData.get().getGameSettings().isAudioEnabled());
        assertEquals(!saveRiddles, PRData.get().getGameSettings().isSaveChallengesEnabled());
    }

    @Test
    public void sessionDialogsLogOutAndAboutOpensThePrivacyPage() {
        // Twitter and Tumblr sessions as their login screens store them (those services can't be reached here)
        Host.app().getSharedPreferences("twitter-preferences", Context.MODE_PRIVATE).edit().putString("auth-token", "t")
                .putString("auth-secret", "s").putString("screen-name", "ana_tweets").commit();
        Host.app().getSharedPreferences("tumblr-preference", Context.MODE_PRIVATE).edit().putString("token", "t")
                .putString("secret", "s").putString("blogname", "ana").putString("name", "Ana's blog").commit();
        Activity settings = openSettings();

        // Tapping a service that has a stored session opens its session dialog instead of a login.
        Host.click(Host.withText(settings, settings.getString(R.string.label_twitter)));
        logOut("ana_tweets");
        // Twitter is checked through its shared manager and Tumblr through a freshly built one, so
        // logout must clear what a new reader sees, not only in-memory state.
        assertFalse(TwitterManager.getInstance().isAuthenticated(settings));
        Host.click(Host.withText(settings, settings.getString(R.string.label_tumblr)));
        logOut("Ana's blog");
        assertFalse(new TumblrManager(settings).isAuthenticated());

        Host.click(Host.withText(settings, settings.getString(R.string.label_about)));
        // The about dialog's privacy button must start a VIEW intent for the policy URL resource.
        Host.click(ShadowDialog.getLatestDialog().findViewById(R.id.privacyButton));
        Intent page = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(settings.getString(R.string.dialog_aboutUs_policyUrl), page.getDataString());

        // Facebook logout ends the app session. The login screen starts after the click returns,
        // hence the wait, and the stored friends must be cleared.
        Host.click(Host.withText(settings, settings.getString(R.string.label_facebook)));
        logOut("Ana Lima");
        assertTrue(Host.await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null));
        assertEquals(LoginActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        assertTrue(FriendsDao.getInstance().getFriends().isEmpty());
    }

    @Test
    public void aboutSupportButtonOpensTheMailApp() throws Exception {
        Activity settings = openSettings();
        // the device's mail app, and a start of what no app takes fails as on a device
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        // The filter accepts both plain text and rfc822, so the support intent resolves whichever
        // of the two types it sets.
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        send.addDataType("message/rfc822");
        shadowOf(settings.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(settings.getPackageManager()).addIntentFilterForActivity(mail, send);
        // With checking on, startActivity throws for intents no registered activity resolves. The
        // send intent can therefore succeed only through the mail activity's filter.
        shadowOf(Host.app()).checkActivities(true);

        Host.click(Host.withText(settings, settings.getString(R.string.label_about)));
        Host.click(ShadowDialog.getLatestDialog().findViewById(R.id.supportButton));
        Intent sent = Host.nextStarted();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertArrayEquals(new String[] { settings.getString(R.string.supportEmail_to) },
                sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void loginWithoutSessionRunsOnItsOwnThreadAndItsFailureReachesTheScreen() {
        Activity settings = openSettings();
        // This is the selector in place before either login; restoring it in finally keeps a
        // failed assertion from leaving a blocking selector installed.
        ProxySelector proxies = ProxySelector.getDefault();
        try {
            // Each result intent must report failure, since the connection never succeeds.
            assertFalse(TwitterUploadedIntent.isSuccessful(loginFails(settings, R.string.label_twitter,
                    "api.twitter.com", TwitterUploadedIntent.INTENT_NAME)));
            assertFalse(TumblrUploadedIntent.isSuccessful(loginFails(settings, R.string.label_tumblr,
                    "www.tumblr.com", TumblrUploadedIntent.INTENT_NAME)));
        } finally {
            ProxySelector.setDefault(proxies);
        }
    }

    private Activity openSettings() {
        Activity home = signIn("100001");
        Host.click(home, R.id.bar_icon_settings);
        Activity settings = Host.follow(home);
        assertTrue(settings instanceof GameSettingsActivity);
        return settings;
    }

    private static void pickLanguage(Button language, String name) {
        Host.click(language);
        // The picker's entries are matched by their shown text, so names passed in must be the
        // dialog's labels.
        Host.click(Host.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), name));
    }

    /**
     * The user taps a service with no stored session. Its server can't be reached: the connection is held
     * until the tap has returned, then fails. Returns the result broadcast to the screen's receiver.
     */
    private static Intent loginFails(Activity settings, int label, String host, String result) {
        // Requests to other hosts are handed to the saved selector. On the second call this is the
        // first call's selector, which in turn passes every host except the Twitter one to the
        // default.
        ProxySelector proxies = ProxySelector.getDefault();
        // The latch keeps the connecting thread parked inside select until the test has seen which
        // thread it is.
        CountDownLatch tapped = new CountDownLatch(1);
        // A copy-on-write list is used because the network thread adds to it while the test thread
        // reads it.
        List<Thread> callers = new CopyOnWriteArrayList<Thread>();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (!host.equals(uri.getHost())) {
                    return proxies.select(uri);
                }
                callers.add(Thread.currentThread());
                try {
                    // The wait is bounded at five seconds, so a tap that never returns cannot hang
                    // the test.
                    tapped.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // The interrupt flag is set again so the caller can still see it after the
                    // wait is cut short.
                    Thread.currentThread().interrupt();
                }
                // Throwing from select ends the connection attempt with an exception.
                throw new IllegalStateException(host + " can't be reached");
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        Host.click(Host.withText(settings, settings.getString(label)));
        assertTrue(Host.await(() -> !callers.isEmpty()));
        // If the login ran on the main thread, the click would sit in select for five seconds and
        // the recorded thread would be the main one, failing this check.
        assertNotSame(Looper.getMainLooper().getThread(), callers.get(0));
        tapped.countDown();
        try {
            // Joining gives the thread time to broadcast its result before the broadcasts are
            // read. The join is bounded at five seconds.
            callers.get(0).join(5000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }

        List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        // findFirst().get() throws NoSuchElementException if no broadcast carries the expected
        // action.
        Intent failure = sent.stream().filter(intent -> result.equals(intent.getAction())).findFirst().get();
        // The result must reach a receiver class nested inside GameSettingsActivity, identified
        // through the receiver's enclosing class.
        assertTrue(shadowOf(Host.app()).getReceiversForIntent(failure).stream()
                .anyMatch(receiver -> receiver.getClass().getEnclosingClass() == GameSettingsActivity.class));
        return failure;
    }

    /** The session dialog on screen shows the user's name; the user logs out. */
    private static void logOut(String name) {
        // The dialog is taken as the latest one shown. It must be visible and show the name before
        // its logout button is pressed.
        Dialog session = ShadowDialog.getLatestDialog();
        assertTrue(session.isShowing());
        assertTrue(Host.texts(session.getWindow().getDecorView()).contains(name));
        Host.click(session.findViewById(R.id.logoutButton));
    }
}
