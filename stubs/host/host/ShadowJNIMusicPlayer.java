/*
 * Stand-in for the native engine's side of JNIMusicPlayer: each native call is kept in Native.
 */
package host;

import com.zennobex.android.jgxcore.JNIMusicPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JNIMusicPlayer.class)
public class ShadowJNIMusicPlayer {
    @Implementation
    protected void nativeMusicPlayDone(String url) {
        Native.record("nativeMusicPlayDone", url);
    }
}
