/*
 * Drives the Google plug-ins end to end under Robolectric: each test starts the app with
 * AppStarter.start, calls SDKHelper with a JSON request, feeds back what Google Play services or
 * Firebase would return, and compares the scripts that AppStarter.scripts(0) collects. Sign-in is
 * checked through the result of the sign-in page and through a stored account. Analytics is
 * checked through the measurement service's "FA" log lines, and push through a token stored in
 * preferences and MessagingService callbacks. Background work is awaited by polling ShadowLog with
 * logged.
 */
package com.raldanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zzp;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.measurement.AppMeasurementService;
import com.google.firebase.messaging.RemoteMessage;
import com.raldanex.rummy.AppActivity;
import com.raldanex.rummy.AppStarter;
import com.raldanex.sdk.fcm.MessagingService;
import com.raldanex.sdk.impl.GoogleAnalyticsSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class GoogleTest {
    /**
     * The sdk field selects the plug-in, and cbkey and callback name the script that answers, so
     * each answer is expected as cb("k", ...).
     */
    private static final String LOGIN = "{\"sdk\":\"GoogleSdk\",\"cbkey\":\"k\",\"callback\":\"cb\"}";

    /** Waits for the library's background work to log a line that matches. */
    private static boolean logged(String tag, Predicate<String> match) throws InterruptedException {
        // Runs up to 100 rounds of a 100 ms sleep plus 100 ms of idled main looper, about 10 s of
        // wall time, before giving up with false. The sleep lets other threads log, and the idling
        // runs what they post back to the main thread.
        for (int i = 0; i < 100; i++) {
            if (ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> match.test(item.msg))) {
                return true;
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return false;
    }

    @Test
    public void signInAnswersTheCachedAccountOrTheSignInResult() throws Exception {
        AppActivity activity = AppStarter.start();
        // Empties what zzp.zzd keeps for the activity, so the first login finds no account and has
        // to start the sign-in page, as the next lines assert.
        zzp.zzd(activity).clear();
        SDKHelper.login(LOGIN);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.intent.getComponent().getClassName());
        // The expiry is an hour past now, in seconds, so the account is still valid when the
        // plug-in reads its token.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"g1\",\"tokenId\":\"id-token\",\"expirationTime\":\""
                + (System.currentTimeMillis() / 1000 + 3600) + "\",\"obfuscatedIdentifier\":\"o1\",\"grantedScopes\":[\"email\"]}");
        // Both results go to the same request. Success must answer the account's id token as
        // access_token and its id as openid. The cancel with status 12501 must answer code -1 with
        // that status number in the message.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertEquals(List.of(AppStarter.answer("{\"access_token\":\"id-token\",\"openid\":\"g1\"}"), AppStarter.answer("{\"code\":-1,\"err\":\"Login failed (12501)\"}")),
                AppStarter.scripts(0));

        // what the sign-in page stores on the device after a sign-in
        zzp.zzd(activity).zzc(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        // With an account stored, login must answer straight from it: no activity is started and
        // one answer, the same as after the sign-in, is produced.
        SDKHelper.login(LOGIN);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(List.of(AppStarter.answer("{\"access_token\":\"id-token\",\"openid\":\"g1\"}")), AppStarter.scripts(0));
    }

    @Test
    public void analyticsEventsReachFirebase() throws Exception {
        // A GoogleAnalyticsSdk made here, outside the app start, must report false from
        // trackEvent.
        assertFalse(new GoogleAnalyticsSdk().trackEvent(new JSONObject("{\"eventName\":\"level_up\"}")));
        // the device's measurement service, bound as Play services would bind it
        ComponentName service = new ComponentName(RuntimeEnvironment.getApplication(), AppMeasurementService.class);
        // Binding the measurement service's binder lets Firebase Analytics deliver events inside
        // the test; without it no "Logging event" line would appear.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service,
                Robolectric.buildService(AppMeasurementService.class).create().get().onBind(new Intent("com.google.android.gms.measurement.START")));
        // Verbose logging for the FA tag is what puts the event lines into ShadowLog, which logged
        // searches.
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        AppStarter.start();
        SDKHelper.trackEvent("{\"sdk\":\"GoogleAnalyticsSdk\",\"eventName\":\"purchase\",\"eventValues\":{\"currency\":\"INR\",\"transaction_id\":\"t1\",\"value\":\"9.99\"}}");
        SDKHelper.trackEvent("{\"sdk\":\"GoogleAnalyticsSdk\",\"eventName\":\"level_up\",\"eventValues\":{\"level\":3}}");
        SDKHelper.trackEvent("{\"sdk\":\"GoogleAnalyticsSdk\",\"eventName\":\"purchase\"}");
        // The purchase's values are expected as event parameters, with the string "9.99" logged as
        // value=9.99.
        assertTrue(logged("FA", msg -> msg.startsWith("Logging event: origin=app,name=purchase")
                && msg.contains("value=9.99") && msg.contains("currency=INR") && msg.contains("transaction_id=t1")));
        assertTrue(logged("FA", msg -> msg.startsWith("Logging event: origin=app,name=level_up") && msg.contains("level=3")));
        // a purchase without eventValues is logged without a value
        assertTrue(logged("FA", msg -> msg.startsWith("Logging event: origin=app,name=purchase") && !msg.contains("value=")));
    }

    @Test
    public void pushTokenAndMessagesReachTheRegisteredCallback() throws Exception {
        AppActivity activity = AppStarter.start();
        MessagingService messaging = Robolectric.buildService(MessagingService.class).create().get();
        // A token that arrives before any registration has no callback to go to, so no script may
        // be produced.
        messaging.onNewToken("early");
        assertTrue(AppStarter.scripts(0).isEmpty());

        // the token FCM stored on the device at an earlier registration
        activity.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit().putString("|T|123456789012|*",
                "{\"token\":\"fcm-1\",\"appVersion\":\"11\",\"timestamp\":" + System.currentTimeMillis() + "}").commit();
        // Registration must read the stored token fcm-1, log it with the sender id under the
        // Constants tag, and answer both to cb.
        SDKHelper.registerForRemoteNotification("{\"cbkey\":\"k\",\"callback\":\"cb\",\"sdk\":\"SystemSdk\"}");
        assertTrue(logged("Constants", msg -> msg.equals("fcm token:fcm-1, sender id:123456789012")));
        assertEquals(List.of(AppStarter.answer("{\"token\":\"fcm-1\",\"senderId\":\"123456789012\"}")), AppStarter.scripts(0));

        // After registration, a new token is answered with type 1 and the token and sender id.
        messaging.onNewToken("fcm-2");
        // A message without data must produce no answer; the expected list below holds only the
        // token answer and the room message with type 2.
        messaging.onMessageReceived(new RemoteMessage.Builder("123456789012@fcm.googleapis.com").build());
        messaging.onMessageReceived(new RemoteMessage.Builder("123456789012@fcm.googleapis.com").addData("room", "7").build());
        assertEquals(List.of(AppStarter.answer("{\"type\":1,\"token\":\"fcm-2\",\"senderId\":\"123456789012\"}"), AppStarter.answer("{\"room\":\"7\",\"type\":2}")),
                AppStarter.scripts(0));
    }
}
