/*
 * Stand-in for the PayPal library's invoice item.
 */
package com.paypal.android.MEP;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Holds an invoice line's name, prices and quantity as plain fields.
 */
public class PayPalInvoiceItem implements Serializable {
    private String mName;
    private BigDecimal mTotalPrice;
    private BigDecimal mUnitPrice;
    private int mQuantity;

    public void setName(String name) { mName = name; }
    public String getName() { return mName; }
    public void setTotalPrice(BigDecimal totalPrice) { mTotalPrice = totalPrice; }
    public void setUnitPrice(BigDecimal unitPrice) { mUnitPrice = unitPrice; }
    public void setQuantity(int quantity) { mQuantity = quantity; }
    public int getQuantity() { return mQuantity; }
}
