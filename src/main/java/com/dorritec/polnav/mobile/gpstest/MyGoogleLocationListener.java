/*
 * Receives batched location results from the Google Play services fused provider and hands each
 * one, in order, to the same display and recording steps used for platform fixes, tagged with the
 * Google-location-service mode.
 */
package com.dorritec.polnav.mobile.gpstest;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

public class MyGoogleLocationListener extends LocationCallback {
    /**
     * Count of locations received across all batches; each location in a batch increments it
     * separately.
     */
    private int mCount = 0;

    @Override
    public void onLocationResult(LocationResult locationResult) {
        // Returns early on a null result, so nothing is counted or displayed.
        if (locationResult == null) {
            return;
        }

        for (Location location : locationResult.getLocations()) {
            onLocationChanged(location);
        }
    }

    private void onLocationChanged(Location location) {
        mCount++;
        double longitude = location.getLongitude();
        double latitude = location.getLatitude();
        String time_string = Helper.getInstance().getTimeString(location.getTime());
        String lonlati_string = String.valueOf(latitude) + "," + String.valueOf(longitude) + " (" + location.getProvider() + ")";
        String coordinate_string = Helper.getInstance().getLatitudeLongitudeString(latitude, longitude);
        if (Helper.getInstance().isCustomized()) {
            Log.d(Log.GOOGLE_LOG, String.valueOf(latitude) + "," + String.valueOf(longitude));
        }
        // Stored for reading back through getGoogleLongitudeLatitude, where a 0,0 pair is treated
        // as "not yet located".
        Helper.getInstance().setGoogleLongitudeLatitude(longitude, latitude);
        Helper.getInstance().updateRecordTextView(time_string, lonlati_string, coordinate_string, mCount, Helper.MODE_GOOGLE_LOCATION_SERVICE);
        Helper.getInstance().recordCarSpeed(location.getSpeed(), Helper.MODE_GOOGLE_LOCATION_SERVICE);
        Helper.getInstance().recordBearing(location.getBearing(), Helper.MODE_GOOGLE_LOCATION_SERVICE);

    }
}
