/*
 * Handles GNSS engine events on API level N and above and turns them into status text through the
 * Helper singleton. Start, stop and first-fix events each post a fixed message, and a stop also
 * clears the screen when the context is MainActivity2. Each satellite status update walks the
 * reported satellites and counts those used in the fix. It builds a "svid(cn0), " list of them and
 * copies per-satellite values into a fixed int buffer. The result is published as "used/visible".
 * When the GPS provider is supported, enough used satellites combined with a stored non-zero
 * position for each of the two location services mark that service as located; otherwise it shows
 * as locating.
 */
package com.dorritec.polnav.mobile.gpstest;

import android.content.Context;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Build;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.N)
public class MyGnssStatusCallback extends GnssStatus.Callback {

    private LocationManager mLocationManager = null;
    private Context mContext = null;
    private final int NP_MAX_CHAN = 256;
    /**
     * Five ints per satellite in this order: svid, azimuth, elevation, C/N0 and a 1/0 used-in-fix
     * flag, sized for 256 satellites (1280 ints). Entries are overwritten on each update and are
     * not cleared, so slots beyond the current count keep older values.
     */
    private int[] SatInfo = new int[5 * NP_MAX_CHAN];

    public MyGnssStatusCallback(LocationManager locationManager, Context context) {
        super();
        mLocationManager = locationManager;
        mContext = context;
    }

    @Override
    public void onStarted() {
        super.onStarted();
        Log.d(Log.SAVE_LOG, Log.LOG_TAG_SATELLITES + "gnss:onStarted");
        String msg = Helper.getInstance().getString(R.string.GPS_EVENT_STARTED);
        Helper.getInstance().updateGPSStatusTextView(msg);
    }

    @Override
    public void onStopped() {
        super.onStopped();
        Log.d(Log.SAVE_LOG, Log.LOG_TAG_SATELLITES + "gnss:onStopped");
        String msg = Helper.getInstance().getString(R.string.GPS_EVENT_STOPPED);
        Helper.getInstance().updateGPSStatusTextView(msg);
        // The context is checked before the cast because the callback may have been built with a
        // context other than MainActivity2.
        if (mContext instanceof MainActivity2) {
            ((MainActivity2) mContext).clear();
        }
    }

    @Override
    public void onFirstFix(int ttffMillis) {
        super.onFirstFix(ttffMillis);
        Log.d(Log.SAVE_LOG, Log.LOG_TAG_SATELLITES + "gnss:onFirstFix");
        String msg = Helper.getInstance().getString(R.string.GPS_EVENT_FIRST_FIX);
        Helper.getInstance().updateGPSStatusTextView(msg);
    }

    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {

        super.onSatelliteStatusChanged(status);
        Log.d(Log.SAVE_LOG, Log.LOG_TAG_SATELLITES + "gnss:onSatelliteStatusChanged");

        int n_sat;
        int n_av;

        int total = status.getSatelliteCount();

        int i = 0;
        n_av = 0;
        int index = 0;
        String usedStr = "";
        while (i < total) {
            int used = 0;
            if (status.usedInFix(i)) {
                usedStr = usedStr.concat(String.valueOf(status.getSvid(i)));
                usedStr = usedStr.concat("(");
                // The cast truncates the C/N0 value, so 35.8 dB-Hz is listed as "35".
                usedStr = usedStr.concat(String.valueOf((int) status.getCn0DbHz(i)));
                usedStr = usedStr.concat(")");
                usedStr = usedStr.concat(", ");
                n_av++;
                used = 1;
            } else {
                used = 0;
            }
            // For the satellite at i the values land at 5*i through 5*i+4, for example indices 10
            // to 14 for i = 2.
            SatInfo[index++] = status.getSvid(i);
            SatInfo[index++] = (int) status.getAzimuthDegrees(i);
            SatInfo[index++] = (int) status.getElevationDegrees(i);
            SatInfo[index] = (int) status.getCn0DbHz(i);
            // A negative C/N0 is stored as 0 in the buffer; the text list above uses the unclamped
            // truncated value.
            if (SatInfo[index] < 0)
                SatInfo[index] = 0;
            index++;
            SatInfo[index++] = used;
            i++;
            // Stops after 256 satellites so the index never passes the end of the buffer; any
            // further satellites are left out of both counts.
            if (i >= NP_MAX_CHAN)
                break;
        }

        n_sat = i;

        // For example, 7 satellites used out of 12 reported gives "7/12".
        String visibleStr = n_av + "/" + n_sat;
        Helper.getInstance().updateSatellitesStatusTextView(visibleStr);
        Helper.getInstance().updateSatellitesStatusDataTextView(usedStr);
        if (Helper.getInstance().isSupportGPSProvider(mLocationManager)) {
            // A position pair of exactly 0,0 counts as no fix yet for each service, even when
            // enough satellites are used.
            if (n_av >= Helper.LOCATED_SATELLITE_COUNT) {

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
                // With fewer than LOCATED_SATELLITE_COUNT satellites in use, both services are
                // shown as locating no matter what positions are stored.
                String msg = Helper.getInstance().getString(R.string.locating);
                Helper.getInstance().updateLocatedStatusTextView(msg, Helper.MODE_GOOGLE_LOCATION_SERVICE);
                Helper.getInstance().updateLocatedStatusTextView(msg, Helper.MODE_ANDROID_LOCATION_SERVICE);
            }
        }
    }
}
