/*
 * Handles a tap on a UPI app in the chooser list. It opens the order's pay link in that specific
 * app, records the choice, and closes the sheet while marking the payment as in progress.
 */
package app.ui.upi;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.cashfree.pg.data.local.data_source.SDKPreferenceStore;
import com.cashfree.pg.data.local.data_source.SDKPreferencesDataSource;
import com.cashfree.pg.data.local.repository.SDKPreferencesRepository;
import com.cashfree.pg.ui.upi.CFUPIPaymentActivity;
import com.cashfree.pg.utils.ApiConstants;

import java.util.Collections;
import java.util.List;

public class UpiAppSelectListener implements AdapterView.OnItemClickListener {

    public final CFUPIPaymentActivity activity;
    public final List apps;

    public UpiAppSelectListener(CFUPIPaymentActivity activity, List apps) {
        this.activity = activity;
        this.apps = apps;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent upiIntent = new Intent();
        upiIntent.setAction(Intent.ACTION_VIEW);
        upiIntent.setData(Uri.parse(activity.orderDetails.get("payLink")));
        // The position must follow the same order as the list the adapter shows.
        ResolveInfo resolveInfo = (ResolveInfo) apps.get(position);
        // Naming the app's activity by class makes the intent explicit, so no system chooser
        // appears.
        upiIntent.setClassName(resolveInfo.activityInfo.packageName,
                resolveInfo.activityInfo.name);
        activity.orderDetails.put("selectedApp", resolveInfo.activityInfo.packageName);
        activity.logUPIAppInfo(resolveInfo.activityInfo.packageName);

        SDKPreferencesRepository preferencesRepository = activity.preferencesRepository;
        // The cast below expects the repository's data source to be an SDKPreferenceStore; any
        // other type throws ClassCastException.
        SDKPreferencesDataSource dataSource = preferencesRepository.dataSource;
        ((SDKPreferenceStore) dataSource).sdkPrefs.put("selectedApp", resolveInfo.activityInfo.packageName);

        activity.paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.REDIRECT_OUTSIDE_THE_APP,
                toString(),
                Collections.singletonMap("selectedApp", resolveInfo.activityInfo.packageName));
        // Request code 1 identifies this launch when the UPI app's result comes back to the
        // activity.
        activity.startActivityForResult(upiIntent, 1);
        // The flag is set before dismissing because the cancel and dismiss listeners here read it:
        // while it is true, they reset it instead of cancelling the order.
        activity.isPaymentInProgress = true;
        activity.bottomSheetDialog.dismiss();
    }


}
