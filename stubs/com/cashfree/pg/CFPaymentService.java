package com.cashfree.pg;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.cashfree.pg.ui.upi.CFUPIPaymentActivity;

import java.util.Map;

/**
 * Stand-in for the Cashfree SDK's payment service (the SDK is not served): it checks the order and
 * starts the stand-in payment page for result under REQ_CODE.
 */
public class CFPaymentService {
    public static final int REQ_CODE = 9919;

    /**
     * What the payment page answers: unpaid unless a test's own call sets another status.
     */
    public static String txStatus = "FAILED";

    private static CFPaymentService instance;
    private int orientation;

    public static CFPaymentService getCFPaymentServiceInstance() {
        if (instance == null) {
            instance = new CFPaymentService();
        }
        return instance;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Throws IllegalArgumentException naming the first required order field that is empty.
     */
    public void doPayment(Activity context, Map<String, String> params, String token, String stage,
                          String color1, String color2, boolean hideOrderId) {
        for (String key : new String[]{"appId", "orderId", "orderAmount", "customerPhone", "customerEmail"}) {
            if (TextUtils.isEmpty(params.get(key))) {
                throw new IllegalArgumentException(key + " is missing");
            }
        }
        if (TextUtils.isEmpty(token)) {
            throw new IllegalArgumentException("token is missing");
        }
        Intent intent = new Intent(context, CFUPIPaymentActivity.class);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        intent.putExtra("stage", stage);
        intent.putExtra("orientation", String.valueOf(orientation));
        context.startActivityForResult(intent, REQ_CODE);
    }
}
