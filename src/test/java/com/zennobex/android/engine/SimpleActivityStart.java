package com.zennobex.android.engine;

import android.content.pm.ActivityInfo;

import com.zennobex.android.jgxcore.SimpleActivity;

import host.Native;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts SimpleActivity as the platform and its GL thread would, draws a few frames and prints
 * what reached the engine stand-in. Run with: mvn -q test -Dtest=SimpleActivityStart
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleActivityStart {
    @Test
    public void start() {
        ActivityController<SimpleActivity> controller = Robolectric.buildActivity(SimpleActivity.class).create();
        SimpleActivity activity = controller.get();
        // The platform applies the manifest's landscape orientation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        controller.start().resume().visible().windowFocusChanged(true);
        // The GL thread's part.
        activity.mMainApp.mGLView.onSurfaceCreated(null, null);
        activity.mMainApp.mGLView.onSurfaceChanged(null, 800, 480);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 3; i++) {
            activity.mMainApp.mGLView.onDrawFrame(null);
        }
        for (Native.Call call : Native.calls()) {
            System.out.println("engine: " + call);
        }
    }
}
