/*
 * Handles YunBa push broadcasts. A received message is passed to DemoUtil.showNotification, and
 * the outcome is reported back to YunBa for the message's topic. Presence events are only logged.
 */
package com.calvavan.k3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import io.yunba.android.manager.YunBaManager;

public class DemoReceiver extends BroadcastReceiver {

  /**
   * Report codes sent through YunBaManager.report: 1000 when the notification was shown, 1001 when
   * it was not.
   */
  private static final String REPORT_MSG_SHOW_NOTIFICATION = "1000";
  private static final String REPORT_MSG_SHOW_NOTIFICATION_FAILED = "1001";

  @Override
  public void onReceive(Context context, Intent intent) {
    if (YunBaManager.MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
      String topic = intent.getStringExtra(YunBaManager.MQTT_TOPIC);
      String msg = intent.getStringExtra(YunBaManager.MQTT_MSG);
      StringBuilder showMsg = new StringBuilder();
      showMsg.append("Received message from server: ").append(YunBaManager.MQTT_TOPIC)
          .append(" = ").append(topic).append(" ").append(YunBaManager.MQTT_MSG)
          .append(" = ").append(msg);
      // A true return from showNotification selects the shown code, and a false return selects the
      // failed code.
      if (DemoUtil.showNotification(context, topic, msg)) {
        // 上报已展示通知
        YunBaManager.report(context, REPORT_MSG_SHOW_NOTIFICATION, topic);
      } else {
        // 上报未展示通知
        YunBaManager.report(context, REPORT_MSG_SHOW_NOTIFICATION_FAILED, topic);
      }

    } else if (YunBaManager.PRESENCE_RECEIVED_ACTION.equals(intent.getAction())) {
      String topic = intent.getStringExtra(YunBaManager.MQTT_TOPIC);
      String msg = intent.getStringExtra(YunBaManager.MQTT_MSG);
      StringBuilder showMsg = new StringBuilder();
      showMsg.append("Received message presence: ").append(YunBaManager.MQTT_TOPIC).append(" = ").append(topic).append(" ").append(YunBaManager.MQTT_MSG).append(" = ").append(msg);
      Log.d("DemoReceiver", showMsg.toString());

    }
  }

  /**
   * Rebroadcasts the intent with AppActivity.MESSAGE_RECEIVED_ACTION. The package name is added as
   * a category, so only receivers that filter on that category match.
   */
  private void processCustomMessage(Context context, Intent intent) {
    // 发送我们自定义的广播事件给Demo实例Activity
    intent.setAction(AppActivity.MESSAGE_RECEIVED_ACTION);
    intent.addCategory(context.getPackageName());
    context.sendBroadcast(intent);
  }
}
