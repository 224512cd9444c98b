/*
 * Stand-in for the native engine's side of MO9Purchase: each native call is kept in Native.
 */
package host;

import com.zennobex.android.jgxcore.MO9Purchase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MO9Purchase.class)
public class ShadowMO9Purchase {
    @Implementation
    protected void nativeOnPurchaseDone(int status, String id, String orderId, String userdata) {
        Native.record("nativeOnPurchaseDone", status, id, orderId, userdata);
    }
}
