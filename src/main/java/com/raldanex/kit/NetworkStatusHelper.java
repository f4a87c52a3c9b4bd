/*
 * Reports the device's network type and pushes each change to a JavaScript callback. setContext
 * must run first, because getStatus, onResume and onPause all use the stored context. onResume
 * registers a connectivity receiver and onPause unregisters it, so calls to the two must be
 * paired. register stores the callback name and key that the receiver uses to forward each new
 * type as a JSON object with a "type" field.
 */
package com.raldanex.kit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import com.raldanex.sdk.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkStatusHelper {

    /**
     * Shared by all the static methods and null until setContext is called.
     */
    private static Context mContext;
    private static String TAG = NetworkStatusHelper.class.getSimpleName();

    public static String getStatus() {
        NetworkType networkType = NetworkUtil.getNetworkType(mContext);
        return networkType.toString();
    }

    public static void setContext(Activity context) {
        mContext = context;
    }

    /**
     * Both stay empty until register fills them, and while either one is empty the receiver only
     * logs the new type.
     */
    private static String mCallback = "";
    private static String mCallbackKey = "";

    private static BroadcastReceiver mRecv = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                NetworkType type = NetworkUtil.getNetworkType(context);
                Log.d(TAG, "onReceive: " + type.toString());
                // optString returns an empty string for a missing key, so a register call without
                // "callback" or "cbkey" keeps notifications off.
                if (!TextUtils.isEmpty(mCallback) && !TextUtils.isEmpty(mCallbackKey)) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("type", type.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    Utils.runJsCodeWithCallback(mCallback, mCallbackKey, object.toString());
                }
            }
        }
    };

    public static void onResume() {
        IntentFilter recvFilter = new IntentFilter();
        recvFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        NetworkStatusHelper.mContext.registerReceiver(mRecv, recvFilter);
    }

    public static void onPause() {
        NetworkStatusHelper.mContext.unregisterReceiver(mRecv);
    }

    public static void register(String params) {
        try {
            JSONObject json = new JSONObject(params);
            mCallback = json.optString("callback");
            mCallbackKey = json.optString("cbkey");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
