package com.paytm.pgsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

/**
 * Stand-in for the Paytm SDK's transaction manager (the SDK is not served). With app invoke on it
 * starts the Paytm app for result; with it off its checkout answers the order through the callback,
 * with RESPCODE, unpaid unless a test's own call sets another.
 */
public class TransactionManager {
    public static final String PAYTM_PACKAGE = "net.one97.paytm";

    /**
     * What the checkout answers: a failed payment unless a test's own call sets another code.
     */
    public static String respCode = "227";

    public final PaytmOrder order;
    public final PaytmPaymentTransactionCallback callback;
    private boolean appInvokeEnabled = true;

    public TransactionManager(PaytmOrder order, PaytmPaymentTransactionCallback callback) {
        this.order = order;
        this.callback = callback;
    }

    public void setAppInvokeEnabled(boolean enabled) {
        appInvokeEnabled = enabled;
    }

    public void startTransaction(Activity activity, int requestCode) {
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            callback.networkNotAvailable();
            return;
        }
        if (appInvokeEnabled) {
            Intent intent = new Intent(Intent.ACTION_VIEW).setPackage(PAYTM_PACKAGE)
                    .putExtra("orderid", order.orderId).putExtra("mid", order.mid)
                    .putExtra("txnToken", order.txnToken).putExtra("amount", order.amount);
            activity.startActivityForResult(intent, requestCode);
            return;
        }
        Bundle response = new Bundle();
        response.putString("ORDERID", order.orderId);
        response.putString("MID", order.mid);
        response.putString("TXNAMOUNT", order.amount);
        response.putString("RESPCODE", respCode);
        response.putString("STATUS", "01".equals(respCode) ? "TXN_SUCCESS" : "TXN_FAILURE");
        response.putString("RESPMSG", "01".equals(respCode) ? "Txn Success" : "Payment not made");
        callback.onTransactionResponse(response);
    }
}
