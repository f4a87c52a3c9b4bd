package com.raldanex.rummy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.raldanex.kit.LogcatHelper;

import org.json.JSONObject;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Starts the app as the system would, for the tests and the console start, and reads what the
 * app sent back to the script.
 */
public final class AppStarter {
    /**
     * Starts with no launch intent and returns the activity once setup() has taken it through
     * create, start, resume and visible.
     */
    public static AppActivity start() {
        return start(null).get();
    }

    /**
     * Callers that pause or resume the activity keep the controller this returns.
     */
    public static ActivityController<AppActivity> start(Intent intent) {
        // A start is a new process: what the app and its libraries keep for the process begins
        // again (the log helper in this test's files folder, FileProvider's roots, Firebase).
        try {
            // The old helper comes back so its logging can be stopped before the app makes a new
            // one; null means none was running.
            LogcatHelper logcat = (LogcatHelper) forget(LogcatHelper.class, "INSTANCE");
            if (logcat != null) {
                logcat.stop();
            }
            ((Map<?, ?>) forget(FileProvider.class, "sCache")).clear();
            forget(FirebaseMessaging.class, "store");
            FirebaseApp.clearInstancesForTest();
        } catch (ReflectiveOperationException e) {
            // A renamed or absent field fails the start outright, rather than letting state from
            // the previous start carry over.
            throw new AssertionError(e);
        }
        // The app's process is this JVM: the logcat stand-in reports its pid.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        // A device grants the manifest's normal permissions at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Scripts sent during an earlier start would otherwise come back from the first scripts()
        // of this one.
        Cocos2dxJavascriptJavaBridge.scripts.clear();
        return Robolectric.buildActivity(AppActivity.class, intent).setup();
    }

    /**
     * Installs an app of the package whose activity takes ACTION_SEND for each type.
     */
    public static void install(String pkg, String... types) throws Exception {
        // The activity is named after the package, e.g. "com.x" gives "com.x.ShareActivity".
        ComponentName component = new ComponentName(pkg, pkg + ".ShareActivity");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(component);
        for (String type : types) {
            pm.addIntentFilterForActivity(component, new IntentFilter(Intent.ACTION_SEND, type));
        }
    }

    /**
     * Sets a static field to null, or clears it when it is a Map, and returns what it held.
     */
    private static Object forget(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        Object held = field.get(null);
        // A Map is kept for the caller to clear. Any other value, null included, leaves the field
        // null.
        if (!(held instanceof Map)) {
            field.set(null, null);
        }
        return held;
    }

    /**
     * The script line that answers the callback "cb" under the key "k" with json.
     */
    public static String answer(String json) {
        // answer("{\"code\":1}") gives cb("k","{\"code\":1}"); and the JSON's own quotes are
        // escaped inside the string.
        return "cb(\"k\"," + JSONObject.quote(json) + ");";
    }

    /**
     * Runs the main looper for ms, then returns and forgets the scripts the app sent.
     */
    public static List<String> scripts(long ms) {
        // Posts due within ms run; 0 runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // The copy and the clear happen under one hold of the list's lock, so nothing added under
        // that lock can fall between them.
        synchronized (Cocos2dxJavascriptJavaBridge.scripts) {
            List<String> sent = new ArrayList<>(Cocos2dxJavascriptJavaBridge.scripts);
            Cocos2dxJavascriptJavaBridge.scripts.clear();
            return sent;
        }
    }
}
