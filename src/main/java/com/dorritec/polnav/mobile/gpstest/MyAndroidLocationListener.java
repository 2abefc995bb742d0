/*
 * Receives location fixes and provider state changes from the platform location service and hands
 * them to the shared Helper singleton, tagging fix data with the Android-location-service mode.
 * Each fix increments a per-instance counter and is turned into a time string, a raw
 * "latitude,longitude (provider)" string and a Helper-formatted coordinate string. It is then
 * stored as the latest Android position and recorded along with its speed and bearing. The three
 * provider callbacks react only to the provider named Helper.GPS_PROVIDER_NAME and report its
 * state through the GPS provider status view.
 */
package com.dorritec.polnav.mobile.gpstest;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

public class MyAndroidLocationListener implements LocationListener {

    /**
     * Count of fixes received by this listener; it is incremented before each record update, so
     * the first fix is reported as 1.
     */
    private int mCount = 0;

    @Override
    public void onLocationChanged(Location location) {
        mCount++;
        double longitude = location.getLongitude();
        double latitude = location.getLatitude();
        String time_string = Helper.getInstance().getTimeString(location.getTime());
        // Latitude comes first in this string even though the setter below takes longitude first;
        // for example, latitude 22.5 and longitude 113.9 from provider "gps" give "22.5,113.9
        // (gps)".
        String lonlati_string = String.valueOf(latitude) + "," + String.valueOf(longitude) + " (" + location.getProvider() + ")";
        String coordinate_string = Helper.getInstance().getLatitudeLongitudeString(latitude, longitude);
        if (Helper.getInstance().isCustomized()) {
            Log.d(Log.ANDROID_LOG, String.valueOf(latitude) + "," + String.valueOf(longitude));
        }
        // Stored for reading back through getAndroidLongitudeLatitude; the satellite status
        // callbacks treat a stored 0,0 pair as "still locating".
        Helper.getInstance().setAndroidLongitudeLatitude(longitude, latitude);
        Helper.getInstance().updateRecordTextView(time_string, lonlati_string, coordinate_string, mCount, Helper.MODE_ANDROID_LOCATION_SERVICE);
        Helper.getInstance().recordCarSpeed(location.getSpeed(), Helper.MODE_ANDROID_LOCATION_SERVICE);
        Helper.getInstance().recordBearing(location.getBearing(), Helper.MODE_ANDROID_LOCATION_SERVICE);
    }

    @Override
    public void onProviderDisabled(String provider) {

        // Other providers, such as network, are ignored, so only GPS provider changes reach the
        // status view.
        if (Helper.GPS_PROVIDER_NAME.equals(provider)) {
            String msg = Helper.getInstance().getString(R.string.disable);
            Helper.getInstance().updateGPSProviderStatusTextView(msg);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {

        if (Helper.GPS_PROVIDER_NAME.equals(provider)) {
            String msg = Helper.getInstance().getString(R.string.enable);
            Helper.getInstance().updateGPSProviderStatusTextView(msg);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (Helper.GPS_PROVIDER_NAME.equals(provider)) {
            // Status codes outside the three known ones hit the default case and leave msg empty,
            // so the status view is still updated, but with an empty string.
            String msg = "";
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    msg = Helper.getInstance().getString(R.string.OUT_OF_SERVICE);
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    msg = Helper.getInstance().getString(R.string.TEMPORARILY_UNAVAILABLE);
                    break;
                case LocationProvider.AVAILABLE:
                    msg = Helper.getInstance().getString(R.string.AVAILABLE);
                    break;
                default:
                    break;
            }
            Helper.getInstance().updateGPSProviderStatusTextView(msg);
        }
    }

}
