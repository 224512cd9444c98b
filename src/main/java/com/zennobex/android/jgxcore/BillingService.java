/*
 * Talks to the Play Store's market billing service (API version 2) through BillingRequest
 * subclasses. setContext must come first, and register must run before broadcasts can arrive. A
 * request runs at once when the service is connected; otherwise it binds and queues the request
 * until onServiceConnected drains the queue. Requests whose answer comes later wait in
 * mSentRequests under the service's request id until a RESPONSE_CODE broadcast claims them.
 * IN_APP_NOTIFY broadcasts trigger a purchase-information request, and PURCHASE_STATE_CHANGED
 * broadcasts are parsed into per-order reports followed by a confirmation request.
 */
package com.zennobex.android.jgxcore;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the Play Store's market billing service. Requests wait until the service is bound;
 * answers and the Play Store's broadcasts go to the ResponseHandler. Signed purchase data is
 * handed on as it is: the notify server checks it, not this class.
 */
public class BillingService implements ServiceConnection {
    private static final String TAG = "BillingService";

    /**
     * Every request, bind and receiver registration uses this context.
     */
    private Context mContext = null;
    /**
     * Null until connected, and cleared again on disconnect or on a RemoteException, after which
     * new requests wait in mPendingRequests.
     */
    private IMarketBillingService mService = null;
    /**
     * True from a successful bindService until unbind; while it is true no second bind is
     * attempted.
     */
    private boolean mBound = false;
    private final ResponseHandler mResponseHandler = new ResponseHandler();
    /**
     * Requests made before the service connected, run first-in first-out.
     */
    private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
    /**
     * Sent requests keyed by the id the service returned, waiting for their response code.
     */
    private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();
    /**
     * Source of the nonce put into restore and purchase-information requests.
     */
    private final SecureRandom mRandom = new SecureRandom();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
                purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA),
                        intent.getStringExtra(Consts.INAPP_SIGNATURE));
            } else if (Consts.ACTION_NOTIFY.equals(action)) {
                // Each notification id is fetched with its own request.
                new GetPurchaseInformation(new String[] { intent.getStringExtra(Consts.NOTIFICATION_ID) }).runRequest();
            } else if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
                // Removing the entry delivers each response code once; a broadcast without an id
                // looks up -1, which is never stored.
                BillingRequest request = mSentRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
                if (request != null) {
                    // A missing code defaults to RESULT_ERROR's ordinal, and out-of-range codes
                    // also map to RESULT_ERROR.
                    request.responseCodeReceived(Consts.ResponseCode.valueOf(
                            intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal())));
                }
            }
        }
    };

    abstract class BillingRequest {
        /**
         * Sends the request now if the service is bound, else binds and keeps it until then.
         * Returns false only when the service cannot be bound.
         */
        public boolean runRequest() {
            if (mService != null) {
                run();
                return true;
            }
            if (bindToMarketBilling()) {
                // Queued when a bind has just started or a bound service is not yet connected;
                // onServiceConnected runs it later.
                mPendingRequests.add(this);
                return true;
            }
            return false;
        }

        void run() {
            try {
                long requestId = send();
                // Only requests that expect a later broadcast return a real id and are tracked.
                if (requestId != Consts.BILLING_RESPONSE_INVALID_REQUEST_ID) {
                    mSentRequests.put(requestId, this);
                }
            } catch (RemoteException e) {
                Log.w(TAG, "billing request failed", e);
                // Dropping the binder makes later requests queue until the service connects again.
                mService = null;
            }
        }

        protected Bundle makeRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, method);
            // Every request names its method, API version 2 and this package.
            request.putInt(Consts.BILLING_REQUEST_API_VERSION, 2);
            request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
            return request;
        }

        /**
         * Returns the request id of an asynchronous answer, or BILLING_RESPONSE_INVALID_REQUEST_ID.
         */
        protected abstract long send() throws RemoteException;

        /**
         * By default the response code is ignored; the purchase and restore requests override this
         * to report it.
         */
        protected void responseCodeReceived(Consts.ResponseCode responseCode) {
        }
    }

    class CheckBillingSupported extends BillingRequest {
        private final String mItemType;

        CheckBillingSupported(String itemType) {
            mItemType = itemType;
        }

        @Override
        protected long send() throws RemoteException {
            // The answer comes back in the same call, so it is reported here and no request id is
            // returned.
            Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
            request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, mItemType);
            Bundle response = mService.sendBillingRequest(request);
            // Supported only when the code equals RESULT_OK's ordinal, 0.
            int code = response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE);
            mResponseHandler.checkBillingSupportedResponse(
                    code == Consts.ResponseCode.RESULT_OK.ordinal(), mItemType);
            return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
        }
    }

    public class RequestPurchase extends BillingRequest {
        public final String mProductId;
        public final String mItemType;
        public final String mDeveloperPayload;

        RequestPurchase(String productId, String itemType, String developerPayload) {
            mProductId = productId;
            mItemType = itemType;
            mDeveloperPayload = developerPayload;
        }

        @Override
        protected long send() throws RemoteException {
            Bundle request = makeRequestBundle("REQUEST_PURCHASE");
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
            request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, mItemType);
            // The payload key is left out when there is no payload.
            if (mDeveloperPayload != null) {
                request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
            }
            Bundle response = mService.sendBillingRequest(request);
            PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
            // Without a buy intent the purchase failed at once, so its code goes straight to the
            // ResponseHandler instead of through mSentRequests.
            if (pendingIntent == null) {
                responseCodeReceived(Consts.ResponseCode.valueOf(
                        response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
                return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
            }
            // The ResponseHandler starts the buy page with an empty fill-in intent.
            mResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
            // The returned id lets the later RESPONSE_CODE broadcast reach this request; without
            // one it is not tracked.
            return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID,
                    Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        @Override
        protected void responseCodeReceived(Consts.ResponseCode responseCode) {
            mResponseHandler.responseCodeReceived(mContext, this, responseCode);
        }
    }

    public class RestoreTransactions extends BillingRequest {
        @Override
        protected long send() throws RemoteException {
            Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
            // A fresh random nonce accompanies each restore request.
            request.putLong(Consts.BILLING_REQUEST_NONCE, mRandom.nextLong());
            return mService.sendBillingRequest(request).getLong(Consts.BILLING_RESPONSE_REQUEST_ID,
                    Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        @Override
        protected void responseCodeReceived(Consts.ResponseCode responseCode) {
            mResponseHandler.responseCodeReceived(mContext, this, responseCode);
        }
    }

    class GetPurchaseInformation extends BillingRequest {
        private final String[] mNotifyIds;

        GetPurchaseInformation(String[] notifyIds) {
            mNotifyIds = notifyIds;
        }

        @Override
        protected long send() throws RemoteException {
            Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
            request.putLong(Consts.BILLING_REQUEST_NONCE, mRandom.nextLong());
            // The nonce and notification ids ask the service for the purchase data behind those
            // notifications.
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
            return mService.sendBillingRequest(request).getLong(Consts.BILLING_RESPONSE_REQUEST_ID,
                    Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }
    }

    class ConfirmNotifications extends BillingRequest {
        private final String[] mNotifyIds;

        ConfirmNotifications(String[] notifyIds) {
            mNotifyIds = notifyIds;
        }

        @Override
        protected long send() throws RemoteException {
            Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
            // Confirms the given notifications; unlike the information request it carries no
            // nonce.
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
            return mService.sendBillingRequest(request).getLong(Consts.BILLING_RESPONSE_REQUEST_ID,
                    Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }
    }

    /**
     * Must be called before register and before any request, since all of them use mContext.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    public void register(PurchaseObserver observer) {
        mResponseHandler.register(observer);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Consts.ACTION_RESPONSE_CODE);
        filter.addAction(Consts.ACTION_NOTIFY);
        filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
        // The receiver is registered on mContext, so unregister must run while mContext is still
        // the same context.
        mContext.registerReceiver(mReceiver, filter);
    }

    public void unregister(PurchaseObserver observer) {
        mResponseHandler.unregister(observer);
        try {
            // An IllegalArgumentException for a receiver that was not registered is ignored.
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    public boolean checkBillingSupported(String itemType) {
        // False only when the billing service cannot be bound; the support answer itself goes to
        // the ResponseHandler.
        return new CheckBillingSupported(itemType).runRequest();
    }

    public boolean requestPurchase(String productId, String itemType, String developerPayload) {
        return new RequestPurchase(productId, itemType, developerPayload).runRequest();
    }

    /**
     * Queued and sent requests are kept; a later request binds again and runs all queued ones once
     * connected.
     */
    public void unbind() {
        if (mBound) {
            try {
                mContext.unbindService(this);
            } catch (IllegalArgumentException e) {
            }
            mBound = false;
        }
        mService = null;
    }

    private boolean bindToMarketBilling() {
        // A bind already under way counts as success, so callers queue instead of binding twice.
        if (mBound) {
            return true;
        }
        try {
            Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
            intent.setPackage(Consts.MARKET_PACKAGE);
            mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.w(TAG, "cannot bind to the market billing service", e);
        }
        return mBound;
    }

    /**
     * The signed data lists the orders of one or more notifications. Each order is reported with
     * its developer payload, and the notifications are then confirmed.
     */
    private void purchaseStateChanged(String signedData, String signature) {
        // The raw signed data and signature are handed on before parsing, so they reach the
        // ResponseHandler even when parsing fails.
        mResponseHandler.signedDataReceive(signedData, signature);
        ArrayList<String> notifyIds = new ArrayList<String>();
        try {
            JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
            // Data without an "orders" array reports nothing and confirms nothing.
            for (int i = 0; orders != null && i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                // Ids are collected before the order is reported, so a notification whose order
                // fails to parse is still confirmed. Example: with three orders where the second
                // lacks productId, the first is reported, the ids of the first two are confirmed,
                // and the third is skipped.
                if (order.has("notificationId")) {
                    notifyIds.add(order.getString("notificationId"));
                }
                // A purchaseState outside 0 to 2 is reported as CANCELED; a missing orderId or
                // developerPayload becomes an empty string, while a missing productId or
                // purchaseTime throws.
                mResponseHandler.purchaseResponse(mContext,
                        Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
                        order.getString("productId"), order.optString("orderId", ""),
                        order.getLong("purchaseTime"), order.optString("developerPayload", ""));
            }
        } catch (Exception e) {
            Log.w(TAG, "bad signed data", e);
        }
        // Confirmation is sent only when at least one order carried a notification id.
        if (!notifyIds.isEmpty()) {
            new ConfirmNotifications(notifyIds.toArray(new String[notifyIds.size()])).runRequest();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IMarketBillingService.Stub.asInterface(service);
        // Stops early when a request's RemoteException clears mService; the rest stay queued for
        // the next connection.
        while (mService != null && !mPendingRequests.isEmpty()) {
            mPendingRequests.removeFirst().run();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // mBound stays true, so new requests are queued rather than bound again.
        mService = null;
    }
}
