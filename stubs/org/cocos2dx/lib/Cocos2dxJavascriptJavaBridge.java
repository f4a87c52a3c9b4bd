package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the JS engine's Java bridge. The engine is the host and is not rebuilt: this keeps
 * each script it is given, in order, for the console start and the tests to read, and logs it.
 */
public class Cocos2dxJavascriptJavaBridge {
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Evaluates nothing and always returns 1 in this stub, unlike Cocos2d-x, which runs the
     * script.
     */
    public static int evalString(String value) {
        Log.i("JsBridge", value);
        scripts.add(value);
        return 1;
    }
}
