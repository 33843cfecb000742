package com.obnomex.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.obnomex.shot.activities.impl.CreateGameActivity;
import com.obnomex.shot.activities.store.CoinsPurchaseActivity;
import com.obnomex.shot.db.StatsDao;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The placements of res/raw/interstitials.properties: "main" shows purchaseApp, likeApp, reward, flurry
 * in turn; "createGame" reward, purchaseApp.
 */
public class InterstitialTest extends AppTest {

    @Test
    public void homeShowsItsInterstitialsInTurnAndTheirButtonsAct() {
        // home's first start showed purchaseApp; back from the first run's tutorial it shows likeApp
        Activity home = signIn("100001");
        int coins = StatsDao.getInstance().getStats().getCoins();

        Dialog likeApp = shown("Enjoying RiddlePic?");
        View close = Host.withText(likeApp, "Close");
        assertFalse(close.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Host.click(close);
        assertFalse(likeApp.isShowing());

        Host.comeBack(home);
        Dialog reward = shown("Free coins");
        Host.click(Host.withText(reward, "Like"));
        assertFalse(reward.isShowing());
        assertEquals(Intent.ACTION_VIEW, Host.nextStarted().getAction());
        // the server stand-in pays reward 2, then its 20 coins are added here
        assertTrue(Host.await(() -> StatsDao.getInstance().getStats().getCoins() == coins + 20));

        // flurry shows Flurry's own ad: no dialog of the app's
        Host.comeBack(home);
        assertSame(reward, ShadowDialog.getLatestDialog());

        Host.comeBack(home);
        Dialog purchaseApp = shown("Need more coins?");
        Host.click(Host.withText(purchaseApp, "Get coins"));
        assertFalse(purchaseApp.isShowing());
        assertEquals(CoinsPurchaseActivity.class.getName(), Host.nextStarted().getComponent().getClassName());

        // "createGame" begins with reward: the server refuses it a second time, and the app adds no coins
        Host.click(Host.withText(home, home.getString(R.string.label_newGame)));
        assertTrue(Host.follow(home) instanceof CreateGameActivity);
        Host.click(Host.withText(shown("Free coins"), "Like"));
        assertTrue(Host.await(() -> StatsDao.getInstance().getStats().getCoins() != coins + 20 || ShadowLog.getLogs()
                .stream().anyMatch(log -> log.msg.equals("Error when trying to give reward."))));
        assertEquals(coins + 20, StatsDao.getInstance().getStats().getCoins());
    }

    private static Dialog shown(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains(title));
        return dialog;
    }
}
