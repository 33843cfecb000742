/*
 * Billing receiver that directs the billing framework to RiddlePicBillingService.
 */
package com.obnomex.shot.billing;

import com.obnomex.mobile.billing.BillingReceiver;

public class RiddlePicBillingReceiver extends BillingReceiver{

    @Override
    protected Class<?> getBillingServiceClass() {
        return RiddlePicBillingService.class;
    }


}
