/*
 * Stand-in for the AppsFlyer analytics SDK. Nothing is sent: each tracked event is kept, in order.
 */
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib sInstance = new AppsFlyerLib();

    /** Each tracked event: its name under "eventName", then its values. */
    public final List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();

    public static AppsFlyerLib getInstance() {
        return sInstance;
    }

    public synchronized void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Map<String, Object> event = new HashMap<String, Object>();
        if (eventValues != null) {
            event.putAll(eventValues);
        }
        event.put("eventName", eventName);
        events.add(event);
    }
}
