package org.cocos2dx.lib;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the JS engine's helper. No engine renders here, so the main looper stands in for
 * the engine's GL thread.
 */
public class Cocos2dxHelper {
    /**
     * Posts to the main looper in this stub, unlike Cocos2d-x, which queues it on the GL thread.
     */
    public static void runOnGLThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
