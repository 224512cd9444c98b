/*
 * Stand-in for the native engine's side of JNIFileLoader: each native call is kept in Native.
 */
package host;

import com.zennobex.android.jgxcore.JNIFileLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JNIFileLoader.class)
public class ShadowJNIFileLoader {
    @Implementation
    protected void nativeOnFileDone(int iCObject, byte[] fileData, String sContentType) {
        Native.record("nativeOnFileDone", iCObject, fileData == null ? null : fileData.clone(), sContentType);
    }

    @Implementation
    protected void nativeOnFileError(int iCObject) {
        Native.record("nativeOnFileError", iCObject);
    }
}
