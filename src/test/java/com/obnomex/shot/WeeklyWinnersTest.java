/*
 * Checks when the weekly winners screen appears. On a later start through LoadingActivity after
 * the server closes the week, it shows the winners, and Continue leads to the main screen. When
 * the week closes before the first sign-in, that sign-in lands on the main screen directly.
 */
package com.obnomex.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.obnomex.shot.activities.impl.LoadingActivity;
import com.obnomex.shot.activities.impl.MainActivity;
import com.obnomex.shot.activities.impl.WeeklyWinnersActivity;

import org.junit.Test;

/** Job 10: the week's winners (WeeklyWinnersActivity), shown on the first start after the week closed. */
public class WeeklyWinnersTest extends AppTest {

    @Test
    public void nextStartAfterTheWeekShowsItsWinnersThenHome() throws Exception {
        RankingTest.playAWeek(this);
        signIn("100001");
        server.endWeek();
        // A fresh launch as from the home screen, followed to the activity the loading screen
        // opens.
        Activity winners = Host.follow(Host.launch(LoadingActivity.class, new Intent(Intent.ACTION_MAIN)));

        assertTrue(winners instanceof WeeklyWinnersActivity);
        // Each winner's first and last names are split over two lines.
        assertEquals("Bruno\nCosta", ((TextView) winners.findViewById(R.id.likesWinnerName)).getText().toString());
        assertEquals("Ana\nLima", ((TextView) winners.findViewById(R.id.coinsWinnerName)).getText().toString());

        Host.click(Host.withText(winners, winners.getString(R.string.label_continue)));
        assertTrue(winners.isFinishing());
        assertTrue(Host.follow(winners) instanceof MainActivity);
    }

    @Test
    public void firstRunGoesHomeThoughTheWeekClosed() throws Exception {
        RankingTest.playAWeek(this);
        server.endWeek();
        assertTrue(signIn("100001") instanceof MainActivity);
    }
}
