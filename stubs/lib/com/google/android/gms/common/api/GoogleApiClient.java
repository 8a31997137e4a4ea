// A stand-in for Google Play services, which is not served in a usable form.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/** Connects at once; an auto-managed client connects by itself once the caller's work is done. */
public class GoogleApiClient {
    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private boolean mConnected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        mContext = context;
        mCallbacks = callbacks;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Calls each callback's onConnected with a null hint before returning, while Play services
     * connects asynchronously and reports later.
     */
    public void connect() {
        mConnected = true;
        for (ConnectionCallbacks callbacks : mCallbacks) callbacks.onConnected(null);
    }

    public void disconnect() {
        mConnected = false;
    }

    public void stopAutoManage(FragmentActivity activity) {
        disconnect();
    }

    public boolean isConnected() {
        return mConnected;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
    }

    public static class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
        private boolean mAutoManage;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * Ignores the activity and listener, so the client connects once after build and never
         * disconnects on onStop as real auto-manage does.
         */
        public Builder enableAutoManage(FragmentActivity activity, int clientId, OnConnectionFailedListener listener) {
            mAutoManage = true;
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            final GoogleApiClient client = new GoogleApiClient(mContext, mCallbacks);
            if (mAutoManage) new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    client.connect();
                }
            });
            return client;
        }
    }
}
