package com.cashfree.pg.data.remote.api;

/**
 * Stand-in for the Cashfree SDK's listener (the SDK is not served): gets a response body.
 */
public interface APISuccessListener {
    void onSuccess(String response);
}
