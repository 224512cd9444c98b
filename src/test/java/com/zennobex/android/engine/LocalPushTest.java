/*
 * Checks local notifications. Scheduling by interval or by date sets one RTC_WAKEUP alarm per key
 * and saves the keys to localpushnotification.dat, whose first int the test reads as their count.
 * When an alarm's intent is delivered to AlarmReceiver, a notification is posted only if the
 * activity has lost window focus. Cancelling one key or all keys removes the alarms and rewrites
 * the saved count, and a restart reads the saved keys back.
 */
package com.zennobex.android.engine;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zennobex.android.jgxcore.AlarmReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Local notifications. */
public class LocalPushTest extends EngineTest {

    /**
     * Shadow of the activity's alarm manager, used to read the scheduled alarms.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Reads the first int of the saved file, and throws if the file is missing.
     */
    private int saved() throws Exception {
        DataInputStream in = new DataInputStream(new FileInputStream(new File(activity.getFilesDir(), "localpushnotification.dat")));
        int n = in.readInt();
        in.close();
        return n;
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void anAlarmIsSetKeptAndPostsTheNotificationWhenItFires() throws Exception {
        syncClock();
        long before = System.currentTimeMillis();
        app.scheduleLocalByInterval(60, "daily", "Come back", "Energy is full", "ud");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // 60 seconds gives a trigger at before + 60000 ms, with 2000 ms of slack.
        assertEquals(before + 60000, alarm.getTriggerAtMs(), 2000.0);
        assertEquals(1, saved());

        // Scheduling the same key again replaces its alarm instead of adding one, and the saved
        // count stays 1.
        app.scheduleLocalByInterval(120, "daily", "Again", "b", "ud");
        assertEquals("one alarm per key", 1, alarms().getScheduledAlarms().size());
        assertEquals(1, saved());

        // The alarm's PendingIntent holds the intent that AlarmReceiver receives, and removing
        // window focus allows the notification to show.
        Intent fired = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        controller.windowFocusChanged(false);
        new AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), fired);
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        // The notification carries the title from the second schedule, so the replacement also
        // replaced the text.
        assertEquals("Again", shadowOf(shown).getContentTitle().toString());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        // Tapping the notification opens the engine's activity class.
        assertEquals(activity.getClass().getName(), opens.getComponent().getClassName());
        assertTrue(shown.getSmallIcon() != null);

        app.cancelLocal("daily");
        assertNull(alarms().getNextScheduledAlarm());
        assertEquals(0, saved());
    }

    @Test
    public void noNotificationWhileTheAppHasFocus() {
        // The activity has focus here, so firing the alarm posts nothing.
        app.scheduleLocalByInterval(1, "k", "Title", "Body", "");
        Intent fired = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        new AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), fired);
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void aDateBecomesAnIntervalAndSavedKeysComeBack() throws Exception {
        // Local noon now, so two hours on is still today, whose date the -1 fields keep.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // The offset is chosen so that local time is exactly noon right now: 12 hours minus the
        // milliseconds already past in the UTC day. For example, at 03:00 UTC the offset is +9
        // hours.
        java.util.TimeZone.setDefault(new java.util.SimpleTimeZone(
                (int) (12 * 3600000L - System.currentTimeMillis() % 86400000L), "noon"));
        try {
            scheduleByDate();
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    private void scheduleByDate() throws Exception {
        Calendar target = Calendar.getInstance();
        target.add(Calendar.HOUR_OF_DAY, 2);
        syncClock();
        long before = System.currentTimeMillis();
        // Passing -1 for year, month and day keeps today's date, so only the hour and minute come
        // from the target, and the seconds are 0.
        app.scheduleLocalByDate(-1, -1, -1, target.get(Calendar.HOUR_OF_DAY), target.get(Calendar.MINUTE), 0,
                "date", "T", "B", "");
        target.set(Calendar.SECOND, 0);
        long expected = target.getTimeInMillis();
        assertEquals(expected, alarms().getNextScheduledAlarm().getTriggerAtMs(), 3000.0);
        assertTrue(expected > before);

        syncClock();
        // The year is counted from 1900, as the subtraction shows. A date already in the past is
        // scheduled at the current time.
        app.scheduleLocalByDate(2000 - 1900, 0, 1, 0, 0, 0, "past", "T", "B", "");
        assertEquals("a past date fires at once", System.currentTimeMillis(),
                alarms().getNextScheduledAlarm().getTriggerAtMs(), 2000.0);

        // start() brings the app up again, so cancelling "date" and finding one key left ("past")
        // shows that the keys were loaded from the file.
        start();
        app.cancelLocal("date");
        assertEquals("the saved keys were read back", 1, saved());
        app.cancelAllLocal();
        assertEquals(0, alarms().getScheduledAlarms().size());
        // A second restart finds 0, which shows that the emptied list was saved.
        start();
        assertEquals("cancelAllLocal was saved", 0, saved());
    }
}
