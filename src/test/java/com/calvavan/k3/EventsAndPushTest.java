/*
 * Tests that AppActivity.trackEventAF hands an event with its values to AppsFlyerLib. It also
 * tests that DemoReceiver turns a received push message into a notification plus a report, while a
 * presence broadcast is logged but neither shown nor reported. The push steps share
 * YunBaManager.reports and the shadow NotificationManager within the one test.
 */
package com.calvavan.k3;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;

import io.yunba.android.manager.YunBaManager;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Event tracking and push messages. */
public class EventsAndPushTest extends GameTest {

    @Test
    public void eventsReachAppsFlyerWithTheirValues() {
        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put("af_revenue", 4.99);
        AppActivity.trackEventAF("acc", "af_purchase", values);
        // events holds one map per call, with the newest at the end. The event name sits under the
        // key eventName alongside the values that were passed in.
        Map<String, Object> last = AppsFlyerLib.getInstance().events.get(AppsFlyerLib.getInstance().events.size() - 1);
        assertEquals("af_purchase", last.get("eventName"));
        assertEquals(4.99, last.get("af_revenue"));
    }

    private Intent push(String action, String topic, String msg) {
        return new Intent(action).putExtra(YunBaManager.MQTT_TOPIC, topic).putExtra(YunBaManager.MQTT_MSG, msg);
    }

    @Test
    public void aMessageShowsANotificationAndReportsWhetherItShowed() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        YunBaManager.reports.clear();
        // The message is sent as a broadcast with the package category. The main looper is then
        // idled so delivery finishes before the asserts run.
        activity.sendBroadcast(push(YunBaManager.MESSAGE_RECEIVED_ACTION, "news", "hello").addCategory("com.calvavan.k3"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("hello", shadowOf(shown).getContentText().toString());
        assertEquals(AppActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("[1000 news]", YunBaManager.reports.toString());

        // With notifications disabled, the receiver is called directly. A second report still
        // arrives, but with code 1001 instead of 1000, so the code reflects whether the
        // notification could be shown.
        shadowOf(nm).setNotificationsEnabled(false);
        new DemoReceiver().onReceive(activity, push(YunBaManager.MESSAGE_RECEIVED_ACTION, "news", "again"));
        assertEquals("[1000 news, 1001 news]", YunBaManager.reports.toString());

        new DemoReceiver().onReceive(activity, push(YunBaManager.PRESENCE_RECEIVED_ACTION, "room", "online"));
        assertEquals("a presence is only logged", 2, YunBaManager.reports.size());
        assertEquals(1, shadowOf(nm).size());
    }
}
