package com.calvavan.k3.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, as the Play Store describes it in its purchase data.
 */
public class Purchase {
  private final String mItemType;
  private final String mOriginalJson;
  private final String mSignature;
  private final String mOrderId;
  private final String mPackageName;
  private final String mSku;
  private final long mPurchaseTime;
  private final int mPurchaseState;
  private final String mDeveloperPayload;
  private final String mToken;

  public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
    mItemType = itemType;
    mOriginalJson = jsonPurchaseInfo;
    mSignature = signature;
    JSONObject o = new JSONObject(jsonPurchaseInfo);
    mOrderId = o.optString("orderId");
    mPackageName = o.optString("packageName");
    mSku = o.optString("productId");
    mPurchaseTime = o.optLong("purchaseTime");
    mPurchaseState = o.optInt("purchaseState");
    mDeveloperPayload = o.optString("developerPayload");
    mToken = o.optString("token", o.optString("purchaseToken"));
  }

  public String getItemType() {
    return mItemType;
  }

  public String getOrderId() {
    return mOrderId;
  }

  public String getPackageName() {
    return mPackageName;
  }

  public String getSku() {
    return mSku;
  }

  public String getDeveloperPayload() {
    return mDeveloperPayload;
  }

  public String getToken() {
    return mToken;
  }

  public String getSignature() {
    return mSignature;
  }

  public String toString() {
    return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
  }
}
