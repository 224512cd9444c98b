/*
 * Bridges the Facebook Android SDK to native code by turning every callback into queued data that
 * native reads later. login, logout and dialog post messages to mHandler, which makes the SDK call
 * on the looper of the thread that built this object, while each graph request runs on its own
 * thread. Listener callbacks and request threads append to mEventQueue and mFinishedRequest under
 * those lists' locks, and dialog results set mDialogStatus and mReceiveDialogDone. update drains
 * these in that order and makes the native callbacks, so native hears results only on the thread
 * that calls update. Without initWithAppId, login reports a failed login and the query methods
 * return false, an empty string or 0.
 */
package com.zennobex.android.jgxcore;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.Facebook.ServiceListener;
import com.facebook.android.FacebookError;

import java.util.Vector;

public class JNIFaceBook 
{
	private final int kLogin = 1;
	private final int kLogout = 2;
	private final int kDialog = 3;
	private JNIApp mMainApp = null;
	private Facebook mFacebook = null;
	private Handler mHandler;
	private DialogListener mLoginDialogListener = null;
	private DialogListener mDialogListener = null;
	
	/**
	 * One graph call run on a worker thread; requestWithGraphPath sets its fields before the
	 * thread starts, and update reads mStatus and mJSON once the object is in mFinishedRequest.
	 */
	private class FaceBookRequest implements Runnable
	{
		public boolean mCancelled = false;
		public int mId;
		
		public String graphPath = null;
		public Bundle params = null;
		public String httpMethod = "GET";
		public int mStatus = 0; // 0: failed, 1: succeeded
		public String mJSON = "";
		
		@Override
		public void run() 
		{
			try 
			{
				// Any exception from the request leaves mJSON empty and reports status 0.
				mJSON = mFacebook.request(graphPath,params,httpMethod);
				mStatus = 1;
			} 
			catch (Exception e) 
			{
				mStatus = 0;
			}
			
			// The cancel check and the add share the lock that update drains under, so a request
			// flagged before this point never reaches the finished list.
			synchronized (mFinishedRequest) 
			{
				if(!mCancelled)
				{
					mFinishedRequest.add(this);
				}
			}
		}
		
	}
	/**
	 * Ids come from pre-increment, so the first request gets 1 and 0 is never handed out.
	 */
	private int mRequestCount = 0;
	private Vector<FaceBookRequest> mRequestList = null;
	private Vector<FaceBookRequest> mFinishedRequest = null;
	
	private class FaceBookEvent 
	{
		public static final int kEventLogin = 1;
		public static final int kEventNotLogin = 2;
		public static final int kEventLogout = 3;
		public static final int kExtendToken = 4;
		
		public int mEvent = 0; // 0 : none
		public int mReason = 0; // 0 : error, 1: cancel
		/**
		 * No listener here sets mAccessToken or mExpiresAt, so events reach native with an empty
		 * token and 0.
		 */
		public String mAccessToken = "";
		public long mExpiresAt = 0;
	}
	private Vector<FaceBookEvent> mEventQueue = null;
	
	/**
	 * mDialogListener writes mDialogStatus before this volatile flag, so when update sees true it
	 * also sees the matching status; only one result is held, so a second dialog finishing before
	 * update overwrites the status and is reported once.
	 */
	private volatile boolean mReceiveDialogDone = false;
	private int mDialogStatus = 0; // 0 : error or cancel ,1: success
	
