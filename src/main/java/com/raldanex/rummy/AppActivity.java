/*
 * Brings the app up in onCreate, then forwards each lifecycle callback it overrides to SDKWrapper,
 * to kit helpers or to both, calling super first in every one except onBackPressed. onCreate
 * stores this instance in the static sActivity, which the static script entries hand to the
 * helpers, so those entries assume an activity has already been created. The entries that build a
 * callback here parse callback and cbkey from their JSON and reply through Utils on the engine's
 * thread; a JSON error there is printed and the request is dropped.
 */
package com.raldanex.rummy;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.game.signlib.CheckVirtual;
import com.google.firebase.FirebaseApp;
import com.raldanex.kit.GetGAID;
import com.raldanex.kit.GooglePlayService;
import com.raldanex.kit.IResp;
import com.raldanex.kit.LocationHelper;
import com.raldanex.kit.LogcatHelper;
import com.raldanex.kit.NetworkStatusHelper;
import com.raldanex.kit.PermissionRequest;
import com.raldanex.kit.R;
import com.raldanex.kit.TimePickerHelper;
import com.raldanex.sdk.SDKWrapper;
import com.raldanex.sdk.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: creates the engine's view, loads and inits the plugins through SDKWrapper, sets
 * the kit going and forwards the activity's callbacks. Its static methods are the script's entries
 * for kit jobs that need this activity.
 */
public class AppActivity extends Activity {
    /**
     * Set in onCreate and not cleared in onDestroy, so the static entries act on the most recently
     * created activity, or get null before the first onCreate.
     */
    private static AppActivity sActivity;
    private static boolean sCrashHandlerSet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        // The libraries' init providers have not run when nothing merged them in.
        if (!com.facebook.FacebookSdk.isInitialized()) {
            com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());
        }
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }
        // Log capture starts before the crash handler exists and is stopped again in onDestroy.
        LogcatHelper.getInstance(this).start();
        // Once a process: a recreated activity must not chain the handler again.
        if (!sCrashHandlerSet) {
            sCrashHandlerSet = true;
            // The handler found here is kept and called after the crash log is saved, so the crash
            // still reaches it; when none was set, the crash is only saved.
            final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    // Saving comes before delegating because the platform's default handler
                    // usually ends the process.
                    LogcatHelper.getInstance(AppActivity.this).saveCrashLog(throwable);
                    if (defaultHandler != null) {
                        defaultHandler.uncaughtException(thread, throwable);
                    }
                }
            });
        }

        GLSurfaceView view = new GLSurfaceView(this);
        setContentView(view);
        // The view is registered with SDKWrapper before init, and the channel and FCM sender ids
        // are set only after init has run.
        SDKWrapper.getInstance().setGLSurfaceView(view, this);
        SDKWrapper.getInstance().init(this);
        SDKWrapper.getInstance().setChannelId(String.valueOf(BuildConfig.CHANNEL_ID));
        SDKWrapper.getInstance().setFcmSenderId(getString(R.string.gcm_defaultSenderId));

        CheckVirtual.setContext(this);
        GetGAID.setContext(this);
        GooglePlayService.init(this);
        LocationHelper.setContext(this);
        NetworkStatusHelper.setContext(this);
        // Every helper gets its context before the permission request below, which goes through
        // PermissionRequest.
        PermissionRequest.setContext(this);
        // Permissions are asked for at launch only when the build sets AUTO_PERMISSION.
        if (BuildConfig.AUTO_PERMISSION) {
            PermissionRequest.requestNecessaryPermission();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each result reaches all three receivers whatever its request code; nothing here picks
        // one.
        SDKWrapper.getInstance().onActivityResult(requestCode, resultCode, data);
        GooglePlayService.onActivityResult(requestCode, resultCode, data);
        LocationHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // SDKWrapper is told before super, which by default finishes the activity.
        SDKWrapper.getInstance().onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SDKWrapper.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SDKWrapper.getInstance().onDestroy();
        // Log capture stops only after SDKWrapper has handled the destroy, so its cleanup can
        // still be logged.
        LogcatHelper.getInstance(this).stop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKWrapper.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDKWrapper.getInstance().onPause();
        // While paused, NetworkStatusHelper stops sending network changes to the script; onResume
        // turns them back on.
        NetworkStatusHelper.onPause();
        LocationHelper.onPause();
        GooglePlayService.onPause(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKWrapper.getInstance().onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        SDKWrapper.getInstance().onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKWrapper.getInstance().onResume();
        NetworkStatusHelper.onResume();
        LocationHelper.onResume();
        GooglePlayService.onResume(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SDKWrapper.getInstance().onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SDKWrapper.getInstance().onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKWrapper.getInstance().onStop();
    }

    /**
     * An IResp that sends its Bundle, as JSON, to the script callback named in json.
     */
    private static IResp scriptResp(String json) throws JSONException {
        // getString throws when callback or cbkey is missing, so the calling entry prints the
        // error and never starts its request.
        JSONObject param = new JSONObject(json);
        final String callback = param.getString("callback");
        final String cbkey = param.getString("cbkey");
        return new IResp() {
            @Override
            public void onResponse(Bundle data) {
                try {
                    // The Bundle is converted on each response; if that fails the error is printed
                    // and this answer never reaches the script.
                    Utils.runJsCodeWithCallback(callback, cbkey, Utils.bundle2Json(data).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    public static void requestHint(String json) {
        try {
            // scriptResp runs before requestHint is called, so bad JSON stops the call before
            // anything is shown.
            GooglePlayService.requestHint(sActivity, scriptResp(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void retrieveSms(String json) {
        try {
            // The JSON is parsed twice, once for pattern and once in scriptResp; arguments are
            // evaluated left to right, so a missing pattern stops the call before scriptResp runs,
            // and input like {"pattern":"p","callback":"cb","cbkey":"k"} is needed for it to go
            // ahead.
            GooglePlayService.retrieveSms(sActivity, new JSONObject(json).getString("pattern"), scriptResp(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void getLogZipFile(String json) {
        // The JSON goes through unparsed; the script is answered with the filepath of the zip that
        // is built.
        LogcatHelper.getInstance(sActivity).getLogZipFile(json);
    }

    public static void initUserInfo(String json) {
        LogcatHelper.getInstance(sActivity).initUserInfo(json);
    }

    public static void showDataPickerDialog(String json) {
        TimePickerHelper.showDataPickerDialog(json, sActivity);
    }

    public static void showTimePickerDialog(String json) {
        TimePickerHelper.showTimePickerDialog(json, sActivity);
    }
}
