/*
 * Posts a message as a system notification whose tap opens AppActivity and reports whether it was
 * posted; any exception is logged and turned into false instead of being thrown.
 */
package com.calvavan.k3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

/**
 * Shows push messages as notifications that open the game.
 */
public class DemoUtil {
  private static final String TAG = "DemoUtil";
  private static final String CHANNEL_ID = "push";

  /**
   * Returns false when the message is empty or notifications cannot be shown.
   */
  public static boolean showNotification(Context context, String topic, String msg) {
    try {
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // Nothing is posted for a null or empty message, a missing NotificationManager, or when the
      // user has turned this app's notifications off.
      if (TextUtils.isEmpty(msg) || manager == null || !manager.areNotificationsEnabled()) {
        return false;
      }
      Notification.Builder builder;
      if (Build.VERSION.SDK_INT >= 26) {
        // From API 26 a notification needs a channel, so the channel is created on each call
        // before the builder is made for it.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        builder = new Notification.Builder(context, CHANNEL_ID);
      } else {
        builder = new Notification.Builder(context);
      }
      // NEW_TASK is needed because the context may not be an activity.
      Intent intent = new Intent(context, AppActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      builder.setContentTitle(topic)
          .setContentText(msg)
          .setSmallIcon(context.getApplicationInfo().icon)
          .setAutoCancel(true)
          .setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
      // The cast keeps the low 32 bits of the clock, so calls made in different milliseconds get
      // different ids and add notifications instead of replacing one.
      manager.notify((int) System.currentTimeMillis(), builder.build());
      return true;
    } catch (Exception e) {
      Log.e(TAG, "cannot show the notification", e);
      return false;
    }
  }
}
