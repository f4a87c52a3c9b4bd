/*
 * Checks SDKHelper.share for the SystemSdk and WhatsappSdk plug-ins. AppStarter.install registers
 * apps that take text/plain, and share returns the activity started for result or null. Results
 * fed back must produce cb scripts with code 0 for RESULT_OK and -2 for a cancel or a missing
 * target. The system share builds a chooser whose first app carries the main intent and the rest
 * ride as initial intents, and images travel as content URIs.
 */
package com.raldanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.raldanex.rummy.AppActivity;
import com.raldanex.rummy.AppStarter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private AppActivity activity;

    private ShadowActivity.IntentForResult share(String json) {
        SDKHelper.share(json);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Before
    public void start() {
        activity = AppStarter.start();
    }

    @Test
    public void systemTextShareOpensChooserWithoutFacebookAndAnswersItsResult() throws Exception {
        // Of the three text apps, the Facebook package must be left out of the chooser, leaving
        // two.
        AppStarter.install("com.example.chat", "text/plain");
        AppStarter.install("com.example.mail", "text/plain");
        AppStarter.install("com.facebook.katana", "text/plain");
        // The content is empty, so the url alone becomes the shared text.
        ShadowActivity.IntentForResult started = share("{\"sdk\":\"SystemSdk\",\"cbkey\":\"k1\",\"callback\":\"cb\",\"title\":\"t\",\"content\":\"\",\"url\":\"https://example.org\",\"type\":1}");

        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent first = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Parcelable[] rest = started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals("https://example.org", first.getStringExtra(Intent.EXTRA_TEXT));
        // Two apps remain: the first rides as EXTRA_INTENT and the other as the single initial
        // intent.
        assertEquals(1, rest.length);
        assertEquals(Arrays.asList("com.example.chat", "com.example.mail"), Arrays.asList(
                first.getComponent().getPackageName(), ((Intent) rest[0]).getComponent().getPackageName()));

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        // The answer escapes its JSON, so {"code":0} appears inside the script as a quoted string.
        assertEquals(Collections.singletonList("cb(\"k1\",\"{\\\"code\\\":0}\");"), AppStarter.scripts(0));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList("cb(\"k1\",\"{\\\"code\\\":-2}\");"), AppStarter.scripts(0));
        // a result under another plug-in's request code does not reach SystemSdk
        SDKWrapper.getInstance().onActivityResult(started.requestCode + 1000, Activity.RESULT_OK, null);
        assertTrue(AppStarter.scripts(0).isEmpty());
    }

    @Test
    public void systemShareWithoutTextAppsStartsNothing() {
        // With no text app installed there is nothing to offer, so no chooser starts and no answer
        // comes.
        assertNull(share("{\"sdk\":\"SystemSdk\",\"cbkey\":\"k1\",\"callback\":\"cb\",\"content\":\"hi\",\"type\":1}"));
        assertTrue(AppStarter.scripts(0).isEmpty());
    }

    @Test
    public void systemImageShareGoesThroughFileProvider() throws Exception {
        File pic = new File(activity.getFilesDir(), "shot.png");
        // An empty file in the app's files directory is enough, since only its path is shared.
        new FileOutputStream(pic).close();
        ShadowActivity.IntentForResult started = share("{\"sdk\":\"SystemSdk\",\"cbkey\":\"k2\",\"callback\":\"cb\",\"content\":\"win\",\"url\":\"u\",\"type\":3,\"pic\":\"" + pic + "\"}");

        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // The file is shared as a FileProvider content URI ending in files/shot.png, not as a file
        // path.
        assertEquals(Uri.parse("content://kONM.jztRk.xGvPm.fileprovider/files/shot.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Here content and url are joined by a newline, giving win\nu.
        assertEquals("win\nu", send.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(Collections.singletonList("cb(\"k2\",\"{\\\"code\\\":0}\");"), AppStarter.scripts(0));
    }

    @Test
    public void whatsappShareTargetsWhatsappOrAnswersMinusTwo() throws Exception {
        File pic = new File(activity.getFilesDir(), "shot.png");
        new FileOutputStream(pic).close();
        // With WhatsApp not installed, nothing starts and the request is answered -2 at once.
        assertNull(share("{\"sdk\":\"WhatsappSdk\",\"cbkey\":\"k3\",\"callback\":\"cb\",\"type\":2,\"pic\":\"" + pic + "\"}"));
        assertEquals(Collections.singletonList("cb(\"k3\",\"{\\\"code\\\":-2}\");"), AppStarter.scripts(0));

        AppStarter.install("com.example.chat", "text/plain");
        AppStarter.install("com.whatsapp", "text/plain");
        ShadowActivity.IntentForResult started = share("{\"sdk\":\"WhatsappSdk\",\"cbkey\":\"k4\",\"callback\":\"cb\",\"content\":\"hi\",\"type\":1}");
        // The intent names WhatsApp's ShareActivity directly, so the chat app that is also
        // installed is never offered.
        assertEquals(new ComponentName("com.whatsapp", "com.whatsapp.ShareActivity"), started.intent.getComponent());
        assertEquals("hi", started.intent.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(Collections.singletonList("cb(\"k4\",\"{\\\"code\\\":0}\");"), AppStarter.scripts(0));
    }
}
