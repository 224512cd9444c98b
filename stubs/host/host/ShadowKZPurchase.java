/*
 * Stand-in for the native engine's side of KZPurchase: each native call is kept in Native.
 */
package host;

import com.zennobex.android.jgxcore.KZPurchase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(KZPurchase.class)
public class ShadowKZPurchase {
    @Implementation
    protected void nativeOnPurchaseDone(int result, int status, String orderID, String gameID, String areaID, String serverID, String accountID, String roleID, String payPrice, String payMemo, String cburl, String channel, String userdata) {
        Native.record("nativeOnPurchaseDone", result, status, orderID, gameID, areaID, serverID, accountID, roleID, payPrice, payMemo, cburl, channel, userdata);
    }
}
