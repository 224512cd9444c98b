/*
 * Drives the engine's purchase flow against a market billing service in two ways. With no billing
 * service bound, gpPayPurchase reports failure (state 0) to native and keeps the order in
 * gphistory.dat until gpFinishPurchase removes it. While purchases are stopped, that report is
 * held until gpStartPurchase runs again. With paidStore set before start(), configure binds the
 * in-test billing stub, so the test can follow the whole paid path: a REQUEST_PURCHASE, a
 * purchase-state broadcast with signed JSON, the native report carrying the order id,
 * CONFIRM_NOTIFICATIONS, and the POST of signed data to the notify URL, which is retried only once
 * the clock moves past a minute.
 */
package com.zennobex.android.engine;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;
import com.zennobex.android.jgxcore.Consts;
import com.zennobex.android.jgxcore.JNIApp;

import host.Native;
import host.StandInServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Google Play purchases. */
public class GPPurchaseTest extends EngineTest {
    /**
     * Holds each request the stub receives, as the method name, a space and the developer payload,
     * which is empty when absent. Its size also supplies the request id that is returned.
     */
    private final List<String> marketRequests = new ArrayList<String>();
    /**
     * configure reads this flag, and the paid test sets it and then calls start(); tests that
     * leave it false run with no billing service.
     */
    private boolean paidStore = false;

    /** A Play Store that takes payments: it exists only in this test. */
    private final IMarketBillingService.Stub paidMarket = new IMarketBillingService.Stub() {
        // Answers every request with response code 0 and a request id equal to the count recorded
        // so far, so the first request gets id 1.
        public Bundle sendBillingRequest(Bundle request) {
            String method = request.getString(Consts.BILLING_REQUEST_METHOD);
            marketRequests.add(method + " " + request.getString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, ""));
            Bundle response = new Bundle();
            response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, 0);
            response.putLong(Consts.BILLING_RESPONSE_REQUEST_ID, marketRequests.size());
            // Only a purchase request carries a PendingIntent; the paid test checks that the buy
            // page was launched through getLastIntentSenderRequest.
            if ("REQUEST_PURCHASE".equals(method)) {
                response.putParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT,
                        PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), 0));
            }
            return response;
        }
    };

    @Override
    protected void configure(JNIApp app) {
        if (paidStore) {
            // Routes a bind for the billing action in the market package to paidMarket, so the
            // engine's bindService reaches this stub.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE),
                    new ComponentName(Consts.MARKET_PACKAGE, "MarketBillingService"), paidMarket);
        }
    }

    /**
     * Reads the first int of gphistory.dat, which the tests treat as the number of kept orders.
     * FileInputStream throws if the file does not exist.
     */
    private int historySize() throws Exception {
        DataInputStream in = new DataInputStream(new FileInputStream(new File(activity.getFilesDir(), "gphistory.dat")));
        int n = in.readInt();
        in.close();
        return n;
    }

    @Test
    public void withoutAPlayStoreTheOrderIsRejectedAndKeptUntilFinished() throws Exception {
        // No billing service is bound here, so the payment fails: native gets state 0, the
        // product, type inapp, the payload, the user data and an empty order id.
        app.gpStartPurchase(StandInServer.BASE + "/notify");
        app.gpPayPurchase("gem", "", "c1", "u1");
        assertEquals(1, historySize());
        assertEquals("nativeOnPurchaseDone[0, gem, inapp, c1, u1, ]", framesUntil("nativeOnPurchaseDone").toString());
        // Finishing by the payload c1 drops the kept order, and the count goes back to 0.
        app.gpFinishPurchase("c1");
        assertEquals(0, historySize());

        app.gpStopPurchase();
        // Clearing the recorded calls here makes the empty check below see only what happened
        // after the stop.
        Native.clear();
        app.gpPayPurchase("gem", "subs", "c2", "u2");
        frame();
        assertTrue("held while stopped", Native.calls("nativeOnPurchaseDone").isEmpty());
        // Starting again, even with an empty notify URL, releases the held result, again with
        // state 0.
        app.gpStartPurchase("");
        assertEquals(0, (int) (Integer) framesUntil("nativeOnPurchaseDone").arg(0));
    }

    @Test
    public void aPaidOrderReachesNativeAndItsSignedDataTheNotifyServer() throws Exception {
        // Must be set before start() so that configure binds the paid stub.
        paidStore = true;
        start();
        final AtomicInteger notifies = new AtomicInteger();
        // The first notify POST gets BUSY and every later one gets OK, so exactly one retry can be
        // observed.
        StandInServer.on("/notify", ex -> StandInServer.reply(ex, 200, notifies.incrementAndGet() == 1 ? "BUSY" : "OK"));
        app.gpStartPurchase(StandInServer.BASE + "/notify");
        app.gpPayPurchase("gem", "", "c9", "u9");
        // Runs the queued main-looper work, so the billing request is sent and the buy page is
        // launched.
        ShadowLooper.idleMainLooper();
        assertTrue(marketRequests.toString(), marketRequests.contains("REQUEST_PURCHASE c9"));
        assertNotNull("the buy page", shadowOf(activity).getLastIntentSenderRequest());

        // One order whose developerPayload c9 matches the pay call; native receives only the last
        // segment of its productId, gem, together with the orderId T-1.
        String signed = "{\"nonce\":1,\"orders\":[{\"notificationId\":\"n1\",\"orderId\":\"T-1\",\"productId\":\""
                + "com.zennobex.android.jgxcore.gem\",\"purchaseTime\":5,\"purchaseState\":0,\"developerPayload\":\"c9\"}]}";
        activity.sendBroadcast(new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED)
                .putExtra(Consts.INAPP_SIGNED_DATA, signed).putExtra(Consts.INAPP_SIGNATURE, "sig"));
        assertEquals("nativeOnPurchaseDone[1, gem, inapp, c9, u9, T-1]", framesUntil("nativeOnPurchaseDone").toString());
        // Confirming notifications sends no payload, which is why the recorded entry ends in a
        // space.
        assertTrue(marketRequests.contains("CONFIRM_NOTIFICATIONS "));

        String first = framesUntilRequest("POST /notify");
        assertTrue(first, first.contains("signature=sig") && first.contains("orderId"));
        // Up to 20 frames without advancing the clock must not produce a second POST.
        for (int i = 0; i < 20 && notifies.get() < 2; i++) {
            frame();
        }
        assertEquals("no retry before a minute", 1, notifies.get());
        // Moving Robolectric's clock 61 seconds ahead permits the retry; the real-time loop then
        // waits up to about 3 seconds (150 × 20 ms) for it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        for (int i = 0; i < 150 && notifies.get() < 2; i++) {
            Thread.sleep(20);
        }
        assertEquals("retried until OK", 2, notifies.get());
    }
}
