/*
 * Stand-in for the native engine's side of JNIAudio: the engine's mixer. It has no sound to give,
 * so each buffer is left silent (zeros), and it takes the buffer's play time at 8 kHz stereo
 * 16-bit, as a real-time mixer paces the audio thread. Each call is kept in Native.
 */
package host;

import com.zennobex.android.jgxcore.JNIAudio;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JNIAudio.class)
public class ShadowJNIAudio {
    @Implementation
    protected void nativeCopyBuffer(byte[] iBuf) {
        java.util.Arrays.fill(iBuf, (byte) 0);
        Native.record("nativeCopyBuffer", iBuf.length);
        try {
            Thread.sleep(Math.max(1, iBuf.length * 1000L / (8000 * 4)));
        } catch (InterruptedException e) {
        }
    }
}
