/*
 * Stand-in for the Facebook SDK's app events logger. Nothing is sent: each event is kept, in order.
 */
package com.facebook.appevents;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    /** "activateApp" or "deactivateApp", oldest first. */
    public static final List<String> events = new ArrayList<String>();

    public static synchronized void activateApp(Context context) {
        events.add("activateApp");
    }

    public static synchronized void deactivateApp(Context context) {
        events.add("deactivateApp");
    }
}
