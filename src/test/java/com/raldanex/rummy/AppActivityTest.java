package com.raldanex.rummy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldanex.sdk.SDKHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startLoadsPlugins() {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(AppActivity.class).setup();
        assertTrue(SDKHelper.isSupport("{\"sdk\":\"SystemSdk\",\"method\":\"share\"}"));
        assertFalse(SDKHelper.isSupport("{\"sdk\":\"PayuSdk\",\"method\":\"pay\"}"));
    }
}
