/*
 * Gathers location data from two sources, the fused location provider through GoogleApiClient and
 * the platform GPS provider through LocationManager, plus raw NMEA sentences and satellite status,
 * and forwards every event to one LocationListenerCallbacks. registerListener starts the
 * asynchronous Google connection and tries each registration; the fused request only goes through
 * once the client is connected, so onConnected repeats it. The listener inner classes write the
 * latest coordinates into shared fields, which SatellitesStatusData reads when it judges located
 * status. The register flags record what is attached, so getListenerInfo can report it, and
 * unregisterListener removes listeners before it disconnects the client.
 */
package com.dorritec.polnav.mobile.gpstest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

public class LocationListenerManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GpsStatus.Listener {
    private Context context;

    private AndroidLocationListener mAndroidLocationListener;
    private GoogleLocationListener mGoogleLocationListener;
    private GpsStatus.NmeaListener mNmeaListener;

    private LocationManager mLocationManager = null;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    /**
     * Must be non-null: every listener class and every registration method calls it without a null
     * check.
     */
    private LocationListenerCallbacks callback = null;
    /**
     * Latest coordinates from each source, written by the listener classes; a pair of 0,0 is read
     * by SatellitesStatusData as "no position yet".
     */
    private double mGoogleLatitude, mGoogleLongitude, mAndroidLatitude, mAndroidLongitude;
    /**
     * Set only after a registration call returns normally and cleared on removal; read only by
     * getListenerInfo.
     */
    private boolean registerGoogle = false, registerAndroid = false, registerNmea = false, registerGpsStatus = false;
    /**
     * Upper bound on satellites collected per status update.
     */
    private final int NP_MAX_CHAN = 256;

    /**
     * Stays 0 until onConnectionFailed runs; getListenerInfo prints it whenever the client is not
     * connected.
     */
    private int mConnectGoogleFailErrorCode;

    /**
     * Builds three log lines for one fix: the numbered record line with raw and formatted
     * coordinates, then speed, then bearing. They are joined by newlines, with no newline after
     * the last line.
     */
    public class LocationData {
        String speed = "", bearing = "", logLat = "", totalLog = "";

        public LocationData(Location location, String logHeader, int count) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            String time = Helper.getInstance().getTimeString(location.getTime());
            String locationProvider = location.getProvider();
            logLat = Helper.getInstance().getLatitudeLongitudeString(latitude, longitude);
            speed = String.valueOf(location.getSpeed());
            bearing = String.valueOf(location.getBearing());
            // For example, 25.03,121.56 from the gps provider gives "25.03,121.56 (gps) " followed
            // by Helper's formatted string.
            String value = String.format("%s,%s (%s) %s", latitude, longitude, locationProvider, logLat);
            String log = Helper.getInstance().getDetailLog(time, logHeader, Log.LOG_TAG_RECORD, value, count);
            totalLog += log + "\n";

