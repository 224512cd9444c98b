package com.zennobex.android.jgxcore;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One queued JSONHttpRequest. The reply is parsed into mJSONObject or mJSONArray.
 */
public class JSONHttpRequestStub {
	public JSONHttpRequestListener mListener = null;
	public String mURL = null;
	public Object mUserData = null;
	public List<NameValuePair> mParams = null;
	public JSONObject mJSONObject = null;
	public JSONArray mJSONArray = null;
}
