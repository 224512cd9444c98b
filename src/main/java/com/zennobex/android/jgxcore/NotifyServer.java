/*
 * Queues Google Play signed purchase data and posts each entry to a verification URL from a
 * background thread, retrying on a fixed schedule until the server answers HTTP 200 with the body
 * "OK". insertData and the loop share mSignedInfoStore, locking on the vector itself, and each
 * change to it is written to a file in the app's files directory by save. The constructor loads
 * that file and then starts the thread, and close stops the loop and writes the file again. A post
 * goes direct when Wi-Fi is enabled and through the system default proxy otherwise.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class NotifyServer implements Runnable{
	private final String SIGNDATA = "signedData";
	private final String SIGNATURE = "signature";
	private final String APPID = "appId";

	private final String FILE_NAME = "gppsigneddata.dat";
	private String mNotifyURL = "http://notify.example/paypal/verifyGooglePlay.jsp";
	/**
	 * Indexed by mTryCount and compared with mRequestTime, which is reset at every attempt, so the
	 * first attempt is immediate and each later one waits that long after the previous one; once
	 * mTryCount reaches 5 the entry is never picked again but stays stored.
	 */
	private final long[] mTryTime = {0,60*1000,5*60*1000,10*60*1000,60*60*1000}; // 1 min, 5 min, 10 min , 60 min
	
	/**
	 * One pending notification; only the two strings reach the cache file, so the counter and time
	 * restart after a reload.
	 */
	class SignedInfo{
		public String mSignedData = "";
		public String mSignature = "";
		public int    mTryCount = 0;
		public long   mRequestTime = 0;
	}
	private boolean mRunning = false;
	
    private Context mContext; 
    private DefaultHttpClient mDefaultHttpClient;
    private Vector<SignedInfo> mSignedInfoStore = new Vector<SignedInfo>();
    public NotifyServer(Context context){
    	mContext = context;
    	mDefaultHttpClient = new DefaultHttpClient();   	
    	// Loading before the thread starts means cached entries are already queued when the loop
    	// first runs.
    	load();// load local cache
    	mRunning = true;
    	new Thread(this).start();
    }
    
    public void close(){
    	// The loop sees this only at its next check, after any post in flight and its half-second
    	// sleep.
    	mRunning = false;
    	save();// save local cache
    }
    public void setNotifyURL(String url){
    	if(!TextUtils.isEmpty(url)){
    		mNotifyURL = url;
    	}
    }
	public void insertData(String signedData,String signature){
		synchronized (mSignedInfoStore) {
			SignedInfo si = new SignedInfo();
			si.mSignedData = signedData;
			si.mSignature = signature;
			si.mRequestTime = System.currentTimeMillis();
			mSignedInfoStore.add(si);
		}
		
		save();
	}
	@Override
	public void run(){ // the main loop
		int lastIndex = 0;
		SignedInfo si;
		while(mRunning) {
			si = null;
			synchronized (mSignedInfoStore) {
				// lastIndex resumes after the last failed entry so failures rotate through the
				// queue; it wraps to 0 when removals have shrunk the vector.
				if(lastIndex<0 || lastIndex >= mSignedInfoStore.size()){
					lastIndex=0;
				}
				// process one at a time
				for(;lastIndex<mSignedInfoStore.size();++lastIndex){
					SignedInfo obj = mSignedInfoStore.elementAt(lastIndex);
					if((obj.mTryCount < mTryTime.length) && (obj.mRequestTime + mTryTime[obj.mTryCount] < System.currentTimeMillis())){
						si = obj;
						break;
					}
				}
			}

			if(si != null){				
				try{
					si.mRequestTime = System.currentTimeMillis(); // try again later
					
					String host = "" ;
					String url;
					String proxy;
					{
						url = mNotifyURL;
						int index = url.indexOf("/",7);// start at the position after "http://"
						if(index < 0){
							index = url.length()-1;
						}
						host = url.substring(7, index);
						proxy = getProxy();
						if(proxy != null && proxy.length() > 0){
							url = "http://" + proxy + url.substring(index);
						}					
					}
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair(SIGNDATA, si.mSignedData));
					params.add(new BasicNameValuePair(SIGNATURE, si.mSignature));
					params.add(new BasicNameValuePair(APPID, mContext.getPackageName()));

					HttpPost httppost = new HttpPost(url);
					httppost.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
					HttpProtocolParams.setUseExpectContinue(httppost.getParams(), false);
					httppost.addHeader("Cache-Control", "no-cache");
					httppost.addHeader("Pragma", "no-cache");					
					// proxy processing
					if(proxy != null){
						httppost.addHeader("X-Online-Host", host);
						httppost.addHeader("Accept", "*/*");						
					}
					HttpResponse httpResponse = mDefaultHttpClient.execute(httppost);
					byte[] responseContent = EntityUtils.toByteArray(httpResponse.getEntity());
					String rspStr = new String(responseContent, "UTF-8");
					// Only status 200 with a body of exactly "OK" counts as delivered; anything
					// else, or an exception, uses up one retry slot.
					if(HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode() && "OK".equals(rspStr)){
						// remove from list
						synchronized (mSignedInfoStore) {
							// lastIndex is left alone because the removal shifts the next entry
							// into its slot.
							mSignedInfoStore.remove(si);
							save();
						}
					}else{
						si.mTryCount++;
						lastIndex ++;
					}
				}catch(Exception ex){
					ex.printStackTrace();
					si.mTryCount++;
					lastIndex ++;
				}					
			}				
			
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    private String getProxy(){
	    // check if WiFi network is in used
	    WifiManager wMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
	    // Wi-Fi enabled with connection info present means no proxy is used.
	    if( wMgr!=null && wMgr.isWifiEnabled() ){
	    	android.net.wifi.WifiInfo info = wMgr.getConnectionInfo();
	    	if(info!=null)
	    		return null;	    	
	    }
	    String host = null;
	    if(Proxy.getDefaultPort()>0){
			host = Proxy.getDefaultHost();
			// Port 80 is left implicit, so a proxy on 8080 yields "host:8080".
			if(80 != Proxy.getDefaultPort()){
				host = host + ":" + Proxy.getDefaultPort();
			}    	
	    }
    	return host;
    }	
    private void load(){
    	mSignedInfoStore.clear();
    	try {
	    	DataInputStream dis = new DataInputStream(new FileInputStream(
				new File(mContext.getFilesDir(), FILE_NAME)));

			// File layout is an int count followed by signedData and signature pairs in modified
			// UTF-8; if reading fails midway, the entries read so far stay in the store.
			int size = dis.readInt();
			for (int i = 0; i < size; i ++){
				SignedInfo si = new SignedInfo();
				// Loaded entries are due at once, since the first delay is 0.
				si.mRequestTime = System.currentTimeMillis();
				si.mSignedData = dis.readUTF();
				si.mSignature = dis.readUTF();
				mSignedInfoStore.add(si);
			}			
			dis.close();
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}    	
	}
	private void save(){
		try {
	    	DataOutputStream dos = new DataOutputStream(new FileOutputStream(
				new File(mContext.getFilesDir(), FILE_NAME)));

			// Holding the lock while writing keeps the count and the entries written in step.
			synchronized (mSignedInfoStore) {				
				dos.writeInt(mSignedInfoStore.size());
				SignedInfo si;			
				for (int i = 0; i < mSignedInfoStore.size(); i ++){
					si = mSignedInfoStore.elementAt(i);
					dos.writeUTF(si.mSignedData);
					dos.writeUTF(si.mSignature);
				}
			}
			dos.flush();
			dos.close();
		}
		catch (Exception e) {
    		e.printStackTrace();
		}
	}
}
