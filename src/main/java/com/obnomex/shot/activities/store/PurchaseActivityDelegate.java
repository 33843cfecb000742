/*
 * Lifecycle helper that runs in-app billing for a store activity. On creation it sets up a billing
 * service with the activity as context, a purchase database and a purchase observer, and checks
 * that billing is supported. The observer is registered with the response handler from resume
 * until stop. purchase sends a request built from the user's ids and the product's price and
 * reward. When the observer sees a PURCHASED state, it credits the coins locally, shows a toast,
 * dismisses the loading dialog and notifies a PurchaseStateListener holder.
 */
package com.obnomex.shot.activities.store;

import android.os.Handler;

import com.obnomex.mobile.billing.BillingService;
import com.obnomex.mobile.billing.GPlayConsts;
import com.obnomex.mobile.billing.PurchaseDatabase;
import com.obnomex.mobile.billing.PurchaseObserver;
import com.obnomex.mobile.billing.ResponseHandler;
import com.obnomex.mobile.billing.model.GameBillingData;
import com.obnomex.shot.R;
import com.obnomex.shot.activities.BaseActivityDelegate;
import com.obnomex.shot.activities.RiddlePicActivity;
import com.obnomex.shot.billing.RiddlePicBillingService;
import com.obnomex.shot.db.StatsDao;
import com.obnomex.shot.db.UserInfoDao;
import com.obnomex.shot.model.Buyable;
import com.obnomex.shot.model.UserInfo;
import com.obnomex.shot.model.UserStats;
import com.obnomex.shot.utils.Constants;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.PRData;
import com.obnomex.shot.utils.StringUtils;

import java.util.Locale;

public class PurchaseActivityDelegate<E extends RiddlePicActivity> extends BaseActivityDelegate<E> {

    private static final String TAG = "billing";

    protected PurchaseObserver purchaseObserver;
    protected BillingService billingService;
    protected PurchaseDatabase purchaseDb;

    public PurchaseActivityDelegate(E holder) {
        super(holder);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Builds the observer during creation, and its Handler binds to the looper of the calling
        // thread.
        getObserver();
        billingService = getBillingService();
        purchaseDb = getPurchaseDb();

        if (!billingService.checkBillingSupported()) {
            // billingNotSupported does nothing here, and subclasses may override it.
            billingNotSupported();
        }
    }

    @Override
    public void onStart(String placementId) {
        super.onStart(placementId);
    }

    /**
     * Replaces %lang% and %region% with the default locale's language and country in lower case.
     * For an en_US locale, "store_%lang%_%region%" becomes "store_en_us", and strings without
     * either marker come back unchanged.
     */
    protected String replaceLanguageAndRegion(String value) {
        if (value.contains("%lang%")
                || value.contains("%region%")) {
            Locale locale = Locale.getDefault();
            // Substitute language and or region if present in string
            value = value.replace("%lang%", locale.getLanguage()
                    .toLowerCase());
            value = value.replace("%region%", locale.getCountry()
                    .toLowerCase());
        }
        return value;
    }

    protected BillingService getBillingService() {
        BillingService bs = new RiddlePicBillingService();
        bs.setContext(activity);

        return bs;
    }

    protected PurchaseDatabase getPurchaseDb() {
        return new PurchaseDatabase(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStop nulls the observer, so resuming after a stop builds a new one before registering
        // it.
        getObserver();
        ResponseHandler.register(purchaseObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        ResponseHandler.unregister(purchaseObserver);
        // Cleared so the next onResume registers a new observer rather than the unregistered one.
        purchaseObserver = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both resources were made in onCreate and are released here.
        purchaseDb.close();
        billingService.unbind();
    }

    public void purchase(Buyable product) {
        Logger.i(TAG, "Selected to purchase product: " + product);

        UserInfo userInfo = UserInfoDao.getInstance().get();
        long vgnId = userInfo.getVgnId();
        long userId = userInfo.getUserId();
        // The purchase method's cost is sent as the price in cents, and the coin reward as the
        // amount of game currency.
        int priceInCents = product.getMethod().getCost();
        int amount = product.getCoinsReward();
        String currencyCode = Constants.getString(R.string.payments_currencycode);
        String gameCurrencyCode = Constants.getString(R.string.payments_gamecurrency_coins);
        String gameCode = Constants.getString(R.string.payments_gamecode);

        GameBillingData data = new GameBillingData(vgnId, userId, priceInCents, currencyCode, gameCurrencyCode, amount, gameCode);

        // Only the request is sent here; coins are credited later in onPurchaseStateChange.
        billingService.requestPurchase(product.getExternalId(), data);
    }

    protected void billingNotSupported() {
    }

    protected PurchaseObserver getObserver() {
        // Returns the existing observer, so repeated calls share one instance until onStop clears
        // it.
        if (purchaseObserver != null) {
            return purchaseObserver;
        }
        purchaseObserver = new PurchaseObserver(activity, new Handler()) {

            @Override
            public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, GPlayConsts.ResponseCode responseCode) { }

            @Override
            public void onBillingSupported(boolean supported) {}

            @Override
            public void onRequestPurchaseResponse(BillingService.RequestPurchase request, GPlayConsts.ResponseCode responseCode) {
                try {
                    Logger.i(TAG, "received billing response code " + responseCode + " for " + request.developerPayload);
                    // Only a failed request closes the loading dialog here; on RESULT_OK the
                    // dialog stays open until the purchase state arrives.
                    if (responseCode != GPlayConsts.ResponseCode.RESULT_OK) {
                        holder.dismissLoadingDialog();
                    }
                } catch(Exception e) {
                }
            }

            @Override
            public void onPurchaseStateChange(GPlayConsts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {
                try {
                    Logger.i(TAG, "processing transaction " + itemId + ", qty=" + quantity
                            + ", state=" + purchaseState + ", time=" + purchaseTime
                            + ", payload=" + developerPayload);

                    if (purchaseState == GPlayConsts.PurchaseState.PURCHASED) {
                        // The product is looked up in the game data by the item id the billing
                        // reports, and its reward is added to the locally stored stats.
                        Buyable product = PRData.get().getBuyables().get(itemId);
                        int coins = product.getCoinsReward();
                        StatsDao statsDao = StatsDao.getInstance();
                        UserStats stats = statsDao.getStats();
                        stats.addCoins(coins);
                        statsDao.update(stats);

                        String text = Constants.getString(R.string.store_gplay_success);
                        // The coin count is put into the success text's placeholder.
                        String msg = StringUtils.replaceTextVars(text, Integer.toString(coins)).toString();
                        makeToast(msg);

                        // After the dialog closes, a holder that implements PurchaseStateListener
                        // is notified with the already-saved stats, so its refresh shows the added
                        // coins.
                        holder.dismissLoadingDialog();

                        if (holder instanceof PurchaseStateListener) {
                            ((PurchaseStateListener) holder).onCompletedPurchase(stats, itemId);
                        }
                    }
                } catch(Exception e) {
                }
            }
        };
        return purchaseObserver;
    }
}
