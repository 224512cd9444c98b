/*
 * Runs an in-app payment flow in a WebView and then tracks each paid order until the server
 * confirms it. payPurchase builds the current order from the caller's fields and device data, then
 * posts a message so show() adds the WebView. show() asks the order server for a pay id and then
 * posts a signed form into the page. When the UI is dismissed, an order that got a pay id joins a
 * table that is saved to a file and polled for status. Each call to update() hands settled results
 * to native code and polls pending orders once mRequestInterval has passed. finishPurchase
 * confirms an order, and a successful confirmation removes it from the table.
 */
package com.zennobex.android.jgxcore;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KZPurchase {
	/**
	 * Default endpoints. initPurchase replaces each one with its app property when that property
	 * is set.
	 */
	private String												mRequestOrderURL = "http://pay.vendor.example/pay/getPayid";
	private String												mGetOrdersStatusURL = "http://pay.vendor.example/pay/queryOrdersStatus";
	private String												mConfirmOrderURL = "http://pay.vendor.example/pay/payComplete";
	private String												mWebServiceURL = "http://passport.portal.example/m/pay.do?m=toPay";
	/**
	 * Appended last to the string that doWebServcie hashes into the sign parameter. The
	 * KZPURCHASE_KEY property overrides it.
	 */
	private String												mKey = "YOUR_SIGN_KEY";
	
	/**
	 * UI texts, filled in by the constructor from app properties, with built-in fallbacks when a
	 * property is missing.
	 */
	private String												mSTR_Connecting = null;
	private String												mSTR_NetworkError = null;
	private String												mSTR_OK = null;
	private String												mSTR_Retry = null;
	private String												mSTR_Cancel = null;
	private String												mSTR_CancelComfirm = null;

    private JNIApp                                              mMainApp = null;
    
    /**
     * One client shared by order creation, status polling and confirmation. Each request carries a
     * listener and user data, and both come back in the stub passed to the callbacks.
     */
    JSONHttpRequest												mJSONHttpRequest = null;
    /**
     * Polling gap in milliseconds. startPurchase sets it from seconds, so an interval of 30 gives
     * 30000.
     */
    private int													mRequestInterval = 20000;
    /**
     * Poll budget that payPurchase and startPurchase copy into each order's mRequestCount.
     */
    private int													mTryRequestCount = 10;
    /**
     * Steps of the purchase UI. retry() uses them to choose which step to repeat after an error.
     */
    private final int											STATE_READY = 0;
	private final int											STATE_REQUESTORDER = 1;
	private final int											STATE_WEBBROWSER = 2;
	
  	/**
  	 * DIALOG_RETRY is 1, the same what-value the handler maps to dismiss(). DIALOG_CANCEL and
  	 * DIALOG_LAST are both 2.
  	 */
  	public final int	DIALOG_FIRST		=	1;
  	public final int    DIALOG_RETRY        =   DIALOG_FIRST;       //重试对话框
  	public final int    DIALOG_CANCEL		=	DIALOG_FIRST + 1;   //取消对话框
  	public final int	DIALOG_LAST			=	DIALOG_FIRST + 1; 	//最大数	
	
	private int													mState = STATE_READY;
	private WebView												mWebView = null;
	/**
	 * Static and read through the class by the status listener. While false, settled orders are
	 * not queued for notification and update() delivers nothing.
	 */
	private static boolean 										mStarted;
	private ProgressDialog										mProgressDialog = null;
	/**
	 * Stays true when the spinner is cancelled by the user, so that declining the cancel
	 * confirmation can show the spinner again.
	 */
	private boolean												mShowProgressDialog = false;
	private boolean												mShowPurchaseUI = false;
	private JSONObject											mOrderRespondJSON = null;
	/**
	 * The order being paid. It is static, replaced on every payPurchase call, and must be set
	 * before show() or dismiss() runs.
	 */
	private static OrderInfo									mCurOrder;
	private boolean												mBackPressed = false;	
	/**
	 * Stub of the order-creation request in flight. The done callback ignores replies from any
	 * other stub.
	 */
	private JSONHttpRequestStub									mRequestOrder = null;

	/**
	 * Bridge named "purchase" for page scripts. Every method posts what=1 (DIALOG_RETRY), which
	 * the handler turns into dismiss(). So success, failure and close all remove the UI and hand
	 * the order to status polling.
	 */
	private Object												mJSInterface = new Object() {
        @JavascriptInterface
        public void onSuccess() {
            mHandler.sendEmptyMessage(DIALOG_RETRY);
        } 

        @JavascriptInterface
        public void onFail() {
            mHandler.sendEmptyMessage(DIALOG_RETRY);
        } 

        @JavascriptInterface
        public void closePage() {
            mHandler.sendEmptyMessage(DIALOG_RETRY);
        } 
    };
	
	private JSONHttpRequestListener								mRequestOrderListener = new JSONHttpRequestListener() {
        @Override
        public void OnJSONRequestDone(JSONHttpRequestStub rqs) {
        	// A reply that belongs to an earlier, replaced request is dropped here.
        	if (mRequestOrder == rqs) {
	        	mRequestOrder = null;
	        	mOrderRespondJSON = rqs.mJSONObject;
	        	// A missing reply or one without payId opens the retry dialog. mState is still
	        	// STATE_REQUESTORDER, so Retry asks for a new order.
	        	if (mOrderRespondJSON == null || !mOrderRespondJSON.has("payId")) {
	        		hideProgressDialog();
	        		onError();
	        	}
	        	else {
	        		try {
						// Storing the pay id is what later makes dismiss() register this order for
						// polling.
						mCurOrder.mOrderID = mOrderRespondJSON.getString("payId");
					} catch (JSONException e) {
						e.printStackTrace();
						onError();
						return;
					}
					// doWebServcie reads payId and time again from mOrderRespondJSON, so that
					// field must be set before this call.
					doWebServcie();
					hideProgressDialog();
	        	}
        	}
        }
        @Override
        public void OnJSONRequestError(JSONHttpRequestStub rqs, int error) {
        	// Clearing the stub stops dismiss() from cancelling a request that has already ended.
        	mRequestOrder = null;
        	hideProgressDialog();
			onError();
        }
        @Override
        public void OnJSONRequestCancel(JSONHttpRequestStub rqs) {
        	// Cancels come from dismiss() or from a repeated doRequestOrder. Only the spinner is
        	// closed, and no error dialog is shown.
        	mRequestOrder = null;
        	hideProgressDialog();
        }
    };
    
    private Handler												mHandler = null;
    /**
     * mOrderList holds the tracked orders keyed by pay id and is what gets saved to disk.
     * mRequestStatusList holds the ids that have a status query in flight, so the same order is
     * not queried twice. mNotifyOrderList is the queue that update() drains.
     */
    private Hashtable<String, OrderInfo>						mOrderList = new Hashtable<String, OrderInfo>();
    private Hashtable<String, OrderInfo>						mRequestStatusList = new Hashtable<String, OrderInfo>();
    private Vector<OrderInfo>									mNotifyOrderList = new Vector<OrderInfo>();
    
    /**
     * mResult is the local outcome reported to native code. mServerStatus is the last status code
     * the server returned.
     */
    private static class OrderInfo {
    	public static final int STATUS_PROGRESSING = 0;
    	public static final int STATUS_SUCCESSFUL = 1;
    	public static final int STATUS_ALREADYCONFIRM = 2;
    	public static final int STATUS_FAILED = -1;
    	public static final int STATUS_TIMEOUT = -2;
    	public static final int STATUS_VERIFYERROR = -3;
    	public static final int STATUS_INVALIDORDER = -4;
    	
    	public int mResult = 0;
    	public int mServerStatus = 0;
    	public String mOrderID = "";  // @RESP payId
    	public String mGameID = "";   // @REQ  gameid
    	public String mAreaID = "";   // @REQ  areaid
    	public String mServerID = ""; // @REQ  serverid
    	public String mIMEI = "";     // @REQ  imei
    	public String mAccountID = "";
    	public String mRoleID = "";
    	public Double mPayPrice = 0.0;
    	public String mPayMemo = "";
    	public String mCBURL = "";
    	public String mChannelID = "";
    	public String mDeviceType = ""; // @REQ  device_type
    	public String mDeviceID = "";   // @REQ  device_id
    	public String mGVersion = "";   // @REQ  gversion
    	public String mOSVersion = "";  // @REQ  osversion
    	public String mUserData = "";
    	public String mPayType = "";    // @REQ  payTypeId
    	
    	/**
    	 * Set by finishPurchase. Finished orders are skipped by polling and by notification.
    	 */
    	public boolean mFinished = false;
    	
    	/**
    	 * Polls left for this order, where -1 means unlimited in requestOrderInfo(). Orders read
    	 * from the file keep -1 until startPurchase assigns a budget.
    	 */
    	public int mRequestCount = -1;
    	
    }
    
    public KZPurchase (JNIApp app) {
        mMainApp = app;
        mJSONHttpRequest = new JSONHttpRequest (mMainApp.mMainActivity);
        
        // 初始化网页展示内容
        mWebView = new WebView (mMainApp.mMainActivity);
        // The WebView fills its parent and is reused for every purchase. show() adds it to the
        // layout and dismiss() removes it.
        mWebView.setLayoutParams (new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		mWebView.getSettings().setJavaScriptEnabled (true);
		mWebView.setWebChromeClient (new WebChromeClient ());
		mWebView.setWebViewClient (new WebViewClient () {
			// Finishing or failing a page load hides the spinner, and following a link shows it,
			// so the spinner covers each page load.
			public void onPageFinished(WebView view, String url) {  
		    	super.onPageFinished(view, url);
		    	hideProgressDialog();
		    }
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	showProgressDialog();
		        return super.shouldOverrideUrlLoading(view, url);
		    }
		    public void onReceivedError (WebView view, int error, String errorString, String url) {
		    	super.onReceivedError(view, error, errorString, url);
		    	hideProgressDialog();
		    }
        });
		mWebView.addJavascriptInterface(mJSInterface, "purchase");
        
        // 展示购买界面
        mHandler = new Handler () {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					show();
					break;
					
				case 1:
					dismiss();
					break;
				}
			}
        };
        
        // Each property lookup falls back to a built-in text when it returns null.
        mSTR_Connecting = mMainApp.getProperty ("DC_CONNECTING");
        if (mSTR_Connecting == null)
        	mSTR_Connecting = "正在连接，请稍候...";
        mSTR_NetworkError = mMainApp.getProperty ("DC_NETWORKERROR");
        if (mSTR_NetworkError == null)
        	mSTR_NetworkError = "网络错误，请重试";
        mSTR_OK = mMainApp.getProperty ("OK");
        if (mSTR_OK == null)
        	mSTR_OK = "确定";
        mSTR_Retry = mMainApp.getProperty ("Retry");
        if (mSTR_Retry == null)
        	mSTR_Retry = "重试";
        mSTR_Cancel = mMainApp.getProperty ("Cancel");
        if (mSTR_Cancel == null)
        	mSTR_Cancel = "取消";
        mSTR_CancelComfirm = mMainApp.getProperty ("DC_CANCELCOMFIRM");
        if (mSTR_CancelComfirm == null)
        	mSTR_CancelComfirm = "您确定要取消购买吗？";
    }	
	
	/**
	 * Creates a dialog only when none is showing, so repeated calls keep a single spinner.
	 * Cancelling it with back drops the reference and opens the cancel confirmation.
	 */
	private void showProgressDialog () {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mMainApp.mMainActivity);
	        mProgressDialog.setProgressStyle (0);
	        mProgressDialog.setMessage (mSTR_Connecting);
	        mProgressDialog.setCancelable (true);
	        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mProgressDialog = null;
					onUserCancel();
				}
	        });
	        mProgressDialog.show();
	        mShowProgressDialog = true;
		}
	}
	private void hideProgressDialog () {
		if (mProgressDialog != null) {
        	// This clears the flag, unlike the cancel path, so a later cancel confirmation does
        	// not bring the spinner back.
        	mShowProgressDialog = false;
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
    /** 弹出网络错误对话框 */
	private void onError(){
		showDialog(DIALOG_RETRY);
	}
	
	private void onUserCancel() {
		showDialog(DIALOG_CANCEL);
	}
	
	/**
	 * Requires mCurOrder, which payPurchase sets before posting the message that leads here.
	 */
	public void show () {
		mShowPurchaseUI = true;
		
		// 展示UI
		mMainApp.mMainActivity.getWindow().clearFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mMainApp.mMainLayout.addView (mWebView);
		mWebView.bringToFront ();
		mWebView.requestFocus();
		
		// Clearing the view and the history keeps the previous purchase's page from showing or
		// being navigated back to.
		mWebView.clearView();
		mWebView.clearHistory();
		
		// 请求订单信息
		
		mState = STATE_READY;
		// Sets mState to STATE_REQUESTORDER and starts the order request.
		doRequestOrder();
	}
	
	/**
	 * Any step ends here, whether through the cancel buttons, the back key or the page script.
	 */
	public void dismiss () {
		// 隐藏UI
		mWebView.clearView();
		mMainApp.mMainLayout.removeView (mWebView);
		mMainApp.mMainActivity.getWindow().addFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 增加订单到订单列表
		if (!mCurOrder.mOrderID.equals("")) {
			synchronized (mOrderList) {
				mOrderList.put(mCurOrder.mOrderID, mCurOrder);
				// The table is saved right away, so the order survives a restart before its status
				// is known.
				saveLocalOrder();
			}
			// Queries status at once. Nothing is sent if a query for this id is already in flight.
			requestOrderInfo(mCurOrder);
		}
		
		
		// 停止订单请求网络通讯
		if (mRequestOrder != null) {
			mJSONHttpRequest.cancel(mRequestOrder);
			mRequestOrder = null;
		}
		
		mShowPurchaseUI = false;
	}
	
	 /**
	  * The Retry button repeats the step recorded in the mState field, and Cancel closes the UI.
	  * On the cancel dialog, OK closes the UI and Cancel shows the spinner again if it had been
	  * up.
	  */
	 private void  showDialog(int mState){
		 switch(mState){
		 case DIALOG_RETRY:
			 AlertDialog.Builder builderRetry = new AlertDialog.Builder(
		                mMainApp.mMainActivity);
			 builderRetry.setMessage(mSTR_NetworkError)
			 .setCancelable(false)
         	 .setPositiveButton(
         			mSTR_Retry,
         			new DialogInterface.OnClickListener() {
         				public void onClick(
         						DialogInterface dialog,
         						int id) {
         					retry();
         					dialog.cancel();
         				}
         			})
         	 .setNegativeButton(
         			mSTR_Cancel,
         			new DialogInterface.OnClickListener() {
         				public void onClick(
         						DialogInterface dialog,
         						int id) {
                            dialog.cancel();
                            dismiss();
         				}
         			})
         	.create().show();
		 break;
		 case DIALOG_CANCEL:
			 AlertDialog.Builder builderCancel = new AlertDialog.Builder(
		                mMainApp.mMainActivity);
			 builderCancel.setMessage(mSTR_CancelComfirm)
			 .setCancelable(false)
         	 .setPositiveButton(
         			mSTR_OK,
         			new DialogInterface.OnClickListener() {
         				public void onClick(
         						DialogInterface dialog,
         						int id) {
                            dialog.cancel();
                            dismiss();
         				}
         			})
         	 .setNegativeButton(
         			mSTR_Cancel,
         			new DialogInterface.OnClickListener() {
         				public void onClick(
         						DialogInterface dialog,
         						int id) {
                            dialog.cancel();
                            if (mShowProgressDialog)
                            	showProgressDialog();
         				}
         			})
         	 .create().show();
		 break;
		 }
		 }	
	
	
	
	/**
	 * Replaces any earlier creation request. The new stub becomes the only one whose reply is
	 * accepted.
	 */
	void doRequestOrder () {
		mOrderRespondJSON = null;
		if (mRequestOrder != null) {
			mJSONHttpRequest.cancel(mRequestOrder);
		}
		mState = STATE_REQUESTORDER;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("gameid", mCurOrder.mGameID));
		params.add(new BasicNameValuePair("areaid", mCurOrder.mAreaID));
		params.add(new BasicNameValuePair("serverid", mCurOrder.mServerID));
		params.add(new BasicNameValuePair("imei", mCurOrder.mIMEI));
		params.add(new BasicNameValuePair("accountid", mCurOrder.mAccountID));
		params.add(new BasicNameValuePair("roleid", mCurOrder.mRoleID));
		// Double.toString is used here, so 6 is sent as "6.0", while the form and the sign use two
		// decimals ("6.00").
		params.add(new BasicNameValuePair("payprice", mCurOrder.mPayPrice.toString()));
		params.add(new BasicNameValuePair("paymemo", mCurOrder.mPayMemo));
		params.add(new BasicNameValuePair("cburl", mCurOrder.mCBURL));
		params.add(new BasicNameValuePair("channel", mCurOrder.mChannelID));
		params.add(new BasicNameValuePair("device_type", mCurOrder.mDeviceType));
		params.add(new BasicNameValuePair("device_id", mCurOrder.mDeviceID));
		params.add(new BasicNameValuePair("gversion", mCurOrder.mGVersion));
		params.add(new BasicNameValuePair("osversion", mCurOrder.mOSVersion));
		params.add(new BasicNameValuePair("payTypeId", mCurOrder.mPayType));
		// The current order rides along as user data, and the spinner stays up until a callback
		// hides it.
		mRequestOrder = mJSONHttpRequest.request (mRequestOrderURL, params, mRequestOrderListener, mCurOrder);
		showProgressDialog();
	}
	
	/**
	 * Sends the form to the payment page. The pay id and time from the creation reply are joined
	 * with the order fields and a sign.
	 */
	@SuppressWarnings("deprecation")
	void doWebServcie () {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String payId = "";
		String payTime = "";
		try {
			// If the reply lacks payId or time, the retry dialog opens and mState is set back to
			// STATE_REQUESTORDER, so Retry asks for a fresh order.
			if (mOrderRespondJSON == null)
				throw new Exception("order error!");
			if (!mOrderRespondJSON.has("payId"))
				throw new Exception("order error!");
			payId = mOrderRespondJSON.getString("payId");
			if (!mOrderRespondJSON.has("time"))
				throw new Exception("order error!");
			payTime = mOrderRespondJSON.getString("time");
		}
		catch (Exception e) {
			e.printStackTrace();
			onError();
			mState = STATE_REQUESTORDER;
			return;
		}
		
		params.add(new BasicNameValuePair("payTypeId", mCurOrder.mPayType));
		params.add(new BasicNameValuePair("payId", payId));
		params.add(new BasicNameValuePair("paytime", payTime));
		params.add(new BasicNameValuePair("gameid", mCurOrder.mGameID));
		params.add(new BasicNameValuePair("areaid", mCurOrder.mAreaID));
		params.add(new BasicNameValuePair("serverid", mCurOrder.mServerID));
		params.add(new BasicNameValuePair("imei", mCurOrder.mIMEI));
		params.add(new BasicNameValuePair("accountid", mCurOrder.mAccountID));
		params.add(new BasicNameValuePair("roleid", mCurOrder.mRoleID));
		params.add(new BasicNameValuePair("payprice", String.format("%.2f", mCurOrder.mPayPrice)));
		params.add(new BasicNameValuePair("paymemo", mCurOrder.mPayMemo));
		
		// Fields are joined with no separators before hashing. For example, payId "P1", game "G",
		// imei "I", price 6.0, time "T" and memo "M" give "P1GI6.00TM", followed by the key.
		String sign = String.format("%s%s%s%.2f%s%s%s", payId, mCurOrder.mGameID, mCurOrder.mIMEI, mCurOrder.mPayPrice, payTime, mCurOrder.mPayMemo, mKey);
		// Set before posting, so a Retry after a failed post sends the form again.
		mState = STATE_WEBBROWSER;
		try {
			sign = toMd5 (sign.getBytes("UTF-8"));
			params.add(new BasicNameValuePair("sign", sign));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			// postUrl sends the encoded form as a POST body. onPageFinished hides the spinner once
			// the page arrives.
			mWebView.postUrl(mWebServiceURL, EntityUtils.toByteArray(entity));
			showProgressDialog();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			onError();
			mState = STATE_REQUESTORDER;
		} catch (Exception e) {
			e.printStackTrace();
			onError();
			mState = STATE_REQUESTORDER;
		}
	}
	
	/**
	 * In STATE_READY nothing is repeated.
	 */
	void retry () {
		switch (mState) {
		case STATE_REQUESTORDER:
			doRequestOrder ();
			break;
			
		case STATE_WEBBROWSER:
			doWebServcie ();
			break;
		}
	}
    /**
     * Consumes back presses only while the purchase UI is showing. The press is recorded so that
     * onKeyUp can dismiss on release.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (!mShowPurchaseUI)
    		return false;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            mBackPressed = true;
            return true;
        }
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	if (!mShowPurchaseUI)
    		return false;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Dismisses only when the matching key-down was seen while the UI was up.
            if (mBackPressed) {
                mBackPressed = false;
                dismiss ();
            }
            return true;
        }
        return false;
    }

	/**
	 * Any exception from the static WebView call is only logged.
	 */
	public void onResume() {
		try {
			WebView.enablePlatformNotifications();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onPause() {
		try {
			WebView.disablePlatformNotifications();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Call this before startPurchase so the saved orders are in the table when budgets are
	 * assigned.
	 */
	public void initPurchase() {
		String url = mMainApp.getProperty ("KZPURCHASE_REQUESTORDER_URL");
		if (url != null)
			mRequestOrderURL = url;
		
		url = mMainApp.getProperty ("KZPURCHASE_GETORDERSSTATUS_URL");
		if (url != null)
			mGetOrdersStatusURL = url;
		
		url = mMainApp.getProperty ("KZPURCHASE_CONFIRMORDER_URL");
		if (url != null)
			mConfirmOrderURL = url;
		
		url = mMainApp.getProperty ("KZPURCHASE_WEBSERVICE_URL");
		if (url != null)
			mWebServiceURL = url;
		
		String key = mMainApp.getProperty ("KZPURCHASE_KEY");
		if (key != null)
			mKey = key;
		
		// Restores orders saved earlier, as written by saveLocalOrder.
		loadLocalOrder();
	}
	
	public void freePurchase() {
		saveLocalOrder();
	}
	
	/**
	 * For each stored order, resets the poll budget. An order that is finished or timed out is
	 * confirmed again. A successful or failed order is queued for the next update().
	 */
	public void startPurchase (int interval, int trycount) {
		mStarted = true;
		mRequestInterval = interval * 1000;
		mTryRequestCount = trycount;
		synchronized (mOrderList) {
			Enumeration<OrderInfo> orderList = mOrderList.elements();
			if (orderList != null) {
				while (orderList.hasMoreElements()) {
					OrderInfo order = orderList.nextElement();
					order.mRequestCount = mTryRequestCount;
					// An order saved as finished had its confirmation cut short, so finishPurchase
					// sends it again.
					if (order.mFinished || OrderInfo.STATUS_TIMEOUT == order.mResult) {
						finishPurchase(order.mOrderID);
					}
					else if (OrderInfo.STATUS_SUCCESSFUL == order.mResult || OrderInfo.STATUS_FAILED == order.mResult) {
						synchronized (mNotifyOrderList) {
							mNotifyOrderList.add (order);
						}
					}
				}
			}
		}
	}
	
	public void stopPurchase () {
		mStarted = false;
	}
	
	/**
	 * payprice must parse with Double.valueOf. A non-numeric value throws before the UI message is
	 * posted.
	 */
	public void payPurchase (String gameID, String areaid, String serverid, String accountid, String roleid, String payprice, String paymemo, String cburl, String channel, String userdata, String paytypeid) {
		mCurOrder = new OrderInfo();
		mCurOrder.mGameID = gameID;
		mCurOrder.mAreaID = areaid;
		mCurOrder.mServerID = serverid;
		mCurOrder.mAccountID = accountid;
		mCurOrder.mRoleID = roleid;
		// The price stays a Double, and each request formats it as it needs.
		mCurOrder.mPayPrice = Double.valueOf(payprice);
		mCurOrder.mPayMemo = paymemo;
		mCurOrder.mCBURL = cburl;
		mCurOrder.mChannelID = channel;
		mCurOrder.mUserData = userdata;
		mCurOrder.mPayType = paytypeid;
		mCurOrder.mRequestCount = mTryRequestCount;
        // The package of the activity class is used for the version lookup. If the lookup fails,
        // the version becomes "0".
        String packageName = mMainApp.mMainActivity.getClass().getPackage().getName();
	    //IMEI
        String imei = null;
        // The device id comes from the telephony service, then from the Wi-Fi MAC address, then
        // from a fixed string.
        TelephonyManager tm = (TelephonyManager)(mMainApp.mMainActivity.getSystemService(Context.TELEPHONY_SERVICE));
        if (tm != null)
        	imei = tm.getDeviceId();
        if (imei == null) {
            WifiManager wifiMgr = (WifiManager)(mMainApp.mMainActivity.getSystemService(Context.WIFI_SERVICE));
            if (wifiMgr != null)
            	imei = wifiMgr.getConnectionInfo().getMacAddress();
        }
        if (imei != null)
        	mCurOrder.mIMEI = imei;
        else
        	mCurOrder.mIMEI = "1234567890";
	    
	    mCurOrder.mDeviceType = "ANDK";
        mCurOrder.mDeviceID = Build.MODEL;
        mCurOrder.mOSVersion = Build.VERSION.SDK;
        
        try {
        	mCurOrder.mGVersion = mMainApp.mMainActivity.getPackageManager().getPackageInfo(packageName, 0).versionName;
        }
        catch (Exception e) {
        	mCurOrder.mGVersion = "0";
        	e.printStackTrace();
        }
            
            
	    // Message 0 makes the handler call show() on its own thread.
	    mHandler.sendEmptyMessage(0);
	}
	
	
	/**
	 * The order is marked finished before the server replies, so polling and notification skip it
	 * at once. An unknown id does nothing, and nothing is saved here.
	 */
	public void finishPurchase (String orderid) {
		OrderInfo order = mOrderList.get(orderid);
		if (order != null) {
			order.mFinished = true;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("payId", orderid));
			// The order is passed as user data so the callbacks know which entry to remove or
			// resend.
			mJSONHttpRequest.request(mConfirmOrderURL, params, mConfirmOrderListener, order);
		}
	}
	
    private JSONHttpRequestListener mConfirmOrderListener = new JSONHttpRequestListener() {
        @Override
        public void OnJSONRequestDone(JSONHttpRequestStub rqs) {
        	if (rqs.mUserData != null) {
        		OrderInfo order = (OrderInfo)(rqs.mUserData);
				synchronized (mOrderList) {
					// The table is only changed in memory. It reaches the file at the next save.
					mOrderList.remove(order.mOrderID);
				}
        	}
        }
        @Override
        public void OnJSONRequestError(JSONHttpRequestStub rqs, int error) {
        	if (rqs.mUserData != null) {
        		OrderInfo order = (OrderInfo)(rqs.mUserData);
        		// A failed confirmation is sent again straight away, and the order stays in the
        		// table until one succeeds.
        		finishPurchase (order.mOrderID);
        	}
        }
        @Override
        public void OnJSONRequestCancel(JSONHttpRequestStub rqs) {
        }
    };
    
    /**
     * Time of the last poll or poll reply. update() compares it with mRequestInterval.
     */
    private long time = System.currentTimeMillis();
    /**
     * The reply is expected as an array of objects with payId and status. Entries missing either
     * key, or with an unknown id, are skipped.
     */
    private JSONHttpRequestListener mGetOrdersStatusListener = new JSONHttpRequestListener() {
        @Override
        public void OnJSONRequestDone(JSONHttpRequestStub rqs) {
        	try {
	        	if (rqs.mJSONArray != null) {
	        		JSONArray jsArray = rqs.mJSONArray;
	        		synchronized (mOrderList) {
	        			for (int i = 0; i < jsArray.length(); ++i) {
	        				JSONObject jsOrder = jsArray.getJSONObject(i);
	        				if (!jsOrder.has("payId") || !jsOrder.has("status"))
	        					continue;
	        				String orderID = jsOrder.getString("payId");
	        				OrderInfo order = mOrderList.get(orderID);
	        				if (order != null) {
	        					// Status 1 and -1 mark success or failure and queue a notice.
	        					// Status 2, -2 and -4 become a timeout and are confirmed. For 0,
	        					// -3 and any other code, only mServerStatus changes.
	        					order.mServerStatus = jsOrder.getInt("status");
	        					switch (order.mServerStatus) {
	        					case OrderInfo.STATUS_PROGRESSING:
	        						break;
	        					case OrderInfo.STATUS_SUCCESSFUL:
	        						order.mResult = OrderInfo.STATUS_SUCCESSFUL;
	        						// Orders settled while stopped are not queued here.
	        						// startPurchase queues them later from their stored mResult.
	        						if (!order.mFinished && KZPurchase.mStarted) {
		        						synchronized (mNotifyOrderList) {
		        							mNotifyOrderList.add (order);
		        						}
		        					}
	        						break;
	        					case OrderInfo.STATUS_ALREADYCONFIRM:
	        						order.mResult = OrderInfo.STATUS_TIMEOUT;
	        						finishPurchase (order.mOrderID);
	        						break;
	        					case OrderInfo.STATUS_FAILED:
	        						order.mResult = OrderInfo.STATUS_FAILED;
	        						if (!order.mFinished && KZPurchase.mStarted) {
		        						synchronized (mNotifyOrderList) {
		        							mNotifyOrderList.add (order);
		        						}
	        						}
	        						break;
	        					case OrderInfo.STATUS_TIMEOUT:
	        					case OrderInfo.STATUS_INVALIDORDER:
	        						order.mResult = OrderInfo.STATUS_TIMEOUT;
	        						finishPurchase (order.mOrderID);
	        						break;
	        					}
	        				}
	        			}
	        		}
	        	}
        	}
        	catch (Exception e) {
        		e.printStackTrace();
        	}
        	// The user data is the vector of queried orders. All three callbacks release those ids
        	// so the next poll can include them, even when parsing failed.
        	Vector<OrderInfo> orderList = (Vector<OrderInfo>)(rqs.mUserData);
    		if (orderList != null) {
    			int size = orderList.size();
    			synchronized (mRequestStatusList) {
	    			for (int i = 0; i < size; ++i) {
	    				mRequestStatusList.remove(orderList.elementAt(i).mOrderID);
	    			}
    			}
    		}
    		
    		// Resetting the timer makes the next poll wait a full interval after this reply.
    		time = System.currentTimeMillis();
        }
        @Override
        public void OnJSONRequestError(JSONHttpRequestStub rqs, int error) {
        	time = System.currentTimeMillis();
        	Vector<OrderInfo> orderList = (Vector<OrderInfo>)(rqs.mUserData);
    		if (orderList != null) {
    			int size = orderList.size();
    			synchronized (mRequestStatusList) {
	    			for (int i = 0; i < size; ++i) {
	    				mRequestStatusList.remove(orderList.elementAt(i).mOrderID);
	    			}
    			}
    		}
        }
        
        @Override
        public void OnJSONRequestCancel(JSONHttpRequestStub rqs) {
        	time = System.currentTimeMillis();
        	Vector<OrderInfo> orderList = (Vector<OrderInfo>)(rqs.mUserData);
    		if (orderList != null) {
    			int size = orderList.size();
    			synchronized (mRequestStatusList) {
	    			for (int i = 0; i < size; ++i) {
	    				mRequestStatusList.remove(orderList.elementAt(i).mOrderID);
	    			}
    			}
    		}
        }
    };
    
    /**
     * Meant to be called repeatedly from the app loop. It delivers queued results while started,
     * then polls when the interval has passed.
     */
    public void update () {
    	// Notify
    	if (mStarted) {
	    	Vector<OrderInfo> orderList = null;
	    	synchronized (mNotifyOrderList) {
	    		int size = mNotifyOrderList.size();
	    		if (size > 0) {
	    			// The queue is copied and cleared under its lock, and native code is called
	    			// outside the lock. Callbacks can keep adding orders during delivery.
	    			orderList = (Vector<OrderInfo>)(mNotifyOrderList.clone());
	    			mNotifyOrderList.clear();
	    		}
	    	}
	    	if (orderList != null) {
	    		int size = orderList.size();
	    		for (int i = 0; i < size; ++i) {
	    			OrderInfo order = orderList.elementAt(i);
	    			// An order confirmed after it was queued is not reported.
	    			if (order.mFinished) continue;
	    			nativeOnPurchaseDone (
	    					order.mResult,
	    					order.mServerStatus,
	    					order.mOrderID,
	    					order.mGameID,
	    					order.mAreaID,
	    					order.mServerID,
	    					order.mAccountID,
	    					order.mRoleID,
	    					String.format("%.2f", order.mPayPrice),
	    					order.mPayMemo,
	    					order.mCBURL,
	    					order.mChannelID,
	    					order.mUserData
	    					);
	    		}
	    	}
    	}
    	
    	// Request
    	if (System.currentTimeMillis() - time > mRequestInterval) {
    		// The timer is reset even when no order qualifies, so an empty poll still waits a full
    		// interval.
    		requestOrderInfo();
    		time = System.currentTimeMillis();
    	}
    }
    
    private void loadLocalOrder () {
    	try {
    		// The file holds a count followed by each order's fields, in the order saveLocalOrder
    		// writes them. The pay type and the poll budget are not stored. A missing or short
    		// file stops reading, but orders read so far stay in the table.
    		DataInputStream dis = new DataInputStream (new FileInputStream(new File (mMainApp.mMainActivity.getFilesDir(), "kzpurchasehistory.dat")));
    		int counter = dis.readInt();
    		for (int i = 0; i < counter; ++i) {
    			OrderInfo order = new OrderInfo();
    			order.mResult = dis.readInt();
    			order.mServerStatus = dis.readInt();
    			order.mOrderID = dis.readUTF();
    			order.mGameID = dis.readUTF();
    			order.mAreaID = dis.readUTF();
    			order.mServerID = dis.readUTF();
    			order.mIMEI = dis.readUTF();
    			order.mAccountID = dis.readUTF();
    			order.mRoleID = dis.readUTF();
    			order.mPayPrice = dis.readDouble();
    			order.mPayMemo = dis.readUTF();
    			order.mCBURL = dis.readUTF();
    			order.mChannelID = dis.readUTF();
    			order.mDeviceType = dis.readUTF();
    			order.mDeviceID = dis.readUTF();
    			order.mGVersion = dis.readUTF();
    			order.mOSVersion = dis.readUTF();
    			order.mUserData = dis.readUTF();
    			order.mFinished = dis.readBoolean();
    			mOrderList.put (order.mOrderID, order);
    		}
    		dis.close();
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    private void saveLocalOrder () {
    	try {
    		// Overwrites the whole file from the current table. The count is written first, so
    		// readers know how many records follow.
    		DataOutputStream dos = new DataOutputStream (new FileOutputStream(new File (mMainApp.mMainActivity.getFilesDir(), "kzpurchasehistory.dat")));
    		dos.writeInt(mOrderList.size());
    		Enumeration<OrderInfo> orders = mOrderList.elements();
    		if (orders != null)
				while (orders.hasMoreElements()) {
					OrderInfo order = orders.nextElement();
					dos.writeInt(order.mResult);
					dos.writeInt(order.mServerStatus);
					dos.writeUTF(order.mOrderID);
					dos.writeUTF(order.mGameID);
					dos.writeUTF(order.mAreaID);
					dos.writeUTF(order.mServerID);
					dos.writeUTF(order.mIMEI);
					dos.writeUTF(order.mAccountID);
					dos.writeUTF(order.mRoleID);
					dos.writeDouble(order.mPayPrice);
					dos.writeUTF(order.mPayMemo);
					dos.writeUTF(order.mCBURL);
					dos.writeUTF(order.mChannelID);
					dos.writeUTF(order.mDeviceType);
					dos.writeUTF(order.mDeviceID);
					dos.writeUTF(order.mGVersion);
					dos.writeUTF(order.mOSVersion);
					dos.writeUTF(order.mUserData);
					dos.writeBoolean(order.mFinished);
				}		
			dos.flush();    		
    		dos.close();
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Queries one order unless a query for its id is already in flight. The id is marked as in
     * flight before the request is sent.
     */
    private void requestOrderInfo (OrderInfo order) {
    	Vector<OrderInfo> orderList = new Vector<OrderInfo>();
    	synchronized (mRequestStatusList) {
    		OrderInfo orderInfo = mRequestStatusList.get (order.mOrderID);
    		if (orderInfo != null)
    			return;
    		
			mRequestStatusList.put (order.mOrderID, order);
			orderList.add (order);
    	}
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add (new BasicNameValuePair("payIds", order.mOrderID));
		// The vector carries the one order, so the status listener can release it.
		mJSONHttpRequest.request (mGetOrdersStatusURL, params, mGetOrdersStatusListener, orderList);
    }
    
    /**
     * Builds one batch query from the tracked orders that are unfinished, still have budget, and
     * have server status 0 or -3.
     */
    private void requestOrderInfo () {
    	Vector<OrderInfo> queryList = new Vector<OrderInfo>();
    	synchronized (mOrderList) {
			Enumeration<OrderInfo> orders = mOrderList.elements();
			if (orders != null)
				while (orders.hasMoreElements()) {
					OrderInfo order = orders.nextElement();
					if (order.mFinished) continue;
					// A budget of 0 or less is skipped, and -1 never runs out. With a budget of
					// 10, an order is counted for ten polls.
					if (-1 != order.mRequestCount && 0 >= order.mRequestCount) continue;
					if (-1 != order.mRequestCount)
						order.mRequestCount -= 1;
					if (order.mServerStatus == 0 || order.mServerStatus == OrderInfo.STATUS_VERIFYERROR) {
			        	synchronized (mRequestStatusList) {
			        		OrderInfo orderInfo = mRequestStatusList.get (order.mOrderID);
			        		if (orderInfo != null)
			        			continue;
			    			mRequestStatusList.put (order.mOrderID, order);
			    			queryList.add (order);
			        	}
					}
				}
    	}
    	if (!queryList.isEmpty()) {
    		// Ids are joined with commas, so "A", "B", "C" become "A,B,C".
    		String orderIDs = "";
    		for(int i = 0; i < queryList.size(); ++i) {
    			String orderID = queryList.elementAt(i).mOrderID;
    			orderIDs += orderID;
        		if (i != queryList.size() - 1) {
        			orderIDs += ",";
        		}
    		}
        	List<NameValuePair> params = new ArrayList<NameValuePair>();
    		params.add (new BasicNameValuePair("payIds", orderIDs));
    		mJSONHttpRequest.request (mGetOrdersStatusURL, params, mGetOrdersStatusListener, queryList);
    	}
    	
    }
    
    /**
     * Returns the MD5 digest as a lowercase hex string of 32 characters. A failure is rethrown
     * unchecked.
     */
    private static String toMd5(byte[] bytes) {
        try {
            final MessageDigest algorithm = MessageDigest.getInstance("MD5");
            algorithm.reset();
            algorithm.update(bytes);
            return toHexString(algorithm.digest());
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
 
    /** 转换为16进制字符串 */
    private static String toHexString(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xFF maps each byte into 0–255, so negative bytes don't expand to eight digits.
            // One-digit values are padded, so 0x0A becomes "0a".
            String shex = Integer.toHexString(b & 0xFF);
            if (1 == shex.length()) {
                hexString.append("0");
            }
            hexString.append(shex);
        }
        return hexString.toString();
    }
	
    
    // JNIFUNC
    private native void nativeOnPurchaseDone (
    												int result, 
    												int status, 
    												String orderID, 
    												String gameID, 
    												String areaID, 
    												String serverID, 
    												String accountID, 
    												String roleID, 
    												String payPrice, 
    												String payMemo, 
    												String cburl, 
    												String channel, 
    												String userdata
    												);
}
