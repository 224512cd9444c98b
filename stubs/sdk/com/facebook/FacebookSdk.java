/*
 * Stand-in for the Facebook SDK's entry point. Nothing is contacted: it keeps the context.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static Context sContext = null;

    public static synchronized void sdkInitialize(Context context) {
        sContext = context;
    }

    public static boolean isInitialized() {
        return sContext != null;
    }
}
