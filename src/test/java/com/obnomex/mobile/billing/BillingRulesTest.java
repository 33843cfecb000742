package com.obnomex.mobile.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.obnomex.shot.AppTest;
import com.obnomex.shot.Host;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillingRulesTest extends AppTest {

    /**
     * Status 0 with one successful order o1 for coins_90. The other cases splice an extra key in
     * before the first "s".
     */
    private static final String OK = "{\"s\":0,\"o\":[{\"s\":0,\"oi\":\"o1\",\"pi\":\"coins_90\",\"tx\":7}]}";

    /** Only a 200 answer without error marks and with status 0 validates; a bad answer is -2. */
    @Test
    public void paymentsServiceTakesOnlyAClearAnswer() {
        PaymentResponse accepted = validate(200, OK);
        assertTrue(accepted.isSuccessful());
        assertTrue(accepted.findByOrderId("o1").isSuccessful());

        // Either a 500 answer or an added error, hadError or status key gives -1, even though s
        // stays 0; "error":null fails too.
        assertEquals(-1, validate(500, OK).getStatusCode());
        assertEquals(-1, validate(200, OK.replace("{\"s\":0,", "{\"error\":null,\"s\":0,")).getStatusCode());
        assertEquals(-1, validate(200, OK.replace("{\"s\":0,", "{\"hadError\":true,\"s\":0,")).getStatusCode());
        assertEquals(-1, validate(200, OK.replace("{\"s\":0,", "{\"status\":\"4\",\"s\":0,")).getStatusCode());
        // A body that is not JSON gives -2.
        assertEquals(-2, validate(200, "refused").getStatusCode());

        // A nonzero status comes back as-is, and its transactions are null even though "o" is an
        // empty array.
        PaymentResponse refused = validate(200, "{\"s\":1,\"o\":[]}");
        assertEquals(1, refused.getStatusCode());
        assertNull(refused.getTransactions());
    }

    /** A validated purchase is stored and posted to the registered observer's handler, counted per product. */
    @Test
    public void purchasesReachTheRegisteredObserverOnItsHandler() {
        List<String> heard = new ArrayList<String>();
        PurchaseObserver observer = new Observer(heard);
        ResponseHandler.register(observer);
        // This is a different instance, so the registered observer stays and still hears the next
        // purchase.
        ResponseHandler.unregister(new Observer(heard));

        ResponseHandler.purchaseResponse(Host.app(), GPlayConsts.PurchaseState.PURCHASED, "coins_90", "o1", 1L, "{}");
        // Delivery is posted to the observer's handler, so nothing is heard until the main looper
        // runs.
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("coins_90 x1"), heard);

        // an order reported again counts once; a purchase with no observer is only stored
        ResponseHandler.purchaseResponse(Host.app(), GPlayConsts.PurchaseState.PURCHASED, "coins_90", "o1", 1L, "{}");
        ResponseHandler.unregister(observer);
        ResponseHandler.purchaseResponse(Host.app(), GPlayConsts.PurchaseState.PURCHASED, "coins_90", "o2", 2L, "{}");
        ResponseHandler.register(observer);
        ResponseHandler.purchaseResponse(Host.app(), GPlayConsts.PurchaseState.PURCHASED, "coins_90", "o3", 3L, "{}");
        shadowOf(Looper.getMainLooper()).idle();
        // The repeated o1 is heard again but still as x1. o3 reports x3 because o1, o2 and o3 are
        // three stored orders for coins_90, and o2 counts though no observer heard it.
        assertEquals(Arrays.asList("coins_90 x1", "coins_90 x1", "coins_90 x3"), heard);
        // Registration outlives the test, so it is removed here.
        ResponseHandler.unregister(observer);
    }

    private PaymentResponse validate(int status, String body) {
        server.failNext("payments/validate", status, body);
        return new PaymentsService().validatePayments("http://localhost:" + server.port() + "/payments/validate",
                "{}", "sig");
    }

    private static class Observer extends PurchaseObserver {
        private final List<String> heard;

        Observer(List<String> heard) {
            // The handler is on the main looper, so callbacks run only when the test idles that
            // looper.
            super(null, new Handler(Looper.getMainLooper()));
            this.heard = heard;
        }

        @Override
        public void onPurchaseStateChange(GPlayConsts.PurchaseState state, String itemId, int quantity, long time,
                String payload) {
            heard.add(itemId + " x" + quantity);
        }

        @Override
        public void onBillingSupported(boolean supported) {
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                GPlayConsts.ResponseCode responseCode) {
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                GPlayConsts.ResponseCode responseCode) {
        }
    }
}
