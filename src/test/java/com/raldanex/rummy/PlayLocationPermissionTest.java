/*
 * Robolectric tests that start the app through AppStarter and drive the helpers the script calls:
 * the virtual-environment and library checks, the Play services helpers when Play services is
 * absent, the SMS retriever's receiver, the location codes, and permission requests with their
 * settings pages. Each test starts a fresh activity and keeps it in the activity field, which
 * answerPermissions needs in order to find and answer the newest request. Script answers are read
 * back with AppStarter.scripts, and callback answers are collected in local lists, so assertions
 * compare whole sequences in order.
 */
package com.raldanex.rummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.game.signlib.CheckVirtual;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.raldanex.kit.GetGAID;
import com.raldanex.kit.GooglePlayService;
import com.raldanex.kit.IPermissionResp;
import com.raldanex.kit.IResp;
import com.raldanex.kit.LocationHelper;
import com.raldanex.kit.PermissionRequest;
import com.raldanex.kit.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PlayLocationPermissionTest {
    /**
     * Set by every test from AppStarter before answerPermissions or any shadowOf(activity) call,
     * since both read it.
     */
    private AppActivity activity;

    /** Answers the permission request the activity made last, as the system's dialog would. */
    private void answerPermissions(int... results) {
        // A runtime permission request shows up as an activity started for result; this takes the
        // newest one Robolectric recorded.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The reply copies the request intent, so the permission names the app asked for travel
        // back with the results, matched by position: answerPermissions(GRANTED, DENIED) on a
        // request for fine location and camera grants the first and denies the second.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent(request.intent)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void checkVirtualReadsTheRunningApp() throws Exception {
        activity = AppStarter.start();
        // Read after the start so the package info is the running app's; no signature has been set
        // yet, so the signature field is empty.
        JSONObject virtual = new JSONObject(CheckVirtual.getVirtual());
        assertEquals("kONM.jztRk.xGvPm", virtual.getString("packagename"));
        assertEquals("", virtual.getString("signature"));
        assertEquals(0, virtual.getInt("hookstack"));
        assertTrue(virtual.getInt("sonumber") > 0);
        // getMetaData takes meta-data names joined by '|' and answers each with 1 when the
        // manifest has it and 0 when it is absent.
        assertEquals("{\"com.facebook.sdk.ApplicationId\":1,\"missing\":0}", CheckVirtual.getMetaData("com.facebook.sdk.ApplicationId|missing"));

        // Three empty files are enough, since only their names are compared.
        File libs = new File(activity.getFilesDir(), "lib");
        libs.mkdirs();
        for (String name : new String[]{"libantitrace.so", "librummy.so", "libhook.so"}) {
            new File(libs, name).createNewFile();
        }
        // Pointing nativeLibraryDir at this folder makes getNewLibSo list these files; given the
        // two expected names joined by '|', it answers the one left over, libhook.so.
        activity.getApplicationInfo().nativeLibraryDir = libs.getPath();
        assertEquals("libhook.so", CheckVirtual.getNewLibSo("libantitrace.so|librummy.so"));

        // Replacing the installed package's signatures changes what getAppSignature reads; the
        // expected hex string is what it derives from these bytes.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{new Signature("abc".getBytes())};
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", CheckVirtual.getAppSignature());
    }

    @Test
    public void playServicesHelpersAnswerWithoutPlayServices() throws Exception {
        activity = AppStarter.start();
        // Without Play services the start leaves a dialog showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // With no advertising id both helpers answer "0"; once "gaid" is saved in gms_prefs,
        // GooglePlayService.getGAID answers that value instead.
        assertEquals("0", GooglePlayService.getGAID());
        assertEquals("0", GetGAID.getID());
        assertEquals("{\"referred_uri\":\"\",\"referred_click_time\":\"\",\"referred_install_time\":\"\"}", GooglePlayService.getInstallReferrer());
        activity.getSharedPreferences("gms_prefs", Context.MODE_PRIVATE).edit().putString("gaid", "ad-1").commit();
        assertEquals("ad-1", GooglePlayService.getGAID());

        // Each requestHint starts the hint picker for result. Only the first request code is read,
        // and the same code is passed back to onActivityResult for the next three; the result
        // codes map to answers in order: OK with a credential gives 0 and the phone number, 1002
        // gives 1, 1001 gives 2, and cancel gives -1.
        AppActivity.requestHint("{\"callback\":\"cb\",\"cbkey\":\"k\"}");
        int hint = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        activity.onActivityResult(hint, Activity.RESULT_OK, new Intent().putExtra(Credential.EXTRA_KEY, new Credential.Builder("+919876543210").build()));
        AppActivity.requestHint("{\"callback\":\"cb\",\"cbkey\":\"k\"}");
        activity.onActivityResult(hint, 1002, null);
        AppActivity.requestHint("{\"callback\":\"cb\",\"cbkey\":\"k\"}");
        activity.onActivityResult(hint, 1001, null);
        AppActivity.requestHint("{\"callback\":\"cb\",\"cbkey\":\"k\"}");
        activity.onActivityResult(hint, Activity.RESULT_CANCELED, null);
        // scripts(0) runs the looper for no time and only gathers what was already sent, so all
        // four answers must be in place by now.
        assertEquals(List.of(AppStarter.answer("{\"code\":0,\"data\":\"+919876543210\"}"), AppStarter.answer("{\"code\":1}"),
                AppStarter.answer("{\"code\":2}"), AppStarter.answer("{\"code\":-1}")), AppStarter.scripts(0));

        // The pattern is escaped twice: the Java text \\\\d{6} becomes \\d{6} in the JSON and
        // \d{6} once parsed, six digits in a row.
        AppActivity.retrieveSms("{\"callback\":\"cb\",\"cbkey\":\"k\",\"pattern\":\"\\\\d{6}\"}");
        // The failure answer arrives asynchronously, so the loop polls up to 50 times, 100 ms
        // apart (five seconds in all), and stops at the first script.
        List<String> failed = new ArrayList<>();
        for (int i = 0; i < 50 && failed.isEmpty(); i++) {
            Thread.sleep(100);
            failed = AppStarter.scripts(0);
        }
        // The answer JSON is quoted inside the script line, hence the escaped quotes around code;
        // -1 marks the failed start.
        assertTrue(failed.get(0), failed.get(0).contains("\\\"code\\\":-1"));
    }

    @Test
    public void smsReceiverAnswersTheFirstMatchOnce() throws Exception {
        activity = AppStarter.start();
        // Play services are absent here, so the retriever never starts: the test sets what its
        // start stores, then delivers the broadcast Play services would send.
        List<Bundle> answers = new ArrayList<>();
        // Private static fields of GooglePlayService reached by reflection, so they must keep
        // these names.
        Field receiver = GooglePlayService.class.getDeclaredField("mSmsReceiver");
        Field resp = GooglePlayService.class.getDeclaredField("mRespSms");
        Field pattern = GooglePlayService.class.getDeclaredField("mPatternSms");
        for (Field field : new Field[]{receiver, resp, pattern}) {
            field.setAccessible(true);
        }
        // the last waits in vain: the retriever times out
        for (String sms : new String[]{"Your code is 482913. Code 111111", "No digits here", null}) {
            // The callback and pattern are set again before each broadcast because the receiver
            // clears the callback after answering, as the assertNull below checks; answers::add
            // records each Bundle it hands back.
            resp.set(null, (IResp) answers::add);
            pattern.set(null, "\\d{6}");
            // A null message is sent as a TIMEOUT status with no message extra; the other two are
            // SUCCESS.
            Intent retrieved = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS,
                    new Status(sms == null ? CommonStatusCodes.TIMEOUT : CommonStatusCodes.SUCCESS)).putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms);
            ((android.content.BroadcastReceiver) receiver.get(null)).onReceive(activity, retrieved);
            // Cleared after a match, after a message with no match and after a timeout alike, so
            // each broadcast is answered at most once.
            assertNull(resp.get(null));
        }
        // The first message holds two six-digit runs, 482913 and 111111; only the first is
        // answered, with code 0. The message without digits and the timeout each give code -1.
        assertEquals("482913", answers.get(0).getString("data"));
        assertEquals(0, answers.get(0).getInt("code"));
        assertEquals(-1, answers.get(1).getInt("code"));
        assertEquals(-1, answers.get(2).getInt("code"));
    }

    @Test
    public void locationCodesFollowPermissionAndFix() throws Exception {
        ActivityController<AppActivity> controller = AppStarter.start(null);
        activity = controller.get();
        // Without the permission, argument 0 answers -1 while 2 and 1 answer -2; each
        // answerPermissions below answers the newest request the app made.
        assertEquals("{\"code\":-1}", LocationHelper.getLocation(0));
        assertEquals("{\"code\":-2}", LocationHelper.getLocation(2));
        answerPermissions(PackageManager.PERMISSION_DENIED);
        // A denial after getLocation(2) shows no toast, while the denial after getLocation(1)
        // shows the location warning.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("{\"code\":-2}", LocationHelper.getLocation(1));
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.location_permission_warning), ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With fine location granted, 1 still answers -2 and 0 answers -3, since no fix has
        // arrived.
        assertEquals("{\"code\":-2}", LocationHelper.getLocation(1));
        assertEquals("{\"code\":-3}", LocationHelper.getLocation(0));
        // no fix yet: the app listens only while it is in front
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The shadow LocationManager's listener list shows the listening: empty while paused,
        // filled again on resume.
        controller.pause();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        controller.resume();
        assertFalse(shadowOf(manager).getLocationUpdateListeners().isEmpty());

        Address address = new Address(Locale.ENGLISH);
        address.setCountryCode("IN");
        address.setLocality("Pune");
        address.setAddressLine(0, "1 MG Road");
        // ShadowDeviceGeocoder answers every Geocoder with this list, so the Geocoder the app
        // creates finds Pune.
        ShadowDeviceGeocoder.addresses = List.of(address);
        // Both providers get a fix with the same time, differing in latitude (network 1, GPS
        // 18.52), so the latitude in the answer shows which one the app used; GPS is expected.
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(provider.equals(LocationManager.GPS_PROVIDER) ? 18.52 : 1);
            fix.setLongitude(73.85);
            fix.setTime(System.currentTimeMillis());
            shadowOf(manager).setLastKnownLocation(provider, fix);
        }
        // Right after the fixes are set the answer is still -3; the loop then polls up to 50
        // times, 100 ms apart, idling the main looper each time until a city appears.
        assertEquals("{\"code\":-3}", LocationHelper.getLocation(0));
        JSONObject location = new JSONObject(LocationHelper.getLocation(0));
        for (int i = 0; i < 50 && !location.has("city"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            location = new JSONObject(LocationHelper.getLocation(0));
        }
        // Code 0 with GPS's latitude, and the geocoded locality and first address line as city and
        // street.
        assertEquals(0, location.getInt("code"));
        assertEquals(18.52, location.getDouble("latitude"), 0);
        assertEquals("Pune", location.getString("city"));
        assertEquals("1 MG Road", location.getString("street"));
    }

    @Test
    public void permissionRequestsAndSettingsPages() {
        activity = AppStarter.start();
        List<String> answers = new ArrayList<>();
        IPermissionResp resp = new IPermissionResp() {
            @Override
            public void onPermissionsGranted() {
                answers.add("granted");
            }

            @Override
            public void onPermissionsDenied(String[] permissions) {
                answers.add("denied " + String.join(",", permissions));
            }
        };
        // READ_EXTERNAL_STORAGE is granted beforehand, so its request answers "granted" with no
        // dialog; that is why three requests need only two answerPermissions calls.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionRequest.requestPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, resp);
        PermissionRequest.requestPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA}, resp);
        // Results go by position: fine location granted and camera denied, so onPermissionsDenied
        // receives only CAMERA.
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        PermissionRequest.requestPermission(new String[]{Manifest.permission.CAMERA}, resp);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("granted", "denied android.permission.CAMERA", "granted"), answers);

        // requestNecessaryPermission has no callback; a denial shows the permission_warning toast.
        PermissionRequest.requestNecessaryPermission();
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.permission_warning), ShadowToast.getTextOfLatestToast());

        // Each call starts its settings page itself, so the shadow records three intents.
        PermissionRequest.startNotificationSettingActivity();
        PermissionRequest.startInstallPermissionSettingActivity();
        PermissionRequest.getAppDetaialSettingIntent();
        // the most recent first
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, install.getAction());
        // The install-sources page receives the package as a package: URI, while the notification
        // page receives it in the EXTRA_APP_PACKAGE extra.
        assertEquals("package:kONM.jztRk.xGvPm", install.getDataString());
        Intent notification = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notification.getAction());
        assertEquals("kONM.jztRk.xGvPm", notification.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
