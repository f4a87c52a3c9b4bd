/*
 * Applies the same rule on dismissal: an idle dismissal cancels the order, while one during a
 * payment only clears the in-progress flag, so the next one cancels.
 */
package app.ui.upi;

import android.content.DialogInterface;

import com.cashfree.pg.ui.upi.CFUPIPaymentActivity;

public class UpiDismissListener implements DialogInterface.OnDismissListener {
    public final CFUPIPaymentActivity activity;

    public UpiDismissListener(CFUPIPaymentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!activity.isPaymentInProgress) {
            activity.cancelOrder();
        } else {
            activity.isPaymentInProgress = false;
        }
    }
}
