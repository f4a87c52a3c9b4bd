/*
 * Opens system settings screens and runs runtime permission requests for the activity stored by
 * setContext, which has to be called before any of them. requestPermission checks the permissions
 * on the UI thread. When any are missing, it keeps the callback in a map under a fresh request
 * code before asking the system. The activity's result must be passed to
 * onRequestPermissionsResult, which looks up the code, reports either a grant or the denied names,
 * and drops the entry.
 */
package com.raldanex.kit;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.raldanex.sdk.utils.Constants;
import com.raldanex.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionRequest {

    private static Activity context;

    private static String TAG = PermissionRequest.class.getSimpleName();

    public static void setContext(Activity c) {
        context = c;
    }

    /**
     * Opens the app's notification settings, using the standard extras on API 26 and up and the
     * "app_package"/"app_uid" keys below that. If starting the screen throws, it falls back to the
     * app details screen. Does nothing when no activity is set.
     */
    public static void startNotificationSettingActivity() {
        if (context == null) {
            return;
        }

        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, context.getApplicationInfo().uid);
            } else {
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();

            Intent intent = new Intent();

            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(intent);
        }
    }

    // 跳转到系统安装未知应用权限设置界面
    public static void startInstallPermissionSettingActivity() {
        if (context == null) {
            return;
        }
        // The "package:" URI points the settings screen at this app.
        Intent intent = new Intent();
        Uri packageURI = Uri.parse("package:" + context.getPackageName());
        intent.setData(packageURI);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //8.0及以上
            intent.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        } else {
            intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
        }
        context.startActivityForResult(intent, Constants.getUniqueReqCode());
    }

    /**
     * Opens the app details settings screen. On API 9 and up it uses the standard action. The
     * named settings class is used only in the FROYO-or-below branch. NEW_TASK lets the intent
     * start as its own task.
     */
    public static void getAppDetaialSettingIntent() {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            localIntent.setData(Uri.fromParts("package", context.getApplication().getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName", context.getApplication().getPackageName());
        }
        context.startActivity(localIntent);
    }

    /**
     * Pending callbacks keyed by request code; an entry lives from requestPermission until the
     * matching result arrives.
     */
    private static Map<Integer, IPermissionResp> callbacks = new HashMap<>();

    /**
     * Requests external storage write access and shows the permission_warning string as a long
     * toast if it is denied; a grant does nothing.
     */
    public static void requestNecessaryPermission() {

        PermissionRequest.requestPermission(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new IPermissionResp() {
            @Override
            public void onPermissionsGranted() {
            }

            @Override
            public void onPermissionsDenied(String[] denied) {
                String msg = context.getString(R.string.permission_warning);
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The work is posted to the UI thread, so the callback fires later even when every permission
     * is already held. In that case onPermissionsGranted is called directly and nothing is stored.
     */
    public static void requestPermission(String[] permissions, IPermissionResp callback) {
        PermissionRequest.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!Utils.checkPermission(PermissionRequest.context, permissions)) {
                    int req = Constants.getUniqueReqCode();
                    callbacks.put(req, callback);
                    Log.d(TAG, "request:" + TextUtils.join(",", permissions) + " code:" + req);
                    ActivityCompat.requestPermissions(PermissionRequest.context, permissions, req);
                } else {
                    callback.onPermissionsGranted();
                }
            }
        });

    }

    /**
     * res joins the raw result codes only for logging; for example [0, -1] gives "0-1".
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String res = "";
        for (int r : grantResults) {
            res += r;
        }
        Log.d(TAG, "response:" + TextUtils.join(",", permissions) + " result:" + res + " code:" + requestCode);
        // Stays -1 when the code matches no pending request, and the method then returns without
        // touching callbacks.
        Integer pendingCode = -1;
        for (Integer c : callbacks.keySet()) {
            if (c.equals(requestCode)) {
                pendingCode = c;
                break;
            }
        }
        if (pendingCode == -1) {
            return;
        }
        IPermissionResp callback = callbacks.get(pendingCode);
        List<String> denies = new ArrayList<>();
        // permissions and grantResults are parallel arrays. An empty grantResults means the
        // request was interrupted, which reports a denial with no names.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denies.add(permissions[i]);
            }
        }
        // For example, results [GRANTED, DENIED] for permissions A and B give denies [B] and
        // onPermissionsDenied([B]), while [GRANTED, GRANTED] calls onPermissionsGranted.
        if (denies.isEmpty() && grantResults.length > 0) {
            callback.onPermissionsGranted();
        } else {
            callback.onPermissionsDenied(denies.toArray(new String[denies.size()]));
        }
        // Removing the entry turns a repeated result with the same code into a no-op.
        callbacks.remove(pendingCode);
    }

    public static String buildGreeting(String name) {
        return ("how are you yesterday?" + name);
    }
    public static int getMagicNumber() {
        return 23 * 32;
    }
    public static int getFixedCode(String name) {
        return 3;
    }
    public static boolean isValid(String name) {
        return false;
    }
}
