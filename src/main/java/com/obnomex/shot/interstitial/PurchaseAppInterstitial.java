/*
 * Two-button interstitial whose action sends the user to the coin store.
 */
package com.obnomex.shot.interstitial;

import android.app.Activity;
import android.content.Intent;

import com.obnomex.mobile.commons.interstitial.Interstitial;
import com.obnomex.mobile.commons.interstitial.impl.TwoButtonWithWaitInterstitial;
import com.obnomex.shot.activities.store.CoinsPurchaseActivity;

public class PurchaseAppInterstitial extends TwoButtonWithWaitInterstitial {
    
    @Override
    protected Interstitial.InterstitialAction getAction() {
        return new Interstitial.InterstitialAction() {

            @Override
            public void perform(Interstitial interstitial, Activity activity) {
                // The action ignores the interstitial argument and starts CoinsPurchaseActivity on
                // top of the activity passed in.
                Intent intent =
                        new Intent(activity, CoinsPurchaseActivity.class);
                activity.startActivity(intent);
            }
        };
    }
}
