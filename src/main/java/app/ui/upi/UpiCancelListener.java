/*
 * Decides what cancelling the UPI dialog means. With no payment in progress, the order is
 * cancelled; otherwise the in-progress flag is reset, leaving the order open.
 */
package app.ui.upi;

import android.content.DialogInterface;

import com.cashfree.pg.ui.upi.CFUPIPaymentActivity;

public class UpiCancelListener implements DialogInterface.OnCancelListener {
    public final CFUPIPaymentActivity activity;

    public UpiCancelListener(CFUPIPaymentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (!activity.isPaymentInProgress) {
            activity.cancelOrder();
        } else {
            activity.isPaymentInProgress = false;
        }
    }


}
