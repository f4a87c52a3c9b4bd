package com.cashfree.pg.data.remote.api;

/**
 * Stand-in for the Cashfree SDK's listener (the SDK is not served): gets an error body or message.
 */
public interface APIErrorListener {
    void onError(String error);
}
