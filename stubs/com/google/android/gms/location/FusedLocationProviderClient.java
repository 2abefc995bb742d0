// Stand-in for Google Play services (stubs/): hands fused location requests on to the platform's
// LocationManager, provider "fused". Registrations are kept per callback or listener, so any client
// instance can remove one.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final Map<Object, android.location.LocationListener> LISTENERS = new HashMap<>();
    private static final Map<Object, LocationManager> MANAGERS = new HashMap<>();

    private final LocationManager mLocationManager;

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        register(callback, request, new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        }, looper);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        unregister(callback);
    }

    /**
     * A null looper means the calling thread's looper, as the platform takes it.
     */
    void register(Object key, LocationRequest request, android.location.LocationListener listener, Looper looper) {
        unregister(key);
        mLocationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, request.getInterval(), 0, listener, looper);
        LISTENERS.put(key, listener);
        MANAGERS.put(key, mLocationManager);
    }

    static void unregister(Object key) {
        android.location.LocationListener listener = LISTENERS.remove(key);
        LocationManager manager = MANAGERS.remove(key);
        if (listener != null) {
            manager.removeUpdates(listener);
        }
    }
}
