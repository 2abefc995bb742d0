/*
 * Handles events from the older GpsStatus listener interface and maps each one onto Helper status
 * text. Started, stopped and first-fix events post fixed messages, and a stop also clears
 * MainActivity2. For satellite status events it first requires the fine location permission, then
 * fetches a fresh GpsStatus from the LocationManager and walks its satellites. It counts those
 * used in the fix, lists them as "prn(snr), " and copies per-satellite values into a fixed int
 * buffer. The "used/visible" summary and the located/locating decision follow the same rules as
 * the GNSS callback: enough used satellites and a stored non-zero position for a service mark it
 * as located.
 */
package com.dorritec.polnav.mobile.gpstest;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;

import java.util.Iterator;

public class MyGpsStatusListener implements GpsStatus.Listener {

    private LocationManager mLocationManager = null;
    private Context mContext = null;
    private final int NP_MAX_CHAN = 256;
    /**
     * Five ints per satellite: PRN, azimuth, elevation, SNR and a 1/0 used flag, with room for 256
     * satellites. Slots past the current count keep values from earlier updates.
     */
    private int[] SatInfo = new int[5 * NP_MAX_CHAN];

    public MyGpsStatusListener(LocationManager locationManager, Context context) {
        super();
        mLocationManager = locationManager;
        mContext = context;
    }


    @Override
    public void onGpsStatusChanged(int event) {
        // Every event code is logged before it is handled; codes other than the four matched below
        // are only logged.
        Log.d(Log.SAVE_LOG, Log.LOG_TAG_SATELLITES + "event:" + event);
        if (event == GpsStatus.GPS_EVENT_FIRST_FIX) {
            String msg = Helper.getInstance().getString(R.string.GPS_EVENT_FIRST_FIX);
            Helper.getInstance().updateGPSStatusTextView(msg);
        } else if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {

            // Check permissions
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            int n_sat;
            int n_av;

            // Passing null makes the framework allocate a new GpsStatus for this call rather than
            // filling in an existing one.
            GpsStatus gpsStatus = mLocationManager.getGpsStatus(null);

            int satCount = 0;
            Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
            Iterator<GpsSatellite> sat = satellites.iterator();
            n_av = 0;
            int index = 0;
            String usedStr = "";
            while (sat.hasNext()) {
                GpsSatellite gpsSatellite = sat.next();
                int used = 0;
                if (gpsSatellite.usedInFix()) {
                    usedStr = usedStr.concat(String.valueOf(gpsSatellite.getPrn()));
                    usedStr = usedStr.concat("(");
                    // The SNR is appended as a float, so a satellite with PRN 12 at SNR 35 appears
                    // as "12(35.0), ", unlike the truncated integer in the buffer.
                    usedStr = usedStr.concat(String.valueOf(gpsSatellite.getSnr()));
                    usedStr = usedStr.concat(")");
                    usedStr = usedStr.concat(", ");
                    n_av++;
                    used = 1;
                } else {
                    used = 0;
                }
                SatInfo[index++] = gpsSatellite.getPrn();
                SatInfo[index++] = (int) gpsSatellite.getAzimuth();
                SatInfo[index++] = (int) gpsSatellite.getElevation();
                // A negative SNR is stored as 0 in the buffer only.
                SatInfo[index] = (int) gpsSatellite.getSnr();
                if (SatInfo[index] < 0)
                    SatInfo[index] = 0;
                index++;
                SatInfo[index++] = used;
                // The count is incremented before the check, so the loop stops after exactly 256
                // satellites and the buffer index stays within 1280.
                if (++satCount >= NP_MAX_CHAN)
                    break;
            }

            // The visible total is the number of satellites walked (at most 256), not necessarily
            // everything the system reported.
            n_sat = satCount;

            String visibleStr = n_av + "/" + n_sat;
            Helper.getInstance().updateSatellitesStatusTextView(visibleStr);

            Helper.getInstance().updateSatellitesStatusDataTextView(usedStr);

            if (Helper.getInstance().isSupportGPSProvider(mLocationManager)) {
                if (n_av >= Helper.LOCATED_SATELLITE_COUNT) {

                    // A stored 0,0 pair means that service has no position yet, so it stays
                    // "locating" even when enough satellites are in use.
                    double longitudeLatitude[] = Helper.getInstance().getGoogleLongitudeLatitude();
                    if (longitudeLatitude[0] == 0 && longitudeLatitude[1] == 0) {
                        Helper.getInstance().updateLocatedStatusTextView(R.string.locating, Helper.MODE_GOOGLE_LOCATION_SERVICE);
                    } else {
                        Helper.getInstance().updateLocatedStatusTextView(R.string.located, Helper.MODE_GOOGLE_LOCATION_SERVICE);
                    }

                    longitudeLatitude = Helper.getInstance().getAndroidLongitudeLatitude();
                    if (longitudeLatitude[0] == 0 && longitudeLatitude[1] == 0) {
                        Helper.getInstance().updateLocatedStatusTextView(R.string.locating, Helper.MODE_ANDROID_LOCATION_SERVICE);
                    } else {
                        Helper.getInstance().updateLocatedStatusTextView(R.string.located, Helper.MODE_ANDROID_LOCATION_SERVICE);
                    }
                } else {
                    String msg = Helper.getInstance().getString(R.string.locating);
                    Helper.getInstance().updateLocatedStatusTextView(msg, Helper.MODE_GOOGLE_LOCATION_SERVICE);
                    Helper.getInstance().updateLocatedStatusTextView(msg, Helper.MODE_ANDROID_LOCATION_SERVICE);
                }
            }
        } else if (event == GpsStatus.GPS_EVENT_STARTED) {
            String msg = Helper.getInstance().getString(R.string.GPS_EVENT_STARTED);
            Helper.getInstance().updateGPSStatusTextView(msg);
        } else if (event == GpsStatus.GPS_EVENT_STOPPED) {
            String msg = Helper.getInstance().getString(R.string.GPS_EVENT_STOPPED);
            Helper.getInstance().updateGPSStatusTextView(msg);
            if (mContext instanceof MainActivity2) {
                ((MainActivity2) mContext).clear();
            }
        }
    }
}
