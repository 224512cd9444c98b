/*
 * Stand-in for the PayPal library (MEP). No PayPal account or server is here: initialisation
 * succeeds locally, and checkout gives the Intent of the stand-in checkout screen, PayPalActivity,
 * which answers cancel through the delegate.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/**
 * One shared instance that initWithAppID replaces; here isLibraryInitialized is true for any
 * non-empty app ID without contacting PayPal, and the language, fee and shipping settings are only
 * stored.
 */
public class PayPal {
    private static PayPal sInstance = null;

    private final String mAppId;
    private final int mServer;
    private String mLanguage = "en_US";
    private int mFeesPayer = 0;
    private boolean mShippingEnabled = false;
    private boolean mDynamicAmountCalculationEnabled = false;

    private PayPal(String appId, int server) {
        mAppId = appId;
        mServer = server;
    }

    public static PayPal getInstance() {
        return sInstance;
    }

    public static synchronized PayPal initWithAppID(Context context, String appId, int server) {
        sInstance = new PayPal(appId, server);
        return sInstance;
    }

    public boolean isLibraryInitialized() {
        return mAppId != null && mAppId.length() > 0;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public void setFeesPayer(int feesPayer) {
        mFeesPayer = feesPayer;
    }

    public void setShippingEnabled(boolean enabled) {
        mShippingEnabled = enabled;
    }

    public void setDynamicAmountCalculationEnabled(boolean enabled) {
        mDynamicAmountCalculationEnabled = enabled;
    }

    public Intent checkout(PayPalPayment payment, Context context, PayPalResultDelegate delegate) {
        Intent intent = new Intent(context, PayPalActivity.class);
        intent.putExtra(PayPalActivity.EXTRA_PAYMENT, payment);
        intent.putExtra(PayPalActivity.EXTRA_DELEGATE, (Serializable) delegate);
        return intent;
    }
}
