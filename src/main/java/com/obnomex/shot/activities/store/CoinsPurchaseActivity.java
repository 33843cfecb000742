/*
 * Screen for buying coin packs with real money. It lists every buyable from the shared game data,
 * sorted by coin reward, beneath a remove-ads info row, and hands a tapped item to a purchase
 * delegate that talks to the billing service. The delegate calls back onCompletedPurchase once
 * coins are credited, which refreshes the coin count on the UI thread and records a tracking
 * event.
 */
package com.obnomex.shot.activities.store;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.obnomex.shot.R;
import com.obnomex.shot.activities.BaseActivityDelegate;
import com.obnomex.shot.activities.RiddlePicActivity;
import com.obnomex.shot.model.Buyable;
import com.obnomex.shot.model.UserStats;
import com.obnomex.shot.ui.StoreAdapter;
import com.obnomex.shot.utils.PRData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CoinsPurchaseActivity extends BaseStoreActivity implements PurchaseStateListener {

    @Override
    protected BaseActivityDelegate<RiddlePicActivity> createDelegate() {
        return new PurchaseActivityDelegate<RiddlePicActivity>(this);
    }

    /**
     * Casts the inherited delegate field, which holds a PurchaseActivityDelegate because
     * createDelegate always builds one.
     */
    public PurchaseActivityDelegate<RiddlePicActivity> getDelegate() {
        return (PurchaseActivityDelegate<RiddlePicActivity>) delegate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getLayoutInflater().inflate(R.layout.coins_purchase, null);
        setContentView(root);
        setTopBar(R.string.store_bar_title);
        updateActualCoins();

        fillData();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void cleanActivity() {
    }

    protected void fillData() {
        Collection<Buyable> values = PRData.get().getBuyables().values();
        List<Buyable> modifiebleValues = new ArrayList<Buyable>(values);
        // Sorts ascending by coin reward, so packs of 500 and 100 coins show as 100 then 500. The
        // copy into a list is needed because Collections.sort takes a List.
        Collections.sort(modifiebleValues, new Comparator<Buyable>() {
            @Override
            public int compare(Buyable lhs, Buyable rhs) {
                return lhs.getCoinsReward() - rhs.getCoinsReward();
            }
        });

        View removeAdsViewRow = getLayoutInflater().inflate(R.layout.remove_ads_info_item, null);

        StoreAdapter<Buyable> adapter = new StoreAdapter<Buyable>(this, modifiebleValues, R.layout.store_item);
        // The remove-ads row goes ahead of all item rows.
        adapter.addFirst(removeAdsViewRow);
        setListAdapter(adapter);
    }

    public void buyItem(View v) {
        // The tap may come from the buy button, which carries the Buyable as its tag, or from the
        // row, in which case the tag is read from the buy button inside it.
        Buyable b = (Buyable)v.getTag();
        if(b == null) {
            View actionButton = v.findViewById(R.id.store_item_buy);
            b = (Buyable)actionButton.getTag();
        }
        // The loading dialog stays up until the delegate's observer dismisses it on a failed
        // request or a completed purchase.
        showLoadingDialog();
        getDelegate().purchase(b);
        this.getTracker().trackEvent(R.string.store_action, R.string.store_open_market_event, b.getExternalId());
    }

    @Override
    public void onUserStatsUpdated() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateActualCoins();
            }
        });
    }

    //Called by delegate
    @Override
    public void onCompletedPurchase(UserStats stats, String productId) {
        this.onUserStatsUpdated();
        this.getTracker().trackEvent(R.string.store_action, R.string.store_buy_coins_event, productId);
    }
}
