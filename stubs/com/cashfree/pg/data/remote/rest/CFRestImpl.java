package com.cashfree.pg.data.remote.rest;

/**
 * Stand-in for the Cashfree SDK's REST client (the SDK is not served). The project only hands it
 * on, and calls none of its members.
 */
public class CFRestImpl {
}
