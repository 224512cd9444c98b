/*
 * Stand-in for the old Facebook SDK's session object. It signs no one in by itself: authorize
 * starts the login screen for result, and authorizeCallback takes the token and expiry from what
 * that screen returns. request does a real HTTP request to GRAPH_BASE_URL, which a test may point
 * at a server of its own. dialog shows a plain confirm dialog for the action.
 */
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Facebook {
    public static final int DEFAULT_AUTH_ACTIVITY_CODE = 32665;
    public static final String LOGIN_ACTIVITY = "com.facebook.katana.ProxyAuth";
    public static final String TOKEN = "access_token";
    public static final String EXPIRES = "expires_in";
    public static String GRAPH_BASE_URL = "https://graph.facebook.com/";

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public interface ServiceListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(Error e);
    }

    private final String mAppId;
    private String mAccessToken = null;
    private long mAccessExpires = 0;
    private DialogListener mAuthDialogListener = null;

    public Facebook(String appId) {
        mAppId = appId;
    }

    public void authorize(Activity activity, DialogListener listener) {
        authorize(activity, new String[0], listener);
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        mAuthDialogListener = listener;
        Intent intent = new Intent().setClassName(activity, LOGIN_ACTIVITY);
        intent.putExtra("client_id", mAppId);
        intent.putExtra("scope", String.join(",", permissions));
        activity.startActivityForResult(intent, DEFAULT_AUTH_ACTIVITY_CODE);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTH_ACTIVITY_CODE || mAuthDialogListener == null) {
            return;
        }
        DialogListener listener = mAuthDialogListener;
        mAuthDialogListener = null;
        if (resultCode != Activity.RESULT_OK) {
            listener.onCancel();
        } else if (data == null || data.getStringExtra("error") != null) {
            listener.onFacebookError(new FacebookError(data == null ? "no result" : data.getStringExtra("error")));
        } else if (data.getStringExtra(TOKEN) == null) {
            listener.onError(new DialogError("the login screen returned no token"));
        } else {
            mAccessToken = data.getStringExtra(TOKEN);
            long expiresIn = data.getLongExtra(EXPIRES, 0);
            mAccessExpires = expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000;
            Bundle values = new Bundle();
            values.putString(TOKEN, mAccessToken);
            values.putLong(EXPIRES, expiresIn);
            listener.onComplete(values);
        }
    }

    /**
     * Only clears the token and expiry and returns "true". The old SDK's logout also sends an
     * expire-session request and returns its reply.
     */
    public String logout(Context context) {
        mAccessToken = null;
        mAccessExpires = 0;
        return "true";
    }

    /**
     * Sends the parameters and the access token as a form (POST) or a query (other methods), and
     * returns the reply's body. A status of 400 or more throws.
     */
    public String request(String graphPath, Bundle params, String httpMethod) throws Exception {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(key, "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
            }
        }
        if (mAccessToken != null) {
            query.append(query.length() > 0 ? "&" : "").append(TOKEN).append('=').append(URLEncoder.encode(mAccessToken, "UTF-8"));
        }
        boolean post = "POST".equalsIgnoreCase(httpMethod);
        String url = GRAPH_BASE_URL + graphPath + (post || query.length() == 0 ? "" : "?" + query);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(httpMethod == null ? "GET" : httpMethod.toUpperCase());
        if (post) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(query.toString().getBytes("UTF-8"));
            out.close();
        }
        int status = connection.getResponseCode();
        // Throws on any status of 400 or more. The old SDK instead reads the error stream and
        // returns the error reply as the body.
        if (status >= 400) {
            connection.disconnect();
            throw new FacebookError("graph request failed with status " + status);
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
            body.write(buf, 0, n);
        }
        in.close();
        connection.disconnect();
        return body.toString("UTF-8");
    }

    /**
     * OK hands back the caller's own params unchanged. The SDK's web dialog returns the values the
     * completed dialog produced.
     */
    public void dialog(Context context, String action, final Bundle params, final DialogListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(action)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onComplete(params);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .show();
    }

    /**
     * Keeps the session: with a valid session the listener gets the current token at once.
     */
    public boolean extendAccessToken(Context context, ServiceListener listener) {
        // Hands back the current token at once and leaves the expiry as it is. The old SDK binds
        // to the Facebook app's token refresh service and gets a new token later.
        if (!isSessionValid()) {
            return false;
        }
        Bundle values = new Bundle();
        values.putString(TOKEN, mAccessToken);
        listener.onComplete(values);
        return true;
    }

    public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
        if (shouldExtendAccessToken()) {
            return extendAccessToken(context, listener);
        }
        return true;
    }

    /**
     * True for a valid session that expires within a day.
     */
    public boolean shouldExtendAccessToken() {
        // Tests for an expiry within 24 hours. The old SDK decides from the time of its last
        // refresh attempt.
        return isSessionValid() && mAccessExpires != 0
                && mAccessExpires - System.currentTimeMillis() < 24L * 60 * 60 * 1000;
    }

    public boolean isSessionValid() {
        return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }
}
