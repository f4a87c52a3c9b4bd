package com.paytm.pgsdk;

/**
 * Stand-in for the Paytm SDK's order (the SDK is not served).
 */
public class PaytmOrder {
    public final String orderId, mid, txnToken, amount, callbackUrl;

    public PaytmOrder(String orderId, String mid, String txnToken, String amount, String callbackUrl) {
        this.orderId = orderId;
        this.mid = mid;
        this.txnToken = txnToken;
        this.amount = amount;
        this.callbackUrl = callbackUrl;
    }
}
