/*
 * Parses the JSON purchase data that the Play Store returns into package name, SKU, developer
 * payload and purchase token, and keeps the raw JSON for toString.
 */
package com.calvavan.k3.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, as the Play Store describes it in its purchase data.
 */
public class Purchase {
  private final String mItemType;
  private final String mOriginalJson;
  private final String mPackageName;
  private final String mSku;
  private final String mDeveloperPayload;
  private final String mToken;

  public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
    mItemType = itemType;
    mOriginalJson = jsonPurchaseInfo;
    // Invalid JSON throws JSONException, which the billing helper's callers turn into an error
    // result.
    JSONObject o = new JSONObject(jsonPurchaseInfo);
    // optString yields an empty string for a missing key, so absent fields never become null.
    mPackageName = o.optString("packageName");
    mSku = o.optString("productId");
    mDeveloperPayload = o.optString("developerPayload");
    // Reads "token" first, falls back to "purchaseToken", and ends with an empty string when both
    // are missing.
    mToken = o.optString("token", o.optString("purchaseToken"));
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

  public String toString() {
    return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
  }
}
