/*
 * Static entry points that turn a call carrying a JSON string into a reflective call on an SDK
 * adapter through SDKWrapper. Most public methods just forward to invoke or invokeString. Those
 * read the caller's own method name from the stack and use it as the adapter method name, while
 * the JSON "sdk" field picks the adapter. Failures are caught and logged rather than thrown: void
 * calls do nothing, string calls return an empty string, and isSupport returns false.
 */
package com.raldanex.sdk;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

public class SDKHelper {

    public static void show(String info) {
        invoke(info);
    }

    public static void hide(String info) {
        invoke(info);
    }

    public static void share(String info) {
        invoke(info);
    }

    public static void invite(String info) {
        invoke(info);
    }

    public static void getFriendList(String info) {
        invoke(info);
    }

    public static void login(String info) {
        invoke(info);
    }

    public static void trackEvent(String info) {
        invoke(info);
    }

    public static void onPageStart(String info) {
        invoke(info);
    }

    public static void onPageEnd(String info) {
        invoke(info);
    }

    public static void getUUID(String info) {
        invoke(info);
    }

    public static void preparePayment(String info) {
        invoke(info);
    }

    public static void pay(String info) {
        invoke(info);
    }

    public static void withdraw(String info) {
        invoke(info);
    }

    public static void csLogEvents(String info){
        invoke(info);
    }
    public static void csShow(String info){ invoke(info);}
    public static void csResetUser(String info){ invoke(info);}
    public static void csInitUser(String info){ invoke(info);}


    // The SDK method name is taken from the calling method's name
    private static void invoke(String info) {
        String sdkMethod = "";
        try {
            // Frame 0 is invoke itself and frame 1 is the public wrapper that called it, so
            // pay(...) reaches the adapter's pay method. This holds only while each wrapper calls
            // invoke directly, and renaming a wrapper renames the adapter method it reaches.
            sdkMethod = new Exception().getStackTrace()[1].getMethodName();
            // A null or empty string becomes an empty JSON object, which then fails in
            // SDKWrapper.operate for lack of an "sdk" key and ends in the catch below.
            JSONObject params = !TextUtils.isEmpty(info) ? new JSONObject(info) : new JSONObject();
            SDKWrapper.getInstance().operate(sdkMethod, params);
        } catch (Exception e) {
            Log.w("SDKHelper", "sdk invoke failed: " + sdkMethod + " " + info);
        }
    }

    private static String invokeString(String info) {
        String sdkMethod = "";
        try {
            sdkMethod = new Exception().getStackTrace()[1].getMethodName();
            JSONObject params = !TextUtils.isEmpty(info) ? new JSONObject(info) : new JSONObject();
            // Uses the same stack lookup as invoke; the adapter's returned JSON object comes back
            // serialized, and a null result becomes an empty string.
            return SDKWrapper.getInstance().operateString(sdkMethod, params);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SDKHelper", "sdk invokeString failed: " + sdkMethod + " " + info);
            return "";
        }
    }

    public static boolean isSupport(String info) {
        try {
            JSONObject params = new JSONObject(info);
            // Both "sdk" and "method" keys are required. Bad JSON, a missing key, or a method
            // absent on the adapter (NoSuchMethodException from check) all end in false.
            return SDKWrapper.getInstance().check(params.getString("sdk"), params.getString("method"));
        } catch (Exception e) {
            Log.w("SDKHelper", "sdk api check failed: " + info);
            return false;
        }
    }

    public static int getDefaultTimeout() {
        return 700;
    }

    public static int mixThree(int a, int b, int c) {
        // Example: mixThree(1, 2, 3) = 3 + 2 + 3 + 3 + 1*2*3*3*3 = 65; int arithmetic wraps
        // silently on overflow.
        return a * 3 + b + c + c + a * b * c * c * c;
    }

    public static void checkAccount(String info) {
        invoke(info);
    }

    public static String getDeepLink(String info) {
        return invokeString(info);
    }

    public static void showAd(String info) {
        invoke(info);
    }

     public static void registerForRemoteNotification(String info) {
         try {
             JSONObject params = new JSONObject(info);
             // Forces the target adapter to GoogleAnalyticsSdk, replacing any "sdk" value in the
             // input, and names the method explicitly instead of using the stack lookup.
             params.put("sdk", "GoogleAnalyticsSdk");
             SDKWrapper.getInstance().operate("registerForRemoteNotification", params);
         } catch (Exception e) {
             e.printStackTrace();
         }

    }

    public static void csGetUnreadCountAsync(String info) { invoke(info);}

}
