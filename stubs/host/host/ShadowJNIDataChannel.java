/*
 * Stand-in for the native engine's side of JNIDataChannel: each native call is kept in Native.
 */
package host;

import com.zennobex.android.jgxcore.JNIDataChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JNIDataChannel.class)
public class ShadowJNIDataChannel {
    @Implementation
    protected void nativeOnStateChange(int iObject, int iState) {
        Native.record("nativeOnStateChange", iObject, iState);
    }

    @Implementation
    protected void nativeOnRecvData(int iObject, byte[] data, int iLength) {
        Native.record("nativeOnRecvData", iObject, java.util.Arrays.copyOf(data, iLength), iLength);
    }
}