	JNIFaceBook(JNIApp mainApp)
	{
		this.mRequestList = new Vector<FaceBookRequest>();
		this.mFinishedRequest = new Vector<FaceBookRequest>();
		this.mEventQueue = new Vector<FaceBookEvent>();
		
		this.mMainApp = mainApp;
		// Success queues kEventLogin; SDK or dialog errors queue kEventNotLogin with reason 0, and
		// cancel queues it with reason 1.
		this.mLoginDialogListener = new DialogListener() 
		{
			@Override
			public void onComplete(Bundle values) 
			{
				FaceBookEvent e = new FaceBookEvent();
				e.mEvent = FaceBookEvent.kEventLogin;
				synchronized (mEventQueue) 
				{
					mEventQueue.add(e);
				}
			}
			@Override
			public void onFacebookError(FacebookError e) 
			{
				FaceBookEvent event = new FaceBookEvent();
				event.mEvent = FaceBookEvent.kEventNotLogin;
				event.mReason = 0;
				synchronized (mEventQueue) 
				{
					mEventQueue.add(event);
				}
			}
			@Override
			public void onError(DialogError e) 
			{
				FaceBookEvent event = new FaceBookEvent();
				event.mEvent = FaceBookEvent.kEventNotLogin;
				event.mReason = 0;
				synchronized (mEventQueue) 
				{
					mEventQueue.add(event);
				}
			}
			@Override
			public void onCancel() 
			{
				FaceBookEvent event = new FaceBookEvent();
				event.mEvent = FaceBookEvent.kEventNotLogin;
				event.mReason = 1;
				synchronized (mEventQueue) 
				{
					mEventQueue.add(event);
				}
			}
		};
		
		this.mDialogListener = new DialogListener() 
		{
			
			@Override
			public void onComplete(Bundle values) 
			{
				mDialogStatus = 1;
				mReceiveDialogDone = true;
			}
			
			@Override
			public void onFacebookError(FacebookError e) 
			{
				mDialogStatus = 0;
				mReceiveDialogDone = true;
			}
			
			@Override
			public void onError(DialogError e) {
				mDialogStatus = 0;
				mReceiveDialogDone = true;
			}
			
			@Override
			public void onCancel() {
				mDialogStatus = 0;
				mReceiveDialogDone = true;
			}
		};
		
		// Handler() binds to the looper of the constructing thread, so the constructor needs a
		// thread with a looper, and doLogin, doLogout and doDialog run on it.
		this.mHandler = new Handler()
		{

			@Override
			public void handleMessage(Message msg) 
			{
				switch (msg.what) 
				{					
				case kLogin:
				{
					String[] permissions = (String[]) msg.obj;					
					doLogin(permissions);
					
					
				}
				break;
				
				case kLogout:
				{
					doLogout();
				}
				break;
				
				case kDialog:
				{
					Object[] obj = (Object[]) msg.obj;
					String action = (String)obj[0];
					Bundle parm = (Bundle)obj[1];
					doDialog(action, parm);
				}
				break;
				}
			}
		};
		
	}
	
	
	/**
	 * Passes the result on so the SDK can finish an authorize started by doLogin and call
	 * mLoginDialogListener; before initWithAppId it is dropped.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(mFacebook != null)
			mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	public void initWithAppId(String appId)
	{
		mFacebook = new Facebook(appId);
	}
	
	// make a login
	public void login(String permissions[])
	{		
		Message m = new Message();
		m.what = kLogin;
		m.obj = permissions;
		this.mHandler.sendMessage(m);
	}
	
	/**
	 * With no Facebook instance the failure is queued rather than thrown, so native still gets
	 * kEventNotLogin with reason 0; a null array selects the authorize overload without
	 * permissions.
	 */
	private void doLogin(String permissions[])
	{
		if (this.mFacebook != null) 
		{
			if(permissions == null)
			{
				this.mFacebook.authorize(this.mMainApp.mMainActivity, this.mLoginDialogListener);
			}
			else
			{
				this.mFacebook.authorize(this.mMainApp.mMainActivity, permissions , this.mLoginDialogListener);
			}
			
		}
		else
		{
			FaceBookEvent e = new FaceBookEvent();
			e.mEvent = FaceBookEvent.kEventNotLogin;
			e.mReason = 0;
			synchronized (mEventQueue) 
			{
				mEventQueue.add(e);
			}
		}
	}
	
	public void logout()
	{
		this.mHandler.sendEmptyMessage(kLogout);
	}
	
