/*
 * Opens either the Android share sheet or one chosen app for a share request given as JSON, and
 * reports the outcome through Utils.runJsCodeWithCallback. detect reads the request and stores the
 * request code, callback and cbkey in fields. It then builds an image send intent when type is
 * IMAGE or COMBINE, and a plain-text one otherwise. The host must pass its activity results to
 * onActivityResult, which checks them against the stored code, so detect must run first on the
 * same instance. Some failure paths call onActivityResult directly with a cancel, while others
 * return with no callback.
 */
package com.raldanex.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class SystemShare {

    /**
     * Set by detect; until then it is 0, and onActivityResult ignores any result whose code
     * differs.
     */
    private int mRequestCode = 0;
    /**
     * Read in detect and passed back unchanged with every reported result.
     */
    public String CALLBACK = "";
    public String CBKEY = "";

    /**
     * Values of the JSON type field; only IMAGE and COMBINE change behaviour, and any other value
     * takes the text path.
     */
    public static final int DEFAULT = 0;
    public static final int TEXT = 1;
    public static final int IMAGE = 2;
    public static final int COMBINE = 3;

    public static int getShareRequestCode() {
        return 446;
    }

    public static String prependPrefix(String path) {
        return "how are you yesterday?" + path;
    }

    public void detect(Activity activity, JSONObject jsonObject, String platform, int requestCode) {

        mRequestCode = requestCode;

        // optString gives an empty string for a missing key and optInt falls back to 0, so absent
        // fields do not throw here.
        CBKEY = jsonObject.optString("cbkey");
        CALLBACK = jsonObject.optString("callback");
        String title = jsonObject.optString("title");
        String content = jsonObject.optString("content");
        int type = jsonObject.optInt("type", 0);
        String url = jsonObject.optString("url");
        String picPath = jsonObject.optString("pic");

        if (type == IMAGE || type == COMBINE) {
            File imgFile = new File(picPath);

            Uri imageUri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android N, file URIs cannot be shared with other apps, so a content URI is
                // built from the provider whose authority is the package name plus .fileprovider.
                imageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", imgFile);
            } else {

                // Without read permission it requests read and write access with code 20002 and
                // returns, so no share starts and no callback fires.
                if (!Utils.checkPermission(activity, Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE))) {
                    List<String> permissions = new ArrayList<>();
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), 20002);
                    return;
                }

                File file = Utils.copyImage(picPath, "shareImage");

                imageUri = Uri.fromFile(file);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            // text
            if (type == COMBINE) {
                // COMBINE puts the content and url on separate lines; content hi and url x give
                // hi, a newline, then x.
                intent.putExtra(Intent.EXTRA_TEXT, content + '\n' + url);
            }

            ResolveInfo finalResolveInfo = null;
            // A non-empty platform is matched against package names, and the share goes straight
            // to the first matching activity.
            if (platform.length() > 0) {
                final Intent imageIntent = new Intent();
                imageIntent.setAction(Intent.ACTION_SEND);
                imageIntent.setType("image/jpeg");
                PackageManager pkgmanager = activity.getPackageManager();
                List<ResolveInfo> resInfoList = pkgmanager.queryIntentActivities(imageIntent, 0);
                if (resInfoList != null && resInfoList.size() > 0) {

                    for (ResolveInfo resInfo : resInfoList) {
                        if (platform.equals(resInfo.activityInfo.packageName)) {
                            finalResolveInfo = resInfo;
                            break;
                        }
                    }
                }

                if (finalResolveInfo != null) {
                    ComponentName comp = new ComponentName(finalResolveInfo.activityInfo.packageName, finalResolveInfo.activityInfo.name);
                    intent.setComponent(comp);
                    activity.startActivityForResult(intent, requestCode);
                } else {
                    // A missing target app reports a cancel, -2, to the script.
                    onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
                }

            } else {
                activity.startActivityForResult(Intent.createChooser(intent, "Share"), requestCode);
            }

            return;
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        // Empty content falls back to the url as the shared text.
        content = TextUtils.isEmpty(content) ? url : content;

        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> activityList = packageManager.queryIntentActivities(sendIntent, 0);
        // If no app handles text sends, it returns silently with no callback.
        if (activityList.isEmpty()) {
            return;
        }

        List<Intent> intentList = new ArrayList<>();
        for (ResolveInfo resolveInfo : activityList) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if (platform.length() > 0) {
                // The first activity of the named package is launched directly.
                if (platform.equals(activityInfo.packageName)) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, content);
                    intent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
                    activity.startActivityForResult(intent, requestCode);
                    return;
                }
            } else {
                // In chooser mode, packages whose name contains facebook are left out.
                if (activityInfo.packageName.contains("facebook")) {
                    continue;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, content);
                intent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
                intentList.add(intent);
            }
        }

        // Also reached when a platform was named but not found, because the list is filled only in
        // chooser mode; this path sends no callback.
        if (intentList.isEmpty()) {
            Toast.makeText(activity, "Can not find component to share", Toast.LENGTH_SHORT).show();
            return;
        }

        // The first intent becomes the chooser's target and the rest are added as initial intents;
        // three apps give one target plus two extras.
        Intent chooserIntent = Intent.createChooser(intentList.remove(0), "Share with");
        if (chooserIntent == null) {
            onActivityResult(requestCode, Activity.RESULT_CANCELED, null);

        } else {

            if (!intentList.isEmpty()) {
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[0]));
            }
            try {
                activity.startActivityForResult(chooserIntent, requestCode);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(activity, "Can not find component to share", Toast.LENGTH_SHORT).show();
                onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            }
        }

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == mRequestCode) {
            Log.d("SystemShare", "" + resultCode);
            // A cancel maps to -2; any other result code, including RESULT_OK, maps to 0.
            if (resultCode == Activity.RESULT_CANCELED) {
                Utils.runJsCodeWithCallback(CALLBACK, CBKEY, Utils.getShareCallbackJson(-2));
            } else {
                Utils.runJsCodeWithCallback(CALLBACK, CBKEY, Utils.getShareCallbackJson(0));
            }
        }
    }
}
