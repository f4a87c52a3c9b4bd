/*
 * Reacts to a Google Pay readiness check: true starts order creation with the activity's current
 * order type, and false reports that Google Pay cannot be used.
 */
package app.ui.gpay;

import com.cashfree.pg.ui.gpay.GooglePayActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class GooglePayCompleteListener implements OnCompleteListener<Boolean> {
    public final GooglePayActivity activity;
    public GooglePayCompleteListener(GooglePayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<Boolean> task) {
        try {
            // A failed task or a null result, which throws when unboxed, lands in the catch and
            // gives the generic failure.
            boolean result = task.getResult(RuntimeException.class);
            if (result) {
                activity.createOrder(activity.orderType);
            } else {
                activity.failureResponse("Either you don't have gpay app or it has not been configure with your bank", false);
            }

        } catch (RuntimeException e) {
            activity.failureResponse("Unknown Error Occurred.", false);
        }
    }
}
