/*
 * Stand-in for the Play Store's market billing service interface (AIDL, API version 2). No Play
 * Store is installed here: a binding that gives no service of this type gets UNAVAILABLE, which
 * answers every request with RESULT_BILLING_UNAVAILABLE (3).
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {
    int RESULT_BILLING_UNAVAILABLE = 3;

    Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

    IMarketBillingService UNAVAILABLE = new IMarketBillingService() {
        public Bundle sendBillingRequest(Bundle bundle) {
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            response.putLong("REQUEST_ID", -1);
            return response;
        }

        public IBinder asBinder() {
            return null;
        }
    };

    abstract class Stub extends Binder implements IMarketBillingService {
        public static IMarketBillingService asInterface(IBinder obj) {
            if (obj instanceof IMarketBillingService) {
                return (IMarketBillingService) obj;
            }
            return UNAVAILABLE;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
