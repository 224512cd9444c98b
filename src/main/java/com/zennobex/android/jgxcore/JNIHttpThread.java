/*
 * Runs a worker loop that takes the highest-priority stub from a shared request list, performs its
 * HTTP request and posts the stub to a shared result list. Each post blocks until another thread
 * sets the stub's notified flag to nonzero. A stub is posted before its method and body are
 * applied, and posted again with the outcome. A WML response makes the attempt return 1, and the
 * loop retries up to three times. Setting iDone to 1 ends the loop and releases any pending wait.
 */
package com.zennobex.android.jgxcore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public class JNIHttpThread implements Runnable {
	private JNIHttpHub mHttpHub = null;
	private Vector<JNIHttpStub> vRequestList = null;
	private Vector<JNIHttpStub> vResultList = null;
	private Thread oThread = null;
	private HttpURLConnection oConnection = null;
	private JNIHttpStub oCurStub = null;

	/**
	 * 1 means stop; it is checked by the loop and by the wait in AddNotifyList.
	 */
	private int iDone = 0;

	public JNIHttpThread(JNIHttpHub hub, Vector<JNIHttpStub> reqList,
			Vector<JNIHttpStub> resultList) {
		mHttpHub = hub;
		vRequestList = reqList;
		vResultList = resultList;
		oThread = new Thread(this);
	}

	/**
	 * If the thread is still alive, its current stub is canceled and the thread ended before a new
	 * thread is started on the same lists.
	 */
	public void Start() {
		if (oThread.isAlive() == false) {
			oThread.start();
		} else {
			cancel();
			Stop();
			try {
				oThread.join();
			} catch (InterruptedException e) {
			}
			// Stop left the flag at 1, so it must be cleared or the new thread's loop would exit
			// at once.
			iDone = 0;
			oThread = new Thread(this);
			oThread.start();
		}
	}

	public void Stop() {
		iDone = 1;
		
		try {
			if (oConnection != null) {
				// Disconnecting from another thread aborts a connect or read that is blocked
				// inside DoRequest.
				oConnection.disconnect();
			}
		} catch (Exception e) {
			
		}
	}
	
	public void cancel() {
		if (oCurStub != null) {
			if (oCurStub.getListener() != null) {
				// The listener is told first; then the sticky cancel makes DoRequest's checks
				// throw, and its setStatus(ERROR) leaves USERCANCELED in place.
				oCurStub.getListener().OnHttpCancel(oCurStub);
			}

			oCurStub.cancel();
		}
	}

	//
	// Run()工作线程
	//
	public void run() {
		try {
			while (1 != iDone) {
				synchronized (vRequestList) {
					oCurStub = null;

					int index = -1;
					int count = vRequestList.size();
					int maxPriority = -1;
					JNIHttpStub stub = null;
					// A strict > keeps the earliest of equal priorities: for priorities [2,5,5],
					// index 1 is taken.
					for (int i = 0; i < count; i++) {
						stub = vRequestList.elementAt(i);

						if (stub.iPriority > maxPriority) {
							maxPriority = stub.iPriority;
							oCurStub = stub;
							index = i;
						}
					}

					if (oCurStub != null) {
						// The stub is removed while the lock is held, so no other reader of the
						// list can take it too.
						vRequestList.removeElementAt(index);
					}
				}

				try {
					int retry = 0;
					int result;

					if (oCurStub != null) {
						do {
							result = DoRequest(oCurStub);
							retry++;
							Thread.sleep(200);
						} while (result == 1 && retry < 3);
						// WAP content on every attempt fails the request.
						if (result == 1) {
							oCurStub.setStatus(JNIHttpStub.JGMSHTTP_ERROR);
							AddNotifyList(oCurStub);
						}
					}

					// This sleep is also the poll interval while the list is empty.
					Thread.sleep(200);
				} catch (InterruptedException e) {

				}
			}
		} catch (Exception e) {

		}
	}

	private int DoRequest(JNIHttpStub stub) {
		ByteArrayOutputStream output = null;
		InputStream input = null;
		OutputStream os = null;
		GZIPInputStream gzipIn = null;
		
		boolean needRetry = false;
		
		try {
			String url = stub.getURL();

			if (mHttpHub.sPathProxy != null && mHttpHub.sPathProxy.length() > 0) {
				int pos = url.indexOf("/", 7);
				if (pos < 0) {
					pos = url.length();
				}

				int pos2 = url.indexOf("gameserver.example");
				if (pos2 > 0 && pos2 < pos) { // 此url访问游戏服务器，重定向
					pos2 = url.indexOf(".", 7);
					if (pos2 >= 0) {
						String path = url.substring(pos);
						url = "http://" + mHttpHub.sPathProxy + path;
					}
				}
			}
			
			int end;
			String domain;
			end = url.indexOf("/", 7);
			if (end < 0) {
				end = url.length();
			}
			domain = url.substring(7, end);
			
			String proxy = mHttpHub.getProxy();
			if (proxy != null && proxy.length() > 0) {
				// The request goes to the gateway with the original path, and the real host is
				// sent in X-Online-Host.
				url = "http://" + proxy + url.substring(end);
			}

			// A host without a dot fails the request with ERROR.
			if (domain.indexOf(".") < 0) {
				throw new Exception("Error of host!");
			}

			if (stub.IsCancelled()) {
				throw new Exception("User cancel!");
			}
			
			oConnection = (HttpURLConnection) new URL(url).openConnection();
			stub.setConnection(oConnection);

			oConnection.setDoInput(true);
			oConnection.setUseCaches(false);
			if (proxy != null && proxy.length() > 0) {
				oConnection.setRequestProperty("X-Online-Host", domain);
				oConnection.setRequestProperty("Accept", "*/*");
			}
			oConnection.setRequestProperty("Content-type",
					"application/octet-stream");
			oConnection.setRequestProperty("Cache-Control", "no-cache");
			oConnection.setRequestProperty("Pragma", "no-cache");
			 oConnection.setRequestProperty("Accept-Encoding","gzip");

			// The stub is handed over and the thread waits here while it holds a connection, so
			// the consumer can still add headers or set the body before the method and output mode
			// are applied.
			AddNotifyList(stub);

			oConnection.setRequestMethod(stub.getMethod());
			// Output only for a body, which the hand-off may have set; with output on, the
			// platform would send a GET as a POST.
			oConnection.setDoOutput(stub.getRequestContent() != null
					&& stub.getRequestContent().length > 0);

			if (stub.getDate() > 0) {
				// An HTTP date, in GMT.
				SimpleDateFormat oFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
				oFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				oConnection.setRequestProperty("If-Modified-Since", oFormat.format(new Date(stub.getDate())));
			}
			
			if (stub.IsCancelled()) {
				throw new Exception("User cancel!");
			}
			
			oConnection.connect();

			// The body is written only after connect, and only when output was enabled above.
			if (oConnection.getDoOutput()) {
				os = oConnection.getOutputStream();
				os.write(stub.getRequestContent());
				os.close();
			}

			
			// 获得服务器对请求端的返回。
			int responseCode = oConnection.getResponseCode();
			stub.setStatusCode(responseCode);
			stub.setStatusMsg(oConnection.getResponseMessage());
			String contentType = oConnection.getContentType();

			// A code of 300 or more, such as 304, leaves the content null, and the status still
			// becomes DONE.
			if (responseCode >= 300) {
				stub.setRespondContent(null);
			} else {
				if (contentType != null) {
					contentType = contentType.toLowerCase();
					
					// "wmlc" is tested first because it also contains "wml". It always forces a
					// retry, while plain WML retries only while the hub's wmlCount is 0 and is
					// otherwise read as a normal body.
					if (contentType.indexOf("wmlc") >= 0) {
						mHttpHub.wmlCount++;
						needRetry = true;
						// needRetry makes the catch skip the error post, so DoRequest returns 1.
						throw new Exception("CMCC-WAP?");
					}
					
					if (contentType.indexOf("wml") >= 0) {
						
						if (mHttpHub.wmlCount == 0) {
							mHttpHub.wmlCount++;
							needRetry = true;
							throw new Exception("CMCC-WAP?");
						}
					}
				}
				
				if (stub.IsCancelled()) {
					throw new Exception("User cancel!");
				}
				
				input = oConnection.getInputStream();
				byte[] buf = new byte[512];
				int count = 0;
				
				output = new ByteArrayOutputStream();
				while ((count = input.read(buf)) != -1) {
					
					// Cancel is checked after each 512-byte read.
					if (stub.IsCancelled()) {
						throw new Exception("User cancel!");
					}
					
					output.write(buf, 0, count);	
				}
				
				// 按contentEncoding解码
				String contentEncoding = oConnection.getContentEncoding();
				if (contentEncoding !=null && !contentEncoding.equals("")){
					// The whole body is buffered first, then inflated from that buffer when
					// Content-Encoding names gzip.
					if (contentEncoding.toLowerCase().indexOf("gzip")>-1) {
						gzipIn = new GZIPInputStream(new ByteArrayInputStream(output.toByteArray()));
						ByteArrayOutputStream gzipOut = new ByteArrayOutputStream();
						while ((count = gzipIn.read(buf)) != -1) {  
							gzipOut.write(buf, 0, count); 
						}  
						stub.setRespondContent(gzipOut.toByteArray());
						gzipIn.close();
					} else {
						stub.setRespondContent(output.toByteArray());
					}
				} else {
					stub.setRespondContent(output.toByteArray());
				}
				
				output.close();
				stub.setDate(oConnection.getDate());
			}

			// If the stub was canceled, setStatus has no effect.
			if (stub.getStatus() != JNIHttpStub.JGMSHTTP_ERROR) {
				stub.setStatus(JNIHttpStub.JGMSHTTP_DONE);
			}
			AddNotifyList(stub);
		} catch (Exception e1) {
			// Only failures that are not retries are posted as ERROR; a retry returns 1 to the
			// loop instead.
			if (needRetry == false ) {
				try {
					stub.setStatus(JNIHttpStub.JGMSHTTP_ERROR);
					AddNotifyList(stub);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
			try {
				// The stub is detached from the connection before it closes, so getRespondHeader
				// returns null from here on.
				stub.setConnection(null);

				if (os != null) {
					os.close();
				}

				if (input != null) {
					input.close();
				}

				if (output != null) {
					output.close();
				}

				if (oConnection != null) {
					oConnection.disconnect();
					oConnection = null;
				}
			} catch (Exception e) {
			}
		}

		return needRetry ? 1 : 0;
	}

	private void AddNotifyList(JNIHttpStub stub) throws InterruptedException {
		// Once stopping, nothing is posted and nothing waits.
		if (1 == iDone) {
			return;
		}

		stub.setNotified(0);

		synchronized (vResultList) {
			vResultList.addElement(stub);
		}

		// Polls every 100 ms. An interrupt propagates to the caller, so DoRequest's catch treats
		// it as a failed request.
		while (stub.getNotified() == 0 && iDone == 0) {
			Thread.sleep(100);
		}
	}

	public int isBusy() {
		// oCurStub is cleared only at the start of the next pass, so the thread still reports busy
		// during the 200 ms sleep after a request.
		return (oCurStub != null) ? 1 : 0;
	}

	public String getInfo() {
		return (oCurStub != null) ? oCurStub.getURL() : "Free";
	}
}
