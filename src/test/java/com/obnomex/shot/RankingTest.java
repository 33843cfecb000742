/*
 * Checks the weekly ranking screen against a week played directly on the server. playAWeek seeds
 * riddles, likes and one solve through the test's user calls. The first test opens the ranking
 * from home and reads the likes list, the top of the score list and a photo. The second makes the
 * ranking request fail and expects an error dialog that closes the screen.
 */
package com.obnomex.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obnomex.shot.activities.impl.RankingActivity;
import com.obnomex.shot.exception.BackendServiceException;
import com.obnomex.shot.network.WebServiceURLs;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Job 9: the week's ranking (RankingActivity). */
public class RankingTest extends AppTest {

    /** This week: Bruno's riddle gets two likes, Carla's one; Ana wins Bruno's riddle. */
    static void playAWeek(AppTest test) throws BackendServiceException {
        // Each riddle goes out as its sender; the last argument lists its recipients.
        String bruno = test.sendRiddle("100002", "HOUSE", "Where you live", false, "1001,1003");
        String carla = test.sendRiddle("100003", "GUITAR", "Six strings", false, "1001");
        test.asUser("100001", WebServiceURLs.getLikeChallengeUrl(bruno));
        test.asUser("100003", WebServiceURLs.getLikeChallengeUrl(bruno));
        test.asUser("100001", WebServiceURLs.getLikeChallengeUrl(carla));
        // 100001 solves the riddle from 100002 with one miss and no power-ups, which gives the
        // single score entry checked below.
        test.asUser("100001", WebServiceURLs.getResolveChallengeUrl(bruno), "misses", "1", "powerups", "");
    }

    @Test
    public void rankingShowsTheWeekByLikesAndByScoreWithNamesAndPhotos() throws Exception {
        playAWeek(this);
        Activity home = signIn("100001");
        Host.click(home, R.id.bar_icon_ranking);
        Activity ranking = Host.follow(home);

        assertTrue(ranking instanceof RankingActivity);
        ViewGroup likes = (ViewGroup) ranking.findViewById(R.id.likesRankingList);
        // The list reads as rank, name and like count per row: the riddle from 100002 got likes
        // from 100001 and 100003, the one from 100003 got one, and 100001 sent none.
        assertEquals(List.of("1", "Bruno Costa", "2", "2", "Carla Mendes", "1", "3", "Ana Lima", "0"), Host.texts(likes));
        ViewGroup score = (ViewGroup) ranking.findViewById(R.id.scoreRankingList);
        assertEquals(List.of("1", "Ana Lima", "1"), Host.texts(score).subList(0, 3));
        ImageView photo = (ImageView) likes.getChildAt(0).findViewById(R.id.rankingThumb);
        // Thumbnails load asynchronously, so the test waits for the first row's drawable.
        assertTrue(Host.await(() -> photo.getDrawable() != null));
    }

    @Test
    public void failedLoadShowsTheErrorAndCloses() {
        Activity home = signIn("100001");
        // Only the next ranking request fails with 500, so sign-in above is unaffected.
        server.failNext("ws/v1/ranking", 500, null);
        Host.click(home, R.id.bar_icon_ranking);
        Activity ranking = Host.follow(home);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Host.texts(error.getWindow().getDecorView()).contains(home.getString(R.string.errorPopup_info)));
        // Confirming the error finishes the ranking activity instead of leaving an empty screen.
        Host.click(error.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(ranking.isFinishing());
    }
}
