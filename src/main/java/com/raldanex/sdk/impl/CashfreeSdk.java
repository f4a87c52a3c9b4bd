/*
 * Starts a Cashfree payment from a JSON order sent by the script layer and reports the outcome
 * back to a script callback. pay() copies the order into instance fields, including the callback
 * name and key, and then opens the payment screen. The result later arrives through
 * onActivityResult, which reads those same fields, so pay() must run before the result can be
 * reported. The transaction status is turned into a JSON code: 0 for success, 1 for pending or
 * flagged, -1 for failure and -2 for cancelled. The reply is delivered with a 1000 ms delay.
 */
package com.raldanex.sdk.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.cashfree.pg.CFPaymentService;
import com.raldanex.sdk.SDKClass;
import com.raldanex.sdk.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CashfreeSdk extends SDKClass{

    // region variables & constant
    final String TAG = CashfreeSdk.class.getSimpleName();
    /**
     * These fields are filled by pay() and read by getInputParams() when the order is sent, so
     * they always hold the most recent order.
     */
    private String mMID, mOrderID, mTxnAmount, mCurrency, mToken,mNotifyUrl;
    /**
     * Callback name and key are set by pay() and used later by onActivityResult to send the result
     * to the script that started the payment.
     */
    private String mCallbackKey, mCallback;
    private String mPhone, mEmail,mName,mTitle;
    /**
     * Passed as the environment argument to doPayment.
     */
    private String stage = "PROD"; // use PROD for production
    /**
     * Read only by getSeamlessCheckoutParams; nothing in this class assigns it after this initial
     * value.
     */
    private SeamlessMode currentMode = SeamlessMode.CARD;

    enum SeamlessMode {
        CARD,
        WALLET,
        NET_BANKING,
        UPI_COLLECT,
        PAY_PAL
    }

    /**
     * Builds a new map on each call, so a caller can add keys without changing the stored order
     * fields; any field that pay() has not set is stored as null.
     */
    private Map<String, String> getInputParams() {
        Map<String, String> params = new HashMap<>();
        params.put("appId", mMID);
        params.put("orderId", mOrderID);
        params.put("orderAmount", mTxnAmount);
        params.put("orderNote", mTitle);
        params.put("customerName", mName);
        params.put("customerPhone", mPhone);
        params.put("customerEmail", mEmail);
        params.put("orderCurrency", mCurrency);
        params.put("notifyUrl", mNotifyUrl);
        return params;
    }

    /**
     * Starts from getInputParams() and adds paymentOption plus the extra keys for the current
     * mode; for example, WALLET adds paymentOption "wallet" and a paymentCode.
     */
    private Map<String, String> getSeamlessCheckoutParams() {
        final Map<String, String> inputParams = getInputParams();
        switch (currentMode) {
            case CARD:
                inputParams.put("paymentOption", "card");
                inputParams.put("card_number", "VALID_CARD_NUMBER");
                inputParams.put("card_expiryYear", "YYYY");
                inputParams.put("card_expiryMonth", "MM");
                inputParams.put("card_holder", "CARD_HOLDER_NAME");
                inputParams.put("card_cvv", "CVV");
                break;
            case WALLET:
                inputParams.put("paymentOption", "wallet");
                inputParams.put("paymentCode", "4007");
                break;
            case NET_BANKING:
                inputParams.put("paymentOption", "nb");
                inputParams.put("paymentCode", "3333");
                break;
            case UPI_COLLECT:
                inputParams.put("paymentOption", "upi");
                inputParams.put("upi_vpa", "VALID_VPA");
                break;
            case PAY_PAL:
                inputParams.put("paymentOption", "paypal");
                break;
        }
        return inputParams;
    }

    @Override
    public void init(Context context){
        super.init(context);
        Log.d(TAG, "init");
    }

    /**
     * Results with any other request code return early, so results meant for other SDKs sharing
     * the activity are not reported as payments.
     */
    @Override
    public  void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        if(requestCode!= CFPaymentService.REQ_CODE)
            return;
        Log.d(TAG, "onActivityResult");
        // Stays empty if data is null or reading the extras throws, so in those cases the script
        // receives "{}".
        JSONObject result = new JSONObject();
        if (data != null) {

            try{
                Bundle bundle = data.getExtras();
                String txStatus = bundle.getString("txStatus");
                JSONObject bundleJson=Utils.bundle2Json(bundle);
                Log.d(TAG, "resp: "+ bundleJson.toString());
                // Checks CANCELLED first; for example, txStatus "FLAGGED" is not cancelled and not
                // SUCCESS, so it gives {"code":1,"data":{...all extras...}}.
                if(!txStatus.equals("CANCELLED"))
                {
                    if(txStatus.equals("SUCCESS"))
                    {
                        result.put("code",0);
                        result.put("data",bundleJson);
                    }
                    else if(txStatus.equals("PENDING") || txStatus.equals("FLAGGED"))
                    {
                        result.put("code",1);
                        result.put("data",bundleJson);
                    }
                    else{
                        result.put("code",-1);
                        result.put("err","Transaction failure");
                    }
                }
                else {
                    result.put("code",-2);
                    result.put("err","Transaction cancelled");
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "result data is null");
        }

        Utils.runJsCodeWithCallbackDelayed(mCallback,mCallbackKey,result.toString(),1000);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
    }

    /**
     * Returns true once the payment screen has been launched; the final result arrives later
     * through onActivityResult, not through this return value.
     */
    public boolean pay(JSONObject json) {
        Log.d(TAG, "starting pay");
        try {
            // Each getString throws JSONException if its key is missing. Fields read before the
            // missing key keep their new values.
            mCallbackKey = json.getString("cbkey");
            mCallback = json.getString("callback");
            mTxnAmount = json.getString("amount");
            mOrderID = json.getString("orderid");
            mMID = json.getString("mid");
            mToken = json.getString("txnToken");
            mPhone = json.getString("phone");
            mEmail = json.getString("email");
            mName = json.getString("name");
            mTitle = json.getString("title");
            mNotifyUrl = json.getString("notifyUrl");
            // Currency and the two colours are optional; an order without "currency" is sent as
            // "INR".
            mCurrency = json.optString("currency","INR");
            String backcolor = json.optString("backcolor","#784BD2");
            String fontcolor = json.optString("fontcolor","#FFFFFF");
            try {
                CFPaymentService cfPaymentService = CFPaymentService.getCFPaymentServiceInstance();
                cfPaymentService.setOrientation(0);
                cfPaymentService.doPayment(getActivity(), getInputParams(),
                        mToken, stage, backcolor, fontcolor,false);
                Log.d(TAG, "startTransaction");

            } catch (Exception e) {
                e.printStackTrace();
                // When launching fails, the script is told at once with code -1 and the exception
                // message, after the same 1000 ms delay used for results.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("code",-1);
                    jsonObject.put("err",e.getMessage());
                } catch (JSONException ex) {
                    e.printStackTrace();
                }
                Utils.runJsCodeWithCallbackDelayed(mCallback,mCallbackKey,jsonObject.toString(),1000);
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A required key is missing, so only a toast is shown and no script callback is made.
            Toast.makeText(getContext(),"Invalid order",Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
