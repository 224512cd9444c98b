/*
 * Stand-in for the PayPal library's payment description.
 */
package com.paypal.android.MEP;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Holds a payment's currency, recipient, subtotal, type, custom ID, merchant and invoice as plain
 * fields, sent to checkout as a serializable Intent extra.
 */
public class PayPalPayment implements Serializable {
    private String mCurrencyType;
    private String mRecipient;
    private BigDecimal mSubtotal;
    private int mPaymentType;
    private String mCustomID;
    private String mMerchantName;
    private PayPalInvoiceData mInvoiceData;

    public void setCurrencyType(String currencyType) { mCurrencyType = currencyType; }
    public void setRecipient(String recipient) { mRecipient = recipient; }
    public void setSubtotal(BigDecimal subtotal) { mSubtotal = subtotal; }
    public BigDecimal getSubtotal() { return mSubtotal; }
    public void setPaymentType(int paymentType) { mPaymentType = paymentType; }
    public void setCustomID(String customID) { mCustomID = customID; }
    public String getCustomID() { return mCustomID; }
    public void setMerchantName(String merchantName) { mMerchantName = merchantName; }
    public void setInvoiceData(PayPalInvoiceData invoiceData) { mInvoiceData = invoiceData; }
    public PayPalInvoiceData getInvoiceData() { return mInvoiceData; }
}
