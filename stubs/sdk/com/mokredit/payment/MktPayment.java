/*
 * Stand-in for the MO9 payment plugin's screen. No one can pay here: the screen finishes with
 * RESULT_CANCELED.
 */
package com.mokredit.payment;

import android.app.Activity;
import android.os.Bundle;

public class MktPayment extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
