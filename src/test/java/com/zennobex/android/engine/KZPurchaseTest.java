/*
 * Tests the KZ purchase flow: the order request, the signed pay page posted into a WebView, status
 * polling and the confirm call, each against a StandInServer route set in configure.
 * PostingWebView keeps the URL and body that the engine posts, and the test reads the pay form
 * from there. pay() starts a payment and runs frames until the page is posted or an alert that is
 * not a progress dialog shows. The tests then close the page with Back, read the order history
 * file, and control what polling reports by changing the reply of the status route.
 */
package com.zennobex.android.engine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.zennobex.android.jgxcore.JNIApp;

import host.Native;
import host.StandInServer;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** KZ purchases. */
@Config(shadows = KZPurchaseTest.PostingWebView.class)
public class KZPurchaseTest extends EngineTest {

    /** Keeps what the pay page is posted, which Robolectric's WebView drops. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * These fields are static so the test can read what the shadow instance stored; pay()
         * resets postedUrl before each payment.
         */
        static String postedUrl;
        static String postedBody;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            // The post data is decoded with the platform default charset.
            postedBody = new String(postData);
        }
    }

    @Override
    protected void configure(JNIApp app) {
        String base = StandInServer.BASE;
        // Points every endpoint of the flow at StandInServer and sets the key that the sign value
        // is built with.
        app.setProperty("KZPURCHASE_REQUESTORDER_URL", base + "/pay/getPayid");
        app.setProperty("KZPURCHASE_GETORDERSSTATUS_URL", base + "/pay/queryOrdersStatus");
        app.setProperty("KZPURCHASE_CONFIRMORDER_URL", base + "/pay/payComplete");
        app.setProperty("KZPURCHASE_WEBSERVICE_URL", base + "/m/pay.do");
        app.setProperty("KZPURCHASE_KEY", "k3key");
    }

    private void pay() {
        PostingWebView.postedUrl = null;
        // The price 6 passed here shows up as 6.00 in the form, in the sign value and in the
        // native result.
        app.KZPayPurchase("g1", "a1", "s1", "acc", "role", "6", "memo", "http://cb", "ch", "ud", "pt");
        long end = System.currentTimeMillis() + 10000;
        // Stops at the first of three things: a posted page, any alert dialog that is not a
        // ProgressDialog, such as an error or retry prompt, or 10 seconds of wall time.
        while (PostingWebView.postedUrl == null && !(ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog))
                && System.currentTimeMillis() < end) {
            frame();
        }
    }

    private void back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Sends both a down and an up, as one press of the key would.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void theSignedPayPageIsPostedAndAPaidOrderReachesNative() throws Exception {
        app.KZStartPurchase(1, 5);
        pay();
        assertEquals(StandInServer.BASE + "/m/pay.do", PostingWebView.postedUrl);
        Map<String, String> form = StandInServer.params(PostingWebView.postedBody);
        String payId = form.get("payId");
        // Rebuilds the sign value: payId, g1, imei, price, paytime, memo and the key joined
        // together, hashed with MD5, and written as 32 lowercase hex digits with leading zeros
        // kept.
        String sign = String.format("%s%s%s%s%s%s%s", payId, "g1", form.get("imei"), "6.00", form.get("paytime"), "memo", "k3key");
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(sign.getBytes("UTF-8"))));
        assertEquals(md5, form.get("sign"));
        assertEquals("6.00", form.get("payprice"));

        // DialogTest.find looks for a WebView inside mMainLayout; the pay page stays attached
        // there until Back closes it.
        assertTrue(DialogTest.find(app.mMainLayout, WebView.class, 0) != null);
        back();
        assertNull("back closes the page", DialogTest.find(app.mMainLayout, WebView.class, 0));
        // The first int of kzpurchasehistory.dat is 1 once the order has been kept.
        DataInputStream history = new DataInputStream(new FileInputStream(new File(activity.getFilesDir(), "kzpurchasehistory.dat")));
        assertEquals(1, history.readInt());
        history.close();
        // Waits until the status query for this payId has been sent. The default route does not
        // report it paid, so no result reaches native.
        framesUntilRequest("payIds=" + payId);
        Native.clear();
        frame();
        assertTrue("the stand-in never reports paid", Native.calls("nativeOnPurchaseDone").isEmpty());

        // A reply with status 1 for this payId makes the next poll report the order as paid.
        StandInServer.on("/pay/queryOrdersStatus", ex -> StandInServer.reply(ex, 200,
                "[{\"payId\":\"" + payId + "\",\"status\":1}]"));
        Native.Call done = framesUntil("nativeOnPurchaseDone");
        // Argument 0 is 1 for paid, argument 2 is the payId, argument 8 the formatted price and
        // argument 12 the user data passed to KZPayPurchase.
        assertEquals(1, done.arg(0));
        assertEquals(payId, done.arg(2));
        assertEquals("6.00", done.arg(8));
        assertEquals("ud", done.arg(12));

        // Finishing sends the confirm POST with the payId.
        app.KZFinishPurchase(payId);
        framesUntilRequest("POST /pay/payComplete payId=" + payId);
    }

    @Test
    public void cancelAfterAReplyWithoutPayIdLeavesNoProgressDialog() {
        // A reply without a payId makes pay() stop on an alert, and its negative button cancels
        // the purchase.
        StandInServer.on("/pay/getPayid", ex -> StandInServer.reply(ex, 200, "{\"time\":\"20260101\"}"));
        app.KZStartPurchase(1, 5);
        pay();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After cancelling, no ProgressDialog may still be showing, and no pay page may remain.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse("no progress dialog stays up", d instanceof ProgressDialog && d.isShowing());
        }
        assertNull(DialogTest.find(app.mMainLayout, WebView.class, 0));
    }

    @Test
    public void aFailedOrderRequestOffersRetry() {
        final AtomicInteger asks = new AtomicInteger();
        // The first order request gets 500 and every later one gets 200 with payId KZR, so the
        // retry button has to ask again.
        StandInServer.on("/pay/getPayid", ex -> StandInServer.reply(ex, asks.incrementAndGet() == 1 ? 500 : 200,
                "{\"payId\":\"KZR\",\"time\":\"20260101\"}"));
        app.KZStartPurchase(1, 5);
        pay();
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        long end = System.currentTimeMillis() + 10000;
        // After the retry, this loop waits only for the post, because the retry alert can still be
        // the latest dialog.
        while (PostingWebView.postedUrl == null && System.currentTimeMillis() < end) {
            frame();
        }
        assertEquals(2, asks.get());
        assertTrue(PostingWebView.postedBody.contains("payId=KZR"));
        back();
        Native.clear();
        // After KZStopPurchase, polling still sends payIds=KZR, but the status -1 reply leads to
        // no native call.
        app.KZStopPurchase();
        StandInServer.on("/pay/queryOrdersStatus", ex -> StandInServer.reply(ex, 200, "[{\"payId\":\"KZR\",\"status\":-1}]"));
        framesUntilRequest("payIds=KZR");
        frame();
        assertTrue("nothing reaches native while stopped", Native.calls("nativeOnPurchaseDone").isEmpty());
    }
}
