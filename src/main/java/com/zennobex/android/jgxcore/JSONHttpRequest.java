/*
 * Runs JSON HTTP requests on background worker threads and hands each result to a listener on the
 * thread whose Looper the handler bound to when this object was built. request appends a stub to a
 * shared queue. Each worker takes stubs from it, sends a GET or a form-encoded POST, parses a 200
 * body into the stub's JSON object or array, and posts the stub to the handler with a result code.
 * cancel and close stop delivery by removing queued stubs, clearing a listener or ending the
 * worker loops.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONHttpRequest implements Runnable{

	private Vector<JSONHttpRequestStub> mRequestList = new Vector<JSONHttpRequestStub>();
	private boolean mRunning = false;
	private DefaultHttpClient mDefaultHttpClient = new DefaultHttpClient();
	private Context mContext = null;

	/**
	 * Field initializers, handler among them, run before this body, so the handler exists before
	 * the worker starts.
	 */
	public JSONHttpRequest(Context context){
		mContext = context;
		mRunning = true;
		new Thread(this).start();
	}

	/**
	 * All number workers share one queue and the settings of mDefaultHttpClient; each has its own
	 * client, as a client's connection serves one request at a time.
	 */
	public JSONHttpRequest(Context context,int number){
		mContext = context;
		mRunning = true;
		for(int i = 0;i<number;++i){
			new Thread(this).start();
		}
	}

	/**
	 * Workers take stubs from the front of the queue, so requests start in the order they were
	 * added.
	 */
	public JSONHttpRequestStub request(String url,List<NameValuePair> params,JSONHttpRequestListener mListener,Object mUserData){
		JSONHttpRequestStub mItem =  new JSONHttpRequestStub();
		mItem.mListener = mListener;
		mItem.mURL = url;
		mItem.mUserData = mUserData;
        mItem.mParams = params;
		synchronized(mRequestList)
		{
			mRequestList.add(mItem);
		}
		return mItem;
	}

	/**
	 * The listener hears of the cancel at once and is then cleared. A result that a worker already
	 * holds for this stub still reaches the handler but calls neither Done nor Error.
	 */
	public void cancel(JSONHttpRequestStub request){
		synchronized(mRequestList)
		{
			mRequestList.removeElement(request);
		}
		if ( request.mListener != null)
			request.mListener.OnJSONRequestCancel(request);

		request.mListener = null;
	}

	/**
	 * Each worker finishes the request it holds and then leaves its loop; queued stubs are dropped
	 * with no callback.
	 */
	public void close(){
		mRunning = false;
		mRequestList.clear();
	}

	public void run() {
		DefaultHttpClient mHttpClient = new DefaultHttpClient(mDefaultHttpClient.getParams());
		JSONHttpRequestStub mRequestStub;
		HttpEntity mHttpEntity;

		while(mRunning)
		{
			mRequestStub = null;
			synchronized(mRequestList)
			{
				if (!mRequestList.isEmpty())
				{

					mRequestStub = mRequestList.firstElement();
					mRequestList.remove(0);
				}
			}
			// An empty queue is polled again every 100 ms.
			if(mRequestStub == null)
			{
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else
			{
				try {
				    HttpUriRequest mHttpRequest;

				    String mURL = mRequestStub.mURL;
					
					// Null params mean GET; any list, even an empty one, means a POST with a UTF-8
					// form body.
					if(mRequestStub.mParams==null)
						mHttpRequest = new HttpGet(mURL);
					else{
						mHttpRequest = new HttpPost(mURL);
						UrlEncodedFormEntity mUrlEncodedFormEntity = new UrlEncodedFormEntity(mRequestStub.mParams, HTTP.UTF_8);
						((HttpPost)mHttpRequest).setEntity(mUrlEncodedFormEntity);
					}

					// Turns off the Expect: 100-continue handshake, so a POST body is sent with
					// its headers without waiting for an interim reply.
					mHttpRequest.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
					mHttpRequest.addHeader("Cache-Control", "no-cache");
					mHttpRequest.addHeader("Pragma", "no-cache");

					HttpHost proxy = getProxy();
					if ( proxy != null ) {
						// This proxy is set on this request alone.
						mHttpRequest.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
						mHttpRequest.addHeader("Accept", "*/*");
					}

					HttpResponse mHttpResponse = mHttpClient.execute(mHttpRequest);
					// Only status 200 counts as success; any other code, other 2xx codes included,
					// takes the error path with code 0.
					if(HttpStatus.SC_OK == mHttpResponse.getStatusLine().getStatusCode())
					{
						mHttpEntity = mHttpResponse.getEntity();

				        
						// if charset is GBK, String(byte,charsetName)
						String mResponseString = new String(EntityUtils.toByteArray(mHttpEntity),HTTP.UTF_8);
						JSONTokener mJSONTokener = new JSONTokener(mResponseString);
						Object mObject = mJSONTokener.nextValue();
						// A top-level value that is neither an object nor an array, such as a bare
						// number, leaves both fields null yet still reports done.
						if ( mObject.getClass().equals( JSONObject.class ) )
							mRequestStub.mJSONObject = (JSONObject)mObject;

						else if ( mObject.getClass().equals( JSONArray.class ) )
							mRequestStub.mJSONArray = (JSONArray)mObject;

						handler.obtainMessage(1,mRequestStub).sendToTarget();
					}
					else
					{
						// The unread body would keep this worker's connection allocated.
						if (mHttpResponse.getEntity() != null)
							mHttpResponse.getEntity().consumeContent();
						handler.obtainMessage(0,mRequestStub).sendToTarget();
					}
				}catch (Exception e3) {
					// Network, encoding and JSON parse failures all end here and are reported as
					// -1.
					handler.obtainMessage(-1,mRequestStub).sendToTarget();
					e3.printStackTrace();
				} 
			}
		}
	}

	private Handler handler = new  Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			JSONHttpRequestStub mRequestStub;
			mRequestStub = (JSONHttpRequestStub)msg.obj;
			
			// 1 = done; 0 = HTTP error status, -1 = exception
			if ( msg.what == 1 ){
                // A null listener means the stub was cancelled or never had one, and the result is
                // dropped.
                if ( mRequestStub.mListener != null )
                    mRequestStub.mListener.OnJSONRequestDone(mRequestStub);
            }
            else{
                if ( mRequestStub.mListener != null )
                    mRequestStub.mListener.OnJSONRequestError(mRequestStub,msg.what);
            }
		}
	};

	private HttpHost getProxy(){
		// While Wi-Fi is enabled and returns connection info, no proxy is used; otherwise the
		// system default proxy is used when its port is positive.
		WifiManager mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		if ( mWifiManager!=null && mWifiManager.isWifiEnabled() && mWifiManager.getConnectionInfo()!=null )
			return null;

		HttpHost mHttpHost = null;
		int port = Proxy.getDefaultPort();
		String host = Proxy.getDefaultHost();
		if ( port > 0 ){
			mHttpHost = new HttpHost(host,port);
		}

		return mHttpHost;
	}
}
