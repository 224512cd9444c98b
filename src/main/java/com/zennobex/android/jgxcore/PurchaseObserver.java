/*
 * Holds the activity passed at construction and leaves every billing callback abstract for a
 * subclass to implement. The only concrete behaviour is startBuyPageActivity, which launches the
 * buy page's IntentSender from that activity.
 */
package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

/**
 * Receives what the billing service reports, through ResponseHandler.
 */
public abstract class PurchaseObserver {
    private final Activity mActivity;

    public PurchaseObserver(Activity activity) {
        mActivity = activity;
    }

    public abstract void onBillingSupported(boolean supported, String type);

    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState,
            String productId, String orderId, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode);

    public abstract void onSignedDataReceive(String signedData, String signature);

    /**
     * Starts the Play Store's buy page in the activity's task.
     */
    public void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        // The flags mask, flag values and extra flags are all 0, so the intent's flags pass
        // through unchanged. Any exception is printed and not rethrown, so the caller gets no sign
        // that the page failed to open.
        try {
            mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
