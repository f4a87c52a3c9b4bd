/*
 * Wraps Google Play services features for an Activity. It caches the advertising ID and install
 * referrer details in private SharedPreferences, launches the phone number hint picker, and
 * listens for a verification SMS through SMS Retriever. init must run first, because getGAID and
 * getInstallReferrer return defaults while the preferences object is null. Phone number and SMS
 * results reach an IResp as a Bundle with an int "code" (0 for success, -1 for failure) plus
 * "data" or "err". Pending callbacks live in static fields, so a newer request replaces the
 * callback of an older one.
 */
package com.raldanex.kit;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.raldanex.sdk.utils.Constants;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayService {
    private static String TAG = "GooglePlayService";
    /**
     * onActivityResult acts only on PLAY_SERVICES_PHONE_NUMBER_REQUEST, and the resolution code is
     * passed only to the error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = Constants.getUniqueReqCode();
    private static final int PLAY_SERVICES_PHONE_NUMBER_REQUEST = Constants.getUniqueReqCode();

    /**
     * Each pending callback is set when its request starts and cleared after the single response
     * it gets.
     */
    private static IResp mRespPhoneNumber = null;
    private static IResp mRespSms = null;
    /**
     * Regex applied to the body of the retrieved SMS; it is set together with mRespSms.
     */
    private static String mPatternSms = null;
    /**
     * Once non-null it is never reset, which stops init from starting a second referrer connection
     * in the same process.
     */
    private static InstallReferrerClient mReferrerClient = null;

    /**
     * Assigned in init; while it is null the getters return their defaults.
     */
    private static SharedPreferences mPreferences = null;
    public static String PREF_NAME_GMS = "gms_prefs";
    public static String PREF_KEY_GMS_GAID = "gaid";
    public static String PREF_KEY_GMS_REFERRER_URI = "referred_uri";
    public static String PREF_KEY_GMS_REFERRER_CLICK_TIME = "referred_click_time";
    public static String PREF_KEY_GMS_REFERRER_INSTALL_TIME = "referred_install_time";

    /**
     * Returns "0" both before init and before the background fetch has stored an ID.
     */
    public static String getGAID() {
        if (mPreferences == null) {
            return "0";
        }
        return mPreferences.getString(PREF_KEY_GMS_GAID, "0");
    }
    /**
     * Builds a JSON object from the three stored referrer fields, each "" when absent, for example
     * {"referred_uri":"","referred_click_time":"","referred_install_time":""} before any data
     * arrives. Before init it returns "" instead of JSON.
     */
    public static String getInstallReferrer() {
        if (mPreferences == null) {
            return "";
        }

        JSONObject json = new JSONObject();
        try {
            json.put(PREF_KEY_GMS_REFERRER_URI, mPreferences.getString(PREF_KEY_GMS_REFERRER_URI, ""));
            json.put(PREF_KEY_GMS_REFERRER_CLICK_TIME, mPreferences.getString(PREF_KEY_GMS_REFERRER_CLICK_TIME, ""));
            json.put(PREF_KEY_GMS_REFERRER_INSTALL_TIME, mPreferences.getString(PREF_KEY_GMS_REFERRER_INSTALL_TIME, ""));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    public static void init(final Activity context) {
        // The preferences are assigned before the availability check, so the getters read stored
        // data even when Play services are unavailable.
        mPreferences = context.getSharedPreferences(PREF_NAME_GMS, Context.MODE_PRIVATE);
        if (!isAvailable(context))
            return;

        // Fetches the ID only when none is cached; getAdvertisingIdInfo blocks, so the call runs
        // off the calling thread.
        if (TextUtils.isEmpty(mPreferences.getString(PREF_KEY_GMS_GAID, null))) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        String id = adInfo.getId();
                        boolean isLAT = adInfo.isLimitAdTrackingEnabled();

                        SharedPreferences.Editor editor = mPreferences.edit();
                        editor.putString(PREF_KEY_GMS_GAID, id);
                        // commit writes synchronously, which only blocks this worker thread.
                        editor.commit();

                        Log.d(TAG, "GAID: "+id+" isLimitAdTracking:"+isLAT);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            // Priority 9 is one step below Thread.MAX_PRIORITY (10).
            t.setPriority(9);
            t.start();
        }

        // Skipped once a referrer URI is stored or a client already exists.
        if (TextUtils.isEmpty(mPreferences.getString(PREF_KEY_GMS_REFERRER_URI, null)) && mReferrerClient == null) {
            mReferrerClient = InstallReferrerClient.newBuilder(context).build();
            mReferrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            try {
                                ReferrerDetails details = mReferrerClient.getInstallReferrer();
                                String referred = details.getInstallReferrer();
                                // Both timestamps are in seconds and are stored as decimal
                                // strings, which getInstallReferrer reads back with getString.
                                long click_time = details.getReferrerClickTimestampSeconds();
                                long install_time = details.getInstallBeginTimestampSeconds();

                                SharedPreferences.Editor editor = mPreferences.edit();
                                editor.putString(PREF_KEY_GMS_REFERRER_URI, referred);
                                editor.putString(PREF_KEY_GMS_REFERRER_CLICK_TIME, String.valueOf(click_time));
                                editor.putString(PREF_KEY_GMS_REFERRER_INSTALL_TIME, String.valueOf(install_time));
                                editor.commit();

                                Log.d(TAG, "referred_uri: "+referred+" click_time:"+click_time+" install_time:"+install_time);

                                // The connection is ended here and on the failures below.
                                mReferrerClient.endConnection();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                mReferrerClient.endConnection();
                            }
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            Log.d(TAG, "onInstallReferrerSetupFinished: FEATURE_NOT_SUPPORTED");
                            mReferrerClient.endConnection();
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            Log.d(TAG, "onInstallReferrerSetupFinished: SERVICE_UNAVAILABLE");
                            mReferrerClient.endConnection();
                            break;
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    Log.w(TAG, "onInstallReferrerServiceDisconnected");
                }
            });
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. On a user-resolvable error it also shows
     * Google's error dialog over the Activity; on any other error it only logs.
     */
    public static boolean isAvailable(Activity context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(context, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                // Device not supported by GooglePlayService
                Log.e(TAG, "Device not support.");
            }
            return false;
        }
        return true;
    }

    public static void onResume(Activity context) {
    }

    public static void onPause(Activity context) {
    }

    /**
     * Acts only on the hint picker's request code while a callback is pending. It answers 0 with
     * "data" set to the chosen credential's ID, 1 when no hints are available, 2 for another
     * account, and -1 for any other result code.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLAY_SERVICES_PHONE_NUMBER_REQUEST && mRespPhoneNumber != null) {
            Bundle bundle = new Bundle();
            if (resultCode == Activity.RESULT_OK) {
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                Log.d(TAG, "onActivityResult: "+credential.getId());
                bundle.putInt("code", 0);
                bundle.putString("data", credential.getId());
            } else if (resultCode == CredentialsApi.ACTIVITY_RESULT_NO_HINTS_AVAILABLE) {
                Log.d(TAG, "onActivityResult: no phone numbers found");
                bundle.putInt("code", 1);
            } else if (resultCode == CredentialsApi.ACTIVITY_RESULT_OTHER_ACCOUNT) {
                Log.d(TAG, "onActivityResult: other number");
                bundle.putInt("code", 2);
            } else {
                // The picker was dismissed: reported as a failure, as when it can't be shown.
                bundle.putInt("code", -1);
            }
            mRespPhoneNumber.onResponse(bundle);
            // Cleared so that a repeated result for the same request code is not delivered again.
            mRespPhoneNumber = null;
        }
    }

    /**
     * The host Activity must forward its onActivityResult here, because the picker's answer only
     * reaches resp through that path.
     */
    public static void requestHint(final Activity context, final IResp resp) {
        // setPhoneNumberIdentifierSupported makes the picker offer phone numbers as identifiers.
        HintRequest request = new HintRequest.Builder().setPhoneNumberIdentifierSupported(true).build();

        CredentialsClient client = Credentials.getClient(context);
        PendingIntent intent = client.getHintPickerIntent(request);

        try {
            // Stored before launching, so the result can find the callback; a launch failure
            // answers resp directly with -1 and "err", then clears the field.
            mRespPhoneNumber = resp;
            context.startIntentSenderForResult(intent.getIntentSender(), PLAY_SERVICES_PHONE_NUMBER_REQUEST, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            Bundle bundle = new Bundle();
            bundle.putInt("code", -1);
            bundle.putString("err", e.getMessage());
            resp.onResponse(bundle);
            mRespPhoneNumber = null;
        }

    }

    /**
     * The callback and pattern are stored only after startSmsRetriever succeeds, so a broadcast
     * that arrives earlier finds no callback. On failure resp gets -1 with the error message
     * directly.
     */
    public static void retrieveSms(final Activity context, final String pattern, final IResp resp) {
        SmsRetrieverClient client = SmsRetriever.getClient(context);
        Task<Void> task = client.startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "SmsRetrieverClient onSuccess: ");
                mRespSms = resp;
                mPatternSms = pattern;
                // Registered on the application context with the Play services SEND permission, so
                // only broadcasters holding that permission reach the receiver.
                context.getApplicationContext().registerReceiver(mSmsReceiver,
                        new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION), "com.google.android.gms.auth.api.phone.permission.SEND", null);
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "SmsRetrieverClient onFailure: "+e.getMessage());
                mRespSms = null;
                Bundle bundle = new Bundle();
                bundle.putInt("code", -1);
                bundle.putString("err", e.getMessage());
                resp.onResponse(bundle);
            }
        });
    }

    /**
     * One receiver is shared by every retrieval; it answers the current mRespSms once and then
     * drops it.
     */
    private static BroadcastReceiver mSmsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())){
                Bundle extras = intent.getExtras();
                // The status tells whether a message arrived or the retriever timed out.
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                Log.d(TAG, "onReceive: "+status.getStatusCode());
                // A broadcast with no pending callback, because it was already answered or never
                // set, is only logged.
                if (mRespSms == null) {
                    Log.d(TAG, "onReceive: callback is null");
                    return;
                }
                switch(status.getStatusCode()){
                    case CommonStatusCodes.SUCCESS:
                        {
                            // Get SMS message contents
                            String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                            // The first match of the stored pattern is the answer.
                            Matcher matcher = Pattern.compile(mPatternSms).matcher(message);
                            Bundle bundle = new Bundle();
                            // find takes the first match anywhere in the message; with pattern
                            // \d{6} and the message "Your code is 123456", data is "123456".
                            if (matcher.find()) {
                                bundle.putInt("code", 0);
                                bundle.putString("data", matcher.group());
                            } else {
                                bundle.putInt("code", -1);
                                bundle.putString("err", "No match in SMS");
                            }
                            mRespSms.onResponse(bundle);
                            mRespSms = null;
                        }
                        break;
                    // A timeout answers -1 and drops the pending callback so later broadcasts are
                    // ignored.
                    case CommonStatusCodes.TIMEOUT:
                        Bundle bundle = new Bundle();
                        bundle.putInt("code", -1);
                        bundle.putString("err", "Timeout");
                        mRespSms.onResponse(bundle);
                        mRespSms = null;
                        break;
                }
            }
        }
    };
}