	/**
	 * The SDK logout runs on a fresh thread and its exceptions are swallowed, so kEventLogout is
	 * queued whether or not it succeeded; with no Facebook instance nothing is queued.
	 */
	private void doLogout()
	{
		if (this.mFacebook != null) 
		{
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try 
					{
						mFacebook.logout(mMainApp.mMainActivity);
					}
					catch (Exception ignore) 
					{
						
					}
					
					FaceBookEvent e = new FaceBookEvent();
					e.mEvent = FaceBookEvent.kEventLogout;
					synchronized (mEventQueue) 
					{
						mEventQueue.add(e);
					}
				}
			});
			thread.start();
		}
	}
	
	/**
	 * Starts the call at once and returns its id, which later comes back through
	 * nativeOnFaceBookRequestDone; e.g. the third call returns 3, and on success native receives
	 * 3, 1 and the response JSON.
	 */
	public int requestWithGraphPath(String graphPath,Bundle params,String httpMethod)
	{
		FaceBookRequest r = new FaceBookRequest();
		r.graphPath = graphPath;
		r.params = params;
		r.httpMethod = httpMethod;
		r.mId = ++mRequestCount;
		this.mRequestList.add(r);
		Thread thread = new Thread(r);
		thread.start();
		
		return r.mId;
	}
	
	/**
	 * Cancelling flags the request and drops it from the list. Its thread still runs, but no result
	 * reaches native. An unknown id is ignored.
	 */
	public void cancelRequest(int id)
	{
		for (int i = 0; i < mRequestList.size(); i++)
		{
			FaceBookRequest r = mRequestList.elementAt(i);
			if(id == r.mId)
			{
				r.mCancelled = true;
				mRequestList.removeElementAt(i);
				break;
			}
		}
	}
	
	public void dialog(String action,Bundle params)
	{
		Object[] obj = new Object[2];
		obj[0] = action;
		obj[1] = params;
		
		Message m = new Message();
		m.what = kDialog;
		m.obj = obj;
		this.mHandler.sendMessage(m);
	}
	
	private void doDialog(String action,Bundle params)
	{
		this.mFacebook.dialog(this.mMainApp.mMainActivity, action, params, this.mDialogListener);
	}
	
	/**
	 * Errors are ignored, so native only hears of success, as a kExtendToken event; a failed
	 * extension produces no event.
	 */
	public void extendAccessToken()
	{		
		if(mFacebook != null)
		{
			mFacebook.extendAccessToken(this.mMainApp.mMainActivity, new ServiceListener() {
				
				@Override
				public void onFacebookError(FacebookError e) {
					
				}
				
				@Override
				public void onError(Error e) {
					
				}
				
				@Override
				public void onComplete(Bundle values) 
				{
					FaceBookEvent e = new FaceBookEvent();
					e.mEvent = FaceBookEvent.kExtendToken;
					synchronized (mEventQueue) 
					{
						mEventQueue.add(e);
					}					
				}
			});
		}
	}
	
	/**
	 * Reports like extendAccessToken; whether a refresh is attempted is left to the SDK's own
	 * check.
	 */
	public void extendAccessTokenIfNeeded()
	{
		if(mFacebook != null)
		{
			mFacebook.extendAccessTokenIfNeeded(this.mMainApp.mMainActivity, new ServiceListener() {
				
				@Override
				public void onFacebookError(FacebookError e) {
					
				}
				
				@Override
				public void onError(Error e) {
					
				}
				
				@Override
				public void onComplete(Bundle values) 
				{
					FaceBookEvent e = new FaceBookEvent();
					e.mEvent = FaceBookEvent.kExtendToken;
					synchronized (mEventQueue) 
					{
						mEventQueue.add(e);
					}					
				}
			});
		}
	}
	
	public boolean shouldExtendAccessToken()
	{
		if(mFacebook != null)
			return mFacebook.shouldExtendAccessToken();
		return false;
	}
	
	public boolean isSessionValid()
	{
		if(mFacebook != null)
			return mFacebook.isSessionValid();
		return false;
	}
	
	public String getAccessToken()
	{
		if(this.mFacebook != null)
			return this.mFacebook.getAccessToken();
		return "";
	}

	public long getExpirationDate()
	{
		if(this.mFacebook != null)
			return this.mFacebook.getAccessExpires();
		return 0;
	}
	
	
	/**
	 * All native callbacks happen here, on the caller's thread, and each queue's lock is held
	 * while its callbacks run, so listeners and request threads adding results wait until that
	 * section ends.
	 */
	public void update()
	{
		// process event
		synchronized(mEventQueue)
		{
			for(int i=0;i<mEventQueue.size();i++)
			{
				FaceBookEvent e = mEventQueue.elementAt(i);
				nativeOnFaceBookEvent(e.mEvent,e.mReason,e.mAccessToken,e.mExpiresAt);
			}
			
			mEventQueue.clear();
			
		}
		
		// process request
		synchronized (mFinishedRequest) 
		{
			for(int i=0;i<mFinishedRequest.size();i++)
			{
				FaceBookRequest r = mFinishedRequest.elementAt(i);
				// A request cancelled after it was queued is removed from mRequestList but not
				// reported.
				if(!r.mCancelled)
				{
					nativeOnFaceBookRequestDone(r.mId,r.mStatus,r.mJSON);
				}
				mRequestList.remove(r);
			}
			
			mFinishedRequest.clear();
		}
		
		// process dialog
		if(mReceiveDialogDone)
		{
			mReceiveDialogDone = false;
			nativeOnFaceBookDialogDone(mDialogStatus);
		}
	}
	
	private native void nativeOnFaceBookRequestDone(int id,int status,String json);
	private native void nativeOnFaceBookEvent(int e,int reason,String accessToken,long expiresAt);
	private native void nativeOnFaceBookDialogDone(int status);

}
