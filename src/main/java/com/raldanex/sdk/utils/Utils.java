/*
 * Static helpers with no state that carry Java results back to the script and move data between
 * Bundle, JSONObject and Map, plus permission checks and plain file copying and deleting. The
 * script path runs from runJsCodeWithCallbackDelayed, through the main looper, into
 * runJsCodeWithCallback, which builds a call string and queues it on the engine's GL thread.
 */
package com.raldanex.sdk.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Calls the script function named callback with cbkey and result, on the engine's thread. Both
     * strings are quoted as JS string literals, so any text arrives unchanged.
     */
    public static void runJsCodeWithCallback(String callback, String cbkey, String result) {
        // callback is inserted raw and must name a script function; the other two are quoted, so
        // callback cb, cbkey k and result {"a":1} give cb("k","{\"a\":1}");
        final String js = callback + "(" + JSONObject.quote(cbkey) + "," + JSONObject.quote(result) + ");";
        // The call is only queued here; this method returns before the script runs.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(js);
            }
        });
    }

    public static void runJsCodeWithCallbackDelayed(final String callback, final String cbkey, final String result, long delayMillis) {
        // A new Handler is made per call; after the delay the call hops again to the GL thread, so
        // the script runs no sooner than delayMillis.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                runJsCodeWithCallback(callback, cbkey, result);
            }
        }, delayMillis);
    }

    public static String getShareCallbackJson(int code) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static JSONObject bundle2Json(Bundle bundle) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            // wrap turns arrays, collections and maps into their JSON forms and a null value into
            // JSONObject.NULL.
            json.put(key, JSONObject.wrap(bundle.get(key)));
        }
        return json;
    }

    /**
     * Whole numbers become longs, other numbers doubles, booleans stay booleans and anything else
     * is put as its text. A null object gives an empty Bundle.
     */
    public static Bundle json2Bundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        if (json == null) {
            return bundle;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            // Example: {"n":3,"f":1.5,"b":true,"o":{"x":1}} gives n as long 3, f as double 1.5, b
            // as boolean and o as the string {"x":1}; a JSON null becomes the string null.
            if (value instanceof Integer || value instanceof Long) {
                bundle.putLong(key, ((Number) value).longValue());
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else {
                bundle.putString(key, value.toString());
            }
        }
        return bundle;
    }

    public static JSONObject map2json(Map<String, String> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // A null value removes the key instead of storing it, so such entries are missing from
            // the result.
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }

    public static boolean checkPermission(Activity activity, List<String> permissions) {
        // An empty list gives true, since the array form then has nothing to check.
        return checkPermission(activity, permissions.toArray(new String[0]));
    }

    /**
     * True only when every permission is granted.
     */
    public static boolean checkPermission(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            // Stops at the first permission not granted; an empty array gives true.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the file at path to external storage, where other apps can read it, under name plus
     * the source's extension. Returns null when the copy fails.
     */
    public static File copyImage(String path, String name) {
        int dot = path.lastIndexOf('.');
        // The extension counts only when its dot lies after the last slash: /a/b.png with name x
        // gives x.png, while /a.d/file gives just x. An existing file of that name is overwritten.
        File dest = new File(Environment.getExternalStorageDirectory(), name + (dot > path.lastIndexOf('/') ? path.substring(dot) : ""));
        try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return dest;
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        // False for a missing path or a directory; delete is never tried on a directory.
        return file.isFile() && file.delete();
    }

    /**
     * Deletes the folder with everything in it.
     */
    public static boolean deleteDirectory(String path) {
        File dir = new File(path);
        // listFiles gives null when path is not a readable directory; then only the final delete
        // runs, which also removes a plain file at path.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Results of inner deletes are not checked; anything left inside makes the
                    // final delete fail, since only an empty folder can be removed.
                    deleteDirectory(file.getAbsolutePath());
                } else {
                    file.delete();
                }
            }
        }
        return dir.delete();
    }
}
