/*
 * Stand-in for the native engine's side of JNIApp: each native call is kept in Native.
 */
package host;

import com.zennobex.android.jgxcore.JNIApp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric runs these methods instead of JNIApp's native ones, so no engine code runs and no
 * work is done; each call is only recorded with its arguments.
 */
@Implements(JNIApp.class)
public class ShadowJNIApp {
    @Implementation
    protected void nativeInit(int width, int height, int orientation) {
        Native.record("nativeInit", width, height, orientation);
    }

    @Implementation
    protected void nativeFree() {
        Native.record("nativeFree");
    }

    @Implementation
    protected void nativeUpdate() {
        Native.record("nativeUpdate");
    }

    @Implementation
    protected void nativeDraw() {
        Native.record("nativeDraw");
    }

    @Implementation
    protected void nativeKeyEvent(int action, int keyCode) {
        Native.record("nativeKeyEvent", action, keyCode);
    }

    @Implementation
    protected void nativePenEvent(int id, int event, int x, int y, int size) {
        Native.record("nativePenEvent", id, event, x, y, size);
    }

    @Implementation
    protected void nativeAccEvent(double x, double y, double z) {
        Native.record("nativeAccEvent", x, y, z);
    }

    @Implementation
    protected void nativeAddProperty(String name, String val) {
        Native.record("nativeAddProperty", name, val);
    }

    @Implementation
    protected void nativeOnResume() {
        Native.record("nativeOnResume");
    }

    @Implementation
    protected void nativeOnPause() {
        Native.record("nativeOnPause");
    }

    @Implementation
    protected void nativeOnLineInput(int type, String str) {
        Native.record("nativeOnLineInput", type, str);
    }

    @Implementation
    protected void nativeOnFileOpened(String fileName, int fileSize) {
        Native.record("nativeOnFileOpened", fileName, fileSize);
    }
}
