/*
 * Stand-in for the native engine's side of GPPurchase: each native call is kept in Native.
 */
package host;

import com.zennobex.android.jgxcore.GPPurchase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GPPurchase.class)
public class ShadowGPPurchase {
    @Implementation
    protected static void nativeOnPurchaseDone(int status, String productId, String productType, String customId, String userData, String tradeNo) {
        Native.record("nativeOnPurchaseDone", status, productId, productType, customId, userData, tradeNo);
    }
}
