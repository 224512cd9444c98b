/*
 * Stand-in for Google Play services' API client. No Play services are here: the client only
 * keeps its context and its connection-failure listener.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/**
 * Keeps the builder's context and listener; this stub never connects, so the listener is never
 * called, unlike the real client.
 */
public class GoogleApiClient {
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context mContext;
    private final OnConnectionFailedListener mListener;

    private GoogleApiClient(Context context, OnConnectionFailedListener listener) {
        mContext = context;
        mListener = listener;
    }

    public Context getContext() {
        return mContext;
    }

    public static class Builder {
        private final Context mContext;
        private OnConnectionFailedListener mListener = null;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mListener);
        }
    }
}
