package com.cashfree.pg.utils;

/**
 * Stand-in for the Cashfree SDK's constants (the SDK is not served): the payment events used here.
 */
public class ApiConstants {
    public enum PAYMENT_EVENTS {
        REDIRECT_OUTSIDE_THE_APP
    }
}
