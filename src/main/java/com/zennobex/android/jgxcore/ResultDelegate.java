/*
 * Receives PayPal payment callbacks and records the outcome in static fields: success sets mStatus
 * to 1 and stores the pay key, failure or cancel sets mStatus to 0, and every callback sets
 * mFinished.
 */
package com.zennobex.android.jgxcore;

import com.paypal.android.MEP.PayPalResultDelegate;

import java.io.Serializable;

public class ResultDelegate implements PayPalResultDelegate, Serializable 
{
	ResultDelegate( int code )
	{
		mCode = code;
	}
	
    private static final long serialVersionUID = 10001L;
    /**
     * These fields are static, so all instances share them, and each constructor call overwrites
     * mCode.
     */
    public	static	int mCode = 0; 
    public	static	String mPayKey  = "";
    public	static	int mStatus = 0;
    public	static	boolean mFinished = false;

    public void onPaymentSucceeded(String payKey, String paymentStatus) {
		synchronized (this )
		{
			mStatus = 1;
			mPayKey = payKey;
			mFinished = true;
		}
    }

    public void onPaymentFailed(String paymentStatus, String correlationID, String payKey,
        String errorID, String errorMessage) {
    	synchronized (this )
		{
			mStatus = 0;
			mFinished = true;
		}
    }

    public void onPaymentCanceled(String paymentStatus) {
    	synchronized (this )
		{
			mStatus = 0;
			mFinished = true;
		}
    }
}
