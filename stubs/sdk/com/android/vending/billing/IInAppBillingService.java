/*
 * Stand-in for the Play Store's in-app billing service interface (AIDL, API version 3). No Play
 * Store is installed here: a binding that gives no service of this type gets UNAVAILABLE, which
 * answers every request with BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE (3).
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    int BILLING_UNAVAILABLE = 3;

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    IInAppBillingService UNAVAILABLE = new IInAppBillingService() {
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return BILLING_UNAVAILABLE;
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            return unavailable();
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            return unavailable();
        }

        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return BILLING_UNAVAILABLE;
        }

        private Bundle unavailable() {
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
            return response;
        }

        public IBinder asBinder() {
            return null;
        }
    };

    abstract class Stub extends Binder implements IInAppBillingService {
        /**
         * Any binder that is not already this interface, null included, gets UNAVAILABLE here. The
         * generated AIDL stub gives null for null and wraps other binders in a proxy to the remote
         * service.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj instanceof IInAppBillingService) {
                return (IInAppBillingService) obj;
            }
            return UNAVAILABLE;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
