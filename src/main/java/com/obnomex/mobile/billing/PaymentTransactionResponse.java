package com.obnomex.mobile.billing;

import java.io.Serializable;

/**
 * The server side answer for one order of a payment validation.
 */
public class PaymentTransactionResponse implements Serializable {

    private static final long serialVersionUID = 3165370271535484327L;

    protected int statusCode;
    protected String orderId;
    protected String productId;
    protected long transactionId;

    /**
     * @return true if the server accepted the order
     */
    public boolean isSuccessful() {
        return statusCode == 0;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }
}
