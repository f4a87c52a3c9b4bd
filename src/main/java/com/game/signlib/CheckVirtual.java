package com.game.signlib;

import android.content.Context;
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
    private static Context _context;
    private static final String TAG = "CheckVirtual";
    private static String  whiteSoNames = "libantitrace.so|librummy.so";

    /**
     * Returns null, not an empty string, when the array is null or empty.
     */
    private static String bytesToHexString(byte[] bArr) {
        StringBuilder sb = new StringBuilder("");
        if (bArr == null || bArr.length <= 0) {
            return null;
        }
        for (int i = 0; i < bArr.length; i++) {
            // Masking with 255 turns a negative byte into 0..255, so 0xF0 gives "f0" rather than
            // "fffffff0".
            String hexString = Integer.toHexString(bArr[i] & 255);
            // Single-digit values get a leading zero so every byte adds exactly two characters;
            // 0x0A gives "0a".
            if (hexString.length() < 2) {
                sb.append(0);
            }
            sb.append(hexString);
        }
        return sb.toString();
    }

    /**
     * Returns the names of native library files that are not in soWhiteList. Any exception is
     * swallowed and whatever was collected so far is returned.
     */
    private static List checkLibSoFiles(List soWhiteList) {
        List arrayList = new ArrayList();
        Log.d("CheckVirtual", "start checkLibSoFiles");
        try {
            File file = new File(_context.getApplicationInfo().nativeLibraryDir);
            // The directory is listed again on each call to list(), so the result reflects the
            // directory at each access.
            if (!(!file.exists() || file.list() == null || file.list().length <= 0)) {
                for (int i = 0; i < file.list().length; i++) {
                    String str = file.list()[i];
                    // The match is on the exact file name only, with no path and case-sensitive.
                    if (soWhiteList.indexOf(str) == -1) {
                        arrayList.add(str);
                    }
                }
            }
            // The reflection-based scan runs only when the application's native library directory
            // produced nothing.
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
            // This assumes the class loader's superclass declares the "pathList" field. If it does
            // not, the exception is caught and an empty list is returned.
            Field declaredField = classLoader.getClass().getSuperclass().getDeclaredField("pathList");
            declaredField.setAccessible(true);
            Field declaredField2 = Class.forName("dalvik.system.DexPathList").getDeclaredField("nativeLibraryDirectories");
            declaredField2.setAccessible(true);
            Object obj = declaredField2.get(declaredField.get(classLoader));
            // From API 23 the field holds a List of File; below that it holds a File array. Each
            // branch casts accordingly.
            if (Build.VERSION.SDK_INT >= 23) {
                Iterator it = ((List) obj).iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    File file = (File) it.next();
                    if (file.exists() && file.list() != null && file.list().length > 0) {
                        for (int i = 0; i < file.list().length; i++) {
                            String str = file.list()[i];
                            if (soWhiteList.indexOf(str) == -1) {
                                arrayList.add(str);
                            }
                        }
                    }
                }
            } else {
                for (File file2 : (File[]) ((File[]) obj)) {
                    if (file2.exists() && file2.list() != null && file2.list().length > 0) {
                        for (int i2 = 0; i2 < file2.list().length; i2++) {
                            String str2 = file2.list()[i2];
                            if (soWhiteList.indexOf(str2) == -1) {
                                arrayList.add(str2);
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
            // The exception is thrown only to capture the current call stack.
            throw new Exception("findhook");
        } catch (Exception e) {
            StackTraceElement[] stackTrace = e.getStackTrace();
            int length = stackTrace.length;
            while (true) {
                int i2 = i;
                if (i2 >= length) {
                    return false;
                }
                StackTraceElement stackTraceElement = stackTrace[i2];
                Log.d("CheckVirtual", "ClassName:" + stackTraceElement.getClassName());
                String str = null;
                // A normal stack contains ZygoteInit once. A second occurrence is treated as
                // Substrate.
                if (stackTraceElement.getClassName().equals("com.android.internal.os.ZygoteInit")) {
                    zygoteCount++;
                    if (zygoteCount == 2) {
                        str = "Substrate is active on the device.";
                    }
                } else if (stackTraceElement.getClassName().equals("com.saurik.substrate.MS$2") && stackTraceElement.getMethodName().equals("invoked")) {
                    str = "A method on the stack trace has been hooked using Substrate.";
                } else if (stackTraceElement.getClassName().equals("de.robv.android.xposed.XposedBridge") && stackTraceElement.getMethodName().equals("main")) {
                    str = "Xposed is active on the device.";
                } else if (stackTraceElement.getClassName().equals("de.robv.android.xposed.XposedBridge") && stackTraceElement.getMethodName().equals("handleHookedMethod")) {
                    str = "A method on the stack trace has been hooked using Xposed.";
                }
                if (str != null) {
                    Log.wtf("HookDetection", str);
                    return true;
                }
                i = i2 + 1;
            }
        }
    }

    public static String getAppSignature() {
        try {
            // Flag 64 requests signatures. Only the first signer is hashed.
            Signature[] signatureArr = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 64).signatures;
            // "SHA" resolves to SHA-1, which gives 20 bytes and therefore a 40-character hex
            // string.
            MessageDigest instance = MessageDigest.getInstance("SHA");
            instance.update(signatureArr[0].toByteArray());
            String bytesToHexString = bytesToHexString(instance.digest());
            Log.e("proyx", bytesToHexString);
            return bytesToHexString;
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the result is an empty string.
            return "";
        }
    }

    /**
     * Collects the path of every .so or .jar mapping in this process. A library mapped several
     * times is counted several times.
     */
    private static List getLibs() {
        String str = "/proc/" + Process.myPid() + "/maps";
        List arrayList = new ArrayList();
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(str));
            Log.d("CheckVirtual", "getLibs==========>");
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                if (readLine.endsWith(".so") || readLine.endsWith(".jar")) {
                    // The path is taken as the text after the last space on the line.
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
     * Builds JSON mapping each '|'-separated key to 1 if it exists in the manifest meta-data and 0
     * otherwise. If the meta-data Bundle is null, the exception is caught and "{}" or a partial
     * object is returned.
     */
    public static String getMetaData(String str) {
        JSONObject jSONObject = new JSONObject();
        try {
            Bundle bundle = _context.getPackageManager().getApplicationInfo(_context.getPackageName(), 128).metaData;
            for (String str2 : str.split("\\|")) {
                int i;
                if (bundle.get(str2) != null) {
                    i = 1;
                } else {
                    i = 0;
                }
                jSONObject.put(str2, i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jSONObject.toString();
    }

    public static String getNewLibSo(String str) {
        String str2 = "";
        // The '|' is escaped because split takes a regular expression.
        String[] split = str.split("\\|");
        List arrayList = new ArrayList();
        for (String add : split) {
            arrayList.add(add);
        }
        List checkLibSoFiles = checkLibSoFiles(arrayList);
        str = "";
        for (int i = 0; i < checkLibSoFiles.size(); i++) {
            str2 = (String) checkLibSoFiles.get(i);
            // Names are joined with '|' and no trailing separator; ["a.so","b.so"] becomes
            // "a.so|b.so".
            str = str + str2 + (i < checkLibSoFiles.size() + -1 ? "|" : "");
        }
        return str;
    }

    public static String getPackageName() {
        return _context.getPackageName();
    }

    public static String getVirtual() {
        // An empty string is returned if building the JSON fails at any step.
        String str = "";
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("packagename", getPackageName());
            jSONObject.put("virtual", isDualApp() ? 1 : 0);
            jSONObject.put("newlibso", getNewLibSo(whiteSoNames));
            jSONObject.put("signature", getAppSignature());
            jSONObject.put("hookstack", findHookStack() ? 1 : 0);
            jSONObject.put("sonumber", getLibs().size());
            str = jSONObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    public static native boolean isHook(String libName);

    // The parent of the app's data directory is normally unreadable; being able to read it hints at a cloned/virtual environment
    public static boolean isDualApp() {
        // The result is true when the parent of the data directory can be read.
        return new File(_context.getApplicationInfo().dataDir + File.separator + "..").canRead();
    }

    public static void setContext(Context context) {
        _context = context;
    }
}
