/*
 * Starts a Paytm payment from order fields given as JSON and reports the outcome to a script
 * callback. pay stores the callback name and key and the order fields, builds a PaytmOrder and
 * TransactionManager, and starts the transaction under mRequestCode. Outcomes arrive through
 * either the PaytmPaymentTransactionCallback methods or onActivityResult. Each of these paths
 * sends a JSON object whose code is 0 for success, -1 for failure and -2 for cancellation, through
 * Utils.runJsCodeWithCallbackDelayed with a delay argument of 1000. The Intent path and the Bundle
 * path map RESPCODE the same way: 1 is success, 141 is cancellation and anything else is failure.
 */
package com.raldanex.sdk.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.raldanex.sdk.SDKClass;
import com.raldanex.sdk.utils.Constants;
import com.raldanex.sdk.utils.Utils;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.paytm.pgsdk.TransactionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PaytmV1Sdk extends SDKClass {
    final String TAG = PaytmV1Sdk.class.getSimpleName();

    /**
     * Drawn once from Constants.getUniqueReqCode; onActivityResult ignores any result that carries
     * a different code.
     */
    private static int mRequestCode = Constants.getUniqueReqCode();
    /**
     * Set by pay and read by every result path, so a second pay before the first one finishes
     * sends the first payment's result to the new callback.
     */
    private String mCallback, mCallbackKey;
    private String mOrderID, mMID, mTxnAmount, mToken;

    @Override
    public void init(Context context) {
        super.init(context);
        Log.d(TAG, "init");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode != mRequestCode){
            return;
        }

        JSONObject result = new JSONObject();

        try {
            // A null Intent is treated as the user backing out and is reported as cancelled with
            // code -2.
            if (data != null) {
                Log.d(TAG, "data: msg=" + data.getStringExtra("nativeSdkForMerchantMessage") + " resp=" + data.getStringExtra("response"));
                String resp = data.getStringExtra("response");
                // The response extra holds the gateway reply as JSON text; on success the whole
                // parsed object goes back under data.
                JSONObject jObj = new JSONObject(resp);
                // optInt gives 0 when RESPCODE is absent, so such a reply falls into the failure
                // branch; for example RESPCODE "141" yields {"code":-2,"err":"Transaction
                // cancelled"}, while "1" yields code 0.
                int code = jObj.optInt("RESPCODE");
                if(code == 141) {
                    result.put("code", -2);
                    result.put("err", "Transaction cancelled");
                } else if(code == 1) {
                    result.put("code", 0);
                    result.put("data", jObj);
                } else {
                    result.put("code", -1);
                    // RESPMSG is passed through as the error text, with a generic text used when
                    // it is missing.
                    String msg = jObj.optString("RESPMSG", "Transaction Failure");
                    result.put("err", msg);
                }
            } else {
                result.put("code", -2);
                result.put("err", "Transaction cancelled");
            }
        } catch (JSONException e) {
            // A parse failure leaves result empty or partly filled, and it is still sent below so
            // the callback gets an answer.
            e.printStackTrace();
        }

        Utils.runJsCodeWithCallbackDelayed(mCallback, mCallbackKey, result.toString(), 1000);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
    }

    /**
     * Every order field is required; a missing one shows a toast and returns false without calling
     * any callback, since mCallback may not have been set yet.
     */
    public boolean pay(JSONObject jobj) {
        Log.d(TAG, "starting pay");
        String callbackUrl;
        try {
            this.mCallbackKey = jobj.getString("cbkey");
            this.mCallback = jobj.getString("callback");
            this.mTxnAmount = jobj.getString("amount");
            this.mOrderID = jobj.getString("orderid");
            this.mMID = jobj.getString("mid");
            callbackUrl = jobj.getString("callbackUrl");
            this.mToken = jobj.getString("txnToken");
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Order Parameters Error", Toast.LENGTH_SHORT).show();
            return false;
        }

        try {
            PaytmOrder paytmOrder = new PaytmOrder(mOrderID, mMID, mToken, mTxnAmount, callbackUrl);
            TransactionManager transactionManager = new TransactionManager(paytmOrder, new PaytmPaymentTransactionCallback() {
                @Override
                public void onTransactionResponse(final Bundle inResponse) {
                    Log.d(TAG, "onTransactionResponse:" + (inResponse != null ? inResponse.toString() : "null"));
                    JSONObject result = new JSONObject();

                    try {
                        if(inResponse != null) {
                            // RESPCODE arrives as a string in the Bundle and is parsed to an int;
                            // for example "01" becomes 1 and counts as success.
                            int code = Integer.parseInt(inResponse.getString("RESPCODE"));
                            if(code == 141) {
                                result.put("code", -2);
                                result.put("err", "Transaction cancelled");
                            } else if(code == 1) {
                                result.put("code", 0);
                                // On success the full Bundle is converted to JSON by
                                // Utils.bundle2Json and returned under data.
                                result.put("data", Utils.bundle2Json(inResponse));
                            } else {
                                result.put("code", -1);
                                String msg = inResponse.getString("RESPMSG");
                                // Bundle.getString returns null for a missing key, and the ternary
                                // replaces that with the generic failure text.
                                result.put("err", msg == null ? "Transaction Failure" : msg);
                            }
                        } else {
                            result.put("code", -2);
                            result.put("err", "Transaction cancelled");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Utils.runJsCodeWithCallbackDelayed(mCallback, mCallbackKey, result.toString(), 1000);
                }

                // The remaining handlers each map one SDK event to a fixed payload: network,
                // authentication, UI and page-load problems become code -1, while back-press and
                // cancel become code -2.
                @Override
                public void networkNotAvailable() {
                    Log.e(TAG, "networkNotAvailable");
                    JSONObject result = new JSONObject();

                    try {
                        result.put("code", -1);
                        result.put("err", "Network not available");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Utils.runJsCodeWithCallbackDelayed(mCallback, mCallbackKey, result.toString(), 1000);
                }

                @Override
                public void onErrorProceed(String s) {
                    Log.e(TAG, "onErrorProceed:" + s);
                    JSONObject result = new JSONObject();

                    try {
                        result.put("code", -1);
                        result.put("err", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Utils.runJsCodeWithCallbackDelayed(mCallback, mCallbackKey, result.toString(), 1000);
                }

                @Override
                public void clientAuthenticationFailed(String s) {
                    Log.e(TAG, "clientAuthenticationFailed:" + s);
                    JSONObject result = new JSONObject();

                    try {
                        result.put("code", -1);
                        result.put("err", "Client authentication failed");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Utils.runJsCodeWithCallbackDelayed(mCallback, mCallbackKey, result.toString(), 1000);
                }

                @Override
                public void someUIErrorOccurred(String s) {
                    Log.e(TAG, "someUIErrorOccurred:" + s);
                    JSONObject result = new JSONObject();

                    try {
                        result.put("code", -1);
                        result.put("err", "UI error occurred");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Utils.runJsCodeWithCallbackDelayed(mCallback, mCallbackKey, result.toString(), 1000);
                }

                @Override
                public void onErrorLoadingWebPage(int i, String s, String s1) {
                    Log.e(TAG, "onErrorLoadingWebPage:" + s);
                    JSONObject result = new JSONObject();

                    try {
                        result.put("code", -1);
                        result.put("err", "Web page loading error");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Utils.runJsCodeWithCallbackDelayed(mCallback, mCallbackKey, result.toString(), 1000);
                }

                @Override
                public void onBackPressedCancelTransaction() {
                    Log.d(TAG, "onBackPressedCancelTransaction");
                    JSONObject result = new JSONObject();

                    try {
                        result.put("code", -2);
                        result.put("err", "Transaction cancelled");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Utils.runJsCodeWithCallbackDelayed(mCallback, mCallbackKey, result.toString(), 1000);
                }

                @Override
                public void onTransactionCancel(String s, Bundle bundle) {
                    // The message and Bundle passed with the cancel are only logged or dropped;
                    // the script sees just the fixed cancel payload.
                    Log.d(TAG, "onTransactionCancel:" + s);
                    JSONObject result = new JSONObject();

                    try {
                        result.put("code", -2);
                        result.put("err", "Transaction cancelled");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Utils.runJsCodeWithCallbackDelayed(mCallback, mCallbackKey, result.toString(), 1000);
                }
            });
            transactionManager.setAppInvokeEnabled(false);
            // Starting under mRequestCode ties the resulting activity result to onActivityResult
            // above.
            transactionManager.startTransaction(getActivity(), mRequestCode);
            Log.d(TAG, "startTransaction");
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject errObj = new JSONObject();

            try {
                errObj.put("code", -1);
                errObj.put("err", e.getMessage());
            } catch (JSONException ex) {
                e.printStackTrace();
            }

            Utils.runJsCodeWithCallbackDelayed(mCallback, mCallbackKey, errObj.toString(), 1000);
            return false;
        }

        return true;
    }
}
