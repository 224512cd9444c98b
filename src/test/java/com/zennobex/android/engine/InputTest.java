/*
 * Checks how key, touch and accelerometer input reaches native. The activity or view queues each
 * event, and it is delivered on the next frame, so the tests clear Native and call frame() before
 * reading the recorded calls. configure adds an accelerometer to the shadow sensor manager, so
 * startAcc has a sensor to listen to.
 */
package com.zennobex.android.engine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import host.Native;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Keys, touch and the accelerometer. */
public class InputTest extends EngineTest {

    /**
     * Sends a key to the activity as a down or an up, depending on the action, and returns whether
     * the activity consumed it.
     */
    private boolean key(int action, int code) {
        KeyEvent e = new KeyEvent(action, code);
        return action == KeyEvent.ACTION_DOWN ? activity.onKeyDown(code, e) : activity.onKeyUp(code, e);
    }

    private MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Builds a single-pointer event whose down time and event time are both now, with meta
        // state 0.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void keysReachNativeOnTheNextFrame() {
        Native.clear();
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // Nothing is passed to native until a frame runs.
        assertTrue(Native.calls("nativeKeyEvent").isEmpty());
        frame();
        // Each call carries the action and a mapped code: 0 for down and 1 for up. Up, space, back
        // and menu map to -1, -5, -7 and -8.
        assertEquals("[nativeKeyEvent[0, -1], nativeKeyEvent[1, -5], nativeKeyEvent[0, -7], nativeKeyEvent[0, -8]]",
                Native.calls("nativeKeyEvent").toString());
    }

    @Test
    public void unmappedKeysAndKeysDuringADialogAreLeftToThePlatform() {
        Native.clear();
        // An unmapped key returns false, so the platform handles it.
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // While a dialog is showing, even mapped keys and long presses are not consumed.
        app.mDialog.mShowDialog = true;
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertFalse(activity.onKeyLongPress(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        app.mDialog.mShowDialog = false;
        frame();
        assertTrue(Native.calls("nativeKeyEvent").isEmpty());
    }

    @Test
    public void touchesArePerPointerAndMovesMerge() {
        Native.clear();
        app.mGLView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        app.mGLView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21));
        app.mGLView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 12, 22));
        app.mGLView.onTouchEvent(touch(MotionEvent.ACTION_UP, 13, 23));
        frame();
        List<Native.Call> pens = Native.calls("nativePenEvent");
        // A down, two moves and an up give three calls: the two moves merge into the last one at
        // (12, 22). The second argument is 16 for down, 18 for move and 17 for up.
        assertEquals("[nativePenEvent[0, 16, 10, 20, 1], nativePenEvent[0, 18, 12, 22, 1], nativePenEvent[0, 17, 13, 23, 1]]",
                pens.toString());
    }

    @Override
    protected void configure(com.zennobex.android.jgxcore.JNIApp app) {
        // Gives the shadow sensor manager an accelerometer for startAcc to register on.
        ShadowSensorManager shadow = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @Test
    public void accelerometerIsScaledByATenth() {
        ShadowSensorManager shadow = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        app.startAcc();
        // startAcc registers app.mEvent as the sensor listener.
        assertTrue(shadow.hasListener(app.mEvent));
        SensorEvent event = SensorEventBuilder.newBuilder().setValues(new float[] {5f, -10f, 9.8f})
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).build();
        shadow.sendSensorEventToListeners(event);
        Native.clear();
        frame();
        Native.Call acc = Native.calls("nativeAccEvent").get(0);
        // Values reach native divided by 10, with x and y keeping their sign and z negated: 5, -10
        // and 9.8 become 0.5, -1.0 and -0.98.
        assertEquals(0.5, (Double) acc.arg(0), 1e-6);
        assertEquals(-1.0, (Double) acc.arg(1), 1e-6);
        assertEquals(-0.98, (Double) acc.arg(2), 1e-6);
        // stopAcc unregisters that same listener object, app.mEvent.
        app.stopAcc();
        assertFalse(shadow.hasListener(app.mEvent));
    }
}
