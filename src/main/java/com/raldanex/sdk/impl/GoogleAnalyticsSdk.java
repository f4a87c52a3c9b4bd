/*
 * Bridges Firebase Analytics and Firebase Cloud Messaging to the script side: trackEvent logs
 * events, and FCM tokens and messages go back as JSON through Utils.runJsCodeWithCallback. init
 * must run first, because it creates the FirebaseAnalytics instance that trackEvent and
 * tracePurchaseEvent use. registerForRemoteNotification stores the callback name and key in
 * FCM_CALLBACK and FCM_CBKEY, and onFcmMessage and onFcmNewToken do nothing until both are
 * non-empty. Payloads carry a type field, 1 for a new token and 2 for a message, while the token
 * fetched at registration is sent with no type.
 */
package com.raldanex.sdk.impl;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.raldanex.sdk.SDKClass;
import com.raldanex.sdk.utils.Constants;
import com.raldanex.sdk.utils.Utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAnalyticsSdk extends SDKClass {
    final String TAG = GoogleAnalyticsSdk.class.getSimpleName();

    /**
     * Callback name and key stored by registerForRemoteNotification; both stay null until then,
     * which makes the two FCM handlers return early.
     */
    public String FCM_CALLBACK = null, FCM_CBKEY = null;
    /**
     * Set in init; trackEvent returns false while it is still null.
     */
    private FirebaseAnalytics mFirebaseAnalytics = null;

    /**
     * Purchases are logged with Firebase's transaction id, currency and value parameters rather
     * than a generic bundle. The value may arrive as a string and is parsed, so "9.99" becomes
     * 9.99; a purchase without eventValues or a value is logged without a value.
     */
    private void tracePurchaseEvent(JSONObject eventParams) {
        // optString gives an empty string for a missing key, so a purchase without transaction_id
        // or currency still logs those parameters, as empty strings.
        String eventName = eventParams.optString("eventName");
        JSONObject eventValues = eventParams.optJSONObject("eventValues");
        if (eventValues == null) {
            eventValues = new JSONObject();
        }
        String currency = eventValues.optString("currency");
        String transactionID = eventValues.optString("transaction_id");
        Double value = eventValues.optDouble("value");

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, transactionID);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
        // optDouble returns NaN when value is missing or cannot be parsed, and NaN is the signal
        // to leave VALUE out of the bundle.
        if (!value.isNaN()) {
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, value);
        }

        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    @Override
    public void init(Context context) {
        super.init(context);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void onFcmMessage(Map<String, String> msg) {
        // Forwarding needs a registered callback, so messages that arrive before
        // registerForRemoteNotification has run are dropped.
        if (TextUtils.isEmpty(FCM_CALLBACK) || TextUtils.isEmpty(FCM_CBKEY) || msg == null) {
            return;
        }
        JSONObject jObj = null;
        try {
            jObj = Utils.map2json(msg);
            // Type 2 lets the script side tell a message apart from a token update, which uses
            // type 1.
            jObj.put("type", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // jObj stays null only when map2json throws, so nothing is sent then; if only the put
        // fails, the message goes out without a type.
        if (jObj != null) {
            Utils.runJsCodeWithCallback(FCM_CALLBACK, FCM_CBKEY, jObj.toString());
        }
    }

    @Override
    public void onFcmNewToken(String token) {
        if (TextUtils.isEmpty(FCM_CALLBACK) || TextUtils.isEmpty(FCM_CBKEY) || token == null) {
            return;
        }
        // The sender id is read from the module attributes with "0" as the default and is sent
        // alongside the token.
        String senderId = getAttr(ATTR_FCM_SENDER_ID, "0");
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("type", 1);
            jObj.put("token", token);
            jObj.put("senderId", senderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Utils.runJsCodeWithCallback(FCM_CALLBACK, FCM_CBKEY, jObj.toString());
    }

    public void registerForRemoteNotification(JSONObject jObj) {
        String cbKey, cb;
        try {
            cbKey = jObj.getString("cbkey");
            cb = jObj.getString("callback");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // Stored before the token is requested, so later onFcmMessage and onFcmNewToken calls
        // reach the same callback.
        FCM_CALLBACK = cb;
        FCM_CBKEY = cbKey;
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On failure only a warning is logged and the callback is not called; on
                        // success the payload has token and senderId but no type field.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        String token = task.getResult();
                        String senderId = getAttr(ATTR_FCM_SENDER_ID, "0");
                        Log.d(Constants.TAG, "fcm token:" + token + ", sender id:" + senderId);
                        JSONObject jObj = new JSONObject();
                        try {
                            jObj.put("token", token);
                            jObj.put("senderId", senderId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Utils.runJsCodeWithCallback(FCM_CALLBACK, FCM_CBKEY, jObj.toString());
                    }
                });
    }

    public boolean trackEvent(JSONObject jobj) throws JSONException {
        if (mFirebaseAnalytics == null) {
            return false;
        }
        // A null default makes a missing eventName skip logging entirely, yet the method still
        // returns true.
        String eventName = jobj.optString("eventName", null);
        JSONObject eventValues = jobj.optJSONObject("eventValues");
        if (eventName != null) {
            // Purchases hand over the whole request because tracePurchaseEvent reads eventName and
            // eventValues itself; other events turn eventValues into a Bundle through
            // Utils.json2Bundle.
            if (eventName.equals(FirebaseAnalytics.Event.PURCHASE)) {
                tracePurchaseEvent(jobj);
            } else {
                mFirebaseAnalytics.logEvent(eventName, Utils.json2Bundle(eventValues));
            }
        }

        return true;
    }
}
