/*
 * Stand-in for the YunBa push service's manager: the names of its broadcasts and extras, and
 * report, which keeps each report instead of sending it.
 */
package io.yunba.android.manager;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class YunBaManager {
    public static final String MESSAGE_RECEIVED_ACTION = "io.yunba.android.MESSAGE_RECEIVED_ACTION";
    public static final String PRESENCE_RECEIVED_ACTION = "io.yunba.android.PRESENCE_RECEIVED_ACTION";
    public static final String MQTT_TOPIC = "topic";
    public static final String MQTT_MSG = "message";

    /** Each report as "code topic", oldest first. */
    public static final List<String> reports = new ArrayList<String>();

    public static synchronized void report(Context context, String code, String topic) {
        reports.add(code + " " + topic);
    }
}
