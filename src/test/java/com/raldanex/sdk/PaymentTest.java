/*
 * Checks the Cashfree and Paytm payment plug-ins from SDKHelper.pay to the script that answers it.
 * Cashfree orders go to a payment page whose result is fed back to the activity. Paytm is checked
 * through its checkout, driven by TransactionManager.respCode, and through results given straight
 * to SDKWrapper.onActivityResult. CFPaymentService.txStatus and TransactionManager.respCode are
 * static and shared by all tests, so a test sets them where it needs a paid order and unpaid
 * resets them afterwards. answer reads each reply from the cb script after its 1 s delay.
 */
package com.raldanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.cashfree.pg.CFPaymentService;
import com.cashfree.pg.ui.upi.CFUPIPaymentActivity;
import com.paytm.pgsdk.TransactionManager;
import com.raldanex.rummy.AppActivity;
import com.raldanex.rummy.AppStarter;
import com.raldanex.sdk.impl.PaytmV1Sdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * The order reaches the page as orderId o1, and an empty phone value is reported as
     * customerPhone missing, so these request keys are renamed on the way to the page.
     */
    private static final String CASHFREE = "{\"sdk\":\"CashfreeSdk\",\"cbkey\":\"k\",\"callback\":\"cb\",\"amount\":\"10.00\",\"orderid\":\"o1\",\"mid\":\"app1\","
            + "\"txnToken\":\"tok\",\"phone\":\"9999999999\",\"email\":\"a@b.c\",\"name\":\"Ann\",\"title\":\"Chips\",\"notifyUrl\":\"https://example.org/n\"}";
    private static final String PAYTM = "{\"sdk\":\"PaytmV1Sdk\",\"cbkey\":\"k\",\"callback\":\"cb\",\"amount\":\"10.00\",\"orderid\":\"o2\",\"mid\":\"m1\","
            + "\"txnToken\":\"tok\",\"callbackUrl\":\"https://example.org/cb\"}";

    private AppActivity activity;

    @Before
    public void start() {
        activity = AppStarter.start();
    }

    /**
     * Resets the shared static answers to unpaid, so a test that set SUCCESS or "01" cannot make a
     * later test's default case pay.
     */
    @After
    public void unpaid() {
        CFPaymentService.txStatus = "FAILED";
        TransactionManager.respCode = "227";
    }

    /** The script's answer to the one call it got, after the plug-in's 1 s delay. */
    private JSONObject answer() throws Exception {
        // The answer must not exist at 999 and must be the only script at the next 1, which pins
        // it to the 1 s delay; an answer that comes early or twice fails here.
        assertTrue(AppStarter.scripts(999).isEmpty());
        List<String> scripts = AppStarter.scripts(1);
        assertEquals(1, scripts.size());
        String script = scripts.get(0);
        assertTrue(script, script.startsWith("cb(\"k\",\""));
        // For cb("k","{\"code\":0}"); dropping the 3 characters of cb( and the 2 of ); leaves
        // "k","{\"code\":0}". Read as a JSON array, its second element unescapes to {"code":0},
        // which is then parsed.
        return new JSONObject((String) new org.json.JSONArray("[" + script.substring(3, script.length() - 2) + "]").get(1));
    }

    /** The stand-in payment page, shown as the device would show it, answers the activity. */
    private ShadowActivity.IntentForResult payCashfree(String order) {
        SDKHelper.pay(order);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A null start means the order was rejected before any page was opened.
        if (started != null) {
            // setup runs the page through its lifecycle so it sets its result from txStatus before
            // that result is handed back under the original request.
            ShadowActivity page = shadowOf(Robolectric.buildActivity(CFUPIPaymentActivity.class, started.intent).setup().get());
            shadowOf(activity).receiveResult(started.intent, page.getResultCode(), page.getResultIntent());
        }
        return started;
    }

    @Test
    public void cashfreeOrderReachesThePageAndItsAnswerTheScript() throws Exception {
        ShadowActivity.IntentForResult started = payCashfree(CASHFREE);
        assertEquals(CFPaymentService.REQ_CODE, started.requestCode);
        assertEquals("o1", started.intent.getStringExtra("orderId"));
        // INR is not in the order, so the plug-in supplies the currency itself.
        assertEquals("INR", started.intent.getStringExtra("orderCurrency"));
        // With txStatus still at FAILED, the answer is code -1.
        assertEquals(-1, answer().getInt("code"));

        CFPaymentService.txStatus = "SUCCESS";
        payCashfree(CASHFREE);
        JSONObject paid = answer();
        assertEquals(0, paid.getInt("code"));
        assertEquals("10.00", paid.getJSONObject("data").getString("orderAmount"));
    }

    @Test
    public void cashfreeRejectsAnIncompleteOrder() throws Exception {
        // Renaming the phone key makes the plug-in reject the order itself: it shows only a toast,
        // and no answer comes even 2 s later.
        assertNull(payCashfree(CASHFREE.replace("\"phone\"", "\"mobile\"")));
        assertEquals("Invalid order", ShadowToast.getTextOfLatestToast());
        assertTrue(AppStarter.scripts(2000).isEmpty());

        // An empty phone passes the plug-in but not CFPaymentService.doPayment, whose
        // IllegalArgumentException message comes back as err with code -1.
        assertNull(payCashfree(CASHFREE.replace("\"9999999999\"", "\"\"")));
        JSONObject answer = answer();
        assertEquals(-1, answer.getInt("code"));
        assertEquals("customerPhone is missing", answer.getString("err"));
    }

    @Test
    public void cashfreeStatusesMapToCodes() throws Exception {
        SDKHelper.pay(CASHFREE);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        String[] statuses = {"SUCCESS", "PENDING", "FLAGGED", "CANCELLED", "FAILED"};
        // PENDING and FLAGGED both map to 1, CANCELLED to -2 and FAILED to -1; each status is fed
        // to the same started request in turn.
        int[] codes = {0, 1, 1, -2, -1};
        for (int i = 0; i < statuses.length; i++) {
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("txStatus", statuses[i]));
            assertEquals(statuses[i], codes[i], answer().getInt("code"));
        }
        // A cancelled page with no data is answered with an empty object, not a code.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("{}", answer().toString());
    }

    @Test
    public void paytmCheckoutAnswersThroughTheCallback() throws Exception {
        // With respCode at its reset value 227, the checkout answers -1 with "Payment not made".
        SDKHelper.pay(PAYTM);
        JSONObject unpaid = answer();
        assertEquals(-1, unpaid.getInt("code"));
        assertEquals("Payment not made", unpaid.getString("err"));

        TransactionManager.respCode = "01";
        SDKHelper.pay(PAYTM);
        JSONObject paid = answer();
        assertEquals(0, paid.getInt("code"));
        // A paid answer carries the response as data, so ORDERID o2 comes from the order.
        assertEquals("o2", paid.getJSONObject("data").getString("ORDERID"));

        TransactionManager.respCode = "141";
        SDKHelper.pay(PAYTM);
        assertEquals(-2, answer().getInt("code"));

        // With no active network, the checkout answers an error instead of starting.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SDKHelper.pay(PAYTM);
        assertEquals("Network not available", answer().getString("err"));

        // Without callbackUrl the order is refused with a toast and never answered.
        SDKHelper.pay(PAYTM.replace("callbackUrl", "url"));
        assertEquals("Order Parameters Error", ShadowToast.getTextOfLatestToast());
        assertTrue(AppStarter.scripts(2000).isEmpty());
    }

    @Test
    public void paytmAppResultsMapToCodes() throws Exception {
        // mRequestCode is a private static field, read through reflection with getInt(null), so
        // results can be sent under the plug-in's own code.
        Field code = PaytmV1Sdk.class.getDeclaredField("mRequestCode");
        code.setAccessible(true);
        int requestCode = code.getInt(null);
        SDKHelper.pay(PAYTM);
        // Drains the checkout's own answer so that each loop round sees only the answer to its
        // result.
        answer();
        // RESPCODE "01" pays and returns the whole response as data, 141 cancels, 227 fails with
        // RESPMSG as err, and an empty response fails with a fixed message. Since 141 and 227 are
        // numbers here, the code must match whether it arrives as a string or a number.
        String[] responses = {"{\"RESPCODE\":\"01\",\"ORDERID\":\"o2\"}", "{\"RESPCODE\":141}", "{\"RESPCODE\":227,\"RESPMSG\":\"Declined\"}", "{}"};
        String[] expected = {"{\"code\":0,\"data\":{\"RESPCODE\":\"01\",\"ORDERID\":\"o2\"}}", "{\"code\":-2,\"err\":\"Transaction cancelled\"}",
                "{\"code\":-1,\"err\":\"Declined\"}", "{\"code\":-1,\"err\":\"Transaction Failure\"}"};
        for (int i = 0; i < responses.length; i++) {
            SDKWrapper.getInstance().onActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra("response", responses[i]));
            assertEquals(expected[i], answer().toString());
        }
        // A cancelled result with no data answers -2.
        SDKWrapper.getInstance().onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(-2, answer().getInt("code"));
    }
}
