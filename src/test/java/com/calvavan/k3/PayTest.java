/*
 * Drives AppActivity.pay, with and without the paid Play Store that GameTest can bind. Without it,
 * no buy page starts and canBuy is true again. With it, buy() reads the payload the store was
 * asked for and answers the page with a signed purchase. The tests then follow the order to the
 * game server, and on to consumption, which is absent for card_002.
 */
package com.calvavan.k3;

import android.app.Activity;
import android.content.Intent;

import host.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLDecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Google Play payment. */
public class PayTest extends GameTest {
    @Test
    public void withoutAPlayStoreThePurchaseFailsAndPayCanStartAgain() {
        AppActivity.pay("gem_001", 13);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertTrue(AppActivity.canBuy);
    }

    /** Pays for sku with a paid store and answers the buy page as the Play Store does; returns the payload. */
    private String buy(String sku, String token) throws Exception {
        AppActivity.pay(sku, 13);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentSenderRequest page = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(AppActivity.RC_REQUEST, page.requestCode);
        // The paid store logs each getBuyIntent call as "buy sku payload", so the payload is
        // everything after that prefix. It is JSON, and its payload field must be longer than 14
        // characters.
        String asked = store.get(store.size() - 1);
        assertTrue(asked, asked.startsWith("buy " + sku + " "));
        String payload = asked.substring(("buy " + sku + " ").length());
        assertTrue(new JSONObject(payload).getString("payload").length() > 14);
        activity.onActivityResult(AppActivity.RC_REQUEST, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase(sku, token, payload))
                .putExtra("INAPP_DATA_SIGNATURE", "sig"));
        return payload;
    }

    @Test
    public void aPaidPurchaseIsSentToTheGameServerThenConsumed() throws Exception {
        paidStore = true;
        startGame();
        AppActivity.ACCOUNT = "acc1";
        String payload = buy("gem_001", "ptok");
        String sent = request("google/pay?purchase=");
        // The purchase parameter is URL-encoded JSON. 9 is the length of "purchase=", so the
        // decoded text after it is the order itself.
        JSONObject order = new JSONObject(URLDecoder.decode(sent.substring(sent.indexOf("purchase=") + 9), "UTF-8"));
        assertEquals(new JSONObject(payload).getString("payload"), order.getString("payload"));
        assertEquals("ptok", order.getString("token"));
        assertEquals("gem_001", order.getString("productId"));
        assertEquals("acc1", order.getString("account"));
        assertEquals("com.calvavan.k3", order.getString("packagename"));
        assertTrue(order.isNull("consume"));
        // consume ptok is checked only after the check request has reached the server, which makes
        // consuming follow that round trip.
        request("google/check?account=acc1");
        assertTrue(store.toString(), store.contains("consume ptok"));
    }

    @Test
    public void card002IsNeverConsumed() throws Exception {
        paidStore = true;
        startGame();
        AppActivity.ACCOUNT = "acc2";
        buy("card_002", "ctok");
        String sent = request("card_002");
        assertTrue(sent, URLDecoder.decode(sent, "UTF-8").contains("\"consume\":0"));
        // No event signals that nothing happened, so the looper is idled twenty times, 10 ms apart
        // (about 200 ms), to give any consume call time to show up.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(store.toString(), !store.contains("consume ctok"));
    }
}
