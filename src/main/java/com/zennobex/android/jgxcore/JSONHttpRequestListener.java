package com.zennobex.android.jgxcore;

/**
 * Results of a JSONHttpRequest, delivered on the looper of the thread that built the request
 * object. error is 0 for an HTTP status other than 200 and -1 for an exception.
 */
public interface JSONHttpRequestListener {
	public void OnJSONRequestDone(JSONHttpRequestStub stub);

	public void OnJSONRequestError(JSONHttpRequestStub stub, int error);

	public void OnJSONRequestCancel(JSONHttpRequestStub stub);
}
