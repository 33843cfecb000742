/*
 * Covers the launch path from the loading screen: first sign-in, recovery from a failed sync, and
 * the weekly winners screen after a week ends. The stub Facebook user is chosen by a system
 * property before the login button is tapped, and each test follows the started activities with
 * Host.follow. After the first sign-in the local DAOs must hold the data the server sent. The last
 * test submits and likes a riddle through the backend manager, ends the week on the server, then
 * relaunches the app to see the winners.
 */
package com.obnomex.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.obnomex.shot.activities.impl.LoadingActivity;
import com.obnomex.shot.activities.impl.LoginActivity;
import com.obnomex.shot.activities.impl.MainActivity;
import com.obnomex.shot.activities.impl.TutorialStepOne;
import com.obnomex.shot.activities.impl.WeeklyWinnersActivity;
import com.obnomex.shot.backend.BackendManager;
import com.obnomex.shot.backend.impl.NetworkBackendManager;
import com.obnomex.shot.db.ConfigDao;
import com.obnomex.shot.db.FacebookFriendsDao;
import com.obnomex.shot.db.PowerUpDao;
import com.obnomex.shot.db.StatsDao;
import com.obnomex.shot.db.UserInfoDao;
import com.obnomex.shot.model.Challenge;
import com.obnomex.shot.model.ChallengeType;
import com.obnomex.shot.model.dto.ChallengeDTO;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SignInTest extends AppTest {

    @Test
    public void newUserSignsInAndLandsOnHome() {
        // The stubbed Facebook login reads this property to decide which seed player signs in.
        System.setProperty("stub.facebook.user", "100002");
        Activity login = Host.follow(Host.launch(LoadingActivity.class, new Intent(Intent.ACTION_MAIN)));
        assertTrue(login instanceof LoginActivity);

        Host.click(Host.withText(login, login.getString(R.string.label_learnWhy)));
        assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(login.getString(R.string.facebook_why_text)));
        // The explanation dialog is dismissed so that it does not cover the login button tapped
        // next.
        ShadowDialog.getLatestDialog().dismiss();

        Host.click(Host.withText(login, login.getString(R.string.label_facebookLogin)));
        // a new player's first home opens the tutorial over it
        Activity tutorial = Host.follow(login);
        assertTrue(tutorial instanceof TutorialStepOne);
        Host.click(Host.withText(tutorial, tutorial.getString(R.string.label_close)));
        Activity screen = Host.top();
        assertTrue(screen instanceof MainActivity);
        // friends, config, init and start are in the DB
        assertEquals("Bruno Costa", UserInfoDao.getInstance().get().getName());
        assertEquals(2, FacebookFriendsDao.getInstance().findAll().size());
        assertEquals(400, ConfigDao.getInstance(screen).getPack(0).getCost());
        assertEquals(500, StatsDao.getInstance().getStats().getCoins());
        assertEquals(3, PowerUpDao.getInstance().findById(1).getQuantity());
    }

    @Test
    public void failedSyncShowsRetryAndRetrySucceeds() {
        // Only the next connect call fails, so the loading screen stays up with its error, and
        // Retry reaches the server normally.
        server.failNext("connect", 500, null);
        Activity screen = signIn("100001");
        assertTrue(screen instanceof LoadingActivity);
        assertTrue(Host.texts(screen.getWindow().getDecorView()).contains(screen.getString(R.string.label_loadingError)));

        Host.click(Host.withText(screen, screen.getString(R.string.common_buttons_retry)));
        // a new player's first home opens the tutorial over it
        assertTrue(Host.follow(screen) instanceof TutorialStepOne);
    }

    @Test
    public void resolvedWeekOpensWeeklyWinners() throws Exception {
        signIn("100001");
        BackendManager backend = NetworkBackendManager.getInstance();
        ChallengeDTO sent = backend.submitChallenge(new ChallengeDTO("Where you live", "HOUSE"), "1002", "", 1,
                false, false);
        backend.likeChallenge(new Challenge(sent, ChallengeType.SENT));
        server.endWeek();

        // Finished activities are cleared so that the relaunch starts a fresh stack from the
        // loading screen.
        Host.destroyFinished();
        Activity screen = Host.follow(Host.launch(LoadingActivity.class, new Intent(Intent.ACTION_MAIN)));
        assertTrue(screen instanceof WeeklyWinnersActivity);
        // The winner's name is shown with a line break between first and last name.
        assertEquals("Ana\nLima", ((TextView) screen.findViewById(R.id.likesWinnerName)).getText().toString());
    }
}
