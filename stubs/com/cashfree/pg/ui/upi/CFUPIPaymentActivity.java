/*
 * Unlike a real payment page, this stub launches no UPI app and never shows its dialog, and
 * logUPIAppInfo only logs; since nothing sets isPaymentInProgress, the first onResume returns
 * RESULT_OK and finishes, whatever txStatus holds.
 */
package com.cashfree.pg.ui.upi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.cashfree.pg.CFPaymentService;
import com.cashfree.pg.data.local.data_source.SDKPreferenceStore;
import com.cashfree.pg.data.local.repository.SDKPreferencesRepository;
import com.cashfree.pg.utils.PaymentEventLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Cashfree SDK's payment page (the SDK is not served): it takes the order from
 * its intent and, once shown, answers its caller with the order's fields and
 * CFPaymentService.txStatus; cancelOrder answers CANCELLED.
 */
public class CFUPIPaymentActivity extends Activity {
    public final Map<String, String> orderDetails = new HashMap<>();
    public final SDKPreferencesRepository preferencesRepository = new SDKPreferencesRepository(new SDKPreferenceStore());
    public final PaymentEventLog paymentEventLog = new PaymentEventLog();
    public Dialog bottomSheetDialog;
    public boolean isPaymentInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                orderDetails.put(key, String.valueOf(extras.get(key)));
            }
        }
        orderDetails.put("payLink", "upi://pay?tr=" + Uri.encode(orderDetails.get("orderId"))
                + "&am=" + Uri.encode(orderDetails.get("orderAmount")) + "&cu=" + Uri.encode(orderDetails.get("orderCurrency")));
        bottomSheetDialog = new Dialog(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isPaymentInProgress && !isFinishing()) {
            answer(CFPaymentService.txStatus);
        }
    }

    public void logUPIAppInfo(String packageName) {
        Log.d("CFUPIPaymentActivity", "selected UPI app: " + packageName);
    }

    public void cancelOrder() {
        answer("CANCELLED");
    }

    private void answer(String txStatus) {
        Intent data = new Intent();
        for (Map.Entry<String, String> entry : orderDetails.entrySet()) {
            data.putExtra(entry.getKey(), entry.getValue());
        }
        data.putExtra("txStatus", txStatus);
        setResult(RESULT_OK, data);
        finish();
    }
}