            log = Helper.getInstance().getDetailLog(time, logHeader, Log.LOG_TAG_CAR_SPEED, String.valueOf(location.getSpeed()));
            totalLog += log + "\n";
            log = Helper.getInstance().getDetailLog(time, logHeader, Log.LOG_TAG_BEARING, String.valueOf(location.getBearing()));
            totalLog += log;
        }
    }

    /**
     * Flags whether a sentence is RMC and whether its status is valid; position and speed are
     * parsed only for valid ones and stay empty otherwise.
     */
    public class NmeaData {
        boolean isRMCNmea = false, isValidRMCNmea = false;
        String speed = "";
        String lonLat = "";

        public NmeaData(String nmeaStr) {
            isRMCNmea = isRMCNmea(nmeaStr);
            isValidRMCNmea = isValidRMCNmea(nmeaStr);
            if (isValidRMCNmea) {
                // RMC field order is $xxRMC, time, status, lat, N/S, lon, E/W, speed in knots, so
                // indices 3 to 7 are used. Longitude (5, 6) is passed before latitude (3, 4).
                String[] tempArray = nmeaStr.split(",");
                lonLat = Helper.getInstance().getLatitudeLongitudeStringForNmea(tempArray[5], tempArray[6], tempArray[3], tempArray[4]);
                speed = tempArray[7];
            }
        }

        private boolean isRMCNmea(String nmeaStr) {
            // Offset 3 skips the "$" and the two-letter talker ID, so "$GPRMC" and "$GNRMC" both
            // match.
            return nmeaStr.startsWith("RMC", 3);
        }

        // RMC有文本資訊，且資訊正確
        private boolean isValidRMCNmea(String nmeaStr) {
            if (isRMCNmea(nmeaStr)) {
                // Searching from index 7 skips the comma at 6 that ends "$xxRMC" and finds the one
                // after the time field. In "$GPRMC,123519,A,..." that comma is at 13, so
                // charAt(14) is the status, 'A' for valid; -1 means no such comma.
                int index = nmeaStr.indexOf(',', 7);
                return index > 0 && nmeaStr.charAt(index + 1) == 'A';
            } else {
                return false;
            }
        }
    }

    /**
     * Snapshot of one satellite status update: fixCount and data cover only satellites used in the
     * fix, each listed as "prn(snr), ", while totalCount covers every satellite collected.
     */
    public class SatellitesStatusData {
        int fixCount = 0, totalCount = 0;
        String data = "";
        boolean googleLocatedStatus = false;
        boolean androidLocatedStatus = false;

        ArrayList<GpsSatellite> gpsSatellites = new ArrayList<>();

        public SatellitesStatusData(GpsStatus gpsStatus) {
            for (GpsSatellite satellite : gpsStatus.getSatellites()) {
                gpsSatellites.add(satellite);

                if (satellite.usedInFix()) {
                    ++fixCount;
                    data += satellite.getPrn() + "(" + satellite.getSnr() + "), ";
                }

                ++totalCount;
                // Checked after counting, so both the list and totalCount stop at 256.
                if (gpsSatellites.size() >= NP_MAX_CHAN) {// Stop at the maximum channel count
                    break;
                }
            }

            // When the GPS provider is not supported, both statuses keep their default false.
            // Otherwise a source counts as located only if enough satellites are in the fix and
            // its last coordinates are not 0,0. With too few satellites, both are false even if
            // both sources already have positions.
            if (Helper.getInstance().isSupportGPSProvider(mLocationManager)) {
                if (fixCount >= Helper.LOCATED_SATELLITE_COUNT) {
                    googleLocatedStatus = !(mGoogleLongitude == 0 && mGoogleLatitude == 0);
                    androidLocatedStatus = !(mAndroidLongitude == 0 && mAndroidLatitude == 0);
                } else {
                    googleLocatedStatus = false;
                    androidLocatedStatus = false;
                }
            }
        }
    }

    /**
     * Each listener class keeps its own running count. init creates each listener once, so counts
     * keep growing across unregister and register cycles.
     */
    public class MyNmeaListener implements GpsStatus.NmeaListener {
        int count = 0;

        @Override
        public void onNmeaReceived(long timestamp, String nmea) {
            ++count;
            callback.onNmeaReceived(timestamp, nmea, count, new NmeaData(nmea));
        }
    }

    public class GoogleLocationListener implements com.google.android.gms.location.LocationListener {
        int count = 0;

        @Override
        public void onLocationChanged(Location location) {
            ++count;
            // Coordinates are stored before the callback so that the next satellite status update
            // sees this fix.
            mGoogleLatitude = location.getLatitude();
            mGoogleLongitude = location.getLongitude();
            callback.onGoogleLocationChanged(location, count, new LocationData(location, Log.LOG_TAG_GOOGLE, count));
        }
    }

    public class AndroidLocationListener implements LocationListener {
        int count = 0;

        @Override
        public void onLocationChanged(Location location) {
            ++count;
            mAndroidLatitude = location.getLatitude();
            mAndroidLongitude = location.getLongitude();
            callback.onAndroidLocationChanged(location, count, new LocationData(location, Log.LOG_TAG_ANDROID, count));
        }

        @Override
        public void onProviderDisabled(String provider) {
            callback.onAndroidProviderDisabled(provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            callback.onAndroidProviderEnabled(provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            callback.onAndroidStatusChanged(provider, status, extras);
        }
    }

    /**
     * Builds the client, request and listeners, but connects and registers nothing until
     * registerListener is called.
     */
    public LocationListenerManager(Context context, LocationListenerCallbacks callback) {
        this.callback = callback;
        this.context = context;
        init();
    }

    public interface LocationListenerCallbacks {
        void onConnectionFailed(int errorCode);

        void onConnected(Bundle bundle);

        void onConnectionSuspended(int errorCode);

        void onGoogleLocationChanged(Location location, int count, LocationData locationData);

        void onAndroidLocationChanged(Location location, int count, LocationData locationData);

        void onNmeaReceived(long timestamp, String nmea, int count, NmeaData nmeaData);

        void onGpsStatusChanged(int gpsStatus, SatellitesStatusData satellitesStatusData);

        void onAndroidProviderEnabled(String provider);

        void onAndroidProviderDisabled(String provider);

        void onAndroidStatusChanged(String provider, int status, Bundle extras);

        void onRegisterGoogle(boolean register, boolean success);

        void onRegisterAndroid(boolean register, boolean success);

        void onRegisterNmea(boolean register, boolean success);

        void onRegisterGpsStatus(boolean register, boolean success);
    }

    /**
     * connect() is asynchronous, so the Google registration on the next line does nothing unless
     * the client was already connected; onConnected repeats it once the connection completes.
     */
    public void registerListener() {
        connectGoogleApi(true);
        registerGoogleLocationUpdate(true);
        registerAndroidLocationUpdate(true);
        registerNmeaUpdate(true);
        registerGpsStatus(true);
    }

    /**
     * Reverse order: fused updates are removed only while the client still reports connected, so
     * removal must run before disconnecting.
     */
    public void unregisterListener() {
        registerGoogleLocationUpdate(false);
        registerAndroidLocationUpdate(false);
        registerNmeaUpdate(false);
        registerGpsStatus(false);
        connectGoogleApi(false);
    }

    /**
     * One INFO line per source, based on support checks and the register flags. The NMEA line is
     * omitted entirely when the provider does not qualify.
     */
    public String getListenerInfo() {
        StringBuffer sb = new StringBuffer();
        if (Helper.getInstance().isSupportGooglePlayService(context)) {
            if (mGoogleApiClient.isConnected()) {
                if (registerGoogle) {
                    sb.append(Log.LOG_TAG_INFO + "add google location Listener" + "\n");
                } else {
                    sb.append(Log.LOG_TAG_INFO + "remove google location Listener" + "\n");
                }
            } else {
                sb.append(Log.LOG_TAG_INFO + "connect google error:" + mConnectGoogleFailErrorCode + "\n");
            }
        } else {
            sb.append(Log.LOG_TAG_INFO + "not support google service" + "\n");
        }

        if (Helper.getInstance().isSupportGPSProvider(mLocationManager)) {
            if (registerAndroid) {
                sb.append(Log.LOG_TAG_INFO + "add android gps provider Listener" + "\n");
            } else {
                sb.append(Log.LOG_TAG_INFO + "remove android gps provider Listener" + "\n");
            }
        } else {
            sb.append(Log.LOG_TAG_INFO + "not support android gps provider Listener" + "\n");
        }

        if (Helper.getInstance().isQualifiedNmeaProvider()) {
            if (registerNmea) {
                sb.append(Log.LOG_TAG_INFO + "add Nmea Listener" + "\n");
            } else {
                sb.append(Log.LOG_TAG_INFO + "remove Nmea Listener" + "\n");
            }
        }

        if (registerGpsStatus) {
            sb.append(Log.LOG_TAG_INFO + "add GpsStatus Listener" + "\n");
        } else {
            sb.append(Log.LOG_TAG_INFO + "remove GpsStatus Listener" + "\n");
        }

        return sb.toString();
    }

    private void init() {
        // Asks the fused provider for high-accuracy fixes every 1000 ms and accepts them as often
        // as every 500 ms.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(500);

        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // LocationManager is shared by the GPS, NMEA and status registrations and by the satellite
        // snapshot.
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mGoogleLocationListener = new GoogleLocationListener();
        mAndroidLocationListener = new AndroidLocationListener();
        mNmeaListener = new MyNmeaListener();
    }

    /**
     * Does nothing when Play services are unsupported, and connect is skipped while the client is
     * already connected.
     */
    private void connectGoogleApi(boolean needConnect) {
        if (Helper.getInstance().isSupportGooglePlayService(context)) {
            if (needConnect) {
                if (!mGoogleApiClient.isConnected()) {
                    Log.d(Log.NORMAL_LOG, "try to connect Google Api");
                    mGoogleApiClient.connect();
                }
            } else {
                // A pending connect is cancelled too, so onConnected never registers afterwards.
                if (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()) {
                    Log.d(Log.NORMAL_LOG, "try to disconnect Google Api");
                    mGoogleApiClient.disconnect();
                }
            }
        }
    }

    private void registerGoogleLocationUpdate(boolean needUpdate) {
        // When Play services are unsupported or the client is not connected, the method returns
        // without any callback, so onRegisterGoogle is not called and registerGoogle stays as it
        // was.
        if (Helper.getInstance().isSupportGooglePlayService(context) && mGoogleApiClient.isConnected()) {
            boolean success = false;
            try {
                if (needUpdate) {
                    // A missing permission returns before the callback as well, so the caller gets
                    // no onRegisterGoogle for that attempt.
                    if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mGoogleLocationListener);
                    Log.d(Log.NORMAL_LOG, "add google location Listener");
                    registerGoogle = true;
                } else {
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mGoogleLocationListener);
                    Log.d(Log.NORMAL_LOG, "remove google location Listener");
                    registerGoogle = false;
                }
                // An exception skips this line, so the callback reports failure and the flag keeps
                // its earlier value.
                success = true;
            } catch (Exception e) {
            }
            callback.onRegisterGoogle(needUpdate, success);
        }
    }

    private void registerAndroidLocationUpdate(boolean needUpdate) {
        if (Helper.getInstance().isSupportGPSProvider(mLocationManager)) {
            boolean success = false;
            try {
                if (needUpdate) {
                    if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // Minimum time of 1000 ms and minimum distance of 0 m, so updates are limited
                    // only by time.
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mAndroidLocationListener);
                    Log.d(Log.NORMAL_LOG, "add android GPS_PROVIDER Listener");
                    registerAndroid = true;
                } else {
                    mLocationManager.removeUpdates(mAndroidLocationListener);
                    Log.d(Log.NORMAL_LOG, "remove android GPS_PROVIDER Listener");
                    registerAndroid = false;
                }
                success = true;
            } catch (Exception e) {
                Log.d(Log.NORMAL_LOG, "add android GPS_PROVIDER Listener failed " + e.getMessage());
            }
            callback.onRegisterAndroid(needUpdate, success);
        }
    }

    private void registerNmeaUpdate(boolean needUpdate) {
        if (Helper.getInstance().isQualifiedNmeaProvider()) {
            boolean success = false;
            try {
                if (needUpdate) {
                    if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // Success here comes from addNmeaListener's return value, not just from the
                    // absence of an exception.
                    success = mLocationManager.addNmeaListener(mNmeaListener);
                    Log.d(Log.NORMAL_LOG, "add Nmea Listener");
                    registerNmea = success;
                } else {
                    mLocationManager.removeNmeaListener(mNmeaListener);
                    Log.d(Log.NORMAL_LOG, "remove Nmea Listener");
                    registerNmea = false;
                    success = true;
                }
            } catch (Exception e) {
                Log.d(Log.NORMAL_LOG, "add Nmea Listener failed " + e.getMessage());
            }
            callback.onRegisterNmea(needUpdate, success);
        }
    }

    /**
     * Unlike the other registrations, this one has no support check and always reaches the
     * callback, except when permission is missing. Removal reports success unless it throws.
     */
    private void registerGpsStatus(boolean needUpdate) {
        boolean success = false;
        try {
            if (needUpdate) {
                if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // The manager itself is the GpsStatus.Listener; satellite updates arrive in
                // onGpsStatusChanged below.
                success = mLocationManager.addGpsStatusListener(LocationListenerManager.this);
                Log.d(Log.NORMAL_LOG, "add Gps Status Listener success:" + success);
                registerGpsStatus = success;
            } else {
                mLocationManager.removeGpsStatusListener(this);
                Log.d(Log.NORMAL_LOG, "remove Gps Status Listener");
                registerGpsStatus = false;
                success = true;
            }
        } catch (Exception e) {
            Log.d(Log.NORMAL_LOG, "add Gps Status Listener failed " + e.getMessage());
        }
        callback.onRegisterGpsStatus(needUpdate, success);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Stored so that getListenerInfo can report it later.
        mConnectGoogleFailErrorCode = connectionResult.getErrorCode();
        int resId = 0;
        // Only these four codes have a toast message; any other code just reaches the callback.
        switch (mConnectGoogleFailErrorCode) {
            case ConnectionResult.SERVICE_MISSING:
                resId = R.string.onConnectionFailed_SERVICE_MISSING;
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                resId = R.string.onConnectionFailed_SERVICE_VERSION_UPDATE_REQUIRED;
                break;
            case ConnectionResult.SERVICE_DISABLED:
                resId = R.string.onConnectionFailed_SERVICE_DISABLED;
                break;
            case ConnectionResult.SIGN_IN_REQUIRED:
                resId = R.string.onConnectionFailed_SIGN_IN_REQUIRED;
                break;
        }

        if (resId != 0) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        }

        callback.onConnectionFailed(mConnectGoogleFailErrorCode);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(Log.NORMAL_LOG, "GoogleApiClient onConnected");
        callback.onConnected(bundle);
        // This is where fused updates actually start after registerListener, because its earlier
        // attempt ran before the connection existed.
        registerGoogleLocationUpdate(true);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(Log.NORMAL_LOG, "GoogleApiClient onConnectionSuspended");
        callback.onConnectionSuspended(cause);
        // Removal runs only if the client still reports connected at this point; otherwise
        // registerGoogleLocationUpdate returns without a callback.
        registerGoogleLocationUpdate(false);
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // Only satellite status events carry a snapshot; for every other event the callback
        // receives null.
        SatellitesStatusData satellitesStatusData = null;
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Passing null makes LocationManager return a new GpsStatus filled with the current
            // satellite list.
            satellitesStatusData = new SatellitesStatusData(mLocationManager.getGpsStatus(null));
        }
        callback.onGpsStatusChanged(event, satellitesStatusData);
    }
}
