/*
 * Robolectric tests of AppActivity's start, read mostly from ShadowLog: plugin loading through
 * SDKWrapper, what SDKHelper reports and does for loaded and absent plugins, and the crash handler
 * writing a crash file.
 */
package com.raldanex.rummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldanex.sdk.SDKHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * True when any message under tag contains text.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startLoadsAndInitsThePlugins() {
        AppStarter.start();
        // Seven plugins must log loaded and none may log an init error.
        assertEquals(7, ShadowLog.getLogsForTag("SDKWrapper").stream().filter(i -> i.msg.startsWith("loaded: ")).count());
        assertFalse(logged("SDKWrapper", "init error"));
        // isSupport is true only for a loaded plugin that has the method.
        assertTrue(SDKHelper.isSupport("{\"sdk\":\"SystemSdk\",\"method\":\"share\"}"));
        assertFalse(SDKHelper.isSupport("{\"sdk\":\"PayuSdk\",\"method\":\"pay\"}"));
        assertFalse(SDKHelper.isSupport("{\"sdk\":\"SystemSdk\",\"method\":\"pay\"}"));
    }

    @Test
    public void callsToAbsentPluginsAreLoggedOnly() {
        AppStarter.start();
        // Calls to absent plugins or with bad JSON are only logged, send no script, and
        // getDeepLink answers an empty string.
        SDKHelper.show("{\"sdk\":\"PayuSdk\"}");
        SDKHelper.showAd("not json");
        assertEquals("", SDKHelper.getDeepLink("{\"sdk\":\"EasebuzzSdk\"}"));
        assertTrue(logged("SDKHelper", "sdk invoke failed: show"));
        assertTrue(logged("SDKHelper", "sdk invoke failed: showAd"));
        assertTrue(AppStarter.scripts(0).isEmpty());
    }

    @Test
    public void uncaughtExceptionIsSavedAsCrashLog() throws Exception {
        AppActivity activity = AppStarter.start();
        AppActivity.initUserInfo("{\"uid\":\"u42\"}");
        // Calls the installed handler directly, so the crash is saved without a thread dying.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        File[] crashes = new File(activity.getFilesDir(), "crash").listFiles();
        assertEquals(1, crashes.length);
        String crash = new String(Files.readAllBytes(crashes[0].toPath()));
        assertTrue(crash, crash.contains("\"uid\":\"u42\"") && crash.contains("IllegalStateException: boom"));
        // The logged text uses a full-width colon, which must match exactly.
        assertTrue(logged("LogcatHelper", "crash file：" + crashes[0].getAbsolutePath()));
    }
}
