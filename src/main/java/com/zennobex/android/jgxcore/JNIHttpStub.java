/*
 * Holds the state of one HTTP request as it passes between a worker thread and the code that
 * queues and consumes it. Going in, it carries the target URL, method, body, priority and
 * If-Modified-Since date; coming back, it carries the status code, message, body and outcome. The
 * notified field is the handshake flag the worker waits on after it hands the stub over. A user
 * cancel is sticky because setStatus will not overwrite it, and header access works only while the
 * worker has a connection attached.
 */
package com.zennobex.android.jgxcore;

import java.net.HttpURLConnection;

public class JNIHttpStub {
	public static final int JNIHTTP_READY = 0;
	public static final int JGMSHTTP_DONE = 1;
	public static final int JGMSHTTP_ERROR = 2;
	public static final int JGMSHTTP_USERCANCELED = 3;

	public static final String JNIHTTP_GET = "GET";
	public static final String JNIHTTP_POST = "POST";

	private int iStatusCode;//请求返回"状态/结果"
	private String sStatusMsg;//请求返回消息描述
	private byte[] aRecvData;//请求返回数据

	private byte[] aSendData;//请求数据
	private String sMethod = JNIHTTP_GET;//方法
	private int iNotified = 0;//完成状态，用于通知“主线程”
	/**
	 * Milliseconds since the epoch. When above zero it is sent as If-Modified-Since, and a
	 * successful read replaces it with the response Date.
	 */
	private long iDate = 0;//最近访问的日期（用于从WEB伺服器取数据）
	private String sURL = null;

	private JNIHttpListener oListener = null;

	private HttpURLConnection oHttpConnection = null;

	/**
	 * The worker takes the highest value first and starts its search at -1, so only values of 0 or
	 * more are ever picked.
	 */
	public int iPriority = 0;
	private boolean sktPost = false;
	private int iStatus = 0;
	public int iJNIPrivate = 0;

	public int getPriority()
	{
		return iPriority;
	}

	public void setPriority(int iPriority)
	{
		this.iPriority = iPriority;
	}

	public boolean isSocketPost() {
		return sktPost;
	}

	public void setSocketPost(boolean skt) {
		sktPost = skt;
	}
	
	public void cancel() {
		iStatus = JGMSHTTP_USERCANCELED;
		iJNIPrivate = 0;
	}
	
	public boolean IsCancelled() {
		return iStatus == JGMSHTTP_USERCANCELED;
	}

	// 获得或设定请求的目标URL
	public String getURL() {
		return sURL;
	}

	public void setURL(String url) {
		sURL = url;
	}

	// 获得或设定请求数据的方法
	public String getMethod() {
		return sMethod;
	}

	public void setMethod(String method) {
		sMethod = method.toUpperCase();
	}

	public long getDate() {
		return iDate;
	}

	public void setDate(long date) {
		iDate = date;
	}

	// 添加请求的http文件头。
	public void addRequestHeader(String name, String value) {
		// With no connection attached the header is dropped without notice, and any exception from
		// the connection is swallowed.
		if (oHttpConnection != null) {
			try {
				oHttpConnection.setRequestProperty(name, value);
			} catch (Exception e) {
			}
		}
	}

	// 获取http返回文件头。
	public String getRespondHeader(String name) {
		// Returns null once the worker detaches the connection after a request, so response
		// headers are readable only while the stub is handed over with its result.
		if (oHttpConnection != null) {
			try {
				return oHttpConnection.getHeaderField(name);
			} catch (Exception e) {
			}
		}

		return null;
	}

	// 获得和设定请求数据。
	public byte[] getRequestContent() {
		return aSendData;
	}

	public void setRequestContent(byte[] data) {
		aSendData = data;
	}

	public int getStatusCode() {
		return iStatusCode;
	}

	public void setStatusCode(int code) {
		iStatusCode = code;
	}

	public String getStatusMsg() {
		return sStatusMsg;
	}

	public void setStatusMsg(String msg) {
		sStatusMsg = msg;
	}

	public byte[] getRespondContent() {
		return aRecvData;
	}

	public void setRespondContent(byte[] data) {
		aRecvData = data;
	}

	public JNIHttpListener getListener() {
		return oListener;
	}

	public void setListener(JNIHttpListener oHttpListener) {
		oListener = oHttpListener;
	}

	public int getNotified() {
		return iNotified;
	}

	public void setNotified(int notified) {
		iNotified = notified;
	}

	public HttpURLConnection getConnection() {
		return oHttpConnection;
	}

	public void setConnection(HttpURLConnection con) {
		oHttpConnection = con;
	}

	public int getStatus() {
		return iStatus;
	}

	public void setStatus(int status) {
		if (iStatus != JGMSHTTP_USERCANCELED) {
			iStatus = status;
		}
	}
}
