// Stand-in for Google Play services (stubs/): a client whose connect() completes asynchronously on
// the main looper, connecting when Play services is available and failing with its code otherwise;
// disconnect() cancels a connect that is still pending.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

/**
 * The client keeps the Builder's listener lists, and availability is checked only when the posted
 * task runs; it then calls the connection callbacks with a null hint or the failure listeners with
 * the code.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private boolean mConnected = false;
    private boolean mConnecting = false;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mConnectionCallbacks = builder.mConnectionCallbacks;
        mFailedListeners = builder.mFailedListeners;
    }

    public void connect() {
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
                if (code == ConnectionResult.SUCCESS) {
                    mConnected = true;
                    for (ConnectionCallbacks callbacks : mConnectionCallbacks) {
                        callbacks.onConnected(null);
                    }
                } else {
                    for (OnConnectionFailedListener listener : mFailedListeners) {
                        listener.onConnectionFailed(new ConnectionResult(code));
                    }
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public static class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * The api is ignored, so build() succeeds without addApi(), unlike Play services, whose
         * build() throws when no API was added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
