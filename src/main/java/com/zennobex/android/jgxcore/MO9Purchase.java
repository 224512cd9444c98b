/*
 * Connects native code to an external mobile payment plugin and its billing server, tracking each
 * order until the server reports a result. A purchase posts order details to the server for a
 * payment id, opens the plugin activity, and then polls the server on a timer for the status of
 * every stored order. Results are queued and handed to native code only when update() runs. The
 * payment table, the in-flight set and the notify queue are shared between the Handler, the Timer
 * and the request callbacks, and are guarded by synchronized blocks. The expected call order is
 * constructor, initPurchase, startPurchase, repeated update, then freePurchase, and the host
 * activity must forward onActivityResult here.
 */
package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.mokredit.payment.MktPayment;
import com.mokredit.payment.MktPluginSetting;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MO9Purchase {
	/**
	 * Result code the payment plugin returns on success; onActivityResult compares against it
	 * before asking the server to confirm.
	 */
	public static final int ACTIVITY_RESULT_CODE_OK = 10;
	
	/**
	 * Name of the file under the app's private files directory where load() and save() keep the
	 * payment table between runs.
	 */
	private static final String kHistory_File_Name = "mo9history.dat";
	
	private static final String TAG = "MO9Purchase";
	/**
	 * Message codes handled by mHandler; kGetOrderInfo is also posted from the poll timer so
	 * polling runs on the Handler's thread rather than the Timer thread.
	 */
	private static final int kConfirm = 0;
	private static final int kShowProgressDialog = 1;
	private static final int kHideProgressDialog = 2;
	private static final int kGetOrderInfo = 3;

	private String mAppId = "";
	private String mIMEI = "";
	private String mPackageName = "";
	private String mGVersion = "";
	
	private Activity mMainActivity = null;
	private JNIApp mApp = null;
	private ProgressDialog mSpinner = null;
	private TextView mItemInfoView = null;
	private Handler mHandler = null;
	private JSONHttpRequest mJSONHttpRequest = null;
	private JSONHttpRequestStub mRequestOrderIdStub = null;
	private Hashtable<String, ItemInfo> mItems = new Hashtable<String, ItemInfo>();
	/**
	 * Poll delay in milliseconds; startPurchase overwrites it from a value given in seconds.
	 */
	private int mRequestInterval = 20000;
	/**
	 * Number of status polls each order gets; it is copied into PayInfo.mRequestCount by
	 * startPurchase and payPurchase.
	 */
	private int mTryRequestCount = 10;
	private Timer mRequestScheduleTimer = null;
	/**
	 * Gate for update(): while false, queued results stay in mNotifyList and are not delivered.
	 */
	private boolean mStarted = false;
	
	/**
	 * The single order being placed; the order-id callbacks and onActivityResult all act on
	 * whatever this points to at the time they run.
	 */
	private PayInfo mCurPayInfo = null;
	/**
	 * Orders awaiting or holding a result, keyed by server payment id; this is the table that is
	 * polled, saved and restored.
	 */
	private Hashtable<String, PayInfo> mPayments = new Hashtable<String, PayInfo>();
	/**
	 * Order ids whose status query is currently in flight, so one order is never included in two
	 * concurrent poll requests.
	 */
	private Hashtable<String, PayInfo> mRequestStatusList = new Hashtable<String, PayInfo>();
	/**
	 * Orders whose final status is waiting to be delivered to native code by update().
	 */
	private Vector<PayInfo> mNotifyList = new Vector<PayInfo>();

	
	public MO9Purchase(Activity activity, JNIApp app) {
		// Runs first, so the static strings already hold any property overrides before anything
		// uses them.
		loadStrings(app);
		
		mMainActivity = activity;
		mApp = app;
		mAppId = mApp.getProperty("MO9_APPID");
		
		// Messages are dispatched on the thread that built this Handler, so the dialog and request
		// work go there no matter which thread posts the message.
		mHandler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) 
            {
            	switch (msg.what) {
                case kConfirm:
                	showAOC();
                	break;
                case kShowProgressDialog:
                	showSpinner();
                	break;
                case kHideProgressDialog:
                	hideSpinner();
                	break;
                case kGetOrderInfo:
                	getOrderInfo();
                	break;
                }
            }
        };
        
        // Takes the package of the main activity's class, which is also sent to the server as
        // pkgid.
        mPackageName = mMainActivity.getClass().getPackage().getName();
        TelephonyManager tm = (TelephonyManager) mMainActivity
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            mIMEI = tm.getDeviceId();
        }
        // When no device id is available, the Wi-Fi MAC address is used as the device identifier
        // instead.
        if (TextUtils.isEmpty(mIMEI)) {
            WifiManager wifimanage = (WifiManager) mMainActivity
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifimanage != null) {
                mIMEI = wifimanage.getConnectionInfo()
                        .getMacAddress();
            }
        }
        try {
            PackageManager pm = mMainActivity.getPackageManager();
            PackageInfo info = pm.getPackageInfo(mPackageName, 0);
            mGVersion = info.versionName;
        } catch (Exception e) {
            mGVersion = "0";
        }

        
        mRequestScheduleTimer = new Timer();
        mJSONHttpRequest = new JSONHttpRequest(mMainActivity);
	}

	/**
	 * Overwrites each static field of strings with the app property named "MO9Purchase." plus the
	 * field name, for example MO9Purchase.NetworkError; fields with no property keep their
	 * defaults. Because the fields are static, an override applies to every instance.
	 */
	private static void loadStrings(JNIApp app)
    {
		Field[] fs = strings.class.getDeclaredFields();
		for(Field f : fs) {
			String key = "MO9Purchase." + f.getName();
			String value = app.getProperty(key);
			if(value != null){
				try {

						f.set(null, value);

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
    }

	/**
	 * Default user-visible texts and the billing endpoint; loadStrings replaces them by
	 * reflection, so renaming a field changes its property key.
	 */
	private static final class strings {
	    public static String PayURL = "https://billing.example/pay/mo9";
	    public static String NetworkError = "网络错误，请重试。";
	    public static String Connecting = "连接中……";
	}
	
	/**
	 * Restores saved orders into mPayments; it should run before startPurchase so those orders get
	 * retry counts and pending notifications.
	 */
	public void initPurchase() {
		load();
	}
	
	/**
	 * Cancels any outstanding order-id request and writes the payment table to disk so unfinished
	 * orders survive a restart.
	 */
	public void freePurchase() {
		if (mRequestOrderIdStub != null) {
			mJSONHttpRequest.cancel(mRequestOrderIdStub);
		}
		
		save();
	}
	
	/**
	 * interval is in seconds, so 20 becomes 20000 ms. Every stored order gets a fresh retry
	 * budget, and orders that already have a status are queued so the next update() reports them.
	 */
	public void startPurchase(int interval, int trycount) {
		mStarted = true;
		mRequestInterval = interval * 1000;
		mTryRequestCount = trycount;
		
		mNotifyList.clear();
		synchronized (mPayments) {
			Enumeration<PayInfo> ents = mPayments.elements();
			if (ents != null) {
				while (ents.hasMoreElements()) {
					PayInfo pinfo = ents.nextElement();
					pinfo.mRequestCount = mTryRequestCount;
					if (-1 != pinfo.mStatus) {
						// 已经有结果的直接通知一个，其实就是完成loading
						// 之所以在startPurchase这里做，是因为之后必须主动调用update才会有广播
						synchronized (mNotifyList) {
							mNotifyList.add(pinfo);
						}
					}
				}
			}
		}
		
		// Starts the first poll at once; later polls are chained through scheduleNextRequest.
		getOrderInfo();
	}

	public void payPurchase(String itemid, String price, String name, String desc,
							String loc, String currency, String baseproductid, 
							String uid, String channel, String cburl, String userdata) {
		mCurPayInfo = new PayInfo();
		// A known item is reused and its fields are overwritten in place, so the stored ItemInfo
		// keeps these values afterwards.
		mCurPayInfo.mInfo = mItems.get(itemid);
		if (mCurPayInfo.mInfo == null) { // 如果没有这个ITEM，则自行创建一个ITEM来购买
			mCurPayInfo.mInfo = new ItemInfo();
			mCurPayInfo.mInfo.id = itemid;
			mCurPayInfo.mInfo.name = name;
		}
		// An empty price keeps the item's existing price instead of clearing it.
		if (!TextUtils.isEmpty(price)) {
			mCurPayInfo.mInfo.price = price;
		}
		mCurPayInfo.mInfo.desc = desc;
		mCurPayInfo.mInfo.local = loc;
		mCurPayInfo.mInfo.currency = currency;
		mCurPayInfo.mInfo.baseproductid = baseproductid;
		mCurPayInfo.mUID = uid;
		mCurPayInfo.mChannel = channel;
		mCurPayInfo.mCBURL = cburl;
		mCurPayInfo.mUserData = userdata;
		mCurPayInfo.mRequestCount = mTryRequestCount;
		// The order-id request and the progress dialog need the Handler's thread, so only a
		// message is posted here.
		mHandler.sendEmptyMessage(kConfirm);
	}
	
	
	/**
	 * Drops the order from polling and from the next save; an unknown id leaves the table
	 * unchanged.
	 */
	public void finishPurchase(String orderid) {
		synchronized (mPayments) {
			mPayments.remove(orderid);
		}
	}
	
	public void stopPurchase() {
		mStarted = false;
	}
	
	/**
	 * Delivers each queued result to native code in queue order, then empties the queue; nothing
	 * is sent while stopped.
	 */
	public void update() {
		if (mStarted) {
			synchronized (mNotifyList) {
				int nSize = mNotifyList.size();
				for (int i = 0; i < nSize; i++) {
					PayInfo pinfo = mNotifyList.elementAt(i);
					nativeOnPurchaseDone(pinfo.mStatus, pinfo.mInfo.id, pinfo.mOrderId, pinfo.mUserData);
				}
				mNotifyList.clear();
			}
		}
	}
	
	/**
	 * Marks the order successful and queues it for update(); the order stays in mPayments until
	 * finishPurchase removes it.
	 */
	public void paySuccessful(PayInfo pinfo) {
		pinfo.mStatus = PayInfo.STATUS_SUCCESSFUL;
		synchronized (mNotifyList) {
			mNotifyList.add(pinfo);
		}
	}
	
	public void payFailed(PayInfo pinfo) {
		pinfo.mStatus = PayInfo.STATUS_FAILED;
		synchronized (mNotifyList) {
			mNotifyList.add(pinfo);
		}
	}

	//--------------------------------------------------------------------
	//  private functions

	private class ItemInfo {
		public String id = "";
		public String productId = "";
		public String name = "";
		public String price = "";
		public String desc = "";
		public String local = "";
		public String currency = "";
		public String baseproductid = "";
	}
	
	/**
	 * Holds one order's item details, the value returned to native code, and the polling state.
	 */
	private class PayInfo {
		public static final int STATUS_PENDING = -1;
		public static final int STATUS_SUCCESSFUL = 1;
		public static final int STATUS_FAILED = 0;
		/**
		 * mStatus is the result reported to native code; mServerStatus follows the server's codes,
		 * where 0 means a payment id exists and the status still needs to be polled.
		 */
		public ItemInfo mInfo;
		public int mStatus = STATUS_PENDING;
		public int mServerStatus = STATUS_PENDING;
		//以下都是订单的信息
		public String mUID = "";
		public String mChannel = "";
		public String mCBURL = "";
		public String mUserData = "";
		public String mSubId = "";
		public String mOrderId = "";
		/**
		 * The default of -1 means no retry limit in getOrderInfo; a positive value counts down one
		 * per poll.
		 */
		public int mRequestCount = STATUS_PENDING;
	}
	
	/**
	 * The request is issued before the dialog appears; every request callback hides the dialog
	 * again.
	 */
	private void showAOC() {
		doRequestOrderId();
		showSpinner();
	}
	
	private void doRequestOrderId() {
		Log.i(TAG, "doRequestOrderId:"+mCurPayInfo.mInfo.id);
		// Only one order-id request is active at a time; a new purchase cancels the previous one.
		if (mRequestOrderIdStub != null) {
			mJSONHttpRequest.cancel(mRequestOrderIdStub);
		}
		
		List<NameValuePair> postdata = new ArrayList<NameValuePair>();
		// model "1" asks the server to create an order; status polls send model "2".
		postdata.add(new BasicNameValuePair("model", "1"));
		postdata.add(new BasicNameValuePair("uid", mCurPayInfo.mUID));
		postdata.add(new BasicNameValuePair("pkgid", mPackageName));
		postdata
				.add(new BasicNameValuePair("itemid", mCurPayInfo.mInfo.id));
		postdata.add(new BasicNameValuePair("price", mCurPayInfo.mInfo.price));
		postdata.add(new BasicNameValuePair("cburl", mCurPayInfo.mCBURL));
		postdata.add(new BasicNameValuePair("appid", mAppId));
		postdata.add(new BasicNameValuePair("name", mCurPayInfo.mInfo.name));
		postdata.add(new BasicNameValuePair("loc", mCurPayInfo.mInfo.local));
		postdata
				.add(new BasicNameValuePair("currency", mCurPayInfo.mInfo.currency));
		postdata.add(new BasicNameValuePair("desc", mCurPayInfo.mInfo.desc));
		postdata.add(new BasicNameValuePair("channel",
				mCurPayInfo.mChannel));
		postdata.add(new BasicNameValuePair("device_type", "ANDK"));
		postdata.add(new BasicNameValuePair("imei", mIMEI));
		postdata.add(new BasicNameValuePair("gversion", mGVersion));
		
        postdata.add(new BasicNameValuePair("device_id", android.os.Build.MODEL));
		postdata.add(new BasicNameValuePair("osversion", android.os.Build.VERSION.SDK));

		Log.i(TAG, "doRequestOrderId.kRequestOrderURL:"+strings.PayURL);
		mRequestOrderIdStub = mJSONHttpRequest.request(strings.PayURL,
				postdata, new JSONHttpRequestListener() {
			@Override
            public void OnJSONRequestDone(JSONHttpRequestStub stub) {
				hideSpinner();
				
				// Only a plain JSONObject response counts; an array, a missing body or any missing
				// key falls through to the error toast and payFailed.
				if (stub.mJSONObject != null && stub.mJSONObject.getClass().equals(JSONObject.class)) {
					JSONObject orderobj = stub.mJSONObject;
					try {
						mCurPayInfo.mOrderId = orderobj.getString("payId");
						// Server status 0 makes the new order eligible for polling in
						// getOrderInfo.
						mCurPayInfo.mServerStatus = 0;
						
						mPayments.put(mCurPayInfo.mOrderId, mCurPayInfo);
						
						// startPlugin
				        startPlugin(orderobj.getString("msg"));
				        // Returning here skips the failure handling below.
				        return;
			        } catch (Exception e) {
			            Log.i(TAG, "RequestOrderURL.Exception:" + e);
		            }
				}
				Toast toast = Toast.makeText(mMainActivity, strings.NetworkError, Toast.LENGTH_LONG);
				toast.show();
				payFailed(mCurPayInfo);
			}
			@Override
			public void OnJSONRequestError(JSONHttpRequestStub stub, int errorno) {
				Log.i(TAG, "OnJSONRequestError:"+errorno);
				hideSpinner();
				Toast toast = Toast.makeText(mMainActivity, strings.NetworkError, Toast.LENGTH_LONG);
				toast.show();
				payFailed(mCurPayInfo);
			}
			@Override
			public void OnJSONRequestCancel(JSONHttpRequestStub stub) {
				// A cancelled request only closes the dialog and leaves the order's state
				// unchanged.
				hideSpinner();
			}
			}, null);
	}

	/**
	 * Cancelling the timer first stops a scheduled poll from also firing after this direct call.
	 */
	private void getOrderInfo() {
		if (mRequestScheduleTimer != null) {
			mRequestScheduleTimer.cancel();
			mRequestScheduleTimer = null;
		}
		
		Vector<PayInfo> newReqs = new Vector<PayInfo>();
		synchronized(mPayments) {
			Enumeration<PayInfo> ents = mPayments.elements();
			if (ents != null) {
				while (ents.hasMoreElements()) {
					PayInfo pinfo = ents.nextElement();
					// With mRequestCount 3, the order is queried on three calls (3→2, 2→1, 1→0)
					// and then skipped, because 0 is not greater than 0.
					if (-1 == pinfo.mRequestCount || pinfo.mRequestCount > 0) {
						if (-1 != pinfo.mRequestCount) {
							--pinfo.mRequestCount;
						}
						//没有查询过获取结果的，尝试查询一下
						if (pinfo.mServerStatus == 0) {
							synchronized (mRequestStatusList) {
								// Orders already in a pending query are skipped, so overlapping
								// calls never send one id twice.
								if (mRequestStatusList.get(pinfo.mOrderId) == null) {
									mRequestStatusList.put(pinfo.mOrderId, pinfo);
									newReqs.add(pinfo);
								}
							}
						}
					}
				}
			}
		}
		
		// With no eligible orders, no request is sent and no timer is set, so polling stays
		// stopped until getOrderInfo is called again.
		if (!newReqs.isEmpty()) {
			String gOrderId = "";
			for (int i = 0; i < newReqs.size(); i++) {
				PayInfo pinfo = newReqs.elementAt(i);
				// Builds a comma-separated id list, for example three orders A, B and C give
				// "A,B,C".
				gOrderId += pinfo.mOrderId;
				if (i != newReqs.size() - 1) {
					gOrderId += ",";
				}
			}
			List<NameValuePair> postdata = new ArrayList<NameValuePair>();
			postdata.add(new BasicNameValuePair("model", "2"));
			postdata.add(new BasicNameValuePair("payIds", gOrderId));

			// The batch is passed as user data so the listener can clear exactly these ids from
			// the in-flight set.
			mJSONHttpRequest.request(strings.PayURL, postdata,
			mGetOrdersStatusListener, newReqs);		
		}
	}
	
	/**
	 * Handles poll responses: applies each returned status, releases the batch's in-flight marks,
	 * and always schedules the next poll, even after an error or cancel.
	 */
	private JSONHttpRequestListener mGetOrdersStatusListener = new JSONHttpRequestListener() {
		@Override
		public void OnJSONRequestDone(JSONHttpRequestStub stub) {
			try {
				if (stub.mJSONArray != null) {
					JSONArray jarr = stub.mJSONArray;
					Log.i(TAG, "mGetOrdersStatusListener.OnJSONRequestDone:"
							+ jarr.length());
					
					synchronized (mPayments) {
						for (int i = 0; i < jarr.length(); i++) {
							JSONObject jobj = jarr.getJSONObject(i);
							// Entries without both keys, or with an id not in mPayments, are
							// ignored.
							if (jobj.has("payId") && jobj.has("status")) {
								String payid = jobj.getString("payId");
								PayInfo pinfo = mPayments.get(payid);
								if (pinfo != null) {
									pinfo.mServerStatus = jobj.getInt("status");
									Log.i(TAG, "orderid:" + payid);
									Log.i(TAG, "status:" + pinfo.mServerStatus);
									switch(pinfo.mServerStatus) {
										// Status 1 and 2 leave mServerStatus non-zero, so the
										// order is not polled again after its result is queued.
										case 1:
											// 用户支付成功
											paySuccessful(pinfo);
											break;
										case 2:
											payFailed(pinfo);
											break;
										// Status 3 and unknown codes reset to 0 so the order keeps
										// being polled while retries remain.
										case 3:
											pinfo.mServerStatus = 0;
											break;
										// Status 4 removes the order outright without notifying
										// native code.
										case 4:
											// 订单数据已经不存在
											mPayments.remove(payid);
											break;
										default:
											pinfo.mServerStatus = 0;
											break;
									}
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			// The in-flight marks are released for the whole batch, including ids the response
			// left out, so they can be queried again.
			@SuppressWarnings("unchecked") Vector<PayInfo> vec = (Vector<PayInfo>) stub.mUserData;
			if (vec != null) {
				int nSize = vec.size();
				synchronized (mRequestStatusList) {
					for (int i = 0; i < nSize; i++) {
						mRequestStatusList.remove(vec.elementAt(i).mOrderId);
					}
				}
			}
			
			scheduleNextRequest();
		}
		
		@Override
		public void OnJSONRequestError(JSONHttpRequestStub stub, int errno) {
			@SuppressWarnings("unchecked")
			Vector<PayInfo> vec = (Vector<PayInfo>) stub.mUserData;
			if (vec != null) {
				int nSize = vec.size();
				synchronized (mRequestStatusList) {
					for (int i = 0; i < nSize; i++) {
						mRequestStatusList.remove(vec.elementAt(i).mOrderId);
					}
				}
			}
			
			scheduleNextRequest();
		}
		
		@Override
		public void OnJSONRequestCancel(JSONHttpRequestStub stub) {
			@SuppressWarnings("unchecked")
			Vector<PayInfo> vec = (Vector<PayInfo>) stub.mUserData;
			if (vec != null) {
				int nSize = vec.size();
				synchronized (mRequestStatusList) {
					for (int i = 0; i < nSize; i++) {
						mRequestStatusList.remove(vec.elementAt(i).mOrderId);
					}
				}
			}
			
			scheduleNextRequest();
		}
	};

	/**
	 * Replaces the timer with a fresh one-shot timer; Timer.cancel discards its pending task, so
	 * only one poll is pending at a time.
	 */
	private void scheduleNextRequest() {
		if (mRequestScheduleTimer != null) {
			mRequestScheduleTimer.cancel();
		}
		
		mRequestScheduleTimer = new Timer();
		mRequestScheduleTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(kGetOrderInfo);
			}
		}, mRequestInterval);
	}
	
	/**
	 * The file holds a record count followed by records whose field order must match save()
	 * exactly. A missing or short file is silently ignored, and records read before a failure are
	 * kept.
	 */
	private void load() {
		try {
			DataInputStream file = new DataInputStream(new FileInputStream(
	                new File(mMainActivity.getFilesDir(), kHistory_File_Name)));
			int size = file.readInt();
			for (int i = 0; i < size; i++) {
				PayInfo pinfo = new PayInfo();
				pinfo.mStatus = file.readInt();
				pinfo.mServerStatus = file.readInt();
				// An order saved before its server status was known is set back to 0 so it is
				// polled again.
				if (-1 == pinfo.mServerStatus) {
					pinfo.mServerStatus = 0;
				}
				
				pinfo.mInfo = new ItemInfo();
				pinfo.mInfo.id = file.readUTF();
				pinfo.mInfo.productId = file.readUTF();
				pinfo.mInfo.name = file.readUTF();
				pinfo.mInfo.price = file.readUTF();
				pinfo.mInfo.desc = file.readUTF();
				pinfo.mInfo.local = file.readUTF();
				pinfo.mInfo.currency = file.readUTF();
				pinfo.mInfo.baseproductid = file.readUTF();
				pinfo.mUID = file.readUTF();
				pinfo.mChannel = file.readUTF();
				pinfo.mCBURL = file.readUTF();
				pinfo.mUserData = file.readUTF();
				pinfo.mSubId = file.readUTF();
				pinfo.mOrderId = file.readUTF();
				
				// An id that repeats in the file replaces the earlier record.
				mPayments.put(pinfo.mOrderId, pinfo);
			}
			file.close();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Rewrites the whole file in the same field order that load() reads back; any I/O failure is
	 * silently ignored.
	 */
	private void save() {
		try {
			DataOutputStream file = new DataOutputStream(new FileOutputStream(
	                new File(mMainActivity.getFilesDir(), kHistory_File_Name)));
			file.writeInt(mPayments.size());
			Enumeration<PayInfo> ents = mPayments.elements();
			if (ents != null) {
				while (ents.hasMoreElements()) {
					PayInfo pinfo = ents.nextElement();
					file.writeInt(pinfo.mStatus);
					file.writeInt(pinfo.mServerStatus);
					file.writeUTF(pinfo.mInfo.id);
					file.writeUTF(pinfo.mInfo.productId);
					file.writeUTF(pinfo.mInfo.name);
					file.writeUTF(pinfo.mInfo.price);
					file.writeUTF(pinfo.mInfo.desc);
					file.writeUTF(pinfo.mInfo.local);
					file.writeUTF(pinfo.mInfo.currency);
					file.writeUTF(pinfo.mInfo.baseproductid);
					file.writeUTF(pinfo.mUID);
					file.writeUTF(pinfo.mChannel);
					file.writeUTF(pinfo.mCBURL);
					file.writeUTF(pinfo.mUserData);
					file.writeUTF(pinfo.mSubId);
					file.writeUTF(pinfo.mOrderId);
				}
			}
			file.flush();
			file.close();
		} catch (Exception ex) {
		}
	}

	
	/**
	 * Closes any existing dialog first so only one progress dialog is ever shown.
	 */
	private void showSpinner() {
		hideSpinner();
		
		mSpinner = new ProgressDialog(mMainActivity);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(strings.Connecting);
		mSpinner.show();
	}
	
	private void hideSpinner() {
		if (mSpinner != null) {
			mSpinner.dismiss();
			mSpinner = null;
		}
	}

	/**
	 * Launches the plugin's payment activity with request code 100, which onActivityResult checks
	 * for.
	 */
	private void startPlugin(String gid) {
		Log.i(TAG, "startPlugin:" + gid);
		
		Intent payment = new Intent();
		payment.setClass(mMainActivity, MktPayment.class);
		MktPluginSetting setting = new MktPluginSetting(gid);
		payment.putExtra("mokredit_android", setting);

		Log.i(TAG, "startPlugin2:");
		mMainActivity.startActivityForResult(payment, 100);
		Log.i(TAG, "startPlugin3:");
	}
	
	/**
	 * The host activity must forward its results here. A success code does not mark the order
	 * paid; the server is polled to confirm it, while any other code fails the current order
	 * immediately.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 100) {
			// payment plugin返回的状态码
			Log.i(TAG, "onActivityResult.resultCode:" + resultCode);
			if (resultCode == ACTIVITY_RESULT_CODE_OK) { // 10: 支付成功, 其他状态表示失败
				// 向服务器查询订单状态
				getOrderInfo();
			} else {
				payFailed(mCurPayInfo);
			}
		}
	}

	/**
	 * Implemented in native code; receives status 1 for success or 0 for failure together with the
	 * item id, order id and caller data.
	 */
	private native void nativeOnPurchaseDone(int status, String id, String orderId, String userdata);
}
