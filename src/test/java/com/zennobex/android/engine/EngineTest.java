package com.zennobex.android.engine;

import android.content.pm.ActivityInfo;
import android.os.SystemClock;

import com.zennobex.android.jgxcore.JNIApp;
import com.zennobex.android.jgxcore.SimpleActivity;

import host.Native;
import host.StandInServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.List;


/**
 * Starts SimpleActivity as the platform and its GL thread do, with the engine stand-in recording.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTest {
    protected ActivityController<SimpleActivity> controller;
    protected SimpleActivity activity;
    protected JNIApp app;
    /** Requests the stand-in server had before this test. */
    private int requestsBefore;

    @Before
    public void startEngine() throws Exception {
        StandInServer.start();
        requestsBefore = StandInServer.requests().size();
        Native.clear();
        syncClock();
        start();
    }

    /** Settings the app gets before onCreate, as a launcher would set them. */
    protected void configure(JNIApp app) {
    }

    protected void start() {
        launch();
        ShadowLooper.idleMainLooper();
    }

    /** Starts the activity and its surface, leaving what they posted to the UI thread queued. */
    protected void launch() {
        controller = Robolectric.buildActivity(SimpleActivity.class);
        activity = controller.get();
        app = activity.mMainApp;
        configure(app);
        controller.create();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        controller.start().resume().visible().windowFocusChanged(true);
        app.mGLView.onSurfaceCreated(null, null);
        app.mGLView.onSurfaceChanged(null, 800, 480);
    }

    /**
     * Robolectric's clock, which the instrumented engine code reads, stands still unless moved;
     * a device's clock goes on, so this moves it up to the real time.
     */
    protected static void syncClock() {
        long lag = System.currentTimeMillis() - SystemClock.uptimeMillis();
        if (lag > 0) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(lag));
        }
    }

    /** One frame of the GL thread, after the UI thread has run what is due. */
    protected void frame() {
        syncClock();
        ShadowLooper.idleMainLooper();
        app.mGLView.onDrawFrame(null);
    }

    /** Runs frames until the engine has count calls of that name, for up to ten seconds. */
    protected List<Native.Call> framesUntil(String name, int count) {
        long end = System.currentTimeMillis() + 10000;
        while (Native.calls(name).size() < count && System.currentTimeMillis() < end) {
            frame();
        }
        return Native.calls(name);
    }

    /** Runs frames until this test made a request whose line contains part; returns it. */
    protected String framesUntilRequest(String part) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            List<String> requests = StandInServer.requests();
            for (String r : requests.subList(requestsBefore, requests.size())) {
                if (r.contains(part)) {
                    return r;
                }
            }
            frame();
        }
        throw new AssertionError("no request " + part + " in " + StandInServer.requests());
    }

    protected Native.Call framesUntil(String name) {
        List<Native.Call> calls = framesUntil(name, 1);
        if (calls.isEmpty()) {
            List<Native.Call> other = Native.calls();
            other.removeIf(c -> c.name.equals("nativeUpdate") || c.name.equals("nativeDraw"));
            throw new AssertionError("no " + name + " in " + other);
        }
        return calls.get(0);
    }
}
