// Stand-in for the Google Play services client, which needs the Play services app of a device
// and whose served versions no longer have the API this code calls. It keeps its connection
// state in memory and reports it on the main thread, as the real client does asynchronously.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public final class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final ConnectionCallbacks mCallbacks;
        private final OnConnectionFailedListener mFailedListener;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            mContext = context;
            mCallbacks = callbacks;
            mFailedListener = failedListener;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mCallbacks, mFailedListener);
        }
    }

    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private boolean mConnecting = false;
    private boolean mConnected = false;

    private GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        mContext = context;
        mCallbacks = callbacks;
        mFailedListener = failedListener;
    }

    public Context getContext() {
        return mContext;
    }

    public void connect() {
        if (mConnected || mConnecting)
            return;

        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A disconnect before this runs cancels the connection.
                if (!mConnecting)
                    return;

                mConnecting = false;
                int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
                if (result == ConnectionResult.SUCCESS) {
                    mConnected = true;
                    mCallbacks.onConnected(null);
                } else {
                    mFailedListener.onConnectionFailed(new ConnectionResult(result));
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }
}
