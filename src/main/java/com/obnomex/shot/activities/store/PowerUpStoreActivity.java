/*
 * Screen for spending coins on power-up packs. The mode passed in the launching intent, defaulting
 * to bombs, picks a Store from the StoreService singleton, which builds the UI and supplies the
 * items. Tapped items go to that Store, and a broadcast from the backend service closes the
 * loading dialog and refreshes the coins. Rows offering a social-page like or follow appear until
 * the reward flag for that action is set in the game data.
 */
package com.obnomex.shot.activities.store;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.obnomex.shot.R;
import com.obnomex.shot.backend.impl.NetworkBackendManager;
import com.obnomex.shot.db.StatsDao;
import com.obnomex.shot.exception.BackendServiceException;
import com.obnomex.shot.model.Buyable;
import com.obnomex.shot.model.UserStats;
import com.obnomex.shot.service.BackendService;
import com.obnomex.shot.ui.StoreAdapter;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.PRData;
import com.obnomex.shot.utils.Utility;

import java.util.List;

public class PowerUpStoreActivity extends BaseStoreActivity {

    /**
     * Intent extra key holding a StoreMode value.
     */
    public static final String STORE_MODE = "MODE";
    private Store store;
    private StoreMode mode;

    /**
     * Created in onCreate and registered only between onResume and onPause.
     */
    BroadcastReceiver buyPackReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getExtras() != null) {
            mode = (StoreMode) getIntent().getExtras().get(STORE_MODE) ;
        }

        // If there are no extras or no mode extra, mode stays null and the bombs store is used.
        if (mode == null) {
            mode = StoreMode.BOMBS;
        }

        // The Store is shared through the singleton and is rebound to this activity on each
        // lookup.
        store = StoreService.getInstance(this).getStore(mode, this);

        initStore();
        buyPackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    dismissLoadingDialog();
                    if (BackendService.BuyPackIntent.isSuccessful(intent)) {
                        updateActualCoins();
                    }
                } catch(Exception e) {
                    Logger.e("studio", "error receiving buy pack item response", e);
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.updateActualCoins();

        // The receiver is registered on resume and unregistered on pause, so broadcasts that
        // arrive while paused are not received. The two calls must stay paired, since
        // unregistering a receiver that is not registered throws.
        this.registerReceiver(buyPackReceiver, new IntentFilter("com.obnomex.shot.service.BACKEND_BUY_PACK"));
    }

    @Override
    protected void onPause() {
        this.unregisterReceiver(buyPackReceiver);
        super.onPause();
    }

    private void initStore() {

        setContentView(getLayoutInflater().inflate(R.layout.store, null));
        setTopBar(R.string.store_bar_title);

        customizeStore();
    }

    private void customizeStore() {
        store.setUpUI();
        fillData(store.getItems());
    }

    private void fillData(List<Buyable> values) {

        StoreAdapter<Buyable> adapter = new StoreAdapter<Buyable>(this, values, R.layout.store_item);

        // Each social row is added only while its reward flag is unset, and its button's tag is
        // the constant that buyItem later matches.
        if (!PRData.get().isLikedAppInFB()) {
            View likeViewRow = getLayoutInflater().inflate(R.layout.like_fan_page_item, null);
            View likeButton = likeViewRow.findViewById(R.id.likeButtonStore);
            likeButton.setTag(LIKE_TAG);
            adapter.addLast(likeViewRow);
        }

        if (!PRData.get().isFollowedApp()) {
            View followViewRow = getLayoutInflater().inflate(R.layout.follow_twitter_item, null);
            View followButton = followViewRow.findViewById(R.id.followButtonStore);
            followButton.setTag(FOLLOW_TAG);
            adapter.addLast(followViewRow);
        }

        setListAdapter(adapter);
    }

    public void moreCoins(View v) {
        Intent intent = new Intent(getApplicationContext(), CoinsPurchaseActivity.class);
        startActivity(intent);
    }

    private static final String LIKE_TAG = "like";
    private static final String FOLLOW_TAG = "follow";

    public void buyItem(View v) {

        // The check compares by reference against the constant instance set as the tag in
        // fillData, and any other tag is treated as a Buyable.
        if (v.getTag() == LIKE_TAG) {

            Utility.showPage(this, "http://www.facebook.com/ExampleFanPage");

            // The reward request runs on a new thread. On success the returned stats are stored
            // and the liked flag is saved, so the row is not offered again.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        UserStats stats = NetworkBackendManager.getInstance().giveReward(1);
                        StatsDao statsDao = StatsDao.getInstance();
                        statsDao.update(stats);
                        PRData.get().setLikedAppInFB(true);
                        PRData.save(PowerUpStoreActivity.this);
                    } catch (BackendServiceException e) {
                        Logger.e("Could not give like reward", e);
                        makeToast("Error giving reward");
                    }
                }
            }).start();

            // The button is hidden at once, before the background reward finishes and even if it
            // fails.
            v.setClickable(false);
            v.setVisibility(View.GONE);
        } else
            if (v.getTag() == FOLLOW_TAG) {

                Utility.showPage(this, v.getContext().getResources().getString(R.string.twitter_url));

                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // A follow is rewarded with 10, against 1 for a like.
                            UserStats stats = NetworkBackendManager.getInstance().giveReward(10);
                            StatsDao statsDao = StatsDao.getInstance();
                            statsDao.update(stats);
                            PRData.get().setFollowedApp(true);
                            PRData.save(PowerUpStoreActivity.this);
                        } catch (BackendServiceException e) {
                            Logger.e("Could not give follow reward", e);
                            makeToast("Error giving reward");
                        }
                    }
                }).start();

                v.setClickable(false);
                v.setVisibility(View.GONE);
            } else {
                Buyable b = (Buyable)v.getTag();
                if(b == null) {
                    View actionButton = v.findViewById(R.id.store_item_buy);
                    b = (Buyable)actionButton.getTag();
                }

                // When the Store accepts the item, the loading dialog stays up until
                // buyPackReceiver gets a buy-pack broadcast.
                if (store.buyItem(b)) {
                    showLoadingDialog();
                    this.setResult(Activity.RESULT_OK);
                    this.getTracker().trackEvent(R.string.store_action, R.string.store_buy_pack_event, Integer.toString(b.getId()));
                } else {
                    // Otherwise the dialog compares the coins held with the cost of the item's
                    // purchase method, for example 40 available against 100 required.
                    int available = StatsDao.getInstance().getStats().getCoins();
                    int required = b.getMethod().getCost();
                    showNotEnoughCoinsDialog(available, required);
                }
            }
    }

    public enum StoreMode {
        BOMBS
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void cleanActivity() {
        // Dropping the StoreService singleton lets the next store screen build new Store instances
        // bound to a new activity.
        StoreService.cleanUp();
    }
}
