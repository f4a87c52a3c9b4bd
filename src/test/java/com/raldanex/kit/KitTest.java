/*
 * Robolectric tests of kit helpers, each driven through an activity started by AppStarter, with
 * AppStarter.scripts(0) giving the script calls that were made for comparison against the expected
 * ones. They cover the log dump and its zip, network change callbacks, the OpenUDID_service
 * binder, the date and time pickers, and ZipHelper.
 */
package com.raldanex.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Parcel;

import com.raldanex.rummy.AppActivity;
import com.raldanex.rummy.AppStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class KitTest {
    @Test
    public void logDumperWritesThisProcessLogAndZipKeepsTheNewestFiles() throws Exception {
        AppActivity activity = AppStarter.start();
        File logDir = new File(activity.getFilesDir(), "log");
        // The pid is padded to five places inside parentheses, matching dumped lines like
        // D/LogcatHelper(  123): init.
        String pid = "(" + String.format("%5d", ProcessHandle.current().pid()) + ")";
        String dumped = "";
        // The dump is written while the test goes on, so the first file in log is re-read every
        // 100 ms, up to 50 times, about 5 seconds.
        for (int i = 0; i < 50 && !dumped.contains("D/LogcatHelper" + pid + ": init"); i++) {
            Thread.sleep(100);
            File[] files = logDir.listFiles();
            dumped = files.length == 0 ? "" : new String(Files.readAllBytes(files[0].toPath()));
        }
        assertTrue(dumped, dumped.contains("D/LogcatHelper" + pid + ": init"));
        // Stopped so the dumper adds nothing more to the folder before the old files are placed.
        LogcatHelper.getInstance(activity).stop();

        // Three empty files with times 1000, 2000 and 3000 ms: the higher the age number, the
        // newer the file.
        for (int age = 1; age <= 3; age++) {
            File old = new File(logDir, age + ".log");
            old.createNewFile();
            old.setLastModified(age * 1000L);
        }
        // With num 2 only the two newest files survive, the fresh dump and 3.log, so 1.log and
        // 2.log are removed and left out of the zip.
        AppActivity.getLogZipFile("{\"callback\":\"cb\",\"cbkey\":\"k\",\"num\":2}");
        File zip = new File(activity.getFilesDir(), "log.zip");
        // Slashes in the path appear as \/ because JSONObject escapes them when writing text.
        assertEquals(Collections.singletonList(AppStarter.answer("{\"filepath\":\"" + zip.getPath().replace("/", "\\/") + "\"}")), AppStarter.scripts(0));
        List<String> kept = new ArrayList<>(Arrays.asList(logDir.list()));
        assertEquals(2, kept.size());
        assertTrue(kept.contains("3.log"));
        try (ZipFile file = new ZipFile(zip)) {
            assertTrue(file.getEntry("log/3.log") != null && file.getEntry("log/1.log") == null);
        }
    }

    @Test
    public void networkChangesReachTheScriptWhileResumed() {
        ActivityController<AppActivity> controller = AppStarter.start(null);
        ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The emulated active network reads as MOBILE until it is replaced; with none, the status
        // is NONE.
        assertEquals("MOBILE", NetworkStatusHelper.getStatus());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("NONE", NetworkStatusHelper.getStatus());

        NetworkStatusHelper.register("{\"callback\":\"cb\",\"cbkey\":\"k\"}");
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // After register, a broadcast with a connected WIFI network makes exactly one call, with
        // {"type":"WIFI"}.
        controller.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(Collections.singletonList(AppStarter.answer("{\"type\":\"WIFI\"}")), AppStarter.scripts(0));

        // Once paused the same broadcast reaches no script, as AppActivity.onPause calls
        // NetworkStatusHelper.onPause.
        controller.pause();
        controller.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppStarter.scripts(0).isEmpty());
    }

    @Test
    public void openUdidServiceEchoesAndAnswersTheStoredId() throws Exception {
        OpenUDID_service service = Robolectric.buildService(OpenUDID_service.class).create().get();
        IBinder binder = service.onBind(new Intent("org.OpenUDID.GETUDID"));
        // First with nothing stored, then with udid-1 in openudid_prefs under openudid; the reply
        // echoes 42 and then the stored id, null the first time.
        for (String stored : new String[]{null, "udid-1"}) {
            if (stored != null) {
                service.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE).edit().putString("openudid", stored).commit();
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            data.writeInt(42);
            // Rewound so the service reads the int from the start; the reply is rewound the same
            // way before reading.
            data.setDataPosition(0);
            binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.setDataPosition(0);
            assertEquals(42, reply.readInt());
            assertEquals(stored, reply.readString());
        }
    }

    @Test
    public void pickersAnswerSecondsOrZero() {
        AppStarter.start();
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.MARCH, 14, 18, 30, 5);
        // The timestamp is in milliseconds; theme is passed through as it is.
        String args = "{\"cbkey\":\"k\",\"callback\":\"cb\",\"theme\":3,\"timestamp\":" + day.getTimeInMillis() + "}";

        AppActivity.showDataPickerDialog(args);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(14, date.getDatePicker().getDayOfMonth());
        // Confirming the date answers the day's local midnight in whole seconds, as a string.
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        day.set(2026, Calendar.MARCH, 14, 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        assertEquals(Collections.singletonList("cb(\"k\",\"" + day.getTimeInMillis() / 1000 + "\");"), AppStarter.scripts(0));

        AppActivity.showTimePickerDialog(args);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time is changed to 7:45 before confirming; the answer keeps the day and has zero
        // seconds.
        time.updateTime(7, 45);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        day.set(2026, Calendar.MARCH, 14, 7, 45, 0);
        assertEquals(Collections.singletonList("cb(\"k\",\"" + day.getTimeInMillis() / 1000 + "\");"), AppStarter.scripts(0));

        AppActivity.showTimePickerDialog(args);
        // Cancelling either picker answers "0".
        ShadowDialog.getLatestDialog().cancel();
        AppActivity.showDataPickerDialog(args);
        ShadowDialog.getLatestDialog().cancel();
        assertEquals(Arrays.asList("cb(\"k\",\"0\");", "cb(\"k\",\"0\");"), AppStarter.scripts(0));

        int shown = ShadowDialog.getShownDialogs().size();
        // Without cbkey or without callback no dialog is shown at all.
        AppActivity.showDataPickerDialog("{\"callback\":\"cb\"}");
        AppActivity.showTimePickerDialog("{\"cbkey\":\"k\"}");
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void zipFolderNamesEntriesUnderTheFolder() throws Exception {
        File root = Files.createTempDirectory("zip").toFile();
        File game = new File(root, "game");
        new File(game, "sub").mkdirs();
        new File(game, "empty").mkdirs();
        Files.write(new File(game, "a.txt").toPath(), "alpha".getBytes());
        Files.write(new File(game, "sub/b.txt").toPath(), "beta".getBytes());
        File zip = new File(root, "game.zip");
        // Entries are named under the folder's own name, and an empty folder gets an entry ending
        // in a slash.
        ZipHelper.ZipFolder(game, zip);
        // each file read is closed again
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath(), fd.getCanonicalPath().startsWith(game.getCanonicalPath()));
        }
        try (ZipFile file = new ZipFile(zip)) {
            List<String> names = new ArrayList<>();
            for (ZipEntry entry : Collections.list(file.entries())) {
                names.add(entry.getName());
            }
            // Sorted because only the set of names is checked, not their order.
            Collections.sort(names);
            assertEquals(Arrays.asList("game/a.txt", "game/empty/", "game/sub/b.txt"), names);
            assertEquals("beta", new String(file.getInputStream(file.getEntry("game/sub/b.txt")).readAllBytes()));
        }
    }
}
