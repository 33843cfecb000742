/*
 * Drives the daily riddles grid end to end on top of AppTest. Each test seeds riddles through
 * sendRiddle and, where it needs played cells, resolves them for user 100001 through asUser before
 * signing in. It then reaches the grid either from the home screen's button or from a
 * LoadingActivity launch carrying showDailyRiddles. Assertions read the grid's info label through
 * info and its riddle cells through cells, then inspect the intent each cell starts. Failure paths
 * call server.failNext for the path a load uses before the action that triggers it, and then
 * follow the error alert.
 */
package com.obnomex.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.shot.activities.impl.GamePlayActivity;
import com.obnomex.shot.activities.impl.LoadingActivity;
import com.obnomex.shot.activities.impl.RandomGameGridActivity;
import com.obnomex.shot.activities.impl.StatisticsActivity;
import com.obnomex.shot.db.ChallengeDao;
import com.obnomex.shot.db.StatsDao;
import com.obnomex.shot.model.ChallengeType;
import com.obnomex.shot.network.WebServiceURLs;
import com.obnomex.shot.ui.dialog.TopRiddlesSolvedDialog;
import com.obnomex.shot.utils.PRData;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Job 7: the daily riddles grid (RandomGameGridActivity). */
public class DailyRiddlesTest extends AppTest {

    @Test
    public void homeOpensTheGridAndAFreshCellPlaysWithTheRestQueued() throws Exception {
        // The ids returned here are the values the play intent's extras are compared with below.
        String house = sendRiddle("100002", "HOUSE", "Where you live", true, "");
        String guitar = sendRiddle("100003", "GUITAR", "Six strings", true, "");
        Activity home = signIn("100001");
        Host.click(home, R.id.randomGameButton);
        Activity grid = Host.follow(home);

        assertTrue(grid instanceof RandomGameGridActivity);
        assertEquals(home.getString(R.string.label_dailyRiddles), info(grid));
        List<View> cells = cells(grid);
        // Two riddles were sent and neither was played, so the grid shows two cells.
        assertEquals(2, cells.size());
        Host.click(cells.get(0));
        Intent play = Host.nextStarted();
        assertEquals(GamePlayActivity.class.getName(), play.getComponent().getClassName());
        // The first cell holds the riddle sent second, so cell order does not follow send order.
        assertEquals(guitar, play.getStringExtra("challengeId"));
        assertEquals(ChallengeType.PUBLIC.getId(), play.getIntExtra("challengeType", 0));
        // The riddle not opened travels along under the statistics activity's unresolved-ids key,
        // as the queued rest of the series.
        assertEquals(house, play.getStringExtra(StatisticsActivity.UNRESOLVED_CHALLENGES_IDS_KEY));
    }

    @Test
    public void allPlayedShowsSolvedAndSharingPaysTheDailyReward() throws Exception {
        String house = sendRiddle("100002", "HOUSE", "Where you live", true, "");
        String guitar = sendRiddle("100003", "GUITAR", "Six strings", true, "");
        // Both riddles are resolved before sign-in, one with 0 misses and one with 3, so the grid
        // has nothing left to play.
        asUser("100001", WebServiceURLs.getResolveChallengeUrl(house), "misses", "0", "powerups", "");
        asUser("100001", WebServiceURLs.getResolveChallengeUrl(guitar), "misses", "3", "powerups", "");
        signIn("100001");
        // opened as the daily riddles notification opens the app
        Activity grid = Host.follow(Host.launch(LoadingActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("showDailyRiddles", true)));

        assertTrue(grid instanceof RandomGameGridActivity);
        assertEquals(grid.getString(R.string.publicChallenge_titleSolved), info(grid));
        // The latest dialog shown must be the day's share prompt, opened by the grid itself.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TopRiddlesSolvedDialog);
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains("You solved 1 of 20 daily riddles."));
        Host.click(dialog.findViewById(R.id.shareButton));
        // The reward lands after the click returns, so the test waits for the stored coin total to
        // reach 510 instead of reading it once.
        assertTrue(Host.await(() -> StatsDao.getInstance().getStats().getCoins() == 510));
        assertTrue(PRData.get().isResolvedPublicRiddlesShown());

