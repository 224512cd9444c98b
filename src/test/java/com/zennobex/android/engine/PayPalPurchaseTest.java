/*
 * Drives PayPal purchases through the app's PayPal calls and checks what reaches the native engine
 * as nativeOnPurchaseDone. The checkout helper runs frames until the activity starts an activity
 * for a result, and that intent carries the payment and the result delegate as extras. The tests
 * read the payment from the intent and answer through the delegate. They also show that a
 * delivered result is reported again after a restart until PayPalFinishPurchase is called for it.
 */
package com.zennobex.android.engine;

import android.content.Intent;

import com.paypal.android.MEP.PayPalActivity;
import com.paypal.android.MEP.PayPalPayment;
import com.paypal.android.MEP.PayPalResultDelegate;

import host.Native;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PayPal purchases. */
public class PayPalPurchaseTest extends EngineTest {

    private Intent checkout() {
        // Polls after every frame, for at most ten seconds of wall time;
        // getNextStartedActivityForResult takes the entry off Robolectric's queue, so a later
        // checkout sees only a newer start.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            frame();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                return started.intent;
            }
        }
        // Reached only when no activity was started for a result in time, which fails the calling
        // test.
        throw new AssertionError("no checkout");
    }

    @Test
    public void checkoutGoesOutWithTheAmountAndTheAnswersReachNative() {
        app.PayPalStartPurchase("en_US");
        app.PayPalPayPurchase("sid", 3, "user", "Gem <x>", "desc", "cid", "0.99");
        Intent intent = checkout();
        PayPalPayment payment = (PayPalPayment) intent.getSerializableExtra(PayPalActivity.EXTRA_PAYMENT);
        // The subtotal is quantity times unit price, 3 × 0.99 = 2.97, and BigDecimal equality also
        // compares the scale of two decimal places.
        assertEquals(new BigDecimal("2.97"), payment.getSubtotal());
        assertEquals("cid", payment.getCustomID());
        // The item name arrives HTML-escaped, with '<' and '>' turned into &lt; and &gt;.
        assertEquals("Gem &lt;x&gt;", payment.getInvoiceData().getInvoiceItems().get(0).getName());
        assertEquals(3, payment.getInvoiceData().getInvoiceItems().get(0).getQuantity());

        // Running PayPalActivity on the intent, with nothing said to its delegate, ends in status
        // 0 and an empty last argument.
        Robolectric.buildActivity(PayPalActivity.class, intent).create();
        assertEquals("nativeOnPurchaseDone[0, sid, user, cid, ]", framesUntil("nativeOnPurchaseDone").toString());

        // Clearing the record keeps the next wait from matching the first purchase's call.
        Native.clear();
        app.PayPalPayPurchase("sid2", 1, "user", "Gem", "desc", "cid2", "5");
        intent = checkout();
        // A whole price "5" is likewise set to two decimals, 5.00.
        assertEquals(new BigDecimal("5.00"), ((PayPalPayment) intent.getSerializableExtra(PayPalActivity.EXTRA_PAYMENT)).getSubtotal());
        ((PayPalResultDelegate) intent.getSerializableExtra(PayPalActivity.EXTRA_DELEGATE)).onPaymentSucceeded("PK-1", "COMPLETED");
        assertEquals("nativeOnPurchaseDone[1, sid2, user, cid2, PK-1]", framesUntil("nativeOnPurchaseDone").toString());
    }

    @Test
    public void unfinishedResultsAreKeptAcrossARestart() {
        app.PayPalStartPurchase("en_US");
        app.PayPalPayPurchase("sid", 1, "user", "Gem", "desc", "cid", "1");
        ((PayPalResultDelegate) checkout().getSerializableExtra(PayPalActivity.EXTRA_DELEGATE)).onPaymentSucceeded("PK-2", "COMPLETED");
        // The result reaches native but is not finished, so it stays pending across the shutdown
        // below.
        framesUntil("nativeOnPurchaseDone");
        app.PayPalStopPurchase();
        app.exitApp();
        app.update();

        Native.clear();
        start();
        app.PayPalStartPurchase("en_US");
        // The unfinished result from before the restart is reported again, with the same payment
        // key.
        assertEquals("nativeOnPurchaseDone[1, sid, user, cid, PK-2]", framesUntil("nativeOnPurchaseDone").toString());
        // Finishing it with the same session, user, custom id and key stops further reports.
        app.PayPalFinishPurchase("sid", "user", "cid", "PK-2");
        app.exitApp();
        app.update();
        Native.clear();
        start();
        app.PayPalStartPurchase("en_US");
        // Two frames give the restarted purchase a chance to report; nothing comes because the
        // result was finished.
        frame();
        frame();
        assertTrue(Native.calls("nativeOnPurchaseDone").isEmpty());
    }
}
