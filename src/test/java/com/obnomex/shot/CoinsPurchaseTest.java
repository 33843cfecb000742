/*
 * Buys a 200-coin pack by going from home to the power-up store, then to the coin store, with the
 * billing service bind answered by MarketBillingServiceStub. The static purchasesPaid flag decides
 * whether the store reports the purchase as paid, and @After resets it so no test leaks a paid
 * store into the next. The balance starts at 500, so a shown 700 means the pack was credited and
 * 500 means nothing was.
 */
package com.obnomex.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingServiceStub;
import com.obnomex.shot.activities.store.CoinsPurchaseActivity;
import com.obnomex.shot.db.StatsDao;
import com.obnomex.shot.ui.dialog.LoadingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Buys the 200-coin pack ($1.99) through the billing library and the store stand-in. */
public class CoinsPurchaseTest extends AppTest {

    @Before
    public void installStore() {
        Application app = Host.app();
        // Robolectric answers a bindService only for an intent that matches this one, action and
        // package alike, with the binder registered below.
        Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
        // The stub service is created through Robolectric so that its onBind can hand out the
        // binder that the app's bind will receive.
        MarketBillingServiceStub store = Robolectric.buildService(MarketBillingServiceStub.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MarketBillingServiceStub.class), store.onBind(bind));
    }

    @After
    public void unpaid() {
        MarketBillingServiceStub.purchasesPaid = false;
    }

    @Test
    public void unpaidPurchaseCreditsNothingAndClosesTheLoadingDialog() {
        CoinsPurchaseActivity coins = buy200Coins();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The latest dialog must be the purchase's loading dialog, and it must be closed rather
        // than left waiting for its timeout.
        assertTrue(loading instanceof LoadingDialog);
        assertFalse(loading.isShowing());
        // Shown balance unchanged at 500.
        assertEquals("500", coinsShown(coins));
    }

    @Test
    public void paidPurchaseIsCreditedOnceTheServerValidatedIt() {
        MarketBillingServiceStub.purchasesPaid = true;
        CoinsPurchaseActivity coins = buy200Coins();
        // the library validates on a thread of its own
        assertTrue(Host.await(() -> coinsShown(coins).equals("700")));
        assertEquals("You got 200 coins!", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // the server credited them too, and a player who has paid sees no interstitial
        int dialogs = ShadowDialog.getShownDialogs().size();
        signIn("100002");
        // Read from the stats stored by the new sign-in, so 700 here comes from the server's side
        // and not from the store screen's label.
        assertEquals(700, StatsDao.getInstance().getStats().getCoins());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void refusedValidationCreditsNothing() {
        MarketBillingServiceStub.purchasesPaid = true;
        // Arms the validation endpoint to answer its next request with status 3 and an error,
        // which the library takes as a refusal.
        server.failNext("payments/validate", 200, "{\"status\":\"3\",\"error\":\"refused\"}");
        CoinsPurchaseActivity coins = buy200Coins();
        // the library validates on a thread of its own and logs the refusal
        assertTrue(Host.await(() -> ShadowLog.getLogsForTag("billing").stream()
                .anyMatch(log -> log.msg.startsWith("Payments server did not validate"))));
        // Runs the posted main-thread work, so a wrongly applied credit would already show when
        // the balance is read.
        Host.settle();
        assertEquals("500", coinsShown(coins));
        assertEquals(500, StatsDao.getInstance().getStats().getCoins());
        // the purchase stays unanswered: the loading dialog waits for its timeout
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Home, the power-up store, its "more coins", then the pack's price. */
    private CoinsPurchaseActivity buy200Coins() {
        Activity home = signIn("100002");
        Host.click(home, R.id.bar_icon_cart);
        Activity bombs = Host.follow(home);
        Host.click(bombs, R.id.store_more_coins_btn);
        CoinsPurchaseActivity coins = (CoinsPurchaseActivity) Host.follow(bombs);
        // The pack is found by its price text.
        Host.click(Host.withText(coins, "$1.99"));
        return coins;
    }

    private static String coinsShown(Activity store) {
        // The store's top bar shows the coin balance as text, e.g. "500" before a credited pack
        // and "700" after.
        return ((TextView) store.findViewById(R.id.top_bar_extra_text)).getText().toString();
    }
}
