/*
 * Stand-in for the native engine's side of PayPalPurchase: each native call is kept in Native.
 */
package host;

import com.zennobex.android.jgxcore.PayPalPurchase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PayPalPurchase.class)
public class ShadowPayPalPurchase {
    @Implementation
    protected void nativeOnPurchaseDone(int status, String SID, String UD, String CID, String PID) {
        Native.record("nativeOnPurchaseDone", status, SID, UD, CID, PID);
    }
}
