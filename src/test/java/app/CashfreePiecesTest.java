/*
 * Robolectric tests of Cashfree SDK pieces. A local HttpServer serves fixed answers to
 * RetryingFetchTask, whose success and error listeners append to the shared answers list in order,
 * and a closed port drives the retry path. The remaining tests check CFServiceConfig and the
 * order-type table, the Google Pay readiness listener, and UPI app selection with the bottom
 * sheet's dismiss and cancel listeners.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.cashfree.pg.data.local.data_source.SDKPreferenceStore;
import com.cashfree.pg.data.remote.CFExecutorService;
import com.cashfree.pg.ui.gpay.GooglePayActivity;
import com.cashfree.pg.ui.upi.CFUPIPaymentActivity;
import com.google.android.gms.tasks.Tasks;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.rest.config.CFServiceConfig;
import app.rest.config.OrderTypeSwitchMap;
import app.rest.fetch.RetryingFetchTask;
import app.ui.gpay.GooglePayCompleteListener;
import app.ui.upi.UpiAppSelectListener;
import app.ui.upi.UpiCancelListener;
import app.ui.upi.UpiDismissListener;

@RunWith(RobolectricTestRunner.class)
public class CashfreePiecesTest {
    /**
     * Each test gets a fresh list, since JUnit builds a new instance per test; entries read
     * "success <body>" or "error <error>".
     */
    private final List<String> answers = new ArrayList<>();

    /** Runs the fetch on an executor as the SDK does; answers reach the listeners only on the main looper. */
    private void fetch(String url) throws Exception {
        int before = answers.size();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // get blocks until the task's run returns and rethrows, wrapped, any exception it threw.
        executor.submit(new RetryingFetchTask(new CFServiceConfig().getCFExecutor(), url,
                body -> answers.add("success " + body), error -> answers.add("error " + error))).get();
        executor.shutdown();
        // Nothing may have arrived yet: the listeners are only reached once the main looper is
        // idled below.
        assertEquals(before, answers.size());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fetchAnswersByStatusCode() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The /ok body spans lines; the expected success answer has them joined with no
            // newlines, {"a":1,"b":2}.
            byte[] body = (path.equals("/ok") ? "{\"a\":1,\n\"b\":2}\n" : path.equals("/later") ? "queued" : "no order").getBytes();
            // Only 200 counts as success: 202 and 404 both end in an error carrying the body.
            exchange.sendResponseHeaders(path.equals("/ok") ? 200 : path.equals("/later") ? 202 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            fetch(base + "/ok");
            fetch(base + "/later");
            // Any path other than /ok and /later, such as /orders/9, gets 404 with the text no
            // order.
            fetch(base + "/orders/9");
        } finally {
            server.stop(0);
        }
        assertEquals(Arrays.asList("success {\"a\":1,\"b\":2}", "error queued", "error no order"), answers);
    }

    @Test
    public void refusedFetchIsTriedFiveTimesThenReportsTheException() throws Exception {
        int port;
        // The socket is closed right away, so nothing listens on the port and every connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        long begin = System.currentTimeMillis();
        fetch("http://127.0.0.1:" + port + "/");
        // The retries must take at least 8 seconds in total, log four exceptions under CFRestImpl
        // and end in a single error answer carrying the ConnectException.
        assertTrue(System.currentTimeMillis() - begin >= 8000);
        assertEquals(4, ShadowLog.getLogsForTag("CFRestImpl").stream().filter(i -> i.msg.startsWith("Exception occurred")).count());
        assertEquals(1, answers.size());
        assertTrue(answers.get(0), answers.get(0).startsWith("error java.net.ConnectException"));
    }

    @Test
    public void configAndOrderTypeTable() {
        CFServiceConfig config = new CFServiceConfig();
        // Repeated calls return the same object, which is the CFExecutorService singleton.
        assertSame(config.getCFExecutor(), config.getCFExecutor());
        assertSame(CFExecutorService.getInstance(), config.getCFExecutor());
        assertEquals("https://test.cashfree.com/", config.getBaseUrl("TEST"));
        // Only the exact string TEST selects the test base URL; lower case and null both get the
        // www one.
        assertEquals("https://www.cashfree.com/", config.getBaseUrl("test"));
        assertEquals("https://www.cashfree.com/", config.getBaseUrl(null));
        // The table's values are pinned in this order.
        assertArrayEquals(new int[]{3, 4, 2, 1}, OrderTypeSwitchMap.CASE_LABELS);
    }

    @Test
    public void googlePayReadinessDecidesBetweenOrderAndFailure() {
        GooglePayActivity ready = Robolectric.buildActivity(GooglePayActivity.class).setup().get();
        // Tasks.forResult gives an already completed task, so onComplete can be called directly.
        new GooglePayCompleteListener(ready).onComplete(Tasks.forResult(true));
        // A true readiness starts an intent for GPAY_PACKAGE with orderType GPAY.
        Intent gpay = shadowOf(ready).getNextStartedActivity();
        assertEquals(GooglePayActivity.GPAY_PACKAGE, gpay.getPackage());
        assertEquals("GPAY", gpay.getStringExtra("orderType"));

        GooglePayActivity notReady = Robolectric.buildActivity(GooglePayActivity.class).setup().get();
        // False leaves a result whose txMsg explains that Google Pay is missing or not set up.
        new GooglePayCompleteListener(notReady).onComplete(Tasks.forResult(false));
        assertEquals("Either you don't have gpay app or it has not been configure with your bank",
                shadowOf(notReady).getResultIntent().getStringExtra("txMsg"));

        GooglePayActivity failed = Robolectric.buildActivity(GooglePayActivity.class).setup().get();
        // A failed task gives the generic message and the activity finishes.
        new GooglePayCompleteListener(failed).onComplete(Tasks.forException(new IllegalStateException("no")));
        assertEquals("Unknown Error Occurred.", shadowOf(failed).getResultIntent().getStringExtra("txMsg"));
        assertTrue(failed.isFinishing());
    }

    /**
     * Builds a ResolveInfo whose package, label and activity name all come from pkg; setting
     * nonLocalizedLabel gives a label without string resources.
     */
    private static ResolveInfo upiApp(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".PayActivity";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        info.activityInfo.applicationInfo.nonLocalizedLabel = pkg;
        return info;
    }

    @Test
    public void pickedUpiAppGetsThePayLinkAndSheetListenersFollowTheFlag() {
        // The order's id, amount and currency become the tr, am and cu parameters of the UPI pay
        // link checked below.
        Intent order = new Intent().putExtra("orderId", "o1").putExtra("orderAmount", "10").putExtra("orderCurrency", "INR");
        CFUPIPaymentActivity page = Robolectric.buildActivity(CFUPIPaymentActivity.class, order).create().get();
        // The dismiss listener is set before show, so closing the sheet on selection runs it.
        page.bottomSheetDialog.setOnDismissListener(new UpiDismissListener(page));
        page.bottomSheetDialog.show();

        // Position 1 picks the second entry, so every check below expects com.upi.two.
        new UpiAppSelectListener(page, Arrays.asList(upiApp("com.upi.one"), upiApp("com.upi.two"))).onItemClick(null, null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The pay intent targets the picked app's own activity and is started for result with
        // request code 1.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals("upi://pay?tr=o1&am=10&cu=INR", started.intent.getDataString());
        assertEquals("com.upi.two.PayActivity", started.intent.getComponent().getClassName());
        assertEquals("com.upi.two", page.orderDetails.get("selectedApp"));
        // The choice is recorded in the order details, in the SDK preferences and, as a
        // REDIRECT_OUTSIDE_THE_APP event, in the payment log.
        assertEquals("com.upi.two", ((SDKPreferenceStore) page.preferencesRepository.dataSource).sdkPrefs.get("selectedApp"));
        assertTrue(page.paymentEventLog.events.get(0).startsWith("REDIRECT_OUTSIDE_THE_APP"));
        assertFalse(page.bottomSheetDialog.isShowing());
        // the sheet closed while the UPI app pays: only the flag is cleared
        assertFalse(page.isPaymentInProgress);
        assertFalse(page.isFinishing());

        // Set by hand so the first cancel meets a payment in progress.
        page.isPaymentInProgress = true;
        new UpiCancelListener(page).onCancel(page.bottomSheetDialog);
        assertFalse(page.isPaymentInProgress);
        // That first cancel only clears the flag and sets no result; the second, with the flag
        // already false, sets CANCELLED and finishes.
        assertNull(shadowOf(page).getResultIntent());
        new UpiCancelListener(page).onCancel(page.bottomSheetDialog);
        assertEquals("CANCELLED", shadowOf(page).getResultIntent().getStringExtra("txStatus"));
        assertTrue(page.isFinishing());
    }
}
