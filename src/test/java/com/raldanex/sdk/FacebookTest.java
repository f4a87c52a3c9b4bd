/*
 * Robolectric tests of SDKHelper's Facebook paths: login, deep links, share and invite dialogs,
 * app events and the friend-list request. Each test starts the app with AppStarter and calls
 * SDKHelper with the JSON the script would send. It then plays Facebook's part by feeding results
 * into the activity through receiveResult, with replies built by NativeProtocol. Answers sent back
 * to the script are read with AppStarter.scripts, while events and graph requests are checked in
 * the SDK's debug log lines captured by ShadowLog.
 */
package com.raldanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.LoggingBehavior;
import com.facebook.internal.NativeProtocol;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.raldanex.rummy.AppActivity;
import com.raldanex.rummy.AppStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * The script line for callback cb and key k carrying {"code":0}, the success answer of share
     * and invite; it equals AppStarter.answer("{\"code\":0}").
     */
    private static final String ANSWER_0 = "cb(\"k\",\"{\\\"code\\\":0}\");";
    private AppActivity activity;

    /**
     * A token valid for an hour from now whose value is "tok-" plus the user id, e.g. tok-u1 for
     * u1; login answers return the two as access_token and openid.
     */
    private static AccessToken token(String userId) {
        return new AccessToken("tok-" + userId, "1234567890", userId, List.of("public_profile", "email"), null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600_000L), null, null);
    }

    /**
     * The newest activity started for result, or null when none was started, which the login with
     * a live token relies on.
     */
    private ShadowActivity.IntentForResult started() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Facebook's dialog answers through the activity, as FacebookActivity would. */
    private void dialogAnswers(ShadowActivity.IntentForResult dialog, int resultCode, Bundle results, FacebookException error) {
        // The reply carries the request's call id, so the SDK can match it to the dialog that is
        // waiting; a non-null error reports a cancel or a failure instead of results.
        shadowOf(activity).receiveResult(dialog.intent, resultCode, NativeProtocol.createProtocolResultIntent(dialog.intent, results, error));
    }

    @Test
    public void loginAnswersATokenAtOnceOrAfterTheLoginFlow() {
        activity = AppStarter.start();
        // With no current token, login has to go through the login flow.
        AccessToken.setCurrentAccessToken(null);
        // With no app link in the launch intent, getDeepLink answers an empty object.
        assertEquals("{}", SDKHelper.getDeepLink("{\"sdk\":\"FacebookSdk\"}"));
        String login = "{\"sdk\":\"FacebookSdk\",\"cbkey\":\"k\",\"callback\":\"cb\",\"permiss\":\"public_profile,email\"}";
        SDKHelper.login(login);
        ShadowActivity.IntentForResult flow = started();
        // The login request travels in the started intent's bundle; its permissions come from the
        // comma-separated permiss field.
        LoginClient.Request request = flow.intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        assertTrue(request.getPermissions().containsAll(List.of("public_profile", "email")));
        Intent result = new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token("u1")));
        shadowOf(activity).receiveResult(flow.intent, Activity.RESULT_OK, result);
        // The answer is posted with a delay: nothing has arrived after 999 ms of looper time, and
        // it arrives after 1 ms more, so the delay is over 999 ms and at most 1000 ms.
        assertTrue(AppStarter.scripts(999).isEmpty());
        assertEquals(List.of("cb(\"k\",\"{\\\"access_token\\\":\\\"tok-u1\\\",\\\"openid\\\":\\\"u1\\\"}\");"), AppStarter.scripts(1));
        // A second result for the same flow sends nothing, even after two more seconds of looper
        // time.
        shadowOf(activity).receiveResult(flow.intent, Activity.RESULT_OK, result);
        assertTrue(AppStarter.scripts(2000).isEmpty());

        AccessToken.setCurrentAccessToken(token("u2"));
        SDKHelper.login(login);
        // With a live token, login answers at once with that token and starts no activity.
        assertNull(started());
        assertEquals(List.of("cb(\"k\",\"{\\\"access_token\\\":\\\"tok-u2\\\",\\\"openid\\\":\\\"u2\\\"}\");"), AppStarter.scripts(0));
        // Adding logout:1 clears the current token and starts the login flow in FacebookActivity.
        SDKHelper.login(login.replace("}", ",\"logout\":1}"));
        flow = started();
        assertTrue(flow.intent.getComponent().getClassName().endsWith("FacebookActivity"));
        assertNull(AccessToken.getCurrentAccessToken());
        // the user backs out of the login
        shadowOf(activity).receiveResult(flow.intent, Activity.RESULT_CANCELED, null);
        // A cancelled login answers code -1.
        assertEquals(List.of("cb(\"k\",\"{\\\"code\\\":-1}\");"), AppStarter.scripts(0));
    }

    @Test
    public void deepLinkComesFromTheLaunchIntent() {
        Bundle extras = new Bundle();
        extras.putString("deeplink_context", "{\"promo_code\":\"WELCOME\"}");
        Bundle applink = new Bundle();
        applink.putString("target_url", "https://example.org/table/7");
        applink.putBundle("extras", extras);
        // The launch intent's al_applink_data supplies target_url and extras.deeplink_context;
        // getDeepLink answers the URL as uri and the context's promo_code as code, with slashes
        // escaped by org.json.
        AppStarter.start(new Intent(Intent.ACTION_MAIN).putExtra("al_applink_data", applink));
        assertEquals("{\"uri\":\"https:\\/\\/example.org\\/table\\/7\",\"code\":\"WELCOME\"}", SDKHelper.getDeepLink("{\"sdk\":\"FacebookSdk\"}"));
    }

    @Test
    public void shareAndInviteAnswerTheirDialogs() throws Exception {
        activity = AppStarter.start();
        AccessToken.setCurrentAccessToken(token("u1"));
        String share = "{\"sdk\":\"FacebookSdk\",\"cbkey\":\"k\",\"callback\":\"cb\",\"title\":\"#win\",\"content\":\"I won\",\"url\":\"https://example.org\"}";
        SDKHelper.share(share);
        ShadowActivity.IntentForResult feed = started();
        Bundle params = feed.intent.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS).getBundle("params");
        // The share's url, content and title reach the feed dialog's params as link, quote and
        // hashtag.
        assertEquals("https://example.org|I won|#win", params.getString("link") + "|" + params.getString("quote") + "|" + params.getString("hashtag"));
        dialogAnswers(feed, Activity.RESULT_OK, new Bundle(), null);
        SDKHelper.share(share);
        dialogAnswers(started(), Activity.RESULT_CANCELED, null, new FacebookOperationCanceledException());
        SDKHelper.share(share);
        dialogAnswers(started(), Activity.RESULT_OK, null, new FacebookException("failed"));
        // Three shares answered with success, cancel and failure give codes 0, -1 and -2 in that
        // order.
        assertEquals(List.of(ANSWER_0, "cb(\"k\",\"{\\\"code\\\":-1}\");", "cb(\"k\",\"{\\\"code\\\":-2}\");"), AppStarter.scripts(0));

        // A real 4x4 PNG, so the photo share has an image file to read.
        File pic = new File(activity.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Adding type 2 and pic turns the share into a photo share, whose params carry media.
        String photoShare = share.replace("}", ",\"type\":2,\"pic\":\"" + pic + "\"}");
        SDKHelper.share(photoShare);
        ShadowActivity.IntentForResult photo = started();
        assertTrue(photo.intent.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS).getBundle("params").containsKey("media"));
        dialogAnswers(photo, Activity.RESULT_OK, new Bundle(), null);
        assertEquals(List.of(ANSWER_0), AppStarter.scripts(0));

        String invite = "{\"sdk\":\"FacebookSdk\",\"cbkey\":\"k\",\"callback\":\"cb\",\"title\":\"Play\",\"content\":\"Join me\",\"url\":\"u\"}";
        // Invite first opens a friend picker; its answer lists the chosen friends as to[0] and
        // to[1].
        SDKHelper.invite(invite);
        Bundle picked = new Bundle();
        picked.putString("request", "r1");
        picked.putString("to[0]", "f1");
        picked.putString("to[1]", "f2");
        dialogAnswers(started(), Activity.RESULT_OK, picked, null);
        // The app then opens a request dialog with the chosen friends joined as "f1,f2"; only one
        // code 0 is sent for the two answers together.
        ShadowActivity.IntentForResult request = started();
        assertEquals("f1,f2", request.intent.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS).getBundle("params").getString("to"));
        dialogAnswers(request, Activity.RESULT_OK, picked, null);
        assertEquals(List.of(ANSWER_0), AppStarter.scripts(0));

        // the friend picker is closed; a photo share that can't be shown without a login
        SDKHelper.invite(invite);
        // Closing the picker answers -1.
        dialogAnswers(started(), Activity.RESULT_CANCELED, null, new FacebookOperationCanceledException());
        AccessToken.setCurrentAccessToken(null);
        // Without a token, the photo share answers -2.
        SDKHelper.share(photoShare);
        assertEquals(List.of("cb(\"k\",\"{\\\"code\\\":-1}\");", "cb(\"k\",\"{\\\"code\\\":-2}\");"), AppStarter.scripts(0));
    }

    @Test
    public void eventsAndFriendRequestReachTheSdk() {
        // Debug mode with the APP_EVENTS and REQUESTS logging behaviours makes the SDK log each
        // event it creates and each graph request, which ShadowLog reads below.
        com.facebook.FacebookSdk.setIsDebugEnabled(true);
        com.facebook.FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        com.facebook.FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
        AppStarter.start();
        SDKHelper.trackEvent("{\"sdk\":\"FacebookSdk\",\"eventName\":\"af_purchase\",\"eventValues\":{\"af_revenue\":9.5,\"af_currency\":\"INR\"}}");
        SDKHelper.trackEvent("{\"sdk\":\"FacebookSdk\",\"eventName\":\"level_up\",\"eventValues\":{\"level\":3}}");
        // This event has no eventName; only two events are expected from the three calls.
        SDKHelper.trackEvent("{\"sdk\":\"FacebookSdk\",\"eventValues\":{\"level\":4}}");
        SDKHelper.getFriendList("{\"sdk\":\"FacebookSdk\"}");
        List<String> events = ShadowLog.getLogsForTag("FacebookSDK.AppEvents").stream()
                .map(item -> item.msg).filter(msg -> msg.startsWith("Created app event")).collect(Collectors.toList());
        assertEquals(2, events.size());
        // af_purchase is logged as fb_mobile_purchase with af_revenue 9.5 as the value to sum;
        // level_up keeps its name, and its value 3 is logged as the string "3".
        assertTrue(events.get(0), events.get(0).contains("\"_eventName\":\"fb_mobile_purchase\"") && events.get(0).contains("\"_valueToSum\":9.5"));
        assertTrue(events.get(1), events.get(1).contains("\"_eventName\":\"level_up\"") && events.get(1).contains("\"level\":\"3\""));
        // getFriendList makes a me/friends graph request for id, name and picture with a limit of
        // 500.
        assertTrue(ShadowLog.getLogsForTag("com.facebook.GraphRequestAsyncTask").stream().anyMatch(item ->
                item.msg.contains("graphPath: me/friends") && item.msg.contains("fields=id,name,picture") && item.msg.contains("limit=500")));
    }
}
