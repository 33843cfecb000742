/*
 * Billing service whose payments endpoint comes from the payments_backend_url string resource.
 */
package com.obnomex.shot.billing;

import com.obnomex.mobile.billing.BillingService;
import com.obnomex.shot.R;

public class RiddlePicBillingService extends BillingService{

    
    @Override
    public String getPaymentsUrl() {
        String url = getString(R.string.payments_backend_url);
        return url;
    }

}