        // A played cell opens statistics instead of the game. getBooleanExtra defaults to true, so
        // the check fails if SHOW_PLAYERS is missing as well as when it is true.
        Host.click(cells(grid).get(0));
        Intent stats = Host.nextStarted();
        assertEquals(StatisticsActivity.class.getName(), stats.getComponent().getClassName());
        assertFalse(stats.getBooleanExtra(StatisticsActivity.SHOW_PLAYERS, true));
    }

    @Test
    public void emptyDayReadsAsAllPlayedAndAFailedLoadCloses() {
        Activity home = signIn("100001");
        Host.click(home, R.id.randomGameButton);
        Activity grid = Host.follow(home);
        // With no riddles sent, the grid holds no cells.
        assertEquals(0, cells(grid).size());
        // as the grid has it: nothing left to resolve, nothing won, no share dialog
        assertEquals(grid.getString(R.string.publicChallenge_titleSolved), info(grid));
        assertFalse(ShadowDialog.getLatestDialog() instanceof TopRiddlesSolvedDialog);

        // On a second visit, only the public challenges request fails. The grid must show an alert
        // whose positive button finishes it.
        server.failNext("challenges/public", 500, null);
        Host.click(home, R.id.randomGameButton);
        grid = Host.follow(home);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        Host.click(error.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(grid.isFinishing());
    }

    /** A public riddle opened before it is stored here (as the next of a series) loads and is stored. */
    @Test
    public void publicRiddleNotStoredYetLoadsAndPlays() throws Exception {
        String house = sendRiddle("100002", "HOUSE", "Where you live", true, "");
        signIn("100001");
        // The game is launched with only an id, the way the next riddle of a series is. The hint
        // can show only after the riddle is fetched, and the DAO must then hold it typed PUBLIC.
        Activity game = Host.launch(GamePlayActivity.class, new Intent(Host.app(), GamePlayActivity.class)
                .putExtra("challengeId", house).putExtra("challengeType", ChallengeType.PUBLIC));
        assertEquals("Where you live", ((TextView) game.findViewById(R.id.user_hint)).getText().toString());
        assertEquals(ChallengeType.PUBLIC, ChallengeDao.getInstance().findById(house).getType());
    }

    /** Statistics of a played riddle that fail to load close (the riddle stored has no expiration). */
    @Test
    public void playedCellWhoseStatisticsFailToLoadCloses() throws Exception {
        String house = sendRiddle("100002", "HOUSE", "Where you live", true, "");
        asUser("100001", WebServiceURLs.getResolveChallengeUrl(house), "misses", "0", "powerups", "");
        Activity home = signIn("100001");
        Host.click(home, R.id.randomGameButton);
        Activity grid = Host.follow(home);

        // Only the details request for this riddle fails, after the grid has already loaded. The
        // cell tap still reaches StatisticsActivity before the error alert appears.
        server.failNext("challenge/" + house, 500, null);
        Host.click(cells(grid).get(0));
        Activity stats = Host.follow(grid);
        assertTrue(stats instanceof StatisticsActivity);
        Host.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // Here the screen must be fully destroyed, not merely finishing as in the grid's own error
        // case.
        assertTrue(stats.isDestroyed());
    }

    private static String info(Activity grid) {
        // The info label holds the grid's title, which the tests compare with string resources.
        return ((TextView) grid.findViewById(R.id.infoId)).getText().toString();
    }

    /** The grid's cells that show a riddle, in grid order. */
    private static List<View> cells(Activity grid) {
        List<View> cells = new ArrayList<View>();
        // Every child of imagesGrid is cast to a row ViewGroup; a plain view there would throw
        // ClassCastException.
        ViewGroup rows = (ViewGroup) grid.findViewById(R.id.imagesGrid);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                // Only views carrying a tag count as cells, so untagged views in a row are left
                // out of the list and of its indexes.
                if (row.getChildAt(j).getTag() != null) {
                    cells.add(row.getChildAt(j));
                }
            }
        }
        return cells;
    }
}
