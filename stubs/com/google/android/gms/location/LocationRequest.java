// Stand-in for Google Play services (stubs/): how often fused fixes are wanted. The interval is the
// minimum time handed on to the platform's fused provider.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long mInterval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * The platform's fused provider decides accuracy itself, so the priority is not handed on.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    /**
     * Only the interval is handed on as the platform's minimum time.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public long getInterval() {
        return mInterval;
    }
}
