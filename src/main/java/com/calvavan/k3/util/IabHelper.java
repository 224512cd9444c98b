/*
 * Drives in-app billing through the Play Store's version 3 service. startSetup binds to the
 * service and asks whether in-app items are supported, and only a zero answer sets mSetupDone,
 * which purchase, inventory and consume calls check first. launchPurchaseFlow fetches a buy intent
 * and starts it for a result while remembering the request code and listener, and the activity
 * must pass its onActivityResult into handleActivityResult, which builds a Purchase from the
 * returned extras. queryInventoryAsync and consumeAsync make their blocking service calls on a new
 * thread and post the listener call through mHandler. dispose unbinds and resets this state, so
 * setup has to run again afterwards.
 */
package com.calvavan.k3.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * Client of the Play Store's in-app billing service (API version 3): setup, inventory query,
 * purchase flow and consumption. Purchases are not checked here: the game server checks them.
 * Asynchronous results are delivered on the main thread.
 */
public class IabHelper {
  private static final String TAG = "IabHelper";

  /**
   * Response codes sent by the billing service itself; 0 is the only success.
   */
  public static final int BILLING_RESPONSE_RESULT_OK = 0;
  public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

  /**
   * The helper's own codes are negative, unlike the service codes above, so a listener can tell a
   * local failure from a Play Store answer.
   */
  public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
  public static final int IABHELPER_BAD_RESPONSE = -1002;
  public static final int IABHELPER_USER_CANCELLED = -1005;
  public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
  public static final int IABHELPER_NOT_SET_UP = -1009;

  /**
   * Item type and the keys of the bundles and result extras exchanged with billing API version 3.
   */
  public static final String ITEM_TYPE_INAPP = "inapp";
  public static final String RESPONSE_CODE = "RESPONSE_CODE";
  public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
  public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
  public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
  public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
  public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
  public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

