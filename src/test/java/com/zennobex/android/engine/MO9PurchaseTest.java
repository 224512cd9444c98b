/*
 * Tests MO9Purchase and JSONHttpRequest. payPurchase sends an order request (model=1) to the
 * PayURL route and then starts the MktPayment screen with request code 100. The activity's
 * onActivityResult passes the outcome back: a plugin success leads to status polls (model=2) until
 * the server reports status 1, and a cancel reports state 0 straight away. Orders reported as
 * failed are kept across restarts and reported again until finishPurchase. An order reply that is
 * not a JSON object fails the payment with a toast, and the plugin is never started.
 */
package com.zennobex.android.engine;

import android.app.Activity;

import com.mokredit.payment.MktPayment;
import com.zennobex.android.jgxcore.JNIApp;
import com.zennobex.android.jgxcore.JSONHttpRequest;
import com.zennobex.android.jgxcore.JSONHttpRequestListener;
import com.zennobex.android.jgxcore.JSONHttpRequestStub;
import com.zennobex.android.jgxcore.MO9Purchase;

import host.Native;
import host.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MO9 purchases. */
public class MO9PurchaseTest extends EngineTest {

    @Override
    protected void configure(JNIApp app) {
        // Every order request and status poll goes to this one route.
        app.setProperty("MO9Purchase.PayURL", StandInServer.BASE + "/pay/mo9");
    }

    /** Pays and returns the plugin's request, as the plugin screen is started. */
    private ShadowActivity.IntentForResult pay(MO9Purchase mo9) {
        // Runs frames for up to 10 seconds until an activity is started for result, and fails the
        // test if none is.
        mo9.payPurchase("item1", "1.00", "Gem", "desc", "en", "USD", "base", "uid", "ch", "http://cb", "ud");
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            frame();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                return started;
            }
        }
        throw new AssertionError("no plugin");
    }

    @Test
    public void aCancelledPluginReportsFailureAndTheOrderIsKept() {
        MO9Purchase mo9 = (MO9Purchase) app.getMO9Purchase();
        mo9.startPurchase(1, 3);
        ShadowActivity.IntentForResult plugin = pay(mo9);
        assertEquals(MktPayment.class.getName(), plugin.intent.getComponent().getClassName());
        assertEquals(100, plugin.requestCode);
        // The order request is sent with model=1, and its form carries the item id.
        assertTrue(framesUntilRequest("model=1").contains("itemid=item1"));

        // Under Robolectric, creating the plugin screen with this intent finishes it at once. Its
        // result code and intent are then handed back to the engine's activity.
        Activity screen = Robolectric.buildActivity(MktPayment.class, plugin.intent).create().get();
        assertTrue(screen.isFinishing());
        activity.onActivityResult(100, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Native.Call done = framesUntil("nativeOnPurchaseDone");
        // Reported as state 0, with the item id, a generated order id starting with MO9, and the
        // user data ud.
        assertEquals(0, done.arg(0));
        assertEquals("item1", done.arg(1));
        String orderId = (String) done.arg(2);
        assertTrue(orderId.startsWith("MO9"));
        assertEquals("ud", done.arg(3));

        // After tearing down and starting again, the saved order is reported as soon as purchases
        // start.
        controller.pause().stop().destroy();
        Native.clear();
        start();
        ((MO9Purchase) app.getMO9Purchase()).startPurchase(1, 3);
        assertEquals("the saved order is reported again", orderId, framesUntil("nativeOnPurchaseDone").arg(2));
        ((MO9Purchase) app.getMO9Purchase()).finishPurchase(orderId);
        controller.pause().stop().destroy();
        Native.clear();
        start();
        ((MO9Purchase) app.getMO9Purchase()).startPurchase(1, 3);
        frame();
        frame();
        assertTrue(Native.calls("nativeOnPurchaseDone").isEmpty());
    }

    @Test
    public void anOrderReplyThatIsNotAnObjectIsANetworkError() {
        // A JSON array instead of an object gives state 0, the asserted toast and no plugin start.
        StandInServer.on("/pay/mo9", ex -> StandInServer.reply(ex, 200, "[\"gid\"]"));
        MO9Purchase mo9 = (MO9Purchase) app.getMO9Purchase();
        mo9.startPurchase(1, 3);
        mo9.payPurchase("item1", "1.00", "Gem", "desc", "en", "USD", "base", "uid", "ch", "http://cb", "ud");
        assertEquals(0, framesUntil("nativeOnPurchaseDone").arg(0));
        assertEquals("网络错误，请重试。", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void aPluginSuccessIsCheckedWithTheServer() {
        MO9Purchase mo9 = (MO9Purchase) app.getMO9Purchase();
        mo9.startPurchase(1, 3);
        pay(mo9);
        // An OK from the plugin does not report success directly; instead the order is polled with
        // model=2.
        activity.onActivityResult(100, MO9Purchase.ACTIVITY_RESULT_CODE_OK, null);
        String poll = framesUntilRequest("model=2");
        Native.clear();
        frame();
        assertTrue("pending on the stand-in", Native.calls("nativeOnPurchaseDone").isEmpty());

        // The poll line is the method, a space, the path, a space and the body. Searching from
        // index 5 skips "POST " and finds the space before the body, whose payIds parameter is the
        // order id.
        final String orderId = StandInServer.params(poll.substring(poll.indexOf(' ', 5) + 1)).get("payIds");
        StandInServer.on("/pay/mo9", ex -> StandInServer.reply(ex, 200, "[{\"payId\":\"" + orderId + "\",\"status\":1}]"));
        Native.Call done = framesUntil("nativeOnPurchaseDone");
        assertEquals(1, done.arg(0));
        assertEquals(orderId, done.arg(2));
    }

    @Test
    public void severalWorkersServeRequestsAtOnce() {
        // Each handler replies once both requests have reached the server, or after 3 seconds.
        final CountDownLatch both = new CountDownLatch(2);
        StandInServer.on("/api/json", ex -> {
            both.countDown();
            both.await(3, TimeUnit.SECONDS);
            StandInServer.reply(ex, 200, "{\"ok\":1}");
        });
        final List<Object> results = new ArrayList<Object>();
        JSONHttpRequestListener listener = new JSONHttpRequestListener() {
            public void OnJSONRequestDone(JSONHttpRequestStub stub) { results.add(stub.mJSONObject.toString()); }
            public void OnJSONRequestError(JSONHttpRequestStub stub, int error) { results.add(error); }
            public void OnJSONRequestCancel(JSONHttpRequestStub stub) { }
        };
        // Both requests are sent before any frame runs, and their outcomes are collected through
        // the listener as either the parsed object or the error code.
        JSONHttpRequest http = new JSONHttpRequest(activity, 2);
        http.request(StandInServer.BASE + "/api/json", null, listener, null);
        http.request(StandInServer.BASE + "/api/json", null, listener, null);
        long end = System.currentTimeMillis() + 10000;
        while (results.size() < 2 && System.currentTimeMillis() < end) {
            frame();
        }
        http.close();
        assertEquals("[{\"ok\":1}, {\"ok\":1}]", results.toString());
    }
}
