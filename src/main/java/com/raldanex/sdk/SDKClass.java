/*
 * Base class for each third-party SDK adapter. It holds the context passed to init, a main-looper
 * Handler built from that context, and a string attribute map filled by setAttr. The lifecycle,
 * push and view callbacks all have empty bodies, so a subclass overrides only the ones it needs.
 * init must run first, because getActivity, getApplication, getApplicationContext and showToast
 * all read the stored context or Handler.
 */
package com.raldanex.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.raldanex.sdk.utils.Constants;

import java.util.HashMap;
import java.util.Map;

public abstract class SDKClass {
    public final static String ATTR_CHANNEL_ID ="channel_id";

    public final static String ATTR_FCM_SENDER_ID = "fcm_sender_id";

    private Context mainActivity = null;

    protected Handler mHandler = null;

    protected HashMap<String, String> mAttr = new HashMap<>();

    /**
     * 默认请求代码
     */
    protected int mDefaultRequestCode = Constants.getUniqueReqCode();

    /**
     * 获取原始Activity
     * @return Activity for this game
     */
    public Activity getActivity() {
        // Casts the stored context, so this returns null before init and throws ClassCastException
        // if init was given a context that is not an Activity.
        return (Activity) mainActivity;
    }

    /**
     * 获取配置Activity
     * @return Application context.
     */
    public Application getApplication() {
        return getActivity().getApplication();
    }

    /**
     * 获取 ApplicationContext
     * @return 整个应用的 ApplicationContext
     */
    public Context getApplicationContext() {
        return getApplication().getApplicationContext();
    }

    /**
     * 获取SDK参数
     * @param name 参数名字
     * @param defaultValue 默认值
     * @return 参数值
     */
    public String getAttr(String name, String defaultValue) {
        // Returns defaultValue only when the key is absent; a key stored with a null value yields
        // null, not the default.
        return mAttr.containsKey(name) ? mAttr.get(name) : defaultValue;
    }

    /**
     * 获取主要的上下文
     * @return 游戏 Activity context
     */
    public Context getContext() {
        return mainActivity;
    }

    /**
     * 初始化SDK
     *
     * @param context 主要的应用上下文
     */
    public void init(Context context) {
        mainActivity = context;
        // The Handler is bound to the context's main looper, so posted work such as the toast
        // below runs on the UI thread whatever thread calls in.
        mHandler = new Handler(mainActivity.getMainLooper());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onBackPressed() {

    }

    public void onConfigurationChanged(Configuration newConfig) {

    }

    public void onDestroy() {

    }

    public void onFcmMessage(Map<String, String> data) {

    }

    public void onFcmNewToken(String newToken) {

    }

    public void onNewIntent(Intent intent) {

    }

    public void onPause() {

    }

    public void onRestart() {

    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    public void onResume() {

    }

    public void onSaveInstanceState(Bundle outState) {

    }

    public void onStart() {

    }

    public void onStop() {

    }

    public void setAttr(String name, String value) {
        // Overwrites any earlier value for the same name; SDKWrapper uses this to push the channel
        // and FCM sender ids to every loaded adapter.
        mAttr.put(name, value);
    }

    public void setGLSurfaceView(GLSurfaceView view) {

    }

    /**
     * 显示气泡通知，短暂的显示
     * @param msg 消息内容
     * @param duration 时间长短
     */
    protected void showToast(final String msg, final int duration) {
        // Before init there is no Handler, so the toast is dropped without any error.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mainActivity, msg, duration).show();
                }
            });
        }
    }
}
