/*
 * Gathers signals about the app's runtime environment and reports them as a JSON string.
 * getVirtual is the main entry point: it combines the package name, a readable-parent-directory
 * check, native libraries missing from a whitelist, a SHA digest of the signing certificate, a
 * stack scan for hooking-framework frames, and the count of .so/.jar lines in the process memory
 * map. Every helper reads the shared static _context, so setContext must be called before any
 * public method. Most helpers catch their own exceptions and return partial or empty results
 * rather than throwing.
 */
package com.game.signlib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class CheckVirtual {
    /**
     * Set only by setContext; a null value makes the helpers throw NullPointerException, which
     * most of them catch and turn into empty results.
     */
    private static Context _context;
    private static final String TAG = "CheckVirtual";
    /**
     * Pipe-separated library names used as getVirtual's whitelist; matching is exact on the file
     * name.
     */
    private static String  whiteSoNames = "libantitrace.so|librummy.so";

    /**
     * Returns lowercase hex, two characters per byte, or null for null or empty input.
     */
    private static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder("");
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 255 turns the signed byte into 0..255, so -1 gives "ff" instead of a
            // sign-extended value; 10 gives "a", padded below to "0a".
            String hexString = Integer.toHexString(bytes[i] & 255);
            if (hexString.length() < 2) {
                sb.append(0);
            }
            sb.append(hexString);
        }
        return sb.toString();
    }

    /**
     * Returns names of files in the app's native library directory that are not in soWhiteList.
     */
    private static List checkLibSoFiles(List soWhiteList) {
        List arrayList = new ArrayList();
        Log.d(TAG, "start checkLibSoFiles");
        try {
            File file = new File(_context.getApplicationInfo().nativeLibraryDir);
            if (!(!file.exists() || file.list() == null || file.list().length <= 0)) {
                for (int i = 0; i < file.list().length; i++) {
                    String soName = file.list()[i];
                    if (soWhiteList.indexOf(soName) == -1) {
                        arrayList.add(soName);
                    }
                }
            }
            // An empty result, including a missing or empty directory, triggers the reflective
            // scan of the class loader's library paths as a second source.
            if (arrayList.size() <= 0) {
                arrayList = checkSoByDynamic(soWhiteList);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return arrayList;
    }

    // Reads the native library directories from the class loader's DexPathList via reflection
    private static List checkSoByDynamic(List soWhiteList) {
        ClassLoader classLoader = CheckVirtual.class.getClassLoader();
        List arrayList = new ArrayList();
        try {
            // The pathList field is looked up on the loader class's superclass, so this assumes
            // the loader directly extends the class that declares it; otherwise the exception is
            // caught and an empty list is returned.
            Field pathListField = classLoader.getClass().getSuperclass().getDeclaredField("pathList");
            pathListField.setAccessible(true);
            Field nativeLibDirsField = Class.forName("dalvik.system.DexPathList").getDeclaredField("nativeLibraryDirectories");
            nativeLibDirsField.setAccessible(true);
            Object nativeLibDirs = nativeLibDirsField.get(pathListField.get(classLoader));
            // From API 23 the field holds a List of File; earlier releases store a File array,
            // hence the two branches with identical filtering.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Iterator it = ((List) nativeLibDirs).iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    File file = (File) it.next();
                    if (file.exists() && file.list() != null && file.list().length > 0) {
                        for (int i = 0; i < file.list().length; i++) {
                            String soName = file.list()[i];
                            if (soWhiteList.indexOf(soName) == -1) {
                                arrayList.add(soName);
                            }
                        }
                    }
                }
            } else {
                for (File file : (File[]) nativeLibDirs) {
                    if (file.exists() && file.list() != null && file.list().length > 0) {
                        for (int i = 0; i < file.list().length; i++) {
                            String soName = file.list()[i];
                            if (soWhiteList.indexOf(soName) == -1) {
                                arrayList.add(soName);
                            }
                        }
                    }
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return arrayList;
    }

    // Inspects the current stack trace for frames injected by Substrate or Xposed
    private static boolean findHookStack() {
        int i = 0;
        int zygoteCount = 0;
        try {
            // Throwing and catching a local exception is how the current call stack is captured.
            throw new Exception("findhook");
        } catch (Exception e) {
            StackTraceElement[] stackTrace = e.getStackTrace();
            int length = stackTrace.length;
            while (true) {
                if (i >= length) {
                    return false;
                }
                StackTraceElement stackTraceElement = stackTrace[i];
                Log.d(TAG, "ClassName:" + stackTraceElement.getClassName());
                String detection = null;
                if (stackTraceElement.getClassName().equals("com.android.internal.os.ZygoteInit")) {
                    zygoteCount++;
                    // A second ZygoteInit frame is treated as a sign of injection.
                    if (zygoteCount == 2) {
                        detection = "Substrate is active on the device.";
                    }
                } else if (stackTraceElement.getClassName().equals("com.saurik.substrate.MS$2") && stackTraceElement.getMethodName().equals("invoked")) {
                    detection = "A method on the stack trace has been hooked using Substrate.";
                } else if (stackTraceElement.getClassName().equals("de.robv.android.xposed.XposedBridge") && stackTraceElement.getMethodName().equals("main")) {
                    detection = "Xposed is active on the device.";
                } else if (stackTraceElement.getClassName().equals("de.robv.android.xposed.XposedBridge") && stackTraceElement.getMethodName().equals("handleHookedMethod")) {
                    detection = "A method on the stack trace has been hooked using Xposed.";
                }
                if (detection != null) {
                    Log.wtf("HookDetection", detection);
                    return true;
                }
                i++;
            }
        }
    }

    /**
     * Returns a 40-character hex SHA-1 digest, or "" if the package lookup fails or no signatures
     * are present, since the index error is caught as well.
     */
    public static String getAppSignature() {
        try {
            // Only the first signer is hashed.
            Signature[] signatures = _context.getPackageManager().getPackageInfo(_context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            MessageDigest digest = MessageDigest.getInstance("SHA");
            digest.update(signatures[0].toByteArray());
            String signature = bytesToHexString(digest.digest());
            Log.e("proyx", signature);
            return signature;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns one entry per map line, so a library mapped in several regions is counted several
     * times; getVirtual uses only the size.
     */
    private static List getLibs() {
        String mapsPath = "/proc/" + Process.myPid() + "/maps";
        List arrayList = new ArrayList();
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(mapsPath));
            Log.d(TAG, "getLibs==========>");
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                if (readLine.endsWith(".so") || readLine.endsWith(".jar")) {
                    // The pathname is the last space-separated field of a maps line.
                    arrayList.add(readLine.substring(readLine.lastIndexOf(" ") + 1));
                }
            }
            bufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    /**
     * Maps each "|"-separated key to 1 if the app's manifest metadata has a value for it and 0
     * otherwise, e.g. "a|b" with only a defined gives {"a":1,"b":0}.
     */
    public static String getMetaData(String keys) {
        JSONObject json = new JSONObject();
        try {
            Bundle bundle = _context.getPackageManager().getApplicationInfo(_context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            for (String key : keys.split("\\|")) {
                int i;
                if (bundle.get(key) != null) {
                    i = 1;
                } else {
                    i = 0;
                }
                json.put(key, i);
            }
        } catch (Exception e) {
            // A missing metadata bundle throws here, leaving the JSON with only the keys written
            // before the failure.
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Splits soNames into a whitelist and joins the non-whitelisted library names with "|", e.g.
     * x.so and y.so give "x.so|y.so", and nothing found gives "".
     */
    public static String getNewLibSo(String soNames) {
        String[] split = soNames.split("\\|");
        List arrayList = new ArrayList();
        for (String soName : split) {
            arrayList.add(soName);
        }
        List checkLibSoFiles = checkLibSoFiles(arrayList);
        soNames = "";
        for (int i = 0; i < checkLibSoFiles.size(); i++) {
            String soName = (String) checkLibSoFiles.get(i);
            // The separator is skipped after the last element, so there is no trailing "|".
            soNames = soNames + soName + (i < checkLibSoFiles.size() - 1 ? "|" : "");
        }
        return soNames;
    }

    public static String getPackageName() {
        return _context.getPackageName();
    }

    /**
     * Any failure, including an unset context, returns "" rather than a partial JSON object.
     */
    public static String getVirtual() {
        String result = "";
        try {
            JSONObject json = new JSONObject();
            json.put("packagename", getPackageName());
            json.put("virtual", isDualApp() ? 1 : 0);
            json.put("newlibso", getNewLibSo(whiteSoNames));
            json.put("signature", getAppSignature());
            json.put("hookstack", findHookStack() ? 1 : 0);
            // Counts mapping lines, not distinct libraries.
            json.put("sonumber", getLibs().size());
            result = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Implemented in native code, which must be loaded before this is called.
     */
    public static native boolean isHook(String libName);

    // The parent of the app's data directory is normally unreadable; being able to read it hints at a cloned/virtual environment
    public static boolean isDualApp() {
        return new File(_context.getApplicationInfo().dataDir + File.separator + "..").canRead();
    }

    public static void setContext(Context context) {
        _context = context;
    }
}
