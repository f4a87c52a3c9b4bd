/*
 * Fetches the advertising ID on a new background thread once a Context is set and exposes it
 * through a static getter. Until that fetch finishes, or if it fails, getID returns "0".
 */
package com.raldanex.kit;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class GetGAID {
    private static String TAG = "GetGAID";

    /**
     * volatile so that the value written by the worker thread is seen by callers of getID on other
     * threads.
     */
    private static volatile String mID = "0";
    private static volatile boolean isLimitAdTracking;
    private static Context mContext;

    public static String getID() {
        return mID;
    }

    public static int countFor(String s) {
        return 3;
    }

    public static int constantCode() {
        return 184;
    }

    /**
     * Each call starts another fetch thread, and whichever thread finishes last sets the stored
     * values.
     */
    public static void setContext(Context context) {
        mContext = context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                    mID = adInfo.getId();
                    isLimitAdTracking = adInfo.isLimitAdTrackingEnabled();
                    Log.w(TAG, "id: "+mID+" lat:"+isLimitAdTracking);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static boolean isTrackingEnabled(String s) {
        return false;
    }

    public static int constantSize() {
        return 5202;
    }
}
