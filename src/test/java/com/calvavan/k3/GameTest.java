package com.calvavan.k3;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import host.StandInServer;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Starts AppActivity as the platform does; Lua's part is played by the test. Never destroyed: it exits the VM. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;
    /** What a paid Play Store was asked, when a test binds one. */
    protected final List<String> store = new ArrayList<String>();
    /** The purchases the paid Play Store holds. */
    protected final ArrayList<String> owned = new ArrayList<String>();
    /** Whether the next start binds the paid Play Store. */
    protected boolean paidStore = false;

    @Before
    public void startGame() throws Exception {
        StandInServer.start();
        Cocos2dxLuaJavaBridge.calls.clear();
        if (paidStore) {
            bindPaidStore();
        }
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
    }

    /** Binds a Play Store that takes payments: it exists only in the tests. */
    private void bindPaidStore() {
        IInAppBillingService.Stub paid = new IInAppBillingService.Stub() {
            public int isBillingSupported(int api, String pkg, String type) {
                return 0;
            }

            public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
                store.add("buy " + sku + " " + payload);
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", 0);
                b.putParcelable("BUY_INTENT", android.app.PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), 0));
                return b;
            }

            public Bundle getPurchases(int api, String pkg, String type, String token) {
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", 0);
                b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
                return b;
            }

            public int consumePurchase(int api, String pkg, String token) {
                store.add("consume " + token);
                return 0;
            }
        };
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), paid);
    }

    /** Runs the UI thread until Lua's function id is called; returns its value. */
    protected static String lua(int id) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            String value = Cocos2dxLuaJavaBridge.awaitCall(id, 20);
            if (value != null) {
                return value;
            }
        }
        throw new AssertionError("Lua function " + id + " not called: " + Cocos2dxLuaJavaBridge.calls);
    }

    /** Runs the UI thread until the stand-in server has a request whose line contains part. */
    protected static String request(String part) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            String r = StandInServer.await(part, 20);
            if (r != null) {
                return r;
            }
        }
        throw new AssertionError("no request " + part);
    }

    protected static String purchase(String sku, String token, String payload) throws Exception {
        return new org.json.JSONObject().put("productId", sku).put("purchaseToken", token)
                .put("developerPayload", payload).put("packageName", "com.calvavan.k3").toString();
    }
}
