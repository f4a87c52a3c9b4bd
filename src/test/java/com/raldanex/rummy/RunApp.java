package com.raldanex.rummy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.NativeProtocol;
import com.google.firebase.messaging.RemoteMessage;
import com.raldanex.kit.R;
import com.raldanex.sdk.fcm.MessagingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The console start: starts the launcher under Robolectric, then plays the JS engine's part. It
 * reads calls from standard input, one a line, "Class.method argument", makes each on the main
 * thread as the engine would, lets the main looper run, and prints the return value and each
 * script line the app sends back. "result CODE [JSON]" answers the activity last started for
 * result (-1 OK, 0 cancelled; the JSON's keys become extras), "permissions grant|deny" answers the
 * last permission request, and "dialog ok|cancel" answers the dialog on screen. The device's part:
 * "install PACKAGE" installs an app that takes ACTION_SEND for text/plain and image/*,
 * "location LAT LON [ADDRESS LINE]" gives GPS that fix and the geocoder that address,
 * "network wifi|mobile|none" makes that network the active one and broadcasts the change, and
 * "push token TOKEN" or "push message JSON" hands FCM's new token or data message to
 * MessagingService. Not a test: surefire's patterns skip it.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    /**
     * find tries these prefixes in this order. A class found under an earlier prefix ends the
     * search even if it lacks the method.
     */
    private static final String[] PACKAGES = {"com.raldanex.sdk.", "com.raldanex.kit.", "com.game.signlib.", "com.raldanex.rummy."};

    private AppActivity activity;
    /**
     * This is the newest activity started for result, and "result" and "permissions" answer it. It
     * is null until one starts, and those commands fail with the error printed until then.
     */
    private ShadowActivity.IntentForResult pending;
    /**
     * Kept so that each dialog and toast is printed once.
     */
    private Dialog shownDialog;
    private CharSequence shownToast;

    @Test
    public void run() throws Exception {
        activity = AppStarter.start();
        System.out.println("started " + activity.getComponentName().flattenToShortString() + "; type calls, e.g. SDKHelper.isSupport {\"sdk\":\"SystemSdk\",\"method\":\"share\"}");
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads until standard input ends.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // A failing command is printed and the loop goes on. An InvocationTargetException is
            // unwrapped to show the app's own exception.
            try {
                command(line);
            } catch (InvocationTargetException e) {
                System.out.println("! " + e.getCause());
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            // Runs after every command, including those that failed.
            report();
        }
    }

    private void command(String line) throws Exception {
        // The command word runs up to the first space, and the trimmed rest is the argument (null
        // when there is none). E.g. "dialog ok" gives "dialog" and "ok".
        int space = line.indexOf(' ');
        String head = space < 0 ? line : line.substring(0, space);
        String arg = space < 0 ? null : line.substring(space + 1).trim();
        if (head.equals("result")) {
            // "result -1 {\"a\":\"b\"}" gives code -1 and an extra a = "b".
            String[] parts = arg.split(" ", 2);
            int code = Integer.parseInt(parts[0]);
            Bundle extras = new Bundle();
            if (parts.length > 1) {
                strings(parts[1]).forEach(extras::putString);
            }
            // A Facebook dialog answers with its call, and a cancel with its error, as
            // FacebookActivity does.
            Intent data = NativeProtocol.getCallIdFromIntent(pending.intent) == null ? new Intent().putExtras(extras)
                    : NativeProtocol.createProtocolResultIntent(pending.intent, extras,
                    code == Activity.RESULT_CANCELED ? new FacebookOperationCanceledException() : null);
            shadowOf(activity).receiveResult(pending.intent, code, data);
        } else if (head.equals("permissions")) {
            // Every permission in the request gets the same answer. "grant" also grants them, so
            // later checks agree.
            String[] names = pending.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            Arrays.fill(results, arg.equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (arg.equals("grant")) {
                shadowOf(activity.getApplication()).grantPermissions(names);
            }
            shadowOf(activity).receiveResult(pending.intent, Activity.RESULT_OK,
                    new Intent(pending.intent).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        } else if (head.equals("dialog")) {
            // "ok" clicks the positive button only on an AlertDialog. Any other word or dialog
            // cancels it.
            if (arg.equals("ok") && shownDialog instanceof AlertDialog) {
                ((AlertDialog) shownDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                shownDialog.cancel();
            }
        } else if (head.equals("install")) {
            AppStarter.install(arg, "text/plain", "image/*");
        } else if (head.equals("location")) {
            // The split stops at three parts, so in "location 18.52 73.85 1 MG Road" the address
            // keeps its spaces. With no address, the geocoder answers an empty list.
            String[] parts = arg.split(" ", 3);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(parts[0]));
            fix.setLongitude(Double.parseDouble(parts[1]));
            fix.setTime(System.currentTimeMillis());
            List<Address> addresses = new ArrayList<>();
            if (parts.length > 2) {
                Address address = new Address(Locale.getDefault());
                address.setLatitude(fix.getLatitude());
                address.setLongitude(fix.getLongitude());
                address.setAddressLine(0, parts[2]);
                addresses.add(address);
            }
            ShadowDeviceGeocoder.addresses = addresses;
            // The listener hears the fix on the main looper, and the geocoder's AsyncTask then
            // runs at once, so the address is there when the console goes on.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(LocationManager.GPS_PROVIDER, fix);
            shadowOf(Looper.getMainLooper()).idle();
            // The direct executor lasts for this one location only.
            ShadowPausedAsyncTask.overrideExecutor(null);
        } else if (head.equals("network")) {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // "none" leaves no active network. "wifi", and any other word as mobile, are
            // connected.
            shadowOf(cm).setActiveNetworkInfo(arg.equals("none") ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    arg.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        } else if (head.equals("push")) {
            String[] parts = arg.split(" ", 2);
            // A new service is created for each push.
            MessagingService messaging = Robolectric.buildService(MessagingService.class).create().get();
            if (parts[0].equals("token")) {
                messaging.onNewToken(parts[1]);
            } else {
                // Data values reach the message as strings.
                messaging.onMessageReceived(new RemoteMessage.Builder(activity.getString(R.string.gcm_defaultSenderId) + "@fcm.googleapis.com")
                        .setData(strings(parts[1])).build());
            }
        } else {
            // The split is at the last dot: "SDKHelper.isSupport" gives class SDKHelper and method
            // isSupport.
            int dot = head.lastIndexOf('.');
            Method method = find(head.substring(0, dot), head.substring(dot + 1));
            Object[] args = new Object[method.getParameterCount()];
            if (args.length == 1) {
                Class<?> type = method.getParameterTypes()[0];
                // int and long arguments are parsed from the text. Any other type gets the text
                // itself, null when there is none.
                args[0] = type == int.class ? Integer.valueOf(arg) : type == long.class ? Long.valueOf(arg) : arg;
            }
            Object value = method.invoke(null, args);
            // void methods print nothing, and a null return prints "= null".
            if (method.getReturnType() != void.class) {
                System.out.println("= " + value);
            }
        }
    }

    /**
     * The JSON object's keys, each with its value as a string.
     */
    private static Map<String, String> strings(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        Map<String, String> values = new LinkedHashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // getString turns numbers and nested objects into text, e.g. {"a":1} gives "a" → "1".
            values.put(key, object.getString(key));
        }
        return values;
    }

    private static Method find(String className, String name) throws ClassNotFoundException, NoSuchMethodException {
        for (String pkg : PACKAGES) {
            try {
                for (Method method : Class.forName(pkg + className).getMethods()) {
                    // The first static method of that name with at most one parameter is taken.
                    // Among overloads, which one comes first depends on getMethods order.
                    if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers()) && method.getParameterCount() <= 1) {
                        return method;
                    }
                }
                // A class was found without the method, so later packages are not tried.
                throw new NoSuchMethodException(className + "." + name);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new ClassNotFoundException(className);
    }

    /**
     * Prints what the app did: activities started, the dialog and toast shown, and the scripts it
     * sent. The payment stand-ins' pages are run as the device would run them.
     */
    private void report() throws ClassNotFoundException {
        // Robolectric hands the started activities back newest first: they are printed in the
        // order they were started, and the newest stays pending.
        List<ShadowActivity.IntentForResult> startOrder = new ArrayList<>();
        // This drains the queue, and each start is printed once.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            startOrder.add(0, started);
        }
        for (ShadowActivity.IntentForResult started : startOrder) {
            System.out.println("started (request " + started.requestCode + "): " + started.intent.toUri(0));
            pending = started;
            if (Intent.ACTION_CHOOSER.equals(started.intent.getAction())) {
                List<Parcelable> offered = new ArrayList<>();
                // EXTRA_INTENT is the chooser's main target, and any initial intents follow it.
                offered.add(started.intent.getParcelableExtra(Intent.EXTRA_INTENT));
                Parcelable[] rest = started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
                offered.addAll(rest == null ? List.of() : Arrays.asList(rest));
                for (Parcelable target : offered) {
                    System.out.println("  offers: " + ((Intent) target).toUri(0));
                }
            }
            String target = started.intent.getComponent() == null ? "" : started.intent.getComponent().getClassName();
            // These pages are run at once and their result is delivered straight back to the
            // activity.
            if (target.startsWith("com.cashfree.")) {
                Activity page = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), started.intent).setup().get();
                ShadowActivity shadow = shadowOf(page);
                System.out.println("stand-in page answered " + shadow.getResultCode() + " " + shadow.getResultIntent().getExtras());
                shadowOf(activity).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
        }
        // 2000 ms of main-looper time lets delayed posts run before the scripts print.
        for (String script : AppStarter.scripts(2000)) {
            System.out.println("script: " + script);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog not yet reported and still showing is printed, and it becomes the one
        // "dialog" answers.
        if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
            shownDialog = dialog;
            System.out.println("dialog shown: " + dialog.getClass().getSimpleName());
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        // The same toast text twice in a row is printed once.
        if (toast != null && !toast.equals(shownToast)) {
            System.out.println("toast: " + toast);
        }
        shownToast = toast;
    }
}
