package com.calvavan.k3.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases the Play Store holds for this app, by SKU.
 */
public class Inventory {
  private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

  void addPurchase(Purchase p) {
    mPurchaseMap.put(p.getSku(), p);
  }

  public List<Purchase> getAllPurchases() {
    return new ArrayList<Purchase>(mPurchaseMap.values());
  }
}
