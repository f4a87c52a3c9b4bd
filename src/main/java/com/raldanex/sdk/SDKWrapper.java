/*
 * Process-wide registry that creates the SDK adapters, fans the host's lifecycle and push
 * callbacks out to each of them, and routes named calls to one adapter by reflection.
 * setGLSurfaceView stores the context and builds the adapter list through loadSDKClass. init then
 * hands the context to each adapter, so it reaches the adapters only if it runs after that. Calls
 * from SDKHelper arrive at operate or operateString. These find the adapter whose simple class
 * name matches the JSON "sdk" field and invoke its public method of the given name that takes one
 * JSONObject.
 */
package com.raldanex.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SDKWrapper {
    /**
     * Created on the first getInstance call and then shared by every caller for the life of the
     * process.
     */
    private static SDKWrapper mInstance = null;

    private Context mainActivity = null;

    private static String TAG = "SDKWrapper";

    /** 第三方SDK */
    private List<SDKClass> sdkClasses = new ArrayList<>();

     private SDKClass findSdk(String sdkName) {
         if (sdkName != null && !sdkName.isEmpty()) {
             for (SDKClass sdkClass : sdkClasses) {
                 // Matches on simple class name only, so the "sdk" value must equal, say,
                 // "PayuSdk" exactly. The first match in load order wins, and a null or empty name
                 // returns null.
                 if (sdkClass.getClass().getSimpleName().equals(sdkName)) {
                     return sdkClass;
                 }
             }

         }
         return null;
     }

    public static SDKWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new SDKWrapper();
        }

        return mInstance;
    }

    public static int cubicDifference(int a, int b) {
        // Example: cubicDifference(2, 1) = 8 - 1 + 2*4*1 = 15; int arithmetic wraps silently on
        // overflow.
        return a * a * a - b * b * b + a * 4 * b;
    }

    public static int weightedMixThree(int x, int y, int z) {
        // Same formula as SDKHelper.mixThree: weightedMixThree(1, 2, 3) = 3 + 2 + 3 + 3 + 54 = 65.
        return x * 3 + y + z + z + x * y * z * z * z;
    }

    public boolean check(String sdk, String method) throws NoSuchMethodException {
        //遍历方式去查找SDK类：
        SDKClass sdkClass = findSdk(sdk);
        if (sdkClass != null) {
            // The lookup result is discarded. A missing public method taking one JSONObject throws
            // NoSuchMethodException out to the caller instead of returning false.
            sdkClass.getClass().getMethod(method, JSONObject.class);
            return true;
        }
        Log.d(TAG, "check: "+sdk + "."+ method+" not found");
        return false;
    }

    /**
     * 对外接口
     *
     * @return SDK代理配置的Activity
     */
    public Context getContext() {
        return mainActivity;
    }

    public void init(Context activity) {
        mainActivity = activity;

        // Each adapter's init is guarded separately, so one failing adapter does not stop the
        // rest. Before loadSDKClass the list is empty and this only stores the context.
        for (SDKClass sdkClass : sdkClasses) {
            try {
                sdkClass.init(activity);
            } catch (Exception e) {
                Log.e(TAG, "init error: " + e.getMessage());
            }
        }
    }

     public void loadSDKClass() {
      //按固定类名列表加载SDK
        String scanPackage = SDKWrapper.class.getPackage().getName()+".impl";

        List<String> classNames = new ArrayList<>();
        classNames.add(scanPackage+"."+"FacebookSdk");
        classNames.add(scanPackage+"."+"GoogleAnalyticsSdk");
        classNames.add(scanPackage+"."+"SystemSdk");
        classNames.add(scanPackage+"."+"WhatsappSdk");
        classNames.add(scanPackage+"."+"GoogleSdk");
        classNames.add(scanPackage+"."+"PayuSdk");
        classNames.add(scanPackage+"."+"PaytmV1Sdk");
        classNames.add(scanPackage+"."+"CashfreeSdk");
        classNames.add(scanPackage+"."+"EasebuzzSdk");

        ArrayList<SDKClass> sdksList = new ArrayList<SDKClass>();
        for (String className : classNames) {
            try {
                // Each class needs a public no-argument constructor. A class that is absent, not
                // an SDKClass, or fails to construct is logged and skipped, so the list may hold
                // fewer than nine adapters.
                sdksList.add((SDKClass) Class.forName(className).newInstance());
                Log.d(TAG, "loaded: "+className.substring(className.lastIndexOf('.')+1));
            }catch (Exception e){
               Log.w(TAG, "load error: "+className) ;
            }
        }
        // The list is replaced, not appended to, so calling this again discards the earlier
        // adapter instances along with their attributes and context.
        sdkClasses = sdksList;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The forwarders from here on call every adapter in load order with no try/catch. An
        // exception from one adapter stops the remaining ones and propagates to the caller.
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onBackPressed() {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onBackPressed();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onConfigurationChanged(newConfig);
        }
    }

    public void onDestroy() {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onDestroy();
        }
    }

    public void onFcmMessage(Map<String, String> data) {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onFcmMessage(data);
        }
    }

    public void onFcmNewToken(String newToken) {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onFcmNewToken(newToken);
        }
    }

    public void onNewIntent(Intent intent) {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onNewIntent(intent);
        }
    }

    public void onPause() {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onPause();
        }
    }

    public void onRestart() {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onRestart();
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onRestoreInstanceState(savedInstanceState);
        }
    }

    public void onResume() {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onResume();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onSaveInstanceState(outState);
        }
    }

    public void onStart() {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onStart();
        }
    }

    public void onStop() {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onStop();
        }
    }

    public void operate(String method, JSONObject info) throws Exception {
        String sdk = info.getString("sdk");
        SDKClass sdkClass = findSdk(sdk);
        if (sdkClass != null) {
            // info.getClass() is JSONObject here, so the target needs a public method whose single
            // parameter is exactly JSONObject. Reflection failures and exceptions thrown inside
            // the adapter (wrapped in InvocationTargetException) propagate to the caller.
            Method methodOfTarget = sdkClass.getClass().getMethod(method, info.getClass());
            methodOfTarget.invoke(sdkClass, info);
        } else {
            throw new Exception("sdk."+method+" not found");
        }

    }

    public String operateString(String method, JSONObject info) throws Exception {
        String sdk = info.getString("sdk");
        SDKClass sdkClass = findSdk(sdk);
        if (sdkClass != null) {
            Method methodOfTarget = sdkClass.getClass().getMethod(method, info.getClass());
            // The cast needs the adapter method to return a JSONObject or null; a void method
            // yields null and so an empty string, while any other returned type throws
            // ClassCastException.
            JSONObject ret = (JSONObject) methodOfTarget.invoke(sdkClass, info);
            return ret!=null ? ret.toString():"";
        } else {
            throw new Exception("sdk."+method+" not found");
        }
    }

    public void setChannelId(String channelId) {
        for (SDKClass sdkClass: sdkClasses) {
            // Only adapters in the current list receive the value; instances created by a later
            // loadSDKClass call start without it.
            sdkClass.setAttr(SDKClass.ATTR_CHANNEL_ID, channelId);
        }
    }

    public void setFcmSenderId(String senderId) {
        for (SDKClass sdkClass: sdkClasses) {
            sdkClass.setAttr(SDKClass.ATTR_FCM_SENDER_ID, senderId);
        }
    }

    public void setGLSurfaceView(GLSurfaceView view, Context activity) {
        mainActivity = activity;
        // Each call builds fresh adapters. setChannelId, setFcmSenderId and init therefore need to
        // run after this call to reach the current instances.
        loadSDKClass();
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.setGLSurfaceView(view);
        }
    }
}