  public interface OnIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
  }

  public interface QueryInventoryFinishedListener {
    void onQueryInventoryFinished(IabResult result, Inventory inventory);
  }

  public interface OnIabPurchaseFinishedListener {
    void onIabPurchaseFinished(IabResult result, Purchase info);
  }

  public interface OnConsumeFinishedListener {
    void onConsumeFinished(Purchase purchase, IabResult result);
  }

  private final Context mContext;
  /**
   * Bound to the main looper, so results computed on worker threads are handed back on the UI
   * thread.
   */
  private final Handler mHandler = new Handler(Looper.getMainLooper());
  /**
   * Null until the service connects, and null again after a disconnect or dispose.
   */
  private IInAppBillingService mService = null;
  private ServiceConnection mServiceConn = null;
  /**
   * True only after isBillingSupported answered 0; when false, purchase, inventory and consume
   * calls report IABHELPER_NOT_SET_UP.
   */
  private boolean mSetupDone = false;
  /**
   * Together with mPurchaseListener this marks the one purchase flow in progress; -1 means none.
   */
  private int mRequestCode = -1;
  private OnIabPurchaseFinishedListener mPurchaseListener = null;

  public IabHelper(Context ctx) {
    // The application context keeps the service binding independent of any activity passed in
    // later.
    mContext = ctx.getApplicationContext();
  }

  public void startSetup(final OnIabSetupFinishedListener listener) {
    mServiceConn = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IInAppBillingService.Stub.asInterface(service);
        int response;
        try {
          // Asks API version 3 whether this package can sell in-app items.
          response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
        } catch (Exception e) {
          response = IABHELPER_REMOTE_EXCEPTION;
        }
        // Any answer but 0, including the -1001 from an exception, leaves billing not set up; the
        // listener hears the code either way.
        mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
        listener.onIabSetupFinished(new IabResult(response,
            mSetupDone ? "Setup successful." : "Error checking for billing v3 support."));
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        // Only the binder is dropped; mSetupDone keeps its value.
        mService = null;
      }
    };
    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    // Setting the package makes the intent explicit, which bindService requires from API 21, and
    // limits the bind to the Play Store app.
    intent.setPackage("com.android.vending");
    boolean bound = false;
    try {
      bound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
    } catch (SecurityException e) {
      Log.w(TAG, "cannot bind to the billing service", e);
    }
    // When binding fails the listener is called at once, before startSetup returns, with code 3;
    // clearing mServiceConn keeps dispose from unbinding a connection that was never made.
    if (!bound) {
      mServiceConn = null;
      listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
          "Billing service unavailable on device."));
    }
  }

  /**
   * Can be called repeatedly: unbindService's IllegalArgumentException for an unbound connection
   * is ignored, and the reset fields make later purchase, inventory and consume calls report
   * IABHELPER_NOT_SET_UP until startSetup runs again.
   */
  public void dispose() {
    if (mServiceConn != null) {
      try {
        mContext.unbindService(mServiceConn);
      } catch (IllegalArgumentException e) {
      }
    }
    mServiceConn = null;
    mService = null;
    mSetupDone = false;
    mPurchaseListener = null;
  }

  /**
   * extraData is sent as the developer payload; errors before the buy screen opens reach the
   * listener synchronously with a null Purchase.
   */
  public void launchPurchaseFlow(Activity act, String sku, int requestCode,
      OnIabPurchaseFinishedListener listener, String extraData) {
    if (!mSetupDone) {
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up."), null);
      return;
    }
    try {
      Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
      int response = buyIntentBundle.getInt(RESPONSE_CODE);
      PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
      // A missing RESPONSE_CODE reads as 0, so the null check on the intent also catches an answer
      // that carries no buy intent.
      if (response != BILLING_RESPONSE_RESULT_OK || pendingIntent == null) {
        listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
        return;
      }
      // Stored before the buy screen starts so handleActivityResult can match its result to this
      // listener.
      mRequestCode = requestCode;
      mPurchaseListener = listener;
      act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
    } catch (Exception e) {
      Log.e(TAG, "purchase flow failed", e);
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to send intent."), null);
    }
  }

  /**
   * Returns true when the result belongs to the purchase flow in progress.
   */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    // Results with another request code, or with no flow in progress, are left for the activity to
    // handle.
    if (requestCode != mRequestCode || mPurchaseListener == null) {
      return false;
    }
    OnIabPurchaseFinishedListener listener = mPurchaseListener;
    // Cleared before the listener runs, so each flow is reported once and a listener that starts a
    // new purchase keeps its own registration.
    mPurchaseListener = null;
    mRequestCode = -1;
    if (data == null) {
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
      return true;
    }
    // A result without RESPONSE_CODE counts as 0; for example RESULT_OK with purchase data but no
    // code is a success.
    int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
    String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
    if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
      try {
        Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
      } catch (Exception e) {
        listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
      }
    } else if (resultCode == Activity.RESULT_CANCELED) {
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
    } else {
      // Example: RESULT_OK with code 0 but no purchase data becomes -1006, while a service code
      // such as 7 is passed on unchanged.
      listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK
          ? IABHELPER_UNKNOWN_PURCHASE_RESPONSE : response, "Purchase failed."), null);
    }
    return true;
  }

  /**
   * The listener always receives a non-null Inventory: empty when billing is not set up, and
   * possibly holding earlier pages when a later page fails.
   */
  public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
    new Thread(new Runnable() {
      public void run() {
        final Inventory inventory = new Inventory();
        IabResult result;
        if (!mSetupDone) {
          result = new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up.");
        } else {
          result = queryPurchases(inventory);
        }
        final IabResult finalResult = result;
        mHandler.post(new Runnable() {
          public void run() {
            listener.onQueryInventoryFinished(finalResult, inventory);
          }
        });
      }
    }).start();
  }

  public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
    new Thread(new Runnable() {
      public void run() {
        int response;
        try {
          // Consumes by purchase token; 0 means the item was consumed.
          response = mSetupDone
              ? mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken())
              : IABHELPER_NOT_SET_UP;
        } catch (Exception e) {
          response = IABHELPER_REMOTE_EXCEPTION;
        }
        final IabResult result = new IabResult(response,
            response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku()
                : "Error consuming sku " + purchase.getSku());
        mHandler.post(new Runnable() {
          public void run() {
            listener.onConsumeFinished(purchase, result);
          }
        });
      }
    }).start();
  }

  /**
   * Reads owned items page by page, passing back each continuation token until the service returns
   * none or an empty one. Example: pages of three and two purchases with distinct SKUs leave five
   * entries, but a repeated SKU keeps only the later purchase because Inventory is keyed by SKU.
   */
  private IabResult queryPurchases(Inventory inventory) {
    String continueToken = null;
    try {
      do {
        Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
        int response = ownedItems.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
          return new IabResult(response, "Error refreshing inventory (querying owned items).");
        }
        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
        for (int i = 0; purchaseDataList != null && i < purchaseDataList.size(); ++i) {
          // A missing or short signature list gives an empty signature rather than stopping the
          // read.
          inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i),
              signatureList != null && i < signatureList.size() ? signatureList.get(i) : ""));
        }
        continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
      } while (continueToken != null && continueToken.length() > 0);
    } catch (Exception e) {
      // Remote errors and unparsable purchase JSON both end the read with -1001.
      return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory.");
    }
    return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
  }
}
