/*
 * Turns a scheduled broadcast into a status-bar notification that opens an activity when tapped.
 * The intent extras supply the title, the body text, the activity class and the package used to
 * look up resources. Nothing is posted while the static running flag is set, or when the title or
 * class is missing.
 */
package com.zennobex.android.jgxcore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

public class AlarmReceiver extends BroadcastReceiver
{
    // 应用运行中时不弹出通知
    public static boolean mAppRunning = false;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (mAppRunning) return;
        
        Bundle b = intent.getExtras();
        String message = b.getString("message");
        String desc = b.getString("desc");
        String cls = b.getString("entry");
        String apk = b.getString("package");

        if (message == null || cls == null) return;

        NotificationManager notifyManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The class name comes from the "entry" extra and is resolved against this receiver's own
        // context, so it names an activity in this app's package.
        Intent targetIntent = new Intent().setClassName(context, cls);
        // Wrapping the intent lets the notification launch the activity later, from outside the
        // app.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0,
                targetIntent, 0);
        Resources res = context.getResources();
        Notification notify = null;
        
        int iIcon = 0;
        try
        {
            // getIdentifier returns 0 when the package has no drawable named "icon", and the
            // notification is then built with icon 0.
            iIcon = res.getIdentifier("icon", "drawable", apk);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Build.VERSION.SDK holds the API level as a string, so it is parsed to an int before
        // being compared with 11.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB)
        {   // API Level 11 及以上使用Notification.Builder
            notify = new Notification.Builder(context)
                    .setContentTitle(message)
                    .setContentText(desc)
                    .setSmallIcon(iIcon)
                    .setContentIntent(pIntent)
                    .getNotification();
        }
        else 
        {   // API Level 11 以下使用自定义布局
            notify = new Notification();
            notify.icon = iIcon;
            notify.contentIntent = pIntent;

            try {
                // Any exception while building the custom layout sets notify to null, so nothing
                // is posted for this broadcast.
                RemoteViews contentView = new RemoteViews(context.getPackageName(),
                        res.getIdentifier("notification", "layout", apk));
                
                contentView.setImageViewResource(res.getIdentifier("notification_app_icon", "id", apk), iIcon);
                contentView.setTextViewText(res.getIdentifier("notification_message", "id", apk), message);
                contentView.setTextViewText(res.getIdentifier("notification_description", "id", apk), desc);
                
                notify.contentView = contentView;
            } catch (Exception e) {
                notify = null;
            }
        }

        if (null != notify)
            // 按时间戳来命名推送信息的ID，确保ID不会重复
            notifyManager.notify((int) System.currentTimeMillis(),
                    notify);
    }
}
