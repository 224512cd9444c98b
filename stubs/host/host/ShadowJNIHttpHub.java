/*
 * Stand-in for the native engine's side of JNIHttpHub: each native call is kept in Native.
 */
package host;

import com.zennobex.android.jgxcore.JNIHttpHub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * These run instead of the native callbacks, which are only recorded.
 */
@Implements(JNIHttpHub.class)
public class ShadowJNIHttpHub {
    @Implementation
    protected void nativeHttpStubOpen(int iStub) {
        Native.record("nativeHttpStubOpen", iStub);
    }

    @Implementation
    protected void nativeHttpStubDone(int iStub) {
        Native.record("nativeHttpStubDone", iStub);
    }

    @Implementation
    protected void nativeHttpStubError(int iStub) {
        Native.record("nativeHttpStubError", iStub);
    }

    @Implementation
    protected void nativeHttpStubCancel(int iStub) {
        Native.record("nativeHttpStubCancel", iStub);
    }
}
