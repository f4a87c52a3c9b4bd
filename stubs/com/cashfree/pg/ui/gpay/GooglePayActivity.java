package com.cashfree.pg.ui.gpay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.cashfree.pg.data.remote.api.CreateOrderApi;

/**
 * Stand-in for the Cashfree SDK's Google Pay page (the SDK is not served): createOrder hands the
 * order to Google Pay, failureResponse answers the caller with the failure and finishes.
 */
public class GooglePayActivity extends Activity {
    public static final String GPAY_PACKAGE = "com.google.android.apps.nbu.paisa.user";

    public CreateOrderApi.OrderType orderType = CreateOrderApi.OrderType.GPAY;

    public void createOrder(CreateOrderApi.OrderType type) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay")).setPackage(GPAY_PACKAGE);
        startActivityForResult(intent.putExtra("orderType", type.name()), 1);
    }

    public void failureResponse(String message, boolean cancelled) {
        setResult(RESULT_OK, new Intent().putExtra("txStatus", cancelled ? "CANCELLED" : "FAILED").putExtra("txMsg", message));
        finish();
    }
}
