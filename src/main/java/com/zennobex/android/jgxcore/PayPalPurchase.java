package com.zennobex.android.jgxcore;

import android.content.Intent;

import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Vector;

public class PayPalPurchase implements Serializable{
	
	private static final long serialVersionUID = 65536L;
	public int iPayPalRequestCode = 65536;
	
	// PayPal server environment; switched to 1 when a live app id is configured
	private int server = 0;

	private String appID = "YOUR_PAYPAL_APP_ID";
	private String sRecipient = "";
	private JNIApp mMainApp = null;
	private boolean bInitializeSuccess = false;
	private boolean bPendingPurchase = false;
	private boolean bStateChanged = false;
	private String sLanguage = "en_US";
	private int mInitFailedCount = 0;
	
	//these will need to be set depending on data for the sale amount.
	private String sSID = "";
	private String sUserData = "";
	private String sGoodName = "";
	private String sDescription = "";
	private String sCustomId = "";
	private String sPrice = "0";
	private int iCount = 0;
	
	private Vector<PayInfo> iPayStore = new Vector<PayInfo>();
	private boolean bEnablePayPal = false;
	private ResultDelegate mResultDelegate = null;
	
	public PayPalPurchase(JNIApp app) {
		mMainApp = app;
	}
	public void initPayPal() {
		String value = mMainApp.getProperty("PAYPAL_LIVE_ID");
		if (value != null) {
			appID = value;
			server = 1;
		}
		value = mMainApp.getProperty("PAYPAL_RECIPIENT");
		sRecipient = (value != null ? value : "");
		
		try {
			
			iPayStore.clear();
			DataInputStream dis = new DataInputStream(new FileInputStream(
					new File(mMainApp.mFileLoader.mCacheDir, "paypalhistory.dat")));
	
			int size = dis.readInt();
			for (int i = 0; i < size; i ++){
				PayInfo payInfo = new PayInfo();
				payInfo.iStatus = dis.readInt();
				payInfo.sSID = dis.readUTF();
				payInfo.sCId = dis.readUTF();
				payInfo.sPID = dis.readUTF();
				payInfo.sUD = dis.readUTF();
				iPayStore.add(payInfo);
			}			
			dis.close();
		}
		catch (Exception e) {
		}
		
	}
	public void freePayPal() {

		try {
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(
					new File(mMainApp.mFileLoader.mCacheDir, "paypalhistory.dat")));
	
			int size = iPayStore.size();			
			dos.writeInt(size);
			PayInfo payInfo;			
			for (int i = 0; i < size; i ++){
				payInfo = iPayStore.elementAt(i);
				dos.writeInt(payInfo.iStatus);
				dos.writeUTF(payInfo.sSID);
				dos.writeUTF(payInfo.sCId);
				dos.writeUTF(payInfo.sPID);
				dos.writeUTF(payInfo.sUD);
			}
			dos.flush();
			dos.close();
		}
		catch (Exception e) {
		}
		iPayStore.clear(); 
	}
	
	public void start(String lang){
		bEnablePayPal = true;
		sLanguage = lang;
		if (bInitializeSuccess){
			return; 	
		}
		bPendingPurchase = false;
		new Thread() {
			public void run() {
				PayPalPurchase.this.initLibrary();
				PayPalPurchase.this.bStateChanged = true;
			}
	    }.start();	
	}
	public void stop(){
		bEnablePayPal = false;
	}
	public void purchase(String sid, int count, String user, String good, String desc, String customId, String price){
		sSID = sid;
		sUserData = user;
		sGoodName = good;
		sDescription = desc;
		sPrice = price;
		iCount = count;
		sCustomId = customId;
		mInitFailedCount = 0;
		if (bInitializeSuccess) {
			PayPalPayment newPayment = makeSimplePayment();
			iPayPalRequestCode ++;
			mResultDelegate = new ResultDelegate(iPayPalRequestCode);
			
			// Perform the checkout.
			Intent checkoutIntent = PayPal.getInstance().checkout(newPayment, mMainApp.mMainActivity, mResultDelegate);
			
			// Start the PayPal payment flow.
			mMainApp.mMainActivity.startActivityForResult(checkoutIntent, iPayPalRequestCode);
		}
		else {

	    	bPendingPurchase = true;// waiting for initialize finish.
		}
	}
	public void finishPurchase(String sid, String user, String customId, String payKey){
		synchronized(iPayStore) {
			Enumeration<PayInfo> enumer = iPayStore.elements();
			PayInfo payInfo;
			while (enumer.hasMoreElements()) {			
				payInfo = enumer.nextElement();
				if(payInfo.sSID.compareTo(sid)==0 && payInfo.sUD.compareTo(user)==0 &&
						payInfo.sCId.compareTo(customId) == 0 && payInfo.sPID.compareTo(payKey) == 0){
					iPayStore.remove(payInfo);
					break;
				}
			}
		}
	}
	public void update() {
		if(!bEnablePayPal){
			return;
		}
		if (bStateChanged) {
			bStateChanged = false;
			if (PayPal.getInstance().isLibraryInitialized()) {
				
				bInitializeSuccess = true;
				
				if (bPendingPurchase ) {
					bPendingPurchase = false;
					// Run the purchase that was waiting for the library initialization.
					iPayPalRequestCode ++;
					mResultDelegate = new ResultDelegate(iPayPalRequestCode);
					PayPalPayment newPayment = makeSimplePayment();
					Intent checkoutIntent = PayPal.getInstance().checkout(newPayment, mMainApp.mMainActivity, mResultDelegate);
					
					// Start the PayPal payment flow.
					mMainApp.mMainActivity.startActivityForResult(checkoutIntent, iPayPalRequestCode);
				}
			}
			else {
		    	
				bInitializeSuccess = false;
				mInitFailedCount ++;
				if (bPendingPurchase && mInitFailedCount > 10) {// after more than 10 failed initializations, report the purchase as failed
					bPendingPurchase = false;
					nativeOnPurchaseDone(0,sSID, sUserData, sCustomId,"");
				}
				new Thread() {
					public void run() {
						try {
							Thread.sleep(500);
						} catch(InterruptedException e) {
						}
						PayPalPurchase.this.initLibrary();
						PayPalPurchase.this.bStateChanged = true;	                    
					}
			    }.start();
			}
		}
		if (mResultDelegate != null) {
			synchronized(mResultDelegate) {
				if (ResultDelegate.mFinished) {
					if (ResultDelegate.mCode == iPayPalRequestCode) {
						PayInfo payInfo = new PayInfo();
						payInfo.iStatus = ResultDelegate.mStatus;
						payInfo.sSID = sSID;
						payInfo.sCId = sCustomId;
						payInfo.sPID = ResultDelegate.mPayKey;
						payInfo.sUD = sUserData;
						synchronized(iPayStore) {
							iPayStore.add(payInfo);
						}	
					}
					ResultDelegate.mFinished = false;
					ResultDelegate.mCode = 0;
					ResultDelegate.mStatus = 0;
					ResultDelegate.mPayKey = "";
					mResultDelegate = null;
				}
			}
		}
		synchronized(iPayStore) {
			PayInfo payInfo;
			Enumeration<PayInfo> enumer = iPayStore.elements();
			while (enumer.hasMoreElements()) {			
				payInfo = enumer.nextElement();
				if (!payInfo.bChecked){
					payInfo.bChecked = true;
					nativeOnPurchaseDone(payInfo.iStatus, payInfo.sSID, payInfo.sUD, payInfo.sCId, payInfo.sPID);
				}
			}
		}
	}

    /**
     * This is the function that initializes the communication channel with PayPal.
     * Uses PayPal.getInstance() to check whether it is already initialized.
     */
    void initLibrary() {

        if (PayPal.getInstance() == null) {

            // This is the main initialization call that takes in your Context, the Application ID, and the server you would like to connect to.
            PayPal pp = PayPal.initWithAppID(mMainApp.mMainActivity, appID, server);
            
            // -- These are required settings.
            pp.setLanguage(sLanguage);	// Sets the language for the library.
            // --

            // -- These are a few of the optional settings.
            // Sets the fees payer.  If there are fees for the transaction, this person will pay for them.  Possible values are FEEPAYER_SENDER,
            // FEEPAYER_PRIMARYRECEIVER, FEEPAYER_EACHRECEIVER, and FEEPAYER_SECONDARYONLY.
            pp.setFeesPayer(0);
            
            // Sets whether you would like to enable Shipping address selection within the PayPal flow.
            pp.setShippingEnabled(true);
            
            // Sets whether you will dynamically specify the total amount of the payment instead of the library adding up the amounts.
            pp.setDynamicAmountCalculationEnabled(false);
        }

    }

    /**
     * This function creates a PayPal payment in USD for the current item and count.
     */
    PayPalPayment makeSimplePayment() { 
    	//calculate the payment amount the user should pay based on sPrice and iCount
    	int payint = (int) ((new Float(sPrice).floatValue() * 100) * iCount + 0.5);
    	String payamount = String.format("%d.%02d", payint / 100, payint % 100);
    	
    	
    	// For simple payments, the only thing you need to do is set the amount of the payment, and the recipient.

        // Create a basic PayPal payment
        final PayPalPayment newPayment = new PayPalPayment();
        
    	newPayment.setCurrencyType("USD");
        // Sets the recipient for the payment.
        newPayment.setRecipient(sRecipient);
        
        // Sets the amount of the payment, not including tax and shipping amounts.
        newPayment.setSubtotal(new BigDecimal(payamount));
        
        // Sets the payment type.
        newPayment.setPaymentType(0);
        newPayment.setCustomID(sCustomId);

        newPayment.setMerchantName("SAMPLE MERCHANT");

        // PayPalInvoiceData holds an ArrayList of PayPalInvoiceItem.
        PayPalInvoiceData invoice = new PayPalInvoiceData();

        PayPalInvoiceItem item1 = new PayPalInvoiceItem();

        // Sets the name of the item.
        item1.setName(xmlEncoded(sGoodName)); // escape the sGoodName for XML

        // Sets the total price of the item.
        item1.setTotalPrice(new BigDecimal(payamount));

        // Sets the unit price of the item.
        item1.setUnitPrice(new BigDecimal(sPrice));

        // Set the number of items.
        item1.setQuantity(iCount);

        // Add the items to the invoice.
        invoice.getInvoiceItems().add(item1);

        // Sets the invoice data.
        newPayment.setInvoiceData(invoice);
        
    	return newPayment;
    }
    private String xmlEncoded(String xml) {
    	 try {
	           ByteArrayOutputStream blob = new ByteArrayOutputStream();
	           OutputStreamWriter osw = new OutputStreamWriter(blob);
	           for (int i = 0; i < xml.length(); ++i) {
	              char ch = xml.charAt(i);
	              switch (ch) {
	                  case '<':
	                      osw.write('&');osw.write('l');osw.write('t');osw.write(';');
	                      break;
	                  case '>':
	                      osw.write('&');osw.write('g');osw.write('t');osw.write(';');
	                      break;
	                  case '"':
	                      osw.write('&');osw.write('q');osw.write('u');osw.write('o');osw.write('t');osw.write(';');
	                      break;
	                  case '\'':
	                      osw.write('&');osw.write('a');osw.write('p');osw.write('o');osw.write('s');osw.write(';');
	                      break;
	                  case '&':
	                      osw.write('&');osw.write('a');osw.write('m');osw.write('p');osw.write(';');
	                      break;
	                  default:
	                      if (ch < 0x20 || ch > 0x7e) {
	                         osw.write('&');osw.write('#');osw.write('x');
	                         osw.write(Integer.toString(ch, 16));
	                         osw.write(';');
	                      } else {
	                         osw.write(ch);
	                      }
	                      break;
	              }
	           }
	           osw.flush();
	           return new String(blob.toByteArray());
    	 } catch (IOException ioe) {
    	 }
         return "";
   }
    class PayInfo {
    	public int iStatus = 0;
    	public String sSID = "";
    	public String sCId = "";
    	public String sPID = "";
    	public String sUD = "";
    	public boolean bChecked = false;
    }
	private native void nativeOnPurchaseDone(int status, String SID, String UD, String CID,String PID);
}
