/*
 * Drives the home screen for user 100001. Riddles seeded through sendRiddle and asUser appear
 * either in the current list or in the played list. openApp or signIn gives the starting screen,
 * and the lists are read as texts from their row containers. Refresh and the settings entry go
 * through the options menu built by testModeMenu, which marks the app debuggable first. The bar
 * buttons are checked through the intents they start.
 */
package com.obnomex.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.view.Menu;

import com.obnomex.shot.activities.impl.ConfigurationActivity;
import com.obnomex.shot.activities.impl.FavouritesActivity;
import com.obnomex.shot.activities.impl.GameSettingsActivity;
import com.obnomex.shot.activities.impl.MainActivity;
import com.obnomex.shot.activities.impl.RankingActivity;
import com.obnomex.shot.activities.impl.TutorialStepOne;
import com.obnomex.shot.activities.impl.TutorialStepTwo;
import com.obnomex.shot.activities.store.PowerUpStoreActivity;
import com.obnomex.shot.network.WebServiceURLs;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Job 2: the home screen. */
public class HomeTest extends AppTest {

    @Test
    public void firstRunShowsTutorialThenListsRiddlesAndRefreshesOnSync() throws Exception {
        // Two riddles from one sender stay unplayed; the third is resolved with one miss, so it
        // must sit in the played list only.
        sendRiddle("100002", "HOUSE", "Where you live", false, "1001");
        sendRiddle("100002", "COFFEE", "Morning drink", false, "1001");
        String played = sendRiddle("100003", "GUITAR", "Six strings", false, "1001");
        asUser("100001", WebServiceURLs.getResolveChallengeUrl(played), "misses", "1", "powerups", "");

        Activity tutorial = openApp("100001");
        assertTrue(tutorial instanceof TutorialStepOne);
        Host.click(Host.withText(tutorial, tutorial.getString(R.string.label_next)));
        Activity stepTwo = Host.follow(tutorial);
        assertTrue(stepTwo instanceof TutorialStepTwo);
        Host.click(Host.withText(stepTwo, stepTwo.getString(R.string.label_close)));
        // After the tutorial closes, the screen on top must be home.
        Activity home = Host.top();
        assertTrue(home instanceof MainActivity);

        List<String> received = Host.texts(home.findViewById(R.id.currentGamesRowContainer));
        assertTrue(received.toString(), received.containsAll(List.of("Bruno says:", "Where you live", "Morning drink")));
        assertFalse(received.contains("Six strings"));
        assertTrue(Host.texts(home.findViewById(R.id.playedGamesRowContainer)).containsAll(List.of("Carla says:",
                "Six strings")));

        // test mode's refresh: failed syncs leave the lists (and the app's connections), the next one
        // brings the new riddle
        sendRiddle("100003", "PIZZA", "Round and Italian", false, "1001");
        Menu menu = testModeMenu(home);
        // Five refreshes each get a 500, and the new riddle must still be absent; the sixth
        // succeeds and brings it. settle after each refresh lets it finish before the next one
        // starts.
        for (int i = 0; i < 5; i++) {
            server.failNext("ws/v1/challenges", 500, null);
            home.onOptionsItemSelected(menu.findItem(R.id.menu_refresh));
            Host.settle();
        }
        assertFalse(Host.texts(home.findViewById(R.id.currentGamesRowContainer)).contains("Round and Italian"));
        home.onOptionsItemSelected(menu.findItem(R.id.menu_refresh));
        Host.settle();
        assertTrue(Host.texts(home.findViewById(R.id.currentGamesRowContainer)).contains("Round and Italian"));
    }

    @Test
    public void noPlayedRiddlesKeepsItsMessageAfterARefresh() {
        Activity home = signIn("100001");
        // With nothing played, the played list holds only its empty-list message, before and after
        // a refresh.
        List<String> empty = List.of(home.getString(R.string.mainMenu_emptyPlayed));
        assertEquals(empty, Host.texts(home.findViewById(R.id.playedGamesRowContainer)));
        home.onOptionsItemSelected(testModeMenu(home).findItem(R.id.menu_refresh));
        Host.settle();
        assertEquals(empty, Host.texts(home.findViewById(R.id.playedGamesRowContainer)));
    }

    @Test
    public void mainBarAndTestModeMenuOpenTheirScreens() {
        Activity home = signIn("100001");
        // The bar ids and expected screens are parallel arrays, matched by index.
        int[] bar = { R.id.bar_icon_cart, R.id.bar_icon_settings, R.id.bar_icon_star, R.id.bar_icon_ranking };
        Class<?>[] screens = { PowerUpStoreActivity.class, GameSettingsActivity.class, FavouritesActivity.class,
                RankingActivity.class };
        for (int i = 0; i < bar.length; i++) {
            Host.click(home, bar[i]);
            assertEquals(screens[i].getName(), Host.nextStarted().getComponent().getClassName());
        }
        Host.click(home, R.id.bar_button_more_games);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(home.getString(R.string.label_elemental)));

        // This check must run before testModeMenu, which leaves the debuggable flag set for the
        // rest of the test.
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        assertEquals("no menu outside test mode", 0, menu.size());
        home.onOptionsItemSelected(testModeMenu(home).findItem(R.id.menu_settings));
        assertEquals(ConfigurationActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
    }

    /** The options menu as a debuggable build of the app shows it. */
    static Menu testModeMenu(Activity activity) {
        // The flag is set on the app's shared ApplicationInfo and never cleared, so every later
        // onCreateOptionsMenu in the same test also builds the test-mode menu.
        Host.app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }
}
