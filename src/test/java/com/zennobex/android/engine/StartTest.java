/*
 * Checks start-up and the frame loop against the record of calls that reach the native engine. The
 * properties handed over at start are read from that record. After Native.clear, each frame's
 * calls are compared in order. Further tests cover cache extraction and its version marker, the
 * background shown during extraction, surface loss and return, battery level, orientation, URL
 * viewing, SMS and update pacing.
 */
package com.zennobex.android.engine;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.ImageView;

import host.Native;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and frame loop. */
public class StartTest extends EngineTest {

    /**
     * Flattens each nativeAddProperty call to "name=value" so the checks can match whole strings
     * or prefixes.
     */
    private List<String> properties() {
        List<String> names = new ArrayList<String>();
        for (Native.Call c : Native.calls("nativeAddProperty")) {
            names.add(c.arg(0) + "=" + c.arg(1));
        }
        return names;
    }

    @Test
    public void startsAndRunsFrames() {
        assertNotNull(app.mMainLayout.getParent());
        assertTrue(app.mGLView.getParent() == app.mGameFrame);
        List<String> props = properties();
        assertTrue(props.toString(), props.contains("HasCamera=yes"));
        assertTrue(props.toString(), props.contains("Lang=en"));
        // These values vary by device and run, so only their names are checked.
        for (String name : new String[] {"IMEI=", "DeviceID=", "Identifier=", "AppVersion=", "TempPath="}) {
            boolean found = false;
            for (String p : props) {
                found |= p.startsWith(name);
            }
            assertTrue(name + " in " + props, found);
        }
        // The first nativeInit gets the 800 by 480 surface and 2 as its orientation argument.
        Native.Call init = Native.calls("nativeInit").get(0);
        assertEquals(800, init.arg(0));
        assertEquals(480, init.arg(1));
        assertEquals(2, init.arg(2));

        Native.clear();
        frame();
        frame();
        List<Native.Call> calls = Native.calls();
        // Each frame makes exactly one update followed by one draw.
        assertEquals("[nativeUpdate[], nativeDraw[], nativeUpdate[], nativeDraw[]]", calls.toString());

        // After exitApp the next frame frees the engine once and finishes the activity; later
        // frames reach native no more.
        app.exitApp();
        frame();
        assertEquals(1, Native.calls("nativeFree").size());
        assertTrue(activity.isFinishing());
        Native.clear();
        frame();
        assertTrue(Native.calls().isEmpty());
    }

    @Test
    public void extractsTheCacheOncePerVersion() {
        // The first start extracts the packaged files, nested folders included, writes a
        // v<versionCode>.dat marker and shows a progress dialog that is closed afterwards.
        File cache = app.mFileLoader.mCacheDir;
        assertEquals("two two", read(new File(cache, "two.txt")));
        assertEquals("one", read(new File(cache, "pack/one.txt")));
        assertTrue(new File(cache, "v" + app.mVersionCode + ".dat").exists());
        boolean progressShown = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            progressShown |= d instanceof ProgressDialog;
        }
        assertTrue(progressShown);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // While the marker exists, a restart does not extract again, so the deleted file stays
        // gone.
        new File(cache, "two.txt").delete();
        start();
        assertFalse(new File(cache, "two.txt").exists());
    }

    @Test
    public void theBackgroundShowsWhileTheCacheIsExtracted() {
        // Deleting the marker makes the next launch extract again.
        new File(app.mFileLoader.mCacheDir, "v" + app.mVersionCode + ".dat").delete();
        launch();
        ImageView background = null;
        // Tasks run one at a time so the background can be caught while attached; draining the
        // queue afterwards removes it.
        while (background == null && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            background = app.mBackGround;
        }
        assertNotNull("the background shows during extraction", background);
        assertTrue(background.getParent() == app.mGameFrame);
        assertNotNull(background.getDrawable());
        ShadowLooper.idleMainLooper();
        assertNull(background.getParent());
    }

    @Test
    public void surfaceLossAndReturnReachNative() throws Exception {
        app.mGLView.surfaceDestroyed(app.mGLView.getHolder());
        // The pause can arrive from another thread, hence the timed wait; a later size change
        // resumes native without a second init.
        assertNotNull(Native.await("nativeOnPause", 5000));
        Native.clear();
        app.mGLView.onSurfaceChanged(null, 800, 480);
        assertEquals(1, Native.calls("nativeOnResume").size());
        assertTrue(Native.calls("nativeInit").isEmpty());
    }

    @Test
    public void platformServices() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        ShadowLooper.idleMainLooper();
        // Battery level is level over scale: 45 / 100 = 0.45.
        assertEquals(0.45f, app.getBatteryLevel(), 0.001f);

        // Orientation 1 requests portrait, and update is held back until a surface of the new
        // shape arrives.
        app.setOrientation(1);
        ShadowLooper.idleMainLooper();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        Native.clear();
        frame();
        assertTrue("logic waits for the rotated surface", Native.calls("nativeUpdate").isEmpty());

        // A URL passed to shellExec opens as an ACTION_VIEW intent with that URL as its data.
        app.shellExec("http://example.org/page");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://example.org/page"), view.getData());

        // A return of 0 goes with the text having been handed to the default SmsManager.
        assertEquals(0, app.sendSMS("5550100", "hi"));
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5550100", sms.getDestinationAddress());
        assertEquals("hi", sms.getText());

        // With update speed 0, ten frames must take under 300 ms, so no per-frame wait is added.
        app.setUpdateSpeed(0);
        long t = System.currentTimeMillis();
        for (int i = 0; i < 10; i++) {
            app.mGLView.onDrawFrame(null);
        }
        assertTrue(System.currentTimeMillis() - t < 300);
    }

    /**
     * Returns null on any failure, so a missing file fails the equality check instead of throwing.
     */
    static String read(File f) {
        try {
            return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
