package com.cashfree.pg.data.remote.api;

/**
 * Stand-in for the Cashfree SDK's order API (the SDK is not served): only its order types.
 */
public class CreateOrderApi {
    public enum OrderType {
        WEB,
        UPI,
        GPAY,
        PHONEPE
    }
}
