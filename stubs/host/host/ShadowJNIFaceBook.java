/*
 * Stand-in for the native engine's side of JNIFaceBook: each native call is kept in Native.
 */
package host;

import com.zennobex.android.jgxcore.JNIFaceBook;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * These run instead of the native callbacks; no engine sees them, they are only recorded.
 */
@Implements(JNIFaceBook.class)
public class ShadowJNIFaceBook {
    @Implementation
    protected void nativeOnFaceBookRequestDone(int id, int status, String json) {
        Native.record("nativeOnFaceBookRequestDone", id, status, json);
    }

    @Implementation
    protected void nativeOnFaceBookEvent(int e, int reason, String accessToken, long expiresAt) {
        Native.record("nativeOnFaceBookEvent", e, reason, accessToken, expiresAt);
    }

    @Implementation
    protected void nativeOnFaceBookDialogDone(int status) {
        Native.record("nativeOnFaceBookDialogDone", status);
    }
}
