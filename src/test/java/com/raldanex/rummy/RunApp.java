package com.raldanex.rummy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Iterator;

/**
 * The console start: starts the launcher under Robolectric, then plays the JS engine's part. It
 * reads calls from standard input, one a line, "Class.method argument", makes each on the main
 * thread as the engine would, lets the main looper run, and prints the return value and each
 * script line the app sends back. "result CODE [JSON]" answers the activity last started for
 * result (-1 OK, 0 cancelled; the JSON's keys become extras), "permissions grant|deny" answers the
 * last permission request, and "dialog ok|cancel" answers the dialog on screen. Not a test: surefire's patterns skip it.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private static final String[] PACKAGES = {"com.raldanex.sdk.", "com.raldanex.kit.", "com.game.signlib.", "com.raldanex.rummy."};

    private AppActivity activity;
    private ShadowActivity.IntentForResult pending;
    private Dialog shownDialog;
    private CharSequence shownToast;

    @Test
    public void run() throws Exception {
        activity = AppStarter.start();
        System.out.println("started " + activity.getComponentName().flattenToShortString() + "; type calls, e.g. SDKHelper.isSupport {\"sdk\":\"SystemSdk\",\"method\":\"share\"}");
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                command(line);
            } catch (InvocationTargetException e) {
                System.out.println("! " + e.getCause());
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            report();
        }
    }

    private void command(String line) throws Exception {
        int space = line.indexOf(' ');
        String head = space < 0 ? line : line.substring(0, space);
        String arg = space < 0 ? null : line.substring(space + 1).trim();
        if (head.equals("result")) {
            String[] parts = arg.split(" ", 2);
            Intent data = new Intent();
            if (parts.length > 1) {
                JSONObject extras = new JSONObject(parts[1]);
                for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.putExtra(key, extras.getString(key));
                }
            }
            shadowOf(activity).receiveResult(pending.intent, Integer.parseInt(parts[0]), data);
        } else if (head.equals("permissions")) {
            String[] names = pending.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            Arrays.fill(results, arg.equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (arg.equals("grant")) {
                shadowOf(activity.getApplication()).grantPermissions(names);
            }
            shadowOf(activity).receiveResult(pending.intent, Activity.RESULT_OK,
                    new Intent(pending.intent).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        } else if (head.equals("dialog")) {
            if (arg.equals("ok") && shownDialog instanceof AlertDialog) {
                ((AlertDialog) shownDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                shownDialog.cancel();
            }
        } else {
            int dot = head.lastIndexOf('.');
            Method method = find(head.substring(0, dot), head.substring(dot + 1));
            Object[] args = new Object[method.getParameterCount()];
            if (args.length == 1) {
                Class<?> type = method.getParameterTypes()[0];
                args[0] = type == int.class ? Integer.valueOf(arg) : type == long.class ? Long.valueOf(arg) : arg;
            }
            Object value = method.invoke(null, args);
            if (method.getReturnType() != void.class) {
                System.out.println("= " + value);
            }
        }
    }

    private static Method find(String className, String name) throws ClassNotFoundException, NoSuchMethodException {
        for (String pkg : PACKAGES) {
            try {
                for (Method method : Class.forName(pkg + className).getMethods()) {
                    if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers()) && method.getParameterCount() <= 1) {
                        return method;
                    }
                }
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
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            System.out.println("started (request " + started.requestCode + "): " + started.intent.toUri(0));
            pending = started;
            String target = started.intent.getComponent() == null ? "" : started.intent.getComponent().getClassName();
            if (target.startsWith("com.cashfree.")) {
                Activity page = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), started.intent).setup().get();
                ShadowActivity shadow = shadowOf(page);
                System.out.println("stand-in page answered " + shadow.getResultCode() + " " + shadow.getResultIntent().getExtras());
                shadowOf(activity).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
        }
        for (String script : AppStarter.scripts(2000)) {
            System.out.println("script: " + script);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
            shownDialog = dialog;
            System.out.println("dialog shown: " + dialog.getClass().getSimpleName());
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(shownToast)) {
            System.out.println("toast: " + toast);
        }
        shownToast = toast;
    }
}
