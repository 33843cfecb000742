/*
 * Checks the favourites screen. Likes are seeded through asUser against the like URL, then user
 * 100001 opens the screen from the home bar. The list adapter's rows are built on demand and read
 * as text. Separate tests cover ranking by likes, the intent the play button starts, reloading
 * when the screen is recreated mid-load, and the error alert that closes the screen.
 */
package com.obnomex.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.obnomex.shot.activities.impl.FavouritesActivity;
import com.obnomex.shot.activities.impl.GamePlayActivity;
import com.obnomex.shot.model.ChallengeType;
import com.obnomex.shot.network.WebServiceURLs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Job 8: the favourite riddles (FavouritesActivity). */
public class FavouritesTest extends AppTest {

    @Test
    public void favouritesListMostLikedFirstAndPlayOpensTheGame() throws Exception {
        String house = sendRiddle("100002", "HOUSE", "Where you live", true, "");
        String guitar = sendRiddle("100003", "GUITAR", "Six strings", true, "");
        // HOUSE gets one like and GUITAR two, which fixes the order asserted below.
        asUser("100003", WebServiceURLs.getLikeChallengeUrl(house));
        asUser("100002", WebServiceURLs.getLikeChallengeUrl(guitar));
        asUser("100001", WebServiceURLs.getLikeChallengeUrl(guitar));
        Activity home = signIn("100001");
        Host.click(home, R.id.bar_icon_star);
        Activity favourites = Host.follow(home);

        assertTrue(favourites instanceof FavouritesActivity);
        ListView list = ((FavouritesActivity) favourites).getListView();
        // There are three adapter rows for two riddles. Position 0 is never checked, and the
        // riddles sit at positions 1 and 2, most liked first.
        assertEquals(3, list.getAdapter().getCount());
        List<String> first = Host.texts(list.getAdapter().getView(1, null, list));
        // The row's texts are used as the failure message, so a mismatch shows what the row did
        // hold.
        assertTrue(first.toString(), first.containsAll(List.of("Six strings", "2", "Play")));
        assertTrue(Host.texts(list.getAdapter().getView(2, null, list)).containsAll(List.of("Where you live", "1")));

        Host.click(list.getAdapter().getView(1, null, list).findViewById(R.id.playButton));
        Intent play = Host.nextStarted();
        assertEquals(GamePlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(guitar, play.getStringExtra("challengeId"));
        assertEquals(ChallengeType.FAVOURITE.getId(), play.getIntExtra("challengeType", 0));
    }

    /** Turned while its first load still runs, the screen loads the list again. */
    @Test
    public void turnedWhileLoadingLoadsAgain() throws Exception {
        String house = sendRiddle("100002", "HOUSE", "Where you live", true, "");
        asUser("100003", WebServiceURLs.getLikeChallengeUrl(house));
        signIn("100001");
        ActivityController<FavouritesActivity> controller;
        // setup runs create through resume inside the lock, so the first load starts but cannot be
        // answered. The recreated activity therefore has to start a load of its own.
        synchronized (server) { // the server answers only after the turn
            controller = Robolectric.buildActivity(FavouritesActivity.class).setup();
            controller.recreate();
        }
        ListView list = controller.get().getListView();
        // One liked riddle gives two adapter rows. The test polls because the answer arrives only
        // once the lock is released.
        assertTrue(Host.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
    }

    @Test
    public void failedLoadShowsTheErrorAndCloses() {
        Activity home = signIn("100001");
        server.failNext("challenges/favorite", 500, null);
        Host.click(home, R.id.bar_icon_star);
        Activity favourites = Host.follow(home);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The alert must carry the generic error text before its positive button finishes the
        // screen.
        assertTrue(Host.texts(error.getWindow().getDecorView()).contains(home.getString(R.string.errorPopup_info)));
        Host.click(error.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(favourites.isFinishing());
    }
}
