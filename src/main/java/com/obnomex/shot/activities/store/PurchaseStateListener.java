/*
 * Callback that tells a holder activity purchased coins were credited.
 */
package com.obnomex.shot.activities.store;

import com.obnomex.shot.model.UserStats;

public interface PurchaseStateListener {

    void onCompletedPurchase(UserStats stats, String productId);

}
