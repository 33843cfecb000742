package com.obnomex.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.shot.activities.store.PowerUpStoreActivity;
import com.obnomex.shot.db.PowerUpDao;
import com.obnomex.shot.db.StatsDao;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class PowerUpStoreTest extends AppTest {

    @Test
    public void buysBombsForCoinsAndGetsCoinsForALikeAndAFollow() {
        Activity home = signIn("100002");
        Host.click(home, R.id.bar_icon_cart);
        PowerUpStoreActivity store = (PowerUpStoreActivity) Host.follow(home);
        ListView list = store.getListView();
        // the config's packs: 10 bombs for 400, 20 for 720, 50 for 1600; then the like and follow rows
        assertEquals(Arrays.asList("x10", "400"), Host.texts(list.getChildAt(0)));
        assertEquals(Arrays.asList("x20", "Save 10%", "720"), Host.texts(list.getChildAt(1)));
        assertEquals(Arrays.asList("x50", "Save 20%", "1600"), Host.texts(list.getChildAt(2)));

        // too few coins for 50 bombs; closed, the dialog's next show below has its own counts
        Host.click(list.getChildAt(2).findViewById(R.id.store_item_buy));
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(first.getWindow().getDecorView()).contains("You have 500 coins and need 1100 more."));
        Host.click(first.findViewById(R.id.closeButton));

        Host.click(list.getChildAt(0).findViewById(R.id.store_item_buy));
        assertEquals(100, StatsDao.getInstance().getStats().getCoins());
        assertEquals(13, PowerUpDao.getInstance().findById(1).getQuantity());
        assertEquals("100", coinsShown(store));

        // too few coins for 20 bombs
        Host.click(list.getChildAt(1).findViewById(R.id.store_item_buy));
        Dialog notEnough = ShadowDialog.getLatestDialog();
        assertTrue(notEnough.isShowing());
        assertTrue(Host.texts(notEnough.getWindow().getDecorView()).contains("You have 100 coins and need 620 more."));
        assertEquals(13, PowerUpDao.getInstance().findById(1).getQuantity());

        // a like (reward 1) and a follow (reward 10) pay 50 coins each on the server
        freeCoins(row(list, 3).findViewById(R.id.likeButtonStore), 150);
        freeCoins(row(list, 4).findViewById(R.id.followButtonStore), 200);
    }

    /** Taps a free-coins button: its page opens, the button goes and the server's reward arrives. */
    private static void freeCoins(View button, int coins) {
        Host.click(button);
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(Intent.ACTION_VIEW, Host.nextStarted().getAction());
        assertTrue(Host.await(() -> StatsDao.getInstance().getStats().getCoins() == coins));
    }

    /** The row at position, scrolled into view as a user would. */
    private static View row(ListView list, int position) {
        list.setSelection(position);
        Host.settle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String coinsShown(Activity store) {
        return ((TextView) store.findViewById(R.id.top_bar_extra_text)).getText().toString();
    }
}
