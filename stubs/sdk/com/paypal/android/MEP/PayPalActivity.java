/*
 * Stand-in for the PayPal library's checkout screen. No one can pay here: the screen answers
 * cancel to the delegate that checkout handed it, and finishes.
 */
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

public class PayPalActivity extends Activity {
    public static final String EXTRA_PAYMENT = "com.paypal.android.MEP.payment";
    public static final String EXTRA_DELEGATE = "com.paypal.android.MEP.delegate";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayPalResultDelegate delegate = (PayPalResultDelegate) getIntent().getSerializableExtra(EXTRA_DELEGATE);
        if (delegate != null) {
            delegate.onPaymentCanceled("CANCELED");
        }
        setResult(RESULT_CANCELED);
        finish();
    }
}
